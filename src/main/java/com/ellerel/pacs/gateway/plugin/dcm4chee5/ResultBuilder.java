/*
 * Turns the current row of a Hibernate scrollable result into SDK Study, Series and Image objects.
 * Each build method takes a map from tag to FieldIndex, which says where a tag's value sits in the
 * row or how to produce it. getValue resolves one entry, and getPersonData assembles a name from
 * several columns. Text values are converted from the configured source encoding to the target
 * encoding, so the Config given at construction governs every conversion.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.config.Config;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity.PersonNameEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.types.FieldIndex;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.types.PersonNameIndex;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;
import com.ellerel.pacs.gateway.sdk.model.Image;
import com.ellerel.pacs.gateway.sdk.model.Series;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.Map;

import org.hibernate.ScrollableResults;

public class ResultBuilder {

	/**
	 * Supplies the source and target encodings read on every text conversion.
	 */
	private Config cfg;
	
    public ResultBuilder(Config cfg) {
    	this.cfg = cfg;
    }
    
    /**
     * Converts a raw column value from cfg.getEncoding() to cfg.getEncodingTo() through
     * CommonUtil.getEncoded.
     */
    private String getUnicode(String data) {
    	return CommonUtil.getEncoded(data, cfg.getEncoding(), cfg.getEncodingTo());
    }
    
    /**
     * Resolves one FieldIndex against the current row, checking in a fixed priority. A person-name
     * index comes first, and an int index of -1 means there is no column, so the default value is
     * used. Next comes millisecond stripping, then integer conversion, and only otherwise is the
     * value converted as text. An entry flagged both removeMilliseconds and intVal is therefore
     * handled as a date-time string.
     */
    private Object getValue(ScrollableResults dataMap, FieldIndex index) {
        Object value;
        if(index.getPersonNameIndex() != null) {
            value = getUnicode(getPersonData(dataMap, index.getPersonNameIndex()));
        } else {
        	int i = index.getIntIndex();
            if (i == -1) {
                value = index.getDefaultValue();
            } else if(index.isRemoveMilliseconds()) {
                value = CommonUtil.removeDateTimeMilliseconds(CommonUtil.getData(dataMap, i));
            } else if(index.isIntVal()) {
                value = CommonUtil.getIntVal(CommonUtil.getData(dataMap, i));
            } else {
            	value = getUnicode(CommonUtil.getData(dataMap, i));
            }
        }
        return value;
    }

    /**
     * Returns null when there is no row, no mapping, or no study UID mapping, because the
     * constructor needs the UID. The UID column is read raw, without encoding conversion.
     */
    public Study getStudyData(ScrollableResults dataMap, Map<Integer, FieldIndex> fieldIndex) {

        if (dataMap == null || fieldIndex.isEmpty() || !fieldIndex.containsKey(Tags.STUDY_INSTANCE_UID)) {
            return null;
        }
        String uid = CommonUtil.getData(dataMap, fieldIndex.get(Tags.STUDY_INSTANCE_UID).getIntIndex());
        Study study = new Study(uid);

        for (Map.Entry<Integer, FieldIndex> pair : fieldIndex.entrySet()) {
        	int tag = pair.getKey().intValue();
        	// Entries keyed zero or below are skipped, so such keys can locate columns the caller
        	// reads itself without those columns becoming attributes.
        	if (tag > 0) {
	            study.setAttribute(tag, getValue(dataMap, pair.getValue()));
        	}
        }

        return study;
    }

    /**
     * Same steps as getStudyData, keyed on the series UID.
     */
    public Series getSeriesData(ScrollableResults dataMap, Map<Integer, FieldIndex> fieldIndex) {

        if (dataMap == null || fieldIndex.isEmpty() || !fieldIndex.containsKey(Tags.SERIES_INSTANCE_UID)) {
            return null;
        }
        String uid = CommonUtil.getData(dataMap, fieldIndex.get(Tags.SERIES_INSTANCE_UID).getIntIndex());
        Series series = new Series(uid);

        for (Map.Entry<Integer, FieldIndex> pair : fieldIndex.entrySet()) {
        	int tag = pair.getKey().intValue();
        	if (tag > 0) {
	            series.setAttribute(tag, getValue(dataMap, pair.getValue()));
        	}
        }

        return series;
    }

    /**
     * Same steps for one instance, keyed on the SOP instance UID.
     */
    public Image getInstanceData(ScrollableResults dataMap, Map<Integer, FieldIndex> fieldIndex) {

        if (dataMap == null || fieldIndex.isEmpty() || !fieldIndex.containsKey(Tags.SOP_INSTANCE_UID)) {
            return null;
        }
        String uid = CommonUtil.getData(dataMap, fieldIndex.get(Tags.SOP_INSTANCE_UID).getIntIndex());
        Image instance = new Image(uid);

        for (Map.Entry<Integer, FieldIndex> pair : fieldIndex.entrySet()) {
        	int tag = pair.getKey().intValue();
        	if (tag > 0) {
	            instance.setAttribute(tag, getValue(dataMap, pair.getValue()));
        	}
        }
        return instance;
    }

    /**
     * Fills a PersonNameEntity from fifteen column lookups in three groups of five components
     * (plain, I-suffixed and P-suffixed), then lets the entity compose the name. A null index
     * yields an empty string, though getValue only calls this with a non-null index.
     */
    private static String getPersonData(ScrollableResults dataMap, PersonNameIndex fieldIndex) {
        if (fieldIndex == null) {
            return "";
        }
        PersonNameEntity personNameTmp = new PersonNameEntity();
        personNameTmp.setFamilyName(CommonUtil.getData(dataMap, fieldIndex.getFamilyName()));
        personNameTmp.setGivenName(CommonUtil.getData(dataMap, fieldIndex.getGivenName()));
        personNameTmp.setMiddleName(CommonUtil.getData(dataMap, fieldIndex.getMiddleName()));
        personNameTmp.setNamePrefix(CommonUtil.getData(dataMap, fieldIndex.getNamePrefix()));
        personNameTmp.setNameSuffix(CommonUtil.getData(dataMap, fieldIndex.getNameSuffix()));

        personNameTmp.setFamilyNameI(CommonUtil.getData(dataMap, fieldIndex.getFamilyNameI()));
        personNameTmp.setGivenNameI(CommonUtil.getData(dataMap, fieldIndex.getGivenNameI()));
        personNameTmp.setMiddleNameI(CommonUtil.getData(dataMap, fieldIndex.getMiddleNameI()));
        personNameTmp.setNamePrefixI(CommonUtil.getData(dataMap, fieldIndex.getNamePrefixI()));
        personNameTmp.setNameSuffixI(CommonUtil.getData(dataMap, fieldIndex.getNameSuffixI()));

        personNameTmp.setFamilyNameP(CommonUtil.getData(dataMap, fieldIndex.getFamilyNameP()));
        personNameTmp.setGivenNameP(CommonUtil.getData(dataMap, fieldIndex.getGivenNameP()));
        personNameTmp.setMiddleNameP(CommonUtil.getData(dataMap, fieldIndex.getMiddleNameP()));
        personNameTmp.setNamePrefixP(CommonUtil.getData(dataMap, fieldIndex.getNamePrefixP()));
        personNameTmp.setNameSuffixP(CommonUtil.getData(dataMap, fieldIndex.getNameSuffixP()));

        return personNameTmp.getName();
    }
    
}
