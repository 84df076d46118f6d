package de.renlezo.brightsound.bl;

import android.content.Context;
import android.util.Log;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.model.ApplicationModel;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class BrightSoundTopExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	//this is a copy of the default handler
	private Thread.UncaughtExceptionHandler defaultUEH;

	/**
	 * It is possible to set detailed information about the current code at any place. This information is appended to the log file in case of an uncaught exception
	 */
	public static String codePosition = "";

	/**
	 * Installs this handler process-wide. Without the instanceof check a second call would chain a
	 * new instance onto the old one, and each crash would be logged twice.
	 */
	public static void setAsDefaultExceptionHandler() {
		Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		if(defaultUncaughtExceptionHandler != null){
			if(defaultUncaughtExceptionHandler instanceof BrightSoundTopExceptionHandler){
				//already set
				if (BuildConfig.DEBUG) EasyAndroidLogger.debug("BrightSoundTopExceptionHandler has already been set as the default exception handler");
				return;
			}
		}

		Thread.setDefaultUncaughtExceptionHandler(new BrightSoundTopExceptionHandler());
	}

	/**
	 * Private so only setAsDefaultExceptionHandler creates instances. It captures whichever
	 * handler is the default at that moment.
	 */
	private BrightSoundTopExceptionHandler(){
		// we should store the current default UEH, which in most cases will be the android one
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler() ; 
    }
    
	/*
	 * if any Thread has not handled an exception the custom
	 * UEH will execute its uncaughtException method
	 */
	@Override
	public void uncaughtException(Thread t, Throwable ex) {
		// Every Throwable is caught so that a failure while logging still reaches the call to the
		// previous handler below.
		try {
			String stacktrace =
				EasyUtil.repeat("#", 80) + "\n" +
				"Uncaugt Exception. " + new Date() + "\n" +
				"codePosition = >>" + codePosition + "<<\n" +
				EasyAndroidUtil.toStringAndroidBugfix(ex) + "\n" +
				EasyUtil.repeat("#", 80) + "\n";

			Context context = ApplicationModel.getApplicationContext();
			if(context != null){
				File baseFile = BrightSoundUtil.getApplicationDir(context);
				File logFile = new File(baseFile, "UncaughtException.log");
				// Opens in append mode, so each crash adds a block to the same log file.
				FileOutputStream outputStream = new FileOutputStream(logFile, true);
				outputStream.write(stacktrace.getBytes());
				outputStream.close();
			} else {
				Log.e("BrightSound", "No context");
			}
		} catch (Throwable e) {
			Log.e("BrightSound", "Could not write error log", e);
		}

		//call original handler
		if(defaultUEH != null){
			// Passing the exception on keeps the platform's normal crash handling after logging.
			defaultUEH.uncaughtException(t, ex);
		}
	}
}
