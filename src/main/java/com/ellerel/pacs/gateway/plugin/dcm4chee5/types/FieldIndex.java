/*
 * Holds how one value is located in a query result row: a column position, two boolean flags, an
 * optional PersonNameIndex and a default value. Each is set through a constructor or setter and
 * read back unchanged, except the default.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.types;

public class FieldIndex {

	/**
	 * -1 means no column; CommonUtil.getData answers an empty string for it, and the
	 * PersonNameIndex constructor leaves it at this value.
	 */
	private int intIndex = -1;

	private boolean intVal;

	private boolean removeMilliseconds;

	private PersonNameIndex personNameIndex;

	private Object defaultValue;

	public FieldIndex() {
	}

	@SuppressWarnings("WeakerAccess")
	public FieldIndex(int intIndex) {
		this.intIndex = intIndex;
	}

	@SuppressWarnings("WeakerAccess")
	public FieldIndex(int intIndex, boolean intVal) {
		this.intIndex = intIndex;
		this.intVal = intVal;
	}

	public FieldIndex(PersonNameIndex personNameIndex) {
		this.personNameIndex = personNameIndex;
	}

	@SuppressWarnings("WeakerAccess")
	public int getIntIndex() {
		return intIndex;
	}

	public void setIntIndex(int intIndex) {
		this.intIndex = intIndex;
	}

	@SuppressWarnings("WeakerAccess")
	public boolean isIntVal() {
		return intVal;
	}

	public void setIntVal(boolean intVal) {
		this.intVal = intVal;
	}

	@SuppressWarnings("WeakerAccess")
	public boolean isRemoveMilliseconds() {
		return removeMilliseconds;
	}

	public void setRemoveMilliseconds(boolean removeMilliseconds) {
		this.removeMilliseconds = removeMilliseconds;
	}

	@SuppressWarnings("WeakerAccess")
	public PersonNameIndex getPersonNameIndex() {
		return personNameIndex;
	}

	public void setPersonNameIndex(PersonNameIndex personNameIndex) {
		this.personNameIndex = personNameIndex;
	}

	@SuppressWarnings("WeakerAccess")
	public Object getDefaultValue() {
		// A null default, including one set explicitly, is reported as an empty string, so this
		// getter never returns null.
		if (defaultValue == null) {
			return "";
		}
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
}
