/*
 * Runs Runnables on a thread pool owned by a bound Android Service, so work can continue after the
 * activity is gone. When the service is bound, execute hands a task straight to it; otherwise
 * execute queues the task and starts binding. When the connection arrives, the queued tasks are
 * passed back through execute. The service reports each finished task through its executed signal.
 * When no tasks are left running, the executor unbinds and gets a fresh queue, so a later execute
 * binds again.
 */
package com.telmevia.brochure.galapagos.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor that uses a background service to allow an task to continue after
 * the application's activity has been destroyed - eg. application goes to the
 * background or the user backs out of the app. ONLY ANDROID SUPPORTED!
 */
public final class AndroidServiceExecutor implements Executor
{
    public static final class AndroidService extends Service
    {
        private static final int MAX_WORKER_THREADS = Integer.MAX_VALUE;

        private final Binder _binder = new Binder();
        /**
         * With zero core threads, an unbounded maximum and a SynchronousQueue, each task runs on
         * an idle thread or a new one and never waits in a queue; threads idle for 60 seconds end.
         */
        private final Executor _executor = new ThreadPoolExecutor(0, MAX_WORKER_THREADS, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>())
        {
            protected void afterExecute(Runnable r, Throwable t)
            {
                // Runs on the worker thread after the task returns or throws, so completion
                // handlers run on pool threads.
                _executedSignal.dispatch(r);
            }
        };
        private final SignalFactory.SignalImpl<Runnable> _executedSignal;

        /**
         * Binder.
         */
        public class Binder extends android.os.Binder
        {
            AndroidService getService()
            {
                // Only a client in the same process can reach the service object this way; the
                // cast in onServiceConnected depends on that.
                return AndroidService.this;
            }
        }

        /**
         * The platform creates the service through this constructor when the executor binds it.
         */
        public AndroidService()
        {
            this(new SignalFactory());
        }

        public AndroidService(SignalFactory signalFactory)
        {
            _executedSignal = signalFactory.createSignal();
        }

        @Override
        public IBinder onBind(Intent intent)
        {
            return _binder;
        }

        public void execute(Runnable command)
        {
            _executor.execute(command);
        }

        public Signal<Runnable> getExecutedSignal()
        {
            return _executedSignal;
        }
    }

    private final Context _context;
    private ServiceConnection _serviceConnection = new ServiceConnection()
    {

        public void onServiceDisconnected(ComponentName name)
        {
            releaseService();
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            handleServiceConnected(((AndroidService.Binder) service).getService());
        }
    };
    private AndroidService _service = null;
    private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
    /**
     * Holds tasks handed to the service and not yet finished. Because this is a set, the same
     * Runnable submitted twice is stored once and removed on its first completion.
     */
    private Set<Runnable> _runningTasks = new HashSet<Runnable>();
    /**
     * Stops a second bindService call while a bind is still pending.
     */
    private boolean _connecting = false;
    private final Signal.Handler<Runnable> _executedHandler = new Signal.Handler<Runnable>()
    {
        public void onDispatch(Runnable r)
        {
            handleExecutionComplete(r);
        }
    };

    public AndroidServiceExecutor(Context context)
    {
        if (context == null)
        {
            throw new NullPointerException();
        }

        _context = context;

        connectToAndroidService();
    }

    public synchronized void execute(Runnable command)
    {
        if (_service != null)
        {
            // Recorded before submission, so the completion callback, which has to wait for this
            // lock, always finds the task to remove.
            _runningTasks.add(command);

            _service.execute(command);
        }
        else
        {
            _queue.add(command);

            if (!_connecting)
            {
                connectToAndroidService();
            }
        }
    }

    private synchronized void handleServiceConnected(AndroidService service)
    {
        _service = service;

        // Add listener so we can cleanup once the tasks have completed.
        _service.getExecutedSignal().add(_executedHandler);

        // Handle any waiting requests
        while (!_queue.isEmpty())
        {
            // _service is now set, so the reentrant call sends each queued task straight to the
            // service.
            execute(_queue.remove());
        }
        _queue = null; // garbage

        _connecting = false;
    }

    private synchronized void releaseService()
    {
        _service.getExecutedSignal().remove(_executedHandler);

        // Let garbage collector clean up service
        _service = null;
        _queue = new LinkedBlockingQueue<Runnable>();
    }

    private synchronized void connectToAndroidService()
    {
        if (_service == null)
        {
            // BIND_AUTO_CREATE starts the service if needed. onServiceConnected arrives later, not
            // during this call.
            boolean bound = _context.bindService(new Intent(_context, AndroidService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
            if (!bound)
            {
                throw new IllegalStateException("Unable to bind to background service!");
            }
            _connecting = true;
        }
    }

    private synchronized void handleExecutionComplete(Runnable r)
    {
        _runningTasks.remove(r);
        // Example: with tasks A and B running, A finishing leaves size 1 and the service stays
        // bound; B finishing makes it 0, so the executor unbinds.
        if (_runningTasks.size() == 0)
        {
            // Unbinding on purpose does not trigger onServiceDisconnected, so the release is done
            // here directly.
            _context.unbindService(_serviceConnection);
            releaseService();
        }
    }
}
