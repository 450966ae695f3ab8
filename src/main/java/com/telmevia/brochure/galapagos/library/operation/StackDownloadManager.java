/*
 * Runs folio downloads one at a time from a deque whose head is the running download. A download
 * that is active when passed to monitor, or that becomes active later, is pushed to the front, and
 * the previous head is paused. Signal handlers are attached only to the head: they drive a single
 * progress notification with id 0, advance to the next startable entry when the head finishes, and
 * may auto-open the folio. Activity lifecycle callbacks record the resumed activity, so auto-open
 * happens only while LibraryActivity is in front. The deque object also serves as the lock for the
 * current activity and the most recently downloaded owner.
 */
package com.telmevia.brochure.galapagos.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.library.FolioOpenController;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.NotificationHelper;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

/**
 * Stack Download Manager.
 */
public class StackDownloadManager implements DownloadManager, Application.ActivityLifecycleCallbacks {

    /**
     * Filled either by the application graph injection in the constructor or by the inject
     * adapter.
     */
    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    FolioOpenController _folioOpenController;

    @Inject
    NotificationHelper _notificationHelper;

    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    /**
     * A single builder is shared by all downloads. monitor replaces it, and the state-change
     * handler creates it lazily.
     */
    private Notification.Builder _notificationBuilder = null;
    /**
     * -1 means nothing has been posted yet, so the first real value in the 0..1000 range always
     * differs and gets posted.
     */
    private int _notificationProgress = -1;
    /**
     * Records which folio the notification currently shows, so pause, archive and title updates
     * touch only that folio's notification.
     */
    private Folio _notificationFolio = null;

    private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;

    /**
     * The download deque.
     */
    private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();

    /**
     * Used to build the intents and pending intents behind notification taps.
     */
    private Context _context;

    /**
     * The most recently downloaded folio.
     */
    @GuardedBy("_downloadDeque")
    private OperationOwner _mostRecentlyDownloaded = null;

    /**
     * The current activity.
     */
    @GuardedBy("_downloadDeque")
    private Activity _currentActivity = null;

    /**
     * Provides notification strings and the launcher icon.
     */
    private Resources _resources;

