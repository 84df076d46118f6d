/*
 * Binds the shared 4x1 widget behaviour to the black 4x1 layout and this provider class.
 */
package de.renlezo.brightsound.ui;

import de.renlezo.brightsound.R;

public class BrightSoundWidget4x1Black extends BrightSoundWidget4x1 {
    public BrightSoundWidget4x1Black() {
        setLayoutAndClassID(R.layout.widget_4x1_black_layout, BrightSoundWidget4x1Black.class);
    }
}
