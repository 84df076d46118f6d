package de.renlezo.generalclasses.bl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Provides a SortedMap of Keys to SortedSets of Values.
 *
 * @param <X>
 *            The type of keys maintained by this map
 * @param <Y>
 *            The type of mapped values
 */
public class EasySortedMapXToSetOfY<X, Y> implements Serializable {
	private static final long serialVersionUID = 2523792503620944609L;
	/**
	 * Both the map and the sets use natural ordering, so keys and values must be mutually
	 * Comparable, or adding them throws ClassCastException.
	 */
	private SortedMap<X, SortedSet<Y>> data = new TreeMap<X, SortedSet<Y>>();

	/**
	 * Returns the set of values to the specified key
	 * 
	 * @see SortedMap#get(Object)
	 */
	public SortedSet<Y> get(X key) {
		// Returns the stored set itself, so changes to it change this map. Returns null for an
		// unknown key.
		return data.get(key);
	}

	/**
	 * Same as {@link EasySortedMapXToSetOfY#get(Object)} but if
	 * the return value is null, then it will return the specified defaultValue
	 * instead.
	 * 
	 * @param key
	 * @param defaultValue
	 * @return The set. See description.
	 */
	public SortedSet<Y> get(X key, SortedSet<Y> defaultValue) {
		// The default is used only when the key has no set at all. A key whose set was emptied by
		// removeValue still returns that empty set.
		return EasyUtil.nullValue(this.get(key), defaultValue);
	}

	/**
	 * Adds the value to the set of values for the specified key.
	 * 
	 * @param key
	 * @param value
	 */
	public void add(X key, Y value) {
		SortedSet<Y> valueSet = data.get(key);
		// The set is created on the first add for a key. Adding a value that is already present
		// leaves the set unchanged.
		if (valueSet == null) {
			valueSet = new TreeSet<Y>();
			data.put(key, valueSet);
		}
		valueSet.add(value);
	}

	/**
	 * @see SortedMap#remove(Object)
	 */
	public void remove(X key) {
		data.remove(key);
	}

	/**
	 * @see SortedMap#containsKey(Object)
	 */
	public boolean containsKey(X key) {
		return data.containsKey(key);
	}

	/**
	 * Removes the value from the set of values for the specified key. If the key
	 * does not contain the value, nothing happens.
	 * 
	 * @param key
	 * @param value
	 */
	public void removeValue(X key, Y value) {
		SortedSet<Y> valueSet = data.get(key);
		if (valueSet != null) {
			// An emptied set stays under its key, so containsKey keeps returning true.
			valueSet.remove(value);
		}
	}

	/**
	 * Compiles a String for the complete map
	 * 
	 * @param keyPrefix
	 *            put before a key, usually ' or "
	 * @param keySuffix
	 *            put after a key, usually ' or " followed by :
	 * @param entrySeparator
	 *            put between entries, usually a new line
	 * @param valuePrefix
	 *            put before a value, usually ' or "
	 * @param valueSuffix
	 *            put after a value
	 * @param valueSeparator
	 *            put between values, usually a ,
	 * @return String representation
	 */
	public String toString(String keyPrefix, String keySuffix, String entrySeparator, String valuePrefix,
			String valueSuffix, String valueSeparator) {
		StringBuffer ret = new StringBuffer();
		boolean isFirstEntry = true;
		// Separators go only between items. Example: a->{1,2} and b->{3} give "'a': '1', '2'" and
		// "'b': '3'" joined by the entry separator.
		for (X curKey : this.data.keySet()) {
			if (isFirstEntry) {
				isFirstEntry = false;
			} else {
				ret.append(entrySeparator);
			}
			ret.append(keyPrefix);
			ret.append(curKey);
			ret.append(keySuffix);
			boolean isFirstValue = true;
			for (Y curValue : this.data.get(curKey)) {
				if (isFirstValue) {
					isFirstValue = false;
				} else {
					ret.append(valueSeparator);
				}
				ret.append(valuePrefix);
				ret.append(curValue);
				ret.append(valueSuffix);
			}
		}
		return ret.toString();
	}

	/**
	 * Compiles a String for the complete map using quoted keys and values, one
	 * entry per line and values separated by ", "
	 * 
	 * @return String representation
	 */
	@Override
	public String toString() {
		return this.toString("'", "': ", "\n", "'", "'", ", ");
	}

	/**
	 * @return All keys. See {@link SortedMap#keySet()}
	 */
	public Set<X> keySet() {
		// This is a live view, so removing keys through it removes their entries from the map.
		return data.keySet();
	}

	/**
	 * Removes all data
	 */
	public void clear() {
		this.data.clear();
	}

	/**
	 * See {@link SortedMap#values()}
	 * 
	 */
	public Collection<SortedSet<Y>> values() {
		return this.data.values();
	}

}
