package de.renlezo.generalclasses.bl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Use this class for storing additional settings in an XML-File.
 * 
 */
public class EasySettings {
	/**
	 * Items are keyed by name, so each name holds exactly one item and a later add or set with the
	 * same name replaces it. Iteration follows the sorted names, which fixes the entry order in
	 * save and toString.
	 */
	private SortedMap<String, EasySettingsItem> items = new TreeMap<String, EasySettingsItem>();

	/**
	 * Types of acceptable settings
	 */
	public static enum SettingType {
		/**
		 * load turns DIR, INPUT_FILE and OUTPUT_FILE into File, LONG into Long, DOUBLE into
		 * Double, and everything else into String. A new constant would be loaded as a String
		 * unless load gets its own branch.
		 */
		STRING, DIR, INPUT_FILE, OUTPUT_FILE, LONG, DOUBLE;
	}

	/**
	 * Adds a setting for an existing file.
	 * 
	 * @param name
	 *            technical name - this is the key for the setting
	 * @param value
	 *            actual value
	 * @param defaultValue
	 *            default value
	 * @param label
	 *            User visible label
	 * @param orderPosition
	 *            position of the setting. 0 means at first position
	 * @param visibleInSettingsDialog
	 */
	public void addInputFileSetting(String name, File value, File defaultValue, String label, int orderPosition,
			boolean visibleInSettingsDialog) {
		this.addSetting(SettingType.INPUT_FILE, name, value, defaultValue, label, orderPosition,
				visibleInSettingsDialog);
	}

	/**
	 * Same as addInputFileSetting(String name, File value, File defaultValue,
	 * String label, int orderPosition, boolean visibleInSettingsDialog), but
	 * the default value will be the same as the actual value
	 */
	public void addInputFileSetting(String name, File value, String label, int orderPosition,
			boolean visibleInSettingsDialog) {
		// The default equals the initial value, so loading a file that lacks this key brings that
		// initial value back.
		this.addSetting(SettingType.INPUT_FILE, name, value, value, label, orderPosition, visibleInSettingsDialog);
	}

	/**
	 * Adds a setting for a non-existing file.
	 * 
	 * @param name
	 *            technical name - this is the key for the setting
	 * @param value
	 *            actual value
	 * @param defaultValue
	 *            default value
	 * @param label
	 *            User visible label
	 * @param orderPosition
	 *            position of the setting. 0 means at first position
	 * @param visibleInSettingsDialog
	 */
	public void addOutputFileSetting(String name, File value, File defaultValue, String label, int orderPosition,
			boolean visibleInSettingsDialog) {
		this.addSetting(SettingType.OUTPUT_FILE, name, value, defaultValue, label, orderPosition,
				visibleInSettingsDialog);
	}

	/**
	 * Same as addOutputFileSetting(String name, File value, File defaultValue,
	 * String label, int orderPosition, boolean visibleInSettingsDialog), but
	 * the default value will be the same as the actual value
	 */
	public void addOutputFileSetting(String name, File value, String label, int orderPosition,
			boolean visibleInSettingsDialog) {
		this.addSetting(SettingType.OUTPUT_FILE, name, value, value, label, orderPosition, visibleInSettingsDialog);
	}

	/**
	 * Adds a setting for a String value
	 * 
	 * @param name
	 *            technical name - this is the key for the setting
	 * @param value
	 *            actual value
	 * @param defaultValue
	 *            default value
	 * @param label
	 *            User visible label
	 * @param orderPosition
	 *            position of the setting. 0 means at first position
	 * @param visibleInSettingsDialog
	 */
	public void addStringSetting(String name, String value, String defaultValue, String label, int orderPosition,
			boolean visibleInSettingsDialog) {
		this.addSetting(SettingType.STRING, name, value, defaultValue, label, orderPosition, visibleInSettingsDialog);
	}

	/**
	 * Same as addStringSetting(String name, String value, String defaultValue,
	 * String label, int orderPosition, boolean visibleInSettingsDialog), but
	 * the default value will be the same as the actual value
	 */
	public void addStringSetting(String name, String value, String label, int orderPosition,
			boolean visibleInSettingsDialog) {
		this.addSetting(SettingType.STRING, name, value, value, label, orderPosition, visibleInSettingsDialog);
	}

