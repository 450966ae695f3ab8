/*
 * Mutable input holder for a PDF page bitmap render. Callers fill the public fields directly, and
 * any field left unset keeps its default.
 */
package com.telmevia.brochure.galapagos.pdf;

import android.graphics.Rect;

import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.HorizontalJustification;
import com.telmevia.brochure.galapagos.foliomodel.ScalingBehavior;
import com.telmevia.brochure.galapagos.foliomodel.VerticalJustification;

public class PdfPageBitmapRequest {
	//Inputs
	public String filePath = null;
	/**
	 * Stays -1 until a page is chosen.
	 */
	public int pageNum = -1;
	public double zoomLevel = 1.0;
	public double anchorZoomLevel = 1.0;
	public Rect srcRect = null;
	public Dimension declaredSize = null;
	public Dimension windowSize = null;
	public Rect viewportRect = null;
	public boolean isOverlay = false;
	public ScalingBehavior scalingBehavior = null;
	/**
	 * Left and top alignment apply unless the caller sets otherwise.
	 */
	public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
	public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
