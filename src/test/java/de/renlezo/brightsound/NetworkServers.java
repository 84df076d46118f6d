/*
 * Starts the network test servers lazily, once per JVM, and writes test files into the one folder
 * they share. sftpPort() builds an SSHD server on a free loopback port with password login and a
 * listener that counts and delays every data read. startSmb() writes an smb.conf under the same
 * temp folder, creates the unix and Samba user, launches smbd in the background and waits until
 * port 445 accepts connections. Both servers point at root(), so a file made by file() is seen
 * over SFTP and SMB without a restart. Both start methods are synchronized, so parallel tests
 * start each server only once.
 */
package de.renlezo.brightsound;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The real servers of the network tests, on this machine's loopback only: an in-process SFTP server
 * (Apache MINA SSHD, an ECDSA host key that JSch 0.1.55 knows) and Debian's smbd (SMB1 allowed for
 * jcifs, its own configuration, state folders and user, no nmbd). Both serve the same folder, the
 * SMB server as the share "music". The user and password are the ones of SFTPAccessTest.
 */
public class NetworkServers {
    public static final String HOST = "127.0.0.1";
    public static final String USER = SFTPAccessTest.USER;
    public static final String PASSWORD = SFTPAccessTest.PASSWORD;
    public static final String SMB_SHARE = "music";

    /**
     * Holds the state folders, smb.conf, commands.log and the served root under one fixed name in
     * the temp directory, so every run reuses and overwrites the same files.
     */
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "brightsound-servers");
    private static SshServer sftp;
    /**
     * The SFTP server's reads of file data, and the pause before each, so that a transfer takes
     * long enough to be cancelled.
     */
    public static final AtomicInteger sftpReads = new AtomicInteger();
    /**
     * Read on the server's worker thread at each read, so it is volatile: a value a test thread
     * sets is seen there. Zero means no pause.
     */
    public static volatile int sftpReadDelayMillis = 0;

    /**
     * The folder that both servers serve; files that a test puts there are seen at once.
     */
    public static File root() {
        // The folder is created on every call, so callers need no setup order; mkdirs does nothing
        // when it already exists.
        File root = new File(DIR, "root");
        root.mkdirs();
        return root;
    }

    /**
     * Writes size bytes in which byte i is i mod 256 (for size 300, byte 256 is 0 again), so a
     * client can check content by position; size 0 gives an empty file.
     */
    public static File file(String relativePath, int size) throws Exception {
        File file = new File(root(), relativePath);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        Files.write(file.toPath(), data);
        // The file and every folder up to DIR are made readable by all, and the folders
        // traversable by all, so an account other than the one running the tests can reach and
        // open the file.
        file.setReadable(true, false);
        for (File dir = file.getParentFile(); !dir.equals(DIR); dir = dir.getParentFile()) {
            dir.setExecutable(true, false);
            dir.setReadable(true, false);
        }
        return file;
    }

    /**
     * Builds and starts the server on the first call only, and returns its port. Port 0 lets the
     * system pick a free one, and getPort() reports the bound port once start() has run.
     */
    public static synchronized int sftpPort() throws Exception {
        if (sftp == null) {
            sftp = SshServer.setUpDefaultServer();
            sftp.setHost(HOST);
            sftp.setPort(0);
            SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
            hostKey.setAlgorithm("EC");
            hostKey.setKeySize(256);
            sftp.setKeyPairProvider(hostKey);
            // Only this one user and password pair logs in; any other pair is refused.
            sftp.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
            SftpSubsystemFactory subsystem = new SftpSubsystemFactory();
            subsystem.addSftpEventListener(new SftpEventListener() {
                @Override
                public void reading(ServerSession session, String handle, FileHandle file, long offset, byte[] data, int dataOffset, int length) {
                    sftpReads.incrementAndGet();
                    try {
                        Thread.sleep(sftpReadDelayMillis);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            sftp.setSubsystemFactories(Collections.singletonList(subsystem));
            // Maps the client's root to root(), so SFTP paths are relative to the shared folder.
            sftp.setFileSystemFactory(new VirtualFileSystemFactory(root().toPath()));
            sftp.start();
        }
        return sftp.getPort();
    }

    /**
     * Starts smbd on 127.0.0.1:445 unless it already runs; its unix and Samba user are made first.
     */
    public static synchronized void startSmb() throws Exception {
        if (listening(445)) {
            return;
        }
        // DIR must be traversable by other accounts, or the share path below it cannot be reached.
        DIR.setExecutable(true, false);
        // Each state folder named in the configuration must exist before smbd starts.
        String[] dirs = {"private", "lock", "state", "cache", "pid", "ncalrpc", "log"};
        for (String dir : dirs) {
            new File(DIR, dir).mkdirs();
        }
        File conf = new File(DIR, "smb.conf");
        // NT1 as the lowest protocol, with ntlm auth on, lets SMB1 clients in. Binding only to
        // HOST on port 445, with netbios off, keeps smbd off other interfaces. Every state path is
        // redirected under DIR, and the share is read-only on root().
        Files.write(conf.toPath(), ("[global]\n"
                + "server role = standalone server\n"
                + "server min protocol = NT1\n"
                + "ntlm auth = yes\n"
                + "interfaces = " + HOST + "\n"
                + "bind interfaces only = yes\n"
                + "disable netbios = yes\n"
                + "smb ports = 445\n"
                + "passdb backend = tdbsam:" + DIR + "/private/passdb.tdb\n"
                + "private dir = " + DIR + "/private\n"
                + "lock directory = " + DIR + "/lock\n"
                + "state directory = " + DIR + "/state\n"
                + "cache directory = " + DIR + "/cache\n"
                + "pid directory = " + DIR + "/pid\n"
                + "ncalrpc dir = " + DIR + "/ncalrpc\n"
                + "log file = " + DIR + "/log/smbd.log\n"
                + "[" + SMB_SHARE + "]\n"
                + "path = " + root() + "\n"
                + "read only = yes\n").getBytes(StandardCharsets.UTF_8));
        // id exits non-zero when the account is missing. The account is then made with no home
        // folder and no login shell.
        if (run("id", USER) != 0) {
            run("useradd", "-M", "-s", "/usr/sbin/nologin", USER);
        }
        // smbpasswd -s reads the new password twice from standard input, and closing the stream
        // ends that input. waitFor keeps smbd from starting before the user is in passdb.tdb.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", USER).redirectErrorStream(true).start();
        try (OutputStream in = passwd.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        passwd.waitFor();
        // -D sends smbd to the background, so run returns before the port is open; the wait loop
        // below covers that gap.
        run("smbd", "-D", "-s", conf.getPath());
        // At JVM exit the hook kills smbd by the pid in its pid folder. A missing pid file or a
        // failed kill is ignored.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                run("kill", new String(Files.readAllBytes(new File(DIR, "pid/smbd.pid").toPath()), StandardCharsets.UTF_8).trim());
            } catch (Exception e) {
                // smbd is gone already
            }
        }));
        // Polls up to 100 times, 100 ms apart, about 10 seconds in all. It returns without error
        // even if smbd never listens, so later connections then fail.
        for (int i = 0; i < 100 && !listening(445); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Waits for the command and returns its exit code. Output and errors are appended to
     * commands.log, so DIR must already exist; startSmb's mkdirs calls create it before the first
     * run.
     */
    private static int run(String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(DIR, "commands.log"))).start().waitFor();
    }

    /**
     * A completed TCP connect counts as listening; any exception, such as a refused connection,
     * counts as not listening.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket(HOST, port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
