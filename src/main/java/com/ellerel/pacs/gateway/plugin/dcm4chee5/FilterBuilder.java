package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Make a filter for a request.
 */
public class FilterBuilder
{
    /**
     * Runs of commas, whitespace or newlines split a name into words. A leading separator produces
     * an empty first word, which addNames skips.
     */
    private static final Pattern PATIENT_NAME_SPLITTER = Pattern.compile("[,\\,\\s\\n]+");

    /**
     * Add Series table to the search.
     */
    private boolean needSeries;
    /**
     * Add Patient table to the search.
     */
    private boolean needPatient;
    /**
     * Add Patient IDs table to the search.
     */
    private boolean needPatientID;
    /**
     * Add Instance table to the search.
     */
    private boolean needInstance;
    /**
     * Add Location table to the search.
     */
    private boolean needLocation;
    /**
     * Add Referring Physician table to the search.
     */
    private boolean needReferringPhysician;
    /**
     * Codepage for database.
     */
    private String encoding;
    /**
     * Codepage for incoming data.
     */
    private String encodingTo;
    /**
     * Filter conditions, joined with AND.
     */
    private List<String> filterFields = new LinkedList<>();
    /**
     * Search filters.
     */
    private Map<Integer, Object> filters;
    /**
     * Named parameters for the query.
     */
    private Map<String, Object> parameters = new LinkedHashMap<>();


    /**
     * Make a filter for a request.
     * @param filters - search filters.
     * @param encoding - codepage for database.
     * @param encodingTo - codepage for incoming data.
     */
    public FilterBuilder(Map<Integer, Object> filters, String encoding, String encodingTo)
    {
        this.filters = filters;
        this.encoding = encoding;
        this.encodingTo = encodingTo;
    }

    /**
     * Should table Series be joined?
     * @return true if table should be joined; otherwise, false.
     */
    public boolean isNeedSeries()
    {
        return needSeries;
    }

    /**
     * Should table Patient be joined?
     * @return true if table should be joined; otherwise, false.
     */
    public boolean isNeedPatient()
    {
        return needPatient;
    }

    /**
     * Should table Patient ID be joined?
     * @return true if table should be joined; otherwise, false.
     */
    public boolean isNeedPatientID()
    {
        return needPatientID;
    }

    /**
     * Should table Instance be joined?
     * @return true if table should be joined; otherwise, false.
     */
    public boolean isNeedInstance()
    {
        return needInstance;
    }

    /**
     * Should table Location be joined?
     * @return true if table should be joined; otherwise, false.
     */
    public boolean isNeedLocation()
    {
        return needLocation;
    }

    /**
     * Should table Referring Physician be joined?
     * @return true if table should be joined; otherwise, false.
     */
    public boolean isNeedReferringPhysician()
    {
        return needReferringPhysician;
    }

    /**
     * Parameters for query.
     * @return map with parameters.
     */
    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    /**
     * Return tag value. If not found, returns empty string.
     * @param tag - tag ID.
     * @return tag value.
     */
    private String getTagValue(int tag)
    {
        // An absent tag and an empty value both come back as "", and every add method treats that
        // as "no filter".
        if (filters.containsKey(tag))
        {
            return filters.get(tag).toString();
        }
        return "";
    }


    /**
     * Search by SOP Class UID.
     * @return Object with new filter item.
     */
    public FilterBuilder addSOPClassUID()
    {
        String value = getTagValue(Tags.SOP_CLASS_UID);
        if (value.isEmpty())
            return this;

        // The condition uses the instance alias, so the caller must join Instance whenever this
        // flag is set.
        filterFields.add("(instance.sopClassUID = :sopClassUID)");
        parameters.put("sopClassUID", value);

        needInstance = true;

        return this;
    }

    /**
     * Search by SOP Instance UID.
     * @return Object with new filter item.
     */
    public FilterBuilder addSOPInstanceUID()
    {
        String value = getTagValue(Tags.SOP_INSTANCE_UID);
        if (value.isEmpty())
            return this;

        filterFields.add("(instance.sopInstanceUID = :sopInstanceUID)");
        parameters.put("sopInstanceUID", value);

        needInstance = true;

        return this;
    }

