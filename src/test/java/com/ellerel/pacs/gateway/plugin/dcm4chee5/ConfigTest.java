/*
 * Checks the two ways Search takes its parameters: a Config object, or separate arguments to
 * setConfig. Missing values fail inside setConfig itself, while an unsupported database URL passes
 * there and fails only at the first query.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.config.Config;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.Collections;

import org.junit.Test;

/**
 * J1: the plug-in's parameters, as the gateway hands them.
 */
public class ConfigTest {

    @Test
    public void searchRunsWithAConfigObject() {
        Search search = new Search();
        // The Config constructor takes the storage ID before the version, the reverse of the
        // setConfig order used below.
        search.setConfig(new Config("test-mariadb", "5.7", TestArchive.MARIADB, "dcm4chee", "dcm4chee", "fs1=/archive"));

        // An empty filter map returns every study of the sample data, four here.
        assertEquals(4, search.findAllStudies(Collections.emptyMap(), Collections.singletonList(Tags.STUDY_DATE)).size());
    }

    /**
     * The last three nulls leave both encodings and the aggregation flag unset.
     */
    private static String error(String url, String username, String password, String storage) {
        return assertThrows(Dcm4chee5PluginException.class, () -> new Search().setConfig("5.7", "test-config", url,
                username, password, storage, null, null, null)).getMessage();
    }

    @Test
    public void rejectsEachMissingParameter() {
        // An empty string counts as missing just as null does, here for url and password.
        assertEquals("Missing database connection address parameter 'url'", error("", "user", "secret", "fs1=/a"));
        assertEquals("Missing database connection user name parameter 'username'",
                error(TestArchive.MARIADB, null, "secret", "fs1=/a"));
        assertEquals("Missing database connection user password parameter 'password'",
                error(TestArchive.MARIADB, "user", "", "fs1=/a"));
        assertEquals("Missing archive path list parameter 'storage'", error(TestArchive.MARIADB, "user", "secret", null));
    }

    @Test
    public void rejectsAnUnsupportedDatabaseUrl() {
        Search search = new Search();
        search.setConfig("5.7", "test-unsupported", "jdbc:oracle:thin:@127.0.0.1:1521:archive", "user", "secret",
                "fs1=/archive", null, null, null);

        // The connection failure comes wrapped: the outer message is generic and the cause says
        // why.
        Dcm4chee5PluginException error = assertThrows(Dcm4chee5PluginException.class,
                () -> search.findAllStudies(Collections.emptyMap(), Collections.singletonList(Tags.STUDY_DATE)));
        assertEquals("Failed to connect database", error.getMessage());
        assertEquals("Unsupported connection url", error.getCause().getMessage());
    }
}
