/*
 * Home-screen widget provider that draws one image on every instance of this widget. A tap sends
 * BrightSoundService the action that switches playback to stopping after the current title. It
 * follows the same per-instance loop as the edit-properties widget.
 */
package de.renlezo.brightsound.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import de.renlezo.brightsound.R;
import de.renlezo.brightsound.service.BrightSoundService;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

public class StopAfterCurrentTitleSmallWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// Uses all instances of this provider instead of the ids passed in, so every placed copy
		// is refreshed.
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StopAfterCurrentTitleSmallWidget.class));
		
		Bitmap clickActionImage;
		try {
			// On failure only a stack trace is printed and no instance is updated.
			clickActionImage = EasyAndroidGUIUtil.loadImage(context.getResources(), R.drawable.stop_after_current_title);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		for (int appWidget : appWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.small_widget_layout);
			remoteViews.setImageViewBitmap(R.id.update, clickActionImage);
			// setPackage limits the action intent to this app, since services cannot be started
			// with implicit intents from Android 5 on.
			Intent intent = new Intent(BrightSoundService.ACTION_SET_REPEAT_AND_STOP_MODE_TO_STOP_AFTER_CURRENT_TITLE).setPackage(context.getPackageName());
			// getService makes a tap start the service directly, without opening any activity.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(R.id.update, pendingIntent);
			appWidgetManager.updateAppWidget(appWidget, remoteViews);
		}
	}

}
