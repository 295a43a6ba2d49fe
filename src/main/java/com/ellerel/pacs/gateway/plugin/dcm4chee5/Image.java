package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.db.DBConnect;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.types.LocationData;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;
import com.ellerel.pacs.gateway.sdk.ImageAPI;
import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search for an image, check it and provide a InputStream to return an image.
 */
public class Image extends BaseAPI implements ImageAPI
{
    private static final Logger log = LoggerFactory.getLogger(Image.class);

    /**
     * Software version, from dcm4chee5Version parameter.
     */
    private String pacsVersion;
    /**
     * Storage ID, from dcm4chee5StorageId parameter.
     */
    private String id;
    /**
     * Database URL, from dcm4chee5DatabaseUrl parameter.
     */
    private String url;
    /**
     * Database username, from database username parameter.
     */
    private String username;
    /**
     * Database password, from database password parameter.
     */
    private String password;
    /**
     * Storage list, from storage parameter.
     */
    private String storage;
    /**
     * Database encoding, from encoding parameter.
     */
    private String encoding;
    /**
     * Host encoding, from host encoding parameter.
     */
    private String encodingTo;
    /**
     * Database aggregation, from database aggregation parameter.
     */
    private Boolean aggregateDataByDatabase;
    /**
     * Storage alias and path list.
     */
    private final Map<String, String> storageList = new LinkedHashMap<>();


    /**
     * Search for an image, check it and provide a InputStream to return an image
     * @param studyUID - Study Instance UID - key to a patients search in the database.
     * @param seriesUID - Series Instance UID - key to a patients search in the database.
     * @param objectUID - SOP Instance UID - key to a patients search in the database.
     * @param extra - Extra parameters (not in use).
     * @return Image file in InputStream format
     */
    public InputStream getImageInputStream(String studyUID, String seriesUID, String objectUID, ExtraParameters extra)
    {
        return getImageInputStream(studyUID, seriesUID, objectUID);
    }

    /**
     * Search for an image, check it and provide a InputStream to return an image
     * @param studyUID - Study Instance UID - key to a patients search in the database.
     * @param seriesUID - Series Instance UID - key to a patients search in the database.
     * @param objectUID - SOP Instance UID - key to a patients search in the database.
     * @return Image file in InputStream format
     */
    public InputStream getImageInputStream(String studyUID, String seriesUID, String objectUID)
    {
        Path filePath = getImagePath(studyUID, seriesUID, objectUID);
        try
        {
            return Files.newInputStream(filePath);
        }
        catch (Exception e)
        {
            log.error("Failed to open stream for storageID:{}, studyUID:{}, seriesUID:{}, instanceUID:{}, path:{}", id,
                    studyUID, seriesUID, objectUID, filePath);
            throw new Dcm4chee5PluginException("Failed to access file", e);
        }
    }

    /**
     * Search for an image, check it and return its path
     * @param studyUID - Study Instance UID - key to a patients search in the database.
     * @param seriesUID - Series Instance UID - key to a patients search in the database.
     * @param objectUID - SOP Instance UID - key to a patients search in the database.
     * @param extra - Extra parameters (not in use).
     * @return file in Path format
     */
    public Path getImagePath(String studyUID, String seriesUID, String objectUID, ExtraParameters extra)
    {
        return getImagePath(studyUID, seriesUID, objectUID);
    }

