/*
 * Home-screen widget provider that draws one image on every instance of this widget and makes a
 * tap open EditPropertiesOfCurrentSongActivity.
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
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

public class EditPropertiesSmallWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Replaces the passed ids with all instances of this provider, so every placed copy is
		// refreshed, not only those named in the broadcast.
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, EditPropertiesSmallWidget.class));
		
		Bitmap clickActionImage;
		try {
			// The bitmap is loaded once and shared by all instances; if loading fails, no instance
			// is updated.
			clickActionImage = EasyAndroidGUIUtil.loadImage(context.getResources(), R.drawable.edit_song_properties_background);
		} catch (Exception e) {
			BrightSoundUtil.logError(e);
			return;
		}

		for (int appWidget : appWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.small_widget_layout);
			remoteViews.setImageViewBitmap(R.id.update, clickActionImage);
			Intent intent = new Intent(context, EditPropertiesOfCurrentSongActivity.class);
			// Request code 0 with the same intent yields the same PendingIntent for every
			// instance; a mutability flag is required when targeting Android 12 or later.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(R.id.update, pendingIntent);
			appWidgetManager.updateAppWidget(appWidget, remoteViews);
		}
		
	}

}