	/**
	 * Adds a setting for a File of a directory
	 * 
	 * @param name
	 *            technical name - this is the key for the setting
	 * @param value
	 *            actual value
	 * @param defaultValue
	 *            default value
	 * @param label
	 *            User visible label
	 * @param orderPosition
	 *            position of the setting. 0 means at first position
	 * @param visibleInSettingsDialog
	 */
	public void addDirSetting(String name, File value, File defaultValue, String label, int orderPosition,
			boolean visibleInSettingsDialog) {
		this.addSetting(SettingType.DIR, name, value, defaultValue, label, orderPosition, visibleInSettingsDialog);
	}

	/**
	 * Same as addDirSetting(String name, File value, File defaultValue, String
	 * label, int orderPosition, boolean visibleInSettingsDialog), but the
	 * default value will be the same as the actual value
	 */
	public void addDirSetting(String name, File value, String label, int orderPosition,
			boolean visibleInSettingsDialog) {
		this.addSetting(SettingType.DIR, name, value, value, label, orderPosition, visibleInSettingsDialog);
	}

	/**
	 * Adds a setting for a numeric value of type Long
	 * 
	 * @param name
	 *            technical name - this is the key for the setting
	 * @param value
	 *            actual value
	 * @param defaultValue
	 *            default value
	 * @param label
	 *            User visible label
	 * @param orderPosition
	 *            position of the setting. 0 means at first position
	 * @param visibleInSettingsDialog
	 */
	public void addLongSetting(String name, Long value, Long defaultValue, String label, int orderPosition,
			boolean visibleInSettingsDialog) {
		this.addSetting(SettingType.LONG, name, value, defaultValue, label, orderPosition, visibleInSettingsDialog);
	}

	/**
	 * Same as addLongSetting(String name, Long value, Long defaultValue, String
	 * label, int orderPosition, boolean visibleInSettingsDialog) , but the
	 * default value will be the same as the actual value
	 */
	public void addLongSetting(String name, Long value, String label, int orderPosition,
			boolean visibleInSettingsDialog) {
		this.addSetting(SettingType.LONG, name, value, value, label, orderPosition, visibleInSettingsDialog);
	}

	/**
	 * Adds a setting for a numeric value of type Double
	 * 
	 * @param name
	 *            technical name - this is the key for the setting
	 * @param value
	 *            actual value
	 * @param label
	 *            User visible label
	 * @param orderPosition
	 *            position of the setting. 0 means at first position
	 * @param visibleInSettingsDialog
	 */
	public void addDoubleSetting(String name, Double value, String label, int orderPosition,
			boolean visibleInSettingsDialog) {
		// Doubles have no separate default parameter, so the initial value is also the value that
		// load restores when the key is missing.
		this.addSetting(SettingType.DOUBLE, name, value, value, label, orderPosition, visibleInSettingsDialog);
	}

	/**
	 * Adds a setting
	 * 
	 * @param type
	 * @param name
	 * @param value
	 * @param defaultValue
	 * @param label
	 * @param orderPosition
	 * @param visibleInSettingsDialog
	 */
	private void addSetting(SettingType type, String name, Object value, Object defaultValue, String label,
			int orderPosition, boolean visibleInSettingsDialog) {
		EasySettingsItem it = new EasySettingsItem(type, name, label, value, defaultValue, orderPosition,
				visibleInSettingsDialog);
		// Replaces any earlier item with the same name, including its type, label and position.
		items.put(name, it);
	}

	/**
	 * Returns all settings that are marked to be showed in Dialogs.
	 * 
	 * @return all settings that are marked to be shown.
	 */
	public SortedSet<EasySettingsItem> getAllSettingsVisibleInDialog() {
		// The TreeSet orders by compareTo, by orderPosition first and then by name. Names are
		// unique map keys and two different names never compare equal, so no visible item is
		// dropped.
		SortedSet<EasySettings.EasySettingsItem> ret = new TreeSet<EasySettings.EasySettingsItem>();
		for (EasySettingsItem curItem : items.values()) {
			if (curItem.isVisibleInSettingsDialog()) {
				ret.add(curItem);
			}
		}
		return ret;
	}

