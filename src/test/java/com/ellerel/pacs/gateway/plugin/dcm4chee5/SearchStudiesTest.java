/*
 * Searches studies through Search on both test databases, with modalities and source AE titles
 * joined once by the database and once by the plug-in, so every test runs four times. It covers
 * result order, strict and partial ID matching, range, list and substring filters, an
 * instance-level filter and text conversion between two encodings.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import static com.ellerel.pacs.gateway.plugin.dcm4chee5.TestArchive.uids;
import static org.junit.Assert.assertEquals;

import com.ellerel.pacs.gateway.sdk.SearchAPI;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * J2: study search through Search, on both servers, with the database or the plug-in joining modalities and AEs.
 */
@RunWith(Parameterized.class)
public class SearchStudiesTest {

    private static final List<Integer> FIELDS = Arrays.asList(Tags.PATIENT_NAME, Tags.PATIENT_ID,
            Tags.STUDY_RECEIVED_DATE, Tags.MODALITIES_IN_STUDY, Tags.SOURCE_AE_TITLE);

    @Parameterized.Parameter(0)
    public String url;

    @Parameterized.Parameter(1)
    public boolean aggregate;

    @Parameterized.Parameters(name = "{0} aggregateDataByDatabase={1}")
    public static Collection<Object[]> configurations() {
        List<Object[]> result = new ArrayList<>();
        for (String url : TestArchive.URLS) {
            result.add(new Object[]{url, true});
            result.add(new Object[]{url, false});
        }
        return result;
    }

    private List<Study> find(Object... tagsAndValues) {
        return find(null, null, tagsAndValues);
    }

    /**
     * A fresh Search per call, configured with this run's URL and aggregation flag.
     */
    private List<Study> find(String encoding, String encodingTo, Object... tagsAndValues) {
        Search search = TestArchive.configure(new Search(), url, "5.7", "fs1=/archive", encoding, encodingTo,
                aggregate);
        return new ArrayList<>(search.findStudies(new SearchAPI.Query(TestArchive.filters(tagsAndValues), FIELDS)));
    }

    /**
     * Splits a joined value on comma-space into a sorted set, so the check holds whatever order
     * the items were joined in.
     */
    private static TreeSet<String> items(Object joined) {
        return new TreeSet<>(Arrays.asList(joined.toString().split(", ")));
    }

    @Test
    public void findsMatchingStudiesNewestFirstWithJoinedModalitiesAndSourceAEs() {
        // Lowercase doe matches Doe, so name filters ignore case and match parts of a name.
        List<Study> studies = find(Tags.PATIENT_NAME, "doe");

        assertEquals(Arrays.asList("1.2.3.1", "1.2.3.4", "1.2.3.3"), uids(studies));
        Study study = studies.get(0);
        assertEquals("Doe John A", study.getAttribute(Tags.PATIENT_NAME));
        assertEquals("PID-001", study.getAttribute(Tags.PATIENT_ID));
        // The received date comes back with dashes and without milliseconds.
        assertEquals("2024-03-11 10:20:00", study.getAttribute(Tags.STUDY_RECEIVED_DATE));
        assertEquals(new TreeSet<>(Arrays.asList("CT", "PR")), items(study.getAttribute(Tags.MODALITIES_IN_STUDY)));
        assertEquals(new TreeSet<>(Arrays.asList("CT_SCANNER", "WORKSTATION")),
                items(study.getAttribute(Tags.SOURCE_AE_TITLE)));
        assertEquals("US", studies.get(2).getAttribute(Tags.MODALITIES_IN_STUDY));
    }

    @Test
    public void strictIdsMatchWholeValuesWhatEverTheirCase() {
        // Strict matching ignores case but needs the whole value: pid-002 finds PID-002, PID-00
        // finds nothing, while without the strict tag PID-00 finds all four studies.
        assertEquals(Arrays.asList("1.2.3.2"), uids(find(Tags.PATIENT_ID, "pid-002", Tags.STRICT_PATIENT_ID, "")));
        assertEquals(Arrays.asList(), uids(find(Tags.PATIENT_ID, "PID-00", Tags.STRICT_PATIENT_ID, "")));
        assertEquals(4, find(Tags.PATIENT_ID, "PID-00").size());
        assertEquals(Arrays.asList("1.2.3.1"),
                uids(find(Tags.ACCESSION_NUMBER, "ACC-1001", Tags.STRICT_ACCESSION_NUMBER, "")));
    }

    @Test
    public void filtersByReceivedDateRangeModalityListAndSourceAE() {
        // The range keeps three studies and leaves out 1.2.3.3.
        assertEquals(Arrays.asList("1.2.3.1", "1.2.3.4", "1.2.3.2"),
                uids(find(Tags.STUDY_RECEIVED_DATE, "20240102-20240311")));
        assertEquals(Arrays.asList("1.2.3.1", "1.2.3.4"), uids(find(Tags.MODALITY, "CR\\PR")));
        // station finds WORKSTATION, a case-insensitive substring match on the source AE.
        assertEquals(Arrays.asList("1.2.3.1"), uids(find(Tags.SOURCE_AE_TITLE, "station")));
    }

    @Test
    public void filtersByInstanceWithoutSeriesFields() {
        // Only a study field is asked for, yet the instance UID filter must still narrow the
        // result to the one study holding it.
        Search search = TestArchive.configure(new Search(), url, "5.7", "fs1=/archive", null, null, aggregate);
        assertEquals(Arrays.asList("1.2.3.1"), uids(search.findStudies(new SearchAPI.Query(
                TestArchive.filters(Tags.SOP_INSTANCE_UID, "1.2.3.1.2.1"), Arrays.asList(Tags.PATIENT_ID)))));
    }

    @Test
    public void convertsFilterAndResultTextWithTheEncodings() {
        // The UTF-8 bytes of the name read as ISO-8859-1, the form these settings expect from the
        // gateway; the filter must be turned back into the original characters to match.
        String hostText = new String("ドウ".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);

        List<Study> studies = find("UTF-8", "ISO-8859-1", Tags.PATIENT_NAME, hostText);

        assertEquals(Arrays.asList("1.2.3.3"), uids(studies));
        // Result names come back in that same converted form; the Latin parts stay unchanged
        // because they are plain ASCII.
        assertEquals("Doe Jane Jr " + hostText + " "
                        + new String("どう".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1),
                studies.get(0).getAttribute(Tags.PATIENT_NAME));
    }
}
