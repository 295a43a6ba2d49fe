/*
 * Builds Hibernate session factories from a Config and caches them by config id for reuse. On a
 * cache miss or a closed factory, getSessionFactory calls getConfig. getConfig registers the seven
 * entity classes, copies the connection and HikariCP pool settings from the Config, and uses the
 * URL to pick the dialect, the driver and a GROUP_CONCAT_DISTINCT function. Unsupported URLs and
 * failed builds raise Dcm4chee5PluginException.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.db;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.Dcm4chee5PluginException;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.config.Config;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity.InstanceEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity.LocationEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity.PatientEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity.PatientIdEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity.PersonNameEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity.SeriesEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity.StudyEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StringType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connect to database using configuration.
 */
public final class DBConnect {
    private static final Logger log = LoggerFactory.getLogger(DBConnect.class);

    /**
     * Keyed by Config.getId(). It is a plain HashMap, so every access goes through the
     * synchronized getSessionFactory.
     */
    private static final Map<String, SessionFactory> sessionFactories = new HashMap<>();

    private DBConnect() {
    }

    private static Configuration getConfig(Config configData) {
        log.debug("Connect with config:{}", configData);

        Configuration cfg = new Configuration();

        cfg.addAnnotatedClass(InstanceEntity.class);
        cfg.addAnnotatedClass(LocationEntity.class);
        cfg.addAnnotatedClass(PatientEntity.class);
        cfg.addAnnotatedClass(PatientIdEntity.class);
        cfg.addAnnotatedClass(PersonNameEntity.class);
        cfg.addAnnotatedClass(SeriesEntity.class);
        cfg.addAnnotatedClass(StudyEntity.class);

        // Hibernate receives the URL as given; only a lower-cased copy is used below to detect the
        // database.
        String url = configData.getUrl();

        // The thread-local context binds getCurrentSession() to the calling thread, and
        // enable_lazy_load_no_trans lets lazy associations load outside a transaction. Pool
        // limits: wait up to 20 s for a connection, keep no idle minimum, open at most 30
        // connections, and drop idle ones after 5 min.
        cfg.setProperty("hibernate.current_session_context_class", "org.hibernate.context.internal.ThreadLocalSessionContext")
                .setProperty("hibernate.connection.url", url)
                .setProperty("hibernate.connection.username", configData.getUserName())
                .setProperty("hibernate.connection.password", configData.getPassword())
                .setProperty("hibernate.enable_lazy_load_no_trans", "true")
                .setProperty("hibernate.hikari.connectionTimeout", "20000") // milli-seconds
                .setProperty("hibernate.hikari.minimumIdle", "0") // no minimal number of idle connections
                .setProperty("hibernate.hikari.maximumPoolSize", "30")
                .setProperty("hibernate.hikari.idleTimeout", "300000") //5 min
                .setProperty("hibernate.connection.provider_class", "org.hibernate.hikaricp.internal.HikariCPConnectionProvider")
                .setProperty("hibernate.hikari.dataSource.cachePrepStmts", "true")
                .setProperty("hibernate.hikari.dataSource.prepStmtCacheSize", "250")
                .setProperty("hibernate.hikari.dataSource.prepStmtCacheSqlLimit", "2048")
                .setProperty("hibernate.hikari.dataSource.useServerPrepStmts", "true")
                .setProperty("hibernate.cache.provider_configuration_file_resource_path", "net.sf.ehcache.hibernate.EhCacheProvider");

        url = url.toLowerCase(Locale.getDefault());

        // Both branches register GROUP_CONCAT_DISTINCT under the same name, so HQL can use it on
        // either database. It joins the distinct values of ?1 with ", ": for example, CT, MR, CT
        // becomes "CT, MR", and the template does not fix the order.
        if (url.contains("jdbc:mysql")) {
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQLDialect")
                    .setProperty("hibernate.connection.driver_class", "com.mysql.jdbc.Driver");
            cfg.addSqlFunction("GROUP_CONCAT_DISTINCT",
                    new SQLFunctionTemplate(new StringType(), "group_concat(DISTINCT ?1 SEPARATOR ', ')"));
        } else if (url.contains("jdbc:postgresql")) {
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect")
                    .setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
            cfg.addSqlFunction("GROUP_CONCAT_DISTINCT",
                    new SQLFunctionTemplate(new StringType(), "string_agg(DISTINCT ?1, ', ')"));
        } else {
            // Any URL that is neither MySQL nor PostgreSQL is refused before a factory is built.
            log.error("Unsupported connection url in {}", configData);
            throw new Dcm4chee5PluginException("Unsupported connection url");
        }

        // Pretty-printed SQL and statistics are switched on only when this class logs at debug
        // level.
        if (log.isDebugEnabled()) {
            cfg.setProperty("hibernate.format_sql", "true")
                    .setProperty("hibernate.generate_statistics", "true");
        }
        return cfg;
    }

    /**
     * Synchronized so that two threads asking for the same id cannot build two factories. A closed
     * factory is rebuilt and replaces the old entry. A failed build stores nothing, so the next
     * call tries again.
     */
    public static synchronized SessionFactory getSessionFactory(Config configData) {
        String storageId = configData.getId();
        SessionFactory sessionFactory = sessionFactories.get(storageId);
        if (sessionFactory == null || sessionFactory.isClosed()) {
            try {
                sessionFactory = getConfig(configData).buildSessionFactory();
            } catch (Exception e) {
                log.error("Failed to create connection with {}", configData);
                throw new Dcm4chee5PluginException("Failed to connect database", e);
            }
            sessionFactories.put(storageId, sessionFactory);
        }
        return sessionFactory;
    }
}
