/*
 * Checked exception for network failures that carries a message together with the exception that
 * caused it.
 */
package de.renlezo.brightsound.exception;

/**
 * This exception is thrown if something goes wrong with the network
 *
 */
public class BrightSoundNetworkException extends Exception {

	private static final long serialVersionUID = 5272310582917771491L;

	/**
	 * constructor
	 * @param message to be displayed
	 * @param ex inner exception
	 */
	public BrightSoundNetworkException(String message, Exception ex) {
		super(message, ex);
	}

}
