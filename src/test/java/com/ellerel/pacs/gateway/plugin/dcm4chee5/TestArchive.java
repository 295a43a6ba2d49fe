package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import com.ellerel.pacs.gateway.sdk.model.DicomObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The test databases that stubs/dcm4chee5/setup-db.sh sets up on MariaDB and PostgreSQL, with the sample data.
 */
final class TestArchive {

    static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/dcm4chee5_test";
    /**
     * stringtype=unspecified makes PostgreSQL take string parameters as untyped, so text values
     * can bind to date or numeric columns.
     */
    static final String POSTGRESQL = "jdbc:postgresql://127.0.0.1:5432/dcm4chee5_test?stringtype=unspecified";
    static final List<String> URLS = Arrays.asList(MARIADB, POSTGRESQL);

    private TestArchive() {
    }

    /** Hands the plug-in its parameters as the gateway does; one storage ID per database URL. */
    static <T extends BaseAPI> T configure(T api, String url, String version, String storage, String encoding,
                                           String encodingTo, boolean aggregate) {
        String storageId = url.equals(MARIADB) ? "test-mariadb" : "test-postgresql";
        api.setConfig(version, storageId, url, "dcm4chee", "dcm4chee", storage, encoding, encodingTo, aggregate);
        return api;
    }

    /** Search filters from tag, value pairs. */
    static Map<Integer, Object> filters(Object... tagsAndValues) {
        Map<Integer, Object> filters = new HashMap<>();
        // Pairs must be complete, since an odd count throws ArrayIndexOutOfBoundsException. A
        // repeated tag keeps the last value.
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            filters.put((Integer) tagsAndValues[i], tagsAndValues[i + 1]);
        }
        return filters;
    }

    static List<String> uids(Collection<? extends DicomObject> items) {
        List<String> result = new ArrayList<>();
        items.forEach(item -> result.add(item.getUid()));
        return result;
    }
}
