/*
 * Declares the callbacks a RemoteReceiver uses to log, report failures and socket errors, and hand
 * each received command with its parameters to a handler that returns the reply.
 */
package de.renlezo.brightsound.service;

import java.net.SocketException;
import java.util.List;

public interface RemoteReceiverListener {
	
	void log(String logText);
	void failed(Exception e);
	String processCommand(String command, List<String> parameters);
	void socketExceptionOccured(SocketException e);

}
