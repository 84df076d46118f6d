/*
 * Static Android helpers. They read and write the clipboard, build SimpleDateFormat patterns from
 * the device's date and time settings, copy raw resources to files or memory, save bitmaps, and
 * launch intents for mail, the browser, the home screen and activity restarts. Others render
 * exceptions, intents, key events, rectangles, pairs and colors as readable text. The helpers are
 * mostly independent: getDateAndTimeFormatString joins the date and time patterns, and
 * toStringAndroidBugfix falls back to singleExceptionToString for each cause. Methods that use
 * streams close them in finally and wrap failures in a checked Exception carrying context.
 */
package de.renlezo.generalclasses.android.bl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Pair;
import android.view.KeyEvent;

import de.renlezo.generalclasses.bl.DataConversion;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

public class EasyAndroidUtil {
	
	@SuppressWarnings("deprecation")
	public static void copyTextToClipboard(Context context, String text){
        // Uses the deprecated android.text.ClipboardManager and casts the system service to that
        // type.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
	}
	
	@SuppressWarnings("deprecation")
	public static String getTextFromClipboard(Context context){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
        CharSequence c = clipboard.getText();
        // Returns null when the clipboard holds no text; otherwise the CharSequence is turned into
        // a String.
        if (c == null){
        	return null;
        } else {
        	return c + "";
        }
	}

	/**
	 * Removes every ASCII digit with ten replace passes, so "12-34" becomes "-".
	 */
	private static String removeNumbers(String text){
		for(char c = '0'; c <= '9'; c++){
			text = text.replace(""+c, "");
		}
		return text;
	}
	
	/**
	 * Get the string used in SimpleDateFormat for Android. 
	 * E.g. returns "dd.MM.yyyy" or "MM/dd/yyyy", depending on the device settings.
	 */
	public static String getDateFormatString(Context context){
		
		// Formats the current date in the device's short format and strips the digits, leaving
		// only separators and any other characters.
		String date = android.text.format.DateFormat.getDateFormat(context).format(new Date());
		date = removeNumbers(date);
		// Defaults to '-' when no known separator is found. The checks run in order, so '-' wins
		// if several appear.
		char dateSeparatorChar = '-';
		if (date.contains("-")){
			dateSeparatorChar = '-';
		} else if (date.contains(".")){
			dateSeparatorChar = '.';
		} else if (date.contains("/")){
			dateSeparatorChar = '/';
		}
		String result = "";
		// The device gives the field order. For example, order d, M, y with '.' yields
		// "dd.MM.yyyy"; the year is always four digits.
		for (char c : android.text.format.DateFormat.getDateFormatOrder(context)){
			if (result.length() > 0){
				result += dateSeparatorChar;
			}
			if (c == 'M'){
				result += "MM";
			}
			if (c == 'd'){
				result += "dd";
			}
			if (c == 'y'){
				result += "yyyy";
			}
		}
		return result;
			
	}

	/**
	 * Get the string used in SimpleDateFormat for Android. 
	 * e.g.: "HH:mm:ss:SS"
	 */
	public static String getTimeFormatString(Context context, boolean includingSeconds, boolean includingMilliseconds){
		String pattern = null;
		
		String amPm = "";
		if (android.text.format.DateFormat.is24HourFormat(context)){
			pattern = "HH:mm";
		} else {
			// In 12-hour mode "hh" is used and the AM/PM marker goes last, e.g. "hh:mm:ss a" with
			// seconds.
			amPm = " a";
			pattern = "hh:mm";
		}
		if (includingSeconds){
			pattern += ":ss";
		}
		if (includingMilliseconds){
			// In SimpleDateFormat "S" is milliseconds; "SS" pads the value to at least two digits.
			pattern += ":SS";
		}
		return pattern + amPm;
	}
	
	/**
	 * Get the string used in SimpleDateFormat for Android. 
	 * e.g.: "dd-MM-yyyy hh:mm:ss:SS a"
	 */
	public static String getDateAndTimeFormatString(Context context, boolean includingSeconds, boolean includingMilliseconds){
		return getDateFormatString(context) + " " + getTimeFormatString(context, includingSeconds, includingMilliseconds);
	}
	
	public static void saveImageAsPNG(Bitmap srcToBeSaved, File file) throws Exception {
		// Uses quality 90, which Bitmap.compress ignores for lossless PNG.
		saveImageAsPNG(srcToBeSaved, file, 90);
	}
	
	public static void saveImageAsPNG(Bitmap bitmap, File destination, int quality) throws Exception {
		if (bitmap == null){
			throw new Exception("parameter bitmap is null");
		}
		if (destination == null){
			throw new Exception("parameter destination is null");
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(destination);
			bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
		} catch (Exception e) {
			// Any failure is rethrown with the destination path attached.
			throw new Exception("Could not save bitmap to destination '" + destination.getAbsolutePath() + "'", e);
		} finally {
			if (out != null){
				out.close();
			}
		}
	}
	
