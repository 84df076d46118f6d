/*
 * Starts the app under Robolectric and checks that its string resource, package name and version
 * name come through from the built resources and the manifest.
 */
package de.renlezo.brightsound;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The resource apk that aapt builds and the manifest are what Robolectric loads as the app.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void theAppsResourcesAndManifestAreLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Bright Sound", app.getString(R.string.app_name));
        // Flags 0 ask only for the basic package info, which holds the name and the version.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("de.renlezo.brightsound", info.packageName);
        assertEquals("1.0", info.versionName);
    }
}
