/*
 * Holds the ordered entries of an internal playlist, answers per-index title, artist, path,
 * duration and URI queries, and reorders, inserts or removes entries. Entries are built from a
 * caller's list, loaded for one collection ID through BrightSoundDA, or read from XML. They can be
 * written back to XML with or without that ID. Most edits rewrite each entry's stored index to its
 * list position. The moveItem, removeItem and add methods then hand the whole object to
 * updateInternalPlaylistAudioItems, while the two ordering methods make no data access call. URIs
 * come from an entry's path, or, when the path is null, from a media store lookup by artist and
 * title.
 */
package de.renlezo.brightsound.bl;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.EasyXMLNode;
import de.renlezo.generalclasses.bl.ReturnableObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InternalPlaylistAudioItems implements AudioItems{

    public static final String XML_NODE_NAME = "internalPlaylist";
    private static final String XML_NODE_NAME_ITEMS = "items";
    private static final String XML_ATTRIBUTE_NAME_ID = "audioCollectionID";
    private static final String ROOT_SYMBOL = "/";

    /**
     * The same list object is returned by getItems and getInternalPlaylistAudioItems, and the list
     * constructor stores the caller's list itself, so changes made here and by those holders are
     * visible to each other.
     */
    private List<InternalPlaylistAudioItem> items = new ArrayList<>();

    /**
     * Used only by readFromXMLNode, which fills the initially empty list.
     */
    private InternalPlaylistAudioItems(){

    }

    public InternalPlaylistAudioItems(List<InternalPlaylistAudioItem> pInitialItems) throws Exception{
        items = pInitialItems;
    }

    public InternalPlaylistAudioItems(long audioCollectionID, BrightSoundDA dataAccess) throws Exception{
        items = dataAccess.getInternalPlaylistAudioItemsList(audioCollectionID);
    }

    public List<InternalPlaylistAudioItem> getItems() {
        return items;
    }

    /**
     * Reads entry 0 for the current path, artist and title, so an empty playlist throws
     * IndexOutOfBoundsException. Current album stays null because entries carry no album, matching
     * getAlbumName.
     */
    public AudioCollection createNewAudioCollection(String label) {
        AudioCollection esReturn = new AudioCollection();

        esReturn.setLabel(label);

        esReturn.setType(AudioCollection.Type.INTERNAL_PLAYLIST);

        esReturn.setAutomaticDeletionAllowed(true);
        esReturn.setLastAccessTime(System.currentTimeMillis());
        esReturn.setPath(null);
        esReturn.setArtistName(null);
        esReturn.setAlbumName(null);
        esReturn.setTitleName(null);
        esReturn.setPlaylistName(null);

        esReturn.setCurrentPath(items.get(0).getPath());
        esReturn.setCurrentArtistName(items.get(0).getArtistName());
        esReturn.setCurrentAlbumName(null);
        esReturn.setCurrentTitleName(items.get(0).getTitleName());
        esReturn.setCurrentIndex(0);
        esReturn.setCurrentPosInMillis(0L);

        return esReturn;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public String getTitleName(int index) {
        String returnValue = null;
        if ((index >= 0) && (index < items.size())){
            returnValue = items.get(index).getTitleName();
        }
        return returnValue;
    }

    @Override
    public String getArtistName(int index) {
        String returnValue = null;
        if ((index >= 0) && (index < items.size())){
            returnValue = items.get(index).getArtistName();
        }
        return returnValue;
    }

    @Override
    public String getAlbumName(int index) {
        return null;
    }


    @Override
    public String getPath(int index) {
        String returnValue = null;
        if ((index >= 0) && (index < items.size())){
            returnValue = items.get(index).getPath();
        }
        return returnValue;
    }

    @Override
    public Uri getUri(Context context, int index) throws Exception {
        Uri returnValue = null;
        if ((index >= 0) && (index < items.size())){
            InternalPlaylistAudioItem item = items.get(index);
            String path = item.getPath();
            if (path != null){
                if (path.startsWith(ROOT_SYMBOL)){
                    returnValue = Uri.fromFile(new File(path));
                }else{
                    returnValue = Uri.parse(path);
                }
            }else{
                returnValue = getUriForArtistAndTitleOrNull(context, item.getArtistName(), item.getTitleName());
            }
        }
        return returnValue;
    }


    /**
     * Queries the media store by artist and title with no album and takes the first match only.
     * Its row id is appended to the external audio content URI, so id 42 gives that URI followed
     * by "/42". No match gives null.
     */
    private Uri getUriForArtistAndTitleOrNull(Context context, String artistName, String titleName) throws Exception{
        Uri returnValue = null;
        List<MediaStoreAudioItem> mediaStoreAudioItems = MediaStoreDA.getAudioItems(context, artistName, null, titleName, true);
        if (!mediaStoreAudioItems.isEmpty()){
            MediaStoreAudioItem firstItem = mediaStoreAudioItems.get(0);
            long id = firstItem.getId();
            returnValue = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }
        return returnValue;
    }

    @Override
    public Long getDurationInMillis(int index) {
        Long returnValue = null;
        if ((index >= 0) && (index < items.size())){
            returnValue = items.get(index).getDuration();
        }
        return returnValue;
    }

    @Override
    public List<InternalPlaylistAudioItem> getInternalPlaylistAudioItems() {
        return items;
    }

    /**
     * Swaps the entry at index with its neighbour: UP targets index-1, DOWN targets index+1. The
     * edge checks run first, so moving the first entry up or the last entry down throws before the
     * general range check.
     */
    public void moveItem(long audioCollectionID, int index, AudioCollection.MoveDirection direction, BrightSoundDA pDataAccess) throws Exception{
        if (index == 0){
            if (direction == AudioCollection.MoveDirection.UP){
                throw new Exception("First item cannot be moved up");
            }
        }
        if (index == items.size() - 1){
            if (direction == AudioCollection.MoveDirection.DOWN){
                throw new Exception("Last item cannot be moved up");
            }
        }
        int toIndex = index - 1;
        if (direction == AudioCollection.MoveDirection.DOWN){
            toIndex = index + 1;
        }
        if ((index < 0) || (index >= items.size())){
            throw new Exception("index " + index + " ouf of range 0, ..., "  + (items.size()-1));
        }
        long indexOfFirstItem = items.get(index).getIndex();
        items.get(index).setIndex(items.get(toIndex).getIndex());
        items.get(toIndex).setIndex(indexOfFirstItem);
        Collections.swap(items, index, toIndex);
        //in case of not continuous index numbers, fix it:
        for (int i = 0; i < items.size(); i++){
            // Stored indexes 0, 2, 5 become 0, 1, 2 here, whatever the swap left.
            items.get(i).setIndex(i);
        }

        pDataAccess.updateInternalPlaylistAudioItems(audioCollectionID, this);
    }

    /**
     * Removes one entry and lowers the stored index of every later entry by one. For stored
     * indexes 0, 1, 2, 3, removing position 1 leaves 0, 1, 2. The shortened list is then saved.
     */
    public InternalPlaylistAudioItem removeItem(long audioCollectionID, int index, BrightSoundDA pDataAccess) throws Exception{
        if ((index < 0) || (index >= items.size())){
            throw new Exception("index " + index + " ouf of range 0, ..., "  + (items.size()-1));
        }
        InternalPlaylistAudioItem esReturnValue = items.remove(index);

        for (int i = index; i < items.size(); i++){
            items.get(i).setIndex(items.get(i).getIndex()-1);
        }

        pDataAccess.updateInternalPlaylistAudioItems(audioCollectionID, this);

        return esReturnValue;
    }

    /**
     * Delegates to addAllItems with a one-element list, so the item lands just after position
     * index.
     */
    public void addItem(long audioCollectionID, InternalPlaylistAudioItem itemToAdd, int index, BrightSoundDA pDataAccess) throws Exception{
        addAllItems(audioCollectionID, EasyUtil.createList(itemToAdd), index, pDataAccess);
    }

    /**
     * Moves the entry at currentIndex to the front and shuffles the rest behind it, so the
     * returned current index is always 0.
     */
    public int orderRandomly(long audioCollectionID, int currentIndex, BrightSoundDA pDataAccess) throws Exception{
        if ((currentIndex < 0) || (currentIndex >= items.size())){
            throw new Exception("currentIndex " + currentIndex + " ouf of range 0, ..., "  + (items.size()-1));
        }
        int esReturnValue = 0;

        // A copy is shuffled and then swapped in, so a list obtained earlier from getItems keeps
        // the old order.
        List<InternalPlaylistAudioItem> newItems = new ArrayList<>(items);
        InternalPlaylistAudioItem currentItem = newItems.remove(currentIndex);
        Collections.shuffle(newItems);
        newItems.add(0, currentItem);
        esReturnValue = 0;
        items = newItems;
        for (int i = 0; i < items.size(); i++){
            items.get(i).setIndex(i);
        }

        return esReturnValue;
    }


    /**
     * Sorts by the entries' natural ordering and returns where the current entry ended up. The
     * lookup uses equals, so if an earlier entry equals the current one, that earlier position is
     * returned.
     */
    public int orderByPathArtistTitle(long audioCollectionID, int currentIndex, BrightSoundDA pDataAccess) throws Exception{
        if ((currentIndex < 0) || (currentIndex >= items.size())){
            throw new Exception("currentIndex " + currentIndex + " ouf of range 0, ..., "  + (items.size()-1));
        }
        int esReturnValueIndex = -1;
        InternalPlaylistAudioItem currentItem = items.get(currentIndex);
        Collections.sort(items);
        for (int i = 0; i < items.size(); i++){
            if (items.get(i).equals(currentItem)){
                esReturnValueIndex = i;
                break;
            }
        }
        if (esReturnValueIndex < 0){
            throw new Exception("Could not find current item in sorted list");
        }
        for (int i = 0; i < items.size(); i++){
            items.get(i).setIndex(i);
        }

        return esReturnValueIndex;
    }

    @Override
    public String toString() {
        return "InternalPlaylistAudioItems{" +
                EasyUtil.toString(items, "\n - ", "", "") +
                "\n}";
    }

    /**
     * Inserts after position index. An index of -1 puts the items at the front, and size-1 appends
     * them. All stored indexes are then renumbered before saving.
     */
    public void addAllItems(long audioCollectionID, List<InternalPlaylistAudioItem> itemsToAdd, int index, BrightSoundDA pDataAccess) throws Exception{
        items.addAll(index+1, itemsToAdd);
        for (int i = 0; i < items.size(); i++){
            items.get(i).setIndex(i);
        }

        pDataAccess.updateInternalPlaylistAudioItems(audioCollectionID, this);
    }

    /**
     * Appends an internalPlaylist node to parent, sets the collection ID attribute only when one
     * is given, and nests each entry under an items child.
     */
    public void addXMLNode(EasyXMLNode parent, Long pAudioCollectionID) throws Exception {
        EasyXMLNode pNode = parent.addNode(XML_NODE_NAME);
        if (pAudioCollectionID != null){
            pNode.setAttribute(XML_ATTRIBUTE_NAME_ID, pAudioCollectionID);
        }
        EasyXMLNode itemsNode = pNode.addNode(XML_NODE_NAME_ITEMS);
        for (InternalPlaylistAudioItem item : items){
            item.addXMLNode(itemsNode);
        }
    }

    /**
     * Builds the same structure as a standalone node, without the collection ID attribute.
     */
    public EasyXMLNode createXMLNode() throws Exception {
        EasyXMLNode esReturn = new EasyXMLNode(XML_NODE_NAME);
        EasyXMLNode itemsNode = esReturn.addNode(XML_NODE_NAME_ITEMS);
        for (InternalPlaylistAudioItem item : items){
            item.addXMLNode(itemsNode);
        }
        return esReturn;
    }

    /**
     * Needs an items child, and reads each of its "item" children in document order. The stored
     * indexes are taken from the XML as they are. If a holder is passed, it receives the
     * audioCollectionID attribute read as a Long.
     */
    public static InternalPlaylistAudioItems readFromXMLNode(EasyXMLNode containerNode, ReturnableObject<Long> pAudioCollectionIDReturnableObject) throws Exception {
        //TODO: throw an exception when container node has different name then expected XML_NODE_NAME
        InternalPlaylistAudioItems esReturn = new InternalPlaylistAudioItems();
        if (pAudioCollectionIDReturnableObject != null){
            pAudioCollectionIDReturnableObject.set(containerNode.getAttributeAsLong(XML_ATTRIBUTE_NAME_ID));
        }
        List<EasyXMLNode> childs = containerNode.getFirstChildOrThrowException(XML_NODE_NAME_ITEMS).getChildren("item");
        for (EasyXMLNode child : childs){
            esReturn.items.add(InternalPlaylistAudioItem.readFromXMLNode(child));
        }
        return esReturn;
    }

    /**
     * Both positions are clamped. itemIndex is clamped to the current entries, and targetIndex to
     * 0..size after the removal. With 5 entries, moving 1 to 10 removes it, clamps 10 to 4 and
     * appends it, returning 4.
     */
    public int moveItem(long audioCollectionID, int itemIndex, int targetIndex, BrightSoundDA pDataAccess) throws Exception{
        InternalPlaylistAudioItem itemToMove = items.remove(EasyUtil.putInRange(itemIndex, 0, items.size()-1));
        int newIndex = targetIndex;
        if (newIndex < 0) newIndex = 0;
        if (newIndex > items.size()) newIndex = items.size();
        items.add(newIndex, itemToMove);

        pDataAccess.updateInternalPlaylistAudioItems(audioCollectionID, this);

        return newIndex;

    }
}
