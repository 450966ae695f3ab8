/*
 * Stacks an optional background, a required foreground and an optional viewport child as full-size
 * layers, and fades the foreground in over the background once the foreground's lifecycle delegate
 * reports it ready. The background is then set GONE, and is shown again if the foreground stops
 * being ready. Lifecycle events arriving at this view's own delegate are passed down to each child
 * before the base handling runs. Crossfade requests from other threads are posted to this view's
 * handler, or stored in _needsCrossfadeOnAttach until onAttachedToWindow if the view has no
 * handler yet. Scaling calls are passed on to the children, with the parent viewport translated
 * into the viewport child's coordinates.
 */
package com.telmevia.brochure.galapagos.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegate;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.utils.UiUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Makes the switch from one view to another smooth by doing a crossfade between them. Normally when
 * two views overlap, the default is no transparency. So to go from one to the other instantly results
 * in a disconcerting flash as you remove the top view and reveal the lower view. 
 * 
 * This class solves that by adding both views on top of each other just like a FrameLayout and crossfading between
 * the two. 
 *
 */
@SuppressWarnings("deprecation")
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    /**
     * Length of the foreground fade-in, in milliseconds.
     */
    private static final int CROSSFADE_DURATION = 200;
    
    /**
     * Each listener is registered with the matching child's lifecycle delegate in the constructor;
     * the viewport and background listeners stay null when that child is absent.
     */
    private IContentLifecycle.OnReadyToDisplayListener _foregroundViewStateChangedListener = null;
    private IContentLifecycle.OnReadyToDisplayListener _viewportViewStateChangedListener = null;
    private IContentLifecycle.OnReadyToDisplayListener _backgroundViewStateChangedListener = null;
    /**
     * Records a crossfade requested off the main thread while the view had no handler;
     * onAttachedToWindow consumes it. The object is also the lock that makes the handler check and
     * the flag update atomic with respect to attachment.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false); // needs to be synchronized on
    /**
     * True from a crossfade request until a main-thread cancel, so a crossfade runnable already
     * queued when the cancel ran finds it false and does nothing.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);

    /**
     * Last viewport scale applied; setScalingFactor skips equal values unless forced.
     */
    private float _viewportViewScale = 1.0f;
    
    /**
     * Scratch rectangles reused on each scaling call: the first holds this view's bounds in its
     * parent, the second receives the viewport converted for the viewport child.
     */
    private final Rect _viewPositionRect = new Rect(0,0,0,0);
    private final Rect _viewportRect = new Rect(0,0,0,0);
    
    /**
     * Background and viewport may be null; the constructor rejects a null foreground, so the
     * foreground is always present.
     */
    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    protected final IContent _viewportView;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    
    /**
     * Set by the application graph inside the constructor; every crossfade method calls it to test
     * for the main thread.
     */
    @Inject
    ThreadUtils _threadUtils;
    
    /**
     * Variant without a viewport layer.
     */
    public CrossfadeView(Context context, LoadPriority.ContentType contentType, IContent backgroundView, IContent foregroundView) {
        this(context, contentType, backgroundView, foregroundView, null);
    }
    
    public CrossfadeView(
            Context context,
            LoadPriority.ContentType contentType,
            IContent backgroundView,
            IContent foregroundView,
            IContent viewportView) {
        // Injection follows immediately so _threadUtils is set before any listener is registered
        // that could call the crossfade methods.
        super(context);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        
        if(foregroundView == null) throw new IllegalArgumentException("Foreground view was null");
        // The scaling methods cast the viewport child to IScalableContent, so that is checked
        // here; the background and foreground are cast there without a check.
        if(viewportView != null && !(viewportView instanceof IScalableContent)) throw new IllegalArgumentException("Viewport view must implement IScalableContent");

        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;
        
        // Starts hidden so only the background shows until the foreground is ready.
        _foregroundView.getView().setVisibility(INVISIBLE);
        
        // When ready, this view is marked ready and the fade starts; when no longer ready, the
        // background is shown again, the foreground hidden and any pending fade cancelled.
        _foregroundViewStateChangedListener = new IContentLifecycle.OnReadyToDisplayListener() {
            @Override
            public void onReadyToDisplay(final IContent content, boolean readyToDisplay) {               
                if(readyToDisplay) {
                    _lifecycleDelegate.setReadyToDisplay(true);
                    postCrossfadeToForegroundView();
                }
                else {
                    // The background can be GONE from an earlier completed fade, so it is restored
                    // before the foreground is hidden.
                    if(_backgroundView != null && _backgroundView.getView().getVisibility() != VISIBLE) {
                        UiUtils.postVisibility(_backgroundView.getView(), VISIBLE);
                    }
                    UiUtils.postVisibility(_foregroundView.getView(), INVISIBLE);
                    postCancelCrossfadeToForegroundView();
                }
            }
        };
        _foregroundView.getLifecycleDelegate().setOnReadyToDisplayListener(_foregroundViewStateChangedListener);
        
        if(_viewportView != null) {
            // The viewport layer is not faded; its listener just toggles visibility with its own
            // ready state.
            _viewportView.getView().setVisibility(INVISIBLE);

            _viewportViewStateChangedListener = new IContentLifecycle.OnReadyToDisplayListener() {
                @Override
                public void onReadyToDisplay(IContent content,
                        boolean readyToDisplay) {
                    if(readyToDisplay) {
                        UiUtils.postVisibility(_viewportView.getView(), VISIBLE);
                    }
                    else {                        
                        UiUtils.postVisibility(_viewportView.getView(), INVISIBLE);   
                    }                  
                }
            };

            _viewportView.getLifecycleDelegate().setOnReadyToDisplayListener(_viewportViewStateChangedListener);
        }
        
        // Children added later draw on top, so the stack is background, then foreground, then
        // viewport.
        if(_backgroundView != null) {       
            addView(_backgroundView.getView(), LayoutParams.FILL_PARENT);
            
            // The background being ready is enough to mark this whole view ready, before the
            // foreground has faded in.
            _backgroundViewStateChangedListener = new IContentLifecycle.OnReadyToDisplayListener() {
                @Override
                public void onReadyToDisplay(final IContent content, boolean readyToDisplay) {               
                    if(readyToDisplay) {
                        _lifecycleDelegate.setReadyToDisplay(true);
                    }
                }
            };
            _backgroundView.getLifecycleDelegate().setOnReadyToDisplayListener(_backgroundViewStateChangedListener);
        }
        addView(_foregroundView.getView(), LayoutParams.FILL_PARENT);
        
        if(_viewportView != null) {
            addView(_viewportView.getView(), LayoutParams.FILL_PARENT);
        }
        
        /*
         * Sets up a lifecycle delegate to pass on immediate lifecycle update calls to contained views. 
         */
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType) {
            
            // Each forwarding method notifies background, foreground, then viewport, and calls the
            // base implementation last.
            @Override
            public void onFar(int viewFlowOffset) {
                if(_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(viewFlowOffset);
                }
                _foregroundView.getLifecycleDelegate().onFar(viewFlowOffset);
                
                if(_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onFar(viewFlowOffset);
                }
                
                super.onFar(viewFlowOffset);
            }
                        
            @Override
            public void onNear(int viewFlowOffset) {                
                if(_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(viewFlowOffset);
                }
                _foregroundView.getLifecycleDelegate().onNear(viewFlowOffset);
                
                if(_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onNear(viewFlowOffset);
                }
                
                super.onNear(viewFlowOffset); 
            }

            @Override
            public void onInView() {
                if(_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                _foregroundView.getLifecycleDelegate().onInView();
                
                if(_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onInView();
                }
                
                super.onInView();
            }
            
            @Override
            public void onOutside() {              
                if(_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();                   
                }
                _foregroundView.getLifecycleDelegate().onOutside();
                
                if(_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onOutside();
                }
                
                // Leaving the screen area also clears this view's ready state, in addition to
                // forwarding to the children.
                setReadyToDisplay(false);
                
                super.onOutside(); 
            }

            @Override
            public void onExitFar() {
                if(_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();     
                }
                _foregroundView.getLifecycleDelegate().onExitFar();
                
                if(_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }
                
                // Same as onOutside: the ready state is cleared before the base handling.
                setReadyToDisplay(false);
                
                super.onExitFar();                
            }         
        };
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }
    
    @Override
    public void onImmediateScreenEnter() {
        // Forwards only when the background listens for this and the foreground is not ready,
        // since otherwise the foreground already covers it; the background is made visible again
        // first because a past fade may have left it GONE.
        if(_backgroundView instanceof OnImmediateScreenChangeListener && !_foregroundView.getLifecycleDelegate().isReadyToDisplay()) {
            if(_backgroundView.getView().getVisibility() != VISIBLE) {
                _backgroundView.getView().setVisibility(VISIBLE);
            }
            ((OnImmediateScreenChangeListener)_backgroundView).onImmediateScreenEnter();
        }
    }
    
    /**
     * No action on exit.
     */
    @Override
    public void onImmediateScreenExit() {
    }

    /**
     * Crossfades to the foreground view. 
     * 
     * Can be called on any thread.
     */
    private void postCrossfadeToForegroundView() {
        // Set before dispatching so a cancel that arrives before the queued crossfade runs can
        // clear it.
        _crossfadeToForegroundInitiated.set(true);
        
        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        }
        else {
            // Without a handler, post has nowhere to go, so the request is stored for
            // onAttachedToWindow instead; holding the lock keeps attachment from slipping between
            // the check and the store.
            synchronized(_needsCrossfadeOnAttach) {
                if(getHandler() == null) {
                    _needsCrossfadeOnAttach.set(true);
                }
                else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            crossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Crossfades to the foreground view.
     * 
     * Must be called on the main thread.
     */
    private void crossfadeToForegroundView() {
        // Touches view animation and visibility, so it refuses to run off the main thread.
        if (_threadUtils.isMainThread() == false)
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        
        if (!_crossfadeToForegroundInitiated.get()) {
            return;
        }

        // Fades from fully transparent to opaque; fill-after keeps the final opaque state once the
        // animation ends.
        AlphaAnimation animation = new AlphaAnimation(0F, 1F);
        animation.setDuration(CROSSFADE_DURATION);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            
            @Override
            public void onAnimationRepeat(Animation animation) {                
            }

            // Setting the background GONE stops it drawing and also makes onLayout skip it.
            @Override
            public void onAnimationEnd(Animation animation) {
                if(_backgroundView != null) {
                    _backgroundView.getView().setVisibility(GONE);
                }
            }
        });
        // Timed from now rather than from the first drawn frame.
        animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());

        // The animation is attached before the view becomes visible so the first visible frame is
        // already part of the fade.
        _foregroundView.getView().setAnimation(animation);
        _foregroundView.getView().setVisibility(VISIBLE);

    }
    
    /**
     * Cancels a fade in request on the hidden view so that it does not transition to being visible.
     */
    private void postCancelCrossfadeToForegroundView() {
        // Mirrors postCrossfadeToForegroundView; when detached it only clears a stored request so
        // attachment will not start a fade.
        if(_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        }
        else {
            synchronized(_needsCrossfadeOnAttach) {
                if(getHandler() == null) {
                    _needsCrossfadeOnAttach.set(false);
                }
                else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Cancels a fade in request on the hidden view so that it does not transition to being visible.
     */
    private void cancelCrossfadeToForegroundView() {
        if(_threadUtils.isMainThread() == false)
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        
        // Clears the request and removes the animation only if a crossfade had been requested;
        // visibility is left to the caller.
        if(_crossfadeToForegroundInitiated.getAndSet(false)) {
            _foregroundView.getView().clearAnimation();
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onAttachedToWindow runs on the main thread, so a stored request is performed directly
        // here through postCrossfadeToForegroundView.
        synchronized(_needsCrossfadeOnAttach) {
            if(_needsCrossfadeOnAttach.getAndSet(false)) {
                postCrossfadeToForegroundView();
            }   
        }
    }

    @Override
    public void setScalingFactor(float contentScale, float viewportViewScale, Rect viewportRect, boolean forceScale) {       
        // Serialized with setViewportWhenScaled because both write the shared scratch rectangles.
        synchronized(this) {
            if(!forceScale && viewportViewScale == _viewportViewScale) return;
            
            // Non-positive scales are ignored even when forceScale is true.
            if(viewportViewScale > 0f) {
                _viewportViewScale = viewportViewScale;
                // Background and foreground get a null viewport; only the viewport child receives
                // a converted rectangle.
                if(_backgroundView != null) {
                    ((IScalableContent)_backgroundView).setScalingFactor(contentScale, viewportViewScale, null, forceScale);
                }
                ((IScalableContent)_foregroundView).setScalingFactor(contentScale, viewportViewScale, null, forceScale);
                if(_viewportView != null) {
                    // This view's bounds in its parent, used to express the parent's viewport in
                    // this view's coordinates for the viewport child.
                    _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                    UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportRect, _viewportRect);
                    ((IScalableContent)_viewportView).setScalingFactor(contentScale, viewportViewScale, _viewportRect, forceScale);
                }
                
                requestLayout();
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewportRect, boolean forceScale) {
        // Updates only the viewport child's viewport, leaving the scale and other children
        // untouched.
        synchronized(this) {
            if(_viewportView != null) {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportRect, _viewportRect);
                ((IScalableContent)_viewportView).setViewportWhenScaled(_viewportRect, forceScale);
            }
        }
    }
    
    @Override
    public View getView() {
        return this;
    }
    
    /**
     * Returns false without changing any layer type.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }
    
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sums the estimates of whichever children exist, e.g. foreground 4 MB plus background 2
        // MB gives 6 MB.
        int sum = _foregroundView.getMemoryEstimate(lifecycleState);
        
        if(_backgroundView != null) {
            sum += _backgroundView.getMemoryEstimate(lifecycleState);
        }
        
        if(_viewportView != null) {
            sum += _viewportView.getMemoryEstimate(lifecycleState);
        }
        
        return sum;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mode is ignored: this view takes the given size, and each child is measured with
        // AT_MOST that size.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
        
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every visible child is laid out to fill the whole view regardless of its measured
            // size; GONE children, such as a faded-out background, are skipped.
            if (child.getVisibility() != View.GONE) {
                child.layout(0, 0, width, height);
            }
        }
    }
}
