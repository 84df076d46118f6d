/*
 * Connects to an SFTP server over SSH with a password, logs the entries of a remote directory and
 * downloads one remote file into a local file. doIt opens the output stream, session and channel
 * in that order and closes the channel, session and stream in its finally block. Downloader wraps
 * ChannelSftp.get with a progress monitor whose end() sets a done flag. execute waits on that
 * flag, and any failure is kept in the downloader and rethrown by doIt.
 */
package de.renlezo.brightsound;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;

import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

public class SFTPAccessTest {
	public static final String HOSTNAME = "192.168.178.33";
	public static final String USER = "example_user";
	public static final String PASSWORD = "<PASSWORD>"; 

	public static final String REMOTE_FILE = "/Media/Music/OutBox/Wolfmother/[2009] Cosmic Egg/[07] - Wolfmother - Cosmic Egg.mp3";
	public static final String REMOTE_DIR = "/Media/Music/OutBox";
	
	public static void main(String[] args) {
		try {
			// Any exception is printed and main returns before printing "Done".
			new SFTPAccessTest().doIt("/Media/Music/OutBox/Wolfmother/[2009] Cosmic Egg", "/Media/Music/OutBox/Wolfmother/[2009] Cosmic Egg/[07] - Wolfmother - Cosmic Egg.mp3", new File("C:\\DA1D\\test.mp3"));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Done");
	}


	public void doIt(String remoteDir, String remoteFile, File targetFile) throws Exception {
		log("##########################################\nPath = '"+ remoteDir + "'");
		FileOutputStream fos = null;
		Session session = null;
		Channel channel = null;
		try {
			fos = new FileOutputStream(targetFile);
			JSch jsch = new JSch();
						
			// the system properties point the check at another server, such as the tests' local one
			session = jsch.getSession(USER, System.getProperty("sftpAccessTest.host", HOSTNAME), Integer.getInteger("sftpAccessTest.port", 22));
			{
				Properties config = new Properties();
				config.put("StrictHostKeyChecking", "no");			
				session.setConfig(config);
			}
			session.setPassword(PASSWORD);			
			// The session must be connected before a channel can be opened on it.
			session.connect();
									
			channel = session.openChannel("sftp");
			channel.connect();
			
			ChannelSftp sftp = (ChannelSftp) channel;
			
			{
				@SuppressWarnings("rawtypes")
				Vector files = sftp.ls(remoteDir);
				for(Object file : files)
				{
					ChannelSftp.LsEntry lsEntry = (ChannelSftp.LsEntry) file;
					log(((lsEntry.getAttrs().isDir())?" dir":"file") + ": '" + lsEntry.getFilename() + "'");
				}				
			}
			
			Downloader downloader = new Downloader(remoteFile, fos, sftp);
			
			// execute returns only after done is set, so the polling loop below sees it already
			// true.
			downloader.execute();
			
			while(downloader.isDone() == false)
			{
				Thread.sleep(50);
			}
			// A failure caught inside the downloader is rethrown here, so the caller sees it and
			// the finally block still closes all resources.
			if (downloader.getException() != null)
				throw downloader.getException();
		} finally {
			if (channel != null)
				channel.disconnect();
			if (session != null)
				session.disconnect();
			if (fos != null)
				fos.close();
		}			
	}	

	private void log(String string) {
		// Output is written only in debug builds.
		if (BuildConfig.DEBUG) {
			EasyAndroidLogger.debug("SFTPAccessTest:LOG>" + string);		
		}
	}
	
	private class Downloader
	{
		private String remoteFile;
		private FileOutputStream outputStream;
		/**
		 * Set by the monitor's end() callback or, on failure, by execute.
		 */
		private boolean done = false;
		private ChannelSftp sftp;
		private Exception exception = null;

		public Downloader(String remoteFile, FileOutputStream outputStream, ChannelSftp sftp)
		{
			this.remoteFile = remoteFile;
			this.outputStream = outputStream;
			this.sftp = sftp;
		}
		
		public void execute()
		{
			try {
				startDownload();
				// Waits for end() to be called; interruptions are ignored and the wait continues.
				while(done == false)
				{
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}				
			} catch (Exception e) {
				// The exception is stored instead of thrown, and done is set so the caller's wait
				// ends.
				exception = e;
				done = true;
			}
		}	

		private void startDownload() throws Exception
		{
			log("getting file '" + remoteFile + "'...");
			sftp.get(remoteFile, outputStream, new SftpProgressMonitor() {
				
				@Override
				public void init(int op, String src, String dest, long max) {
					log("max = " + max);
				}
				
				@Override
				public void end() {
					log("end");
					done = true;
				}
				
				@Override
				public boolean count(long count) {
					log("count: " + count);
					// Returning true tells JSch to continue the transfer.
					return true;
				}
			});
		}

		public Exception getException() {
			return exception;
		}

		public boolean isDone() {
			return done;
		}		
	}
}
