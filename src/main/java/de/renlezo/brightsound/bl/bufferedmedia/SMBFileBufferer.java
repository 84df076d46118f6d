/*
 * Downloads one file from an SMB share into a local file with jcifs, reports progress, and stops
 * when cancel is called from another thread. buffer opens the output, logs on to the host with
 * NTLM credentials, then runs the inner Downloader, which copies the remote stream in chunks. Any
 * exception the Downloader stores is rethrown after the output stream is closed.
 */
package de.renlezo.brightsound.bl.bufferedmedia;

import android.net.Uri;
import android.util.Pair;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbSession;

public class SMBFileBufferer implements FileBufferer {
    private volatile boolean wantToCancel = false;
    private Uri sourceUri;
    private File destFile;
    private String username;
    private String password;
    private boolean processingCurrentFile;
    private BrightSoundBufferingListener listener;
    private int filesToDo = 0;
    private int filesDone = 0;

    public SMBFileBufferer(Uri sourceUri, File destFile, Pair<String, String> usernameAndPw, boolean processingCurrentFile, int filesToDo, int filesDone, BrightSoundBufferingListener listener) throws CredentialsMissingException {
        if (usernameAndPw == null) {
            throw new CredentialsMissingException(sourceUri);
        }
        this.sourceUri = sourceUri;
        this.destFile = destFile;
        this.username = usernameAndPw.first;
        this.password = usernameAndPw.second;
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
    public void cancel() {
        wantToCancel = true;
    }

    @Override
    public boolean buffer() throws Exception {
        log("sourceUri = '" + sourceUri + "'");

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(destFile);

            String remotePath = sourceUri.getPath();
            log("remotePath = '" + remotePath + "'");

            String domain = "smb://" + sourceUri.getHost() + "/";
            UniAddress da = UniAddress.getByName(sourceUri.getHost());
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, username, password);
            SmbSession.logon(da, auth);

            Downloader downloader = new Downloader(sourceUri, outputStream, auth, filesToDo, filesDone);
            downloader.execute();
            while(!downloader.isDone()) {
                Thread.sleep(50);
            }
            if (downloader.getException() != null) {
                throw downloader.getException();
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }

        return wantToCancel;
    }

    private class Downloader {
        private FileOutputStream outputStream;
        private Uri sourceUri;
        private volatile boolean done = false;
        private Exception exception = null;
        private int filesToDo = 0;
        private int filesDone = 0;
        private NtlmPasswordAuthentication authentication;

        public Downloader(Uri sourceUri, FileOutputStream outputStream, NtlmPasswordAuthentication authentication, int filesToDo, int filesDone) {
            this.sourceUri = sourceUri;
            this.outputStream = outputStream;
            this.filesToDo = filesToDo;
            this.filesDone = filesDone;
            this.authentication = authentication;
        }

        /**
         * Runs synchronously on the calling thread and sets done on every path: normal end,
         * cancellation or error. This guarantees that the wait in buffer ends.
         */
        public void execute() {
            InputStream inputStream = null;
            try {
                // The full source URI string, with host and path, is handed to SmbFile together
                // with the authentication.
                SmbFile file = new SmbFile(sourceUri.toString(), authentication);
                long fileLength = file.length();
                inputStream = file.getInputStream();
                byte[] buffer = new byte[10240];
                long bytesDone = 0;
                long bytesDoneAtLastEvent = 0;
                while(true) {
                    int bytesThisTimeRead = inputStream.read(buffer);
                    // Cancellation is checked after each read, so the chunk just read is dropped
                    // and at most one more read blocks after cancel.
                    if (bytesThisTimeRead == -1 || wantToCancel) {
                        break;
                    }
                    outputStream.write(buffer, 0, bytesThisTimeRead);
                    bytesDone += bytesThisTimeRead;
                    // A full 10,240-byte read already exceeds 10,000, so progress goes out after
                    // every full chunk, e.g. at 10,240 and 20,480 bytes. Short reads are summed
                    // until the threshold is passed.
                    if (bytesDone - bytesDoneAtLastEvent > 10_000L) {
                        listener.bufferProgress(processingCurrentFile, fileLength, bytesDone, filesToDo, filesDone);
                        bytesDoneAtLastEvent = bytesDone;
                    }
                }
                done = true;
            } catch (Exception e) {
                exception = e;
                done = true;
            } finally {
                // Only the input stream is closed here, and errors while closing it are ignored.
                // buffer owns the output stream and closes it.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e2) {}
                }
            }
        }

        public Exception getException() {
            return exception;
        }

        public boolean isDone() {
            return done;
        }
    }

    private void log(String message) {
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("SFTPFileBufferer:LOG>" + message);
    }
}
