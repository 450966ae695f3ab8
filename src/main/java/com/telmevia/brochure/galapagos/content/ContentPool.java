package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

import java.util.HashMap;
import java.util.Stack;

public class ContentPool {
    /**
     * One stack per concrete content class, capped at a default of 3 entries.
     */
    private static class ContentPoolStack extends Stack<IContent> {
        private static final long serialVersionUID = 42L;
        private int _maxPoolSize = 3;

        @Override
        public IContent push(final IContent elem) {
            // When full, the element is silently dropped and null is returned instead of the
            // element.
            if (size() >= _maxPoolSize) return null;
            return super.push(elem);
        }

        public void setMaxPoolSize(int maxPoolSize) {
            // Negative sizes clamp to 0, which makes push reject everything and disables pooling
            // for the type.
            _maxPoolSize = 0 >= maxPoolSize ? 0 : maxPoolSize;

            // clean up if current size is larger than new max size.
            while(size() > _maxPoolSize) pop();

            ensureCapacity(_maxPoolSize); // grow the stack array
        }
    }

    private static final HashMap<Class<?>, ContentPoolStack> _returnedContent = new HashMap<Class<?>, ContentPoolStack>();

    public static void returnContent(final IContent content) {
        // Pooled content must be detached first; an attached view throws here before any state
        // changes.
        if (null != content.getView().getParent()) {
            throw new IllegalArgumentException(
                    "Content made available for recycling must not be attached to a parent view.");
        }

        // makes sure we are not receiving resources as the content is to be cleaned.
        content.getLifecycleDelegate().onExitFar();

        // add the content to pool for recycling
        final Class<?> contentType = content.getClass();

        synchronized(_returnedContent) {
            ContentPoolStack stack = _returnedContent.get(contentType);

            if (null == stack) {
                stack = new ContentPoolStack();
                _returnedContent.put(contentType, stack);
            }

            // The push may drop the content when the stack is full; no error is reported.
            stack.push(content);
        }

        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Making content of class type %s available for later reuse.", contentType);
    }

    public static IContent takeContent(final Class<?> contentType) {
        IContent content = null;

        synchronized (_returnedContent) {
            final ContentPoolStack stack = _returnedContent.get(contentType);

            // Returns null when the type was never pooled or its stack is empty, so callers must
            // create new content.
            if (null != stack && stack.size() > 0) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Reusing content of class type %s", contentType);
                content = stack.pop();
            }
        }

        return content;
    }

    /*
     * Set the max pool size for certain type of content.
     * 
     * If this function is not called, default max pool size will be 3.
     * 
     * maxPoolSize <= 0 will result in bypassing the pool. (i.e. not caching)
     */
	public static void setMaxPoolSize(final Class<?> contentType, final int maxPoolSize) {
        synchronized(_returnedContent) {
            ContentPoolStack stack = _returnedContent.get(contentType);

            // Creating the stack here keeps the size limit in place for content returned later.
            if (null == stack) {
                stack = new ContentPoolStack();
                _returnedContent.put(contentType, stack);
            }

            stack.setMaxPoolSize(maxPoolSize);
        }
	}
}
