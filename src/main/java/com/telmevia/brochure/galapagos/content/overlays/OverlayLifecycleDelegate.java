/*
 * Extends the content lifecycle for overlays with two behaviours: registration with the binding
 * action service on the in-view, near and far transitions, and an optional auto-start. The
 * auto-start calls onAutoStart once the overlay is both IN_VIEW and focused. A DelayedStarter runs
 * inline, on the executor, or after a timed wait on the executor. Moving near or far, exiting far,
 * a manual start or a paused FolioActivity cancels a pending start, and losing focus resets it.
 * The constructor subscribes to the activity-paused signal, and only onExitFar unsubscribes.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.app.Activity;

import com.telmevia.brochure.galapagos.content.IContent;
import com.telmevia.brochure.galapagos.content.LoadPriority;
import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegate;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
  private boolean _autoStart;
  private int _autoStartDelay;
  private Executor _executor;
  private DelayedStarter _starter;
  private OverlayBindingActionService _bindingService;
  private final ActivityLifecycleService _activityLifecycleService;
  private final Signal.Handler<Activity> _activityPausedHandler;

  public OverlayLifecycleDelegate(IContent content, OverlayBindingActionService bindingService, boolean autoStart,
                                  int autoStartDelay, Executor executor,
                                  ActivityLifecycleService activityLifecycleService)
  {
    super(content, LoadPriority.ContentType.OVERLAY);

    _bindingService = bindingService;
    _autoStart = autoStart;
    _autoStartDelay = autoStartDelay;
    _executor = executor;

    // With a null service there is no pause handling at all, and onExitFar skips the unsubscribe.
    if (activityLifecycleService != null)
    {
      _activityLifecycleService = activityLifecycleService;
      _activityPausedHandler = new Signal.Handler<Activity>()
      {
        @Override
        public void onDispatch(final Activity activity)
        {
          // Only a paused FolioActivity cancels the pending auto-start; pauses of other activities
          // are ignored.
          if (activity instanceof FolioActivity)
          {
            cancelAutoStart();
          }
        }
      };
      activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
    }
    else
    {
      _activityLifecycleService = null;
      _activityPausedHandler = null;
    }
  }

  public OverlayLifecycleDelegate(IContent content, boolean autoStart, int autoStartDelay, Executor executor,
                                  ActivityLifecycleService activityLifecycleService)
  {
    this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService);
  }

  /**
   * This constructor gives binding registration only: auto-start is off, and there is no executor
   * or pause handling.
   */
  public OverlayLifecycleDelegate(IContent content, OverlayBindingActionService bindingService)
  {
    this(content, bindingService, false, 0, null, null);
  }

  @Override
  public void onInView()
  {
    registerWithBindingService();
    
    super.onInView();
    
    // Perform autostart behavior
    autoStart();
  }

  public void onAutoStart()
  {
  }

  public void manuallyStart()
  {
    // This does not start anything itself. Outside IN_VIEW it only logs, and otherwise it cancels
    // a pending auto-start so that it cannot fire after the manual start.
    if(_state != IContentLifecycle.LifecycleState.IN_VIEW)
    {
      DpsLog.e(DpsLogCategory.OVERLAYS,
               "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
               _content.getClass().getSimpleName(), _state);
    }
    else
    {
      cancelAutoStart();
    }
  }

  @Override
  public void onNear(int distanceFromFocus)
  {
    registerWithBindingService();
    
    super.onNear(distanceFromFocus);

    cancelAutoStart();
  }

  @Override
  public void onFar(int distanceFromFocus)
  {
    registerWithBindingService();
    
    super.onFar(distanceFromFocus);

    cancelAutoStart();
  }

  @Override
  public void onExitFar()
  {
    super.onExitFar();

    cancelAutoStart();
    
    unregisterWithBindingService();
    
    if (_activityLifecycleService != null)
    {
      _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
    }
  }

  @Override
  public void onFocus()
  {
    super.onFocus();

    // Perform autostart behavior
    autoStart();
  }

  @Override
  public void onUnfocus()
  {
    super.onUnfocus();

    resetAutoStart();
  }
  
  private void autoStart()
  {
    // A non-null _starter blocks a second auto-start until resetAutoStart clears it.
    if(_autoStart == true && _starter == null &&
       _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused == true)
    {
      if(_autoStartDelay <= 0)
      {
        _starter = new DelayedStarter(0);

        if(_executor != null)
        {
          _executor.execute(_starter);
        }
        else
        {
          _starter.run();
        }
      }
      else
      {
        // A positive delay requires a non-null executor, since the wait inside DelayedStarter must
        // not block the calling thread.
        _starter = new DelayedStarter(_autoStartDelay);
        _executor.execute(_starter);
      }
    }
  }

  protected void resetAutoStart()
  {
    // Unlike cancelAutoStart, this clears the starter even if it already ran, which lets the next
    // focus auto-start again.
    if(_starter != null)
    {
      _starter.cancel();
      _starter = null;
    }
  }

  private void cancelAutoStart()
  {
    // If the starter has already called onAutoStart, it is kept. That keeps the overlay from
    // auto-starting again until onUnfocus resets it.
    if(_starter != null && _starter.cancel())
    {
      _starter = null;
    }
  }
  
  private void registerWithBindingService()
  {
    if(_bindingService != null)
    {
      Article article = ((IOverlayView)_content.getView()).getArticle();
      Overlay overlay = ((IOverlayView)_content.getView()).getData();

      _bindingService.registerOverlay(article, overlay, _content.getView());
    }
  }
  
  private void unregisterWithBindingService()
  {
    if(_bindingService != null)
    {
      Article article = ((IOverlayView)_content.getView()).getArticle();
      Overlay overlay = ((IOverlayView)_content.getView()).getData();

      _bindingService.unregisterOverlay(article, overlay);
    }
  }

  /**
   * run and cancel both lock on the starter. wait releases that lock, so cancel can set _canceled
   * and notifyAll can end the wait early. For example, with a 500 ms delay and cancel at 200 ms,
   * run wakes, skips onAutoStart, and cancel returns true. A cancel before run begins wakes
   * nobody, so run still waits the full delay and then skips.
   */
  private class DelayedStarter implements Runnable
  {
    private int  _delay;
    private boolean _canceled = false;
    private boolean _hasStarted = false;

    public DelayedStarter(int delay)
    {
      _delay = delay;
    }

    @Override
    public synchronized void run()
    {
      if(_delay > 0)
      {
        try
        {
          wait(_delay);
        }
        catch(InterruptedException e)
        {
        }
      }

      // The state and focus are checked again after the wait because either may have changed while
      // the starter was waiting on the executor thread.
      if(!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused)
      {
        _hasStarted = true;
        onAutoStart();
      }
    }

    public synchronized boolean cancel()
    {
      _canceled = true;
      notifyAll();
      // Returns false only when onAutoStart has already been called.
      return !_hasStarted;
    }
  }
}
