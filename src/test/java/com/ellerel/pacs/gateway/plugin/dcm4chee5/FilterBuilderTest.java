/*
 * Drives FilterBuilder directly: each add method turns its filter tag, when present, into a
 * parenthesised SQL clause with named parameters, and build joins the clauses with AND in the
 * order the add calls ran. getParameters holds the bind values, and the isNeed flags turn on when
 * a clause refers to series, patient, patient ID or physician columns.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.Arrays;

import org.junit.Test;

/**
 * The filter rules that the study search rests on.
 */
public class FilterBuilderTest {

    /**
     * Chains every add method, so each test's SQL holds clauses only for the tags it sets; the two
     * trailing strings stay empty throughout.
     */
    private static FilterBuilder build(Object... tagsAndValues) {
        return new FilterBuilder(TestArchive.filters(tagsAndValues), "", "").addPatientID().addAccessionNumber().addStudyReceivedDate()
                .addStudyDate().addStudyTime().addModality().addPatientName().addReferringPhysicianName();
    }

    @Test
    public void strictIdsCompareWholeLowerCaseValuesOtherwiseLike() {
        // A strict tag with any value, even empty, switches to whole-value equality; the value is
        // lowercased to match lower() on the column, so PID-2 becomes pid-2.
        FilterBuilder strict = build(Tags.PATIENT_ID, "PID-2", Tags.STRICT_PATIENT_ID, "",
                Tags.ACCESSION_NUMBER, "Acc-1", Tags.STRICT_ACCESSION_NUMBER, "");
        assertEquals("(lower(patientIds.patientId) = :patientId) AND (lower(study.accessionNumber) = :accessionNumber)",
                strict.build());
        assertEquals("pid-2", strict.getParameters().get("patientId"));
        assertEquals("acc-1", strict.getParameters().get("accessionNumber"));
        assertTrue(strict.isNeedPatientID());

        // Without the strict tags the lowered value is wrapped in percent signs, so LIKE finds it
        // anywhere in the column.
        FilterBuilder like = build(Tags.PATIENT_ID, "PID-2", Tags.ACCESSION_NUMBER, "Acc-1");
        assertEquals("(lower(patientIds.patientId) LIKE :patientId) AND (lower(study.accessionNumber) LIKE "
                + ":accessionNumber)", like.build());
        assertEquals("%pid-2%", like.getParameters().get("patientId"));
        assertEquals("%acc-1%", like.getParameters().get("accessionNumber"));
    }

    @Test
    public void dateAndTimeRangesWithBothEndsOrOne() {
        // The received date maps onto createdTime and widens to whole days: 20240101-20240311
        // becomes 2024.01.01 00:00:00 to 2024.03.11 23:59:59, while study date and time keep their
        // DICOM form.
        FilterBuilder both = build(Tags.STUDY_DATE, "20240101-20240311", Tags.STUDY_TIME, "080000-120000",
                Tags.STUDY_RECEIVED_DATE, "20240101-20240311");
        assertEquals("(study.createdTime >= :createdTimeFrom AND study.createdTime <= :createdTimeTo) AND "
                + "(study.studyDate >= :studyDateFrom AND study.studyDate <= :studyDateTo) AND "
                + "(study.studyTime >= :studyTimeFrom AND study.studyTime <= :studyTimeTo)", both.build());
        assertEquals("2024.01.01 00:00:00", both.getParameters().get("createdTimeFrom"));
        assertEquals("2024.03.11 23:59:59", both.getParameters().get("createdTimeTo"));
        assertEquals("20240101", both.getParameters().get("studyDateFrom"));
        assertEquals("120000", both.getParameters().get("studyTimeTo"));

        // A range open at one end yields only the bound that is given.
        assertEquals("(study.studyDate >= :studyDateFrom)", build(Tags.STUDY_DATE, "20240101-").build());
        assertEquals("(study.studyTime <= :studyTimeTo)", build(Tags.STUDY_TIME, "-120000").build());
    }

    @Test
    public void modalitiesOneOrAList() {
        FilterBuilder one = build(Tags.MODALITY, "CT");
        // A single modality compares with = against a plain string; modality is a series column,
        // so the series flag turns on.
        assertEquals("(series.modality = :modalities)", one.build());
        assertEquals("CT", one.getParameters().get("modalities"));
        assertTrue(one.isNeedSeries());

        // Backslash-separated values and the modalities-in-study value merge into one list, CT,
        // MR, PR, which switches the clause to IN.
        FilterBuilder list = build(Tags.MODALITY, "CT\\MR", Tags.MODALITIES_IN_STUDY, "PR");
        assertEquals("(series.modality IN (:modalities))", list.build());
        assertEquals(Arrays.asList("CT", "MR", "PR"), list.getParameters().get("modalities"));
    }

    @Test
    public void namePartsMustAllMatchAnyNameColumn() {
        // The name splits into lowercased parts, doe and john, with the comma dropped; each part
        // must match some name column (OR inside a group, AND between groups), and patient names
        // leave out namePrefix.
        FilterBuilder names = build(Tags.PATIENT_NAME, "Doe, John");
        String sql = names.build();
        assertTrue(sql.startsWith("(lower(patientName.familyName) LIKE :patientNamePart0 OR lower(patientName.givenName)"));
        assertTrue(sql.contains(") AND (lower(patientName.familyName) LIKE :patientNamePart1"));
        assertTrue(sql.contains("lower(patientName.middleNameP) LIKE :patientNamePart1"));
        assertFalse(sql.contains("namePrefix"));
        assertEquals("%doe%", names.getParameters().get("patientNamePart0"));
        assertEquals("%john%", names.getParameters().get("patientNamePart1"));
        assertTrue(names.isNeedPatient());

        // Physician names do search namePrefix, so a short part like Dr can match a title.
        FilterBuilder shortName = build(Tags.REFERRING_PHYSICIAN_NAME, "Dr");
        assertTrue(shortName.build().contains("lower(refPhysician.namePrefix) LIKE :refPhysicianPart0"));
        assertTrue(shortName.isNeedReferringPhysician());
    }
}
