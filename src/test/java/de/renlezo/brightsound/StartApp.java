/*
 * Opens the main activity through the full launch sequence and runs the main looper, so queued
 * work and dialogs appear. It then writes the window's decor view, and the latest dialog if it is
 * still showing, as PNG files. NATIVE graphics mode makes drawing produce real pixels, and the
 * qualifiers fix the screen at 411 by 731 dp at xxhdpi.
 */
package de.renlezo.brightsound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import de.renlezo.brightsound.stubs.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: launches BrightSoundMainActivity under Robolectric as Android does (create,
 * start, resume, visible), with the stand-in media library of stubs/, and saves PNGs of its
 * window, and of a dialog that it shows, under target/. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // MediaStoreStub is registered under the authority media before the activity is built, so
        // media queries made during start go to it.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        BrightSoundMainActivity activity = Robolectric.buildActivity(BrightSoundMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(activity.getWindow().getDecorView(), "start.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), "start-dialog.png");
        }
    }

    private static void save(View view, String name) throws Exception {
        // A view that was never laid out, as a dialog's may be, is measured within 1080 by 1920
        // pixels and laid out at its measured size; a bitmap of width 0 cannot be created.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The name is relative to the working directory, and the target folder must already exist
        // there.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the window as " + file.getAbsolutePath());
    }
}
