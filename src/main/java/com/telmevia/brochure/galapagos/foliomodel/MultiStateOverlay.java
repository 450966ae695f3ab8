/*
 * Overlay whose content is a set of named states, each with its own portrait and landscape
 * children. It also holds swipe, visibility and transition settings.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay {
    /**
     * A state keeps a reference to the owning overlay. Its child lists start empty and are final,
     * so they are filled in place.
     */
    public static class State {
        public final String id;
        public final MultiStateOverlay parent;
        public final List<Overlay> portraitChildren;
        public final List<Overlay> landscapeChildren;

        public State(String id, MultiStateOverlay parent) {
            this.id = id;
            this.parent = parent;
            this.portraitChildren = new ArrayList<Overlay>();
            this.landscapeChildren = new ArrayList<Overlay>();
        }

        @Override
        public String toString() {
            // Returns only the id, so state names appear wherever states are turned into strings.
            return this.id;
        }
    }

    public static enum SwipeBehavior {
        NONE,
        VERTICAL,
        VERTICAL_REVERSE,
        HORIZONTAL,
        HORIZONTAL_REVERSE
    }

    public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    /**
     * Same 500 default as ButtonOverlay.
     */
    public int stateTransitionDuration = 500;

    /**
     * Stays null until assigned and is not added to states automatically.
     */
    public State defaultState;
    /**
     * Keyed by state id; LinkedHashMap keeps the order in which states were put in, and putting an
     * existing id replaces that state.
     */
    public final Map<String, State> states;

    public MultiStateOverlay(String id) {
        super(id);
        this.states = new LinkedHashMap<String, State>();
    }
}
