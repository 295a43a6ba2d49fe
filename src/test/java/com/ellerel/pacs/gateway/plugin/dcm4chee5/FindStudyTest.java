/*
 * Runs once per test database URL and reads one study with its series and instances, named either
 * by UID or by a query on the study UID. findStudy returns an Optional, getStudy returns the study
 * itself and throws when none is found, and the configured version decides whether the frame count
 * is read.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import static com.ellerel.pacs.gateway.plugin.dcm4chee5.TestArchive.uids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ellerel.pacs.gateway.sdk.SearchAPI;
import com.ellerel.pacs.gateway.sdk.model.Image;
import com.ellerel.pacs.gateway.sdk.model.Series;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * J3: one study with its series and instances, on both servers.
 */
@RunWith(Parameterized.class)
public class FindStudyTest {

    /**
     * Mixes study, series and instance tags, so one call fills all three levels.
     */
    private static final List<Integer> FIELDS = Arrays.asList(Tags.PATIENT_NAME, Tags.MODALITIES_IN_STUDY,
            Tags.SOURCE_AE_TITLE, Tags.MODALITY, Tags.SERIES_DESCRIPTION, Tags.SOP_CLASS_UID,
            Tags.TRANSFER_SYNTAX_UID, Tags.NUMBER_OF_FRAMES);

    @Parameterized.Parameter
    public String url;

    @Parameterized.Parameters(name = "{0}")
    public static Collection<String> urls() {
        return TestArchive.URLS;
    }

    private Search search(String version) {
        // Each call builds a fresh Search; only the version differs between calls.
        return TestArchive.configure(new Search(), url, version, "fs1=/archive", null, null, true);
    }

    @Test
    public void findsStudyWithSeriesInOrderAndTheirInstances() {
        Study study = search("5.7").findStudy("1.2.3.1", FIELDS).get();

        // Name components come back joined with single spaces, modalities with a comma and a
        // space.
        assertEquals("Doe John A", study.getAttribute(Tags.PATIENT_NAME));
        assertEquals("CT, PR", study.getAttribute(Tags.MODALITIES_IN_STUDY));
        assertEquals("CT_SCANNER", study.getAttribute(Tags.SOURCE_AE_TITLE));
        List<Series> series = new ArrayList<>(study.getSeries());
        // Series are expected in this order, and each carries only its own instances.
        assertEquals(Arrays.asList("1.2.3.1.1", "1.2.3.1.2"), uids(series));
        assertEquals("Presentation", series.get(1).getAttribute(Tags.SERIES_DESCRIPTION));
        assertEquals(Arrays.asList("1.2.3.1.1.1", "1.2.3.1.1.2"), uids(series.get(0).getImages()));
        Image image = series.get(1).getImages().iterator().next();
        assertEquals("1.2.840.10008.5.1.4.1.1.11.1", image.getAttribute(Tags.SOP_CLASS_UID));
        assertEquals("1.2.840.10008.1.2.1", image.getAttribute(Tags.TRANSFER_SYNTAX_UID));
        assertEquals(2, search("5.7").getStudy("1.2.3.1", FIELDS).getSeries().size());
    }

    @Test
    public void readsNumberOfFramesFromVersion57On() {
        // A query whose only filter is the study UID names the study just as the UID argument
        // does.
        SearchAPI.Query query = new SearchAPI.Query(Collections.singletonMap(Tags.STUDY_INSTANCE_UID, "1.2.3.3"), FIELDS);

        Image newer = search("5.7").findStudy(query).get().getSeries().iterator().next().getImages().iterator().next();
        Image older = search("5.6").findStudy(query).get().getSeries().iterator().next().getImages().iterator().next();

        // Same study, but with version 5.6 the frame count stays 0 where 5.7 reads 30.
        assertEquals(30, newer.getAttribute(Tags.NUMBER_OF_FRAMES));
        assertEquals(0, older.getAttribute(Tags.NUMBER_OF_FRAMES));
    }

    @Test
    public void emptyAndUnknownUIDsAreErrors() {
        // A UID of a single space counts as missing, a well-formed but unknown one as not found.
        assertEquals("Missing study UID",
                assertThrows(Dcm4chee5PluginException.class, () -> search("5.7").findStudy(" ", FIELDS)).getMessage());
        assertEquals("Study not found",
                assertThrows(Dcm4chee5PluginException.class, () -> search("5.7").getStudy("9.9.9", FIELDS)).getMessage());
    }
}
