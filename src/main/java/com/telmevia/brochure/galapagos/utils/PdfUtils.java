package com.telmevia.brochure.galapagos.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.HorizontalJustification;
import com.telmevia.brochure.galapagos.foliomodel.PdfAsset;
import com.telmevia.brochure.galapagos.foliomodel.ScalingBehavior;
import com.telmevia.brochure.galapagos.foliomodel.VerticalJustification;
import com.telmevia.brochure.galapagos.image.BitmapFactory;

public class PdfUtils {
    /**
     * When true, engravingRenderedDuration draws the render time onto the canvas.
     */
    public static boolean engraveRenderedDuration = false;
    
    /**
     * Rounds each edge separately. Example: 1024 by 768 at 0.5 gives 512 by 384.
     */
    public static Dimension calScaledSize(Dimension targetFolioWindowSize, double anchorScaleFactor) {
        return new Dimension((int)Math.round(targetFolioWindowSize.width * anchorScaleFactor), (int)Math.round(targetFolioWindowSize.height * anchorScaleFactor));
    }
    
	/**
	 * Returns null when either size is missing or empty; callers must handle that.
	 */
	public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double scaleFactor,
	                                        VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
		if (windowSize == null || windowSize.isNull()) {
		    DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
			return null;
		} else if (cropBoxSize == null || cropBoxSize.isNull()) {
		    DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
			return null;
		}

		// Scales that would fit the crop box exactly into the window, per axis.
		double widthScale = windowSize.width / (double) (cropBoxSize.width);
		double heightScale = windowSize.height / (double) (cropBoxSize.height);

		double appliedWidthScale = scaleFactor;
		double appliedHeightScale = scaleFactor;

		// We need to modify one or both of the scaling factors so that we achieve the expected scaling behavior
		if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
			double minScale = Math.min(widthScale, heightScale);
			appliedWidthScale = minScale;
			appliedHeightScale = minScale;
		} else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) 
		{
			appliedWidthScale = widthScale;
			appliedHeightScale = heightScale;
		}

		// Rather than drawing the crop box scaled into the entire view area, we should choose to fill either the entire view area
		// in one dimension (while leaving padding in the other), or limit the view to both the max height and width.
		int canvasDrawnWidth = (int)Math.min(Math.round((appliedWidthScale * cropBoxSize.width)), windowSize.width);
		int canvasDrawnHeight = (int)Math.min(Math.round((appliedHeightScale * cropBoxSize.height)), windowSize.height);

		int canvasOffsetTop, canvasOffsetLeft;

		if(verticalJustification == VerticalJustification.TOP) {
			canvasOffsetTop = 0;
		} else if (verticalJustification == VerticalJustification.BOTTOM) {
			canvasOffsetTop = windowSize.height - canvasDrawnHeight;
		} else {
			// Any justification other than TOP or BOTTOM centres the rect; odd padding rounds
			// down.
			canvasOffsetTop = (windowSize.height - canvasDrawnHeight) / 2;
		}

		if(horizontalJustification == HorizontalJustification.LEFT) {
			canvasOffsetLeft = 0;
		} else if (horizontalJustification == HorizontalJustification.RIGHT) {
			canvasOffsetLeft = windowSize.width - canvasDrawnWidth;
		} else {
			canvasOffsetLeft = (windowSize.width - canvasDrawnWidth) / 2;
		}

        Rect result = new Rect(canvasOffsetLeft, canvasOffsetTop, canvasOffsetLeft + canvasDrawnWidth, canvasOffsetTop + canvasDrawnHeight);
        return result;
	}

	public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension cropBoxSize, Rect viewportDstRect,
	                                                            ScalingBehavior scalingBehavior, double scaleFactor, VerticalJustification verticalJustification,
	                                                            HorizontalJustification horizontalJustification) {
		// The source rect lines up with top left corner of the crop box. The size is calculated by scaling the crop box
		// size by scaleFactor in each direction.
		int srcWidth = (int) Math.round(cropBoxSize.width * scaleFactor);
		int srcHeight = (int) Math.round(cropBoxSize.height * scaleFactor);
		Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);

        // Depends on calculateOverlayRect returning a rect, so the window and crop box sizes must
        // be non-empty here.
        Point overlayOffset = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior, scaleFactor, verticalJustification, horizontalJustification);

		// Offset the source rect to line up with the dst window
		srcRect.offset(overlayOffset.x, overlayOffset.y);

		// Clip according to the portion of the destination rect that we are interested in drawing.
		if (viewportDstRect != null && !viewportDstRect.isEmpty()) {
			// If the rects do not overlap, intersect returns false and srcRect keeps its unclipped
			// bounds.
			srcRect.intersect(viewportDstRect);
		}

		// offset the source rect into folio coordinates (which includes the folio origin)
		if (overlayOffset != null) {
            // Subtracts the offset only when the edge is at or past it, so a coordinate is never
            // made negative.
            int nl = srcRect.left >= overlayOffset.x ? (srcRect.left - overlayOffset.x) : srcRect.left;
            int nt = srcRect.top >= overlayOffset.y ? (srcRect.top - overlayOffset.y) : srcRect.top;
            srcRect.set(nl, nt, nl + srcRect.width(), nt + srcRect.height());
		}

		return srcRect;
	}

	/**
	 * Largest scale that keeps the longest asset edge within the maximum bitmap size; a missing or
	 * empty size yields 1.
	 */
	public static float calculateMaxAnchorScalingFactor(PdfAsset asset) {
		if (asset == null || asset.size.isNull()) {
			return 1f;
		} else {
			int maxDimension = Math.max(asset.size.width, asset.size.height);
			return BitmapFactory.MAX_BITMAP_SIZE / (float) maxDimension;
		}
	}
	
	public static void engravingRenderedDuration(Canvas c, long renderedTime) {
		if (!engraveRenderedDuration) {
			return;
		}
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL);
		// The white box backs the text so the number stays readable on any page content.
		c.drawRect(5.0f, 0.0f, 75.0f, 35.0f, p);
		p.setColor(Color.BLACK);
		p.setTextSize(20.0f);
		c.drawText(Long.toString(renderedTime), 10.0f, 25.0f, p);
	}
	
	private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double scaleFactor,
                                                VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
		Rect dstRect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, scaleFactor, verticalJustification, horizontalJustification);
		Point origin = new Point(dstRect.left, dstRect.top);
		return origin;
	}
}
