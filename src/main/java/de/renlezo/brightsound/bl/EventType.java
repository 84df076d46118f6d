/*
 * Names a category of logged events; equality and ordering both follow the name, so same-named
 * instances share one key in sorted maps and types sort alphabetically.
 */
package de.renlezo.brightsound.bl;

public class EventType implements Comparable<EventType>{

	private String name;
	
	public EventType(String name) {
		
		this.name = name;
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof EventType){
			return this.name.equals(((EventType) o).name);
		}
		return false;
	}
	@Override
	public int compareTo(EventType another) {
		if (another == null){
			return 1;
		}
		return this.name.compareTo(another.name);
	}
	public String getName() {
		return name;
	}
	@Override
	public String toString() {
		return name;
	}
}
