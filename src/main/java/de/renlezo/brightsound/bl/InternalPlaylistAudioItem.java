/*
 * Describes one playlist entry by path, artist, title, optional duration and position index.
 * Entries write themselves as attributes of an item node and are rebuilt from one; the index is
 * neither written nor read, so a rebuilt entry has index 0. Ordering compares path, artist, title,
 * duration and then index, and equality means that ordering returns 0, so the same track at two
 * positions gives two unequal entries.
 */
package de.renlezo.brightsound.bl;

import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.EasyXMLNode;

public class InternalPlaylistAudioItem implements Comparable<InternalPlaylistAudioItem>{

	private static final String XML_ATTRIBUTE_NAME_TITLE_NAME = "title";
	private static final String XML_ATTRIBUTE_NAME_ARTIST_NAME = "artist";
	private static final String XML_ATTRIBUTE_NAME_PATH = "path";
	private static final String XML_ATTRIBUTE_NAME_DURATION = "duration";
	public static final String XML_NODE_NAME = "item";
	private String path;
	private String artistName;
	private String titleName;
	/**
	 * Null means no known duration; it is then left out of the XML and sorts before any value.
	 */
	private Long duration = null;
	private long index;
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getArtistName() {
		return artistName;
	}
	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}
	public String getTitleName() {
		return titleName;
	}
	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	public Long getDuration() {
		return duration;
	}
	public void setIndex(long index) {
		this.index = index;
	}
	public long getIndex() {
		return index;
	}
	/**
	 * Each null field is left out; duration is written as decimal text.
	 */
	public void addXMLNode(EasyXMLNode parentNode) throws Exception {
		EasyXMLNode thisNode = parentNode.addNode(XML_NODE_NAME);
		if (this.path != null){
			thisNode.setAttribute(XML_ATTRIBUTE_NAME_PATH, this.path);
		}
		if (this.artistName != null){
			thisNode.setAttribute(XML_ATTRIBUTE_NAME_ARTIST_NAME, this.artistName);
		}
		if (this.titleName != null){
			thisNode.setAttribute(XML_ATTRIBUTE_NAME_TITLE_NAME, this.titleName);
		}
		if (this.duration != null){
			thisNode.setAttribute(XML_ATTRIBUTE_NAME_DURATION, ""+this.duration);
		}
		
	}
	public static InternalPlaylistAudioItem readFromXMLNode(EasyXMLNode node) throws Exception {
		InternalPlaylistAudioItem result = new InternalPlaylistAudioItem();
		result.path = node.getAttribute(XML_ATTRIBUTE_NAME_PATH, null, null);
		result.artistName = node.getAttribute(XML_ATTRIBUTE_NAME_ARTIST_NAME, null, null);
		result.titleName = node.getAttribute(XML_ATTRIBUTE_NAME_TITLE_NAME, null, null);
		// Duration is parsed only when its attribute exists, so a missing one stays null rather
		// than becoming 0.
		if (node.getAttribute(XML_ATTRIBUTE_NAME_DURATION, null, null) != null){
			result.duration = node.getAttributeAsLong(XML_ATTRIBUTE_NAME_DURATION, 0L, 0L);
		} else {
			result.duration = null;
		}
		
		return result;
	}
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("InternalPlaylistAudioItem");
		result.append(" {index=" + index);
		result.append(", path=" + BrightSoundUtil.quoteOrNull(path));
		result.append(", artistName=" + BrightSoundUtil.quoteOrNull(artistName));
		result.append(", titleName=" + BrightSoundUtil.quoteOrNull(titleName));
		result.append(", duration=" + duration);
		result.append("}");
		return result.toString();
	}
	
	/**
	 * Null-aware comparison where null sorts first: (null, null) gives 0, (null, 5) gives -1, (5,
	 * null) gives 1.
	 */
	private static int compareLong(Long one, Long other){
		if (one == null){
			if (other == null){
				return 0;
			} else {
				return -1;
			}
		} else {
			if (other == null){
				return 1;
			} else {
				return one.compareTo(other);
			}
		}
	}
	
	
	/**
	 * Boxes the primitive and compares; a null other gives 1. compareTo passes the other item's
	 * primitive index, autoboxed, so the null case never arises there.
	 */
	public static int compareLong2(long one, Long other) {
		if (other == null){
			return 1;
		}
		return (new Long(one)).compareTo(other);
	}
	
	/**
	 * A null argument gives 1. Fields are compared in turn and the first difference decides; for
	 * example, equal path, artist and title with durations null and 5000 gives -1 before the index
	 * is looked at.
	 */
	@Override
	public int compareTo(InternalPlaylistAudioItem another) {
		if (another == null){
			return 1;
		}
		int result = EasyUtil.compareString(this.path, another.path);
		if (result != 0){
			return result;
		}
		result = EasyUtil.compareString(this.artistName, another.artistName);
		if (result != 0){
			return result;
		}
		result = EasyUtil.compareString(this.titleName, another.titleName);
		if (result != 0){
			return result;
		}
		result = compareLong(this.duration, another.duration);
		if (result != 0){
			return result;
		}
		result = compareLong2(this.index, another.index);
		if (result != 0){
			return result;
		}
		return result;
	}
	/**
	 * Copies every field, index included, into a new item; the strings are shared, not duplicated.
	 */
	public InternalPlaylistAudioItem cloneIt() {
		InternalPlaylistAudioItem result = new InternalPlaylistAudioItem();
		result.path = path;
		result.artistName = artistName;
		result.titleName = titleName;
		result.duration = duration;
		result.index= index;
		return result;
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof InternalPlaylistAudioItem){
			return compareTo((InternalPlaylistAudioItem) o) == 0;
		} else {
			return false;
		}
	}
	
	
	

}
