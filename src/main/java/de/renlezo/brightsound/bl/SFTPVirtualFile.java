/*
 * Presents a remote SFTP directory tree as VirtualFile nodes. The public constructor opens one
 * JSch session and SFTP channel for the root path, and each child node created while listing
 * copies its parent's session, channel and credentials, so all nodes of a tree share one
 * connection. Each directory lists its entries once and keeps them in a name-sorted cache, so
 * later getChildren and getChild calls and the recursive getAllSubFilesAndDirs all see that first
 * listing. closeConnection disconnects the shared channel and session but clears only the
 * references held by the node it is called on.
 */
package de.renlezo.brightsound.bl;

import android.net.Uri;
import android.util.Pair;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.exception.BrightSoundNetworkException;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.VirtualFile;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class SFTPVirtualFile implements VirtualFile {
    
    private static final String FILE_SEPARATOR = "/";
    /**
     * Path of the root node; child paths are built from it.
     */
    private static String DEFAULT_REMOTE_PATH = "/";
    private Session session = null;
    private Channel channel = null;
    private ChannelSftp sftp;
    private String path = DEFAULT_REMOTE_PATH;
    private String name = "";
    private String host;
    private int port;
    private Pair<String, String> usernameAndPassword; 
    /**
     * The root created by the public constructor is always a directory.
     */
    private boolean file = false;
    private SFTPVirtualFile parent = null;
    /**
     * Null means not listed yet; once filled it is never refreshed.
     */
    private SortedMap<String, SFTPVirtualFile> childrenCache = null;
    
    /**
     * 
     * @param host
     * @param port
     * @param usernameAndPassword
     * @throws Exception 
     */
    public SFTPVirtualFile(String host, int port, Pair<String, String> usernameAndPassword) throws BrightSoundNetworkException, Exception{
    	this.host = host;
        this.port = port;
        this.usernameAndPassword = usernameAndPassword;
        openConnection();
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("Connected");
    }

    private void openConnection() throws BrightSoundNetworkException, Exception{
        try {
            JSch jsch = new JSch(); 
            // first is the username and second the password, matching
            // NetworkConnection.getUsernameAndPassword.
            session = jsch.getSession(usernameAndPassword.first, host, port);
            try {
                Properties config = new Properties(); 
                //strict host key checking would require the known hosts to be configured on the device first
                config.put("StrictHostKeyChecking", "no"); 
                session.setConfig(config);
                session.setPassword(usernameAndPassword.second);
                session.connect();
            } catch (JSchException e){
                // Only JSch errors during connect are wrapped in BrightSoundNetworkException;
                // other exceptions are passed on unchanged.
                throw new BrightSoundNetworkException("Could not connect to server '" + host + "' on port " + port + "' with username '" + usernameAndPassword.first + "' and given password", e);
            }
            
            channel = session.openChannel("sftp");
            channel.connect();
            sftp = (ChannelSftp)channel;
        } catch (Exception e){
            // Tears down whatever part of the connection was already opened before rethrowing, so
            // a failed constructor leaves nothing connected.
            closeConnection();
            throw e;
        }
    }
    
    /**
     * Opens no connection of its own; everything network-related is copied from the parent.
     */
    private SFTPVirtualFile(SFTPVirtualFile parent, String filename, boolean file) throws BrightSoundNetworkException, Exception{
        this.host = parent.host;
        this.port = parent.port;
        this.usernameAndPassword = parent.usernameAndPassword;
        this.name = filename;
        this.session = parent.session;
        this.channel = parent.channel;
        this.sftp = parent.sftp;
        this.parent = parent;
        this.file = file;
        // Avoids a double slash: "/" plus "music" gives "/music", and "/music" plus "a.mp3" gives
        // "/music/a.mp3".
        if (parent.path.equals("/")){
            this.path = parent.path + filename;
        } else {
            this.path = parent.path + FILE_SEPARATOR + filename;
        }
    }
    
    @Override
    public int compareTo(VirtualFile file) {
        // Non-null sorts after null; a VirtualFile of another class is ordered by comparing its
        // class name against this one's, otherwise by host, then port, then path.
        if (file == null) return 1;
        if (!(file instanceof SFTPVirtualFile)){
            return file.getClass().getName().compareTo(getClass().getName());
        }
        SFTPVirtualFile another = (SFTPVirtualFile)file;
        int ret = EasyUtil.compareString(this.host, another.host);
        if (ret != 0) return ret;
        ret = EasyUtil.compareInt(this.port, another.port);
        if (ret != 0) return ret;
        return EasyUtil.compareString(this.path, another.path);
    }

    @Override
    public boolean isFile() {
        return file;
    }

    @Override
    public boolean isDirectory() {
        return !file;
    }

    /**
     * A null name returns all children; a non-null name returns at most the one child with that
     * exact name.
     */
    private List<VirtualFile> getChildren(String name) throws Exception {
        List<VirtualFile> ret = new ArrayList<VirtualFile>();
        if (childrenCache != null){
            if (name != null) {
                SFTPVirtualFile cachedChild = childrenCache.get(name);
                if (cachedChild != null) {
                    ret.add(cachedChild);
                }
            } else {
                ret.addAll(childrenCache.values());
            }
            return ret;
        }
        childrenCache = new TreeMap<String, SFTPVirtualFile>();
        Vector<?> filelist = null;
        try {
            filelist = sftp.ls(path);
        } catch (Exception e) {
            // no cache, so that the next call lists the directory again
            childrenCache = null;
            throw new Exception("Could not list files on path '" + path + "'", e);
        }
        
        //the cache always holds all children, the result only the requested ones
        for (Object obj : filelist) {
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) obj;
            final String childName = entry.getFilename();
            // The self and parent entries returned by the listing are skipped.
            if (childName.equals(".") || childName.equals("..")) continue;
            boolean directory = entry.getAttrs().isDir();
            // Anything the listing does not mark as a directory becomes a file node.
            SFTPVirtualFile newItem = new SFTPVirtualFile(this, childName, !directory);
            childrenCache.put(childName, newItem);
            // The entry is already cached, so a later call without a name still returns it.
            if (name != null && !name.equals(childName)) continue;
            ret.add(newItem);
        }
        return ret;
    }

    @Override
    public List<VirtualFile> getChildren() throws Exception {
        return getChildren(null);
    }

    @Override
    public VirtualFile getParent() {
        return parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void closeConnection() {
        // The channel and session may be shared with the parent and children, so disconnecting
        // here affects every node of the tree.
        if (channel != null) {
            if (channel.isConnected()){
                channel.disconnect();
            }
            channel = null;
        }
        if (session != null) {
            if (session.isConnected()){
                session.disconnect();
            }
            session = null;
        }
    }

    @Override
    public String getAbsolutePath() {
        return path;
    }

    @Override
    public VirtualFile getChild(String name) throws Exception {
        List<VirtualFile> groupItems = getChildren(name);
        if (groupItems.isEmpty()){
            throw new Exception("There is no child with name '" + name + "' in directory '" + path);
        }
        if (groupItems.size() != 1){
            throw new Exception("Found multiple children with name '" + name + "' in directory '" + path);
        }
        return groupItems.get(0);
    }

    @Override
    public Uri getUri() {
        return Uri.parse("sftp://" + host + ":" + port + path);
    }

    @Override
    public List<VirtualFile> getAllSubFilesAndDirs() throws Exception {
        List<VirtualFile> ret = new ArrayList<VirtualFile>();
        for (VirtualFile child : getChildren()){
            ret.add(child);
            if (child.isDirectory()){
                ret.addAll(child.getAllSubFilesAndDirs());
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return "SFTPVirtualFile {host=\"" + host + "\", port=" + port + ", path=\"" + path + "\", file=" + file + ", name=\"" + name + "\"}";
    }

}
