package com.branovia;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.MoreExecutors;
import com.branovia.core.ldap.utils.LdapSpringBeansContainer;
import com.branovia.datasource.ReadWriteDataSourceRouter;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.jpsexec3.PsexecService;
import com.branovia.jpsexec3.impl.PsexecServiceImpl;
import com.branovia.jpsexec3.smbj.SmbjSmbFactory;
import com.branovia.licensing.LicenseResourceScanner;
import com.branovia.management.tenable.report.TenableScCSVReport;
import com.branovia.parsers.vulnerability.VulnerabilityParsers;
import com.branovia.parsers.vulnerability.VulnerabilityParsersFactory;
import com.branovia.patchgovernance.SingleElementInstanceExecutorsWorker;
import com.branovia.properties.BranoviaProperties;
import com.branovia.properties.ItsmProperties;
import com.branovia.timeutil.SleepService;
import com.branovia.timeutil.SleepServiceImpl;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.parsing.csv.CsvParser;
import com.branovia.vmanage.server.persistence.LiquibaseWithLockCleanup;
import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;
import com.branovia.worker.drivers.vsphere.client.impl.VSphereClientFactoryImpl;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.novanic.eventservice.service.EventServiceImpl;

import java.io.IOException;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import net.bull.javamelody.SpringDataSourceFactoryBean;
import net.sf.ehcache.management.ManagementService;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ServiceLocatorFactoryBean;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.cache.ehcache.EhCacheManagerFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jmx.support.MBeanServerFactoryBean;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

/**
 * Data source, JDBC transaction and JPA auto-configuration are excluded because this class defines
 * the data sources and transaction manager itself; with them enabled, Boot would add competing
 * beans.
 */
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class, HibernateJpaAutoConfiguration.class})
@EnableConfigurationProperties
@EnableAspectJAutoProxy
public class CoreserverApplication {

    private static final Logger log = LoggerFactory.getLogger(CoreserverApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(CoreserverApplication.class, args);
    }


    // This environment is the one qualified as trimmed, so every getProperty below reads values
    // through it.
    @Autowired
    @Qualifier("trimmedPropertyEnvironment")
    private Environment env;

    // Off unless set. When false, only the read-write pool is created and the read-only and router
    // beans are null.
    @Value("${spring.db.ro-replica:false}")
    private boolean useRoReplica;

    // Default transaction timeout in seconds (1 hour).
    @Value("${spring.transaction.timeout.sec:3600}")
    private int transactionTimeout;

    @Bean
    public BranoviaProperties branoviaProperties() {
        BranoviaProperties branoviaProperties = new BranoviaProperties();
        return branoviaProperties;
    }

    /**
     * Email validator bean
     *
     * @return A bean instance with email validator object.
     */
    @Bean
    public EmailValidator emailValidator() {
        return EmailValidator.getInstance();
    }

