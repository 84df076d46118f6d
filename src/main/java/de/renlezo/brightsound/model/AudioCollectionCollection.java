/*
 * Holds collection ids in list order plus a map from id to label; toString prints one line per id
 * in list order, and no entries when either part is null.
 */
package de.renlezo.brightsound.model;

import java.util.List;
import java.util.Map;

public class AudioCollectionCollection {

	private Map<Long, String> idToLabel;
	private List<Long> idList;
	
	public Map<Long, String> getIdToLabel() {
		return idToLabel;
	}
	public void setIdToLabel(Map<Long, String> idToLabel) {
		this.idToLabel = idToLabel;
	}
	public List<Long> getIdList() {
		return idList;
	}
	public void setIdList(List<Long> idList) {
		this.idList = idList;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("AudioCollectionCollection{");
		if (idList != null && idToLabel != null){
			for (Long nextId: idList){
				// An id without a map entry prints as 'null'.
				result.append("\n - id " + nextId + ": '" + idToLabel.get(nextId) + "'");
			}
		}
		result.append("}");
		return result.toString();
	}
	
	
}
