/*
 * Result holder for a page bitmap render. status and pageNum start at -1, and the bitmap and crop
 * box stay null until they are filled in.
 */
package com.telmevia.brochure.galapagos.pdf;

import android.graphics.Rect;

import com.telmevia.brochure.galapagos.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse {
	public int status = -1;
	//Inputs
	public int pageNum = -1;
	//Outputs
	public RefCountedPdfBitmap refPdfBitmap = null;
	public Rect cropBox = null;
}