    /**
     * Change handler.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler =
        new Signal.Handler<List<PropertyChange<Folio>>>() {
            // Attached to the head download's owner folio. Only the "isViewable" property matters;
            // every other property change is ignored.
            @Override
            public void onDispatch(List<PropertyChange<Folio>> property) {
                for (PropertyChange<Folio> change : property) {
                    if (change.getPropertyName().equals("isViewable")) {

                        Folio folio = change.getChangedObject();

                        DpsLog.d(LOG_CAT,
                            "folio %s is VIEWABLE. try to auto open it",
                            folio);

                        // tryOpenFolio still requires the folio to be the most recently activated
                        // download, LibraryActivity to be in front, and an operation id starting
                        // with "Native-".
                        tryOpenFolio(folio);
                    }
                }
            }
        };

    /**
     * Done handler.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler =
        new Signal.Handler<Operation<FolioDownloadProgress>>() {
            // Runs once on the head download when it reaches a final state. It updates the
            // notification, pops the head, starts the next entry, and may auto-open the folio.
            @SuppressLint("NewApi")
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> data) {
                // Get state and exception.
                OperationState state = data.getState();
                Throwable throwable = data.getThrowable();

                // Get folio name for state change.
                String folioName = ((BaseFolioDownload<?>) data).getFolioName();

                // On COMPLETED, the notification becomes a finished one: done icon, complete text,
                // no progress bar (setProgress(0, 0, false)), not ongoing, and auto-cancelled when
                // tapped. Any other final state removes notification 0.
                if (data.getState().equals(OperationState.COMPLETED)) {
                    Folio owner = (Folio) data.getOwner();
                    Intent notificationIntent = new Intent(_context, FolioActivity.class);
                    // Tapping the notification opens FolioActivity for this folio id, clearing
                    // activities above an existing FolioActivity.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.putExtra("folioId", owner.getId());
                    _notificationBuilder.setSmallIcon(R.drawable.stat_sys_download_done_static);
                    _notificationBuilder.setContentText(_resources.getString(R.string.notification_download_complete));
                    _notificationBuilder.setProgress(0, 0, false);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setOngoing(false);
                    _notificationBuilder.setTicker(_resources.getString(R.string.notification_download_complete));
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                    // replaces its extras, so the tap always opens the latest folio id.
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                    _notificationBuilder.setAutoCancel(true);
                    // Notification.Builder.build() exists from API 16; older platforms use
                    // getNotification().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        _notificationHelper.managerNotify(0, _notificationBuilder.build());
                    } else {
                        _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                    }
                } else {
                    _notificationHelper.managerCancel(0);
                }

                if (throwable == null) {
                    DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]",
                        state,
                        folioName);
                } else {
                    DpsLog.d(LOG_CAT, throwable, "[FolioDownload - %9s] Folio=[%s]",
                        state,
                        folioName);
                }

                // The deque changes only if the finished operation is the head. The loop tries
                // each new head and polls it away if it won't start; on an empty deque, peek gives
                // null, internalStart returns false and poll returns null, which ends the loop.
                // Example: for [A done, B cancelled, C paused], A is popped, B fails to start and
                // is dropped, C resumes and stays at the head.
                synchronized (_downloadDeque) {
                    if (data.equals(_downloadDeque.peek())) {
                        // get the finished folio  remove it from the deque.
                        BaseFolioDownload<?> finishedFolio =
                            (BaseFolioDownload<?>) _downloadDeque.poll();
                        removeSignalHandlers(finishedFolio);

                        // start or resume next download in the deque.
                        while (!(internalStart(_downloadDeque.peek())) && _downloadDeque.poll() != null) {
                            // drop entries until one starts or the deque is empty
                        }
                    }
                }

                // If Download is complete, it might be a candidate for opening.
                if (state.equals(OperationState.COMPLETED)) {

                    // Auto-open is attempted after the deque has advanced, so the next download is
                    // already running when the folio opens.
                    Folio folio = (Folio) data.getOwner();

                    DpsLog.d(LOG_CAT,
                        "folio %s download is COMPLETED. try to auto open it",
                        folio);

                    tryOpenFolio(folio);
                }
            }
        };

    /**
     * Progress handler.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler =
        new Signal.Handler<Operation<FolioDownloadProgress>>() {
            // The last handled value in per mille. One handler instance serves every download, and
            // -1 makes the first dispatch always run.
            private int _lastProgress = -1;

            @Override
            public void onDispatch(Operation<FolioDownloadProgress> data) {
                FolioDownloadProgress progress = data.getProgress();
                // Progress is computed in per mille. For example, 2,500,000 of 10,000,000 bytes
                // gives 250, which shows as "25%" through the integer division by 10 below.
                int calculatedProgress = (int) (progress.getBytesDownloaded() * 1000.0
                    / progress.getTotalBytes());


                // Unchanged per-mille values are skipped, which limits notification rebuilds to at
                // most 1001 per download.
                if (calculatedProgress != _lastProgress) {
                    _lastProgress = calculatedProgress;
                    Folio owner = (Folio) data.getOwner();

                    // Once the folio is viewable while still downloading, the text switches to the
                    // viewable message and a tap opens FolioActivity.
                    if (owner != null && owner.isViewable()) {
                        Intent notificationIntent = new Intent(_context, FolioActivity.class);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        notificationIntent.putExtra("folioId", owner.getId());
                        _notificationBuilder.setTicker(_resources.getString(R.string.notification_viewable));
                        _notificationBuilder.setContentText(_resources.getString(R.string.notification_viewable));
                        _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
                    } else {
                        // Otherwise the notification is reset to its downloading look: title,
                        // downloading text, ongoing, download icon, and no tap action.
                        _notificationBuilder.setContentTitle(
                            owner.getMagazineTitle() + " " + owner.getFolioNumber());
                        _notificationBuilder.setContentText(
                            _resources.getString(R.string.cover_downloading));
                        _notificationBuilder.setOngoing(true);
                        _notificationBuilder.setContentInfo(null);
                        _notificationBuilder.setTicker(null);
                        _notificationBuilder.setContentIntent(null);
                        _notificationBuilder.setSmallIcon(R.drawable.stat_sys_download);
                    }
                    _notificationBuilder.setContentInfo(calculatedProgress / 10 + "%");
                    // The bar is indeterminate while the progress state's ordinal is before
                    // DOWNLOADING.
                    sendNotification((Folio) data.getOwner(), calculatedProgress,
                        progress.getState().ordinal() <
                            FolioDownloadProgress.State.DOWNLOADING.ordinal()
                    );
                }

            }
        };

    /**
     * State change handler.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler =
        new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> data) {
                // A finished operation no longer needs this handler; the done handler handles the
                // finish itself.
                if (data.isDone()) {
                    // remove stale StateChangeSignal.Handler,
                    // no longer need to track its State.
                    data.getStateChangeSignal().remove(_stateChangeHandler);
                    return;
                }

                // Get state and folio name.
                OperationState state = data.getState();
                String folioName = ((BaseFolioDownload<?>) data).getFolioName();

                // If the active operation is already the head, it is only logged. Otherwise it was
                // started elsewhere: the head is paused and the operation moves to the front with
                // handlers attached and is marked for auto-open.
                if (data.isActive()) {
                    synchronized (_downloadDeque) {
                        BaseFolioDownload<?> activeFolio =
                            _downloadDeque.peek();
                        if (data.equals(_downloadDeque.peek())) {
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]",
                                state,
                                folioName);
                        } else {
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit",
                                state,
                                folioName);
                            // Pausing a null head, on an empty deque, does nothing.
                            internalPause(activeFolio);

                            // Removing the operation first means it never appears twice after
                            // addFirst.
                            if (_downloadDeque.contains(
                                (BaseFolioDownload<?>) data)) {
                                _downloadDeque.remove((BaseFolioDownload<?>) data);
                            }
                            _downloadDeque.addFirst(
                                (BaseFolioDownload<?>) data);
                            if (_notificationBuilder == null) {
                                // monitor normally creates the builder, but an operation that
                                // activates later may find none yet.
                                _notificationBuilder = _notificationHelper.getNewBuilder();
                            }
                            addSignalHandlers((BaseFolioDownload<?>) data);
                            // Makes this owner the only folio that tryOpenFolio will open.
                            _mostRecentlyDownloaded = data.getOwner();
                        }
                    }
                } else if (data.isPaused()) {
                    // A pause cancels the notification only when it shows this operation's folio,
                    // compared by reference.
                    DpsLog.d(DpsLogCategory.DOWNLOAD,
                        "[FolioDownload - %9s] Folio=[%s]",
                        state,
                        folioName);
                    if (_notificationFolio == data.getOwner()) {
                        _notificationHelper.managerCancel(0);
                    }
                }
            }
        };

    /**
     * The application context must be a MainApplication. The constructor injects its own fields
     * through the application graph, starts receiving activity callbacks, and seeds the current
     * activity from MainApplication.
     */
    @Inject
    public StackDownloadManager(Context context) {

        // Enable injection.
        ((MainApplication) context.getApplicationContext())
            .getApplicationGraph().inject(this);

        // Receive activity life cycle methods.
        ((MainApplication) context.getApplicationContext())
            .registerActivityLifecycleCallbacks(this);

        // Set current activity.
        _currentActivity = MainApplication.getCurrentActivity();

        _resources = context.getResources();

        _context = context;

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // do nothing.
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // do nothing.
    }

