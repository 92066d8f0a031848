/*
 * Holds the server-wide settings that Spring Boot's configuration binding fills in through the
 * setters; each field has only a plain getter and setter, and nothing here checks, converts or
 * derives a value. Fields of primitive type read 0 or false when no value is bound, while the two
 * boxed fields, showLibraryTab and uiServiceUserIdleTimeoutMinutes, read null, so whoever reads
 * those two must handle null.
 */
package com.branovia.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The server's own settings, bound from the "branovia.*" keys of application.properties (the
 * defaults are there).
 */
@ConfigurationProperties(prefix = "branovia")
public class BranoviaProperties {

    /**
     * An int, so an unbound value reads 0 rather than null; the unit is minutes, going by the
     * name.
     */
    private int apiAuthClockAccuracyMinutes;
    private int dcAndClusterUpdatePeriodMin;
    /**
     * Kept as text and handed out as bound; this class does not check its format.
     */
    private String httpCacheMaxAge;
    /**
     * The mail settings from here down are all plain strings, including the flag-like ones (SMTP
     * auth, STARTTLS enable and required), which are not turned into booleans here.
     */
    private String mailDefaultEncoding;
    private String mailDefaultFromAddress;
    private String mailSmtpAuth;
    private String mailSmtpSocketFactoryClass;
    private String mailSslCipherSuites;
    private String mailSslProtocols;
    private String mailStartTlsEnable;
    private String mailStartTlsRequired;
    private String mailTransportProtocol;
    private String mailTransportProtocolSsl;
    private String productType;
    /**
     * Boxed, so it stays null when nothing is bound, unlike the primitive legacyJetAgentEnabled
     * below, which falls back to false.
     */
    private Boolean showLibraryTab;
    /**
     * Boxed like showLibraryTab: null when unbound, and unboxing a null value into an int throws
     * NullPointerException.
     */
    private Integer uiServiceUserIdleTimeoutMinutes;
    /**
     * This delay is in milliseconds while the next one is in minutes, so code that compares or
     * combines them must scale one of them (one minute is 60000 ms).
     */
    private long vcSleepTimeMillisForSuccess;
    private long vcSleepTimeMinutesForError;
    private boolean legacyJetAgentEnabled;

    public int getApiAuthClockAccuracyMinutes() {
        return apiAuthClockAccuracyMinutes;
    }

    public void setApiAuthClockAccuracyMinutes(int apiAuthClockAccuracyMinutes) {
        this.apiAuthClockAccuracyMinutes = apiAuthClockAccuracyMinutes;
    }

    public int getDcAndClusterUpdatePeriodMin() {
        return dcAndClusterUpdatePeriodMin;
    }

    public void setDcAndClusterUpdatePeriodMin(int dcAndClusterUpdatePeriodMin) {
        this.dcAndClusterUpdatePeriodMin = dcAndClusterUpdatePeriodMin;
    }

    public String getHttpCacheMaxAge() {
        return httpCacheMaxAge;
    }

    public void setHttpCacheMaxAge(String httpCacheMaxAge) {
        this.httpCacheMaxAge = httpCacheMaxAge;
    }

    public String getMailDefaultEncoding() {
        return mailDefaultEncoding;
    }

    public void setMailDefaultEncoding(String mailDefaultEncoding) {
        this.mailDefaultEncoding = mailDefaultEncoding;
    }

    public String getMailDefaultFromAddress() {
        return mailDefaultFromAddress;
    }

    public void setMailDefaultFromAddress(String mailDefaultFromAddress) {
        this.mailDefaultFromAddress = mailDefaultFromAddress;
    }

    public String getMailSmtpAuth() {
        return mailSmtpAuth;
    }

    public void setMailSmtpAuth(String mailSmtpAuth) {
        this.mailSmtpAuth = mailSmtpAuth;
    }

    public String getMailSmtpSocketFactoryClass() {
        return mailSmtpSocketFactoryClass;
    }

    public void setMailSmtpSocketFactoryClass(String mailSmtpSocketFactoryClass) {
        this.mailSmtpSocketFactoryClass = mailSmtpSocketFactoryClass;
    }

    public String getMailSslCipherSuites() {
        return mailSslCipherSuites;
    }

    public void setMailSslCipherSuites(String mailSslCipherSuites) {
        this.mailSslCipherSuites = mailSslCipherSuites;
    }

    public String getMailSslProtocols() {
        return mailSslProtocols;
    }

    public void setMailSslProtocols(String mailSslProtocols) {
        this.mailSslProtocols = mailSslProtocols;
    }

    public String getMailStartTlsEnable() {
        return mailStartTlsEnable;
    }

    public void setMailStartTlsEnable(String mailStartTlsEnable) {
        this.mailStartTlsEnable = mailStartTlsEnable;
    }

    public String getMailStartTlsRequired() {
        return mailStartTlsRequired;
    }

    public void setMailStartTlsRequired(String mailStartTlsRequired) {
        this.mailStartTlsRequired = mailStartTlsRequired;
    }

    public String getMailTransportProtocol() {
        return mailTransportProtocol;
    }

    public void setMailTransportProtocol(String mailTransportProtocol) {
        this.mailTransportProtocol = mailTransportProtocol;
    }

    public String getMailTransportProtocolSsl() {
        return mailTransportProtocolSsl;
    }

    public void setMailTransportProtocolSsl(String mailTransportProtocolSsl) {
        this.mailTransportProtocolSsl = mailTransportProtocolSsl;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    /**
     * May return null; using the result directly in a condition unboxes it and throws
     * NullPointerException when the key was not bound.
     */
    public Boolean getShowLibraryTab() {
        return showLibraryTab;
    }

    public void setShowLibraryTab(Boolean showLibraryTab) {
        this.showLibraryTab = showLibraryTab;
    }

    /**
     * May return null for the same reason as getShowLibraryTab.
     */
    public Integer getUiServiceUserIdleTimeoutMinutes() {
        return uiServiceUserIdleTimeoutMinutes;
    }

    public void setUiServiceUserIdleTimeoutMinutes(Integer uiServiceUserIdleTimeoutMinutes) {
        this.uiServiceUserIdleTimeoutMinutes = uiServiceUserIdleTimeoutMinutes;
    }

    public long getVcSleepTimeMillisForSuccess() {
        return vcSleepTimeMillisForSuccess;
    }

    public void setVcSleepTimeMillisForSuccess(long vcSleepTimeMillisForSuccess) {
        this.vcSleepTimeMillisForSuccess = vcSleepTimeMillisForSuccess;
    }

    public long getVcSleepTimeMinutesForError() {
        return vcSleepTimeMinutesForError;
    }

    public void setVcSleepTimeMinutesForError(long vcSleepTimeMinutesForError) {
        this.vcSleepTimeMinutesForError = vcSleepTimeMinutesForError;
    }

    public boolean isLegacyJetAgentEnabled() {
        return legacyJetAgentEnabled;
    }

    public void setLegacyJetAgentEnabled(boolean legacyJetAgentEnabled) {
        this.legacyJetAgentEnabled = legacyJetAgentEnabled;
    }
}
