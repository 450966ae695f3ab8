/*
 * Groups actions to run as a sequence or in parallel. Because the group is itself a
 * BaseOverlayAction, groups can nest inside other groups.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
    public static enum Type {
        SEQUENCE("sequence"),
        PARALLEL("parallel");

        private String _name;
        private Type(String name) { _name = name; }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Case-sensitive, unlike the event-type parser: "sequence" matches, but "Sequence" and
         * null throw IllegalArgumentException.
         */
        public static Type fromString(String s) {
            if (s != null) {
                for (Type t : Type.values()) {
                    if (s.equals(t.toString())) {
                        return t;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown group type");
        }
    }

    public Type type;
    /**
     * Null until assigned; the constructor sets only the type.
     */
    public List<BaseOverlayAction> actions;

    public OverlayActionGroup(Type type) {
        this.type = type;
    }
}
