/*
 * Binds the shared 4x2 widget behaviour to the white 4x2 layout and this provider class.
 */
package de.renlezo.brightsound.ui;

import de.renlezo.brightsound.R;

public class BrightSoundWidget4x2White extends BrightSoundWidget4x2 {
    public BrightSoundWidget4x2White() {
        setLayoutAndClassID(R.layout.widget_4x2_white_layout, BrightSoundWidget4x2White.class);
    }
}
