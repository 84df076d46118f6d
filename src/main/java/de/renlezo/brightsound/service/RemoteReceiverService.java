/*
 * Runs as a started Android service that switches a RemoteReceiver network listener on and off in
 * response to "start" and "stop" intent extras, and answers the text commands that listener
 * forwards. onStartCommand reads the command and port from the intent bundle. Start creates one
 * RemoteReceiver whose listener routes commands to processReceivedCommand, sets the shared
 * remote-active flag and posts an ongoing notification whose action sends "stop" back to this
 * service. Commands are either forwarded as action intents to BrightSoundService or answered from
 * BrightSoundSharedData and the database, with replies beginning "OK." or "Error:". Stopping
 * removes the notification, cancels the receiver and clears the flag.
 */
package de.renlezo.brightsound.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.BrightSoundSharedData;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItem;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;
import de.renlezo.generalclasses.bl.EasyXMLNode;

import java.net.SocketException;
import java.util.List;

public class RemoteReceiverService extends Service {

	/**
	 * Database access created on the first start command; removePlaylistItem and getPlaylist
	 * depend on it, so they rely on onStartCommand having run first.
	 */
	private BrightSoundDA da;
	/**
	 * Assigned by startListeningActionPerformed; while it is non-null, further start commands do
	 * nothing.
	 */
	private RemoteReceiver remoteReceiver = null;
	
	/**
	 * Extra keys and values read by onStartCommand; the notification's stop action reuses the same
	 * key and value to reach this service again.
	 */
	public static final String PARAM_NAME_SERVICE_COMMAND = "command";
	public static final String PARAM_NAME_PORT = "port";
	public static final String SERVICE_COMMAND_VALUE_START = "start";
	public static final String SERVICE_COMMAND_VALUE_STOP = "stop";

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		// If the database cannot be opened, the error is reported and stopSelf is requested, but
		// the intent is still handled below.
		try {
			if (this.da == null){
				this.da = new BrightSoundDA(this);
			}
			
		} catch (Exception e) {
			BrightSoundUtil.handleError(this, e, null);
			stopSelf();
		}
		
		// A null intent, as delivered on a sticky restart, or missing extras leave the receiver
		// state unchanged.
		if (intent == null){
			return START_STICKY;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null){
			return START_STICKY;
		}
		
		Object serviceCommand = bundle.get(PARAM_NAME_SERVICE_COMMAND);
		if (serviceCommand == null){
			return START_STICKY;
		}
		
		// The raw extra object is compared, so only a String equal to "start" or "stop" matches;
		// any other value is ignored.
		if (SERVICE_COMMAND_VALUE_START.equals(serviceCommand)){
			// If the port extra is missing, "" + null gives "null", parsing fails, the error is
			// reported, and listening still starts with port 0.
			int port = 0;
			try {
				port = Integer.parseInt("" + bundle.get(PARAM_NAME_PORT));
			} catch (Exception e) {
				BrightSoundUtil.handleError(RemoteReceiverService.this, e, null, false);
			}
			
			startListeningActionPerformed(port);
		} else {
			if (SERVICE_COMMAND_VALUE_STOP.equals(serviceCommand)){
				stopListeningActionPerformed();
			}
			
			
		}
			
