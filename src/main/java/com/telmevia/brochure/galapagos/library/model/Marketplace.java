/*
 * Lists four marketplace choices, the last of them NONE.
 */
package com.telmevia.brochure.galapagos.library.model;

public enum Marketplace {
    AMAZON, GOOGLE, SAMSUNG, NONE;
}