    /**
     * Search for an image, check it and return its path
     * @param studyUID - Study Instance UID - key to a patients search in the database.
     * @param seriesUID - Series Instance UID - key to a patients search in the database.
     * @param objectUID - SOP Instance UID - key to a patients search in the database.
     * @return file in Path format
     */
    public Path getImagePath(String studyUID, String seriesUID, String objectUID)
    {
        // The config is built from these fields only on the first lookup. Later lookups reuse it
        // and just re-validate it.
        setConfig(pacsVersion, id, url, username, password, storage, encoding, encodingTo, aggregateDataByDatabase);

        LocationData location = getLocation(studyUID, seriesUID, objectUID);

        // The storage ID read from the database must be one of the aliases in the configured
        // storage list, otherwise the lookup throws.
        String storagePath = getStorage(location.getStorageId());

        // The stored path is resolved under the storage root. Per Path.resolve, an absolute stored
        // path replaces the root entirely.
        String path = Paths.get(storagePath).resolve(location.getPath()).toString();

        Path filePath = null;
        try
        {
            // Decoding happens after joining, so %xx escapes in either the root or the stored path
            // are decoded, and "+" becomes a space.
            filePath = Paths.get(URLDecoder.decode(path, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            log.error("Failed to decode storageID:{}, studyUID:{}, seriesUID:{}, instanceUID:{}, path:{}", id, studyUID,
                    seriesUID, objectUID, path);
            throw new Dcm4chee5PluginException("Failed to decode file path", e);
        }

        // Checked here so a missing file fails with the UIDs logged instead of failing later when
        // the stream is opened.
        if (!filePath.toFile().exists())
        {
            log.error("File not found for storageID:{}, studyUID:{}, seriesUID:{}, instanceUID:{}, path:{}", id,
                    studyUID, seriesUID, objectUID, filePath);
            throw new Dcm4chee5PluginException("File not found");
        }

        log.debug("Founded SOP Instance storageID:{}, studyUID:{}, seriesUID:{}, instanceUID:{}, path:{}", id, studyUID,
                seriesUID, objectUID, filePath);

        return filePath;
    }

    /**
     * Search database to find storage ID and file path.
     * @param studyUID - Study Instance UID - key to a patients search in the database.
     * @param seriesUID - Series Instance UID - key to a patients search in the database.
     * @param objectUID - SOP Instance UID - key to a patients search in the database.
     * @return File location
     */
    private LocationData getLocation(String studyUID, String seriesUID, String objectUID)
    {
        studyUID = CommonUtil.getStringVal(studyUID);
        seriesUID = CommonUtil.getStringVal(seriesUID);
        objectUID = CommonUtil.getStringVal(objectUID);

        // All three UIDs are required. A partial key is rejected before any database access.
        if (studyUID.isEmpty() || seriesUID.isEmpty() || objectUID.isEmpty())
        {
            log.error("Missing data for storageID:{}, studyUID:{}, seriesUID:{}, instanceUID:{}", id, studyUID,
                    seriesUID, objectUID);

            throw new Dcm4chee5PluginException("SOP Instance UID not found");
        }

        LocationData location = new LocationData();

        // Each lookup opens its own session, and try-with-resources closes it on every path.
        try (Session session = DBConnect.getSessionFactory(configData).openSession())
        {
            session.getTransaction().begin();

            final String sql = "SELECT location.storageId, location.path FROM StudyEntity as study, SeriesEntity as " +
                    "series, InstanceEntity as instance, LocationEntity as location WHERE study.studyUID = :studyUID " +
                    "AND series.studyFk = study.pk AND series.seriesInstanceUID = :seriesUID AND instance.seriesFk = " +
                    "series.pk AND instance.sopInstanceUID = :instanceUID AND location.instanceFk = instance.pk";

            // If an instance has several location rows, only the first row returned is used. The
            // query has no ORDER BY, so which row that is is not fixed.
            try (ScrollableResults sr = session.createQuery(sql)
                    .setParameter("studyUID", studyUID)
                    .setParameter("seriesUID", seriesUID)
                    .setParameter("instanceUID", objectUID)
                    .setMaxResults(1)
                    .scroll(ScrollMode.FORWARD_ONLY))
            {
                // With no matching row, location stays unset, and the empty-path check after the
                // session reports it as not found.
                if (sr.next())
                {
                    location.setStorageId(CommonUtil.getData(sr, 0));
                    location.setPath(CommonUtil.getData(sr, 1));
                }
            }

            session.getTransaction().commit();
        }
        catch (Exception ex)
        {
            log.error("Failed to find SOP instance for storageID:{}, studyUID:{}, seriesUID:{}, instanceUID:{}", id,
                    studyUID, seriesUID, objectUID);

            throw new Dcm4chee5PluginException("Failed to find SOP instance", ex);
        }

        if (location.getPath().isEmpty())
        {
            log.error("Failed to find SOP instance for storageID:{}, studyUID:{}, seriesUID:{}, instanceUID:{}", id,
                    studyUID, seriesUID, objectUID);

            throw new Dcm4chee5PluginException("SOP Instance UID not found");
        }

        log.debug("Founded SOP Instance storageID:{}, studyUID:{}, seriesUID:{}, instanceUID:{}, location:{}", id,
                studyUID, seriesUID, objectUID, location);

        return location;
    }

    /**
     * Return storage path by storage ID.
     * @param storageId - storageId key.
     * @return storage path.
     */
    private String getStorage(final String storageId)
    {
        // The list is parsed once and cached. It does not see later changes to the config's
        // storage string, and an empty storage string leaves it empty, so it is parsed again on
        // each call.
        if (storageList.isEmpty())
        {
            parseStorage();
        }

        if (storageId != null && !storageId.isEmpty() && storageList.containsKey(storageId))
        {
            return storageList.get(storageId);
        }

        log.debug("Storage item not found: {}", storageId);
        throw new Dcm4chee5PluginException("Storage item not found " + storageId);
    }

    /**
     * Parse storage list.
     */
    private void parseStorage()
    {
        storageList.clear();

        if (StringHelper.isEmpty(configData.getStorage()))
            return;

        // The expected format is "alias=path;alias=path". A trailing ";" is accepted, but an empty
        // item between separators, or a path containing "=", throws.
        String[] items = configData.getStorage().split(";");
        for (String item : items)
        {
            String[] pair = item.split("=");
            if (pair.length != 2 || pair[0].isEmpty() || pair[1].isEmpty())
            {
                throw new Dcm4chee5PluginException("Invalid storage item " + item);
            }

            // Aliases and paths are trimmed before storing. A duplicate alias keeps the later
            // path.
            storageList.put(pair[0].trim(), pair[1].trim());
        }
    }
}
