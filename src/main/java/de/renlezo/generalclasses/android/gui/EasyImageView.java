/*
 * Holds only a two-value Direction enum, left and right.
 */
package de.renlezo.generalclasses.android.gui;

/**
 * Navigation between the images of an image view; only its Direction is in use.
 */
public class EasyImageView {

    public enum Direction {
        LEFT, RIGHT
    }
}
