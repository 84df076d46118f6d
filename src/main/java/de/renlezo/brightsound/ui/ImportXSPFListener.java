/*
 * Callback receiving the navigation item id an XSPF import produced.
 */
package de.renlezo.brightsound.ui;

public interface ImportXSPFListener {
	void xspfImportFinished(long importedNavigationItemId);
}