    /**
     * Clearing the most recent owner on resume means only downloads that activate after this
     * activity came forward can auto-open.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (_downloadDeque) {
            _currentActivity = activity;
            _mostRecentlyDownloaded = null;
        }
    }

    /**
     * No activity is recorded between a pause and the next resume, so tryOpenFolio's
     * LibraryActivity check fails during that gap.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (_downloadDeque) {
            _currentActivity = null;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // do nothing.
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // do nothing.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing.
    }

    /**
     * Opens a folio.
     *
     * @param folio The Folio.
     */
    @GuardedBy("_downloadDeque")
    private void tryOpenFolio(Folio folio) {
        // Only want to auto-open if the folio was just downloaded.
        if (folio.equals(_mostRecentlyDownloaded)) {

            // Only want to auto-open if current activity is the Library activity.
            // Any activity on top of this would not want to auto-open.
            if (_currentActivity instanceof LibraryActivity) {

                // Only auto-open if FolioOpenController will auto-open this Folio.
                if (_folioOpenController.canAutoOpenFolio(folio)) {

                    // Download Operations originating from Native should auto launch.
                    if (isOperationStartedFromNative(folio.getCurrentStateChangingOperation())) {

                        // Pre-empt any subsequent opening of this folio by making it a null value.
                        _mostRecentlyDownloaded = null;

                        // Inform Controller.
                        _folioOpenController.openFolio(folio);
                    }
                }
            }
        }
    }

