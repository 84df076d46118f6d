/*
 * Wraps java.io and java.nio so that reading, writing, appending and listing files each take one
 * call. All writes go through write, which opens a FileOutputStream in replace or append mode and
 * closes it with try-with-resources. All line reads go through openReader, which decodes UTF-8.
 * The listing walks folders depth first and sorts each folder's entries, so the order is the same
 * on each run.
 */
package de.renlezo.generalclasses.bl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reading, writing and listing files in one call. Text is UTF-8.
 */
public class EasyFile {

    /**
     * All files and folders below the given ones, at any depth, each folder before its content.
     * The given files themselves are not part of the result.
     */
    public static List<File> getAllSubFilesAndFolders(List<File> files) throws Exception {
        List<File> result = new ArrayList<>();
        for (File file : files) {
            addSubFilesAndFolders(file, result);
        }
        return result;
    }

    public static File[] getAllSubFilesAndFolders(File folder) throws Exception {
        // A plain file gives an empty array, since addSubFilesAndFolders returns at once for it.
        return getAllSubFilesAndFolders(Arrays.asList(folder)).toArray(new File[0]);
    }

    private static void addSubFilesAndFolders(File folder, List<File> result) throws IOException {
        // Plain files and missing paths end the recursion, so a given path that is not a folder
        // adds nothing.
        if (!folder.isDirectory()) {
            return;
        }
        File[] children = folder.listFiles();
        // listFiles gives null when the folder can't be read; throwing here keeps such a folder
        // from being silently left out of the result.
        if (children == null) {
            throw new IOException("Could not list the folder '" + folder.getAbsolutePath() + "'");
        }
        // File's natural order compares paths, so siblings come out in a fixed order whatever
        // order the file system lists them in.
        Arrays.sort(children);
        for (File child : children) {
            // Adding before recursing puts each folder ahead of its content, e.g. a, a/x, b.
            result.add(child);
            addSubFilesAndFolders(child, result);
        }
    }

    public static byte[] readFile(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeFile(String path, byte[] data) throws Exception {
        write(path, data, false);
    }

    public static void writeStringToFile(String path, String text) throws Exception {
        write(path, text.getBytes(StandardCharsets.UTF_8), false);
    }

    public static void writeStringToFile(File file, String text) throws Exception {
        writeStringToFile(file.getAbsolutePath(), text);
    }

    /**
     * Appends the text as it is; the file is created when missing.
     */
    public static void addStringToFile(String path, String text) throws Exception {
        write(path, text.getBytes(StandardCharsets.UTF_8), true);
    }

    /**
     * Appends the text and a line break.
     */
    public static void addLineToFile(String path, String line) throws Exception {
        // Always uses '\n' as the line break, on every platform.
        addStringToFile(path, line + "\n");
    }

    private static void write(String path, byte[] data, boolean append) throws IOException {
        // With append false an existing file is truncated; the stream is closed even when write
        // throws.
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(data);
        }
    }

    /**
     * The lines without their line breaks.
     */
    public static List<String> readLineFileToStringList(String path) throws Exception {
        List<String> result = new ArrayList<>();
        try (BufferedReader reader = openReader(path)) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Null for an empty file.
     */
    public static String readFirstLineFromFileToString(String path) throws Exception {
        try (BufferedReader reader = openReader(path)) {
            // readLine returns null at the end of the stream, which is where the null for an empty
            // file comes from.
            return reader.readLine();
        }
    }

    private static BufferedReader openReader(String path) throws IOException {
        return new BufferedReader(new InputStreamReader(Files.newInputStream(new File(path).toPath()), StandardCharsets.UTF_8));
    }
}
