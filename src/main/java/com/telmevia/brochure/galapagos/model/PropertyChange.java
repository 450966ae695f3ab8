package com.telmevia.brochure.galapagos.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One property change. The old and new values are untyped Objects, so listeners cast them
 * according to the property name.
 */
public class PropertyChange<T> {
    // The object on which the Property changed.
    private T _changedObject;
    // The name of the property that was changed.
    private String _propertyName;
    // The previous value of the changed property
    private Object _oldValue;
    // The new value of the changed property
    private Object _newValue;

    /**
     * Wraps a single change in a new list for code that takes change lists.
     */
    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue) {
        List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>();
        list.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
        return list;
    }

    public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue) {
        _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
    }

    public T getChangedObject() {
        return _changedObject;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }
}
