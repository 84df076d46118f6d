/*
 * Lazily wraps one TextToSpeech engine. sayText creates the engine on first use, then cuts off any
 * ongoing speech and speaks the new text. release shuts the engine down and clears the flag, so
 * the next sayText builds a new engine.
 */
package de.renlezo.brightsound.ui;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;

import java.util.Locale;

public class SpeakUtil {
	/**
	 * Prevents a second engine from being created until release resets it.
	 */
	private boolean initDone = false;
	private TextToSpeech textToSpeech;
	
	private float speechRate = 1.2f;
	private float speechPitch = 1.0f;

	public void initIfNecessary(Context context) {
		if (initDone) return;
		
		// Engine start-up is asynchronous: the US English locale is applied in the callback once
		// the engine reports back, while pitch and rate are set right away.
		textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				if (BuildConfig.DEBUG) EasyAndroidLogger.debug("text to speech init done");
				textToSpeech.setLanguage(new Locale("en", "US"));
			}
		});
		textToSpeech.setPitch(speechPitch);
		textToSpeech.setSpeechRate(speechRate);
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("init done");
		initDone = true;
	}

	public void sayText(Context context, String text) {
		initIfNecessary(context);
		// Null or empty text still triggers initialization, but nothing is spoken.
		if (text == null) return;
		if (text.length() == 0) return;
		//stop last text
		textToSpeech.stop();
		textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
	}
	
	public void release() {
		if (!initDone) return;
		try {
			textToSpeech.shutdown();
			initDone = false;
		} catch (Throwable e) {
		}
	}
}
