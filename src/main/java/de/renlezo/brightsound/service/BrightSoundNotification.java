/*
 * Builds and posts the playback service's notifications: the main one, whose custom layout buttons
 * send action intents back to BrightSoundService, and an ongoing sleep-timer one. Both use the
 * "main" channel, which createNotificationChannel must register before posting on Android 8 and
 * later. The main notification either starts the service in the foreground or replaces the posted
 * one under the same id, depending on updateOnly. Sleep updates are synchronized and cancel the
 * old notification before posting a new one.
 */
package de.renlezo.brightsound.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.BrightSoundSharedData;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.bl.BrightSoundUtil.IconType;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;

public class BrightSoundNotification {

	public static final int MAIN_NOTIFICATION_ID = 1;
	public static final int SLEEP_NOTIFICATION_ID = 2;
	public static final int REMOTE_INFO_NOTIFICATION_ID = 3;
	/**
	 * Shared by both notifications; must match the id registered in createNotificationChannel or
	 * posting fails on Android 8 and later.
	 */
	static final String CHANNEL_ID = "main";
	
    /**
     * This will start the foreground service with startForeground() unless "updateOnly" is set to true.
     * Otherwise it will only change the old notification with {@link NotificationManager} 
     */
    public static void setNotificationAndForeground(Context context, Service contextService, String title, String artist, Integer numPlaylistItems, Integer playlistItemIndex, IconType iconType, AudioCollection audioCollection, Notification notification, boolean updateOnly) {
    	
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug(".");
        
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.playback_notification);
 
        //content intent
        Intent mainActivityIntent = createIntent(context, BrightSoundMainActivity.class);
        // The collection id is attached only when a collection is given; otherwise the activity
        // opens without it.
        if (audioCollection != null){
            mainActivityIntent.putExtra("", audioCollection.getId());
        }
        // The back stack is built from the activity's declared parents, so Back from the opened
        // activity leads to them rather than out of the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(contextService);
        stackBuilder.addParentStack(BrightSoundMainActivity.class);
        stackBuilder.addNextIntent(mainActivityIntent);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0, so a changed collection id reaches the activity; FLAG_IMMUTABLE is required from
        // Android 12 on.
        PendingIntent endPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        		.setSmallIcon(BrightSoundUtil.getNotificationApplicationIcon(iconType))
        		.setStyle(new NotificationCompat.DecoratedCustomViewStyle()) 
        		.setCustomContentView(views)
                .setContentIntent(endPendingIntent)
                .setColor(Color.BLACK)
        		.setColorized(true)
        		.setPriority(NotificationCompat.PRIORITY_HIGH)
                ;
        
        // Shows the current cover art when there is one, otherwise the plain app icon.
        if (BrightSoundSharedData.getCurrentCoverArt() != null){
        	views.setImageViewBitmap(R.id.imagenotileft, BrightSoundSharedData.getCurrentCoverArt());
        } else {
        	views.setImageViewResource(R.id.imagenotileft, BrightSoundUtil.getNotificationApplicationIcon(IconType.PLAIN));
        }
        String indexText = "";
        if (numPlaylistItems != null && playlistItemIndex != null){
        	// Added only when both numbers are given: index 3 of 12 shows as "Title (3/12)".
        	indexText = " (" + playlistItemIndex + "/" + numPlaylistItems + ")"; 
        }
    	views.setTextViewText(R.id.playback_notification_main_text, title + indexText);

