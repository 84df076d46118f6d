/*
 * Contract for one download job: report the source, accept cancellation, and run the download.
 */
package de.renlezo.brightsound.bl.bufferedmedia;

import android.net.Uri;

public interface FileBufferer {
    Uri getCurrentlyProcessedUri();
    void cancel();
    //returns true if it was cancelled
    boolean buffer()  throws Exception;
}
