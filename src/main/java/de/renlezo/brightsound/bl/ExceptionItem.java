/*
 * Holds a stored error record: an id, when it happened and the exception text, all set once by the
 * constructor and only read afterwards.
 */
package de.renlezo.brightsound.bl;

import de.renlezo.generalclasses.android.bl.EasyTimeItem;

public class ExceptionItem {
	private long id;
	private EasyTimeItem time;
	private String exception;
	public ExceptionItem(long id, EasyTimeItem time, String exception) {
		this.id = id;
		this.time = time;
		this.exception = exception;
	}
	public long getId() {
		return id;
	}
	public EasyTimeItem getTime() {
		return time;
	}
	public String getException() {
		return exception;
	}

}
