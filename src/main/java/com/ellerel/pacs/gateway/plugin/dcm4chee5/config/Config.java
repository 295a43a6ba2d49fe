/*
 * Holds the connection and storage settings for one plugin instance and checks the required ones.
 * validate() throws on the first missing value among url, userName, password and storage, in that
 * order. The getters fill in defaults, so an unset id reads as "" and an unset PACS version reads
 * as "5.7". DBConnect reads the url, the credentials and the id from this object to build and
 * cache a session factory, and its log lines print toString.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.config;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.Dcm4chee5PluginException;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;

import org.hibernate.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin configuration parameters.
 */
public class Config {
    private static final Logger log = LoggerFactory.getLogger(Config.class);

    private String id;
    private String pacsVersion;
    private String url;
    private String userName;
    private String password;
    private String storage;
    private String encoding;
    private String encodingTo;
    /**
     * Starts as true and stays true unless a caller sets false explicitly; passing null restores
     * true.
     */
    private boolean aggregateDataByDatabase = true;

    public Config() {
    }

    /**
     * The version argument goes into pacsVersion; encoding, encodingTo and aggregateDataByDatabase
     * keep their defaults.
     */
    public Config(String id, String version, String url, String userName, String password, String storage) {
        this.id = id;
        this.pacsVersion = version;
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.storage = storage;
    }

    /**
     * Check are all needed parts present.
     */
    public void validate() {
        // StringHelper.isEmpty treats null and a zero-length string alike, so "" fails here too;
        // id, pacsVersion and the two encodings are not checked.
        if (StringHelper.isEmpty(url)) {
            log.error("Missing database connection address parameter 'url'");
            throw new Dcm4chee5PluginException("Missing database connection address parameter 'url'");
        }
        if (StringHelper.isEmpty(userName)) {
            log.error("Missing database connection user name parameter 'username'");
            throw new Dcm4chee5PluginException("Missing database connection user name parameter 'username'");
        }
        if (StringHelper.isEmpty(password)) {
            log.error("Missing database connection user password parameter 'password'");
            throw new Dcm4chee5PluginException("Missing database connection user password parameter 'password'");
        }
        if (StringHelper.isEmpty(storage)) {
            log.error("Missing archive path list parameter 'storage'");
            throw new Dcm4chee5PluginException("Missing archive path list parameter 'storage'");
        }
    }

    public String getId() {
        // Replaces a null id with "" and stores it, so the result is never null. DBConnect uses
        // this value as its cache key, so every config without an id shares one cached entry.
        if (id == null) {
            id = "";
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public String getEncoding() {
        return CommonUtil.getStringVal(encoding);
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncodingTo() {
        return CommonUtil.getStringVal(encodingTo);
    }

    public void setEncodingTo(String encodingTo) {
        this.encodingTo = encodingTo;
    }

    public boolean isAggregateDataByDatabase() {
        return aggregateDataByDatabase;
    }

    /**
     * Takes a boxed Boolean so that a missing setting (null) maps to the default true instead of
     * throwing while unboxing.
     */
    public void setAggregateDataByDatabase(Boolean aggregateDataByDatabase) {
        if (aggregateDataByDatabase != null) {
            this.aggregateDataByDatabase = aggregateDataByDatabase;
        } else {
            this.aggregateDataByDatabase = true;
        }
    }

    public String getPacsVersion() {
        // Null or empty falls back to "5.7", and the fallback is written back to the field so
        // later reads see the same value.
        if (StringHelper.isEmpty(pacsVersion)) {
            pacsVersion = "5.7";
        }
        return pacsVersion;
    }

    public void setPacsVersion(String pacsVersion) {
        this.pacsVersion = pacsVersion;
    }

    @Override
    public String toString() {
        // The password is printed only as whether it is set (true or false), never as its text.
        // pacsVersion goes through the getter so its default shows, while id is the raw field and
        // may print null.
        return "{id='" + id + '\'' +
                ", pacsVersion='" + getPacsVersion() + '\'' +
                ", url='" + url + '\'' +
                ", userName='" + userName + '\'' +
                ", password=" + (password != null && !password.isEmpty()) +
                ", storage='" + storage + '\'' +
                ", encoding='" + encoding + '\'' +
                ", encodingTo='" + encodingTo + '\'' +
                ", aggregateDataByDatabase=" + aggregateDataByDatabase +
                '}';
    }
}
