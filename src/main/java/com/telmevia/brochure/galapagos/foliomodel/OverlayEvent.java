/*
 * Pairs a swipe event with the handler that reacts to it and a direction flag. Both nested enums
 * map exact text to values the same way, throwing on unknown input. Type and handler stay null
 * until assigned.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public class OverlayEvent {
    public static enum Type {
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe");

        private String _name;
        private Type(String name) { _name = name; }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Exact, case-sensitive match on the camel-case text: "verticalSwipe" works,
         * "verticalswipe" throws.
         */
        public static Type fromString(String s) {
            if (s != null) {
                for (Type t : Type.values()) {
                    if (s.equals(t.toString())) {
                        return t;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container event type");
        }
    }

    public static enum Handler {
        SCROLL("scroll"),
        CHANGE_STATE("changeState");

        private String _name;
        private Handler(String name) { _name = name; }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Also case-sensitive: "changeState" gives CHANGE_STATE. Null throws
         * IllegalArgumentException.
         */
        public static Handler fromString(String s) {
            if (s != null) {
                for (Handler h : Handler.values()) {
                    if (s.equals(h.toString())) {
                        return h;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container event handler");
        }
    }

    public Type type;
    public Handler handler;
    public boolean reverseDirection = false;
}
