/*
 * Binding that compares one attribute with a value and sets another attribute on a target to one
 * of two values.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding {
    /**
     * Names and values expected for attributeToMatch, attributeToSet and the value fields.
     */
    public static final String STATE_ATTRIBUTE = "state";
    public static final String ENABLED_ATTRIBUTE = "enabled";
    public static final String SELECTED_ATTRIBUTE = "selected";
    public static final String TRUE_VALUE = "true";
    public static final String FALSE_VALUE = "false";

    public String attributeToMatch;
    public String valueToMatch;
    public String target;
    public String attributeToSet;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
}
