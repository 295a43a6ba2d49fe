/*
 * Read-only mapping of the person_name table, whose fifteen name columns form three groups of
 * five: unprefixed, i_-prefixed and p_-prefixed. Each column has its own getter that passes the
 * value through CommonUtil. getName joins all fifteen values into one space-separated string.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Person name fields table.
 * <p>
 * Patient name information is divided to two tables.
 */
@Entity
@Table(name = "person_name")
public class PersonNameEntity {
    @Id
    @Column(name = "pk", unique = true, insertable = false, updatable = false)
    private Integer pk;

    @Column(name = "family_name", insertable = false, updatable = false)
    private String familyName;

    @Column(name = "given_name", insertable = false, updatable = false)
    private String givenName;

    @Column(name = "middle_name", insertable = false, updatable = false)
    private String middleName;

    @Column(name = "name_prefix", insertable = false, updatable = false)
    private String namePrefix;

    @Column(name = "name_suffix", insertable = false, updatable = false)
    private String nameSuffix;

    @Column(name = "i_family_name", insertable = false, updatable = false)
    private String familyNameI;

    @Column(name = "i_given_name", insertable = false, updatable = false)
    private String givenNameI;

    @Column(name = "i_middle_name", insertable = false, updatable = false)
    private String middleNameI;

    @Column(name = "i_name_prefix", insertable = false, updatable = false)
    private String namePrefixI;

    @Column(name = "i_name_suffix", insertable = false, updatable = false)
    private String nameSuffixI;

    @Column(name = "p_family_name", insertable = false, updatable = false)
    private String familyNameP;

    @Column(name = "p_given_name", insertable = false, updatable = false)
    private String givenNameP;

    @Column(name = "p_middle_name", insertable = false, updatable = false)
    private String middleNameP;

    @Column(name = "p_name_prefix", insertable = false, updatable = false)
    private String namePrefixP;

    @Column(name = "p_name_suffix", insertable = false, updatable = false)
    private String nameSuffixP;

    public String getName() {
        // The array order is the output order; reordering it changes every name this method
        // returns.
        String[] nameItems = {familyName, givenName, middleName, namePrefix, nameSuffix,
                familyNameI, givenNameI, middleNameI, namePrefixI, nameSuffixI,
                familyNameP, givenNameP, middleNameP, namePrefixP, nameSuffixP};

        StringBuilder name = new StringBuilder();
        for (String nameItem : nameItems) {
            nameItem = CommonUtil.getStringVal(nameItem);
            // Example: if the items come back as "Doe", "John" and thirteen empty strings, the
            // loop appends "Doe", then a space and "John", giving "Doe John". A namePrefix of "Dr"
            // would follow them, giving "Doe John Dr". If all fifteen items are empty, the result
            // is "".
            if (!nameItem.isEmpty()) {
                if (name.length() > 0) {
                    name.append(" ");
                }
                name.append(nameItem);
            }
        }
        return name.toString();
    }

    public Integer getPk() {
        // -1 stands for an unset key, as on the empty instance that PatientEntity.getPersonName
        // creates.
        if (pk == null) return -1;
        return pk;
    }

    public void setPk(Integer pk) {
        this.pk = pk;
    }

    public String getFamilyName() {
        return CommonUtil.getStringVal(familyName);
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getGivenName() {
        return CommonUtil.getStringVal(givenName);
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getMiddleName() {
        return CommonUtil.getStringVal(middleName);
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getNamePrefix() {
        return CommonUtil.getStringVal(namePrefix);
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public String getNameSuffix() {
        return CommonUtil.getStringVal(nameSuffix);
    }

    public void setNameSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    public String getFamilyNameI() {
        return CommonUtil.getStringVal(familyNameI);
    }

    public void setFamilyNameI(String familyNameI) {
        this.familyNameI = familyNameI;
    }

    public String getGivenNameI() {
        return CommonUtil.getStringVal(givenNameI);
    }

    public void setGivenNameI(String givenNameI) {
        this.givenNameI = givenNameI;
    }

    public String getMiddleNameI() {
        return CommonUtil.getStringVal(middleNameI);
    }

    public void setMiddleNameI(String middleNameI) {
        this.middleNameI = middleNameI;
    }

    public String getNamePrefixI() {
        return CommonUtil.getStringVal(namePrefixI);
    }

    public void setNamePrefixI(String namePrefixI) {
        this.namePrefixI = namePrefixI;
    }

    public String getNameSuffixI() {
        return CommonUtil.getStringVal(nameSuffixI);
    }

    public void setNameSuffixI(String nameSuffixI) {
        this.nameSuffixI = nameSuffixI;
    }

    public String getFamilyNameP() {
        return CommonUtil.getStringVal(familyNameP);
    }

    public void setFamilyNameP(String familyNameP) {
        this.familyNameP = familyNameP;
    }

    public String getGivenNameP() {
        return CommonUtil.getStringVal(givenNameP);
    }

    public void setGivenNameP(String givenNameP) {
        this.givenNameP = givenNameP;
    }

    public String getMiddleNameP() {
        return CommonUtil.getStringVal(middleNameP);
    }

    public void setMiddleNameP(String middleNameP) {
        this.middleNameP = middleNameP;
    }

    public String getNamePrefixP() {
        return CommonUtil.getStringVal(namePrefixP);
    }

    public void setNamePrefixP(String namePrefixP) {
        this.namePrefixP = namePrefixP;
    }

    public String getNameSuffixP() {
        return CommonUtil.getStringVal(nameSuffixP);
    }

    public void setNameSuffixP(String nameSuffixP) {
        this.nameSuffixP = nameSuffixP;
    }
}
