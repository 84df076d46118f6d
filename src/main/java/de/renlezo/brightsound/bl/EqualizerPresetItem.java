/*
 * Pairs a center frequency with a band level for one equalizer entry; the frequency -1 marks the
 * balance item, whose level holds the left/right balance instead of a gain. Items write themselves
 * as attributes of an item node and are rebuilt from one.
 */
package de.renlezo.brightsound.bl;

import de.renlezo.generalclasses.bl.EasyXMLNode;

import java.io.Serializable;

public class EqualizerPresetItem implements Serializable {

	private static final long serialVersionUID = -6605974516259835489L;
	private static final String XML_ATTRIBUTE_NAME_BAND_LEVEL = "bandLevel";
	private static final String XML_ATTRIBUTE_NAME_CENTER_FREQUENCY = "centerFrequency";
	public static final String XML_NODE_NAME = "item";
	private Integer centerFrequency;
	private Short bandLevel;

	public EqualizerPresetItem(Integer centerFrequency, Short bandLevel) {
		this.centerFrequency = centerFrequency;
		this.bandLevel = bandLevel;
	}
	
	public Integer getCenterFrequency() {
		return centerFrequency;
	}
	
	public Short getBandLevel() {
		return bandLevel;
	}
	
	public void setBandLevel(short centerFrequency) {
		this.bandLevel = centerFrequency;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("EqualizerPresetItem");
		result.append(" {centerFrequency=" + centerFrequency);
		result.append(", bandLevel=" + bandLevel);
		result.append("}");
		return result.toString();
	}

	/**
	 * The null check keeps the unboxing comparison from throwing on an item without a frequency.
	 */
	public boolean isBalance() {
		if (centerFrequency == null){
			return false;
		}
		return centerFrequency == EqualizerPreset.CENTER_FREQUENCY_USED_FOR_BALANCE;
	}

	/**
	 * Null fields are left out of the node; present ones are written as decimal text.
	 */
	public void addXMLNode(EasyXMLNode parentNode) throws Exception {
		EasyXMLNode thisNode = parentNode.addNode(XML_NODE_NAME);
		if (this.centerFrequency != null){
			thisNode.setAttribute(XML_ATTRIBUTE_NAME_CENTER_FREQUENCY, ""+this.centerFrequency);
		}
		if (this.bandLevel != null){
			thisNode.setAttribute(XML_ATTRIBUTE_NAME_BAND_LEVEL, ""+this.bandLevel);
		}
	}
	/**
	 * Both attributes are read as int; the level is then narrowed to short, so values outside the
	 * short range wrap.
	 */
	public static EqualizerPresetItem readFromXMLNode(EasyXMLNode node) throws Exception {
		return new EqualizerPresetItem(node.getAttributeAsInt(XML_ATTRIBUTE_NAME_CENTER_FREQUENCY), (short)node.getAttributeAsInt(XML_ATTRIBUTE_NAME_BAND_LEVEL));
	}
}