        //close
    	PendingIntent closePendingIntent = PendingIntent.getService(context, 0, createIntent(contextService, BrightSoundService.ACTION_QUIT), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.playback_notification_close, closePendingIntent);
        //previous
    	PendingIntent previousPendingIntent = PendingIntent.getService(context, 0, createIntent(contextService, BrightSoundService.ACTION_PREV), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.playback_notification_previous, previousPendingIntent);
        //next
    	PendingIntent nextPendingIntent = PendingIntent.getService(context, 0, createIntent(contextService, BrightSoundService.ACTION_NEXT), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.playback_notification_next, nextPendingIntent);
        //seek -10sec
    	PendingIntent seekMinus10SecPendingIntent = PendingIntent.getService(context, 0, createIntent(contextService, BrightSoundService.ACTION_SEEK_MINUS_10_SECONDS), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.playback_notification_seek_minus_10s, seekMinus10SecPendingIntent);
        //seek +10sec
    	PendingIntent seekPlus10SecPendingIntent = PendingIntent.getService(context, 0, createIntent(contextService, BrightSoundService.ACTION_SEEK_PLUS_10_SECONDS), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.playback_notification_seek_plus_10s, seekPlus10SecPendingIntent);
        //play / pause
    	PendingIntent playOrPausePendingIntent = PendingIntent.getService(context, 0, createIntent(contextService, BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE), PendingIntent.FLAG_IMMUTABLE);    	
        views.setOnClickPendingIntent(R.id.playback_notification_play_or_pause, playOrPausePendingIntent);
    	// With the PLAY icon the button shows pause and sends an explicit pause, with PAUSE it
    	// shows play and sends play; any other icon type keeps the toggle action and the layout's
    	// default image.
    	if (iconType == IconType.PLAY){
	    	playOrPausePendingIntent = PendingIntent.getService(context, 0, createIntent(contextService, BrightSoundService.ACTION_PAUSE), PendingIntent.FLAG_IMMUTABLE);    	
	        views.setImageViewResource(R.id.playback_notification_play_or_pause, R.drawable.pause_transparent);
    	}else if (iconType == IconType.PAUSE){
	    	playOrPausePendingIntent = PendingIntent.getService(context, 0, createIntent(contextService, BrightSoundService.ACTION_PLAY), PendingIntent.FLAG_IMMUTABLE);    	
	        views.setImageViewResource(R.id.playback_notification_play_or_pause, R.drawable.play_transparent);
    	}
        // Re-registers the chosen intent, overriding the toggle set above.
        views.setOnClickPendingIntent(R.id.playback_notification_play_or_pause, playOrPausePendingIntent);


        //applying the notification (and starting the foreground service unless only updating)
    	Notification newNotification = builder.build();
    	// notify with the same id replaces the notification already shown by startForeground.
    	if (!updateOnly){
            contextService.startForeground(MAIN_NOTIFICATION_ID, newNotification);
    	}else{
	    	NotificationManager notificationManager = (NotificationManager)contextService.getSystemService(Context.NOTIFICATION_SERVICE);
	    	notificationManager.notify(MAIN_NOTIFICATION_ID, newNotification);
    	}
    	
    }

	/**
	 * Limiting the intent to this app's package keeps other apps from receiving the action.
	 */
	private static Intent createIntent(Context context, String action) {
		Intent result = new Intent(action);
    	result.setPackage(context.getPackageName());
		return result;
	}

	private static Intent createIntent(Context context, Class<?> destinationClass) {
		Intent result = new Intent(context, destinationClass);
    	result.setPackage(context.getPackageName());
		return result;
	}

	

	public static void updateMainNotification(Context context,
			String label, AudioCollection selectedCollection,
			Notification notification, NotificationManager notificationManager) {
	}

	/**
	 * Builds a service PendingIntent for an action limited to this package, with request code 0
	 * and FLAG_UPDATE_CURRENT, so repeated calls for the same action return the same intent.
	 */
	public static PendingIntent createServicePendingIntent(Context applicationContext, String action){
		Intent intent = new Intent(action).setPackage(applicationContext.getPackageName());
		PendingIntent result = PendingIntent.getService(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return result;
	}

	/**
	 * Synchronized on the class so two updates cannot interleave the cancel and the post; returns
	 * null when the notification is hidden, which the caller can pass back as the old notification
	 * next time.
	 */
	public synchronized static Notification updateSleepNotification(Context context, Notification oldSleepNotification, boolean newShowNotification,
			String newRemainingTime, NotificationManager notificationManager) {
		if (oldSleepNotification != null){
			// Cancels only when the caller says one is shown; the lookup is by id, not by the
			// passed object.
			notificationManager.cancel(SLEEP_NOTIFICATION_ID);
		}
		Notification result = null;
		if (newShowNotification){

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, BrightSoundMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
	        builder.setSmallIcon(R.drawable.sleep);
	        builder.setContentIntent(contentIntent);
	        builder.setContentText(newRemainingTime);
	        builder.setContentTitle("Bright Sound");
	        builder.setTicker(newRemainingTime);
	        // Ongoing, so the user cannot swipe the timer away while it runs.
	        builder.setOngoing(true);
	        result = builder.build();
	        notificationManager.notify(SLEEP_NOTIFICATION_ID, result);
		}
		return result;
	}

	public static void createNotificationChannel(Context context) {
		// Channels exist only from Android 8; on older versions this does nothing. Creating a
		// channel that already exists keeps the user's settings for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Main", importance);
			channel.setDescription(context.getString(R.string.channel_description));
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
	

}
