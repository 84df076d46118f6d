/*
 * Supplies a string on demand, produced anew at each getString call.
 */
package de.renlezo.brightsound.ui;

public interface StringMethod {
	String getString();
}
