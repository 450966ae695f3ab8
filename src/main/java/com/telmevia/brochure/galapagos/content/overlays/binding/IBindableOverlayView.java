package com.telmevia.brochure.galapagos.content.overlays.binding;

import com.telmevia.brochure.galapagos.content.overlays.IOverlayView;
import com.telmevia.brochure.galapagos.foliomodel.MatchOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.telmevia.brochure.galapagos.signal.Signal;

/**
 * An interface which allows an overlay view to communicate with the {@code OverlayBindingParser}, including raising
 * events and receiving instruction on handling MATCH.
 */
public interface IBindableOverlayView extends IOverlayView {

    /**
     * An encapsulation of a property change event; signals the {@code OverlayBindingProcessor} that this view's
     * properties have changed. N.B.: the {@code view} parameter may be another view; perhaps the parent of the view
     * which actually fired the event.
     */
    final class PropertyChange {
        /**
         * Set by the emitter before the object goes out on the property change signal; may name a
         * parent of the view that actually changed.
         */
        public IBindableOverlayView view;
        /**
         * Name of the changed property, paired with value below; both are plain strings with no
         * type information.
         */
        public String name;
        public String value;
    }

    /**
     * An encapsulation of an event; signals the {@code OverlayBindingProcessor} than this view received an event
     * of type {@code OnEventOverlayBinding.Type}. N.B.: the {@code view} parameter may be another view; perhaps the
     * parent of the view which actually fired the event. This flexibility is offered because multiple sub-views may
     * fire the same event (e.g.: View pager fires a SHOW event).
     */
    final class Event {
        /**
         * May be a parent of the firing view, so several sub-views can raise one event under a
         * single binding owner.
         */
        public IBindableOverlayView view;
        /**
         * Event kind that the binding processor matches against OnEventOverlayBinding entries.
         */
        public OnEventOverlayBinding.Type type;
    }

    /**
     * @return a signal which emits a {@code View.PropertyChange} object when this view's properties have changed. N.B.:
     * the view emitted by this signal may be another view; perhaps child of the current view which actually fired the
     * event. This is provided to allow a subview to signal a parent view.
     */
    public Signal<PropertyChange> getPropertyChangeSignal();

    /**
     * @return a signal which emits a {@code View.Event} object when this view has received an event.
     */
    public Signal<Event> getEventSignal();

    /**
     * Request that the {@code OverlayBindingActionService} inspect this view (e.g.: its children) and register/cancel
     * any bindings as appropriate. Clients should invoke this hook when necessary (new data or content switch etc.),
     * but before binding to events etc.
     */
    void registerChildrenForBinding(OverlayBindingActionService service);

    /**
     * Cancels all bindings in the provided service for this view and all of its children (e.g.: a view which pushes
     * an item back onto its stack should unbind all elements within the item). Clients should invoke this hook when
     * necessary (new data or content switch etc.), but before clearing the underlying {@code OverlayBindingService}.
     */
    void unregisterChildrenForBinding(OverlayBindingActionService service);

    /**
     * A request, in response to receiving a {@code MatchOverlayBinding}, that the implementing view handle it by
     * either pushing a sub-view (if {@param isRoot} is {@code false}, or opening a root view. To do this, the view
     * hierarchy for the MATCH's destination should be requested using
     * {@code SysUtilities.getFolioProtoService(context)}.
     *
     * @param isRoot whether MATCH should open a new root view
     */
    void handleMatch(MatchOverlayBinding overlayBinding, boolean isRoot);

}
