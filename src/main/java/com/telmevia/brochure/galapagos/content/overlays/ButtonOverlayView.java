/*
 * Shows a button overlay as a stretched image that swaps between an up bitmap and a pressed
 * bitmap, picked from the overlay's landscape or portrait assets. The lifecycle delegate starts
 * async renders of both assets when the content comes near or into view, and cancels and releases
 * them when it goes far or outside. When both bitmaps have arrived, a StateListDrawable is built
 * on the UI thread. System touch handling is switched off, so pressed state and CLICK events come
 * only from the gesture listener that this view exposes. Match bindings set pressed state through
 * handleMatch, and the pressed state is saved to and restored from the overlay data store.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telmevia.brochure.galapagos.analytics.overlays.ITrackableOverlay;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayStartTracker;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayTracker;
import com.telmevia.brochure.galapagos.content.AbstractRenderer;
import com.telmevia.brochure.galapagos.content.IContent;
import com.telmevia.brochure.galapagos.content.RendererFactory;
import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegate;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.content.overlays.binding.IBindableOverlayView;
import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.ButtonOverlay;
import com.telmevia.brochure.galapagos.foliomodel.IOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.MatchOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnDoubleTapListener;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnGestureListener;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton implements IContent, IBindableOverlayView,
        HasOnGestureListener, HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay {
    /**
     * Reset to false in onDown and set to true once the gesture is taken by a long press, scroll,
     * double tap, scale or the click itself, so onUp dispatches CLICK only while it is still
     * false.
     */
    private boolean _gestureHandled;
    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Pressed state captured at onDown, before it is forced to true, so that a scroll, double tap
     * or scale can restore it, and so that tracking starts and stops only for a press that began
     * unpressed.
     */
    private boolean _isPressedBeforeOnDown = false;

    private AbstractRenderer _upStateRenderer = null;
    /**
     * Non-null from the moment a render is requested until unloadAssets, so repeated loadAssets
     * calls never start a second render for the same state.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    /**
     * Reference-counted bitmap held while content is near or in view; unloadAssets releases it,
     * and onSuccess releases a late arrival at once if the content has already moved away.
     */
    private RefCountedBitmap _upStateBitmap = null;

    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;

    /**
     * Set when both bitmaps finish while the view has no handler, and consumed by compareAndSet in
     * onAttachedToWindow so the drawable is built only once.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

    /**
     * True when any binding is a MatchOverlayBinding; the gesture then never clears pressed state
     * itself, leaving it to handleMatch.
     */
    private final boolean _hasMatchBinding;
    private final Asset _upStateAsset;
    private final Asset _downStateAsset;
    /**
     * Sum of the estimated bitmap sizes of the up and down assets, computed once in the
     * constructor and reported only while in view.
     */
    private final int _memoryEstimate;
    /**
     * Mirror of the last value passed to setPressed, kept so onWindowFocusChanged can restore it
     * after the superclass resets it.
     */
    private boolean _pressed;

    private final SignalFactory _signalFactory;
    private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final OverlayBindingActionService _bindingService;

    private final RendererFactory _rendererFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;

    ButtonOverlayView(Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Context context,
                      Orientation orientation,
                      OverlayBindingActionService bindingService,
                      RendererFactory rendererFactory,
                      SignalFactory signalFactory,
                      ThreadUtils threadUtils,
                      BitmapUtils bitmapUtils) {
        super(context);
        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();
        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Null bindings give false; Iterables.any stops at the first MatchOverlayBinding it finds.
        _hasMatchBinding = _overlay.bindings != null
                && Iterables.any(_overlay.bindings, new Predicate<IOverlayBinding>() {
            @Override
            public boolean apply(IOverlayBinding input) {
                return input instanceof MatchOverlayBinding;
            }
        });

        // Transparent background, FIT_XY scaling and zero padding make the bitmap fill the
        // overlay's bounds exactly.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // Any orientation other than LANDSCAPE uses the portrait assets.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        } else {
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        // A missing asset leaves its renderer null, and allBitmapsAreLoaded then treats that state
        // as already loaded.
        if (_upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }

        if (_downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        // Applies a pressed value saved by onExitFar; stored data that is not a Boolean is
        // ignored.
        restoreFromDataStore(dataStore);

        // Loading runs after the superclass handler on near and in view, while unloading runs
        // before it on far, outside and exit-far.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService) {
            @Override
            public void onNear(int score) {
                super.onNear(score);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
                // A view is tracked every time onInView fires, after loading has been started.
                _tracker.trackView();
            }

            @Override
            public void onFar(int score) {
                unloadAssets();
                super.onFar(score);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                // Pressed state is saved as the content leaves the far range, so a later instance
                // built with the same data store restores it.
                storeIntoDataStore(dataStore);
                super.onExitFar();
            }
        };

        // Get the last saved state.
        restoreFromDataStore(dataStore);

        // For example, with only an up asset, the estimate is that asset's estimated size plus 0
        // for the missing down asset.
        _memoryEstimate =
                (_upStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height)) +
                        (_downStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));
    }

    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Read before setPressed(true) below, because afterwards isPressed() would always
                // be true.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);
                // A start is tracked only when the touch turns an unpressed button pressed; a
                // press on an already pressed button is not counted.
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStart(false);
                }
                return true;
            }

            @Override
            public void onLongPress(final MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                // Marks the gesture handled so the following onUp sends no CLICK.
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // Without a match binding, releasing the button clears its pressed look; with one,
                // it stays until handleMatch decides.
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                // CLICK is dispatched at most once per gesture, and only if no scroll, scale,
                // double tap or long press took it first.
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                // Pairs with the trackStart in onDown, under the same condition.
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDirection) {
                // A scroll cancels the click and restores the pressed state from before the touch;
                // returning null offers no scroll of its own.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;

                return null;
            }

            @Override
            public boolean onDoubleTap(android.view.MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                // A double tap is handled like a scroll: it restores the pre-touch pressed state
                // and suppresses the click.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    //region Implemented ButtonOverlayView Methods
    @Override
    public OnGestureListener getOnGestureListener() {
        // The same listener object serves as both the gesture listener and the double-tap
        // listener.
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A pinch cancels the click and restores the pre-touch state; returning false tells the
        // ScaleGestureDetector not to go on with the scale.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // no-op
    }
    //endregion

    //region IContent Methods
    private void loadAssets() {
        // If both bitmaps are already held, only readiness is signalled again and no render
        // starts.
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyToDisplay(true);
        } else {
            if (_upStateRenderer != null) {
                // Priority is updated on every call, even while a render is in flight, so a move
                // from near to in view can raise it.
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }
            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap bitmap) {
                // If we received the callback on an unloaded or far away content, release the bitmap immediately.
                if (_lifecycleDelegate.getLifecycleState().ordinal()
                        < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    bitmap.release();
                } else {
                    // The renderer identity decides which state slot the bitmap fills.
                    if (renderer == _downStateRenderer) {
                        _downStateBitmap = bitmap;
                    } else if (renderer == _upStateRenderer) {
                        _upStateBitmap = bitmap;
                    }

                    if (allBitmapsAreLoaded()) {
                        // A null handler means the view is not attached; otherwise post runs
                        // updateDrawable on the UI thread.
                        if (getHandler() != null) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    updateDrawable();
                                }
                            });
                        } else {
                            // not attached, so enable the update on attach behavior
                            _updateDrawableOnAttach.set(true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellations come from unloadAssets and are expected, so they are not logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
                // Just don't show anything on a failure.
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // If loading finished while detached, draw now.
        if (_updateDrawableOnAttach.compareAndSet(true, false)) {
            // Builds the drawable deferred from a render that finished while the view was
            // detached.
            updateDrawable();
        }
    }

    /**
     * For example, with an up asset but no down asset, this becomes true as soon as _upStateBitmap
     * is set.
     */
    private boolean allBitmapsAreLoaded() {
        return !((_downStateAsset != null && _downStateBitmap == null)
                || (_upStateAsset != null && _upStateBitmap == null));
    }

    private void updateDrawable() {
        // The pressed entry is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set matches every state; added first, the up bitmap would
        // always win.
        StateListDrawable bitmapDrawable = new StateListDrawable();
        if (_downStateBitmap != null) {
            bitmapDrawable.addState(new int[]{android.R.attr.state_pressed},
                    new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            bitmapDrawable.addState(new int[]{},
                    new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }
        setImageDrawable(bitmapDrawable);
        _lifecycleDelegate.setReadyToDisplay(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // block the system from handling touch events
        return false;
    }

    private void unloadAssets() {
        // The drawable is detached before the bitmaps are released, so the view never draws a
        // released bitmap.
        setImageDrawable(null);
        if (_downStateFuture != null) {
            // Both the future and the renderer are cancelled, and the future is cleared so the
            // next loadAssets starts a fresh render.
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        // Readiness is withdrawn after unloading, matching the true set by loadAssets or
        // updateDrawable.
        _lifecycleDelegate.setReadyToDisplay(false);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layer) {
        // Always returns false and never changes the layer type.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        int memoryEstimate = 0;

        // Only IN_VIEW reports the bitmap memory; every other state reports 0.
        switch (state) {
            case IN_VIEW:
                memoryEstimate = _memoryEstimate;
                break;
        }

        return memoryEstimate;
    }
    //endregion

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void resetToInitialState() {
        // Clears pressed state and records it in _pressed through the override below.
        setPressed(false);
    }

    @Override
    public void postInitialize() {
    }

    private void storeIntoDataStore(IOverlayDataStore dataStore) {
        // Stores a Boolean, which is what restoreFromDataStore checks for.
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(IOverlayDataStore dataStore) {
        Object storage = dataStore.retrieveDataForOverlay(getData());
        if (storage instanceof Boolean) {
            setPressed((Boolean) storage);
        }
    }

    //region Implemented IBindableOverlayView Methods
    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean result) {
        // Only the "selected" attribute is handled; the match result becomes the pressed state,
        // set on the main thread.
        if (binding.attributeToSet.equals("selected")) {
            postSetPressed(result);
        }
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }
    //endregion

    private void dispatchEvent(OnEventOverlayBinding.Type eventType) {
        // CLICK events from onUp reach binding listeners through _eventSignal.
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = eventType;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    //region BindableOverlayView patterned methods
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
    }
    //endregion

    //region ButtonOverlayView Specific Methods
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Button is special that it will automatically clear its pressed state when the window is not having focus.
        // So we need to do a save and restore here to keep the pressed state
        boolean pressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(pressed);
    }

    /**
     * Set the Pressed state of ButtonOverlayView and remember it.
     */
    @Override
    public void setPressed(final boolean pressed) {
        // Every pressed change goes through here, keeping _pressed equal to the last requested
        // state.
        super.setPressed(pressed);
        // Save the set pressed state
        _pressed = pressed;
    }

    private void postSetPressed(final boolean pressed) {
        // On the main thread the state is set at once; from any other thread the change is posted
        // to the view's queue.
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
        }
    }
    //endregion

    //region MEMBER VARIABLES
    private final Article _article;
    private final ButtonOverlay _overlay;
    private Orientation _orientation;
    /**
     * Assigned in the constructor after the first restoreFromDataStore call; setPressed does not
     * use it.
     */
    private ContentLifecycleDelegate _lifecycleDelegate;
    //endregion
}
