/*
 * Holds one audio item's artist, album, title and path, and stores it in a small UTF-8 text file
 * made of a version line and one tab-separated data line. writeToFile replaces the file's content.
 * readFromFile checks the version line, then parses the second line through readFromLine, which
 * splits on tabs with getAllTokensIncludingEmpty and turns empty cells back into null.
 */
package de.renlezo.commonaudiodata;

import de.renlezo.generalclasses.bl.EasyUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AudioItem {
    /**
     * Written as the first line of every file and compared on read; a file whose first line
     * differs is rejected.
     */
    private static final String FILE_VERSION = "v1";
    private static final Charset FILE_CHARSET = Charset.forName("UTF-8");

    private String normalizedArtist;
    private String normlizedAlbum;
    private String normalizedTitle;
    private String path;

    /**
     * Used only by readFromLine, which fills the fields directly.
     */
    private AudioItem(){

    }

    public AudioItem(String normalizedArtist, String normlizedAlbum, String normalizedTitle, String path) {
        this.normalizedArtist = normalizedArtist;
        this.normlizedAlbum = normlizedAlbum;
        this.normalizedTitle = normalizedTitle;
        this.path = path;
    }

    /**
     * Writes the four fields separated by tabs, with no trailing newline. Each field goes through
     * EasyUtil.nullValue with an empty-string default, and on reading, toNullIfEmpty turns empty
     * cells into null.
     */
    private void writeToLine(BufferedWriter bufferedWriter) throws Exception {
        bufferedWriter.append(EasyUtil.nullValue(this.normalizedArtist, "") + "\t");
        bufferedWriter.append(EasyUtil.nullValue(this.normlizedAlbum, "") + "\t");
        bufferedWriter.append(EasyUtil.nullValue(this.normalizedTitle, "") + "\t");
        bufferedWriter.append(EasyUtil.nullValue(this.path, ""));
    }

    /**
     * Overwrites the file rather than appending. The finally block closes the writer, which also
     * flushes the buffered text, even when a write fails.
     */
    protected void writeToFile (File file) throws Exception {
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream (file), FILE_CHARSET));
            bufferedWriter.append(FILE_VERSION + "\n");
            writeToLine(bufferedWriter);
        } finally{
            if (bufferedWriter != null){
                bufferedWriter.close();
            }
        }
    }

    /**
     * A trailing delimiter yields no empty cell, so an empty path gives only three cells. For
     * example, "A\t\tT\t" becomes [A, "", T]: the album reads as null, and the path stays null
     * because of the size check. Fewer than three cells, as from an empty line, make cells.get
     * throw, and that error is rewrapped with the cell contents.
     */
    private static AudioItem readFromLine(String line) throws Exception{
        List<String> cells = getAllTokensIncludingEmpty(line, '\t');
        try{
            AudioItem result = new AudioItem();
            result.normalizedArtist = toNullIfEmpty(cells.get(0));
            result.normlizedAlbum = toNullIfEmpty(cells.get(1));
            result.normalizedTitle = toNullIfEmpty(cells.get(2));
            if (cells.size() >= 4){
                result.path = toNullIfEmpty(cells.get(3));
            }
            return result;
        }catch(Exception e){
            throw new Exception("Could not read data from cells: " + EasyUtil.toString(cells, "'", "'", ", "), e);
        }
    }

    /**
     * Reads only the first data line; anything after it is ignored.
     */
    protected static AudioItem readFromFile(File file) throws Exception {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), FILE_CHARSET));
            String fileVersion = bufferedReader.readLine();
            if (!FILE_VERSION.equals(fileVersion)){
                throw new Exception("Wrong file version: '" + fileVersion + "'");
            }
            String line = bufferedReader.readLine();
            AudioItem result = readFromLine(line);
            return result;
        } finally{
            if (bufferedReader != null){
                bufferedReader.close();
            }
        }
    }


    private static String toNullIfEmpty(String text){
        if ((text == null) || (text.length() == 0)){
            return null;
        }else{
            return text;
        }
    }


    public String getNormalizedArtist() {
        return normalizedArtist;
    }

    public String getNormalizedAlbum() {
        return normlizedAlbum;
    }

    public String getNormalizedTitle() {
        return normalizedTitle;
    }

    public String getPath() {
        return path;
    }

    /**
     * Keeps empty cells between delimiters by having StringTokenizer return delimiters as tokens
     * and adding "" whenever two come in a row. For example, "a\t\tc" yields the tokens a, tab,
     * tab, c, so the result is [a, "", c].
     */
    private static List<String> getAllTokensIncludingEmpty(final String s, final char delimiter) {
        List<String> result = new ArrayList<String>();

        final String delimiterStr = "" + delimiter;
        StringTokenizer tokenizer = new StringTokenizer(s, delimiterStr, true);
        // a delimiter at the very start stands for an empty first cell
        boolean lastTokenWasDelimiter = true;
        String currentToken;
        while (tokenizer.hasMoreElements()){
            currentToken = tokenizer.nextToken();
            if (delimiterStr.equals(currentToken)){
                if (lastTokenWasDelimiter){
                    result.add("");
                }
                lastTokenWasDelimiter = true;
            }else{
                result.add(currentToken);
                lastTokenWasDelimiter = false;
            }
        }

        return result;

    }


    @Override
    public String toString() {
        return "AudioItem{" +
                "normalizedArtist='" + normalizedArtist + '\'' +
                ", normlizedAlbum='" + normlizedAlbum + '\'' +
                ", normalizedTitle='" + normalizedTitle + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
