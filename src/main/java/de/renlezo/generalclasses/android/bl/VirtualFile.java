/*
 * A common interface for local and remote files and folders, so callers can walk a tree through
 * parent and child links and sort entries by their natural order. Lookups that may reach storage
 * declare Exception.
 */
package de.renlezo.generalclasses.android.bl;

import android.net.Uri;

import java.util.List;

/**
 * A file or folder that may live on the local file system or on a server (SMB, SFTP).
 */
public interface VirtualFile extends Comparable<VirtualFile> {

    boolean isFile();

    boolean isDirectory();

    List<VirtualFile> getChildren() throws Exception;

    /**
     * Null at the root.
     */
    VirtualFile getParent();

    String getName();

    String getAbsolutePath();

    VirtualFile getChild(String childName) throws Exception;

    Uri getUri();

    /**
     * All files and folders below this one, at any depth.
     */
    List<VirtualFile> getAllSubFilesAndDirs() throws Exception;

    /**
     * The interface leaves open what this releases and when it must be called.
     */
    void closeConnection();
}
