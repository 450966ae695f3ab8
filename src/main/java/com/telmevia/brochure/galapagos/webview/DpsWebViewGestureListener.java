/*
 * Adapts touch gestures for a DpsAbstractWebView: it decides whether taps load the content or
 * reach it, and whether a drag scrolls the web page or the central view. canScroll asks
 * intendedShift how far the page can still move in the drag's dominant direction. A nonzero shift
 * sets the view's gesture target to WEBVIEW and returns a scroll descriptor; a zero shift sets it
 * to CENTRAL. doScroll then replays the stored down event as a move offset by the scroll. While
 * the target stored on the view is CENTRAL, canScroll returns null.
 */
package com.telmevia.brochure.galapagos.webview;

import android.view.MotionEvent;
import android.view.View;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.analytics.UrlDestination;
import com.telmevia.brochure.galapagos.content.overlays.web.WebOverlayView;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.WebviewOverlay;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener;
import com.telmevia.brochure.galapagos.utils.UriUtils;

import javax.inject.Inject;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener
{
	/**
	 * The view whose scroll metrics, stored down event and gesture target are read and changed by
	 * every callback.
	 */
	private final DpsAbstractWebView _dpsWebView;

	@Inject
	TrackerService _trackerService;

	DpsWebViewGestureListener(DpsAbstractWebView webOverlayView)
	{
		_dpsWebView = webOverlayView;
		// Fills _trackerService, which onSingleTapConfirmed needs to record URL clicks.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public boolean onDown(MotionEvent motionEvent)
	{
		// For web overlays, any down counts as a tracking start. The down is claimed when the view
		// is hidden, matching the content-loading branch of onSingleTapConfirmed, or when user
		// interaction is enabled.
		if (_dpsWebView instanceof WebOverlayView)
			((WebOverlayView)_dpsWebView).getTracker().trackStart(false); //Interacting with a web overlay counts as start.
		return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent motionEvent)
	{
		// A tap on a hidden view asks it to load content and returns true even when loading fails.
		// A click is tracked only for a web overlay whose URI is http, after a successful load.
		if (_dpsWebView.getVisibility() != View.VISIBLE)
		{
			if (_dpsWebView.loadContent() && (_dpsWebView instanceof WebOverlayView))
			{
				WebviewOverlay webViewAsset = ((WebOverlayView)_dpsWebView).getFolioOverlay();
				if (UriUtils.isHttpUri(webViewAsset.uri))
				{
					_trackerService.trackURLClicks(webViewAsset.uri.toString(), UrlDestination.IN_WEB_VIEWER, webViewAsset.id, OverlayType.WEBVIEW);
				}
			}

			return true;
		}
		else if (_dpsWebView.isUserInteractionEnabled())
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "received single tap.");
			// A visible, interactive view consumes the tap only if a down event is stored;
			// otherwise the method falls through to false.
			if (_dpsWebView.getLatestDownEvent() != null)
			{
				_dpsWebView.consumeSingleTap();
				return true;
			}
		}

		return false;
	}

	@Override
	public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D vector2D)
	{
		// Stays null, meaning no scroll is claimed, unless interaction is enabled, a down event
		// exists and the clipped shift is nonzero.
		OnGestureListener.ScrollDescriptor s = null;
		if (_dpsWebView.isUserInteractionEnabled() && _dpsWebView.getLatestDownEvent() != null)
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView canScroll [%d, %d]", vector2D.x, vector2D.y);

			// The target is re-evaluated on each call unless it is already CENTRAL, so a WEBVIEW
			// drag switches to CENTRAL once the page reaches its edge in that direction.
			if (_dpsWebView.getGestureTarget() != GestureTarget.CENTRAL)
			{
				//if the intended shift is 0, then, don't consume the scroll.
				//give the central view a chance at it.
				OnGestureListener.Vector2D intendedShift = intendedShift(vector2D.x, vector2D.y);
				if (intendedShift.x == 0 && intendedShift.y == 0)
				{
					_dpsWebView.setGestureTarget(GestureTarget.CENTRAL);
				}
				else
				{
					_dpsWebView.setGestureTarget(GestureTarget.WEBVIEW);

					// The whole drag is reported as consumed, but delta holds only the clipped
					// shift: a drag of (0, 40) with 10 pixels left to scroll down gives consumed
					// (0, 40) and delta (0, 10).
					s = new OnGestureListener.ScrollDescriptor();
					s.consumed.x = vector2D.x;
					s.consumed.y = vector2D.y;
					s.delta.x = intendedShift.x;
					s.delta.y = intendedShift.y;
				}

				DpsLog.d(DpsLogCategory.WEBVIEW, "in canScroll, gesture target assigned was: %s", _dpsWebView.getGestureTarget());
			}
			else
			{
				DpsLog.d(DpsLogCategory.WEBVIEW, "returning no scroll, as we know gesture target is CENTRAL");
			}
		}
		return s;
	}

	@Override
	public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D vector2D)
	{
		DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", vector2D.x, vector2D.y);
		// Allows the full vector without change.
		return vector2D;
	}

	@Override
	public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D scroll, OnGestureListener.ScrollDescriptor scrollDescriptor)
	{
		DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView doScroll delta [%d, %d], scroll [%d, %d] descriptor [[%d, %d], [%d, %d]]",
			delta.x, delta.y, scroll.x, scroll.y,
			scrollDescriptor.consumed.x, scrollDescriptor.consumed.y,
			scrollDescriptor.delta.x, scrollDescriptor.delta.y);

		if (_dpsWebView.getGestureTarget() == GestureTarget.WEBVIEW)
		{
			// A copy of the stored down event is moved to the down point minus the scroll, so a
			// down at y=200 with scroll.y=30 gives a move at y=170. The down is consumed before
			// the synthesized move.
			MotionEvent e = MotionEvent.obtain(_dpsWebView.getLatestDownEvent());

			e.setLocation(_dpsWebView.getLatestDownEvent().getX() - scroll.x,
				_dpsWebView.getLatestDownEvent().getY() - scroll.y);

			e.setAction(MotionEvent.ACTION_MOVE);

			_dpsWebView.consumeDownEvent();
			_dpsWebView.consumeTouchEvent(e);
		}
		else
		{
			DpsLog.e(DpsLogCategory.WEBVIEW, "Not sure how we got to doScroll with a target of [%s], as canScroll should only return a value if target is WEBVIEW.", _dpsWebView.getGestureTarget());
		}

		// Returns the scroll unchanged, whatever the target.
		return scroll;
	}

	/**
	 * Returns a vector with at most one nonzero component, the dominant drag axis, clipped to the
	 * room the page has left to scroll in that direction.
	 */
	private OnGestureListener.Vector2D intendedShift(int dX, int dY)
	{
		OnGestureListener.Vector2D consumeShift = new OnGestureListener.Vector2D(0,0);

		//are we more vertical or more horizontal?
		float slope;

		//catch possible divide by zero errors
		if (dX != 0)
		{
			// Slope is |dY/dX|. A slope exactly 1 (a 45-degree drag) takes the horizontal branch.
			// When dX is 0 and dY is nonzero, MAX_VALUE forces the vertical branch. When both are
			// 0, slope 1 leads to the horizontal error log and a (0, 0) result.
			slope = Math.abs(((float)dY / (float)dX));
		}
		else
		{
			if (dY != 0)
				slope = Float.MAX_VALUE;
			else
				slope = 1.0f;
		}

		DpsLog.d(DpsLogCategory.WEBVIEW, "MOVE DETAILS dX=%d, dY=%d slope=%f, availYUp=%d, availYDown=%d, availXLeft=%d, availXRight=%d", dX, dY, slope,
			-_dpsWebView.getVerticalScrollOffset(),
			_dpsWebView.getVerticalScrollRange() - (_dpsWebView.getVerticalScrollExtent() + _dpsWebView.getVerticalScrollOffset()),
			-_dpsWebView.getHorizontalScrollOffset(),
			_dpsWebView.getHorizontalScrollRange() - (_dpsWebView.getHorizontalScrollOffset() + _dpsWebView.getHorizontalScrollExtent()));

		if (slope > 1.0f) //vertical, we want to check if we need to consume the vertical movement
		{
			//are we at the top or bottom of the page?
			//we need to check the direction of the move, so there's no chance of weird behaviors if a swipe move
			//was delivered after a down event when not at the top.
			int allowableVMoveUp = _dpsWebView.getVerticalScrollOffset();
			// The scroll offset is the room left to move up. A drag of dY=-64 with an offset of 32
			// gives max(-64, -32) = -32.
			if (dY < 0) // up in Android is negative
			{
				if (allowableVMoveUp > 0)
				{
					consumeShift.y = Math.max(dY, -allowableVMoveUp); //if dVMove is 64 and the up allowed is only 32, consume only 32.

					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Intending %d based on allowed of %d and available of %d.", consumeShift.y, dY, -allowableVMoveUp);
				}
			}
			else if (dY > 0)
			{
				// Room left below is range minus extent minus offset: with range 1000, extent 600
				// and offset 350, that leaves 50, so dY=64 is clipped to 50.
				int allowableVMoveDown = _dpsWebView.getVerticalScrollRange() - (_dpsWebView.getVerticalScrollExtent() + allowableVMoveUp);
				if (allowableVMoveDown > 0)
				{
					consumeShift.y = Math.min(dY, allowableVMoveDown); //if dVMove is 64 and down allowed is only 32, consume only 32

					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Intending %d based on allowed of %d and available of %d.", consumeShift.y, dY, allowableVMoveDown);
				}
			}
			else
			{
				DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
			}

		}
		else
		{
			// The same clipping as the vertical case, applied to the horizontal offset, extent and
			// range.
			int allowableHMoveLeft = _dpsWebView.getHorizontalScrollOffset();
			if (dX < 0) // left
			{
				if (allowableHMoveLeft > 0)
				{
					consumeShift.x = Math.max(dX, -allowableHMoveLeft); //if dHMove is 64 and the left allowed is only 32, consume only 32
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Intending %d based on allowed of %d and available of %d.", consumeShift.x, dX, -allowableHMoveLeft);
				}
			}
			else if (dX > 0) // right
			{
				int allowableHMoveRight = _dpsWebView.getHorizontalScrollRange() - (_dpsWebView.getHorizontalScrollExtent() + allowableHMoveLeft);
				if (allowableHMoveRight > 0)
				{
					consumeShift.x = Math.min(dX, allowableHMoveRight);
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Intending %d based on allowed of %d and available of %d.", consumeShift.x, dX, allowableHMoveRight);
				}
			}
			else
			{
				DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
			}
		}

		// A (0, 0) result means the page is already at its edge in the drag direction, which
		// canScroll treats as handing the gesture to CENTRAL.
		return consumeShift;
	}
}
