/*
 * Callback pair: shouldPostConstruct decides whether ModelObjectCache injects the object and then
 * calls postConstruct.
 */
package com.telmevia.brochure.galapagos.persistence;

public interface PostConstruct {
    public boolean shouldPostConstruct();
    public void postConstruct();
}
