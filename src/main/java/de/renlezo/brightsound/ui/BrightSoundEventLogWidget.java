/*
 * Home-screen widget provider that shows the event log and binds four buttons to service actions.
 * Both the system's onUpdate path and the service's updateAllWidgets build views through
 * createViews, so every update carries the button bindings. Only updateAllWidgets fills in the
 * log, type and title texts.
 */
package de.renlezo.brightsound.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.bl.EventLog;
import de.renlezo.brightsound.bl.EventType;
import de.renlezo.brightsound.service.BrightSoundService;
import de.renlezo.generalclasses.bl.Pair;

import java.util.ArrayList;
import java.util.List;

public class BrightSoundEventLogWidget extends AppWidgetProvider {
	/**
	 * Set by the constructor through setLayoutAndClassID and read by onUpdate to find instances
	 * and choose the layout.
	 */
	private int layoutID;
	private Class<?> widgetClass;

	public BrightSoundEventLogWidget() {
		super();

		this.setLayoutAndClassID(R.layout.event_log_widget_layout, BrightSoundEventLogWidget.class);
	}

	public void setLayoutAndClassID(int layoutID, Class<?> widgetClass) {
		this.layoutID = layoutID;
		this.widgetClass = widgetClass;
	}

	/**
	 * Each instance gets freshly built views with the buttons bound but no texts.
	 */
	private static void updateWidgets(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds, int layoutID) {
		for (int widgetID : appWidgetIds) {
			appWidgetManager.updateAppWidget(widgetID, createViews(context, layoutID));
		}
	}

	/**
	 * The layout with its buttons bound; an update that replaces a widget's views keeps them only
	 * when it is built on these.
	 */
	private static RemoteViews createViews(Context context, int layoutID) {
		// All four PendingIntents share request code 0 but differ in action, so each button keeps
		// its own intent. FLAG_IMMUTABLE keeps later senders from altering them.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layoutID);

		PendingIntent pendingIntentToNextEventType = PendingIntent.getService(context, 0, new Intent(
				BrightSoundService.ACTION_LOG_WIDGET_NEXT_EVENT_TYPE).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.event_log_widget_next_type_button, pendingIntentToNextEventType);

		PendingIntent pendingIntentToPrevEventType = PendingIntent.getService(context, 0, new Intent(
				BrightSoundService.ACTION_LOG_WIDGET_PREV_EVENT_TYPE).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.event_log_widget_prev_type_button, pendingIntentToPrevEventType);

		PendingIntent pendingIntentToQuit = PendingIntent.getService(context, 0, new Intent(
				BrightSoundService.ACTION_QUIT).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.event_log_widget_quit_button, pendingIntentToQuit);
		
		PendingIntent pendingIntentToSaveLog = PendingIntent.getService(context, 0, new Intent(
				BrightSoundService.ACTION_LOG_WIDGET_SAVE_LOG).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.event_log_widget_save_button, pendingIntentToSaveLog);
		

		return updateViews;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The IDs the system passed are not used. Every instance of widgetClass is looked up and
		// redrawn.
		int[] widgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.widgetClass));
		updateWidgets(context, appWidgetManager, widgetIDs, this.layoutID);
	}

	/**
	 * Called from the service to redraw all widget instances: the buttons, the log text, type and
	 * title.
	 */
	public static void updateAllWidgets(BrightSoundService service, EventLog eventLog, EventType eventType) {
		Context applicationContext = service.getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext);

		// One entry per widget class and layout; only the event log widget is listed, and each
		// listed class is redrawn.
		List<Pair<Class<?>, Integer>> widgetsList = new ArrayList<Pair<Class<?>, Integer>>();
		widgetsList.add(new Pair<Class<?>, Integer>(BrightSoundEventLogWidget.class, R.layout.event_log_widget_layout));
		
		for (Pair<Class<?>, Integer> widgetInfo : widgetsList) {
			Integer layoutID = widgetInfo.getSecond();
			int[] widgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(service.getApplicationContext(), widgetInfo.getFirst()));
			
			for (int widgetID : widgetIDs) {
				// Starts from createViews so the replaced views keep their button bindings, then
				// sets the texts.
				RemoteViews updateViews = createViews(service, layoutID);
				updateViews.setTextViewText(R.id.event_log_widget_main_text_view, eventLog.toString(eventType, true));
				// A null type is labelled "Overview"; the same eventType also selects what
				// eventLog.toString renders.
				updateViews.setTextViewText(R.id.event_log_widget_type_text_view, "Type: " + (eventType == null ? "Overview" : "" + eventType));
				updateViews.setTextViewText(R.id.event_log_widget_title_text_view, BrightSoundUtil.getApplicationLabel() + " Event Log");
				appWidgetManager.updateAppWidget(widgetID, updateViews);
			}
		}
	}

}