    /**
     * Checks if Folio Download Operation was started from Native Code,
     * i.e. its ID starts with "Native-".
     *
     * @param operation The Operation
     * @return <code>true</code> if started from Native Code, <code>false</code> otherwise.
     */
    private boolean isOperationStartedFromNative(Operation<?> operation) {

        // Default to false.
        boolean result = false;

        // Check if not null.
        if (operation != null && operation.getId() != null) {
            // Example: an id of "Native-12" gives true; a null operation or a null id keeps the
            // default false.
            result = operation.getId().startsWith("Native-");
        }

        return result;
    }

    /**
     * Pause a folio.
     *
     * @return true if success, false otherwise.
     */
    @GuardedBy("_downloadDeque")
    private boolean internalPause(BaseFolioDownload<?> pausingDownload) {
        // Returns pause()'s result, or false for a null download.
        boolean paused = false;
        if (pausingDownload != null) {
            // The download is marked as paused by another download, and its handlers are detached
            // before pausing, so its later signals no longer reach this manager.
            pausingDownload.trackPausedByAnotherDownload();
            removeSignalHandlers(pausingDownload);
            paused = pausingDownload.pause();
        }

        return paused;
    }

    /**
     * Start a folio.
     *
     * @param startingDownload The {@link BaseFolioDownload}.
     * @return true if success, false otherwise.
     */
    @GuardedBy("_downloadDeque")
    private boolean internalStart(BaseFolioDownload<?> startingDownload) {
        // Handlers are attached before resume or start so that signals from those calls are
        // received. A paused download resumes, a cancelled one is refused, and anything else
        // starts on the shared executor.
        boolean started = false;

        if (startingDownload != null) {
            addSignalHandlers(startingDownload);

            if (startingDownload.isPaused()) {
                started = startingDownload.resume();
            } else if (startingDownload.isCancelled()) {
                // A cancelled download is not relaunched and counts as not started, so it is dropped.
                started = false;
            } else {
                // launch the download.
                try {
                    startingDownload.start(_executor);
                    started = true;
                } catch (Operation.DoubleStartException e) {
                    // ignore starting the operation as it is already started
                    DpsLog.w(LOG_CAT, e, "Unexpected double start");
                }
            }

            // A download that did not start loses its handlers, so the loop in the done handler
            // can drop it without leaving listeners attached.
            if (!started) {
                removeSignalHandlers(startingDownload);
            }
        }
        return started;
    }

