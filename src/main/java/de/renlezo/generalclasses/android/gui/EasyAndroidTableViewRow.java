/*
 * Holds one table row: a key object of type K, an optional tool-tip text and the cell values in
 * column order. The getters are protected, so only subclasses and classes in this package read
 * them.
 */
package de.renlezo.generalclasses.android.gui;

import java.util.Arrays;
import java.util.List;

public class EasyAndroidTableViewRow<K>{
	private List<Object> rowData;
	private K rowObject;
	private String toolTipText;

	public EasyAndroidTableViewRow(K rowObject, String toolTipText, List<Object> rowData){
    	this.rowObject = rowObject;
    	this.toolTipText = toolTipText;
		this.rowData = rowData;
	}

	/**
	 * Arrays.asList wraps the varargs array as a fixed-size list in argument order.
	 */
	public EasyAndroidTableViewRow(K rowObject, String toolTipText, Object ... values) throws Exception{
		this(rowObject, toolTipText, Arrays.asList(values));
	}

	protected K getRowObject(){
		return rowObject;
	}
	
	protected String getToolTipText(){
		return toolTipText;
	}

	protected List<Object> getRowData() {
		return rowData;
	}
}
