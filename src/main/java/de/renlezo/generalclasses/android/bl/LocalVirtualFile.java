/*
 * Implements VirtualFile on top of a local java.io.File. Each navigation call (parent, child,
 * children, all descendants) wraps the resulting File objects in new LocalVirtualFile instances.
 * There is no connection to open or close.
 */
package de.renlezo.generalclasses.android.bl;

import android.net.Uri;

import de.renlezo.generalclasses.bl.EasyFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalVirtualFile implements VirtualFile {

    private File file;

    public LocalVirtualFile(File file) {
        this.file = file;
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public List<VirtualFile> getChildren() throws Exception {
        // listFiles returns null when the file is not a directory or cannot be read, and this case
        // becomes an empty list.
        File[] childrenInLocalFileSystem = file.listFiles();
        if (childrenInLocalFileSystem == null)
            return new ArrayList<>();
        List<VirtualFile> result = new ArrayList<>();
        for (File fileBuff: childrenInLocalFileSystem) {
            result.add(new LocalVirtualFile(fileBuff));
        }
        return result;
    }

    @Override
    public void closeConnection() {

    }

    @Override
    public VirtualFile getParent() {
        File parent = file.getParentFile();
        if (parent == null)
            return null;
        return new LocalVirtualFile(parent);
    }

    @Override
    public String getName() {
        return file.getName();
    }

    /**
     * Orders by absolute path text. A null argument makes this instance compare as greater.
     */
    @Override
    public int compareTo(VirtualFile o) {
        if (o == null)
            return 1;
        return file.getAbsolutePath().compareTo(o.getAbsolutePath());
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public VirtualFile getChild(String childName) throws Exception {
        // Wraps the path only; the child need not exist.
        return new LocalVirtualFile(new File(file, childName));
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @Override
    public List<VirtualFile> getAllSubFilesAndDirs() throws Exception {
        List<VirtualFile> result = new ArrayList<>();
        // The recursive walk is done by EasyFile, starting from this single file; the resulting
        // Files are only wrapped here.
        for (File toAdd: EasyFile.getAllSubFilesAndFolders(Collections.singletonList(file))) {
            result.add(new LocalVirtualFile(toAdd));
        }
        return result;
    }
}