    /**
     * Search by Transfer Syntax UID.
     * @return Object with new filter item.
     */
    public FilterBuilder addTransferSyntaxUID()
    {
        String value = getTagValue(Tags.TRANSFER_SYNTAX_UID);
        if (value.isEmpty())
            return this;

        // Transfer syntax is stored on the location row, which is reached through instance
        // (location.instanceFk), so both joins are flagged.
        filterFields.add("(location.transferSyntaxUID = :transferSyntaxUID)");
        parameters.put("transferSyntaxUID", value);

        needInstance = true;
        needLocation = true;

        return this;
    }

    /**
     * Search by Study Instance UID.
     * @return Object with new filter item.
     */
    public FilterBuilder addStudyUID()
    {
        String value = getTagValue(Tags.STUDY_INSTANCE_UID);
        if (value.isEmpty())
            return this;

        // No join flag is set here, so the query this filter is placed into must already include
        // the study alias.
        filterFields.add("(study.studyUID = :studyUID)");
        parameters.put("studyUID", value);

        return this;
    }

    /**
     * Search by Series Instance UID.
     * @return Object with new filter item.
     */
    public FilterBuilder addSeriesUID()
    {
        String value = getTagValue(Tags.SERIES_INSTANCE_UID);
        if (value.isEmpty())
            return this;

        filterFields.add("(series.seriesInstanceUID = :seriesInstanceUID)");
        parameters.put("seriesInstanceUID", value);

        needSeries = true;

        return this;
    }

    /**
     * Search by Patient ID. If STRICT_PATIENT_ID tag is present, then LIKE filter will be not used.
     * @return Object with new filter item.
     */
    public FilterBuilder addPatientID()
    {
        String value = getTagValue(Tags.PATIENT_ID);
        if (value.isEmpty())
            return this;

        // Lowercased to match lower(column). The default locale decides the case mapping.
        value = value.toLowerCase(Locale.getDefault());

        if (filters.containsKey(Tags.STRICT_PATIENT_ID))
        {
            filterFields.add("(lower(patientIds.patientId) = :patientId)");
            parameters.put("patientId", value);
        }
        else
        {
            filterFields.add("(lower(patientIds.patientId) LIKE :patientId)");
            // Substring match: "abc" is bound as "%abc%".
            parameters.put("patientId", "%" + value + "%");
        }

        needPatientID = true;

        return this;
    }

    /**
     * Search by Accession Number. If STRICT_ACCESSION_NUMBER tag is present, then LIKE filter will be not used.
     * @return Object with new filter item.
     */
    public FilterBuilder addAccessionNumber()
    {
        String value = getTagValue(Tags.ACCESSION_NUMBER);
        if (value.isEmpty())
            return this;

        value = value.toLowerCase(Locale.getDefault());

        if (filters.containsKey(Tags.STRICT_ACCESSION_NUMBER))
        {
            filterFields.add("(lower(study.accessionNumber) = :accessionNumber)");
            // Converted from the incoming codepage (encodingTo) to the database codepage
            // (encoding) after lowercasing, so the bound value matches lower(column) as stored.
            parameters.put("accessionNumber", getEncoded(value));
        }
        else
        {
            filterFields.add("(lower(study.accessionNumber) LIKE :accessionNumber)");
            parameters.put("accessionNumber", "%" + getEncoded(value) + "%");
        }

        return this;
    }

    /**
     * Search by Study ID.
     * @return Object with new filter item.
     */
    public FilterBuilder addStudyID()
    {
        String value = getTagValue(Tags.STUDY_ID);
        if (value.isEmpty())
            return this;

        value = value.toLowerCase(Locale.getDefault());
        filterFields.add("(lower(study.studyID) LIKE :studyID)");
        parameters.put("studyID", "%" + getEncoded(value) + "%");

        return this;
    }

