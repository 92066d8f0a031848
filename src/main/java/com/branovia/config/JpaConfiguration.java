/*
 * Builds the JPA entity manager factory on Hibernate for PostgreSQL. Settings come from the
 * injected fields, each with a default, and are written twice with the same keys: once as
 * java.util.Properties handed to the factory, and once as a primary Spring Boot JpaProperties
 * bean. The factory is created only after the liquibase bean, and Hibernate schema generation is
 * off, so schema changes come from that bean. The second-level and query caches use the Ehcache
 * region factory configured by cache/hibernate-ehcache.xml.
 */
package com.branovia.config;

import java.util.HashMap;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.persistence.SharedCacheMode;
import javax.sql.DataSource;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.AbstractJpaVendorAdapter;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@EnableJpaRepositories("com.branovia")
public class JpaConfiguration {

  /**
   * Resolved by bean name; the trimmed environment strips whitespace from the db.databasePlatform
   * value read in properties().
   */
  @Autowired
  @Qualifier("trimmedPropertyEnvironment")
  private Environment env;

  @Value("${db.showSQL:false}")
  private boolean showSql;

  /**
   * Kept as text because it is copied verbatim into both property sets; it is true when unset.
   */
  @Value("${hibernate.enable-lazy-load-no-trans:true}")
  private String hibernateEnableLazyLoadNoTransaction;

  @Value("${hibernate.generate-statistics:false}")
  private boolean generateStatistics;

  @Value("${hibernate.expose-jmx:false}")
  private boolean exposeJmx;

  @Value("${hibernate.use-query-cache:true}")
  private boolean useQueryCache;

  /**
   * Hibernate never creates or alters the schema; these constants feed the adapter and both
   * property sets.
   */
  private final String ddlAuto = "none";
  private final String dialect = "org.hibernate.dialect.PostgreSQLDialect";
  // enable JDBC batching for Hibernate entities
  private final String batchSize = "1000";

  /**
   * Spring Data repositories look up the name entityManagerFactory by default, and DependsOn makes
   * Liquibase finish before Hibernate starts.
   */
  @Bean(name = "entityManagerFactory")
  @DependsOn("liquibase")
  public FactoryBean<EntityManagerFactory> emf(DataSource dataSource, JpaVendorAdapter jpaVendorAdapter) {
    final LocalContainerEntityManagerFactoryBean fb = new LocalContainerEntityManagerFactoryBean();
    // Calling jpaProperties() here goes through the configuration proxy and returns the singleton
    // bean.
    fb.setJpaProperties(jpaProperties());
    fb.setDataSource(dataSource);
    fb.setPackagesToScan("com.branovia");
    fb.setJpaVendorAdapter(jpaVendorAdapter);
    // Every entity goes into the second-level cache unless it is explicitly marked as not
    // cacheable.
    fb.setSharedCacheMode(SharedCacheMode.DISABLE_SELECTIVE);
    return fb;
  }

  @Bean
  Properties jpaProperties() {
    // The anonymous subclass fills itself in an instance initializer that reads the injected
    // fields, so it must run after injection.
    return new Properties() {
      {
        setProperty("hibernate.hbm2ddl.auto", ddlAuto);
        setProperty("hibernate.dialect", dialect);
        setProperty("hibernate.jdbc.batch_size", batchSize);
        setProperty("hibernate.enable_lazy_load_no_trans", hibernateEnableLazyLoadNoTransaction);
        setProperty("hibernate.cache.use_second_level_cache", "true");
        setProperty("hibernate.cache.region.factory_class", "org.hibernate.cache.ehcache.EhCacheRegionFactory");
        setProperty("hibernate.generate_statistics", Boolean.toString(JpaConfiguration.this.generateStatistics));
        setProperty("hibernate.jmx.enabled", Boolean.toString(exposeJmx));
        setProperty("hibernate.jmx.usePlatformServer", Boolean.toString(exposeJmx));
        setProperty("hibernate.cache.use_query_cache", Boolean.toString(useQueryCache));
        setProperty("net.sf.ehcache.configurationResourceName", "cache/hibernate-ehcache.xml");
      }
    };
  }

  @Bean
  JpaVendorAdapter jpaVendorAdapter() {
    AbstractJpaVendorAdapter adapter = new HibernateJpaVendorAdapter();
    adapter.setDatabase(Database.POSTGRESQL);
    adapter.setDatabasePlatform(dialect);
    adapter.setShowSql(showSql);
    adapter.setGenerateDdl(false);
    return adapter;
  }

  /**
   * Primary makes this the bean chosen where several JpaProperties candidates exist.
   */
  @Bean
  @Primary
  public JpaProperties properties() {
    JpaProperties jpaProperties = new JpaProperties();
    jpaProperties.setShowSql(showSql);
    // May be null when db.databasePlatform is unset; the adapter instead uses the fixed dialect.
    jpaProperties.setDatabasePlatform(env.getProperty("db.databasePlatform"));

    jpaProperties.setProperties(new HashMap<String, String>() {
      {
        put("hibernate.hbm2ddl.auto", ddlAuto);
        put("hibernate.dialect", dialect);
        put("hibernate.jdbc.batch_size", batchSize);
        put("hibernate.enable_lazy_load_no_trans", hibernateEnableLazyLoadNoTransaction);
        put("hibernate.cache.use_second_level_cache", "true");
        put("hibernate.cache.region.factory_class", "org.hibernate.cache.ehcache.EhCacheRegionFactory");
        put("hibernate.generate_statistics", Boolean.toString(generateStatistics));
        put("hibernate.jmx.enabled", Boolean.toString(exposeJmx));
        put("hibernate.jmx.usePlatformServer", Boolean.toString(exposeJmx));
        put("hibernate.cache.use_query_cache", Boolean.toString(useQueryCache));
        put("net.sf.ehcache.configurationResourceName", "cache/hibernate-ehcache.xml");
      }
    });

    return jpaProperties;
  }
}
