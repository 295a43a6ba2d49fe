/*
 * Puts one file into a temporary storage tree and has Image resolve it from its location row,
 * using the storage list that maps each storage ID to a root folder. Runs once per test database,
 * and each failure kind gives its own message.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * J4: an image file found through its location row and the storage list, on both servers.
 */
@RunWith(Parameterized.class)
public class ImageTest {

    private static final byte[] CONTENT = "DICM".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Parameterized.Parameter
    public String url;

    @Parameterized.Parameters(name = "{0}")
    public static Collection<String> urls() {
        return TestArchive.URLS;
    }

    private Path mrFile;

    @Before
    public void storeFile() throws Exception {
        // The stored path must resolve to this folder name with a space; a fresh temporary folder
        // is made before each test.
        mrFile = folder.getRoot().toPath().resolve("fs2/2024/01/15/MR HEAD/1.2.3.2.1.1");
        Files.createDirectories(mrFile.getParent());
        Files.write(mrFile, CONTENT);
    }

    private Image image(String storage) {
        return TestArchive.configure(new Image(), url, "5.7", storage, null, null, true);
    }

    private Image image() {
        // Storage list format: id=root pairs separated by semicolons.
        return image("fs1=" + folder.getRoot() + "/fs1;fs2=" + folder.getRoot() + "/fs2");
    }

    private static String error(Image image, String study, String series, String instance) {
        return assertThrows(Dcm4chee5PluginException.class,
                () -> image.getImagePath(study, series, instance)).getMessage();
    }

    @Test
    public void handsOutTheFileOfTheInstanceWithItsPathDecoded() throws Exception {
        assertEquals(mrFile, image().getImagePath("1.2.3.2", "1.2.3.2.1", "1.2.3.2.1.1"));
        // The stream must yield the file's exact bytes.
        try (InputStream in = image().getImageInputStream("1.2.3.2", "1.2.3.2.1", "1.2.3.2.1.1")) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
    }

    @Test
    public void errors() {
        // An empty instance UID reads as not found, the same as an unknown one.
        assertEquals("SOP Instance UID not found", error(image(), "1.2.3.2", "1.2.3.2.1", ""));
        assertEquals("SOP Instance UID not found", error(image(), "1.2.3.2", "1.2.3.2.1", "9.9.9"));
        // A list without fs2 reports the ID as missing; an fs2 entry lacking =root is invalid.
        assertEquals("Storage item not found fs2", error(image("fs1=/archive"), "1.2.3.2", "1.2.3.2.1", "1.2.3.2.1.1"));
        assertEquals("Invalid storage item fs2", error(image("fs1=/archive;fs2"), "1.2.3.2", "1.2.3.2.1", "1.2.3.2.1.1"));
        // This instance has a location, but no file lies under the temporary roots.
        assertEquals("File not found", error(image(), "1.2.3.1", "1.2.3.1.1", "1.2.3.1.1.1"));
    }
}
