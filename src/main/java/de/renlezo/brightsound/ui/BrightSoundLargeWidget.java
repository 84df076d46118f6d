/*
 * A 4x1 widget that only gives the base widget a gray layout and its own class.
 */
package de.renlezo.brightsound.ui;

import de.renlezo.brightsound.R;

public class BrightSoundLargeWidget extends BrightSoundWidget4x1{
    public BrightSoundLargeWidget(){
        super();
        setLayoutAndClassID(R.layout.widget_4x1_gray_layout, BrightSoundLargeWidget.class);
    }
}