		return START_STICKY;
	}

	/**
	 * Only the first start takes effect; a later start with a different port is ignored, and the
	 * notification keeps showing the first port.
	 */
	private void startListeningActionPerformed(int port) {
		if (remoteReceiver != null) return;
		
		remoteReceiver = new RemoteReceiver(port, createListener());
		remoteReceiver.start();
		BrightSoundSharedData.setRemoteReceiverActive(true);
		
		EasyAndroidGUIUtil.toast(RemoteReceiverService.this, "Bright Sound Remote Control started", 3000);
	
		showNotification(port);
		
	}
	
	/**
	 * Uses the same notification ID as showNotification, so the ongoing remote-control
	 * notification is the one removed.
	 */
	private void hideNotification() {
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(BrightSoundNotification.REMOTE_INFO_NOTIFICATION_ID);
	}

	/**
	 * Builds an ongoing notification that shows the device IP address and port. Tapping it opens
	 * BrightSoundMainActivity with its parent stack, and its action button sends the stop command
	 * to this service.
	 */
	private void showNotification(int port) {
		int notificationID = BrightSoundNotification.REMOTE_INFO_NOTIFICATION_ID;
		
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
				
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BrightSoundNotification.CHANNEL_ID);
		
		int iconResourceID = R.drawable.icon_remote_control;
		builder.setSmallIcon(iconResourceID);
				
		builder.setContentText("IP-Address: "  + BrightSoundUtil.getIPAddress(true) + ", port: " + port);
		
		// The large icon is optional: if loading fails, the notification is still shown, and the
		// failure is only logged in debug builds.
		try{
			builder.setLargeIcon(EasyAndroidGUIUtil.loadImage(getResources(), R.drawable.icon_remote_control));
		} catch(Exception e){
			if (BuildConfig.DEBUG){
				EasyAndroidLogger.debug("Warning: Could not load image: " + EasyAndroidUtil.toStringAndroidBugfix(e));
			}
		}
		
		// Intent for tapping on the notification
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(BrightSoundMainActivity.class);
		Intent resultPendingNotifyItent = createIntent(this, BrightSoundMainActivity.class);
		stackBuilder.addNextIntent(resultPendingNotifyItent);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
		// keeping the old ones.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);

		builder.setContentTitle("Bright Sound Remote Control");
		
		builder.setOngoing(true);
		
		//add action "remove"
		Intent removeIntent = createIntent(this, RemoteReceiverService.class);
		removeIntent.putExtra(PARAM_NAME_SERVICE_COMMAND, SERVICE_COMMAND_VALUE_STOP);
		// The stop action targets this service explicitly, so tapping it arrives in onStartCommand
		// with the "stop" extra.
		PendingIntent removePendingIntent = PendingIntent.getService(this, 0, removeIntent, PendingIntent.FLAG_IMMUTABLE);
		builder.addAction(R.drawable.quit, "Stop Remote Control", removePendingIntent);
		
		notificationManager.notify(notificationID, builder.build());
		
	}
	
	/**
	 * Builds an intent for a specific component, limited to this app's package; the String
	 * overload further down builds action-based intents the same way.
	 */
	private Intent createIntent(Context context, Class<?> intentClass){
		Intent ret = new Intent(context, intentClass);
		ret.setPackage(context.getPackageName());
		return ret;
	}
	
	/**
	 * The RemoteReceiver reaches this service only through this listener. Commands go to
	 * processReceivedCommand, and socket errors are wrapped in a new Exception before being
	 * reported.
	 */
	private RemoteReceiverListener createListener(){
		return new RemoteReceiverListener(){

			@Override
			public void log(String logText) {
				if (BuildConfig.DEBUG){
					EasyAndroidLogger.debug("log>" + logText);
				}
				
			}

			@Override
			public void failed(Exception e) {
				BrightSoundUtil.handleError(RemoteReceiverService.this, e, null);
			}

			@Override
			public String processCommand(String command, List<String> parameters) {
				return processReceivedCommand(command, parameters);
			}

			@Override
			public void socketExceptionOccured(SocketException e) {
				BrightSoundUtil.handleError(RemoteReceiverService.this, new Exception("socketException", e), null);
			}
			
		};
	}
	
	/**
	 * When no receiver was started, only stopSelf runs; otherwise the notification is removed, the
	 * receiver is cancelled and the shared flag is cleared before the service stops.
	 */
	private void stopListeningActionPerformed() {
		if (remoteReceiver != null){
			hideNotification();
			
			remoteReceiver.cancel();
			BrightSoundSharedData.setRemoteReceiverActive(false);
			
			EasyAndroidGUIUtil.toast(RemoteReceiverService.this, "Bright Sound Remote Control stopped", 3000);
		}
		
		stopSelf();
	}
	
	/**
	 * Returns the reply for the listener. Accepted actions get "OK.", queries get "OK." followed
	 * by data, unmatched names get "Unknown command: >name<", and a throwing handler gets "Error:"
	 * plus the exception text. A null command is rejected before any toast.
	 */
	private String processReceivedCommand(String command, List<String> parameters) {
		if (BuildConfig.DEBUG){
			EasyAndroidLogger.debug("command = >>" + command + "<<");
		}
		if (command == null){
			return "Error: Command may not be null";
		}
		
		EasyAndroidGUIUtil.toast(RemoteReceiverService.this, "Bright Sound Remote Control: Command: " + command, 3000);
		try {
			// Command names include the "v001:" prefix and must match exactly, case included.
			if ("v001:testConnection".equals(command)){
				EasyAndroidGUIUtil.toast(RemoteReceiverService.this, "Bright Sound Remote Control: Connection working", 3000);
			} else if ("v001:play".equals(command)){
				// Playback commands only send an action intent to BrightSoundService and reply
				// "OK." without waiting for it to act.
				startService(createIntent(this, BrightSoundService.ACTION_PLAY));
			} else if ("v001:pause".equals(command)){
				startService(createIntent(this, BrightSoundService.ACTION_PAUSE));
			} else if ("v001:next".equals(command)){
				startService(createIntent(this, BrightSoundService.ACTION_NEXT));
			} else if ("v001:previous".equals(command)){
				startService(createIntent(this, BrightSoundService.ACTION_PREV));
			} else if ("v001:getVersion".equals(command)){
				return "OK.1";
			
			} else if ("v001:volumeUp".equals(command)){
				changeVolume(+1);
			} else if ("v001:volumeDown".equals(command)){
				changeVolume(-1);
			} else if ("v001:getTitleInfo".equals(command)){
				return getTitleInfo();
			} else if ("v001:getCurrentPlaylistItemIndex".equals(command)){
				return getCurrentPlaylistItemIndex();
			} else if ("v001:playItemWithIndex".equals(command)){
				playItemWithIndex(parameters);
			} else if ("v001:removePlaylistItem".equals(command)){
				removePlaylistItem(parameters);
			} else if ("v001:getPlaylist".equals(command)){
				return getPlaylist();
			}else {
				return "Unknown command: >" + command + "<";
			}
			
			return "OK.";
		} catch (Throwable e) {
			return "Error:" + EasyAndroidUtil.toStringAndroidBugfix(e);
		}
		
	}

	/**
	 * Replies with the shared index appended, e.g. "OK.3".
	 */
	private String getCurrentPlaylistItemIndex() {
		return "OK." + BrightSoundSharedData.getCurrentPlaylistItemIndex();
	}

	/**
	 * Needs exactly one integer parameter: ["2"] selects index 2, while ["a"] or two parameters
	 * throw and become an "Error:" reply.
	 */
	private void playItemWithIndex(List<String> parameters) throws Exception {
		if (parameters.size() != 1){
			throw new Exception("Expected 1 parameter, but received: " + parameters.size());
		} 
		int newIndex = 0;
		try{
			newIndex = Integer.parseInt(parameters.get(0));
		} catch (Exception e){
			throw new Exception("Parameter is not an integer: '" + parameters.get(0) + "'");
		}

		Intent setItemIntent = new Intent(BrightSoundService.ACTION_SET_ITEM_INDEX).setPackage(getPackageName());
		// The current collection ID is sent as a String extra, and the index as an int extra under
		// "itemIndex".
		setItemIntent.putExtra("", "" + BrightSoundSharedData.getCurrentAudioCollectionID());
		setItemIntent.putExtra("itemIndex", newIndex);
		setItemIntent.setPackage(this.getPackageName());
		startService(setItemIntent);
	}

	/**
	 * Same one-integer parameter rule as playItemWithIndex. Loads and initialises the current
	 * collection, removes the item through the database access, asks BrightSoundService to
	 * refresh, then flags the activity to reload its collection.
	 */
	private void removePlaylistItem(List<String> parameters) throws Exception {
		if (parameters.size() != 1){
			throw new Exception("Expected 1 parameter, but received: " + parameters.size());
		} 
		int removeIndex = 0;
		try{
			removeIndex = Integer.parseInt(parameters.get(0));
		} catch (Exception e){
			throw new Exception("Parameter is not an integer: '" + parameters.get(0) + "'");
		}
		
		AudioCollection audioCollection = da.getAudioCollection(BrightSoundSharedData.getCurrentAudioCollectionID());
		audioCollection.init(this, da);
		
		audioCollection.removeItem(removeIndex, da);
		
		startService(createIntent(this, BrightSoundService.ACTION_REFRESH));
		BrightSoundSharedData.setActivityAudioCollectionUpdateNeeded(true);
	}

	private Intent createIntent(Context context, String actionName){
		Intent ret = new Intent(actionName);
		ret.setPackage(context.getPackageName());
		return ret;
	}
	
	/**
	 * Replies with "OK." followed by XML that has one PlaylistItem node per item. Null artist,
	 * title or path values are left out instead of being written empty.
	 */
	private String getPlaylist() throws Exception {
		EasyXMLNode rootNode = new EasyXMLNode("Playlist");
		AudioCollection audioCollection = da.getAudioCollection(BrightSoundSharedData.getCurrentAudioCollectionID());
		audioCollection.init(this, da);
		
		for (InternalPlaylistAudioItem item : audioCollection.getItems().getInternalPlaylistAudioItems()){
			EasyXMLNode playlistItemNode = rootNode.addNode("PlaylistItem");
			if (item.getArtistName() != null){
				playlistItemNode.setAttribute("artist", item.getArtistName());
			}
			if (item.getTitleName() != null){
				playlistItemNode.setAttribute("title", item.getTitleName());
			}
			if (item.getPath() != null){
				playlistItemNode.setAttribute("path", item.getPath());
			}
		}
		
		return "OK." + rootNode.createString();
	}

	/**
	 * Same format for the track held in BrightSoundSharedData: a TitleInfo root whose attributes
	 * are present only when non-null.
	 */
	private String getTitleInfo() throws Exception {
		EasyXMLNode rootNode = new EasyXMLNode("TitleInfo");
		if (BrightSoundSharedData.getCurrentArtist() != null){
			rootNode.setAttribute("artist", BrightSoundSharedData.getCurrentArtist());
		}
		if (BrightSoundSharedData.getCurrentTitle() != null){
			rootNode.setAttribute("title", BrightSoundSharedData.getCurrentTitle());
		}
		if (BrightSoundSharedData.getCurrentPath() != null){
			rootNode.setAttribute("path", BrightSoundSharedData.getCurrentPath());
		}
		
		return "OK." + rootNode.createString();
	}

	/**
	 * Moves the music stream volume by one step and clamps it to 0..max; e.g. with max 15 and
	 * current 15, +1 gives 16, which is cut to 15. Flag 0 shows no system volume UI. Errors are
	 * reported here and not rethrown, so the command still replies "OK.".
	 */
	private void changeVolume(int difference) {
		try{
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + difference;
			if (volume < 0 ){
				volume = 0;
			}
			if (volume > maxVolume){
				volume = maxVolume;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		} catch(Exception e){
			BrightSoundUtil.handleError(this, e, null, true);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		stopListeningActionPerformed();
	}


	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}
}
