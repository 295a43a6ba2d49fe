package com.ellerel.pacs.gateway.plugin.dcm4chee5;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.config.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base API for storage search, images list and download APIs.
 */
public class BaseAPI
{
    private static final Logger log = LoggerFactory.getLogger(BaseAPI.class);

    /**
     * Storage DB parameters.
     */
    public Config configData;


    /**
     * Set configuration parameters
     * @param newData - object with configuration parameters
     */
    public void setConfig(Config newData)
    {
        configData = newData;
    }

    /**
     * Set configuration parameters
     * @param version - software version, from dcm4chee5Version parameter
     * @param storageID - storage ID, from dcm4chee5StorageId parameter
     * @param databaseURL - database URL, from dcm4chee5DatabaseUrl parameter
     * @param databaseUsername - database username, from database username parameter
     * @param databasePassword - database password, from database password parameter
     * @param storage - storage list, from storage parameter
     * @param encoding - database encoding, from encoding parameter
     * @param encodingTo - host encoding
     * @param aggregateDataByDatabase - database aggregation flag
     */
    public void setConfig(final String version, final String storageID, final String databaseURL, final String databaseUsername,
                          final String databasePassword, final String storage, final String encoding, final String encodingTo,
                          final Boolean aggregateDataByDatabase)
    {
        // Only the first call builds a Config. After that, the existing object is kept and these
        // arguments are ignored, including when it came from setConfig(Config).
        if (configData == null)
        {
            configData = new Config(storageID, version, databaseURL, databaseUsername, databasePassword, storage);
            configData.setEncoding(encoding);
            configData.setEncodingTo(encodingTo);
            configData.setAggregateDataByDatabase(aggregateDataByDatabase);
        }

        log.debug("Loaded config:{}", configData);
        // Validation runs on every call, so an invalid config fails each lookup that goes through
        // here, not just the first.
        configData.validate();
    }
}