    /**
     * Search by Study Received Date.
     * @return Object with new filter item.
     */
    public FilterBuilder addStudyReceivedDate()
    {
        String value = getTagValue(Tags.STUDY_RECEIVED_DATE);
        if (value.isEmpty())
            return this;

        // A value "A-B" with each side in yyyyMMdd becomes "yyyy.MM.dd 00:00:00" for A and
        // "yyyy.MM.dd 23:59:59" for B, so the whole last day is included. "A-" or a single date
        // gives only a lower bound, and "-B" gives only an upper bound.
        String[] values = getDateTimeRange(value, "yyyyMMdd", "yyyy.MM.dd");
        addRangeItems(values, "study.createdTime", "createdTimeFrom", "createdTimeTo");

        return this;
    }

    /**
     * Search by Study Date.
     * @return Object with new filter item.
     */
    public FilterBuilder addStudyDate()
    {
        String value = getTagValue(Tags.STUDY_DATE);
        if (value.isEmpty())
            return this;

        // Dates keep the yyyyMMdd form, so the bounds are compared with study.studyDate in that
        // same form.
        String[] values = getDateRange(value, "yyyyMMdd");
        addRangeItems(values, "study.studyDate", "studyDateFrom", "studyDateTo");

        return this;
    }

    /**
     * Search by Study Time.
     * @return Object with new filter item.
     */
    public FilterBuilder addStudyTime()
    {
        String value = getTagValue(Tags.STUDY_TIME);
        if (value.isEmpty())
            return this;

        String[] values = getTimeRange(value, "HHmmss");
        addRangeItems(values, "study.studyTime", "studyTimeFrom", "studyTimeTo");

        return this;
    }

    /**
     * Search by Source Application Entity Title.
     * @return Object with new filter item.
     */
    public FilterBuilder addSourceAE()
    {
        String value = getTagValue(Tags.SOURCE_AE_TITLE);
        if (value.isEmpty())
            return this;

        value = value.toLowerCase(Locale.getDefault());

        filterFields.add("(lower(series.sourceAE) LIKE :sourceAE)");
        parameters.put("sourceAE", "%" + value + "%");

        needSeries = true;

        return this;
    }

    /**
     * Search by Modalities and Modalities in study.
     * @return Object with new filter item.
     */
    public FilterBuilder addModality()
    {
        String modalitiesInStudy = getTagValue(Tags.MODALITIES_IN_STUDY);
        String modalities = getTagValue(Tags.MODALITY);
        String value = modalities;
        // Both tags are merged with a backslash, the DICOM multi-value separator, and matched
        // against series.modality. For example, MODALITY "CT" plus MODALITIES_IN_STUDY "MR\PT"
        // gives "CT\MR\PT".
        if (!modalitiesInStudy.isEmpty())
        {
            if (!value.isEmpty())
                value += "\\";
            value += modalitiesInStudy;
        }
        if (value.isEmpty())
            return this;

        // The parameter "modalities" is bound as a List for IN and as a String for "=", so the
        // query must use the matching form.
        if (value.contains("\\"))
        {
            filterFields.add("(series.modality IN (:modalities))");
            // The regex "\\\\" matches one backslash. A trailing backslash adds no empty entry
            // because split drops trailing empties.
            parameters.put("modalities", Arrays.asList(value.split("\\\\")));
        }
        else
        {
            filterFields.add("(series.modality = :modalities)");
            parameters.put("modalities", value);
        }

        needSeries = true;

        return this;
    }

    /**
     * Search by Patient Name.
     * @return Object with new filter item.
     */
    public FilterBuilder addPatientName()
    {
        String value = getTagValue(Tags.PATIENT_NAME);
        if (value.isEmpty())
            return this;

        addNames(value, "patientName", "patientNamePart");

        needPatient = true;

        return this;
    }

    /**
     * Search by Referring Physician Name.
     * @return Object with new filter item.
     */
    public FilterBuilder addReferringPhysicianName()
    {
        String value = getTagValue(Tags.REFERRING_PHYSICIAN_NAME);
        if (value.isEmpty())
            return this;

        addNames(value, "refPhysician", "refPhysicianPart");

        needReferringPhysician = true;

        return this;
    }

