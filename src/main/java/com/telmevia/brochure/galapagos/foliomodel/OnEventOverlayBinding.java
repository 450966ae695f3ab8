/*
 * Binding that runs an action on a target when a click, double click or enter-view event occurs.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public class OnEventOverlayBinding implements IOverlayBinding, IOverlayActionContainer {
    public static enum Type {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

        private String _name;
        private Type(String name) { _name = name; }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Case-insensitive: "DoubleClick" gives DOUBLECLICK. Null or unknown text throws
         * IllegalArgumentException.
         */
        public static Type fromString(String s) {
            if (s != null) {
                for (Type t : Type.values()) {
                    if (s.equalsIgnoreCase(t.toString())) {
                        return t;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown event type value");
        }
    }

    public Type type;
    public String target;
    /**
     * Typed as BaseOverlayAction, so it holds either a single OverlayAction or an
     * OverlayActionGroup.
     */
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type type) {
        this.type = type;
    }
}
