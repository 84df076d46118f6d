/*
 * Downloads one file over SFTP into a local file, reports progress to the listener, and can be
 * cancelled from another thread through the volatile wantToCancel flag. buffer opens the output,
 * connects a JSch session and sftp channel with the stored password, then runs the inner
 * Downloader. The Downloader's progress monitor counts bytes and stops the transfer once cancel
 * has been called. Errors from the transfer are stored in the Downloader and rethrown by buffer
 * after the channel, session and stream are closed.
 */
package de.renlezo.brightsound.bl.bufferedmedia;

import android.net.Uri;
import android.util.Pair;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class SFTPFileBufferer implements FileBufferer {
    private static final int DEFAULT_PORT = 22;
    private volatile boolean wantToCancel = false;
    private Uri sourceUri;
    private File destFile;
    private String username;
    private String password;
    private boolean processingCurrentFile;
    private BrightSoundBufferingListener listener;
    private int filesToDo = 0;
    private int filesDone = 0;

    /**
     * Null credentials are rejected with CredentialsMissingException. processingCurrentFile and
     * the two file counts are only passed through to listener.bufferProgress.
     */
    public SFTPFileBufferer(Uri sourceUri, File destFile, Pair<String, String> usernameAndPw, boolean processingCurrentFile, int filesToDo, int filesDone, BrightSoundBufferingListener listener) throws CredentialsMissingException {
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
        Session session = null;
        Channel channel = null;
        try {
            outputStream = new FileOutputStream(destFile);
            JSch jsch = new JSch();
            int port = sourceUri.getPort();
            if (port == -1) {
                port = DEFAULT_PORT;
            }
            session = jsch.getSession(username, sourceUri.getHost(), port);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.setPassword(password);
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp sftp = (ChannelSftp) channel;
            String remotePath = sourceUri.getPath();
            log("remotePath = '" + remotePath + "'");

            Downloader downloader = new Downloader(remotePath, outputStream, sftp, filesToDo, filesDone);
            downloader.execute();
            while(!downloader.isDone()) {
                Thread.sleep(50);
            }
            if (downloader.getException() != null) {
                throw downloader.getException();
            }
        } finally {
            // The channel is closed before its session, and the local stream last, on success and
            // failure alike.
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }

        return wantToCancel;
    }

    private class Downloader {
        private FileOutputStream outputStream;
        private String remoteFile;
        private volatile boolean done = false;
        private Exception exception = null;
        private ChannelSftp sftp;
        private int filesToDo = 0;
        private int filesDone = 0;

        public Downloader(String remoteFile, FileOutputStream outputStream, ChannelSftp sftp, int filesToDo, int filesDone) {
            this.remoteFile = remoteFile;
            this.outputStream = outputStream;
            this.sftp = sftp;
            this.filesToDo = filesToDo;
            this.filesDone = filesDone;
        }

        /**
         * Runs on the calling thread: startDownload blocks inside sftp.get, and the loop then
         * waits until the monitor's end callback sets done. Any exception is stored rather than
         * thrown, and done is set so the wait in buffer ends.
         */
        public void execute() {
            try {
                startDownload();
                while (!done) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {}
                }
            } catch (Exception e) {
                exception = e;
                done = true;
            }
        }

        private void startDownload() throws Exception {
            log("getting file '" + remoteFile + "'...");
            sftp.get(remoteFile, outputStream, new SftpProgressMonitor() {
                long bytesDoneAtLastInfoEvent = 0;
                long bytesToDo = -1;
                long bytesDone = 0;
                @Override
                public void init(int op, String src, String dest, long max) {
                    this.bytesToDo = max;
                    log("max = " + max);
                }

                @Override
                public void end() {
                    log("end");
                    done = true;
                }

                @Override
                public boolean count(long count) {
                    bytesDone += count;
                    // Progress is reported only after more than 10,000 new bytes. With counts of
                    // 8,192 bytes, nothing is sent at 8,192, one report goes out at 16,384, and
                    // the next at 32,768.
                    if (bytesDone - bytesDoneAtLastInfoEvent > 10_000) {
                        listener.bufferProgress(processingCurrentFile, bytesToDo, bytesDone, filesToDo, filesDone);
                        bytesDoneAtLastInfoEvent = bytesDone;
                    }
                    // Returning false asks JSch to abort the transfer, which happens as soon as
                    // cancel has been called.
                    return wantToCancel == false;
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

    private void log(String message) {
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("SFTPFileBufferer:LOG>" + message);
    }
}
