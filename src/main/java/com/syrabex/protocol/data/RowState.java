/*
 * A fixed set of row markers, each keyed by a one-letter code and registered in a static map, so
 * findRowState can turn a code string back into its constant.
 */
package com.syrabex.protocol.data;

import java.util.HashMap;
import java.util.Map;

public class RowState {

	/**
	 * Declared before the constants so it exists when their constructors register themselves;
	 * static fields initialise in text order, and if placed after the constants it would still be
	 * null when they are built.
	 */
	private static final Map<String, RowState> rowstates = new HashMap<String, RowState>();

	/**
	 * A null or unregistered code gives defaultState.
	 */
	public static RowState findRowState(String state, RowState defaultState) {
		if (state == null) {
			return defaultState;
		}
		RowState rowState = rowstates.get(state);
		if (rowState == null) {
			return defaultState;
		}
		return rowState;
	}

	public static final RowState ALL = new RowState("a");

	public static final RowState INSERTED = new RowState("i");

	public static final RowState UPDATED = new RowState("u");

	public static final RowState DELETED = new RowState("d");

	public static final RowState EMPTY = new RowState("e");

	private final String state;

	private RowState(String state) {
		this.state = state;
		rowstates.put(state, this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RowState other = (RowState) obj;
		if (state == null) {
			if (other.state != null)
				return false;
		} else if (!state.equals(other.state))
			return false;
		return true;
	}

	/**
	 * Chosen only when the argument's static type is String; any other argument goes to the
	 * equals(Object) override.
	 */
	public boolean equals(String state) {
		return this.state.equals(state);
	}

	@Override
	public String toString() {
		return "RowState [state=" + state + "]";
	}
}
