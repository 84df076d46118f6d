/*
 * Binds the shared 4x2 widget behaviour to the gray 4x2 layout and this provider class.
 */
package de.renlezo.brightsound.ui;

import de.renlezo.brightsound.R;

public class BrightSoundWidget4x2Gray extends BrightSoundWidget4x2 {

    public BrightSoundWidget4x2Gray() {
        setLayoutAndClassID(R.layout.widget_4x2_gray_layout, BrightSoundWidget4x2Gray.class);
    }
}
