/*
 * Holds the from, by and for values of a Received entry, each starting as an empty string and
 * compared ignoring case.
 */
package com.torrovel.naramail.mailet;

public class Received {

	private final String NEWLINE = "\r\n";

	private String _from = "";
	private String _by   = "";
	private String _for = "";

	public Received() {}

	/**
	 * This overloads rather than overrides equals(Object), so callers typed as Object use
	 * identity; a null argument, or a field set to null, throws NullPointerException.
	 */
	public boolean equals(Received r) {
		if ( !_from.equalsIgnoreCase(r.getFrom()) ) { return false; }
		if ( !_by.equalsIgnoreCase(r.getBy()) ) { return false; }
		if ( !_for.equalsIgnoreCase(r.getFor()) ) { return false; }

		return true;
	}

	public void setFrom(String _from) {
		this._from = _from;
	}
	
	public String getFrom() {
		return _from;
	}
	
	public void setBy(String _by) {
		this._by = _by;
	}
	
	public String getBy() {
		return _by;
	}
	
	public void setFor(String _for) {
		this._for = _for;
	}

	public String getFor() {
		return _for;
	}

}