    /**
     * Search by Study Description.
     * @return Object with new filter item.
     */
    public FilterBuilder addStudyDescription()
    {
        String value = getTagValue(Tags.STUDY_DESCRIPTION);
        if (value.isEmpty())
            return this;

        value = value.toLowerCase(Locale.getDefault());

        filterFields.add("(lower(study.studyDescription) LIKE :studyDescription)");
        parameters.put("studyDescription", "%" + getEncoded(value) + "%");

        return this;
    }

    /**
     * Search by Series Description.
     * @return Object with new filter item.
     */
    public FilterBuilder addSeriesDescription()
    {
        String value = getTagValue(Tags.SERIES_DESCRIPTION);
        if (value.isEmpty())
            return this;

        value = value.toLowerCase(Locale.getDefault());

        filterFields.add("(lower(series.seriesDescription) LIKE :seriesDescription)");
        parameters.put("seriesDescription", "%" + getEncoded(value) + "%");

        needSeries = true;

        return this;
    }


    /**
     * Add filter for columns name, that contain range values.
     * @param values - range values.
     * @param columnName - table column name.
     * @param param1 - start value parameter name.
     * @param param2 - end value parameter name.
     */
    private void addRangeItems(String[] values, final String columnName, final String param1, final String param2)
    {
        // When both bounds are empty, no condition and no parameter are added.
        if (!values[0].isEmpty() && !values[1].isEmpty())
        {
            // Both bounds are inclusive.
            filterFields.add("(" + columnName + " >= :" + param1 + " AND " + columnName + " <= :" + param2 + ")");
            parameters.put(param1, values[0]);
            parameters.put(param2, values[1]);
        }
        else if (!values[0].isEmpty())
        {
            filterFields.add("(" + columnName + " >= :" + param1 + ")");
            parameters.put(param1, values[0]);
        }
        else if (!values[1].isEmpty())
        {
            filterFields.add("(" + columnName + " <= :" + param2 + ")");
            parameters.put(param2, values[1]);
        }
    }

    /**
     * Reformat date and time range.
     * @param value - date time range to reformat.
     * @param formatFrom - incoming time format.
     * @param formatTo - reformatted time format.
     * @return reformatted range values.
     */
    private static String[] getDateTimeRange(final String value, final String formatFrom, final String formatTo)
    {
        String[] result = new String[]{"", ""};

        String[] dateRange = value.split("-");

        // Parts after the second are ignored, so "A-B-C" uses only A and B. A missing or empty
        // part leaves that bound "".
        int count = Math.min(dateRange.length, 2);
        for (int j = 0; j < count; j++)
        {
            String dateFormed = CommonUtil.reFormatDate(dateRange[j].trim(), formatFrom, formatTo);
            // A length under 11 means there is no time part ("yyyy.MM.dd" is 10 characters), so a
            // start-of-day or end-of-day time is appended. An empty result stays empty and drops
            // that bound.
            if (!dateFormed.isEmpty() && dateFormed.length() < 11)
                dateFormed += j == 0 ? " 00:00:00" : " 23:59:59";
            result[j] = dateFormed;
        }

        return result;
    }

    /**
     * Reformat time range.
     * @param value - time range to reformat.
     * @param format - time format.
     * @return reformatted range values.
     */
    private static String[] getTimeRange(final String value, final String format)
    {
        String[] result = new String[]{"", ""};

        String[] dateRange = value.split("-");

        int count = Math.min(dateRange.length, 2);
        for (int j = 0; j < count; j++)
        {
            result[j] = CommonUtil.reFormatTime(dateRange[j].trim(), format, format);
        }

        return result;
    }

    /**
     * Reformat date range.
     * @param value - date range to reformat.
     * @param format - date format.
     * @return reformatted range values.
     */
    private static String[] getDateRange(final String value, final String format)
    {
        String[] result = new String[]{"", ""};

        String[] dateRange = value.split("-");

        int count = Math.min(dateRange.length, 2);
        for (int j = 0; j < count; j++)
        {
            result[j] = CommonUtil.reFormatDate(dateRange[j].trim(), format, format);
        }

        return result;
    }

