package com.telmevia.brochure.galapagos.content.overlays.binding;

import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.OverlayAction;

/**
 * Implemented by values that can be specified as targets of Actions within an overlay model. Execution of such actions
 * is delegated to the Overlay Proto Service.
 */
public interface IOverlayActionTarget {

    /**
     * Allows the {@code OverlayProtoService} to notify an element that it is to execute a particular
     * {@code OverlayAction}, and provide an object through which the execution can be confirmed or cancelled.
     * The executing element may choose to execute asynchronously, something which the Overlay Proto Service is made
     * aware of via the {@code ExecutionDelegate}.
     */
    void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type event);

    /**
     * Allows the executing element to notify the {@code OverlayProtoService} that it has completed its operation,
     * or indeed cancelled it. Completion/cancellation must be called on the main thread.
     */
    interface ExecutionDelegate {
        /**
         * Signals that the action finished; must be called on the main thread, and only one of
         * done or cancel is expected per execution.
         */
        void done();
        /**
         * Signals that the action was abandoned instead of completed; also main thread only.
         */
        void cancel();
    }

}
