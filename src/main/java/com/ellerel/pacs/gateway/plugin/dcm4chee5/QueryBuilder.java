/*
 * Builds HQL select strings over study, series and instance entities from a list of requested
 * DICOM tags, plus optional search filters, and records where each tag's value lands in the result
 * row. Each public build method first resets the shared state. Collector methods then append
 * select expressions, fill fieldIndex with column positions and raise the requires* flags. The
 * build method turns those flags into LEFT JOINs. For searches, FilterBuilder supplies the WHERE
 * text and named parameters, which setParameters later binds onto a Hibernate Query, so one
 * builder serves one query at a time and its getters must be read before the next build.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.config.Config;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.types.FieldIndex;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.types.PersonNameIndex;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryBuilder {

    private static final Logger log = LoggerFactory.getLogger(QueryBuilder.class);

    /**
     * Pseudo-tag keys in fieldIndex for the study and series primary-key columns, which have no
     * DICOM tag of their own.
     */
    public static final int STUDY_PK = -2;
    public static final int SERIES_PK = -3;

    private Config cfg;

    /**
     * Named query parameters from the last search. parseSearchFilter replaces this map with
     * FilterBuilder's own map, so a reference taken from getParameters before a build may not be
     * the one filled afterwards.
     */
    private Map<String, Object> parameters = new LinkedHashMap<>();

    /**
     * Maps a tag (or STUDY_PK/SERIES_PK) to the zero-based position of its column in the select
     * list, so callers can read result rows by tag.
     */
    private final Map<Integer, FieldIndex> fieldIndex = new HashMap<>();

    /**
     * Join flags: each collector or filter that touches an aliased table sets one, and the build
     * methods emit a join only for flags that are true.
     */
    private boolean requiresSeries;
    private boolean requiresPatient;
    private boolean requiresPatientId;
    private boolean requiresReferringPhysician;
    private boolean requiresInstance;
    private boolean requiresLocation;

    private static final String NO_FIELD_SELECT = "No fields to select";
    private static final String SELECT = "select ";
    private static final String SERIES_SOURCE_AE = "series.sourceAE";
    private static final String STUDY_ACCESSION_NUMBER = "study.accessionNumber";
    private static final String PATIENT_PATIENT_ID = "patientIds.patientId";

    public QueryBuilder(Config cfg) {
        this.cfg = cfg;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Binds every collected name/value pair by name. It does nothing when no filter produced
     * parameters or no query is given, so it must run after buildSearchQuery has filled the map.
     */
    public void setParameters(Query query) {
        if (parameters.isEmpty() || query == null) {
            return;
        }
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
    }

    public Map<Integer, FieldIndex> getFieldIndex() {
        return fieldIndex;
    }

    /**
     * Called first by every build method, so that join flags, parameters and column positions from
     * a previous query cannot leak into the next one.
     */
    private void clear() {
        requiresSeries = false;
        requiresPatient = false;
        requiresPatientId = false;
        requiresReferringPhysician = false;
        requiresInstance = false;
        requiresLocation = false;
        parameters.clear();
        fieldIndex.clear();
    }

    /**
     * Assembles fields, then filters, then joins: both the field collectors and parseSearchFilter
     * may raise join flags, and the joins are appended only once both have run.
     */
    public String buildSearchQuery(Map<Integer, Object> filters, List<Integer> fields) {

        clear();

        String fieldsSql = collectSearchFields(fields);
        // Only a null or empty field list yields an empty string here, because collectSearchFields
        // otherwise always adds at least study.studyUID and study.pk.
        if (fieldsSql.isEmpty()) {
            throw new Dcm4chee5PluginException(NO_FIELD_SELECT);
        }

        String filterSql = "";
        // With no filters, parameters stays as cleared and no WHERE clause is added.
        if (filters.size() > 0) {
            filterSql = parseSearchFilter(filters);
        }

        StringBuilder sql = new StringBuilder();
        sql.append(SELECT);
        sql.append(fieldsSql);
        sql.append(" FROM StudyEntity AS study ");

        // Order matters: the patients alias must be declared before the patientIds and patientName
        // joins that navigate from it.
        addJoinReferringPhysician(sql);
        addJoinStudyPatient(sql);
        addJoinPatientId(sql);
        addJoinPatient(sql);

        // Instance and location are reached through the series alias, so series is joined whenever
        // either of them is needed, even if no series column was requested.
        if (requiresSeries || requiresInstance || requiresLocation) {
            sql.append("LEFT JOIN study.series as series ");
        }
        if (requiresInstance || requiresLocation) {
            sql.append("LEFT JOIN series.instance as instance ");
            if (requiresLocation) {
                sql.append("LEFT JOIN instance.location as location ");
            }
        }

        if (!filterSql.isEmpty()) {
            sql.append(" WHERE ");
            sql.append(filterSql);
        }

        // When aggregation is on, rows fanned out per series are collapsed back to one row per
        // study. The modality and source AE columns are then wrapped in GROUP_CONCAT_DISTINCT to
        // fit the grouping.
        if (cfg.isAggregateDataByDatabase()) {
            sql.append(getGroup());
        }
        // Newest studies come first, and study.pk breaks ties between studies with equal date and
        // time so the order is deterministic.
        sql.append(" ORDER BY study.studyDate DESC, study.studyTime DESC, study.pk DESC");
        String collectedSql = sql.toString();
        log.debug("Search sql:{}", collectedSql);
        return collectedSql;
    }

    private void addJoinReferringPhysician(StringBuilder sql) {
        if (requiresReferringPhysician) {
            sql.append("LEFT JOIN study.referringPhysician AS refPhysician ");
        }
    }

    private void addJoinStudyPatient(StringBuilder sql) {
        if (requiresPatient || requiresPatientId) {
            sql.append("LEFT JOIN study.patient AS patients ");
        }
    }

    private void addJoinPatientId(StringBuilder sql) {
        if (requiresPatientId) {
            sql.append("LEFT JOIN patients.patientId as patientIds ");
        }
    }

    private void addJoinPatient(StringBuilder sql) {
        if (requiresPatient) {
            sql.append("LEFT JOIN patients.personName as patientName ");
        }
    }

    /**
     * i is the next free column position. For example, fields [STUDY_DATE, MODALITY] give
     * study.studyUID at 0, study.studyDate at 1, series.modality at 2 and study.pk at 3.
     */
    private String collectSearchFields(List<Integer> fields) {
        if (fields == null || fields.isEmpty()) {
            return "";
        }

        int i = 0;
        List<String> collectedFields = new ArrayList<>();

        i = collectStudyPersonFields(fields, collectedFields, i);

        //modality
        final boolean modality = fields.contains(Tags.MODALITY);
        // A request for MODALITIES_IN_STUDY also selects the modality column, but its position is
        // stored under the MODALITY key.
        if (modality || fields.contains(Tags.MODALITIES_IN_STUDY)) {
            if (cfg.isAggregateDataByDatabase()) {
                collectedFields.add("GROUP_CONCAT_DISTINCT(series.modality)");
            } else {
                collectedFields.add("series.modality");
            }
            requiresSeries = true;
            fieldIndex.put(Tags.MODALITY, new FieldIndex(i++));
        }
        //source ae
        if (fields.contains(Tags.SOURCE_AE_TITLE)) {
            if (cfg.isAggregateDataByDatabase()) {
                collectedFields.add("GROUP_CONCAT_DISTINCT(series.sourceAE)");
            } else {
                collectedFields.add(SERIES_SOURCE_AE);
            }
            requiresSeries = true;
            fieldIndex.put(Tags.SOURCE_AE_TITLE, new FieldIndex(i++));
        }

        collectedFields.add("study.pk");
        // The primary key is always the last column, at the position after every requested field.
        fieldIndex.put(STUDY_PK, new FieldIndex(i, true));

        return String.join(", ", collectedFields);
    }

    /**
     * Always groups by study.pk. For PostgreSQL URLs it also adds the pk of each joined patient,
     * patient-ID or physician table, whose columns are selected without aggregation; other
     * database URLs get only study.pk.
     */
    private String getGroup() {
        String result = " GROUP BY study.pk";
        if (cfg.getUrl().toLowerCase(Locale.getDefault()).contains("postgresql")) {
            if (requiresPatientId) {
                result += ", patientIds.pk";
            }
            if (requiresPatient) {
                result += ", patientName.pk";
            }
            if (requiresReferringPhysician) {
                result += ", refPhysician.pk";
            }
        }
        return result;
    }

    /**
     * Starts at the position the caller passes. Columns follow a fixed order: transfer syntax, SOP
     * class, SOP instance, then frames. The final position is not returned because no column is
     * appended after these.
     */
    private void collectInstanceFields(List<Integer> fields, List<String> collectedFields, int i) {
        if (fields == null || fields.isEmpty()) {
            return;
        }
        //transfer syntax uid
        if (fields.contains(Tags.TRANSFER_SYNTAX_UID)) {
            // The location table is joined through instance, so asking for the transfer syntax
            // raises both flags.
            requiresLocation = true;
            requiresInstance = true;
            collectedFields.add("location.transferSyntaxUID");
            fieldIndex.put(Tags.TRANSFER_SYNTAX_UID, new FieldIndex(i++));
        }

        //sop class uid
        if (fields.contains(Tags.SOP_CLASS_UID)) {
            collectedFields.add("instance.sopClassUID");
            requiresInstance = true;
            fieldIndex.put(Tags.SOP_CLASS_UID, new FieldIndex(i++));
        }

        //sop instance uid
        if (fields.contains(Tags.SOP_INSTANCE_UID)) {
            collectedFields.add("instance.sopInstanceUID");
            requiresInstance = true;
            fieldIndex.put(Tags.SOP_INSTANCE_UID, new FieldIndex(i++));
        }

        //number of frames
        if (fields.contains(Tags.NUMBER_OF_FRAMES)) {
            // The column is selected only when the version check against "5.7" passes. Otherwise
            // nothing is added to the select list and the FieldIndex carries a default of 0
            // instead of a position.
            if (CommonUtil.v2HigherEqualThenV1("5.7", cfg.getPacsVersion())) {
                collectedFields.add("instance.numberOfFrames");
                fieldIndex.put(Tags.NUMBER_OF_FRAMES, new FieldIndex(i, true));
            } else {
                log.info("NUMBER_OF_FRAMES is not supported as a result parameter - default 0");
                FieldIndex index = new FieldIndex();
                index.setDefaultValue(0);
                fieldIndex.put(Tags.NUMBER_OF_FRAMES, index);
            }
        }

    }

    /**
     * Returns the next free position, which buildSeriesByStudyQuery uses for the trailing
     * series.pk column. A null or empty list returns i unchanged.
     */
    private int collectSeriesFields(List<Integer> fields, List<String> collectedFields, int i) {
        if (fields == null || fields.isEmpty()) {
            return i;
        }
        //series instance uid
        if (fields.contains(Tags.SERIES_INSTANCE_UID)) {
            collectedFields.add("series.seriesInstanceUID");
            requiresSeries = true;
            fieldIndex.put(Tags.SERIES_INSTANCE_UID, new FieldIndex(i++));
        }
        //modality
        boolean modality = fields.contains(Tags.MODALITY);
        if (modality || fields.contains(Tags.MODALITIES_IN_STUDY)) {
            collectedFields.add("series.modality");
            requiresSeries = true;
            fieldIndex.put(Tags.MODALITY, new FieldIndex(i++));
        }
        //series description
        if (fields.contains(Tags.SERIES_DESCRIPTION)) {
            collectedFields.add("series.seriesDescription");
            requiresSeries = true;
            fieldIndex.put(Tags.SERIES_DESCRIPTION, new FieldIndex(i++));
        }
        //source ae
        if (fields.contains(Tags.SOURCE_AE_TITLE)) {
            collectedFields.add(SERIES_SOURCE_AE);
            requiresSeries = true;
            fieldIndex.put(Tags.SOURCE_AE_TITLE, new FieldIndex(i++));
        }
        return i;
    }

    /**
     * study.studyUID is added before the empty check, so it is column 0 even when no fields are
     * requested. With no fields the method returns 1.
     */
    private int collectStudyPersonFields(List<Integer> fields, List<String> collectedFields, int i) {
        //ALWAYS ADD DICOM STUDY UID
        collectedFields.add("study.studyUID");
        fieldIndex.put(Tags.STUDY_INSTANCE_UID, new FieldIndex(i++));

        if (fields == null || fields.isEmpty()) {
            return i;
        }
        //modalities in study
        if (fields.contains(Tags.MODALITIES_IN_STUDY)) {
            // This entry is created with no column position; the modality column itself is added
            // by the search or series collectors.
            fieldIndex.put(Tags.MODALITIES_IN_STUDY, new FieldIndex());
        }
        //study date
        if (fields.contains(Tags.STUDY_DATE)) {
            collectedFields.add("study.studyDate");
            fieldIndex.put(Tags.STUDY_DATE, new FieldIndex(i++));
        }
        //accession number
        if (fields.contains(Tags.ACCESSION_NUMBER)) {
            collectedFields.add(STUDY_ACCESSION_NUMBER);
            requiresPatientId = true;
            fieldIndex.put(Tags.ACCESSION_NUMBER, new FieldIndex(i++));
        }
        //study time
        if (fields.contains(Tags.STUDY_TIME)) {
            collectedFields.add("study.studyTime");
            fieldIndex.put(Tags.STUDY_TIME, new FieldIndex(i++));
        }
        //study description
        if (fields.contains(Tags.STUDY_DESCRIPTION)) {
            collectedFields.add("study.studyDescription");
            fieldIndex.put(Tags.STUDY_DESCRIPTION, new FieldIndex(i++));
        }

        //study id
        if (fields.contains(Tags.STUDY_ID)) {
            collectedFields.add("study.studyID");
            fieldIndex.put(Tags.STUDY_ID, new FieldIndex(i++));
        }
        //created time
        if (fields.contains(Tags.STUDY_RECEIVED_DATE)) {
            collectedFields.add("study.createdTime");
            // The study.createdTime value is flagged to have its milliseconds removed when it is
            // read.
            FieldIndex index = new FieldIndex(i++);
            index.setRemoveMilliseconds(true);
            fieldIndex.put(Tags.STUDY_RECEIVED_DATE, index);
        }

        //patient name
        if (fields.contains(Tags.PATIENT_NAME)) {
            // A person name takes 15 consecutive columns. The PersonNameIndex holds each of their
            // positions, and the FieldIndex wraps it instead of a single position.
            PersonNameIndex patientNameIndex = new PersonNameIndex();
            i = addPersonNameFields(collectedFields, "patientName", patientNameIndex, i);
            requiresPatient = true;
            fieldIndex.put(Tags.PATIENT_NAME, new FieldIndex(patientNameIndex));
        }

        //patient id
        if (fields.contains(Tags.PATIENT_ID)) {
            collectedFields.add(PATIENT_PATIENT_ID);
            requiresPatientId = true;
            fieldIndex.put(Tags.PATIENT_ID, new FieldIndex(i++));
        }

        //referring physician name
        if (fields.contains(Tags.REFERRING_PHYSICIAN_NAME)) {
            PersonNameIndex refPhysicianIndex = new PersonNameIndex();
            i = addPersonNameFields(collectedFields, "refPhysician", refPhysicianIndex, i);
            requiresReferringPhysician = true;
            fieldIndex.put(Tags.REFERRING_PHYSICIAN_NAME, new FieldIndex(refPhysicianIndex));
        }

        //bits stored
        if (fields.contains(Tags.BITS_STORED)) {
            log.info("BITS_STORED is not supported as a result parameter");
        }
        return i;
    }

    /**
     * Adds the five name components (family, given, middle, prefix, suffix) in three groups:
     * plain, then the I-suffixed columns, then the P-suffixed columns. Each column's position is
     * recorded in personIndex. Starting at i = 3, the columns take positions 3 to 17 and the
     * method returns 18.
     */
    private static int addPersonNameFields(List<String> collectedFields, String tableName, PersonNameIndex personIndex, int i) {
        //familyName
        collectedFields.add(tableName + ".familyName");
        personIndex.setFamilyName(i++);
        //givenName
        collectedFields.add(tableName + ".givenName");
        personIndex.setGivenName(i++);

        //middleName
        collectedFields.add(tableName + ".middleName");
        personIndex.setMiddleName(i++);
        //namePrefix
        collectedFields.add(tableName + ".namePrefix");
        personIndex.setNamePrefix(i++);

        //nameSuffix
        collectedFields.add(tableName + ".nameSuffix");
        personIndex.setNameSuffix(i++);

        //familyNameI
        collectedFields.add(tableName + ".familyNameI");
        personIndex.setFamilyNameI(i++);
        //givenNameI
        collectedFields.add(tableName + ".givenNameI");
        personIndex.setGivenNameI(i++);

        //middleNameI
        collectedFields.add(tableName + ".middleNameI");
        personIndex.setMiddleNameI(i++);
        //namePrefixI
        collectedFields.add(tableName + ".namePrefixI");
        personIndex.setNamePrefixI(i++);

        //nameSuffixI
        collectedFields.add(tableName + ".nameSuffixI");
        personIndex.setNameSuffixI(i++);

        //familyNameP
        collectedFields.add(tableName + ".familyNameP");
        personIndex.setFamilyNameP(i++);
        //givenNameP
        collectedFields.add(tableName + ".givenNameP");
        personIndex.setGivenNameP(i++);

        //middleNameP
        collectedFields.add(tableName + ".middleNameP");
        personIndex.setMiddleNameP(i++);
        //namePrefixP
        collectedFields.add(tableName + ".namePrefixP");
        personIndex.setNamePrefixP(i++);

        //nameSuffixP
        collectedFields.add(tableName + ".nameSuffixP");
        personIndex.setNameSuffixP(i++);

        return i;
    }

    private String parseSearchFilter(Map<Integer, Object> filters) {
        if (filters.size() == 0) {
            return "";
        }

        FilterBuilder filterBuilder = new FilterBuilder(filters, cfg.getEncoding(), cfg.getEncodingTo());
        filterBuilder.addSOPClassUID().
                addSOPInstanceUID().
                addTransferSyntaxUID().
                addStudyUID().
                addSeriesUID().
                addPatientID().
                addAccessionNumber().
                addStudyID().
                addStudyReceivedDate().
                addStudyDate().
                addStudyTime().
                addSourceAE().
                addModality().
                addPatientName().
                addReferringPhysicianName().
                addStudyDescription().
                addSeriesDescription();

        // Flags are only raised here, never lowered, so joins already required by the selected
        // fields survive filters that don't need them.
        if (!requiresInstance) {
            requiresInstance = filterBuilder.isNeedInstance();
        }
        if (!requiresLocation) {
            requiresLocation = filterBuilder.isNeedLocation();
        }
        if (!requiresPatient) {
            requiresPatient = filterBuilder.isNeedPatient();
        }
        if (!requiresPatientId) {
            requiresPatientId = filterBuilder.isNeedPatientID();
        }
        if (!requiresReferringPhysician) {
            requiresReferringPhysician = filterBuilder.isNeedReferringPhysician();
        }
        if (!requiresSeries) {
            requiresSeries = filterBuilder.isNeedSeries();
        }
        // These two tags are accepted in the filter map but only logged. No condition is built for
        // them.
        if (filters.containsKey(Tags.BITS_STORED)) {
            log.info("BITS_STORED is not supported as a search parameter");
        }
        if (filters.containsKey(Tags.NUMBER_OF_FRAMES)) {
            log.info("NUMBER_OF_FRAMES is not supported as a search parameter");
        }

        // Takes FilterBuilder's parameter map as the one setParameters will bind, in place of the
        // cleared map.
        parameters = filterBuilder.getParameters();
        String sql = filterBuilder.build();
        log.debug("Collected filters:{}, parameters:{}", sql, parameters);
        return sql;
    }

    /**
     * Selects only study and person fields, then study.pk last, for the single study matched by
     * the positional parameter ?0. Series joins are never emitted because no series field is
     * collected here.
     */
    public String buildStudyQuery(List<Integer> fields) {
        clear();
        List<String> collectedFields = new ArrayList<>();
        int i = collectStudyPersonFields(fields, collectedFields, 0);
        collectedFields.add("study.pk");
        fieldIndex.put(STUDY_PK, new FieldIndex(i, true));
        String fieldsSql = String.join(", ", collectedFields);
        if (fieldsSql.isEmpty()) {
            throw new Dcm4chee5PluginException(NO_FIELD_SELECT);
        }

        StringBuilder sql = new StringBuilder();
        sql.append(SELECT);
        sql.append(fieldsSql);
        sql.append(" FROM StudyEntity AS study ");

        addJoinReferringPhysician(sql);
        addJoinStudyPatient(sql);
        addJoinPatientId(sql);
        addJoinPatient(sql);

        // The caller binds the study UID to positional parameter 0. setParameters is not involved,
        // since no named parameters are collected for this query.
        sql.append("WHERE study.studyUID = ?0");
        String collectedSql = sql.toString();
        log.debug("Study sql:{}", collectedSql);
        return collectedSql;
    }

    /**
     * Lists one study's series ordered by series number, filtered by the study foreign key passed
     * as ?0.
     */
    public String buildSeriesByStudyQuery(List<Integer> fields) {
        clear();
        if (fields == null) {
            fields = new ArrayList<>();
        }
        // The series UID is always selected. The list is copied before adding it so the caller's
        // list is left unchanged, and a list that cannot be modified still works.
        if (!fields.contains(Tags.SERIES_INSTANCE_UID)) {
            fields = new ArrayList<>(fields);
            fields.add(Tags.SERIES_INSTANCE_UID);
        }
        List<String> collectedFields = new ArrayList<>();
        int i = collectSeriesFields(fields, collectedFields, 0);
        collectedFields.add("series.pk");
        // series.pk follows every requested series column, at the position returned by
        // collectSeriesFields.
        fieldIndex.put(SERIES_PK, new FieldIndex(i));
        String fieldsSql = String.join(", ", collectedFields);
        if (fieldsSql.isEmpty()) {
            throw new Dcm4chee5PluginException(NO_FIELD_SELECT);
        }
        String collectedSql = SELECT + fieldsSql + " FROM SeriesEntity AS series WHERE series.studyFk = ?0 ORDER BY series.seriesNumber";
        log.debug("Series sql:{}", collectedSql);
        return collectedSql;
    }

    /**
     * Lists one series' instances ordered by instance number, filtered by the series foreign key
     * passed as ?0. Unlike the study and series queries, no primary-key column is appended.
     */
    public String buildInstancesBySeriesQuery(List<Integer> fields) {
        clear();
        if (fields == null) {
            fields = new ArrayList<>();
        }
        // The SOP instance UID is always selected. The list is copied first so the caller's list
        // is never modified.
        if (!fields.contains(Tags.SOP_INSTANCE_UID)) {
            fields = new ArrayList<>(fields);
            fields.add(Tags.SOP_INSTANCE_UID);
        }
        List<String> collectedFields = new ArrayList<>();
        collectInstanceFields(fields, collectedFields, 0);
        String fieldsSql = String.join(", ", collectedFields);
        if (fieldsSql.isEmpty()) {
            throw new Dcm4chee5PluginException(NO_FIELD_SELECT);
        }

        StringBuilder sql = new StringBuilder();
        sql.append(SELECT);
        sql.append(fieldsSql);
        sql.append(" FROM InstanceEntity AS instance ");
        // The location join is needed only for the transfer syntax column. Instance columns are
        // read from the FROM entity directly.
        if (requiresLocation) {
            sql.append("LEFT JOIN instance.location as location ");
        }
        sql.append("WHERE instance.seriesFk = ?0 ORDER BY instance.instanceNumber");
        String collectedSql = sql.toString();
        log.debug("Instances sql:{}", collectedSql);
        return collectedSql;
    }
}
