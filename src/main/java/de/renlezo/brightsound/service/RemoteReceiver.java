/*
 * A thread that serves remote-control commands over TCP. It listens on a port, accepts one client
 * at a time and, per connection, reads length-prefixed UTF-8 command strings, splits each into a
 * command and parameters, hands them to the listener and writes back the listener's reply. The
 * exchange lasts until the client closes its side or cancel is requested, after which the next
 * client is accepted. Requests carry a 4-byte length and replies an 8-byte length, both
 * big-endian.
 */
package de.renlezo.brightsound.service;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.List;

public class RemoteReceiver extends Thread {

	public static final Charset ENCODING = Charset.forName("UTF-8");
	private ServerSocket serverSocket;
	private volatile boolean wantToCancel = false;
	private int port;
	private RemoteReceiverListener listener;

	public RemoteReceiver(int port, RemoteReceiverListener listener){
		this.port = port;
		this.listener = listener;
	}
	
	public void cancel(){
		wantToCancel = true;
		// closing the socket ends a waiting accept, so the port is free again
		try {
			// If run has not opened the socket yet, the flag alone keeps its accept loop from
			// starting.
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
			handleError(e);
		}
	}

	@Override
	public void run(){
		Socket clientSocket = null;
        try {
            serverSocket = new ServerSocket(port);
	        // Checked only between connections; a blocked accept is ended by cancel closing the
	        // socket.
	        while (!wantToCancel) {
				listener.log("waiting for connection...");
	            clientSocket = serverSocket.accept();
				listener.log("got connection...");

	            // take input and output streams
	        	BufferedOutputStream out = new BufferedOutputStream(clientSocket.getOutputStream());
	            BufferedInputStream in = new BufferedInputStream(clientSocket.getInputStream());
	            
				listener.log("waiting for next command...");

	            String commandWithParameters = null;
	            do {            
	            	commandWithParameters = readCommandAndParametersString(in);
		            if (commandWithParameters != null){
		                List<String> parameters = EasyUtil.getAllTokens(commandWithParameters, RemoteReceiverConstants.PARAMETER_SEPARATOR);
		                // With tokens split at the separator, the first is removed as the command
		                // and the rest stay as parameters.
		                String command = parameters.remove(0);
		                String reply = listener.processCommand(command, parameters);
		                writeString(out, reply);
		                out.flush();                
		            }
	            }while (!wantToCancel && commandWithParameters != null);
	            
	            // Each connection is fully closed before waiting for the next client.
	            out.close();
	            in.close();
	            clientSocket.close();
				listener.log("connection closed...");
	        }
        } catch (SocketException e) {
			// A socket exception caused by cancel closing the socket is expected and not reported;
			// any other exception ends the whole server loop and goes to failed.
			if (!wantToCancel) listener.socketExceptionOccured(e);
		} catch (Exception e) {
			e.printStackTrace(); 
			listener.failed(e);
		} finally {
			// Both sockets are closed here too, so a failure mid-connection still frees the port.
			if (serverSocket != null){
				try{
					serverSocket.close();
				}catch(IOException e){
					listener.failed(e);
				}
			}
			if (clientSocket != null){
				try{
					clientSocket.close();
				} catch (IOException e){
					listener.failed(e);
				}
			}
		}
        
	}

	
	/**
	 * DataOutputStream writes the length as 8 big-endian bytes, so a length of 5 goes out as seven
	 * zero bytes followed by 5.
	 */
	private void writeLong(BufferedOutputStream out, long numBytes) throws Exception{
		ByteArrayOutputStream bufArray = new ByteArrayOutputStream(); 
		DataOutputStream bufDOS = new DataOutputStream(bufArray);
		bufDOS.writeLong(numBytes);
		bufDOS.flush();
		byte[] lenghtArray = bufArray.toByteArray(); 
		
		out.write(lenghtArray);		
	}

	/**
	 * The prefix counts encoded bytes, not characters: "OK.ü" has 4 characters but is sent as 5
	 * bytes.
	 */
	private void writeString(BufferedOutputStream out, String s) throws Exception{
		byte[] buffer = s.getBytes(ENCODING);
		long numBytes = buffer.length;
		writeLong(out, numBytes);		
		out.write(buffer);
	}

	/**
	 * Reads a 4-byte big-endian length, then exactly that many bytes. The DataInputStream adds no
	 * buffer of its own, so wrapping the same stream anew each call loses no bytes. A stream that
	 * ends before a new length yields null, which ends the connection; a negative length yields an
	 * empty string.
	 */
	private String readCommandAndParametersString(BufferedInputStream in) throws Exception{
		try{
			DataInputStream dataInputStream = new DataInputStream(in);
			
			int numBytes = dataInputStream.readInt();
		
			ByteArrayOutputStream allBytes = new ByteArrayOutputStream(); 
			{
				int numRead = 0;
				byte[] buffer = new byte[10 * 1024];
				long totalNumRead = 0;
				// reads no further than this command, so a next one sent at once keeps its bytes
				while (totalNumRead < numBytes && (numRead = in.read(buffer, 0, (int) Math.min(buffer.length, numBytes - totalNumRead))) != -1 ) {
					allBytes.write(buffer, 0, numRead);
					totalNumRead += numRead;
				}
			}
			
			byte[] bytesArray = allBytes.toByteArray();
			return new String(bytesArray, ENCODING);
		}catch(EOFException e){
			return null;
		}
	}

	/**
	 * Errors are only logged, and only in debug builds; otherwise they are dropped.
	 */
	private void handleError(Exception e){
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("error:" + EasyAndroidUtil.toStringAndroidBugfix(e));
	}

}
