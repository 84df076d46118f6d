/*
 * Checked exception that the bufferers throw when they are built without credentials; its message
 * includes the source URI.
 */
package de.renlezo.brightsound.bl.bufferedmedia;

import android.net.Uri;

public class CredentialsMissingException extends Exception {
    public CredentialsMissingException(Uri sourceUri) {
        super("Credentials missing for URI: '" + sourceUri + "'");
    }

    private static final long serialVersionUID = -4414023350880304039L;
}
