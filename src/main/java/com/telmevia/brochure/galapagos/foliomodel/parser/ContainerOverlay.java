/*
 * A bindable overlay that holds child overlays for each orientation, named states that each map to
 * a set of strings, and overlay events, along with layout and display settings. The nested
 * LayoutPolicy enum turns the layout text into a value. The child lists, state map and event list
 * are final and start empty, so callers fill them rather than replace them.
 */
package com.telmevia.brochure.galapagos.foliomodel.parser;

import com.telmevia.brochure.galapagos.foliomodel.BindableOverlay;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay {
	public LayoutPolicy layoutPolicy;
	public boolean showScrollIndicators;
	public boolean hiddenUntilTriggered;
	public boolean circularViewEnabled;
	public int stateTransitionDuration;
	public String defaultState;
	
	public final List<Overlay> portraitChildren;
	public final List<Overlay> landscapeChildren;  
	/**
	 * LinkedHashMap keeps states in insertion order, so iterating it returns them in the order
	 * they were added.
	 */
	public final LinkedHashMap<String, Set<String>> overlayStates;
	public final List<OverlayEvent> overlayEvents;
	
	enum LayoutPolicy {
		NONE("none"),
		SNAP("snap");
		
		private String _name;
		
		LayoutPolicy(String name) {
			this._name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}
	    
	    public static LayoutPolicy fromString(CharSequence name) {
	        if (name != null) {
	            for (LayoutPolicy type : values()) {
	                // Exact, case-sensitive match; null or a name such as "Snap" throws.
	                if (type.toString().contentEquals(name)) {
	                    return type;
	                }
	            }
	        }
	        throw new IllegalArgumentException("Unknown container overlay layout type");
	    }
	}
	
	public ContainerOverlay(String id) {
		super(id);
		this.layoutPolicy = LayoutPolicy.NONE;
		this.showScrollIndicators = true;
		this.hiddenUntilTriggered = false;
		this.circularViewEnabled = false;
		// defaultState is not set here and stays null until assigned.
		this.stateTransitionDuration = 500;
		this.portraitChildren = new ArrayList<>();
		this.landscapeChildren = new ArrayList<>();
		this.overlayStates = new LinkedHashMap<>();
		this.overlayEvents = new ArrayList<>();
	}
}
