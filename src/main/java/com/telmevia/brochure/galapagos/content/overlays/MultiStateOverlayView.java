/*
 * Shows one of several overlay states at a time by stacking one view per state that has content in
 * the current orientation and making only the current one visible. State changes come from swipes,
 * overlay actions and a self-posting slideshow task. Each goes through switchToState, which
 * updates the current state and index, reloads neighbouring state views by circular distance
 * through loadStates, and shows the incoming view once it is ready, either directly or through a
 * fade animator on the UI thread. The overlay's own lifecycle callbacks set how wide a band of
 * neighbouring states stays loaded, and a snapshot of the current state is kept in a data store
 * across unloads. Observers follow changes through a "state" property-change signal, an event
 * signal, and a state-changed signal that also paces the slideshow.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.telmevia.brochure.galapagos.analytics.overlays.ITrackableOverlay;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayStartTracker;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayTracker;
import com.telmevia.brochure.galapagos.content.IContent;
import com.telmevia.brochure.galapagos.content.IScalableContent;
import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegate;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle.LifecycleState;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle.OnReadyToDisplayListener;
import com.telmevia.brochure.galapagos.content.overlays.binding.IBindableOverlayView;
import com.telmevia.brochure.galapagos.content.overlays.binding.IBindableOverlayView.Event;
import com.telmevia.brochure.galapagos.content.overlays.binding.IBindableOverlayView.PropertyChange;
import com.telmevia.brochure.galapagos.content.overlays.binding.IOverlayActionTarget;
import com.telmevia.brochure.galapagos.content.overlays.binding.IOverlayActionTarget.ExecutionDelegate;
import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.ChangeStateOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.IOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.MatchOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.MultiStateOverlay;
import com.telmevia.brochure.galapagos.foliomodel.MultiStateOverlay.State;
import com.telmevia.brochure.galapagos.foliomodel.MultiStateOverlay.SwipeBehavior;
import com.telmevia.brochure.galapagos.foliomodel.NextStateOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding.Type;
import com.telmevia.brochure.galapagos.foliomodel.OverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.PlaySlideshowOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.ResetOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.StopOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnDoubleTapListener;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnGestureListener;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener.ScrollDescriptor;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener.Vector2D;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.Signal.Handler;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.DpsIterator;
import com.telmevia.brochure.galapagos.utils.UiUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

/**
 * Current state, index and animator are read and written under _animationLock, while public
 * mutators and slideshow control are also synchronized on the instance. Code that touches child
 * views is expected on the main thread, and didFinishLoadNewState logs an error when it is called
 * from elsewhere.
 */
