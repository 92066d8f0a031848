/*
 * Sends error-report mail through Spring's JavaMailSenderImpl, which this bean extends. sendMail
 * copies an optional template message, fills in recipient and body, and sends it. Spring's
 * single-message send passes through the overridden array send. That send reads the current system
 * settings on every call and writes host, port, credentials, domain and JavaMail properties onto
 * this shared bean before sending. It then sets the From address of every message.
 */
package com.branovia.vmanage.server.service;

import com.google.common.base.Strings;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.shared.SystemSettings;
import com.branovia.properties.BranoviaProperties;
import com.branovia.vmanage.server.client.model.SendMailException;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mail.MailException;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Service;

@Service
public class MailManager extends JavaMailSenderImpl {

    private static Logger log = LoggerFactory.getLogger(MailManager.class);

    /**
     * Holds the mail domain from the last configuration. It is appended to a username that has no
     * "@" when building the From address.
     */
    private String domainName;

    @Autowired
    private BranoviaProperties properties;

    @Autowired
    private SettingsService settingsService;

    /**
     * Optional bean; when it is absent, sendMail throws SendMailException without sending
     * anything.
     */
    @Autowired(required = false)
    @Qualifier("templateErrorMessage")
    private SimpleMailMessage templateErrorMessage;


    /**
     * The body is the description, followed by a localized "comment" label and the comment on new
     * lines when the comment is non-empty. For example, "Disk full" with comment "retry" becomes
     * "Disk full\r\n<label>: \r\nretry". A fresh copy of the template is used, so the template
     * bean itself is not changed.
     */
    public void sendMail(String to, String description, String comment) throws SendMailException {
        if (templateErrorMessage != null) {
            String body = description;
            if (null != comment && !comment.isEmpty()) {
                body += "\r\n" + Messages.message("service_comment") + ": " + "\r\n"  + comment;
            }
            SimpleMailMessage message = new SimpleMailMessage(templateErrorMessage);
            message.setTo(to);
            message.setText(body);
            try {
                this.send(message);
            } catch (MailException e) {
                throw new SendMailException(Messages.message("service_failed_to_send_email"));
            }
        } else {
            throw new SendMailException();
        }
    }

    @Override
    public void send(SimpleMailMessage[] simpleMessages) throws MailException {
        SystemSettings settings = settingsService.getSProperties();
        if (!isMailConfigured(settings)) {
            throw new MailException("") {
                private static final long serialVersionUID = -6065822872080593081L;
            };
        }
        configureMailService(settings);

        String address = getUsername();
        if ((address != null) && (!address.contains("@"))) {
            address = (this.getDomainName() != null) ? address + "@" + this.getDomainName() : null;
        }
        if (address == null) {
            address = properties.getMailDefaultFromAddress();
        }
        // Overwrites the From field of every message, using a localized display name before the
        // address in angle brackets.
        for (SimpleMailMessage e : simpleMessages) {
            e.setFrom(Messages.message("service_Branovia_Admin") + " <" + address + ">");
        }
        try {
            super.send(simpleMessages);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Only an explicit FALSE for mail enabled stops configuration; a null value passes. Empty
     * domain, username and password strings are treated as null.
     */
    private void configureMailService(SystemSettings settings) {
        if (Boolean.FALSE.equals(settings.getMailEnabled())) {
            throw new MailPreparationException(
                    "Mail account is not enabled. Please configure and enable it via vmanage server.");
        }
        String domain = Strings.emptyToNull(settings.getMailDomainName());
        String username = Strings.emptyToNull(settings.getMailUsername());
        String password = Strings.emptyToNull(settingsService.getDecryptedData(settings.getMailPassword()));

        // SMTP auth is forced to "false" only when domain, username and password are all null; if
        // any one is set, the configured property value is used.
        String mailSmtpAuth = "false";
        if (!(domain == null && username == null && password == null)) {
            mailSmtpAuth = properties.getMailSmtpAuth();
        }

        Properties props = new Properties();
        props.put("mail.smtp.auth", mailSmtpAuth);
        props.put("mail.smtp.starttls.enable", properties.getMailStartTlsEnable());
        props.put("mail.smtp.starttls.required", properties.getMailStartTlsRequired());

        // Optional SSL protocol, cipher suite and socket factory settings are added only when the
        // property is non-null.
        if (properties.getMailSslProtocols() != null) {
            props.put("mail.smtp.ssl.protocols", properties.getMailSslProtocols());
        }
        if (properties.getMailSslCipherSuites() != null) {
            props.put("mail.smtp.ssl.ciphersuites", properties.getMailSslCipherSuites());
        }
        if (properties.getMailSmtpSocketFactoryClass() != null) {
            props.put("mail.smtp.socketFactory.class", properties.getMailSmtpSocketFactoryClass());
        }
        setJavaMailProperties(props);
        setDefaultEncoding(properties.getMailDefaultEncoding());

        // A null SSL flag counts as off. With SSL on, the trust property is "" when certificate
        // checking is enabled and "*" otherwise; JavaMail reads "*" as trusting every host.
        if (settings.getMailUseSsl() != null && settings.getMailUseSsl()) {
            setProtocol(properties.getMailTransportProtocolSsl());
            props.put("mail.smtp.ssl.enable", "true");
            if (settings.getMailSslCertificateCheck() != null && settings.getMailSslCertificateCheck()) {
                props.put("mail.smtp.ssl.trust", "");
            } else {
                props.put("mail.smtp.ssl.trust", "*");
            }
        } else {
            setProtocol(properties.getMailTransportProtocol());
            props.put("mail.smtp.ssl.enable", "false");
        }

        setHost(settings.getMailSmtpHost());
        setPort(settings.getMailSmtpPort());
        setDomainName(domain);
        setUsername(username);
        setPassword(password);
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }

    /**
     * Only host and port are required here; the enabled flag and credentials are checked or
     * applied later in configureMailService.
     */
    private boolean isMailConfigured(SystemSettings settings) {
        return settings.getMailSmtpHost() != null && settings.getMailSmtpPort() != null;
    }

}
