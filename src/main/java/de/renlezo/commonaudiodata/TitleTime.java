/*
 * Records a title with a time in milliseconds as one tab-separated line in a UTF-8 file that
 * starts with a version line. appendToFile adds lines over time and writes the version line only
 * when it creates the file. addTitleTimes reads every line back into a map from title to time,
 * with later lines replacing earlier ones.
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
import java.util.Map;

public class TitleTime {
    private static final String FILE_VERSION = "v1";
    private static final Charset FILE_CHARSET = Charset.forName("UTF-8");

    private String normalizedTitle;
    private long time;

    private TitleTime(){

    }

    public TitleTime(String normalizedTitle, long time) {
        this.normalizedTitle = normalizedTitle;
        this.time = time;
    }

    private void writeToLine(BufferedWriter bufferedWriter) throws Exception {
        bufferedWriter.append(EasyUtil.nullValue(this.normalizedTitle, "") + "\t");
        // Each entry ends with a newline, so appended entries stay on separate lines.
        bufferedWriter.append(this.time + "\n");
    }

    /**
     * Replaces the whole file with the version line and this single entry.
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
     * split drops trailing empty strings, so "\t123" gives ["", "123"], and an empty title reads
     * back as "" rather than null. A title containing a tab, or an empty line, gives a count other
     * than 2 and throws. A non-numeric time throws NumberFormatException.
     */
    private static TitleTime readFromLine(String line) throws Exception{
        TitleTime result = new TitleTime();
        String[] splitted = line.split("\t");
        if (splitted.length != 2){
            throw new Exception("Wrong amount of items in line >>" + line + "<<");
        }
        result.normalizedTitle = splitted[0];
        result.time = Long.parseLong(splitted[1]);
        return result;
    }

    public String getNormalizedTitle() {
        return normalizedTitle;
    }

    public long getTime() {
        return time;
    }

    /**
     * The existence check must come before the stream is opened, because opening in append mode
     * creates the file.
     */
    public void appendToFile(File file) throws Exception {
        BufferedWriter bufferedWriter = null;
        try{
            boolean fileExists = file.exists();
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), FILE_CHARSET));
            if (!fileExists){
                bufferedWriter.append(FILE_VERSION + "\n");
            }
            writeToLine(bufferedWriter);
        }finally{
            if (bufferedWriter != null){
                bufferedWriter.close();
            }
        }
    }

    /**
     * Reads lines until the end of the file. Any bad line aborts the read with an exception, and
     * entries already put stay in the map.
     */
    protected static void addTitleTimes(File file, Map<String, Long> map) throws Exception{
        BufferedReader bufferedReader = null;
        try{
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), FILE_CHARSET));
            String fileVersion = bufferedReader.readLine();
            if (!FILE_VERSION.equals(fileVersion)){
                throw new Exception("Wrong file version: '" + fileVersion + "'");
            }

            String line = bufferedReader.readLine();
            while (line != null){
                TitleTime readFromLine = readFromLine(line);
                map.put(readFromLine.normalizedTitle, readFromLine.time);

                line = bufferedReader.readLine();
            }
        }finally{
            if (bufferedReader != null){
                bufferedReader.close();
            }
        }
    }
}
