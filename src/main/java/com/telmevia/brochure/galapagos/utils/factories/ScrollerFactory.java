/*
 * Builds a fresh OverScroller for each call, so callers get scrollers from an injectable object
 * instead of constructing them.
 */
package com.telmevia.brochure.galapagos.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {
	@Inject
	public ScrollerFactory(){
	}
	
	public OverScroller createOverScroller(Context context){
		return new OverScroller(context);
	}
}
