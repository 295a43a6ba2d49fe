/*
 * Stand-in for the PACS gateway: a short example that does the gateway's part. It hands the plug-in its
 * parameters, searches studies with the filters given as arguments (TAG=VALUE, tag in hex), looks up the first
 * study found with its series and instances, and opens that study's first image.
 * Parameters are read from system properties; the defaults point at the stand-in archive on this machine.
 */
package com.ellerel.pacs.gateway.example;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.BaseAPI;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.Dcm4chee5PluginException;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.Image;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.Search;
import com.ellerel.pacs.gateway.sdk.SearchAPI;
import com.ellerel.pacs.gateway.sdk.model.Series;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GatewayExample {

    private static final String STORAGE = "stubs/dcm4chee5/storage/";

    private static final List<Integer> STUDY_FIELDS = Arrays.asList(Tags.PATIENT_NAME, Tags.PATIENT_ID,
            Tags.STUDY_DATE, Tags.STUDY_TIME, Tags.STUDY_RECEIVED_DATE, Tags.ACCESSION_NUMBER, Tags.STUDY_DESCRIPTION,
            Tags.REFERRING_PHYSICIAN_NAME, Tags.MODALITIES_IN_STUDY, Tags.SOURCE_AE_TITLE);

    private static final List<Integer> SERIES_FIELDS = Arrays.asList(Tags.MODALITY, Tags.SERIES_DESCRIPTION,
            Tags.SOURCE_AE_TITLE);

    private static final List<Integer> INSTANCE_FIELDS = Arrays.asList(Tags.SOP_CLASS_UID, Tags.TRANSFER_SYNTAX_UID,
            Tags.NUMBER_OF_FRAMES);

    private GatewayExample() {
    }

    public static void main(String[] args) throws IOException {
        Map<Integer, Object> filters = new LinkedHashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            filters.put(Integer.parseUnsignedInt(pair[0], 16), pair.length > 1 ? pair[1] : "");
        }

        Search search = new Search();
        configure(search);
        Image image = new Image();
        configure(image);

        try {
            Collection<Study> studies = search.findStudies(new SearchAPI.Query(filters, STUDY_FIELDS));
            System.out.println("Studies found: " + studies.size());
            for (Study study : studies) {
                System.out.println(describe(study, STUDY_FIELDS));
            }
            if (studies.isEmpty()) {
                return;
            }

            List<Integer> fields = new ArrayList<>(STUDY_FIELDS);
            fields.addAll(SERIES_FIELDS);
            fields.addAll(INSTANCE_FIELDS);
            Study study = search.findStudy(studies.iterator().next().getUid(), fields).get();
            System.out.println("Study " + study.getUid() + ": modalities " + study.getAttribute(Tags.MODALITIES_IN_STUDY)
                    + ", source AE " + study.getAttribute(Tags.SOURCE_AE_TITLE));
            for (Series series : study.getSeries()) {
                System.out.println("  " + describe(series, SERIES_FIELDS));
                for (com.ellerel.pacs.gateway.sdk.model.Image instance : series.getImages()) {
                    System.out.println("    " + describe(instance, INSTANCE_FIELDS));
                }
            }

            Series series = study.getSeries().iterator().next();
            String instanceUID = series.getImages().iterator().next().getUid();
            try (InputStream in = image.getImageInputStream(study.getUid(), series.getUid(), instanceUID)) {
                System.out.println("Image " + instanceUID + ": " + in.readAllBytes().length + " bytes read");
            }
        } catch (Dcm4chee5PluginException e) {
            System.err.println("Error: " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
            System.exit(1);
        }
    }

    private static void configure(BaseAPI api) {
        api.setConfig(System.getProperty("dcm4chee5Version", "5.7"),
                System.getProperty("dcm4chee5StorageId", "example"),
                System.getProperty("dcm4chee5DatabaseUrl", "jdbc:mysql://127.0.0.1:3306/dcm4chee5"),
                System.getProperty("username", "dcm4chee"),
                System.getProperty("password", "dcm4chee"),
                System.getProperty("storage", "fs1=" + STORAGE + "fs1;fs2=" + STORAGE + "fs2"),
                System.getProperty("encoding", ""),
                System.getProperty("encodingTo", ""),
                Boolean.valueOf(System.getProperty("aggregateDataByDatabase", "true")));
    }

    private static String describe(com.ellerel.pacs.gateway.sdk.model.DicomObject item, List<Integer> fields) {
        StringBuilder text = new StringBuilder(item.getUid());
        for (Integer tag : fields) {
            text.append(String.format(" | %08X=%s", tag, item.getAttribute(tag)));
        }
        return text.toString();
    }
}
