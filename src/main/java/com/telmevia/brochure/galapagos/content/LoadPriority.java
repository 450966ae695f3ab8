/*
 * Sort key for loading content, combining a content type, a lifecycle state and a sub-priority.
 * compareTo puts the key that should load first first: TILE_BACKGROUND ahead of every other type,
 * then the higher lifecycle state ordinal, then the lower sub-priority, then the higher content
 * type ordinal. A null argument sorts after any key.
 */
package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;

public class LoadPriority implements Comparable<LoadPriority> {    

    //Ordered by priority, with TILE_BACKGROUND the highest priority
    public enum ContentType {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND,
    };
    
    private final LoadPriority.ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority; //Used when there are two items with the same lifecycle state
    
    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority) {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }
    
    @Override
    public int compareTo(LoadPriority that) {
        if(that == null) return -1;
        
        // Only one side being TILE_BACKGROUND decides the order here; when both are, the
        // comparison continues with lifecycle state.
        if(this._contentType == ContentType.TILE_BACKGROUND) {
            if(that._contentType != ContentType.TILE_BACKGROUND) {
                return -1;
            }
        }
        else{
            if(that._contentType == ContentType.TILE_BACKGROUND) {
                return 1;
            }
        }
        
        // A higher lifecycle ordinal comes first, so the more advanced state loads sooner.
        if(_lifecycleState.ordinal() > that._lifecycleState.ordinal()) {
            return -1;
        }
        else if(that._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
            return 1;
        }
        else {
            //We want elements of equal lifecycle state to come in a specific order
            int subPriorityDiff = _subPriority - that._subPriority;
            // Lower sub-priority comes first: this 2 and that 5 give -3, returning -1.
            if(subPriorityDiff > 0) {
                return 1;
            }
            else if(subPriorityDiff < 0) {
                return -1;
            }
            else {                
                // Higher ordinal comes first: this OVERLAY (2) against that TILE_FOREGROUND (3)
                // returns 1, putting this after that.
                int contentTypeOrdinalDiff = that._contentType.ordinal() - this._contentType.ordinal();
                return contentTypeOrdinalDiff;
            }
        }

    }

    public LoadPriority.ContentType getContentType() {
        return _contentType;
    }
    
    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _lifecycleState;
    }
    
    public int getSubPriority() {
        return _subPriority;
    }
    
    @Override
    public String toString() {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
    }
}
