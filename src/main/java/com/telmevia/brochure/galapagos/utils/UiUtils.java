package com.telmevia.brochure.galapagos.utils;

import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public final class UiUtils {

	private UiUtils() {
	}

	public static int dpToPx(DisplayMetrics displayMetrics, float dp) {
		// Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, 1 dp at density 1.5 gives
		// 2 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
	}

	public static int spToPx(DisplayMetrics displayMetrics, float sp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics));
	}

	/**
	 * Invalidates the view on the next animation frame where the platform supports it, otherwise
	 * on the next pass of the UI thread's message loop. Safe to call from any thread.
	 */
	public static void postInvalidateWithCompatibility(View view) {
		// postInvalidateOnAnimation exists only from JELLY_BEAN (API 16), so older devices must
		// not reach that call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.postInvalidateOnAnimation();
		} else {
			view.postInvalidate();
		}
	}

	/**
	 * Sets the view's visibility later on the UI thread. Safe to call from any thread.
	 */
	public static void postVisibility(final View view, final int visibility) {
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(visibility);
			}
		});
	}

	/**
	 * Expresses the parent's viewport in the child's own coordinates: the parent viewport moved by
	 * the child's top-left position in the parent. It is not clipped to the child's bounds. A null
	 * parent viewport gives an empty result.
	 *
	 * @param childPositionInParent the child's bounds in the parent's coordinates
	 * @param parentViewport the visible part of the parent, in the parent's coordinates, or null
	 * @param outChildViewport receives the visible part in the child's coordinates
	 */
	public static void setChildViewportRectRelativeToParentViewportRect(Rect childPositionInParent, Rect parentViewport,
	                                                                     Rect outChildViewport) {
		if (parentViewport == null) {
			outChildViewport.setEmpty();
		} else {
			outChildViewport.set(parentViewport);
			// A parent viewport (0, 100, 500, 600) and a child at left 20, top 300 give (-20,
			// -200, 480, 300); negative values lie above or left of the child.
			outChildViewport.offset(-childPositionInParent.left, -childPositionInParent.top);
		}
	}
}