	public static void saveResourceAsFile(Resources resources, int resourceId, File destinationFile) throws Exception {
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			// Copies in 1 KB chunks until read() returns -1 at the end of the stream.
			inputStream = resources.openRawResource(resourceId);
			fileOutputStream = new FileOutputStream(destinationFile);
	        byte buf[]=new byte[1024];
	        int len;
	        while((len=inputStream.read(buf))!=-1){
	        	fileOutputStream.write(buf, 0, len);
	        }
		} catch (Exception e) {
			throw new Exception("Error writing resource with ID " + resourceId + " to file '" + destinationFile.getAbsolutePath() + "'", e);
		} finally {
			if (inputStream != null){
				inputStream.close();
			}
			if (fileOutputStream != null){
				fileOutputStream.close();
			}
		}
	}
	
	/**
	 * Loads the whole resource into memory. Closing a ByteArrayOutputStream has no effect, so
	 * toByteArray() still works afterwards.
	 */
	public static byte[] getResourceAsByteArray(Resources resources, int resourceId) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		InputStream inputStream = null;
		try {
			inputStream = resources.openRawResource(resourceId);
	        byte buf[]=new byte[1024];
	        int len;
	        while((len=inputStream.read(buf))!=-1){
	        	byteArrayOutputStream.write(buf, 0, len);
	        }
		} catch (Exception e) {
			throw new Exception("Error reading resource with ID " + resourceId, e);
		} finally {
			if (inputStream != null){
				inputStream.close();
			}
			byteArrayOutputStream.close();
		}
		
		byte[] result = byteArrayOutputStream.toByteArray();
		
		return result;
	}
	
	public static String getResourceAsString(Resources resources, int resourceId) throws Exception {
		byte[] resourceAsByteArray = getResourceAsByteArray(resources, resourceId);
		// Decodes with the platform default charset, which is UTF-8 on Android.
		String result = new String(resourceAsByteArray);
		return result;
	}
	
	public static void sendEMail(Context context, String emailAddressTo, String subject, String textToSend) throws Exception {
		sendEMail(context, emailAddressTo, subject, textToSend, null);
	}
	
	public static void sendEMail(Context context, String emailAddressTo, String subject, String textToSend, File filePathToAttachedEMail) throws Exception {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		// The "message/rfc822" type makes the chooser offer mail apps. A null address gives an
		// empty recipient array.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddressTo != null ? new String[]{emailAddressTo} : new String[]{});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
		
		Uri uri = null;
		if (filePathToAttachedEMail != null){
			uri = Uri.fromFile(filePathToAttachedEMail);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}

		try {
			context.startActivity(Intent.createChooser(emailIntent, "Send mail..."+" ("+emailAddressTo+")"));
		} catch (ActivityNotFoundException ex) {
            throw new Exception("There are no email clients installed.", ex);
		}
	}
	
	public static void writeResourceToFile(Context context, int idOfResource, File destinationFile) throws Exception {
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			// Works like saveResourceAsFile, but takes the resources from the context.
			inputStream = context.getResources().openRawResource(idOfResource);
			fileOutputStream = new FileOutputStream(destinationFile);
	        byte buf[]=new byte[1024];
	        int len;
	        while((len=inputStream.read(buf))!=-1){
	        	fileOutputStream.write(buf, 0, len);
	        }
		} catch (Exception e) {
			throw new Exception("Could not write resource ID " + idOfResource + ", to file '" + destinationFile.getAbsolutePath() + "'", e);
		} finally {
			if (inputStream != null){
				inputStream.close();
			}
			if (fileOutputStream != null){
				fileOutputStream.close();
			}
		}
	}

	public static void restartActivity(Activity activity){
        Intent intent = activity.getIntent();
        // Disabling transitions before and after finish(), plus the NO_ANIMATION flag, makes the
        // restart look instant. Reusing the original intent keeps its extras.
        activity.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
	}
	
	/**
	 * Renders one throwable: its toString, its message (the localized message, or the plain one
	 * when that is empty), then one "file:method:line" line per frame. Null gives null.
	 */
	private static String singleExceptionToString(Throwable exception){
		if (exception == null)
			return null;
		StringBuilder result = new StringBuilder();
		String message = exception.getLocalizedMessage();
		if (message == null || message.length() == 0)
			message = exception.getMessage();
		result.append("'" + exception + "':'" + message + "'");
		for (StackTraceElement traceElem : exception.getStackTrace()){
			result.append("\n   at " + traceElem.getFileName() + ":" + traceElem.getMethodName() + ":" + traceElem.getLineNumber());
		}
		return result.toString();
	}
	
	/**
	 * if EasyUtil.toString(tInput) is empty then print each exception of the cause chain: toString: message, stacktrace, next message, ...
	 */
	public static String toStringAndroidBugfix(Throwable tInput){
		try {
			if (tInput == null)
				return "null";
			String result = EasyUtil.toString(tInput);
			if (result.length() == 0){
				Throwable t = tInput;
				StringBuilder resultBuilder = new StringBuilder();
				// Walks getCause() and puts "Caused by:" between entries.
				while(t != null){
					if (resultBuilder.length() > 0){
						resultBuilder.append("\nCaused by:\n");
					}
					resultBuilder.append(singleExceptionToString(t));
					t = t.getCause();
				}
				if (resultBuilder.length() > 0){
					result = resultBuilder.toString();
				}
			}
			return result;
		} catch (Throwable t) {
			return ""+t;
		}
	}
	
	/**
	 * Multi-line dump of action, categories, data paths, component and every extra as key ->
	 * value.
	 */
	public static String toString(Intent intent){
		if (intent == null)
			return "null";
		StringBuilder result = new StringBuilder();
		result.append(" - action = " + EasyUtil.quote(intent.getAction()));
		result.append("\n - categories: " + EasyUtil.toString(intent.getCategories(), "\n    - '", "'", ""));
		result.append("\n - data: ");
		Uri uri = intent.getData();
		if (uri == null)
			result.append("null");
		else
			result.append(" path = '" + uri.getPath() + "', encodedPath = '" + uri.getEncodedPath() + "'");
		ComponentName component = intent.getComponent();
		result.append("\n - component:");
		if (component == null)
			result.append("null");
		else
			result.append("'" + component.flattenToString() + "'");
		
		Bundle extras = intent.getExtras();
		result.append("\n - extras: ");
		if (extras == null)
			result.append("null");
		else
			for (String key : extras.keySet()){
				result.append("\n    - '" + key + "' -> '" + extras.get(key) + "'");
			}
		return result.toString();
	}
	
	public static void openURLInBrowser(Context context, String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(browserIntent);
	}

	/**
	 * Shows the four bytes of the value as bit strings, each in brackets, in the order
	 * DataConversion returns them.
	 */
	private static String toBitsString(int nValue) {
		StringBuilder result = new StringBuilder("");
		byte[] array = DataConversion.convertTo4ByteArray(nValue);
		for (byte byteVal : array){
			result.append("[" + DataConversion.convertToBitsString(byteVal) + "]");
		}
		return result.toString();
	}
	
	public static String toString(KeyEvent e){
		if (e == null)
			return "null";
		int action = e.getAction();
		StringBuilder result = new StringBuilder("KeyEvent{");
		result.append("action=");
		// Actions other than down, up and multiple are printed with their raw number.
		if (action == KeyEvent.ACTION_DOWN)
			result.append("down");
		else if (action == KeyEvent.ACTION_UP)
			result.append("up");
		else if (action == KeyEvent.ACTION_MULTIPLE)
			result.append("multiple");
		else
			result.append("unknownID:" + action);
		result.append( ", displayLabel= '" + e.getDisplayLabel() + "'");
		result.append( ", characters = >>" + e.getCharacters() + "<<");
		// Flags and meta state are shown both as an int and as bits, so individual flags can be
		// read off.
		result.append( ", flags= int:" + e.getFlags() + ";bits:" + toBitsString(e.getFlags()));
		result.append( ", keyCode= " + e.getKeyCode());
		result.append( ", metaState= int:" + e.getMetaState() + ";bits:" + toBitsString(e.getMetaState()));
		result.append( ", scanCode= " + e.getScanCode());
		result.append( ", unicodeChar= " + e.getUnicodeChar());
		result.append( ", shift= " + e.isShiftPressed());
		result.append( ", alt= " + e.isAltPressed());
		result.append( ", sym= " + e.isSymPressed());
		
		result.append( ", deviceID = " + e.getDeviceId());
		result.append( ", downTime= '" + e.getDownTime() + "'");
		result.append( ", eventTime= '" + e.getEventTime() + "'");
		result.append( ", repeatCount= " + e.getRepeatCount());
		result.append( ", canceled= " + e.isCanceled());
		result.append( ", longPress= " + e.isLongPress());
		result.append( ", printingKey= " + e.isPrintingKey());
		result.append( ", system= " + e.isSystem());
		result.append( ", tracking= " + e.isTracking());
		result.append( "}");
		return result.toString();
	}
	
	public static String toString(RectF rect){
		if (rect == null)
			return "null";
		return "RectF" + "{" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom + "}";
	}
	
	
	public static void goToHomeScreen(Context context){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK is required when starting an activity from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static <X,Y> String toString(Pair<X,Y> p){
		if (p == null)
			return "Pair" + "{" + null + "}";
		return "Pair" + "{" + p.first + ", " + p.second + "}";
	}
	
	public static String colorToString(Integer color){
		if (color == null)
			return "null";
		
		// Splits the ARGB int into 0–255 parts; 0xFF00FF00 becomes "[a=255,r=0,g=255,b=0]".
		String alpha = "" + Color.alpha(color);
		String red = "" + Color.red(color);
		String green = "" + Color.green(color);
		String blue = "" + Color.blue(color);

		return "["+"a="+alpha+",r="+red+",g="+green+",b="+blue+"]";
	}
	
}