    /**
     * Adds Signal Handlers.
     *
     * @param download The Base Download.
     */
    private void addSignalHandlers(BaseFolioDownload<?> download) {
        // The done and progress handlers go on the download, and the change handler goes on its
        // owner, which must be a Folio.
        download.getWorkDoneSignal().add(_doneHandler);
        download.getProgressSignal().add(_progressHandler);
        Folio f = (Folio) download.getOwner();
        f.getChangedSignal().add(_changeHandler);
    }

    /**
     * Removes Signal Handlers.
     *
     * @param download The Base Download.
     */
    private void removeSignalHandlers(BaseFolioDownload<?> download) {
        // Mirrors addSignalHandlers exactly, so attaching and detaching always come in pairs.
        download.getWorkDoneSignal().remove(_doneHandler);
        download.getProgressSignal().remove(_progressHandler);
        Folio f = (Folio) download.getOwner();
        f.getChangedSignal().remove(_changeHandler);
    }

    @Override
    public void monitor(BaseFolioDownload<?> folioDownload) {

        // Downloads that are already done are ignored entirely.
        if (!folioDownload.isDone()) {

            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]",
                folioDownload.getState(),
                folioDownload.getFolioName());

            // Always attached, so a queued download that activates later still gets pushed to the
            // front.
            folioDownload.getStateChangeSignal().add(_stateChangeHandler);

            if (folioDownload.isActive()) {
                synchronized (_downloadDeque) {
                    BaseFolioDownload<?> pausingDownload =
                        _downloadDeque.peek();
                    // The current head, if any, is paused before the new download takes its place.
                    internalPause(pausingDownload);

                    // Resetting to -1 makes the first sendNotification for this download post even
                    // if the per-mille value equals the previous download's value.
                    _notificationProgress = -1;

                    Folio folio = folioDownload.getFolio();
                    _notificationFolio = folio;
                    // Each monitored active download gets a fresh builder set to its downloading
                    // look.
                    _notificationBuilder = _notificationHelper.getNewBuilder();
                    _notificationBuilder.setContentTitle(
                        folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(
                        _resources.getString(R.string.cover_downloading));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(R.drawable.stat_sys_download);

                    // Posts the current progress right away, in per mille, before any progress
                    // signal arrives.
                    sendNotification(folio,
                        (int) (folioDownload.getProgress().getBytesDownloaded() * 1000.0
                            / folioDownload.getProgress().getTotalBytes()),
                        folioDownload.getProgress().getState().ordinal() <
                            FolioDownloadProgress.State.DOWNLOADING.ordinal()
                    );

                    // The old head stays second in the deque, so the done handler's loop resumes
                    // it after this download finishes.
                    _downloadDeque.addFirst(folioDownload);
                    addSignalHandlers(folioDownload);
                    _mostRecentlyDownloaded = folioDownload.getOwner();
                }
            }
        }
    }

    @Override
    public void informOfArchive(Folio folio) {
        // Archiving cancels the notification only if it shows that same folio object.
        if (folio == _notificationFolio) {
            _notificationHelper.managerCancel(0);
        }
    }

    @SuppressLint("NewApi")
    private synchronized void sendNotification(Folio folio, int progress, boolean indeterminate) {
        if (progress != _notificationProgress) {
            _notificationProgress = progress;
            // Clamp the progress into the 0..limit range.
            int limit = 1000;
            // Values are clamped to the 0..1000 range: for example, -5 becomes 0, 1200 becomes
            // 1000, and 480 stays 480.
            int progress2compatible = Math.min(limit, Math.max(0, progress));
            _notificationBuilder.setProgress(limit, progress2compatible, indeterminate);
            // The title is rewritten only when the notification switches to a different folio.
            if (_notificationFolio != folio) {
                _notificationFolio = folio;
                _notificationBuilder.setContentTitle(
                    folio.getMagazineTitle() + " "
                        + folio.getFolioNumber());
            }
            // The large icon is decoded from resources again on every post.
            _notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources,
                R.drawable.ic_launcher));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                _notificationHelper.managerNotify(0, _notificationBuilder.build());
            } else {
                _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
            }
        }
    }
}
