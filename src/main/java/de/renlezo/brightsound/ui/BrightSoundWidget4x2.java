/*
 * Builds home-screen controls for a family of 4x2 player widgets: the play, pause, previous and
 * next buttons send matching actions to BrightSoundService, and the album image opens
 * BrightSoundMainActivity. Each subclass passes its layout and provider class to
 * setLayoutAndClassID in its constructor, and onUpdate uses those to redraw every instance of that
 * provider. The service calls the static updateAllWidgets to push the current name and cover image
 * to all instances of the black, gray and white providers. Both paths build their views through
 * createViews, so the button bindings are rebuilt on every update.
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

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.service.BrightSoundService;
import de.renlezo.generalclasses.bl.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class BrightSoundWidget4x2 extends AppWidgetProvider {
    /**
     * Set by the subclass constructor and needed by onUpdate, which builds a ComponentName from
     * widgetClass.
     */
    private int layoutID;
    private Class<?> widgetClass;

    public void setLayoutAndClassID(int layoutID, Class<?> widgetClass) {
        this.layoutID = layoutID;
        this.widgetClass = widgetClass;
    }

    /**
     * Gives each id a freshly built RemoteViews; neither label nor album image is set on this
     * path, so both show what the layout itself holds.
     */
    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, int layoutID){
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, createViews(context, layoutID));
        }
    }

    /**
     * The layout with its buttons bound; an update that replaces a widget's views keeps them only
     * when it is built on these.
     */
    private static RemoteViews createViews(Context context, int layoutID) {
        // Get the layout for the App Widget and attach an on-click listener
        // to the button
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutID);
        // All PendingIntents here use request code 0; they stay distinct because their intents
        // differ in action or target component, which PendingIntent matching compares.
        Intent intent = new Intent(BrightSoundService.ACTION_PLAY).setPackage(context.getPackageName());
        PendingIntent ps = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_4x2_play, ps);

        intent = new Intent(BrightSoundService.ACTION_PAUSE).setPackage(context.getPackageName());
        ps = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_4x2_pause, ps);

        intent = new Intent(BrightSoundService.ACTION_PREV).setPackage(context.getPackageName());
        ps = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_4x2_prev, ps);

        intent = new Intent(BrightSoundService.ACTION_NEXT).setPackage(context.getPackageName());
        ps = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_4x2_next, ps);


        //below: open application
        intent = new Intent(context.getApplicationContext(), BrightSoundMainActivity.class);
        // The album image doubles as the open-app button, so updateAllWidgets changing its picture
        // leaves this binding in place.
        ps = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_4x2_album, ps);

        return views;
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The ids are requeried for widgetClass, so every instance of this provider is redrawn,
        // whatever ids the system passed in.
        final ComponentName lComponentName = new ComponentName(context, widgetClass);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(lComponentName);
        updateWidgets(context, appWidgetManager, widgetIds, layoutID);
    }


    /**
     * Refreshes every instance of the three 4x2 providers with the given name and cover image. A
     * provider with no placed widgets returns no ids and is skipped.
     */
    public static void updateAllWidgets(BrightSoundService service, boolean playing, String name, Bitmap image){
        Context context = service.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        List<Pair<Class<?>, Integer>> widgetClassAndLayoutPairList = new ArrayList<>();
        widgetClassAndLayoutPairList.add(new Pair<Class<?>, Integer>(BrightSoundWidget4x2Black.class, R.layout.widget_4x2_black_layout));
        widgetClassAndLayoutPairList.add(new Pair<Class<?>, Integer>(BrightSoundWidget4x2Gray.class, R.layout.widget_4x2_gray_layout));
        widgetClassAndLayoutPairList.add(new Pair<Class<?>, Integer>(BrightSoundWidget4x2White.class, R.layout.widget_4x2_white_layout));

        for (Pair<Class<?>, Integer> pair : widgetClassAndLayoutPairList){
            int layoutID = pair.getSecond();
            final ComponentName lComponentName = new ComponentName(service.getApplicationContext(), pair.getFirst());
            int[] widgetIds = appWidgetManager.getAppWidgetIds(lComponentName);

            // Perform this loop procedure for each App Widget that belongs to this provider
            for (int appWidgetId : widgetIds) {
                // The service serves as the Context here; createViews uses it for the package name
                // and for creating the PendingIntents.
                RemoteViews views = createViews(service, layoutID);

                // Without a bitmap the app icon resource is shown, so the album area never keeps
                // an image from an earlier update.
                if (image == null){
                    views.setImageViewResource(R.id.widget_4x2_album, R.drawable.icon);
                } else {
                    views.setImageViewBitmap(R.id.widget_4x2_album, image);
                }

                // A null or empty name falls back to this default; for example name "" gives the
                // label BrightSound, while "Track 1" is shown as given.
                String widgetName = "BrightSound";
                if (name != null && name.length() > 0){
                    widgetName = name;
                }
                views.setTextViewText(R.id.widget_4x2_label, widgetName);

                // Tell the AppWidgetManager to perform an update on the current app widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }
}