    /**
     * Transaction manager bean
     *
     * @param emf Entity manager
     * @return A bean instance with transaction manager
     */
    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory emf) {
        JpaTransactionManager transactionManager = new JpaTransactionManager() {
            @Override
            protected int determineTimeout(TransactionDefinition definition) {
                // An explicit per-transaction timeout always wins. Only TIMEOUT_DEFAULT (-1) is
                // replaced by the configured value, 3600 seconds unless overridden.
                if (definition.getTimeout() != TransactionDefinition.TIMEOUT_DEFAULT) {
                    return definition.getTimeout();
                }
                return transactionTimeout;
            }
        };
        transactionManager.setEntityManagerFactory(emf);
        return transactionManager;
    }

    /**
     * A primary data source bean
     *
     * @return A bean instance to be used as a primary data source.
     */
    @Bean
    @Primary
    FactoryBean<DataSource> dataSource() {
        // The JavaMelody factory wraps the named target bean for monitoring, so the primary
        // DataSource is a lookup by bean name rather than a direct reference.
        SpringDataSourceFactoryBean dataSourceFactoryBean = new SpringDataSourceFactoryBean();

        final String targetName;
        // This name must match a bean defined below. The router is chosen only with the replica
        // on, because the router bean is null otherwise.
        if (useRoReplica) {
            targetName = "dataSourceRouter";
        } else {
            targetName = "rwDataSource";
        }
        log.info("Using dataSource: " +  targetName);
        dataSourceFactoryBean.setTargetName(targetName);
        return dataSourceFactoryBean;
    }

    /**
     * RW data source bean
     *
     * @return A bean instance for RW data source
     */
    @Bean(name="rwDataSource")
    public DataSource rwDataSource() {
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(env.getProperty("db.driver"));
        config.setJdbcUrl(env.getProperty("db.url"));
        config.setUsername(env.getProperty("db.username"));
        config.setPassword( env.getProperty("db.password"));
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric property, so
        // pool size, minimum idle and connection timeout are required at startup.
        config.setMaximumPoolSize(Integer.parseInt(env.getProperty("datasource.rw.maximum-pool-size")));
        config.setMinimumIdle(Integer.parseInt(env.getProperty("datasource.rw.minimum-idle")));
        String idleTimeoutStr = env.getProperty("datasource.rw.idle-timeout");
        // Idle timeout is the only optional pool setting; when absent, Hikari's own default stays.
        if (idleTimeoutStr != null) {
            config.setIdleTimeout(Integer.parseInt(idleTimeoutStr));
        }
        config.setConnectionTimeout(Integer.parseInt(env.getProperty("datasource.rw.connectionTimeout")));
        config.setPoolName("HikariRwDataSource");
        // MBean registration exposes the pool over JMX under the pool name, so the two pools need
        // distinct names.
        config.setRegisterMbeans(true);
        return new HikariDataSource(config);
    }

    /**
     * Liquibase instance
     *
     * @return A bean instance for liquibase
     */
    @Bean(name="liquibase")
    public SpringLiquibase liquibase() {
        LiquibaseWithLockCleanup lqbs = new LiquibaseWithLockCleanup();
        // Inside a configuration class this call returns the singleton rwDataSource bean, so
        // migrations run on the same pool instead of a second one.
        lqbs.setDataSource(rwDataSource());
        lqbs.setChangeLog("classpath:/db/db-changelog.xml");
        lqbs.setContexts("production");
        return lqbs;
    }

    /**
     * RO data source bean
     *
     * @return A bean instance for RO data source
     */
    @Bean(name="roDataSource")
    public DataSource roDataSource() {

        // Returning null from a @Bean method registers a null bean, and anything injecting it gets
        // null when the replica is off.
        if (!useRoReplica) {
            return null;
        }

        HikariConfig config = new HikariConfig();
        config.setDriverClassName(env.getProperty("db.driver"));
        config.setJdbcUrl(env.getProperty("db.read.url"));
        config.setUsername(env.getProperty("db.read.username"));
        config.setPassword( env.getProperty("db.read.password"));
        config.setMaximumPoolSize(Integer.parseInt(env.getProperty("datasource.ro.maximum-pool-size")));
        config.setMinimumIdle(Integer.parseInt(env.getProperty("datasource.ro.minimum-idle")));
        String idleTimeoutStr = env.getProperty("datasource.ro.idle-timeout");
        if (idleTimeoutStr != null) {
            config.setIdleTimeout(Integer.parseInt(idleTimeoutStr));
        }
        // Same required and optional rules as the read-write pool, read from the datasource.ro.*
        // keys.
        config.setConnectionTimeout(Integer.parseInt(env.getProperty("datasource.ro.connectionTimeout")));

        config.setRegisterMbeans(true);
        config.setPoolName("HikariRoDataSource");
        return new HikariDataSource(config);
    }

    /**
     * Data source routing bean
     *
     * @return A bean instance a router for data source.
     * The routing will direct non-modifying requests to RO data source
     */
    @Bean(name="dataSourceRouter")
    public DataSource dataSourceRouter() {

        if (!useRoReplica) {
            return null;
        }

        ReadWriteDataSourceRouter readWriteDataSourceRouter = new ReadWriteDataSourceRouter();

        // Held in a local so the WRITE entry and the default target are the same singleton pool.
        final DataSource rwDs = rwDataSource();

        // Anonymous TreeMap subclass filled in its initializer. The READ and WRITE keys are the
        // lookup keys the router must resolve to.
        readWriteDataSourceRouter.setTargetDataSources(new TreeMap<Object, Object>() {{
            put("READ", roDataSource());
            put("WRITE", rwDs);
        }});

        // Any lookup key that matches neither entry falls back to the read-write pool.
        readWriteDataSourceRouter.setDefaultTargetDataSource(rwDs);

        return readWriteDataSourceRouter;
    }

    /**
     * License resource scanner bean
     *
     * @return A bean instance for LicenseResourceScanner object
     */
    @Bean
    public LicenseResourceScanner licenseResourceScanner() {
        LicenseResourceScanner resourceScanner = new LicenseResourceScanner();
        // Classpath copy first, then the file under the Tomcat base. If catalina.base is unset,
        // string concatenation yields the path "null/conf/branovia.lic".
        resourceScanner.setLocations(new Resource[] {
                new ClassPathResource("branovia.lic"),
                new FileSystemResource(env.getProperty("catalina.base") + "/conf/branovia.lic")});

        return resourceScanner;
    }

    /**
     * LDAP beans container bean
     *
     * @return A bean instance with LDAP beans container object
     */
    @Bean
    public LdapSpringBeansContainer ldapSpringBeansContainer() {
        return LdapSpringBeansContainer.getInstance();
    }

    /**
     * SpringBean container bean
     *
     * @return A bean instance with SpringBean container
     */
    @Bean
    public SpringBeanContainer springBeanContainer() { return SpringBeanContainer.getInstance(); }

    /**
     * Application http client bean
     *
     * @return A bean instance ot the Application http client
     */
    @Bean
    @Scope("prototype")
    public BranoviaHttpClient branoviaHttpClient() {
        return new BranoviaHttpClient();
    }

    /**
     * Single element instance executors worker bean
     *
     * @return A bean instance of single element instance executors worker
     */
    @Bean
    @Scope("prototype")
    public SingleElementInstanceExecutorsWorker singleElementInstanceExecutorsWorker() {
        return new SingleElementInstanceExecutorsWorker();
    }

    /**
     * Branovia CSV parser bean
     *
     * @return A bean instance of Branovia CSV parser
     */
    @Bean
    public CsvParser csvParser() {
        return new CsvParser();
    }


    /**
     * Apache InetAddressValidator Bean
     *
     * @return A bean instance of  InetAddressValidator object
     */
    @Bean
    public InetAddressValidator inetAddressValidator() {
        return InetAddressValidator.getInstance();
    }

    /**
     * Initialize object mapper bean with no nulls feature
     *
     * @return A bean instance of object mapper
     */
    @Bean(name="noNullsMapper", autowireCandidate = false)
    public ObjectMapper noNullsMapper() {
        ObjectMapper nnMapper = new ObjectMapper();
        nnMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return nnMapper;
    }

    /**
     * Initialize event service impl bean
     *
     * @return A bean instance of event service impl
     */
    @Bean
    public EventServiceImpl eventServiceImpl() {
        return new EventServiceImpl();
    }

    @Bean
    public VSphereClientFactory vSphereClientFactory() {
        return new VSphereClientFactoryImpl();
    }

    @Bean
    public ExecutorService azureCustomExtAuthExecutor()
    {
        // A direct executor runs each task on the submitting thread, so submit blocks until the
        // task finishes.
        return MoreExecutors.newDirectExecutorService();
    }

    @Bean
    public SleepService sleepService() {
        return new SleepServiceImpl();
    }

    @Bean
    public PsexecService psexecService() {
        PsexecServiceImpl psexecService = new PsexecServiceImpl();
        psexecService.setSmbFactory(new SmbjSmbFactory());
        // This path is the fallback location the service is given for the one-time service
        // executable.
        psexecService.setOtsFileSystemFallbackLocation("/usr/share/branovia/bin/one_time_service32.exe");
        return psexecService;
    }

    /**
     * Prepare registration email bean
     *
     * @return A bean instance for registration email
     */
    @Bean(name = "templateConfirmationMessage")
    public SimpleMailMessage templateConfirmationMessage() {
        return getMailMessageWithProperties(
                "mail.registration.confirmation.subject",
                "mail.registration.confirmation.text"
        );
    }

    /**
     * Prepare error message email bean
     *
     * @return A bean instance for error message email
     */
    @Bean(name = "templateErrorMessage")
    public SimpleMailMessage templateErrorMessage() {
        // A null text key leaves the body unset, so only the subject comes from properties.
        return getMailMessageWithProperties(
                "mail.submitError.subject",
                null
        );
    }

    /**
     * Prepare restore password email bean
     *
     * @return A bean instance for restore password email
     */
    @Bean(name = "templateRestoreMessage")
    public SimpleMailMessage templateRestoreMessage() {
        return getMailMessageWithProperties(
                "mail.restorePassword.subject",
                null
        );
    }

    /**
     * Prepare log alert email bean
     *
     * @return A bean instance for log alert email
     */
    @Bean(name = "templateLogAlertMessage")
    public SimpleMailMessage templateLogAlertMessage() {
        return getMailMessageWithProperties(
                "mail.alerts.email.subject",
                null
        );
    }

    /**
     * Prepare a compliance policy evaluation exception email bean
     *
     * @return A bean instance for compliance policy evaluation exception email
     */
    @Bean(name = "complianceAlertEvalExceptMsg")
    public SimpleMailMessage complianceAlertEvalExceptMsg() {
        return getMailMessageWithProperties(
                "mail.alerts.evaluation.subject",
                "mail.alerts.evaluation.text"
        );
    }

    /**
     * Prepare a compliance policy remediation exception email bean
     *
     * @return A bean instance for compliance policy remediation exception email
     */
    @Bean(name = "complianceAlertRemedExceptMsg")
    public SimpleMailMessage complianceAlertRemedExceptMsg() {
        return getMailMessageWithProperties(
                "mail.alerts.remediation.subject",
                "mail.alerts.remediation.text"
        );
    }

    /**
     * Prepare a compliance policy timeout  email bean
     *
     * @return A bean instance for compliance policy timeout email
     */
    @Bean(name = "complianceAlertTimeoutMsg")
    public SimpleMailMessage complianceAlertTimeoutMsg() {
        return getMailMessageWithProperties(
                "mail.alerts.timeout.subject",
                "mail.alerts.timeout.text"
        );
    }

    /**
     * Prepare a compliance policy restored email bean
     *
     * @return A bean instance for compliance policy restored email
     */
    @Bean(name = "complianceAlertRestoredMsg")
    public SimpleMailMessage complianceAlertRestoredMsg() {
        return getMailMessageWithProperties(
                "mail.alerts.restored.subject",
                "mail.alerts.restored.text"
        );
    }

    // A missing subject property gives a null subject. A body is set only when a text key is
    // passed.
    private SimpleMailMessage getMailMessageWithProperties(String subjProp, String textProp) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setSubject(env.getProperty(subjProp));
        if (textProp != null) {
            message.setText(env.getProperty(textProp));
        }
        return message;
    }

    @Bean(name ="vulnerabilityParsersFactory")
    public FactoryBean serviceLocatorFactoryBean() {
        // The proxy implements VulnerabilityParsersFactory by looking up beans from the context
        // when its methods are called.
        ServiceLocatorFactoryBean factory = new ServiceLocatorFactoryBean();
        factory.setServiceLocatorInterface(VulnerabilityParsersFactory.class);
        return factory;
    }

    @Bean(name = "vulnerabilityParsers")
    public VulnerabilityParsers vulnerabilityParsers() throws IOException {
        VulnerabilityParsers vulnerabilityParsers = new VulnerabilityParsers();
        // Same two-location lookup as the license file: classpath first, then the file under
        // catalina.base.
        vulnerabilityParsers.setLocations(new Resource[] {
                new ClassPathResource("branovia_vulnerability_parser.conf.json"),
                new FileSystemResource(env.getProperty("catalina.base") + "/conf/branovia_vulnerability_parser.conf.json")});
        return vulnerabilityParsers;
    }

    /**
     * EhCache ManagerFactoryBean wrapper
     *
     * @return A bean instance of EhCache CacheManager object
     */
    @Bean(name = "cacheManager")
    public CacheManager cacheManager() {
        EhCacheCacheManager ehCacheCacheManager = new EhCacheCacheManager();
        // Calls the proxied ehcache() bean, so this uses the same shared CacheManager that the
        // management service registers.
        ehCacheCacheManager.setCacheManager(ehcache().getObject());
        return ehCacheCacheManager;
    }

    /**
     * EhCache ManagerFactoryBean configurator
     *
     * @return A bean instance of EhCache ManagerFactoryBean
     */
    @Bean(name = "ehcache")
    public EhCacheManagerFactoryBean ehcache() {
        EhCacheManagerFactoryBean ehCacheManagerFactoryBean = new EhCacheManagerFactoryBean();
        ehCacheManagerFactoryBean.setConfigLocation(new ClassPathResource("/cache/ehcache.xml"));
        // Shared mode uses the VM-wide singleton CacheManager instead of a private instance.
        ehCacheManagerFactoryBean.setShared(true);
        return ehCacheManagerFactoryBean;
    }

    /**
     * MBeanServerFactoryBean configurator
     *
     * @return A bean instance of MBeanServerFactoryBean
     */
    @Bean(name = "mbeanServer")
    public MBeanServerFactoryBean mbeanServer() {
        MBeanServerFactoryBean mBeanServerFactoryBean = new MBeanServerFactoryBean();
        // Reuses an MBean server already in the JVM, such as the platform server, before creating
        // a new one.
        mBeanServerFactoryBean.setLocateExistingServerIfPossible(true);
        return mBeanServerFactoryBean;
    }

    /**
     * EhCache ManagementService configurator
     *
     * @return A bean instance of EhCache ManagementService
     */
    @Bean(name = "managementService", initMethod = "init", destroyMethod = "dispose")
    public ManagementService managementService() {
        // The four flags register the cache manager, the caches, their configurations and their
        // statistics as MBeans. init registers them and dispose removes them on shutdown.
        return new ManagementService(
                ehcache().getObject(),
                mbeanServer().getObject(),
                true,
                true,
                true,
                true
        );
    }


    /**
     * Configures a Freemarker configurer to specify the templates location
     *
     */
    @Bean
    public FreeMarkerConfigurer freemarkerConfig() {
        FreeMarkerConfigurer freeMarkerConfigurer = new FreeMarkerConfigurer();
        freeMarkerConfigurer.setTemplateLoaderPath("/templates/");
        return freeMarkerConfigurer;
    }

    /**
     * Itsm global settings configurer
     *
     * @return A bean instance of Itsm global settings
     */
    @Bean
    @ConfigurationProperties("itsm.property")
    public ItsmProperties itsmProperties() {
        return new ItsmProperties();
    }


    /**
     * Tenable.sc report bean configurator
     *
     * @return A bean instance of TenableScCSVReport object
     */
    @Bean
    public TenableScCSVReport tenableScCsvReport() throws IOException {

        TenableScCSVReport tenableScCSVReport = new TenableScCSVReport();
        tenableScCSVReport.setLocations(new Resource[] {
                new ClassPathResource("Tenable.sc.report.conf"),
                new FileSystemResource(env.getProperty("catalina.base") + "/conf/Tenable.sc.report.conf")});

        return tenableScCSVReport;
    }

    /**
     * Create commons multipart resolver bean to use default commons file upload configuration
     *
     * @return A bean instance of CommonsMultipartResolver object
     */
    @Bean(name = "multipartResolver")
    public MultipartResolver multipartResolver() {
        CommonsMultipartResolver resolver = new CommonsMultipartResolver();

        return resolver;
    }

    // Static so Spring can create this post-processor before the configuration class itself,
    // letting ${...} placeholders in @Value fields resolve.
    @Bean
    public static PropertySourcesPlaceholderConfigurer createPropertyConfigurer()  {
        PropertySourcesPlaceholderConfigurer propertyConfigurer = new PropertySourcesPlaceholderConfigurer();
        // Trim property values
        propertyConfigurer.setTrimValues(true);
        return propertyConfigurer;
    }
}
