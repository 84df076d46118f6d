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

/**
 * Widget with a single play/pause toggle button. Every update redraws all instances of this
 * provider.
 */
public class BrightSoundSmallWidget extends AppWidgetProvider {

    private static final String ACTION_CLICK = "ACTION_CLICK";

    /**
     * The passed appWidgetIds are ignored; all ids registered for this provider are fetched and
     * updated.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final ComponentName lComponentName = new ComponentName(context, BrightSoundSmallWidget.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(lComponentName);

        Bitmap imagePlay;
        // If the play image cannot be loaded, no widget is updated; the error is only printed.
        try {
            imagePlay = EasyAndroidGUIUtil.loadImage(context.getResources(), R.drawable.widget_icon_play);
        } catch (Exception e){
            e.printStackTrace();
            return;
        }

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int widgetID : widgetIds) {

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.small_widget_layout);
            views.setImageViewBitmap(R.id.update, imagePlay);

            Intent intent = new Intent(BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE).setPackage(context.getPackageName());
            // Every instance gets the same action and request code 0, so they all share one
            // PendingIntent.
            PendingIntent ps = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.update, ps);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(widgetID, views);
        }
    }

}
