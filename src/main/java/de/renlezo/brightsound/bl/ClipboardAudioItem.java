/*
 * Holds songs as artist, title and path, and converts lists of them to and from an XML string.
 * toXMLString builds an AudioItemList root with one AudioItem child per item, and
 * parseAudioItemList reads such a string back. Both directions must therefore use the same node
 * and attribute names.
 */
package de.renlezo.brightsound.bl;

import de.renlezo.generalclasses.bl.EasyXMLNode;

import java.util.ArrayList;
import java.util.List;

public class ClipboardAudioItem {
    private static final String XML_NODE_NAME_ITEM = "AudioItem";
    private static final String XML_NODE_NAME_LIST = "AudioItemList";
    private static final String XML_ATTRIBUTE_NAME_ARTIST = "artist";
    private static final String XML_ATTRIBUTE_NAME_TITLE = "title";
    private static final String XML_ATTRIBUTE_NAME_PATH = "path";

    private String artist;
    private String title;
    private String path;

    public ClipboardAudioItem(String artist, String title, String path){
        this.artist = artist;
        this.title = title;
        this.path = path;
    }

    /**
     * A null field gets no attribute at all, which parse turns back into null, so null survives
     * the round trip.
     */
    public void addToXMLNode(EasyXMLNode parentNode) throws Exception {
        EasyXMLNode node = parentNode.addNode(XML_NODE_NAME_ITEM);
        if(artist != null){
            node.setAttribute(XML_ATTRIBUTE_NAME_ARTIST, artist);
        }
        if(title != null){
            node.setAttribute(XML_ATTRIBUTE_NAME_TITLE, title);
        }
        if(path != null){
            node.setAttribute(XML_ATTRIBUTE_NAME_PATH, path);
        }
    }

    /**
     * Requires the root to be named AudioItemList through assertName, and reads only its AudioItem
     * children in order; other children are skipped.
     */
    public static List<ClipboardAudioItem> parseAudioItemList(String xmlString) throws Exception {
        List<ClipboardAudioItem> result = new ArrayList<ClipboardAudioItem>();
        EasyXMLNode parentNode = EasyXMLNode.read(xmlString);
        parentNode.assertName(XML_NODE_NAME_LIST);
        for(EasyXMLNode child : parentNode.getChildren(XML_NODE_NAME_ITEM)){
            ClipboardAudioItem newItem = parse(child);
            result.add(newItem);
        }
        return result;
    }

    private static ClipboardAudioItem parse(EasyXMLNode item) {
        return new ClipboardAudioItem(
                item.getAttribute(XML_ATTRIBUTE_NAME_ARTIST, null)
                , item.getAttribute(XML_ATTRIBUTE_NAME_TITLE, null)
                , item.getAttribute(XML_ATTRIBUTE_NAME_PATH, null)
        );
    }

    /**
     * An empty list gives a root element with no children.
     */
    public static String toXMLString(List<ClipboardAudioItem> items) throws Exception {
        EasyXMLNode parentNode = new EasyXMLNode(XML_NODE_NAME_LIST);
        for(ClipboardAudioItem item : items){
            item.addToXMLNode(parentNode);
        }
        return parentNode.toString();
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
