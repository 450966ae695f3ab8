/*
 * Shows one state of a multi-state overlay as a view group that owns that state's child overlay
 * contents. The children are built once, on the first in-view, near, far or outside event, from
 * the orientation's child list through the overlay factory. Each child is positioned from its
 * unscaled overlay bounds, and measure and layout multiply those bounds by the current scaling
 * factor. Lifecycle, scaling, layer-type, memory and binding calls are passed on to the children.
 * A shared listener raises or lowers this view's ready-to-display flag as children report
 * readiness.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telmevia.brochure.galapagos.analytics.overlays.ITrackableOverlay;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayTracker;
import com.telmevia.brochure.galapagos.content.IContent;
import com.telmevia.brochure.galapagos.content.IScalableContent;
import com.telmevia.brochure.galapagos.content.LoadPriority;
import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegate;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.MultiStateOverlay;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StateView extends ViewGroup implements IContent, IScalableContent {

    private final Article _article;
    private final MultiStateOverlay.State _overlay;
    private final Orientation _orientation;
    OverlayFactory _overlayFactory;
    FolioViewUtils _folioViewUtils;
    ThreadUtils _threadUtils;
    /**
     * These three fields hold the last scaling values received, so the addView override can give a
     * child added later the same scale as the existing children.
     */
    private float _anchorScalingFactor = 1f;
    private float _scalingFactor = 1f;
    private Rect _childViewport = null;
    private final OverlayTracker _parentTracker;

    /**
     * Holds the children in creation order and is filled only by initializeChildOverlays; until
     * then the child loops in this class do nothing.
     */
    private final List<IContent> _children;

    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Set on the first call to initializeChildOverlays, so later lifecycle events do not create
     * the children a second time.
     */
    private boolean _isLoaded = false;
    /**
     * One listener instance is shared by all children; its set holds the distinct children that
     * currently report ready.
     */
    private final IContentLifecycle.OnReadyToDisplayListener _childReadyToDisplayListener = new IContentLifecycle.OnReadyToDisplayListener() {
        private Set<IContent> _readySet = new HashSet<IContent>();

        @Override
        public synchronized void onReadyToDisplay(IContent content, boolean isReady) {
            // A repeated ready report from the same child is ignored, so the count only grows with
            // distinct children. With three children, the third distinct ready report makes the
            // size 3, which equals _children.size(), so this view is marked ready.
            if (isReady && !_readySet.contains(content)) {
                _readySet.add(content);
                if (_readySet.size() == _children.size()) {
                    getLifecycleDelegate().setReadyToDisplay(true);
                }
            }
            else if (!isReady && _readySet.contains(content)) {
                _readySet.remove(content);
                if (getLifecycleDelegate().isReadyToDisplay()) {
                    getLifecycleDelegate().setReadyToDisplay(false);
                }
            }
        }
    };

    StateView(Context context, Article article, MultiStateOverlay.State overlay, IOverlayDataStore datastore, Orientation orientation,
            OverlayFactory overlayFactory, FolioViewUtils folioViewUtils, ThreadUtils threadUtils, OverlayTracker parentTracker) {
        super(context);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = parentTracker;

        _children = new ArrayList<IContent>();

        // The in-view, near, far and outside handlers first make sure the children exist and then
        // forward the event. Exit-far, focus and unfocus only forward, so when they arrive before
        // any position event they reach no children.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY) {
            @Override
            public void onInView() {
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _article.getId(), _overlay.id);

                // Initialization must come before the loop, or the first event would find an empty
                // list and never reach the newly built children.
                initializeChildOverlays(datastore);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int offset) {
                super.onNear(offset);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", offset, _article.getId(), _overlay.id);

                initializeChildOverlays(datastore);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onNear(offset);
                }
            }

            @Override
            public void onFar(int offset) {
                super.onFar(offset);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", offset, _article.getId(), _overlay.id);

                initializeChildOverlays(datastore);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFar(offset);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _article.getId(), _overlay.id);

                initializeChildOverlays(datastore);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _article.getId(), _overlay.id);

                for (IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article.getId(), _overlay.id);

                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _article.getId(), _overlay.id);

                for (IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }
        };
    }

    public String getName() {
        return _overlay.id;
    }

    /**
     * The method is synchronized and checks _isLoaded, so the child contents are built at most
     * once. Children come from the portrait or landscape list depending on the orientation fixed
     * at construction. Overlays for which the factory returns null are skipped and count toward
     * nothing.
     */
    synchronized private void initializeChildOverlays(IOverlayDataStore datastore) {
        if (!_isLoaded) {
            _isLoaded = true;
            List<Overlay> children = _orientation == Orientation.PORTRAIT ? _overlay.portraitChildren : _overlay.landscapeChildren;
            if (children != null) {
                for (Overlay child : children) {
                    IContent content = _overlayFactory.contentForOverlay(getContext(), _article, child, datastore, _orientation);
                    if (content != null) {
                        _children.add(content);
                        View contentView = content.getView();

                        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(child, _orientation);
                        // The layout params store the unscaled bounds; onMeasure and onLayout
                        // apply the scaling factor. For example, left 100 and width 200 at scale
                        // 1.5 are laid out from 150 to 450.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
                        layoutParams.leftMargin = bounds.left;
                        layoutParams.topMargin = bounds.top;
                        addView(contentView, layoutParams);

                        // Track when each child becomes ready to display.
                        content.getLifecycleDelegate().setOnReadyToDisplayListener(_childReadyToDisplayListener);
                        // Trackable children report to the tracker passed in by the parent,
                        // linking child analytics to it.
                        if (contentView instanceof ITrackableOverlay) {
                            ITrackableOverlay trackable = (ITrackableOverlay) contentView;
                            trackable.getTracker().setParent(_parentTracker);
                        }
                    }
                }
                // Replays the state of children that were already ready before the listener was
                // attached, since they may not report again. Children that already reported
                // through the listener are ignored by the set.
                for (IContent content : _children) {
                    if (content.getLifecycleDelegate().isReadyToDisplay()) {
                        _childReadyToDisplayListener.onReadyToDisplay(content, true);
                    }
                }
            }

            // With no children, either because the list is null or because the factory returned
            // null for every overlay, no child will ever report, so this view marks itself ready
            // at once.
            if (_children.isEmpty()) {
                getLifecycleDelegate().setReadyToDisplay(true);
            }
        }
    }
    /**
     * Only children whose view is an IOverlayView are registered. This has an effect only after
     * initialization, because before that _children is empty.
     */
    void registerChildrenForBinding(OverlayBindingActionService overlayBinder) {
        for (IContent child : _children) {
            View view = child.getView();
            if (view instanceof IOverlayView) {
                IOverlayView overlayView = (IOverlayView) view;
                overlayBinder.registerOverlay(overlayView.getArticle(), overlayView.getData(), (View)overlayView);
            }
        }
    }

    /**
     * Mirrors registration, with the same IOverlayView filter, so a child registered earlier is
     * removed with the same article and data.
     */
    void unregisterChildrenForBinding(OverlayBindingActionService overlayBinder) {
        for (IContent child : _children) {
            View view = child.getView();
            if (view instanceof IOverlayView) {
                IOverlayView overlayView = (IOverlayView) view;
                overlayBinder.unregisterOverlay(overlayView.getArticle(), overlayView.getData());
            }
        }
    }

    /**
     * Forwards post-initialization only to IOverlayView children that already exist.
     */
    public void postInitialize()
    {
        for (IContent child : _children) {
            View view = child.getView();
            if (view instanceof IOverlayView) {
                ((IOverlayView)view).postInitialize();
            }
        }
    }

    void resetToInitialState() {
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Every child is asked, with no early exit; the result is true if any child returns true, and
     * false when there are no children.
     */
    @Override
    public boolean setLayerType(int layerType) {
        boolean result = false;
        for (IContent child : _children) {
            result |= child.setLayerType(layerType);
        }
        return result;
    }

    /**
     * Sums the children's estimates for the given state; a state with no children reports 0.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int total = 0;
        for (IContent child : _children) {
            total += child.getMemoryEstimate(lifecycleState);
        }
        return total;
    }

    @Override
    public void setScalingFactor(float anchorFactor, float scalingFactor, Rect viewportWhenScaled, boolean isAnimated) {
        // When the factor is unchanged, the call returns early, so the new anchor and viewport are
        // not stored here either; setViewportWhenScaled updates the viewport on its own.
        if (scalingFactor != _scalingFactor) {
            _anchorScalingFactor = anchorFactor;
            _childViewport = viewportWhenScaled;
            _scalingFactor = scalingFactor;

            for (IContent child : _children) {
                View view = child.getView();
                // The check is made on each child's view rather than on the content object,
                // matching how addView applies scaling.
                if (view instanceof IScalableContent) {
                    IScalableContent scalableContent = (IScalableContent)view;
                    scalableContent.setScalingFactor(anchorFactor, scalingFactor, viewportWhenScaled, isAnimated);
                }
            }
            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewportWhenScaled, boolean isAnimated) {
        _childViewport = viewportWhenScaled;
        // Walks the view group's attached children instead of _children, so only views actually
        // added receive the new viewport.
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                IScalableContent scalableContent = (IScalableContent) child;
                scalableContent.setViewportWhenScaled(_childViewport, isAnimated);
            }
        }
        requestLayout();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof IScalableContent) {
            IScalableContent scalableContent = (IScalableContent) child;
            scalableContent.setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured exactly at its scaled size; a stored width of 200 at scale 0.5
        // measures as 100.
        for (IContent child : _children) {
            View childView = child.getView();
            LayoutParams layoutParams = childView.getLayoutParams();
            int width = Math.round(_scalingFactor * layoutParams.width);
            int height = Math.round(_scalingFactor * layoutParams.height);
            childView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        // This view's own size comes from the parent overlay's bounds times the scaling factor,
        // and the incoming measure specs are not used.
        Rect parentOverlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
        setMeasuredDimension(
                Math.round(parentOverlayBounds.width() * _scalingFactor),
                Math.round(parentOverlayBounds.height() * _scalingFactor)
                );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children that are gone, or whose params are not RelativeLayout params, are not laid out.
        // The right and bottom edges scale the sum of margin and size, so margin 33 and width 67
        // at scale 1.5 give a right edge of 150 rather than 50 plus 101.
        for (IContent child : _children) {
            View childView = child.getView();
            if (childView.getVisibility() != View.GONE) {
                LayoutParams layoutParams = childView.getLayoutParams();
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams childLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
                    int childLeft = Math.round(childLayoutParams.leftMargin * _scalingFactor);
                    int childTop = Math.round(childLayoutParams.topMargin * _scalingFactor);
                    int childRight = Math.round((childLayoutParams.leftMargin + childLayoutParams.width) * _scalingFactor);
                    int childBottom = Math.round((childLayoutParams.topMargin + childLayoutParams.height) * _scalingFactor);
                    childView.layout(childLeft, childTop, childRight, childBottom);
                }
            }
        }
    }
}