public class MultiStateOverlayView extends ViewGroup implements
    IOverlayView, IBindableOverlayView, IOverlayActionTarget, HasOnGestureListener,
    HasOnDoubleTapListener, IScalableContent, ITrackableOverlay {
   
   //===========================================================================
   // Inner Classes
   //===========================================================================
   
   private enum Window {
      /**
       * Each constant gives the widths, in steps of circular distance from the current index, of
       * the in-view, near, far and outside bands that loadStates and getMemoryEstimate walk
       * through. With IN_VIEW, distance 0 is in view, distance 1 is far (1 < 1+0+1), and distance
       * 2 falls outside every band and is unloaded. With OUTSIDE, distances 0 and 1 both get
       * onOutside.
       */
      IN_VIEW(1,0,1,0),
      NEAR(0,1,1,0),
      FAR(0,0,1,1),
      OUTSIDE(0,0,0,2),
      /**
       * All widths are zero, so loadStates unloads every state view except the one passed as its
       * newIndex.
       */
      EXIT_FAR(0,0,0,0);
      
      public final int inView;
      public final int near;
      public final int far;
      public final int outside;
      
      private Window(int inView, int near, int far, int outside) {
         this.inView = inView;
         this.near = near;
         this.far = far;
         this.outside = outside;
      }
   }
   
   /**
    * Turns each lifecycle transition of the overlay into a reload of its state views with the
    * matching Window, so the band of loaded neighbours follows the overlay's own distance from
    * view. Every transition out of view (near, far, outside, exit far) also pauses any running
    * slideshow without discarding it.
    */
   private final class MsoLifecycleDelegate extends OverlayLifecycleDelegate {
      
      private final IOverlayDataStore store;

      public MsoLifecycleDelegate(IContent content,
            OverlayBindingActionService bindingService, IOverlayDataStore store ) {
         super(content, bindingService);
         this.store = store;
      }
      
      /**
       * Reloads around the current index with the IN_VIEW window and republishes the current state
       * to bindings. ENTERVIEW is dispatched only while _processedEnterView is false, which is the
       * case until the first in-view and again after a full reset; a restored snapshot carries the
       * flag over. If the current state's view is not ready yet, the dispatch waits for
       * didFinishLoadNewState.
       */
      @Override
      public void onInView() {
         super.onInView();
         _tracker.trackView();
         loadStates(_index, Window.IN_VIEW, -1);
         dispatchStateChangeForBindings(_currentState);
         if (!_processedEnterView) {
            _processedEnterView = true; // should only be dispatched once
            StateView view = getCurrentStateView();
            if (view != null && !view.getLifecycleDelegate().isReadyToDisplay()) {
               _needsDispatchEnterViewOnLoad = true; // run this after state loads, but only once
            } else {
               _needsDispatchEnterViewOnLoad = false;
               dispatchEvent(Type.ENTERVIEW);
            }
         }
      }
      
      @Override
      public void onNear(int distance) {
         // if we're interrupting a play task, pause the current task.
         super.onNear(distance);
         if (_playSlideshowTask != null) { _playSlideshowTask.pause(); }
         loadStates(_index, Window.NEAR, -1);
      }
      
      @Override
      public void onFar( int distance) {
         super.onFar(distance);
         // if we're interrupting a play task, pause the current task.
         if (_playSlideshowTask != null) { _playSlideshowTask.pause(); }
         loadStates(_index, Window.FAR, -1);
      }
      
      @Override
      public void onOutside() {
         super.onOutside();
         // if we're interrupting a play task, pause the current task.
         if (_playSlideshowTask != null) { _playSlideshowTask.pause(); }
         loadStates(_index, Window.OUTSIDE, -1);
      }

      /**
       * The snapshot is written before loadStates unloads the children, so a later rebuild through
       * restoreFromDataStore returns to the same state and keeps the ENTERVIEW and start-tracking
       * flags.
       */
      @Override
      public void onExitFar() {
         super.onExitFar();
         storeIntoDataStore(store);
         // If we're interrupting a play task, pause the current task.
         if (_playSlideshowTask != null) { _playSlideshowTask.pause(); }
         loadStates(_index, Window.EXIT_FAR, -1);
      }
      
      @Override
      public void onFocus() {
         super.onFocus();
         StateView view = getCurrentStateView();
         if ( view != null ) {
            view.getLifecycleDelegate().onFocus();
         }
      }
      
      /**
       * Losing focus returns the overlay to its initial state, which stops the slideshow, records
       * a tracking stop and clears the processed ENTERVIEW flag. After that, every state view,
       * loaded or not, is unfocused.
       */
      @Override
      public void onUnfocus() {
         super.onUnfocus();
         MultiStateOverlayView.this.resetToInitialState();
         
         for ( StateView view : _stateViewsById.values() ) {
            view.getLifecycleDelegate().onUnfocus();
         }
      }
   }
   
   /**
    * Per-overlay record kept in the IOverlayDataStore across unload and rebuild; a null currentId
    * restores to no current state.
    */
   private static final class Snapshot {
      String currentId;
      boolean processedEnterView;
      boolean haveTrackedOverlayStart;
   }
   
   /**
    * Advances the overlay one state per run and schedules itself again each time the state-changed
    * signal reports a finished transition, so the delay counts from one shown change to the next
    * advance. Example with four states, forward play, no stop at end and current index 1: the
    * final index is 1. With loopCount 2, the show moves 2, 3, 0, 1 (count drops to 1), then 2, 3,
    * 0, 1 (count drops to 0), then stops and finishes the action's delegate.
    */
   static class PlaySlideshowTask implements Runnable {
      private final int _loopCountFromAction;
      private int _loopCount;
      private final int _delayInMs;
      private int _finalIndex;
      private final boolean _stopAtEnd;
      private final boolean _reverseDirection;
      private final boolean _toggle;
      private boolean _playing;
      private boolean _isFirstSlideChange;
      private MultiStateOverlayView _view;
      /**
       * Delegate of the play action being served. It is finished when the loops run out, cancelled
       * on pause, and null when nothing is waiting.
       */
      private ExecutionDelegate _currentExecutionDelegate = null;

      /**
       * Runs after each shown state change. A change counts as a finished loop only when the count
       * is positive, the view is at the final index, and the change is not the switch to the
       * default state that started play. A negative count therefore never decrements, and the show
       * cycles until it is paused.
       */
      private Handler<StateView> _onSlideChangedHandler = new Handler<StateView>() {
         @Override
         public void onDispatch(StateView data) {
            if (_loopCount > 0
                  && _view.getCurrentViewIndex() == _finalIndex
                  && !_isFirstSlideChange) {
               _loopCount--;
               
               if (_loopCount == 0) {                  
                  if (_currentExecutionDelegate != null) {
                     _currentExecutionDelegate.done();
                     _currentExecutionDelegate = null;
                  }
                  
                  _view.stopPlayingSlideshow();
                  return;
               }
            }
            
            _isFirstSlideChange = false;
            // The next advance is posted with the delay only after this change has been shown,
            // which keeps the slideshow from advancing faster than its transitions.
            _view.postDelayed(PlaySlideshowTask.this, _delayInMs);
         }
      };

      /**
       * Copies the action's settings. The final index computed here is computed again in play,
       * because the current state may change before play runs.
       */
      public PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action) {
         _view = view;
         _finalIndex = _view.getFinalIndexForSlideshowPlay(action.stopAtEnd, action.reverseDirection);
         _loopCount = action.loopCount;
         _loopCountFromAction = action.loopCount;
         _delayInMs = action.delayInMs;
         _stopAtEnd = action.stopAtEnd;
         _reverseDirection = action.reverseDirection;
         _toggle = action.toggle;
         _playing = false;
         _isFirstSlideChange = false;
      }
      
      boolean isPlaying() {
         return _playing;
      }

      /**
       * Does nothing while already playing. A task whose count has run down to zero finishes the
       * delegate at once and restores the count from the action, so a later play starts a full
       * run. When play would stop at the end and the view already sits at the final index, there
       * is nothing to show and the delegate is finished immediately. Otherwise the task subscribes
       * to state changes and either switches to the default state, when none is shown, or
       * schedules its first advance after the delay.
       */
      void play(ExecutionDelegate delegate) {
         if (!isPlaying()) {
            if (_loopCount == 0) {
               if (delegate != null) {
                  delegate.done();
               }
               
               _playing = false;
               _loopCount = _loopCountFromAction;
            } else {
               _finalIndex = _view.getFinalIndexForSlideshowPlay(_stopAtEnd, _reverseDirection);
               if (_finalIndex == _view.getCurrentViewIndex() && _stopAtEnd) {
                  if (delegate != null) {
                     delegate.done();
                  }
               } else {
                  _view.getStateChangedSignal().add(_onSlideChangedHandler);
                  _currentExecutionDelegate = delegate;
                  _playing = true;
                  
                  if (_view.getCurrentState() == null) {
                     // When no state is shown, the first step is showing the default state. This
                     // flag keeps that change from counting as a finished loop even if the default
                     // state sits at the final index.
                     _isFirstSlideChange = true;
                     
                     _view.switchToState(_view.getDefaultState());
                  } else {
                     _isFirstSlideChange = false;
                     _view.postDelayed(this, _delayInMs);
                  }
               }
            }
         }
      }

      /**
       * Undoes play: cancels the waiting delegate, removes the pending advance and the
       * state-change subscription, and cancels any running fade. The animator captured here is
       * cancelled from a posted runnable, so the cancel runs later on the view's thread instead of
       * inside the caller.
       */
      void pause() {
         if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
         }
         
         _playing = false;
         final SlideshowAnimator animator = _view.getAnimator();
         
         if (animator != null) {
            _view.post(new Runnable() {
               @Override
               public void run() {
                  animator.cancel();
               }
            });
         }
         
         _view.removeCallbacks(PlaySlideshowTask.this);
         _view.getStateChangedSignal().remove(_onSlideChangedHandler);
      }
      
      /**
       * Compares delay, stop-at-end, direction and toggle but not the loop count. As a result,
       * executePlayAction treats a play action that differs only in loop count as the same task
       * and toggles or keeps it instead of replacing it.
       */
      @Override
      public boolean equals(Object other) {
         boolean isEqual = true;
         
         if (this == other) {
            return true;
         }
         
         if (other instanceof PlaySlideshowTask) {
            PlaySlideshowTask task = (PlaySlideshowTask)other;
            
            if (_delayInMs != task._delayInMs || _stopAtEnd != task._stopAtEnd 
                  || _reverseDirection != task._reverseDirection
                  || _toggle != task._toggle) {
               isEqual = false;
            }
         } else {
            isEqual = false;
         }
         
         return isEqual;
      }
      
      @Override
      public void run() {
         // Each advance is circular, so a stop-at-end play with more than one loop wraps from the
         // last state back to the first. Play stops only when the handler brings the count to
         // zero.
         if (_loopCount == 0) {
            throw new InvalidParameterException("Cannot run a slideshow with a loop count of 0.");
         }
         
         if (_reverseDirection) {
            _view.switchToPreviousState(true);
         } else {
            _view.switchToNextState(true);
         }
      }
   }
   
   /**
    * Creates play tasks for executePlayAction. The view receives an instance of this factory in
    * its constructor, so a different factory can be passed in.
    */
   static class PlaySlideshowTaskFactory {
      public PlaySlideshowTask create(MultiStateOverlayView view, PlaySlideshowOverlayAction action) {
         return new PlaySlideshowTask(view,action);
      }
   }
   
   /**
    * Runs the fade between two state views and reports completion once. Only one animation is ever
    * built: with an incoming view, that view fades in over the outgoing one, which is then hidden
    * when the animator terminates. The fade-out animation is used only when there is no incoming
    * view. Start and termination lock the shared synchronizer, which is the view's _animationLock,
    * so they cannot interleave with a state switch.
    */
   static class SlideshowAnimator implements Animation.AnimationListener {
      private final StateView _fadeInView;
      private final StateView _fadeOutView;
      private final Animation _fadeInAnimation;
      private final Animation _fadeOutAnimation;
      private final Object _synchronizer;
      private boolean _isFadeInDone;
      private boolean _isFadeOutDone;
      private boolean _isCanceled = false;
      private Handler<StateView> _handler;
      private final boolean _needsSoftwareRendering;
      
      public SlideshowAnimator(
            StateView fadeInView,
            StateView fadeOutView,
            int durationInMs,
            SignalFactory signalFactory,
            Object synchronizer) {
         _fadeInView = fadeInView;
         _fadeOutView = fadeOutView;
         if (fadeInView != null) {
            _fadeInAnimation = new AlphaAnimation(0.0f,1.0f);
            _fadeInAnimation.setDuration(durationInMs);
            _fadeInAnimation.setAnimationListener(this);
            _fadeOutAnimation = null;
         } else if (fadeOutView != null) {
            _fadeInAnimation = null;
            _fadeOutAnimation = new AlphaAnimation(1.0f,0.0f);
            _fadeOutAnimation.setDuration(durationInMs);
            _fadeOutAnimation.setAnimationListener(this);
         } else {
            throw new InvalidParameterException("Cannot create a crossfade animation without view objects");
         }
         
         _synchronizer = synchronizer;
         // A missing animation counts as already done, so the both-done check in onAnimationEnd
         // fires after the single animation that does exist.
         _isFadeInDone = _fadeInAnimation == null ? true : false;
         _isFadeOutDone = _fadeOutAnimation == null ? true : false;
         
         // On API 15 the animated views are switched to software layers while
         // the crossfade runs and back to hardware layers when it is canceled.
         _needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? true : false;
      }
      
      public void setAnimationsCompleteHandler(Handler<StateView> handler) {
         _handler = handler;
      }
      
      /**
       * Has no effect once cancelled, so an animator cancelled before its posted start runs never
       * shows anything. The incoming view is made visible just before its fade begins, because
       * state views are otherwise kept invisible.
       */
      public void start() {
         synchronized (_synchronizer) {
            if (!_isCanceled) {
               if (_fadeInAnimation != null) {
                  if (_needsSoftwareRendering) { _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE); }
                  _fadeInView.getView().setVisibility(View.VISIBLE);
                  _fadeInView.getView().startAnimation(_fadeInAnimation);
               }
               
               if (_fadeOutAnimation != null) {
                  if (_needsSoftwareRendering) { _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE); }
                  _fadeOutView.getView().startAnimation(_fadeOutAnimation);
               }
            }
         }
      }
         
      public void cancel() {
         terminate(false);
      }
         
      /**
       * The body runs once, whether reached through cancel or through the animations ending. A
       * normal exit leaves the finished animations alone, while a cancel clears them mid-fade. In
       * both cases the outgoing view is hidden and the completion handler receives the incoming
       * view, which may be null, so a cancelled fade still ends with the state-changed dispatch
       * and the skipped-state processing.
       */
      private void terminate(boolean isNormalExit) {
         synchronized (_synchronizer) {
            if (!_isCanceled) {
               _isCanceled = true;
               
               if (!isNormalExit) {
                  if (_fadeInAnimation != null) {
                     _fadeInView.getView().clearAnimation();
                     _fadeInAnimation.cancel();
                     if (_needsSoftwareRendering) { _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE); }
                  }
               
                  if (_fadeOutAnimation != null) {
                     _fadeOutView.getView().clearAnimation();
                     _fadeOutAnimation.cancel();
                     if (_needsSoftwareRendering) { _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE); }
                  }
               }
               
               // Ensure the fade out view is not visible anymore.
               if (_fadeOutView != null) {
                  _fadeOutView.getView().setVisibility(View.INVISIBLE);
               }
               
               if (_handler != null) {
                  _handler.onDispatch(_fadeInView);
               }
            }
         }
      }

      @Override
      public void onAnimationStart(Animation animation) {
         // Nothing to do
      }

      /**
       * Any animation other than the two built here is rejected with an exception.
       */
      @Override
      public void onAnimationEnd(Animation animation) {
         if (animation == _fadeInAnimation) {
            _isFadeInDone = true;
         } else if (animation == _fadeOutAnimation) {
            _isFadeOutDone = true;
         } else {
            throw new InvalidParameterException("Animation unrecognized");
         }
         
         if (_isFadeInDone && _isFadeOutDone) {
            terminate(true);
         } 
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
         // Nothing to do
      }
   }
   
   //===========================================================================
   // Private Member Variables
   //===========================================================================

   private final int _minimumOnScrollDistanceX = 20;
   private Article _article = null;
   private MultiStateOverlay _overlay;
   private final Orientation _orientation;
   private final OverlayFactory _overlayFactory;
   /**
    * Both tap flags are set once in the constructor from CLICK and DOUBLECLICK bindings, and they
    * decide whether the gesture listener claims taps.
    */
   private boolean _willRespondToTap = false;
   private boolean _willRespondToDoubleTap = false;
   /**
    * Set when didFinishLoadNewState runs before the view is attached and has no handler to post
    * to; onAttachedToWindow then repeats the finish.
    */
   private boolean _needsLoadOnAttach = false;
   /**
    * Set by onInView when the current state had not loaded yet. It is cleared when ENTERVIEW is
    * finally dispatched from didFinishLoadNewState.
    */
   private boolean _needsDispatchEnterViewOnLoad = false;
   /**
    * States with children in this orientation, in the same order as _stateViews. The next list
    * holds the states with children in the other orientation, and getDefaultState uses it to map a
    * default state that is hidden here by its position.
    */
   private List<State> _statesInThisOrientation = new ArrayList<State>();
   private List<State> _statesInOtherOrientation = new ArrayList<State>();

   // Tracks if the enterView was already dispatched for this MSO.
   private boolean _processedEnterView = false;
   // Tracks the index of current state view within a list of all state views.  This is the current "position" of the state we are on
   private int _index = -1;
   // Tracks the current state we are on.
   private State _currentState = null;
   // Needed for animation.  When specified both current state and animator property changes will be atomic.
   private final Object _animationLock;
   /**
    * Animator for the fade in progress, or null. It is replaced and cancelled under _animationLock
    * and cleared by its own completion handler.
    */
   private SlideshowAnimator _animator;
   /**
    * Task of the last play action, or null when there is none or after stopPlayingSlideshow. A
    * paused task stays here, so a toggling action can resume it.
    */
   @GuardedBy("this") private PlaySlideshowTask _playSlideshowTask;   
   private final ActivityLifecycleService _activityLifecycleService;
   private final PlaySlideshowTaskFactory _playSlideshowTaskFactory;
   private final SignalFactory _signalFactory;
   private final OverlayBindingActionService _bindingService;
   private final ThreadUtils _threadUtils;

   /**
    * The property signal carries the "state" property to bindings, the event signal carries CLICK,
    * DOUBLECLICK and ENTERVIEW, and the state-changed signal fires after a transition has been
    * shown and paces PlaySlideshowTask.
    */
   private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
   private final SignalFactory.SignalImpl<Event> _eventSignal;
   private final SignalFactory.SignalImpl<StateView> _stateChangedSignal;
   private final ContentLifecycleDelegate _lifecycleDelegate;
   private final OverlayStartTracker _tracker;
   
   /**
    * Maps each state id to its view and holds the same views as _stateViews.
    */
   private final Map<String, StateView> _stateViewsById;
   
   // This list holds StateView objects in the order of the overlay's states.
   // In comparison, _stateViewsById is unordered.
   private final List<StateView> _stateViews;
   /**
    * State views that the last loadStates placed in a band. Comparing this set with the previous
    * one decides which views get onExitFar.
    */
   private final HashSet<StateView> _loadedStates;
   /**
    * Slots 0 to 3 hold the band widths of the Window last passed to loadStates, and slot 4 holds
    * the index whose lifecycle change was held back, or -1. processAnySkippedStates reads them
    * after a transition ends.
    */
   private final int[] _lastLifecycleWindows;
   
   /**
    * Pauses the slideshow when the activity pauses but keeps the task, so a toggling play can
    * resume it.
    */
   private Handler<Activity> _pausedHandler = new Handler<Activity>() {
      @Override
      public void onDispatch(Activity data) {
         if (_playSlideshowTask != null) {
            _playSlideshowTask.pause();
         }
         // After the app is paused the overlay start is tracked again
         _tracker.setStartAlreadyTracked(false);
      }
   };
   
   /**
    * Last scaling values applied, kept so that addView can bring views added later to the same
    * scale.
    */
   private float _anchorScalingFactor = 1.0f;
   private float _currentScalingFactor = 1.0f;
   /**
    * Scratch rectangles reused by the scaling methods: this view's bounds in its parent and the
    * viewport derived from them for children.
    */
   private final Rect _viewPositionRect = new Rect(0,0,0,0);
   private final Rect _viewportRect = new Rect(0,0,0,0);
   
   /**
    * Serves as both the gesture listener and the double-tap listener; its per-gesture fields are
    * reset in onDown.
    */
   private final OnGestureListener.SimpleOnGestureListener _gestureListener;
   
   //===========================================================================
   // Constructors
   //===========================================================================
   
   MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, 
         Context context, Orientation orientation, OverlayFactory overlayFactory, 
         ActivityLifecycleService activityLifecycleService, 
         PlaySlideshowTaskFactory playSlideshowTaskFactory, 
         SignalFactory signalFactory, ThreadUtils threadUtils,
         OverlayBindingActionService bindingService) {
      
      super(context);
      _article = article;
      _overlay = overlay;
      _orientation = orientation;
      _threadUtils = threadUtils;
      _overlayFactory = overlayFactory;
      _activityLifecycleService = activityLifecycleService;
      _signalFactory = signalFactory;
      _bindingService = bindingService;
      // The tracker is created before the state views because initializeStateViews hands it to
      // each one.
      _tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);
      _lifecycleDelegate = new MsoLifecycleDelegate(this, _bindingService, dataStore);
      
      if (_overlay.contentDescriptionForAutomation != null) {
         setContentDescription(_overlay.contentDescriptionForAutomation);
      }
      
      // The lock, signals and collections are all created before initializeStateViews, which fills
      // the collections.
      _animationLock = new Object();
      _playSlideshowTaskFactory = playSlideshowTaskFactory;
      _propertyChangeSignal = signalFactory.createSignal();
      _eventSignal = signalFactory.createSignal();
      _stateChangedSignal = signalFactory.createSignal();
      
      _stateViewsById = new HashMap<String, StateView>();
      _stateViews = new ArrayList<StateView>();
      _loadedStates = new HashSet<StateView>();
      _lastLifecycleWindows = new int[5];
      
      initializeStateViews(dataStore);
      
      // Only event bindings of type CLICK or DOUBLECLICK matter here, because they decide whether
      // taps are claimed from the gesture system at all.
      if (_overlay.bindings != null) {
         for (IOverlayBinding binding : _overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding) {
               OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
               
               if (eventBinding.type == OnEventOverlayBinding.Type.CLICK) {
                  _willRespondToTap = true;
               } else if (eventBinding.type == Type.DOUBLECLICK) {
                  _willRespondToDoubleTap = true;
               }
            }
         }
      }
      
      // Any swipe behaviour other than NONE enables swiping, and the two reverse behaviours flip
      // the sign of the accumulated scroll.
      final boolean willRespondToSwipe = _overlay.swipeBehavior != SwipeBehavior.NONE;
      final boolean reverseSwipeGestures = _overlay.swipeBehavior == SwipeBehavior.HORIZONTAL_REVERSE 
              || _overlay.swipeBehavior == SwipeBehavior.VERTICAL_REVERSE;
      
      _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
         // Per-gesture state: whether this gesture already changed the state, the summed
         // horizontal scroll, and whether scrolls are claimed, with null meaning not decided yet.
         private boolean swipeToChangeResponded = false;
         private int cummulativeScroll = 0;
         private Boolean consumeScrolls = null;
         
         @Override
         public boolean onDown(MotionEvent event) {
            // Returning false when no gesture is handled lets the touch pass through; otherwise
            // the per-gesture state is reset for the new touch.
            boolean willRespond = willRespondToSwipe || _willRespondToTap || _willRespondToDoubleTap;
            if (willRespond) {
               cummulativeScroll = 0;
               swipeToChangeResponded = false;
               consumeScrolls = null;
            }
            return willRespond;
         }
         
         @Override
         public boolean onSingleTapConfirmed(MotionEvent e) {
            if (_willRespondToTap) {
               handleTap();
            }
            return _willRespondToTap;
         }
         
         @Override
         public boolean onDoubleTap(MotionEvent e) {
            if (_willRespondToDoubleTap) {
               handleDoubleTap();
            }
            return _willRespondToDoubleTap;
         }
         
         @Override
         public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling is consumed only when this gesture's scrolls were claimed as horizontal.
            return consumeScrolls != null ? consumeScrolls : false;
         }

         @Override
         public OnGestureListener.ScrollDescriptor canScroll(Vector2D delta) {
            // The first scroll of a gesture decides its axis. A mostly horizontal delta claims
            // this scroll and every later scroll of the gesture, a mostly vertical one declines
            // them all, and an exact tie leaves the choice open and declines just this delta. A
            // claimed scroll reports the whole delta as consumed and none left over.
            if (willRespondToSwipe && (consumeScrolls == null || consumeScrolls)) {
               ScrollDescriptor descriptor = new ScrollDescriptor();
               
               if (consumeScrolls == null) {
                  if (Math.abs(delta.x) > Math.abs(delta.y)) {
                     consumeScrolls = true;
                  } else {
                     if (Math.abs(delta.y) > Math.abs(delta.x)) {
                        consumeScrolls = false;
                     }
                     return null;
                  }
               }
               
               descriptor.delta.x = 0;
               descriptor.delta.y = 0;
               descriptor.consumed.x = delta.x;
               descriptor.consumed.y = delta.y;
               
               return descriptor;
            }
            return null;
         }
         
         @Override
         public Vector2D doScroll(Vector2D previousScrollPosition, Vector2D delta, ScrollDescriptor descriptor) {
            // Sums horizontal movement until it passes 20 in either direction, then changes state
            // once for the gesture, stopping any slideshow and tracking a user start. For example,
            // deltas of 8, 9 and 5 sum to 22 and move to the next state; with a reverse swipe
            // behaviour the same deltas reach -22 and move to the previous state. Later scrolls in
            // the same gesture are absorbed without further changes.
            if (!swipeToChangeResponded) {
               if (reverseSwipeGestures) {
                  cummulativeScroll -= delta.x;
               } else {
                  cummulativeScroll += delta.x;
               }
            
               if (cummulativeScroll > _minimumOnScrollDistanceX) {
                  swipeToChangeResponded = true;
                  stopPlayingSlideshow();
                  _tracker.trackStart(false);
                  switchToNextState(_overlay.circularViewEnabled);
               } else if (cummulativeScroll < -_minimumOnScrollDistanceX) {
                  swipeToChangeResponded = true;
                  stopPlayingSlideshow();
                  _tracker.trackStart(false);
                  switchToPreviousState(_overlay.circularViewEnabled);
               }
            }
            
            return descriptor.consumed;
         }
      };
      
      // From here on, every activity pause pauses the slideshow and marks the overlay start as not
      // yet tracked.
      _activityLifecycleService.getActivityPausedSignal().add(_pausedHandler);
   }
   
   /**
    * Recomputes which state views stay loaded and in which lifecycle band, walking outward from
    * lowerIndex by circular distance until a state falls outside the window or comes up again.
    * Views that were loaded before but are not reached now get onExitFar and onUnfocus. The view
    * at newIndex stays loaded with its lifecycle untouched, and processAnySkippedStates applies
    * its band later. Example with five states, the IN_VIEW window and lowerIndex 0: index 0 is in
    * view, indices 1 and 4 (distance min(4,1)=1) are far, and 2 and 3 are unloaded.
    */
   private void loadStates(int lowerIndex, Window window, int newIndex) {
      _lastLifecycleWindows[0] = window.inView;
      _lastLifecycleWindows[1] = window.near;
      _lastLifecycleWindows[2] = window.far;
      _lastLifecycleWindows[3] = window.outside;
      _lastLifecycleWindows[4] = newIndex;
      
      // The previous set is copied first, and every state placed in a band is removed from the
      // copy, which leaves exactly the views to unload.
      HashSet<StateView> statesToUnload = (HashSet<StateView>) _loadedStates.clone();
      _loadedStates.clear();
      
      if (lowerIndex >= 0) {
         DpsIterator<StateView> iterator = new DpsIterator<StateView>(_stateViews, lowerIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, true);
         while (iterator.hasNext()) {
            int currentIndex = iterator.getIndexOfNextItem();
            int distanceFromIndex = Math.abs(lowerIndex - currentIndex);
            distanceFromIndex = Math.min(distanceFromIndex, _stateViews.size() - distanceFromIndex);
            
            StateView state = iterator.next();
            
            if (_loadedStates.contains(state)) {
               break;
            }
            if (currentIndex == newIndex) {
               _loadedStates.add(state);
               statesToUnload.remove(state);
            } else if (window.inView > 0
                  && distanceFromIndex < window.inView) {
               _loadedStates.add(state);
               statesToUnload.remove(state);
               state.getLifecycleDelegate().onInView();
            } else if (window.near > 0
                  && distanceFromIndex < (window.inView + window.near)) {
               _loadedStates.add(state);
               statesToUnload.remove(state);
               state.getLifecycleDelegate().onNear(distanceFromIndex - window.inView);
            } else if (window.far > 0
                  && distanceFromIndex < (window.inView + window.near + window.far)) {
               _loadedStates.add(state);
               statesToUnload.remove(state);
               state.getLifecycleDelegate().onFar(distanceFromIndex - window.inView - window.near);
            } else if (window.outside > 0
                  && distanceFromIndex < (window.inView + window.near + window.far + window.outside)) {
               _loadedStates.add(state);
               statesToUnload.remove(state);
               state.getLifecycleDelegate().onOutside();
            } else {
               break;
            }
         }
      }
      
      // The held-back view is kept loaded here as well, because the walk may stop before reaching
      // it.
      if (newIndex > -1 && newIndex < _stateViews.size()) {
         StateView state = _stateViews.get(newIndex);
         _loadedStates.add(state);
         statesToUnload.remove(state);
      }
      
      if (!statesToUnload.isEmpty()) {
         for (StateView state : statesToUnload) {
            state.getLifecycleDelegate().onExitFar();
            state.getLifecycleDelegate().onUnfocus();
         }
      }
      
      // Focus is reassigned only while the overlay itself is focused: the view at lowerIndex gains
      // focus and every other loaded view loses it.
      if (lowerIndex >= 0 && getLifecycleDelegate().isFocused()) {
         StateView currentStateView = _stateViews.get(lowerIndex);
         for (StateView stateView : _loadedStates) {
            if (stateView == currentStateView) {
               stateView.getLifecycleDelegate().onFocus();
            } else {
               stateView.getLifecycleDelegate().onUnfocus();
            }
         }
      }
   }
   
   /**
    * Gives the view at the held-back index the band it would have received in the last loadStates,
    * measured by circular distance from the index that is current now, or unloads it when it falls
    * outside all bands. This runs after a transition has been shown, so the outgoing view changes
    * lifecycle only after it has been replaced on screen. With the IN_VIEW window and the old view
    * one step away, the call is onFar(0).
    */
   private void processAnySkippedStates() {
      // We've already done the new index by now
      int index = _lastLifecycleWindows[4];
      if ( index > -1 ) { // we processed at least one skipped frame
         int inView = _lastLifecycleWindows[0];
         int near = _lastLifecycleWindows[1];
         int far = _lastLifecycleWindows[2];
         int outside = _lastLifecycleWindows[3];
         
         StateView state = _stateViews.get(index);
         
         int distanceFromIndex = Math.abs(_index - index);
         distanceFromIndex = Math.min(distanceFromIndex, _stateViews.size() - distanceFromIndex);
         
         if (inView > 0
               && distanceFromIndex < inView) {
            state.getLifecycleDelegate().onInView();
         } else if (near > 0
               && distanceFromIndex < (inView + near)) {
            state.getLifecycleDelegate().onNear(distanceFromIndex - inView);
         } else if (far > 0
               && distanceFromIndex < (inView + near + far)) {
            state.getLifecycleDelegate().onFar(distanceFromIndex - inView - near);
         } else if (outside > 0
                  && distanceFromIndex < (inView + near + far + outside)) {
            state.getLifecycleDelegate().onOutside();
         } else {
            _loadedStates.remove(state);
            state.getLifecycleDelegate().onExitFar();
         }
      }
   }
   
   /**
    * Builds one invisible StateView per state that has children in the current orientation, in the
    * iteration order of the overlay's state map. It then picks the current state: the one from a
    * saved snapshot if there is one, otherwise the default, unless the overlay is hidden until
    * triggered. The final loadStates uses the OUTSIDE window, and with no current state the index
    * stays -1 and nothing is loaded.
    */
   private void initializeStateViews(IOverlayDataStore dataStore) {
      // States are checked against both orientations; only states that have
      // children in the current orientation get a StateView.
      Orientation flipped = _orientation == Orientation.PORTRAIT ?
            Orientation.LANDSCAPE : Orientation.PORTRAIT;
      
      // Here we cycle through the list of states to identify which ones
      // are available in each orientation and create StateViews.
      for ( State state : _overlay.states.values() ) {
         String currentId = state.id;
         
         boolean hideInFlipped = shouldHideState(state, flipped);
         if (!hideInFlipped) {
            _statesInOtherOrientation.add(state);
         }
         
         boolean hideInCurrent = shouldHideState(state, _orientation);
         if ( hideInCurrent == false ) {
            _statesInThisOrientation.add(state);
            StateView view = _overlayFactory.createStateView(getContext(), _article, state, dataStore, _orientation, _tracker);
            // State views start invisible; a view becomes visible only when it is shown as the
            // current state.
            view.getView().setVisibility(INVISIBLE);
            _stateViews.add(view);
            _stateViewsById.put(currentId, view);
            // This call goes through the addView override below, which applies the current scaling
            // to the new child.
            addView(view.getView());
         }
      }
      
      // The snapshot is restored only after _stateViews is filled, because restoring looks up the
      // index there.
      restoreFromDataStore(dataStore);
      
      if ( _currentState == null ) {
         _currentState = getDefaultStateForInitialization();
      }
      
      if (_currentState != null) {
         StateView stateView = _stateViewsById.get(_currentState.id);
         _index = _stateViews.indexOf(stateView);
         loadHelper();
      }
      
      loadStates(_index, Window.OUTSIDE, -1);
   }

   
   /**
    * Builds a fade from the old state's view to the new one and starts it from a posted runnable.
    * Starting cancels any fade still running, which fires that fade's completion handler. On
    * completion, the old view is hidden if the overlay has moved on from the old state, the
    * state-changed signal fires with the faded-in view, and the held-back lifecycle change is
    * applied.
    */
   private void startAnimations(final State newState, final State oldState, int durationInMs) {
      final SlideshowAnimator animator = new SlideshowAnimator(
            (newState != null ? _stateViewsById.get(newState.id) : null),
            (oldState != null ? _stateViewsById.get(oldState.id) : null),
            durationInMs,
            _signalFactory,
            _animationLock);
      
      animator.setAnimationsCompleteHandler(new Handler<StateView>() {
         @Override
         public void onDispatch(StateView fadedInView) {
            StateView oldStateView = null;
            
            synchronized(_animationLock) {
               // The comparison is by reference: if a later switch made the old state current
               // again, its view stays visible.
               if (_currentState != oldState) {
                 if (oldState != null) { oldStateView = _stateViewsById.get(oldState.id); }
                  if (oldStateView != null) {
                     oldStateView.getView().setVisibility(View.INVISIBLE);
                  }
               }
               _animator = null;
            }
            
            _stateChangedSignal.dispatch(fadedInView);
            
            processAnySkippedStates();
         }
      });
      
      post(new Runnable() {
         @Override
         public void run() {
            synchronized(_animationLock) {
               if (_animator != null) { _animator.cancel(); }

               // Posted so the new view gets a layout pass before the animation starts.
               StateView newView = newState != null ? _stateViewsById.get(newState.id) : null;
               // All children share the same bounds, so drawing order decides which view is on top
               // during the fade.
               if (newView != null) { bringChildToFront(newView.getView()); }
               
               _animator = animator;
               _animator.start();
            }
         }
      });
   }
   
   private void handleTap() {
      dispatchEvent(Type.CLICK);
   }
   
   private void handleDoubleTap() {
      dispatchEvent(Type.DOUBLECLICK);
   }
   
   /**
    * Each event names its type and carries this view as its source.
    */
   private void dispatchEvent(Type type) {
      Event eventData = new Event();
      eventData.type = type;
      eventData.view = this;
      _eventSignal.dispatch(eventData);
   }
   
   //===========================================================================
   // Public Methods
   //===========================================================================

   @Override
   public OnGestureListener getOnGestureListener() {
      return _gestureListener;
   }

   @Override
   public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
      return _gestureListener;
   }

   @Override
   public IContentLifecycle getLifecycleDelegate() {
      return _lifecycleDelegate;
   }
   
   @Override
   public OverlayTracker getTracker() {
      return _tracker;
   }
   
   /**
    * Completes a switch once the incoming view has loaded. Before the view is attached there is no
    * handler to post to, so the finish waits for onAttachedToWindow. A completion for a state that
    * is no longer current only hides the views involved and leaves the current one alone.
    * Otherwise bindings get the new state, and the swap is either animated or done in a posted
    * runnable that shows the new view, hides the old one, applies the held-back lifecycle change
    * and optionally fires the state-changed signal.
    */
   private synchronized void didFinishLoadNewState(
         final State newState, final State oldState,
         final boolean usesAnimations, final boolean dispatchStateChanged) {
      if (!_threadUtils.isMainThread()) {
         DpsLog.e(DpsLogCategory.MSO, "Should not call this on a background thread due "
               + "to view access For example, we can call setVisibility() but it won't work properly "
               + "and can cause incorrect states to display. Also, calling on a background thread was "
               + "causing rare deadlocks between the MSO and StateViews accessing each other.");
      }
      
      if (getHandler() == null) {
         _needsLoadOnAttach = true;
         return;
      } else {
         
         // If we were in view when we were enter viewed,
         // we need to wait until we have a state to stream
         // and then run enterview again.
         if (_needsDispatchEnterViewOnLoad) {
            // We can only run this once.
            _needsDispatchEnterViewOnLoad = false;
            dispatchEvent(Type.ENTERVIEW);
         }

         synchronized(_animationLock) {
            // With no current state the overlay shows nothing, so there is nothing to finish.
            if (_currentState == null) { return; }

            if (!_currentState.equals(newState)) {
               // One side or the other of the async call chain has decided that we've moved beyond the current state
               StateView newStateView = _stateViewsById.get(newState.id);
               if (newStateView != null) {
                  newStateView.getView().setVisibility(View.INVISIBLE);
               }
               if (!_currentState.equals(oldState)) {
                  StateView oldStateView = _stateViewsById.get(oldState.id);
                  if (oldStateView != null) {
                     oldStateView.getView().setVisibility(View.INVISIBLE);
                  }
               }
               return;
            }
            
            dispatchStateChangeForBindings(newState);

            if (usesAnimations) {
               startAnimations(newState, oldState, _overlay.stateTransitionDuration);
               return;
            }
         }

         // Posted so the new state view gets a layout pass before it is shown.
         post(new Runnable() {
            @Override
            public void run() {
               synchronized (_animationLock) {
                  if (_animator != null) { _animator.cancel(); }
                  StateView newStateView = _stateViewsById.get(newState.id);
                  if (newStateView != null) {
                     newStateView.getView().setVisibility(View.VISIBLE);
                     bringChildToFront(newStateView.getView());
                     _threadUtils.postOnUiThread(_requestLayoutRunnable, 0, true);
                  }
                  // The old view is hidden only when the switch really left it. A completion with
                  // a null old state, as from loadHelper or onAttachedToWindow, hides nothing.
                  if (oldState != null && !oldState.equals(_currentState)) {
                     StateView oldStateView = _stateViewsById.get(oldState.id);
                     if (oldStateView != null) {
                        oldStateView.getView().setVisibility(View.INVISIBLE);
                     }
                  }
                  
                  processAnySkippedStates();
                  
                  if (dispatchStateChanged) {
                     // Notify any observers that the state changed.
                     _stateChangedSignal.dispatch(newStateView);
                  }
               }
            }
         });
      }
      
   }
   
   // Posted from didFinishLoadNewState to request a layout.
   private final Runnable _requestLayoutRunnable = new Runnable() {
      @Override
      public void run() {
         requestLayout();
      }
   };
   
   // Private Methods
   private synchronized void switchToState(
         final State newState, boolean dispatchChangedToBindings, boolean willUseAnimations) {
      
      // The steps are: ignore a switch to the state that is already current; refuse while the
      // outgoing view is still loading; commit the new state and index; reload neighbours with the
      // band that matches the overlay's lifecycle, holding back the outgoing view's change; then
      // finish at once if the incoming view is ready, or later when its ready listener fires on
      // the UI thread. A switch to null hides the outgoing view, with a fade when animated.
      synchronized (_animationLock) {
         if ( (_currentState == null && newState == null) || (_currentState != null && _currentState.equals(newState)) ) {
            return;
         }

         // Incoming...
         StateView newStateView = newState != null ? _stateViewsById.get(newState.id) : null;
         // ... vs Outgoing
         final State oldState = _currentState;
         StateView oldStateView = oldState != null ? _stateViewsById.get(oldState.id) : null;      
         
         if (oldStateView != null && !oldStateView.getLifecycleDelegate().isReadyToDisplay()) {
            // Cancel transition because we're not done loading the slide we're coming from
            DpsLog.d(DpsLogCategory.MSO, "!!! Skipping switch of state to %s because old state is not ready", newState);
            return;
         }

         int oldIndex = _index;
         _currentState = newState;
         _index = _currentState != null ? _stateViews.indexOf(_stateViewsById.get(_currentState.id)) : -1;
         
         // The default branch also covers lifecycle states other than the three listed, which load
         // with the OUTSIDE window.
         switch (_lifecycleDelegate.getLifecycleState()) {
            case IN_VIEW:
               loadStates(_index, Window.IN_VIEW, oldIndex);
               break;
            case NEAR:
               loadStates(_index, Window.NEAR, oldIndex);
               break;
            case FAR:
               loadStates(_index, Window.FAR, oldIndex);
               break;
            default:
               loadStates(_index, Window.OUTSIDE, oldIndex);
         } 
         
         if (newStateView != null) {
            final boolean useTransitions = willUseAnimations;
            // resync so we actually get the thread lock
            synchronized(newStateView.getLifecycleDelegate()) {
               if (newStateView.getLifecycleDelegate().isReadyToDisplay()) {
                  getLifecycleDelegate().setReadyToDisplay(true); // incoming loaded, so the MSO is ready
                  didFinishLoadNewState(newState, oldState, useTransitions, true);
               } else {
                  newStateView.getLifecycleDelegate().setOnReadyToDisplayListener(
                        new OnReadyToDisplayListener() {
                           @Override
                           public void onReadyToDisplay(final IContent content, final boolean isReady) {
                              // The ready callback is moved onto the UI thread because
                              // didFinishLoadNewState touches views. Once ready, the listener
                              // removes itself, so the finish happens only once.
                              _threadUtils.runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                    if (isReady) {
                                       content.getLifecycleDelegate().setOnReadyToDisplayListener(null);
                                       getLifecycleDelegate().setReadyToDisplay(true); // incoming loaded, so the MSO is ready
                                       didFinishLoadNewState(newState, oldState, useTransitions, true);
                                    }
                                 }
                              });
                           }
                        });
               }
            }
            
         } else if (oldStateView != null) {
            if (willUseAnimations) {
               startAnimations(null, oldState, _overlay.stateTransitionDuration);
            } else {
               
               if (_animator != null) { _animator.cancel(); }
               
               oldStateView.getView().setVisibility(View.INVISIBLE);
               
               // Only this hide path reads dispatchChangedToBindings. When there is an incoming
               // view, didFinishLoadNewState publishes the state either way.
               if (dispatchChangedToBindings) {
                  dispatchStateChangeForBindings(_currentState);
               }
            }
         }
      }
   }
   
   private void switchToState(final State newState) {
      // If the lifecycle state isn't INVIEW  we  shouldn't play an animation.
      boolean willUseAnimations = _lifecycleDelegate.getLifecycleState() 
            == IContentLifecycle.LifecycleState.IN_VIEW 
            && _overlay.stateTransitionDuration > 0;

      switchToState(newState,true,willUseAnimations);
   }
   
   private void switchToFirstState() {
      switchToState(getFirstState());
   }
   
   private void switchToLastState() {
      switchToState(getLastState());
   }
   
   private void switchToNthState(int n) {
      // Out-of-range positions are ignored, and the state is found by its view's name in the
      // overlay's state map.
      if (n >= 0 && n < _stateViews.size()) {
         String name = _stateViews.get(n).getName();
         switchToState(_overlay.states.get(name));
      }
   }
   
   /**
    * Publishes the starting state to bindings and forwards post-initialization to every state
    * view.
    */
   @Override
   public void postInitialize() {
      if (_currentState != null) {
         dispatchStateChangeForBindings(_currentState);
      }
      
      for (StateView stateView : _stateViewsById.values()) {
         stateView.postInitialize();
      }
   }
   
   private void storeIntoDataStore(IOverlayDataStore dataStore) {
      Snapshot snapshot = new Snapshot();
      snapshot.currentId = _currentState != null ? _currentState.id : null;
      snapshot.processedEnterView = _processedEnterView;
      snapshot.haveTrackedOverlayStart = _tracker.isStartAlreadyTracked();
      // The snapshot is keyed by the overlay data object, the same key restoreFromDataStore reads
      // with.
      dataStore.storeDataForOverlay(getData(), snapshot);
   }
   
   private void restoreFromDataStore(IOverlayDataStore dataStore) {
      Object data = dataStore.retrieveDataForOverlay(getData());
      // Anything other than a Snapshot, including nothing stored, leaves the fields as they are.
      // An id missing from the overlay's map restores to no current state, with index -1.
      if ( data instanceof Snapshot ) {
         Snapshot snapshot = (Snapshot) data;
         _currentState = snapshot.currentId != null ? _overlay.states.get(snapshot.currentId) : null;
         _index = _currentState != null ? _stateViews.indexOf(_stateViewsById.get(_currentState.id)) : -1;
         _processedEnterView = snapshot.processedEnterView;
         _tracker.setStartAlreadyTracked(snapshot.haveTrackedOverlayStart);
      }
   }

   /**
    * Stops any slideshow, switches without animation to the initial state (none if the overlay is
    * hidden until triggered), and resets every state view. Only the full reset also clears the
    * ENTERVIEW flag and records a tracking stop; the reset action keeps both.
    */
   private synchronized void resetToInitialState(boolean shouldResetTracking) {
      stopPlayingSlideshow();
      
      if (shouldResetTracking) {
         _processedEnterView = false;
         _tracker.trackStop();
      }
      switchToState(getDefaultStateForInitialization(), true, false);
      
      for ( StateView stateView : _stateViewsById.values() ) {
         stateView.resetToInitialState();
      }
   }

   @Override
   public  synchronized void resetToInitialState() {
      resetToInitialState(true);
   }
   
   public synchronized State getCurrentState() {
      return _currentState;
   }
   
   public synchronized void setCurrentState(State newState) {
      switchToState(newState);
   }
   
   public synchronized void setCurrentStateById(String id) {
      State newState = _overlay.states.get(id);
      // Unknown ids are ignored.
      if (newState != null) {
         switchToState(newState);
      }
   }
   
   /**
    * With no current state, both directions start at the first state. At the first state, moving
    * back wraps to the last state only when circular is allowed; otherwise the state stays as it
    * is.
    */
   public void switchToPreviousState(boolean circularViewEnabled) {
      synchronized (_animationLock) {
         if (_currentState == null) {
            switchToFirstState();
         } else if (_currentState.equals(getFirstState())) {
            if (circularViewEnabled) {
               switchToLastState();
            }
         } else {
            int previousViewIndex = this.getCurrentViewIndex();
            if (previousViewIndex > 0) {
               switchToNthState(previousViewIndex - 1);
            }
         }
      }
   }
   
   /**
    * At the last state, moving on wraps to the first state only when circular is allowed;
    * otherwise the state stays as it is.
    */
   public void switchToNextState(boolean circularViewEnabled) {
      synchronized (_animationLock) {
         if (_currentState == null) {
            switchToFirstState();
         } else if (_currentState.equals(getLastState())) {
            if (circularViewEnabled) {
               switchToFirstState();
            }
         } else {
            int index = this.getCurrentViewIndex();
            if (index >= 0 && index < _stateViews.size()) {
               switchToNthState(index + 1);
            }
         }
      }
   }
   
   /**
    * When the default state has no children here, the state at the same position among the other
    * orientation's visible states is used, clamped to this orientation's list. For example, a
    * default at position 3 there with two states here gives position min(max(3,0),1)=1. A default
    * missing from the other list gives -1, which clamps to 0. Without a default state, the first
    * state is used.
    */
   MultiStateOverlay.State getDefaultState() {
      
      State fallback = null;
      if (_overlay.defaultState != null) {
         if (!shouldHideState(_overlay.defaultState, _orientation)) {
            fallback = _overlay.defaultState;
         } else {
            int indexOfDefaultState = _statesInOtherOrientation.indexOf(_overlay.defaultState);
            indexOfDefaultState = Math.min(Math.max(indexOfDefaultState,0),_statesInThisOrientation.size() - 1);
            fallback = _statesInThisOrientation.get(indexOfDefaultState);
         }
      } else {
         fallback = getFirstState();
      }
      
      return fallback;
   }
   
   State getDefaultStateForInitialization() {
      // An overlay hidden until triggered starts with no state and also resets to no state.
      return _overlay.hiddenUntilTriggered ? null : getDefaultState();
   }
   
   /**
    * Both methods need at least one state view, and they pick the first and last by position in
    * _stateViews, not in the overlay's map.
    */
   public synchronized State getFirstState() {
      String name = _stateViews.get(0).getName();
      return _overlay.states.get(name);
   }

   public synchronized State getLastState() {
      String name = _stateViews.get(_stateViews.size() - 1).getName();
      return _overlay.states.get(name);
   }
   
   private synchronized StateView getCurrentStateView() {
      return  _currentState != null ? _stateViewsById.get(_currentState.id) : null;
   }
   
   public View getCurrentView() {
      return getCurrentStateView();
   }
   
   public int getCurrentViewIndex() {
      // Returns -1 while no state is current.
      return _index;
   }
   
   public int getStateCount() {
      return _stateViews != null ? _stateViews.size() : 0;
   }
   
   private static boolean shouldHideState(State state, Orientation orientation) {
      // A state counts as hidden in an orientation when it has no children for that orientation.
      return (orientation == Orientation.LANDSCAPE ? 
            state.landscapeChildren : state.portraitChildren).isEmpty();
   }

   @Override
   public void setScalingFactor(float anchor, float factor, Rect viewport, boolean force) {
      // Acts only when forced or when the factor changed, and never for a zero or negative factor.
      // The values are kept for children added later, this view's bounds are turned into a
      // viewport in child terms, and every state view, loaded or not, is rescaled with it.
      synchronized (this) {
         if ( force || factor != _currentScalingFactor ) {
            if ( factor > 0) {
               _anchorScalingFactor = anchor;
               _currentScalingFactor = factor;
               
               _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
               
               UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewport, _viewportRect);
               
               if ( _stateViewsById != null ) {
                  for ( StateView stateView : _stateViewsById.values() ) {
                     stateView.setScalingFactor(anchor, factor, _viewportRect, force);
                  }
               }
               
               requestLayout();
            }
         }
      }
   }
   
   @Override
   public void setViewportWhenScaled(Rect viewport, boolean force) {
      synchronized (this) {
         // Unlike scaling, the viewport is passed only to the current state view.
         StateView currentView = getCurrentStateView();
         if ( currentView != null ) {
            _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
            UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewport, _viewportRect);
            currentView.setViewportWhenScaled(_viewportRect, force);
            requestLayout();
         }
      }
   }
   
   @Override
   public void addView(android.view.View child, int index, ViewGroup.LayoutParams params) {
      // this method is called whenever a view is added as a child
      // of the MultiState view. Therefore we need to run set scaling factor
      // on the incoming element to bring them in line with previous elements.
      if ( child instanceof IScalableContent ) {
         IScalableContent scalableChild = (IScalableContent) child;
         // Children that are not IScalableContent are added without scaling.
         scalableChild.setScalingFactor(_anchorScalingFactor, _currentScalingFactor,_viewportRect, true);
      }
      
      super.addView(child, index, params);
   }
   
   //===========================================================================
   // ============================== Layout ===================================
   //===========================================================================
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The size in each spec is taken as this view's size whatever its mode, and each visible
      // child may use at most that size.
      int myWidth = MeasureSpec.getSize(widthMeasureSpec);
      int myHeight = MeasureSpec.getSize(heightMeasureSpec);
      
      setMeasuredDimension(myWidth, myHeight);
      
      for (int i = 0; i < getChildCount(); i++) {
         View child = getChildAt(i);
         if ( child.getVisibility() != View.GONE ) {
            child.measure(MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.AT_MOST),
                  MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.AT_MOST));
         }
      }
   }
   
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // Every child that is not GONE fills the whole view, so state views are stacked and
      // visibility plus drawing order decide which one shows.
      int width = getWidth();
      int height = getHeight();
      for (int i = 0; i < getChildCount(); i++) {
         View child = getChildAt(i);
         if ( child.getVisibility() != View.GONE ) {
            child.layout(0, 0, width, height);
         }
      }
   }
   
   @Override
   protected void onAttachedToWindow()
   {
      super.onAttachedToWindow();
      if ( _needsLoadOnAttach ) {
         _needsLoadOnAttach = false;
         // called switchToState() while the MultiStateOverlayView
         // wasn't attached to a window,
         // let's notify the rest of the system that something changed
         // now that we are attached
         didFinishLoadNewState(_currentState, null, false, false);
      }
   }
   
   /**
    * Used at construction to show the starting state: it finishes at once if the state's view is
    * loaded and otherwise waits for the ready listener. The listener reads _currentState when it
    * fires, so it shows whatever state is current at that time, not the one that was current when
    * it was installed.
    */
   void loadHelper() {
      StateView currentView = getCurrentStateView();
      if ( currentView != null ) {
         // resync so we actually get the thread lock
         synchronized( currentView.getLifecycleDelegate() ) {
            if ( currentView.getLifecycleDelegate().isReadyToDisplay() ) {
               didFinishLoadNewState(_currentState, null, false, false);
            } else {
               currentView.getLifecycleDelegate().setOnReadyToDisplayListener(new OnReadyToDisplayListener() {
                  @Override
                  public void onReadyToDisplay(final IContent content, final boolean isReady) {
                     _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           if (isReady) {
                              content.getLifecycleDelegate().setOnReadyToDisplayListener(null);
                              getLifecycleDelegate().setReadyToDisplay(true);
                              didFinishLoadNewState(_currentState, null, false, false);
                           }
                        }
                     });
                  }
               });
            }
         }
      }
   }

   @Override
   public View getView() {
      return this;
   }
   
   @Override
   public boolean setLayerType(int type) {
      // Applies the layer type to each state view and returns true if any of them changed; this
      // view's own layer is left as it is.
      boolean anyChanged = false;
      for ( IContent child : _stateViews ) {
         anyChanged = child.setLayerType(type) ? true : anyChanged;
      }
      return anyChanged;
   }

   //==============================================================================================
   // IContent
   //==============================================================================================
   
   @Override
   public int getMemoryEstimate(LifecycleState state) {
      
      // Follows the same walk as loadStates without side effects, summing each state view's
      // estimate for the band it would land in if the overlay were in the given state. With the
      // IN_VIEW window, the current view counts its IN_VIEW estimate, views at circular distance 1
      // count their FAR estimate, and the sum stops at the first view at distance 2. Lifecycle
      // states other than the four listed throw.
      Window windowToUse;
      switch (state) {
         case OUTSIDE:
            windowToUse = Window.OUTSIDE;
            break;
         case FAR:
            windowToUse = Window.FAR;
            break;
         case NEAR:
            windowToUse = Window.NEAR;
            break;
         case IN_VIEW:
            windowToUse = Window.IN_VIEW;
            break;
         default:
            throw new IllegalArgumentException("Unhandled state: " + state);
      }
      
      int indexOfLastState = windowToUse.inView 
            + windowToUse.near
            + windowToUse.far
            + windowToUse.outside;
      
      int indexOfNearWindow = windowToUse.inView + windowToUse.near;
      int indexOfFarWindow = indexOfNearWindow + windowToUse.far;
      
      int memoryEstimate = 0;
      HashSet<StateView> visitedStateViews = new HashSet<StateView>();
      
      // With no current state nothing would be loaded, so the estimate is 0.
      if (_index != -1) {
         DpsIterator<StateView> iterator = new DpsIterator<StateView>(_stateViews, _index, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, true);
         while (iterator.hasNext()) {
            int currentIndex = iterator.getIndexOfNextItem();
            int distanceFromIndex = Math.abs(_index - currentIndex);
            distanceFromIndex = Math.min(distanceFromIndex, _stateViews.size() - distanceFromIndex);

            StateView stateView = iterator.next();
            
            // break out if traveling any further would cause us to process
            // a state that we've already processed once.
            if (visitedStateViews.contains(stateView)) {
               break;
            }

            if ( windowToUse.inView > 0
                  && distanceFromIndex < windowToUse.inView ) {
               visitedStateViews.add(stateView);
               memoryEstimate += stateView.getMemoryEstimate(LifecycleState.IN_VIEW);
            } else if ( windowToUse.near > 0
                  && distanceFromIndex < indexOfNearWindow ) {
               visitedStateViews.add(stateView);
               memoryEstimate += stateView.getMemoryEstimate(LifecycleState.NEAR);
            } else if ( windowToUse.far > 0
                  && distanceFromIndex < indexOfFarWindow ) {
               visitedStateViews.add(stateView);
               memoryEstimate += stateView.getMemoryEstimate(LifecycleState.FAR);
            } else if ( windowToUse.outside > 0
                  && distanceFromIndex < indexOfLastState ) {
               visitedStateViews.add(stateView);
               memoryEstimate += stateView.getMemoryEstimate(LifecycleState.OUTSIDE);
            } else {
               break;
            }
         }
      }
      
      return memoryEstimate;
   }
   

   @Override
   public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final Type triggeringEvent) {
      // Step and state-change actions stop any slideshow and run the switch from a posted
      // runnable, finishing the delegate right away rather than after the switch. Play actions
      // finish their delegate later, from the play task or from executePlayAction. Actions this
      // overlay does not handle are finished at once.
      if (action instanceof NextStateOverlayAction) {
         stopPlayingSlideshow();
         
         NextStateOverlayAction nextAction = (NextStateOverlayAction) action;
         final boolean stopAtEnd = nextAction.stopAtEnd;
         // A step that stops at the end never wraps; otherwise, stepping past either end wraps
         // around.
         final boolean allowCircular = !stopAtEnd;
         
         if (nextAction.isForwardDirection) {
            post(new Runnable() {
               @Override
               public void run() {
                  _tracker.trackStart(false);
                  switchToNextState(allowCircular);
               }
            });
         } else {
            post(new Runnable() {
               @Override
               public void run() {
                  _tracker.trackStart(false);
                  switchToPreviousState(allowCircular);
               }
            });
         }
         
         delegate.done();
      } else if (action instanceof ChangeStateOverlayAction) {
         stopPlayingSlideshow();
         
         ChangeStateOverlayAction changeAction = (ChangeStateOverlayAction) action;
         String stateId = changeAction.state;
         final State state = _overlay.states.get(stateId);
         
         if (state != null) {
            post(new Runnable() {
               @Override
               public void run() {
                  _tracker.trackStart(false);
                  switchToState(state);
               }
            });
         } else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Could not find state: " + stateId +
                  ", for MultiStateOverlay: " + this);
         }
         
         delegate.done();
      } else if (action instanceof StopOverlayAction) {
         stopPlayingSlideshow();
         delegate.done();
         
      } else if (action instanceof PlaySlideshowOverlayAction) {
         post(new Runnable() {
            @Override
            public void run() {
               executePlayAction((PlaySlideshowOverlayAction)action, delegate, triggeringEvent);
            }
         });
         
      } else if (action instanceof ResetOverlayAction) {
         stopPlayingSlideshow();
         post(new Runnable() {
            @Override
            public void run() {
               // The reset action keeps the ENTERVIEW flag and the tracking state, unlike the
               // reset done on unfocus.
               resetToInitialState(false);
            }
         });
         delegate.done();
      } else {
         delegate.done();
      }
   }
   
   @Override
   public void handleMatch(MatchOverlayBinding match, boolean made) {
      // Nothing to do
   }
   
   private void dispatchStateChangeForBindings(State state) {
      // Bindings see the state as the property "state", set to the state id, or to null when no
      // state is shown.
      PropertyChange data = new PropertyChange();
      data.name = "state";
      data.value = state != null ? state.id : null;
      data.view = this;
      _propertyChangeSignal.dispatch(data);
   }
   
   //==============================================================================================
   // Bindings
   //==============================================================================================
   
   @Override
   public Signal<PropertyChange> getPropertyChangeSignal() {
      return _propertyChangeSignal;
   }
   
   @Override
   public Signal<Event> getEventSignal() {
      return _eventSignal;
   }
   
   @Override
   public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
      // Registration is forwarded to every state view, loaded or not.
      if (_stateViewsById != null) {
         for (StateView stateView : _stateViewsById.values()) {
            stateView.registerChildrenForBinding(bindingService);
         }
      }
   }
   
   @Override
   public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
      for (StateView stateView : _stateViewsById.values()) {
         stateView.unregisterChildrenForBinding(bindingService);
      }
   }
   
   //==============================================================================================
   // Slideshow Play
   //==============================================================================================
   
   synchronized void executePlayAction(PlaySlideshowOverlayAction action, 
         ExecutionDelegate delegate, Type triggeringEvent) {
      // A zero loop count plays nothing. If a new action matches the existing task's settings, a
      // toggle action pauses or resumes that task and any other action leaves it untouched; an
      // action with different settings replaces the task. Starts are tracked as automatic when
      // ENTERVIEW triggered the action.
      if (action.loopCount == 0) {
         delegate.done();
      } else {
         PlaySlideshowTask newPlayTask = _playSlideshowTaskFactory.create(this,action);
         
         if (_playSlideshowTask != null && _playSlideshowTask.equals(newPlayTask)) {
            
            // A toggling play action either plays or pauses.
            if (action.toggle) {
               if (_playSlideshowTask.isPlaying()) {
                  _playSlideshowTask.pause();
                  delegate.done();
               } else {
                  _playSlideshowTask.play(delegate);
                  _tracker.trackStart(triggeringEvent == Type.ENTERVIEW);
               }
            }
         } else {
            stopPlayingSlideshow();
            
            _playSlideshowTask = newPlayTask;
            _playSlideshowTask.play(delegate);
            _tracker.trackStart(triggeringEvent == Type.ENTERVIEW);
         }
      }
   }
   
   int getFinalIndexForSlideshowPlay(boolean stopAtEnd, boolean reverseDirection) {
      // Example with five states: stopping at the end gives 4 forward or 0 reversed. Without
      // stopping at the end, a current index of 2 gives 2, and with no current state the default
      // state's index is used.
      return stopAtEnd ? 
            // Reverse plays stop at the first state, while forward plays stop at the last state
            (reverseDirection ? 0 : _stateViews.size() - 1) 

            // If the slideshow doesn't stop at end, the target index is the starting index.
            : _currentState != null ? this.getCurrentViewIndex() :
                  // If there is no current state, the target index is the index of the default state.
                  _stateViews.indexOf(_stateViewsById.get(getDefaultState().id));
   }
   private void cancelPendingAutoplayTasks() {
      // Cancels pending enterView tasks of this overlay.
      if (_bindingService != null) {
         _bindingService.cancelEventTasksForOverlay(_article, Type.ENTERVIEW, _overlay.id);
      }
   }
   
   private synchronized void stopPlayingSlideshow() {
      // The stop action ends the play action, as well as pending
      // autoplay actions for folio overlays.
      if (_playSlideshowTask != null) {
         _playSlideshowTask.pause();
         _playSlideshowTask = null;
         _tracker.trackStop();
      }
      cancelPendingAutoplayTasks();
   }
   
   //==============================================================================================
   // Getters
   //==============================================================================================
   @Override
   public MultiStateOverlay getData() {
      return _overlay;
   }
   
   @Override
   public Article getArticle() {
      return _article;
   }
   
   SlideshowAnimator getAnimator() {
      return _animator;
   }
   
   Signal<StateView> getStateChangedSignal() {
      return _stateChangedSignal;
   }
}
