/*
 * Pairs a Hibernate dialect class name with a JDBC driver class name. Both are set once in the
 * constructor and are only read afterwards.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.config;

/**
 * Contains database dialect and JDBC driver name.
 */
public class DatabaseDescriptor {
    private String dialect;
    private String driver;

    public DatabaseDescriptor(String dialect, String driver) {
        this.dialect = dialect;
        this.driver = driver;
    }

    public String getDialect() {
        return dialect;
    }

    public String getDriver() {
        return driver;
    }

    @Override
    public String toString() {
        return "{" +
                "dialect='" + dialect + '\'' +
                ", driver='" + driver + '\'' +
                '}';
    }
}
