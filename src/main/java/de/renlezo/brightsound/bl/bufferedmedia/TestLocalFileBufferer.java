/*
 * Copies a local file, found by the path of the source URI, into the destination file on a worker
 * thread, while the calling thread polls every 50 ms until the worker reports done. After each
 * chunk the worker reports cumulative progress to the listener. cancel() sets a volatile flag that
 * the copy loop checks between chunks, and buffer() returns that flag, so true means a cancel was
 * requested. An IOException during the copy is stored by the worker and rethrown by buffer() on
 * the caller's thread.
 */
package de.renlezo.brightsound.bl.bufferedmedia;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TestLocalFileBufferer implements FileBufferer{
	
	private BrightSoundBufferingListener listener;
	/**
	 * Volatile because cancel() writes it from another thread while the worker and buffer() read
	 * it.
	 */
	private volatile boolean wantToCancel = false;
	private Uri sourceUri;
	private File sourceFile;
	private boolean processingCurrentFile;
	private int filesToDo;
	private int filesDone;
	private File destFile;

	public TestLocalFileBufferer(Uri sourceUri, File destFile, boolean processingCurrentFile, int filesToDo, int filesDone, BrightSoundBufferingListener listener){
		this.sourceUri = sourceUri;
		this.destFile = destFile;
		this.processingCurrentFile = processingCurrentFile;
		this.listener = listener;
		this.filesToDo = filesToDo;
		this.filesDone = filesDone;
	}

	@Override
	public Uri getCurrentlyProcessedUri() {
		return sourceUri;
	}
	
	@Override
	public void cancel(){
		wantToCancel = true;
	}
	
	@Override
	public boolean buffer() throws Exception {
		sourceFile = new File(sourceUri.getPath()); 
				
		// Refuses to copy a file onto itself, since opening the output stream would truncate the
		// very file being read.
		if (Uri.fromFile(destFile).equals(sourceUri)){
			throw new Exception("Could not get file from URI '" + sourceUri + 
					"': File = '" + sourceFile.getAbsolutePath() + 
					"' which is URI '" + Uri.fromFile(sourceFile) + "'"
					);
		}
		CopyThread copyThread = new CopyThread(); 
		copyThread.start();
		// done is volatile and set after exception is stored, so once this loop sees done the
		// stored exception is visible too.
		while (!copyThread.isDone()) {
			Thread.sleep(50);
		}
		if (copyThread.getException() != null){
			throw copyThread.getException();
		}
		return wantToCancel;
	}

	private class CopyThread extends Thread {
		private volatile boolean done = false;
		private Exception exception = null;
		
		@Override
		public void run(){
			long totalAmount = sourceFile.length();
			long readSoFar = 0;
			FileInputStream inputStream = null;
			FileOutputStream destStream = null;
			try {
				inputStream = new FileInputStream(sourceFile);
				destStream = new FileOutputStream(destFile); 
				int numRead = 0;
				byte[] buffer = new byte[10 * 1024];
				// read runs before the flag check, so after a cancel one more chunk may be read
				// but is not written.
				while ((numRead = inputStream.read(buffer)) != -1 && !wantToCancel) {
					destStream.write(buffer, 0, numRead);
					readSoFar += numRead;
					// readSoFar is cumulative: a 25,600-byte file read in full 10 KB chunks
					// reports 10,240, then 20,480, then 25,600.
					listener.bufferProgress(processingCurrentFile, totalAmount, readSoFar, filesToDo, filesDone);
				}
			} catch (IOException e) {
				exception = new Exception("Error while coping file '" + sourceFile.getAbsolutePath() + "' to file '" + destFile.getAbsolutePath() + "'", e);
			} finally {
				if (inputStream != null){
					try{
						inputStream.close();
					}catch(Exception e){
						//ignore
					}
				}
				if (destStream != null){
					try{
						destStream.close();
					}catch(Exception e){
						//ignore
					}
				}
				done = true;
			}
		}
		
		public boolean isDone(){
			return done;
		}
		
		public Exception getException(){
			return exception;
		}
	}

}
