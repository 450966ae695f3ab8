/*
 * Lets a caller obtain the IPlayable delegate of a content item.
 */
package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.content.delegates.IPlayable;

public interface IPlayableContent {
    IPlayable getPlayDelegate();
}
