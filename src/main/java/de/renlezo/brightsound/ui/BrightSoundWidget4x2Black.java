/*
 * Binds the shared 4x2 widget behaviour to the black 4x2 layout and this provider class.
 */
package de.renlezo.brightsound.ui;

import de.renlezo.brightsound.R;

public class BrightSoundWidget4x2Black extends BrightSoundWidget4x2 {
    public BrightSoundWidget4x2Black() {
        setLayoutAndClassID(R.layout.widget_4x2_black_layout, BrightSoundWidget4x2Black.class);
    }
}
