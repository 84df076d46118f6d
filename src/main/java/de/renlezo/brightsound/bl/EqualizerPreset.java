/*
 * Models an equalizer preset as an id, a label and an ordered list of band items, where at most
 * the first item marked with center frequency -1 is treated as the left/right balance. Band items
 * are matched by position against a device's frequencies to decide compatibility. The balance item
 * is turned into left and right volume factors. Presets are written to and rebuilt from XML nodes,
 * and band-level changes go both to the item list and to the database access object.
 */
package de.renlezo.brightsound.bl;

import android.util.Pair;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.EasyXMLNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EqualizerPreset implements Serializable{

	private static final long serialVersionUID = -5283658311581782809L;
	
	/**
	 * Center frequency value that marks an item as the balance item rather than a band; isBalance
	 * compares against it.
	 */
	public static final int CENTER_FREQUENCY_USED_FOR_BALANCE = -1;
	private static final String XML_ATTRIBUTE_NAME_LABEL = "label";
	private static final String XML_ATTRIBUTE_NAME_ID = "equalizerPresetID";
	private static final String XML_NODE_NAME_ITEMS = "items";
	public static final String XML_NODE_NAME = "equalizerPreset";
	
	/**
	 * Id given to presets built by createNewCurrentPreset.
	 */
	public static final long CURRENT_PRESET_ID = 0;
	
	/**
	 * Balance level range used by getLeftAndRightVolumeShare: 0 is centered, and at -100 or 100
	 * one side's share reaches 0.
	 */
	public static short BALANCE_CENTER_VALUE = 0;
	public static short BALANCE_MIN_VALUE = -100;
	public static short BALANCE_MAX_VALUE = 100;

	
	private Long id;
	private String label;
	/**
	 * Band items in order, possibly including a balance item; the constructor stores the given
	 * list itself rather than a copy.
	 */
	private List<EqualizerPresetItem> itemsIncludingBalance = new ArrayList<>();
	
	public EqualizerPreset(long id, String label, List<EqualizerPresetItem> items){
		this.id = id;
		this.label = label;
		this.itemsIncludingBalance = items;
	}

	public Long getID() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public List<EqualizerPresetItem> getItemsIncludingBalanceItem() {
		return itemsIncludingBalance;
	}
	
	/**
	 * Returns a new list of the non-balance items in their original order, or null when there is
	 * no item list.
	 */
	public List<EqualizerPresetItem> getItemsWithoutBalanceItem() {
		if (itemsIncludingBalance == null){
			return null;
		}
		List<EqualizerPresetItem> result = new ArrayList<EqualizerPresetItem>();
		for (EqualizerPresetItem item:itemsIncludingBalance){
			if (!item.isBalance()){
				result.add(item);
			}
		}
		return result;
	}
	
	
	/**
	 * Returns the first item marked as balance, or null when none is present.
	 */
	private EqualizerPresetItem getBalanceItem(){
		for (EqualizerPresetItem item:itemsIncludingBalance){
			if (item.isBalance()){
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the balance item's level narrowed to short, or the given fallback when the preset
	 * has no balance item.
	 */
	public short getBalanceAsShort(short useIfNotFound){
		EqualizerPresetItem balanceItem = getBalanceItem();
		if (balanceItem == null){
			return useIfNotFound;
		} else {
			return (short)balanceItem.getBandLevel();
		}
	}

	
	/**
	 * Matches band items, balance excluded, to the given frequencies by position: both lists must
	 * have the same length and equal frequencies at each index. Example: bands 60 and 230 against
	 * [60, 230] gives true; against [230, 60] or [60] gives false.
	 */
	public boolean isCompatibleWith(List<Integer> centerFrequenciesIncludingBalance) {
		List<EqualizerPresetItem> items = getItemsWithoutBalanceItem();
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("this items = " + EasyUtil.toString(items, "\n - ",  "", "")
				+ "\n  , centerFrequencies = " + EasyUtil.toString(centerFrequenciesIncludingBalance,  "", "", ", "));
		if (centerFrequenciesIncludingBalance == null){
			return false;
		}
		if ((items == null) || (items.size() != centerFrequenciesIncludingBalance.size())){
			return false;
		}
		for (int i=0; i<items.size(); i++){
			if (!items.get(i).getCenterFrequency().equals(centerFrequenciesIncludingBalance.get(i))){
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Builds a preset with id CURRENT_PRESET_ID and an empty label: a balance item comes first,
	 * then one item per given frequency in order, all at level 0.
	 */
	public static EqualizerPreset createNewCurrentPreset(List<Integer> centerFrequenciesIncludingBalance) {
		EqualizerPreset result = new EqualizerPreset(CURRENT_PRESET_ID, "", new ArrayList<EqualizerPresetItem>());
		Short zeroDecibelValue = 0;
		result.itemsIncludingBalance.add(new EqualizerPresetItem(CENTER_FREQUENCY_USED_FOR_BALANCE, zeroDecibelValue));
		for (Integer next:centerFrequenciesIncludingBalance){
			result.itemsIncludingBalance.add(new EqualizerPresetItem(next, zeroDecibelValue));
		}
		return result;
	}

	/**
	 * The first argument picks the item by list position and the second becomes its band level;
	 * that item's center frequency then identifies the band for the database update, so the
	 * in-memory change is made first and remains if the database call throws.
	 */
	public void changeBandLevel(short level, final short centerFrequency, BrightSoundDA da) throws Exception {
		itemsIncludingBalance.get(level).setBandLevel(centerFrequency);
		final int selectedPreset = itemsIncludingBalance.get(level).getCenterFrequency();
		da.changeEqualizerPresetBandLevel(id, selectedPreset, centerFrequency);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("EqualizerPreset{id=" + id + ", label = '" + label + "'");
		result.append(", items: " + EasyUtil.toString(itemsIncludingBalance, "\n - ",  "", ""));
		result.append("}");
		return result.toString();
	}

	/**
	 * Turns the balance level into left and right volume factors: the side the balance points to
	 * keeps 1 and the other shrinks linearly. Example: level -50 gives right = (-100 - -50) / -100
	 * = 0.5, left 1; level 25 gives left = (100 - 25) / 100 = 0.75, right 1; a null preset, a
	 * missing balance item or level 0 gives 1 for both.
	 */
	public static Pair<Float, Float> getLeftAndRightVolumeShare(
			EqualizerPreset currentPreset) {
		float defaultResult = 1f;
		if ((currentPreset == null)){
			return new Pair<Float, Float>(defaultResult, defaultResult);
		}
		EqualizerPresetItem balanceItem = currentPreset.getBalanceItem();
		if (balanceItem == null){
			return new Pair<Float, Float>(defaultResult, defaultResult);
		}
		float leftRightLevel = balanceItem.getBandLevel();
		float maxRange = BALANCE_MAX_VALUE;
		float minRange = BALANCE_MIN_VALUE;
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("level = " + leftRightLevel + ", min = " + minRange + ", max = " + maxRange);
		float leftShare = defaultResult;
		float rightShare = defaultResult;
		if (leftRightLevel < BALANCE_CENTER_VALUE){
			leftShare = defaultResult;
			rightShare = (minRange - leftRightLevel)/minRange;
		} else if (leftRightLevel > BALANCE_CENTER_VALUE){
			rightShare = defaultResult;
			leftShare = (maxRange - leftRightLevel)/maxRange;
		}
		
		return new Pair<Float, Float>(leftShare, rightShare);
	}

	/**
	 * Appends an equalizerPreset node with an items child holding each item, balance included; the
	 * id written comes from the argument, not this preset, and is omitted when null, as is a null
	 * label.
	 */
	public void addXMLNode(EasyXMLNode parentNode, Long id) throws Exception {
		EasyXMLNode thisNode = parentNode.addNode(XML_NODE_NAME);
		if (id != null){
			thisNode.setAttribute(XML_ATTRIBUTE_NAME_ID, id.longValue());
		}
		if (this.label != null){
			thisNode.setAttribute(XML_ATTRIBUTE_NAME_LABEL, this.label);
		}
		EasyXMLNode itemsNode = thisNode.addNode(XML_NODE_NAME_ITEMS);
		for (EqualizerPresetItem next:itemsIncludingBalance){
			next.addXMLNode(itemsNode);
		}
	}
	/**
	 * Rebuilds a preset from a node laid out as addXMLNode writes it; the items child is required,
	 * each item child becomes an item in document order, and a missing label becomes null.
	 */
	public static EqualizerPreset readFromXMLNode(EasyXMLNode node) throws Exception {
		List<EqualizerPresetItem> items = new ArrayList<EqualizerPresetItem>();
		EasyXMLNode itemsNode = node.getFirstChildOrThrowException(XML_NODE_NAME_ITEMS);
		for (EasyXMLNode next:itemsNode.getChildren(EqualizerPresetItem.XML_NODE_NAME)){
			items.add(EqualizerPresetItem.readFromXMLNode(next));
		}
		return new EqualizerPreset(node.getAttributeAsLong(XML_ATTRIBUTE_NAME_ID), node.getAttribute(XML_ATTRIBUTE_NAME_LABEL, null), items);
	}
}
