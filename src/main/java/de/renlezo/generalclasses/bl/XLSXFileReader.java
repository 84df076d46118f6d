/*
 * Reads the first worksheet of an .xlsx archive into a list of rows, each a list of cell strings.
 * The sheet is found by taking the first sheet's relationship id from xl/workbook.xml, resolving
 * it through xl/_rels/workbook.xml.rels to a target path, and prefixing "xl/". Each XML part is
 * located by scanning zip entries with getZipEntryInputStream and parsed by getXMLInZip, which
 * closes the stream. readFirstExcelSheet loads xl/sharedStrings.xml first so cells of type "s" can
 * be replaced by their indexed string; the older reader accepts only inline-string cells.
 */
package de.renlezo.generalclasses.bl;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class XLSXFileReader {

    /**
     * Opens a new stream on each call and advances it entry by entry until a name matches exactly
     * (case-sensitive), so the returned stream is positioned at that entry's data and the caller
     * must close it. Backslashes in both the wanted path and entry names become slashes, so
     * "xl\workbook.xml" matches "xl/workbook.xml". Returns null, after closing, when nothing
     * matches.
     */
    private static ZipInputStream getZipEntryInputStream(File file, String path) throws Exception {
        if (file == null){
            throw new Exception("Parameter file may not be null");
        }
        if (path == null){
            throw new Exception("Parameter path may not be null");
        }
        path = path.replace("\\", "/");
        
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
        try {
            ZipEntry entry = zipInputStream.getNextEntry();
            while (entry != null){
                if ( entry.getName().replace("\\", "/").equals(path) ){
                    return zipInputStream;
                }
                entry = zipInputStream.getNextEntry();
            }
        } catch (Exception e) {
            zipInputStream.close();
            throw e;
        }
        zipInputStream.close();
        return null;
    }
    
    /**
     * Turns a null stream into an exception naming the entry and the file's absolute path; the
     * finally block closes the stream after both a successful parse and a failure. Each call
     * reopens and rescans the archive.
     */
    private static EasyXMLNode getXMLInZip(File file, String path) throws Exception {
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = getZipEntryInputStream(file, path);
            if (zipInputStream == null){
                throw new Exception("Could not find entry '" + path + "' in file '" + file.getAbsolutePath() + "'");
            }
            return EasyXMLNode.read(zipInputStream);
        } catch (Exception e){
            throw e;
        } finally {
            if (zipInputStream != null){
                zipInputStream.close();
            }
        }
    }

    /**
     * Descends one level per slash-separated token, always taking the first child of that name, so
     * "sheets/sheet" yields the first sheet under the first sheets element. Any failure is
     * rewrapped with the full path.
     */
    private static EasyXMLNode getNodeAtPathOrException(EasyXMLNode node, String path) throws Exception {
        try {
            for (String token : EasyUtil.getAllTokens(path, '/')) {
                node = node.getFirstChildOrThrowException(token);
            }
            return node;
        } catch (Exception e){
            throw new Exception("Could not get node at path '" + path + "'", e);
        }
    }

    /**
     * Accepts only cells whose content is an inline string (is/t); any other cell, such as a
     * numeric or shared-string cell, aborts the whole read with an exception naming cell and row.
     * Rows and cells are counted from 1 in order of appearance, not taken from the r attribute, so
     * cells absent from the XML leave no gap.
     */
    public static List<List<String>> readFirstExcelSheet_oldVersion_2012_12_01_whichWorkedForOfficeOnAndroid(File xlsxFile) throws Exception {
        List<List<String>> result = new ArrayList<List<String>>();
        
        EasyXMLNode xmlWorkspaceContent = getXMLInZip(xlsxFile, "xl/workbook.xml");
        // Only the first sheet element is used, which makes this the first sheet in workbook
        // order.
        String relId = getNodeAtPathOrException(xmlWorkspaceContent, "sheets/sheet").getAttributeAsStringOrException("r:id");
        
        String worksheetLocation = null;
        EasyXMLNode xmlWorkspaceRelations = getXMLInZip(xlsxFile, "xl/_rels/workbook.xml.rels");
        for (EasyXMLNode currentXmlNode : xmlWorkspaceRelations.getChildren("Relationship")){
            // Keeps the first relationship whose Id matches; later ones with the same Id are
            // skipped.
            if (worksheetLocation == null){
                if (currentXmlNode.getAttribute("Id", "").equals(relId)){
                    worksheetLocation = currentXmlNode.getAttributeAsStringOrException("Target");
                }
            }
        }
        if (worksheetLocation == null){
            throw new Exception("Could not get worksheet location for id '" + relId + "'");
        }
        // The Target is treated as relative to the xl folder, e.g. "worksheets/sheet1.xml" becomes
        // "xl/worksheets/sheet1.xml".
        worksheetLocation = "xl/" + worksheetLocation;
        
        EasyXMLNode xmlWorksheet = getXMLInZip(xlsxFile, worksheetLocation);
        EasyXMLNode sheetData = xmlWorksheet.getFirstChildOrThrowException("sheetData");
        
        int rowNumber = 1;
        for (EasyXMLNode currentXmlRow : sheetData.getChildren("row")){
            try {
                List<String> currentRow = new ArrayList<String>();
                int cellNumber = 1;
                for (EasyXMLNode currentXmlCell : currentXmlRow.getChildren("c")) {
                    try {
                        EasyXMLNode is = currentXmlCell.getFirstChildOrThrowException("is");
                        EasyXMLNode t = is.getFirstChildOrThrowException("t");
                        String stringValue = t.getContent();
                        currentRow.add(stringValue);
                    } catch (Exception e) {
                        throw new Exception("Error while reading cell #" + cellNumber + " in row #" + rowNumber, e);
                    }
                    cellNumber++;
                }
                result.add(currentRow);
            } catch (Exception e) {
                throw new Exception("Error while reading row #" + rowNumber + "(sheet location: '" + worksheetLocation + "')", e);
            }
            rowNumber++;
        }
        
        return result;
    }

    /**
     * Handles three cell shapes: an inline string (is/t), a value with type "s" mapped through the
     * shared-string list, and any other value copied as its raw text; a cell with neither is nor v
     * yields "". Because shared strings are read up front, an archive without xl/sharedStrings.xml
     * fails here even if no cell uses them.
     */
    public static List<List<String>> readFirstExcelSheet(File xlsxFile) throws Exception {
        List<List<String>> result = new ArrayList<List<String>>();
        
        List<String> sharedStrings = readSharedStrings(xlsxFile);
        
        EasyXMLNode xmlWorkspaceContent = getXMLInZip(xlsxFile, "xl/workbook.xml");
        String relId = getNodeAtPathOrException(xmlWorkspaceContent, "sheets/sheet").getAttributeAsStringOrException("r:id");
        
        String worksheetLocation = null;
        EasyXMLNode xmlWorkspaceRelations = getXMLInZip(xlsxFile, "xl/_rels/workbook.xml.rels");
        for (EasyXMLNode currentXmlNode : xmlWorkspaceRelations.getChildren("Relationship")){
            if (worksheetLocation == null){
                if (currentXmlNode.getAttribute("Id", "").equals(relId)){
                    worksheetLocation = currentXmlNode.getAttributeAsStringOrException("Target");
                }
            }
        }
        if (worksheetLocation == null){
            throw new Exception("Could not get worksheet location for id '" + relId + "'");
        }
        worksheetLocation = "xl/" + worksheetLocation;
        
        EasyXMLNode xmlWorksheet = getXMLInZip(xlsxFile, worksheetLocation);
        EasyXMLNode sheetData = xmlWorksheet.getFirstChildOrThrowException("sheetData");
        
        int rowNumber = 1;
        for (EasyXMLNode currentXmlRow : sheetData.getChildren("row")){
            try {
                List<String> currentRow = new ArrayList<String>();
                int cellNumber = 1;
                for (EasyXMLNode currentXmlCell : currentXmlRow.getChildren("c")) {
                    try {
                        // Null when the cell has no t attribute; "s".equals(null) is false, so
                        // such cells keep their raw value.
                        String t = currentXmlCell.getAttribute("t", null);
                        boolean isSharedString = "s".equals(t);
                        
                        EasyXMLNode is = currentXmlCell.getFirstChildOrNull("is");
                        if (is == null){
                            EasyXMLNode v = currentXmlCell.getFirstChildOrNull("v");
                            String stringValue = "";
                            if (v != null){
                                stringValue = v.getContent();
                            }
                            // For example, v content "3" with type "s" yields the fourth shared
                            // string; non-numeric text, a negative number or an index at or beyond
                            // the list size throws instead.
                            if (isSharedString){
                                int stringIndex;
                                try {
                                    stringIndex = Integer.parseInt(stringValue);
                                } catch (Exception e) {
                                    // The parse exception is not chained; the message carries the
                                    // offending text instead.
                                    throw new Exception("Could not read integer value from string '" + stringValue + "'");
                                }
                                if (stringIndex < 0){
                                    throw new Exception("Wrong shared string index: " + stringIndex);
                                }
                                if (stringIndex >= sharedStrings.size()){
                                    throw new Exception("Shared string index: " + stringIndex + ", but there are only " + sharedStrings.size() + " shared strings");
                                }
                                stringValue = sharedStrings.get(stringIndex);
                            }
                            currentRow.add(stringValue);
                        } else {
                            // An inline string is taken whatever the t attribute says.
                            EasyXMLNode t2 = is.getFirstChildOrThrowException("t");
                            String stringValue = t2.getContent();
                            currentRow.add(stringValue);
                        }
                    } catch (Exception e) {
                        throw new Exception("Error while reading cell #" + cellNumber + " in row #" + rowNumber, e);
                    }
                    cellNumber++;
                }
                // A row element with no c children still adds an empty list, keeping row
                // positions.
                result.add(currentRow);
            } catch (Exception e) {
                throw new Exception("Error while reading row #" + rowNumber + "(sheet location: '" + worksheetLocation + "')", e);
            }
            rowNumber++;
        }
        
        return result;
    }

    /**
     * Adds one entry per si element in document order, so a list index equals the index that cells
     * refer to. Only the first direct t child is read; an si lacking one throws and fails the
     * whole sheet read.
     */
    private static List<String> readSharedStrings(File xlsxFile) throws Exception {
        List<String> result = new ArrayList<String>();
        
        EasyXMLNode xmlSharedStrings = getXMLInZip(xlsxFile, "xl/sharedStrings.xml");
        for (EasyXMLNode currentXmlSi : xmlSharedStrings.getChildren("si")){
            EasyXMLNode t = currentXmlSi.getFirstChildOrThrowException("t");
            result.add(t.getContent());
        }
        
        return result;
    }

}