	/**
	 * Returns the file value for the specified key.<br>
	 * <br>
	 * Only returns the object if the setting has a type which provides to put a
	 * File. (This means it is of type INPUT_FILE or OUTPUT_FILE). If the
	 * value is not there, null will be returned. If the setting does not have
	 * the correct type, null will be returned, too.
	 * 
	 * @param key
	 * @return the file. See description.
	 */
	public File getFileSetting(String key) {
		// A missing key, a type other than INPUT_FILE or OUTPUT_FILE, and a null value all give
		// null, so callers cannot tell these cases apart.
		EasySettingsItem item = items.get(key);
		if (item != null) {
			if (item.getType() == SettingType.INPUT_FILE
					|| item.getType() == SettingType.OUTPUT_FILE) {
				if (item.getValue() != null) {
					// Every public path that stores a value for these types passes a File, and
					// load also builds a File, so this cast holds for them.
					return (File) item.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the directory for the specified key.<br>
	 * <br>
	 * Only returns the object if the setting has a type which provides to put a
	 * directory. (This means it is of type DIR). If the
	 * value is not there, null will be returned. If the setting does not have
	 * the correct type, null will be returned, too.
	 * 
	 * @param key
	 * @return the file. See description.
	 */
	public File getDirSetting(String key) {
		EasySettingsItem item = items.get(key);
		if (item != null) {
			if (item.getType() == SettingType.DIR) {
				if (item.getValue() != null) {
					return (File) item.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the Double for the specified key.<br>
	 * <br>
	 * Only returns the object if the setting has a type which provides to put a
	 * Double. (This means it is of type DOUBLE). If the value is not there,
	 * null will be returned. If the setting does not have the correct type,
	 * null will be returned, too.
	 * 
	 * @param key
	 * @return the value. See description.
	 */
	public Double getDoubleSetting(String key) {
		EasySettingsItem item = items.get(key);
		if (item != null) {
			if (item.getType() == SettingType.DOUBLE) {
				if (item.getValue() != null) {
					return (Double) item.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the Long value for the specified key.<br>
	 * <br>
	 * Only returns the object if the setting has a type which provides to put a
	 * Long. (This means it is of type LONG). If the value is not there, null
	 * will be returned. If the setting does not have the correct type, null
	 * will be returned, too.
	 * 
	 * @param key
	 * @return the value. See description.
	 */
	public Long getLongSetting(String key) {
		EasySettingsItem item = items.get(key);
		if (item != null) {
			if (item.getType() == SettingType.LONG) {
				if (item.getValue() != null) {
					return (Long) item.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the String value for the specified key.<br>
	 * <br>
	 * Only returns the object if the setting has a type which provides to put a
	 * String. (This means it is of type STRING). If the value is not there,
	 * null will be returned. If the setting does not have the correct type,
	 * null will be returned, too.
	 * 
	 * @param key
	 * @return the value. See description.
	 */
	public String getStringSetting(String key) {
		EasySettingsItem item = items.get(key);
		if (item != null) {
			if (item.getType() == SettingType.STRING) {
				if (item.getValue() != null) {
					return (String) item.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Only loads the file if it exists
	 * 
	 * @param outputFile
	 * @throws Exception
	 */
	public void loadIfExists(File outputFile) throws Exception {
		// If the file does not exist, all values stay as they are and defaults are not applied.
		if (outputFile.exists()) {
			this.load(outputFile);
		}
	}

	/**
	 * Loads the file and reads the settings. Please add all required settings
	 * before if you use this class.
	 * 
	 * @param outputFile
	 * @throws Exception
	 */
	public void load(File outputFile) throws Exception {
		Properties props = new Properties();
		try {
			try (FileInputStream inputStream = new FileInputStream(outputFile)) {
				props.loadFromXML(inputStream);
			}
		} catch (Exception e) {
			throw new Exception("Could not read settings from file '" + outputFile.getAbsolutePath() + "'", e);
		}
		// Only names registered before this call are read, and extra keys in the file are ignored.
		// A registered name missing from the file is reset to its default value, even if the value
		// was changed after it was added. Example: add "dir" with value A and default B, call
		// setDirValue("dir", C), then load a file without "dir": the value becomes B.
		for (String curKey : items.keySet()) {
			EasySettingsItem curItem = items.get(curKey);
			String strValue = props.getProperty(curKey, null);
			try {
				Object value = null;
				if (strValue == null) {
					// Items created through the setXValue methods have a null default, so a
					// missing key sets them to null.
					value = curItem.getDefaultValue();
				} else {
					if (curItem.getType() == SettingType.DIR) {
						value = new File(strValue);
					} else if (curItem.getType() == SettingType.INPUT_FILE || curItem.getType() == SettingType.OUTPUT_FILE) {
						value = new File(strValue);
					} else if (curItem.getType() == SettingType.LONG) {
						// The text must parse as a whole number. "42" becomes 42L, while "4.2" or
						// "" throws and is reported with the key name.
						value = new Long(strValue);
					} else if (curItem.getType() == SettingType.DOUBLE) {
						value = new Double(strValue);
					} else {
						value = strValue;
					}
				}
				curItem.setValue(value);
			} catch (Exception e) {
				// One unparsable entry stops the loop. Items earlier in name order keep their
				// newly loaded values, and later ones keep their previous values.
				throw new Exception("Could not read value for setting '" + curKey + "'", e);
			}
			// Putting an existing key again is not a structural change to the TreeMap, so
			// iterating keySet continues without a ConcurrentModificationException.
			items.put(curKey, curItem);
		}
	}

	/**
	 * Stores the actual settings to the specified XML-File
	 * 
	 * @param outputFile
	 * @throws Exception
	 */
	public void save(File outputFile) throws Exception {
		Properties outputProps = new Properties();
		for (String curKey : this.items.keySet()) {
			EasySettingsItem curItem = items.get(curKey);
			// Properties rejects null values, so a single item with a null value makes save throw
			// NullPointerException. That happens before the output file is opened, so the file is
			// left untouched.
			outputProps.put(curKey, curItem.getStringValue());
		}
		try {
			// File-type values are written as absolute paths, which load reads back into File
			// objects.
			try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
				outputProps.storeToXML(outputStream, "");
			}
		} catch (Exception e) {
			throw new Exception("Could not write settings to file '" + outputFile.getAbsolutePath() + "'", e);
		}
	}

	/**
	 * Sets the value for the specified setting<br>
	 * <br>
	 * If the setting is not yet available, it will be created with the {@link SettingType} Dir, label will be the same
	 * as the technical name and it will be visible for the dialusers.
	 * 
	 * @see EasySettings#setStringValue(String, String)
	 */
	public void setDirValue(String key, File value) {
		EasySettingsItem item = items.get(key);
		// When the key already exists, its item keeps its type, label, position and visibility,
		// and only the value changes, even if that type is not DIR. A new item gets label = key,
		// position 0, visible, and a null default.
		if (item == null) {
			item = new EasySettingsItem(SettingType.DIR, key, key, value, null, 0, true);
		}
		item.setValue(value);
		items.put(key, item);
	}

	/**
	 * Sets the value for the specified setting<br>
	 * <br>
	 * If the setting is not yet available, it will be created with the {@link SettingType} INPUT_FILE, label will be
	 * the same
	 * as the technical name and it will be visible for the dialusers.
	 * 
	 * @see EasySettings#setStringValue(String, String)
	 */
	public void setInputFileValue(String key, File value) {
		EasySettingsItem item = items.get(key);
		if (item == null) {
			item = new EasySettingsItem(SettingType.INPUT_FILE, key, key, value, null, 0, true);
		}
		item.setValue(value);
		items.put(key, item);
	}

	/**
	 * Sets the value for the specified setting<br>
	 * <br>
	 * If the setting is not yet available, it will be created with the {@link SettingType} OUTPUT_FILE, label will be
	 * the same
	 * as the technical name and it will be visible for the dialusers.
	 * 
	 * @see EasySettings#setStringValue(String, String)
	 */
	public void setOutputFileValue(String key, File value) {
		EasySettingsItem item = items.get(key);
		if (item == null) {
			item = new EasySettingsItem(SettingType.OUTPUT_FILE, key, key, value, null, 0, true);
		}
		item.setValue(value);
		items.put(key, item);
	}

	/**
	 * Sets the value for the specified setting<br>
	 * <br>
	 * If the setting is not yet available, it will be created with the {@link SettingType} LONG, label will be the same
	 * as the technical name and it will be visible for the dialusers.
	 * 
	 * @see EasySettings#setStringValue(String, String)
	 */
	public void setLongValue(String key, Long value) {
		EasySettingsItem item = items.get(key);
		if (item == null) {
			item = new EasySettingsItem(SettingType.LONG, key, key, value, null, 0, true);
		}
		item.setValue(value);
		items.put(key, item);
	}

	/**
	 * Sets the value for the specified setting<br>
	 * <br>
	 * If the setting is not yet available, it will be created with the {@link SettingType} DOUBLE, label will be the
	 * same
	 * as the technical name and it will be visible for the dialusers.
	 * 
	 * @see EasySettings#setStringValue(String, String)
	 */
	public void setDoubleValue(String key, Double value) {
		EasySettingsItem item = items.get(key);
		if (item == null) {
			item = new EasySettingsItem(SettingType.DOUBLE, key, key, value, null, 0, true);
		}
		item.setValue(value);
		items.put(key, item);
	}

	/**
	 * Sets the value for the specified setting.<br>
	 * <br>
	 * If the setting is not yet available, it will be created with the {@link SettingType} STRING, label will be the
	 * same
	 * as the technical name and it will be visible for the dialusers.
	 * 
	 * @param key
	 * @param value
	 */
	public void setStringValue(String key, String value) {
		EasySettingsItem item = items.get(key);
		if (item == null) {
			item = new EasySettingsItem(SettingType.STRING, key, key, value, null, 0, true);
		}
		item.setValue(value);
		items.put(key, item);
	}

	/**
	 * Returns all items and their values. <br>
	 * <br>
	 * The return value will look like 'prefix' + key + 'separator' + value + 'suffix' + 'prefix' + next
	 * key + 'separator' + value + 'suffix' ...
	 * 
	 * @param prefix
	 * @param separator
	 * @param suffix
	 * @return A concatenation of all data. See description.
	 */
	public String toString(String prefix, String separator, String suffix) {
		// Entries follow the sorted names, not orderPosition. A null value is appended as the text
		// "null".
		StringBuffer buf = new StringBuffer();
		for (String curKey : this.items.keySet()) {
			buf.append(prefix);
			buf.append(curKey);
			buf.append(separator);
			buf.append(items.get(curKey).getStringValue());
			buf.append(suffix);
		}
		return buf.toString();
	}

	/**
	 * One item of the settings for this {@link EasySettings}
	 * 
	 */
	public class EasySettingsItem implements Comparable<EasySettingsItem> {
		private SettingType type;
		private String label;
		private Object value;
		private Object defaultValue;
		private String name;
		private int orderPosition;
		private boolean visibleInSettingsDialog;

		/**
		 * Creates a new instance of {@link EasySettingsItem}
		 * 
		 * @param type
		 * @param name
		 * @param label
		 * @param value
		 * @param defaultValue
		 * @param orderPosition
		 * @param visibleInSettingsDialog
		 */
		protected EasySettingsItem(SettingType type, String name, String label, Object value, Object defaultValue,
				int orderPosition, boolean visibleInSettingsDialog) {
			super();
			this.type = type;
			this.label = label;
			this.value = value;
			this.defaultValue = defaultValue;
			this.name = name;
			this.orderPosition = orderPosition;
			this.visibleInSettingsDialog = visibleInSettingsDialog;
		}

		public boolean isVisibleInSettingsDialog() {
			return visibleInSettingsDialog;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		public SettingType getType() {
			return type;
		}

		public Object getValue() {
			return value;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		/**
		 * Returns the value as String
		 * 
		 * @return the String representation. See description.
		 */
		public String getStringValue() {
			if (value == null) {
				return null;
			}
			// Paths are made absolute against the current working directory at the time of the
			// call.
			if (type == SettingType.DIR || type == SettingType.INPUT_FILE || type == SettingType.OUTPUT_FILE) {
				return ((File) value).getAbsolutePath();
			} else {
				return value.toString();
			}
		}

		/**
		 * orders by the orderPosition, then by name, then by type, then by
		 * label and then by value
		 */
		@Override
		public int compareTo(EasySettings.EasySettingsItem o) {
			// Sorts by ascending orderPosition, with ties broken by name. Example: (0,"b"),
			// (1,"a"), (0,"a") sort as (0,"a"), (0,"b"), (1,"a").
			int ret = new Integer(this.orderPosition).compareTo(o.orderPosition);
			if (ret != 0) {
				return ret;
			}
			ret = this.name.compareTo(o.name);
			if (ret != 0) {
				return ret;
			}
			ret = this.type.compareTo(o.type);
			if (ret != 0) {
				return ret;
			}
			ret = this.label.compareTo(o.label);
			if (ret != 0) {
				return ret;
			}
			// When this value is null and the other is not, this item sorts after the other one.
			ret = (this.value == null ? (o.value == null ? 0 : 1)
					: this.value instanceof Comparable ? ((Comparable) this.value).compareTo(o.value)
							: this.value == o.value ? 0 : 1);
			if (ret != 0) {
				return ret;
			}
			return 0;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(", name = '" + ("" + this.name) + "'");
			buf.append(", type = " + ("" + this.type));
			buf.append(", label = '" + ("" + this.label) + "'");
			buf.append(", value = '" + ("" + this.value) + "'");
			buf.append(", defaultValue = '" + ("" + this.defaultValue) + "'");
			buf.append(", orderPosition = " + ("" + this.orderPosition));
			buf.append(", visibleInSettingsDialog = " + ("" + this.visibleInSettingsDialog));
			return buf.toString();
		}
	}
}