    /**
     * Encode incoming data string to the database format.
     * @param data - string to encode.
     * @return incoming data encoded to the database format.
     */
    private String getEncoded(String data)
    {
        return CommonUtil.getEncoded(data, encodingTo, encoding);
    }

    /**
     * Add names filter section to overall filter.
     * @param valuesToSearch - query text based on incoming data.
     * @param tableName - database table name.
     * @param valuePart - value name base.
     */
    private void addNames(String valuesToSearch, final String tableName, String valuePart)
    {
        StringBuilder names = new StringBuilder();
        // Each word is matched on its own. Words are ANDed, and the name columns within a word are
        // ORed. For example, "john smith" gives (…familyName LIKE :patientNamePart0 OR …) AND (…
        // :patientNamePart1 …).
        final String[] items = PATIENT_NAME_SPLITTER.split(valuesToSearch);
        int index = 0;
        for (String item : items)
        {
            if (item.isEmpty())
                continue;

            String part = getEncoded(item.toLowerCase(Locale.getDefault()));

            if (names.length() > 0)
                names.append(") AND (");

            // The index only advances for non-empty words, so parameter names stay contiguous from
            // 0.
            String valueName = valuePart + index++;
            names.append("lower(");
            names.append(tableName);
            names.append(".familyName) LIKE :" + valueName);
            appendPatientNamePart(names, tableName, "givenName", valueName);
            appendPatientNamePart(names, tableName, "middleName", valueName);
            appendPatientNamePart(names, tableName, "familyNameI", valueName);
            appendPatientNamePart(names, tableName, "givenNameI", valueName);
            appendPatientNamePart(names, tableName, "middleNameI", valueName);
            appendPatientNamePart(names, tableName, "familyNameP", valueName);
            appendPatientNamePart(names, tableName, "givenNameP", valueName);
            appendPatientNamePart(names, tableName, "middleNameP", valueName);

            // This tests the length of the whole input, not of the word. Prefix and suffix columns
            // are searched only when the full text is under 5 characters, so "Dr" searches them
            // but "Dr Smith" does not.
            if (valuesToSearch.length() < 5)
            {
                appendPatientNamePart(names, tableName, "namePrefix", valueName);
                appendPatientNamePart(names, tableName, "nameSuffix", valueName);
                appendPatientNamePart(names, tableName, "namePrefixI", valueName);
                appendPatientNamePart(names, tableName, "nameSuffixI", valueName);
                appendPatientNamePart(names, tableName, "namePrefixP", valueName);
                appendPatientNamePart(names, tableName, "nameSuffixP", valueName);
            }

            // All columns for one word share this parameter, bound as "%word%" after lowercasing
            // and re-encoding.
            parameters.put(valueName, "%" + part + "%");
        }

        if (names.length() > 0)
        {
            // The outer parentheses pair with the inner ") AND (" separators, giving "(w0) AND
            // (w1)". This keeps each word's OR group intact when build() joins it with other
            // filters.
            names.insert(0, "(");
            names.append(")");
            filterFields.add(names.toString());
        }
    }

    /**
     * Append a name column condition to a query.
     * @param names - names query part.
     * @param tableName - database table name.
     * @param columnName - database table column name.
     * @param valueName - value name base.
     */
    private static void appendPatientNamePart(StringBuilder names, final String tableName, final String columnName,
                                              final String valueName)
    {
        names.append(" OR lower(");
        names.append(tableName);
        names.append(".");
        names.append(columnName);
        names.append(") LIKE :");
        names.append(valueName);
    }

    /**
     * Make AND delimited list.
     * @return Final filter.
     */
    public String build()
    {
        // With no filters this returns "", so the caller must omit WHERE itself.
        if (filterFields.isEmpty())
            return "";

        // Conditions appear in the order the add methods were called. Calling an add method twice
        // repeats the condition, and the second call overwrites its parameter.
        return String.join(" AND ", filterFields);
    }
}
