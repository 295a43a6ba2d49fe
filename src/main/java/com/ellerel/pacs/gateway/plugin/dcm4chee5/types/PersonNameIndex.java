package com.ellerel.pacs.gateway.plugin.dcm4chee5.types;

/**
 * Holds one result-column index per person-name component, in three groups of five: the plain
 * names, the I-suffixed names and the P-suffixed names. Every index defaults to 0, not the -1 that
 * CommonUtil.getData treats as absent. An unset component passed to getData therefore reads column
 * 0 instead of yielding "".
 */
public class PersonNameIndex {

	private int familyName;

	private int givenName;

	private int middleName;

	private int namePrefix;

	private int nameSuffix;

	/**
	 * Second group of the same five components.
	 */
	private int familyNameI;

	private int givenNameI;

	private int middleNameI;

	private int namePrefixI;

	private int nameSuffixI;

	/**
	 * Third group of the same five components.
	 */
	private int familyNameP;

	private int givenNameP;

	private int middleNameP;

	private int namePrefixP;

	private int nameSuffixP;

	@SuppressWarnings("unused")
	public PersonNameIndex() {
	}

	@SuppressWarnings("unused")
	public int getFamilyName() {
		return familyName;
	}

	public void setFamilyName(int familyName) {
		this.familyName = familyName;
	}

	@SuppressWarnings("unused")
	public int getGivenName() {
		return givenName;
	}

	public void setGivenName(int givenName) {
		this.givenName = givenName;
	}

	@SuppressWarnings("unused")
	public int getMiddleName() {
		return middleName;
	}

	public void setMiddleName(int middleName) {
		this.middleName = middleName;
	}

	@SuppressWarnings("unused")
	public int getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(int namePrefix) {
		this.namePrefix = namePrefix;
	}

	@SuppressWarnings("unused")
	public int getNameSuffix() {
		return nameSuffix;
	}

	public void setNameSuffix(int nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	@SuppressWarnings("unused")
	public int getFamilyNameI() {
		return familyNameI;
	}

	public void setFamilyNameI(int familyNameI) {
		this.familyNameI = familyNameI;
	}

	@SuppressWarnings("unused")
	public int getGivenNameI() {
		return givenNameI;
	}

	public void setGivenNameI(int givenNameI) {
		this.givenNameI = givenNameI;
	}

	@SuppressWarnings("unused")
	public int getMiddleNameI() {
		return middleNameI;
	}

	public void setMiddleNameI(int middleNameI) {
		this.middleNameI = middleNameI;
	}

	@SuppressWarnings("unused")
	public int getNamePrefixI() {
		return namePrefixI;
	}

	public void setNamePrefixI(int namePrefixI) {
		this.namePrefixI = namePrefixI;
	}

	@SuppressWarnings("unused")
	public int getNameSuffixI() {
		return nameSuffixI;
	}

	public void setNameSuffixI(int nameSuffixI) {
		this.nameSuffixI = nameSuffixI;
	}

	@SuppressWarnings("unused")
	public int getFamilyNameP() {
		return familyNameP;
	}

	public void setFamilyNameP(int familyNameP) {
		this.familyNameP = familyNameP;
	}

	@SuppressWarnings("unused")
	public int getGivenNameP() {
		return givenNameP;
	}

	public void setGivenNameP(int givenNameP) {
		this.givenNameP = givenNameP;
	}

	@SuppressWarnings("unused")
	public int getMiddleNameP() {
		return middleNameP;
	}

	public void setMiddleNameP(int middleNameP) {
		this.middleNameP = middleNameP;
	}

	@SuppressWarnings("unused")
	public int getNamePrefixP() {
		return namePrefixP;
	}

	public void setNamePrefixP(int namePrefixP) {
		this.namePrefixP = namePrefixP;
	}

	@SuppressWarnings("unused")
	public int getNameSuffixP() {
		return nameSuffixP;
	}

	public void setNameSuffixP(int nameSuffixP) {
		this.nameSuffixP = nameSuffixP;
	}
}
