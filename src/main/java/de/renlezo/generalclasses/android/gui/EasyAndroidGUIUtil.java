package de.renlezo.generalclasses.android.gui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Helpers for the user interface: messages, dialogs, sizes and images.
 */
public class EasyAndroidGUIUtil {

    /**
     * Shows the text for about the given time; may be called from any thread.
     */
    public static void toast(final Context context, final String text, final int millis) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
