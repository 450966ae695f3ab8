/*
 * Posts local notifications and sizes their preview images. sendNotification builds the
 * notification according to the running platform level, while getNewBuilder, managerNotify and
 * managerCancel let callers build, post or remove notifications themselves through the manager
 * fetched once in the constructor. getNotificationPreviewDimensions fixes one side at the system
 * large-icon size and scales the other by the folio's aspect ratio.
 */
package com.telmevia.brochure.galapagos.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.model.Orientation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {
	@Inject
	public NotificationHelper() {
		_notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public int getNotificationIconWidth() {
		Context context = MainApplication.getAppContext();
		Resources resources = context.getResources();
		// Pixel size of the system's large notification icon for the current screen density.
		int iconWidth = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
		return iconWidth;
	}

	public int getNotificationIconHeight() {
		Context context = MainApplication.getAppContext();
		Resources resources = context.getResources();
		int iconHeight = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
		return iconHeight;
	}

	@SuppressLint("NewApi")
	public void sendNotification(String issueName, String detailtext, Bitmap previewImage, int smallIconId, int notificationId) {
		NotificationManager notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = null;
		// From Honeycomb on, the builder carries the preview as the large icon; build() exists
		// only from Jelly Bean, so older levels use getNotification(). Below Honeycomb only the
		// small icon, title and text are set, with a null content intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Notification.Builder builder = new Notification.Builder(MainApplication.getAppContext());

			builder.setContentTitle(issueName);
			builder.setContentText(detailtext);
			builder.setLargeIcon(previewImage);
			builder.setSmallIcon(smallIconId);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification = builder.build();
			} else {
				notification = builder.getNotification();
			}
		} else {
			// Older notifications get a small icon (the preview is too large to
			// show)
			notification = new Notification();
			notification.icon = smallIconId;
			notification.setLatestEventInfo(MainApplication.getAppContext(), issueName, detailtext, null);
		}
		// Posting again with the same notificationId replaces the earlier notification instead of
		// adding another.
		notificationManager.notify(notificationId, notification);
	}

	public Dimension getNotificationPreviewDimensions(TargetDimension targetDimension, Orientation orientation) {
		int iconWidth = getNotificationIconWidth();
		int iconHeight = getNotificationIconHeight();

		// Example: wide 1024 and narrow 768 give 1.333; in portrait a 64-pixel icon width yields a
		// height of 85 after truncation, and in landscape a 64-pixel height yields a width of 85.
		float folioAspectRatio = (float)targetDimension.wideDimension / (float)targetDimension.narrowDimension;
		int previewWidth;
		int previewHeight;

		if (orientation == Orientation.PORTRAIT) {
			previewWidth = iconWidth;
			previewHeight = (int) (folioAspectRatio * previewWidth);
		} else {
			previewHeight = iconHeight;
			previewWidth = (int) (folioAspectRatio * previewHeight);
		}

		Dimension outcome = new Dimension(previewWidth, previewHeight);
		return outcome;
	}

	public Notification.Builder getNewBuilder() {
		Notification.Builder builder = new Notification.Builder(MainApplication.getAppContext());
		return builder;
	}

	public void managerNotify(int id, Notification notification) {
		_notificationManager.notify(id, notification);
	}

	public void managerCancel(int id) {
		_notificationManager.cancel(id);
	}

	private NotificationManager _notificationManager;
}
