package com.telmevia.brochure.galapagos.content;

import android.view.View;

import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;

/**
 * Something that can be placed in the content flow: it supplies a view, a lifecycle delegate and a
 * memory estimate.
 */
public interface IContent {
    IContentLifecycle getLifecycleDelegate();
    
    View getView();
    
    /**
     * Returns whether a layer type was applied.
     */
    boolean setLayerType(int layerType);
    /**
     * Provides an estimate of the maximum memory used in bytes for a particular lifecycle state.
     * @param lifecycleState
     */
    int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);

}
