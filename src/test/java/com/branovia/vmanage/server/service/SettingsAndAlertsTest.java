/*
 * Drives system settings and the syslog, SNMP and mail alert channels through gwtService, then
 * checks what arrives at receivers the test opens on the loopback address. Each test saves only
 * the fields it needs in a SystemSettings object, causes a log event or a test call, and waits for
 * the result with one of the three polling helpers at the bottom: receive for UDP datagrams,
 * nextTrap for SNMP PDUs gathered in a queue, and mailWith for GreenMail's inbox. The recorded
 * application events let the first test count SettingsChangedEvent publications.
 * turnTheChannelsOff clears the four channel flags after each test, so that log events of later
 * tests are not routed to receivers a finished test has closed.
 */
package com.branovia.vmanage.server.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.config.log4j2.ConfigurableSyslogAppender;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.shared.AlertOption;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SnmpVersion;
import com.branovia.model.shared.SystemSettings;
import com.branovia.model.shared.exceptions.GwtServerException;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.events.SettingsChangedEvent;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

/**
 * System settings and the alert channels with their "Test" buttons, through gwtService as the
 * Settings screen calls it, against receivers served on this machine: a UDP socket for syslog, an snmp4j trap listener and GreenMail for SMTP.
 */
@SpringBootTest
@ActiveProfiles("test")
@RecordApplicationEvents
@WithMockUser(username = "settings-admin", authorities = "MANAGE_SETTINGS")
class SettingsAndAlertsTest {

    /**
     * Value the server returns in place of a stored secret, and accepts back as meaning the stored
     * secret stays as it is; the tests check it for the mail password and for the SNMP community.
     */
    private static final String MASK = "          ";

    /**
     * Trap variable that nextTrap reads to match a trap to a log event's text; it sits under the
     * same prefix as the trap OID checked in the SNMP test.
     */
    private static final OID DESCRIPTION = new OID("1.3.6.1.4.1.41202.1.2.17.5");

    /**
     * The service package's own SettingsService, used to save the all-off settings and to decrypt
     * a stored value.
     */
    @Autowired
    private SettingsService settingsService;

    /**
     * Store of the raw settings properties, read by key to see a value as persisted, here the
     * encrypted mail password.
     */
    @Autowired
    private com.branovia.management.settings.services.SettingsService storedSettings;

    @Autowired
    private GwtService gwtService;

    @Autowired
    private LogService logService;

    @Autowired
    private ApplicationEvents events;

    /**
     * Runs after every test, passed or failed; the new SystemSettings sets only the four enable
     * flags, each to false.
     */
    @AfterEach
    void turnTheChannelsOff() {
        SystemSettings off = new SystemSettings();
        off.setSyslogEnabled(false);
        off.setSNMPEnablement(false);
        off.setMailLogEnabled(false);
        off.setMailEnabled(false);
        settingsService.saveSettingProperties(off);
    }

    @Test
    void settingsAreSavedAndReadBackWithTheSecretKeptEncrypted() throws Exception {
        SystemSettings settings = new SystemSettings();
        settings.setMailSmtpHost("smtp.example.org");
        settings.setMailSmtpPort(2525);
        settings.setMailPassword("s3cret");
        settings.setRawLogEmailsList(" ops@example.org ; ;admin@example.org ");
        gwtService.saveSettingProperties(settings);

        SystemSettings read = gwtService.getSettingProperties();
        assertThat(read.getMailSmtpHost()).isEqualTo("smtp.example.org");
        assertThat(read.getMailSmtpPort()).isEqualTo(2525);
        assertThat(read.getRawLogEmailsList()).isEqualTo("ops@example.org;admin@example.org");
        // the client gets the mask in place of the secret, which is stored encrypted
        assertThat(read.getMailPassword()).isEqualTo(MASK);
        // Reads the persisted value beneath the GWT layer to show it does not hold the plain text,
        // while getDecryptedData still recovers it.
        String stored = storedSettings.getPropertyByKey(SettingsKeys.mailPassword).getValue();
        assertThat(stored).doesNotContain("s3cret");
        assertThat(settingsService.getDecryptedData(stored)).isEqualTo("s3cret");
        // One event for the one successful save so far; the refused save further down comes after
        // this check.
        assertThat(events.stream(SettingsChangedEvent.class)).hasSize(1);

        // the mask the client sends back for an untouched secret keeps the stored one
        SystemSettings unchanged = new SystemSettings();
        unchanged.setMailPassword(MASK);
        // The stored string must stay equal to the earlier ciphertext, so saving the mask neither
        // writes the mask nor encrypts the secret anew.
        gwtService.saveSettingProperties(unchanged);
        assertThat(storedSettings.getPropertyByKey(SettingsKeys.mailPassword).getValue()).isEqualTo(stored);

        // an invalid address list is refused and nothing of the call is saved
        SystemSettings invalid = new SystemSettings();
        invalid.setMailSmtpHost("other.example.org");
        invalid.setRawLogEmailsList("not an address");
        // The host in this call is valid, yet reading it back still gives the earlier host, so the
        // bad address list rejects the whole save, not just the list.
        assertThatThrownBy(() -> gwtService.saveSettingProperties(invalid)).isInstanceOf(GwtServerException.class);
        assertThat(gwtService.getSettingProperties().getMailSmtpHost()).isEqualTo("smtp.example.org");
    }

    @Test
    void theRulesLimitThePolicyEditorChecksHasADefault() throws Exception {
        // Checks only that a fresh read gives a positive rules limit, not which value it is.
        assertThat(gwtService.getSettingProperties().getNumberOfRulesLimit()).isPositive();
    }

    @Test
    void logEventsAndTheTestMessageReachTheSyslogServer() throws Exception {
        // Guards the setup the rest of this test depends on: the syslogLogger configuration must
        // carry a ConfigurableSyslogAppender under that appender name.
        assertThat(((LoggerContext) LogManager.getContext(false)).getConfiguration().getLoggerConfig("syslogLogger")
                .getAppenders().get("branovia_syslog_appender_delegate")).isInstanceOf(ConfigurableSyslogAppender.class);

        // Two sockets on ephemeral loopback ports: one stands for the configured syslog server and
        // the other only receives the test message, so neither check can be met by the other's
        // datagram. Both close when the block ends.
        try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket testSyslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            SystemSettings settings = new SystemSettings();
            settings.setSyslogEnabled(true);
            settings.setSyslogIp("127.0.0.1");
            settings.setSyslogPort(syslog.getLocalPort());
            gwtService.saveSettingProperties(settings);

            // The random marker picks out this event's datagram; receive skips any datagram
            // without it.
            String marker = "syslog-" + UUID.randomUUID();
            logService.log(LogLevel.WARN, marker, "some details", null);
            assertThat(receive(syslog, marker)).contains("WARN").contains("some details");

            // testSyslog sends to the address and port given in the call, not to the saved ones;
            // receive is given no marker here, so any datagram on that socket passes.
            assertThat(gwtService.testSyslog("127.0.0.1", testSyslog.getLocalPort())).isEqualTo(ConnectionStatus.OK);
            assertThat(receive(testSyslog, "")).isNotEmpty();

            // after the test the configured server still gets the events
            String after = "after-test-" + UUID.randomUUID();
            logService.log(LogLevel.ERROR, after, null, null);
            assertThat(receive(syslog, after)).contains("ERROR");
        }
    }

    @Test
    void mailIsSentThroughTheConfiguredSmtpServer() throws Exception {
        // Finds a free port by binding an ephemeral ServerSocket and closing it again, because
        // ServerSetup takes a fixed port number.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            SystemSettings settings = new SystemSettings();
            settings.setMailEnabled(true);
            settings.setMailSmtpHost("127.0.0.1");
            settings.setMailSmtpPort(port);
            settings.setMailUseSsl(false);
            settings.setMailUsername("");
            settings.setMailPassword("");
            gwtService.saveSettingProperties(settings);

            // submitError mails the address given in the call; mailWith searches message bodies,
            // so the message text has to appear in the content along with the details.
            gwtService.submitError("support@example.org", "The server failed", "while saving");

            MimeMessage mail = mailWith(smtp, "The server failed");
            // Only the first recipient is checked.
            assertThat(mail.getAllRecipients()[0].toString()).isEqualTo("support@example.org");
            assertThat((String) mail.getContent()).contains("while saving");
        } finally {
            // Stops GreenMail even when an assertion fails, freeing the port.
            smtp.stop();
        }
    }

    @Test
    void errorEventsAndTheTestTrapReachTheSnmpManager() throws Exception {
        // The responder runs on snmp4j's listener thread and hands each received PDU to this
        // queue, which nextTrap drains from the test thread.
        BlockingQueue<PDU> traps = new LinkedBlockingQueue<>();
        // Port 0 lets the transport pick a free UDP port, which getListenAddress reads back for
        // the manager port setting.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        Snmp listener = new Snmp(transport);
        listener.addCommandResponder(event -> traps.add(event.getPDU()));
        listener.listen();
        try {
            SystemSettings settings = new SystemSettings();
            settings.setSNMPEnablement(true);
            settings.setSNMPVersion(SnmpVersion.SNMP_V2);
            settings.setSNMPCommunityName("public-community");
            settings.setSNMPManagerIP("127.0.0.1");
            settings.setSNMPManagerPort(transport.getListenAddress().getPort());
            // Only errors are routed to SNMP and info events to nothing. nextTrap drops any trap
            // whose description differs, so the INFO event below only precedes the error and is
            // not itself asserted.
            settings.setErrorLogAlertOption(AlertOption.SNMP);
            settings.setInfoLogAlertOption(AlertOption.NONE);
            gwtService.saveSettingProperties(settings);
            // the community is a secret too
            assertThat(gwtService.getSettingProperties().getSNMPCommunityName()).isEqualTo(MASK);

            String marker = "trap-" + UUID.randomUUID();
            logService.log(LogLevel.INFO, "not a trap", null, null);
            logService.log(LogLevel.ERROR, marker, "details", null);
            // Waits for the trap whose description variable equals the marker, the log event's
            // second argument.
            PDU trap = nextTrap(traps, marker);
            // an SNMPv2 trap starts with the uptime and the trap's OID
            assertThat(trap.get(0).getOid()).isEqualTo(SnmpConstants.sysUpTime);
            assertThat(trap.get(0).getVariable()).isInstanceOf(TimeTicks.class);
            assertThat(trap.getVariable(SnmpConstants.snmpTrapOID)).isEqualTo(new OID("1.3.6.1.4.1.41202.1.2.17.0"));
            // The level and the details argument travel in their own trap variables.
            assertThat(trap.getVariable(new OID("1.3.6.1.4.1.41202.1.2.17.1")).toString()).isEqualTo("ERROR");
            assertThat(trap.getVariable(new OID("1.3.6.1.4.1.41202.1.2.17.8")).toString()).isEqualTo("details");

            // the test trap, with the masked community the client sends back
            SystemSettings test = new SystemSettings();
            test.setSNMPVersion(SnmpVersion.SNMP_V2);
            // The mask is sent as the community, as the Settings screen does for an untouched
            // secret, and the call must still return OK.
            test.setSNMPCommunityName(MASK);
            test.setSNMPManagerIP("127.0.0.1");
            test.setSNMPManagerPort(transport.getListenAddress().getPort());
            assertThat(gwtService.sendTestSnmpTrap(test)).isEqualTo(ConnectionStatus.OK);
            // The test trap's description is the localized test message, looked up through
            // Messages.
            nextTrap(traps, Messages.message("service_test_trap_message"));
        } finally {
            // Closing the Snmp instance also closes its transport mapping and frees the UDP port.
            listener.close();
        }
    }

    @Test
    void warningEventsAndTheTestMailReachTheMailbox() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            SystemSettings settings = new SystemSettings();
            settings.setMailEnabled(true);
            settings.setMailSmtpHost("127.0.0.1");
            settings.setMailSmtpPort(port);
            settings.setMailUseSsl(false);
            settings.setMailUsername("");
            settings.setMailPassword("");
            // Turns on log mail with one recipient and routes warnings to EMAIL; the WARN event
            // below is expected at that recipient.
            settings.setMailLogEnabled(true);
            settings.setRawLogEmailsList("ops@example.org");
            settings.setWarningLogAlertOption(AlertOption.EMAIL);
            gwtService.saveSettingProperties(settings);

            String marker = "mail-" + UUID.randomUUID();
            logService.log(LogLevel.WARN, marker, "the details", null);
            MimeMessage alert = mailWith(smtp, marker);
            assertThat(alert.getAllRecipients()[0].toString()).isEqualTo("ops@example.org");
            assertThat((String) alert.getContent()).contains("the details").contains("WARN");

            // testEmail sends to the address given in the call, not to the log list, so the test
            // mail is found by its localized text and checked for that recipient.
            assertThat(gwtService.testEmail("qa@example.org")).isEqualTo(ConnectionStatus.OK);
            MimeMessage test = mailWith(smtp, Messages.message("service_branovia_test_email"));
            assertThat(test.getAllRecipients()[0].toString()).isEqualTo("qa@example.org");
        } finally {
            smtp.stop();
        }
    }

    /**
     * The first received mail whose text holds the text; fails after 30 s without one.
     */
    private static MimeMessage mailWith(GreenMail smtp, String text) throws Exception {
        // Polls every 200 ms until the deadline, making at least one pass. Each pass rescans all
        // received messages from the start, so a mail that arrived before the call also matches.
        long end = System.currentTimeMillis() + 30_000;
        do {
            for (MimeMessage mail : smtp.getReceivedMessages()) {
                // Precondition: each received message is plain text, because getContent is cast to
                // String.
                if (((String) mail.getContent()).contains(text)) {
                    return mail;
                }
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no mail with '" + text + "' arrived");
    }

    /**
     * The first trap whose description is the text (traps of earlier events are skipped); fails
     * after 20 s without one.
     */
    private static PDU nextTrap(BlockingQueue<PDU> traps, String description) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        // Each poll waits for the time left, but at least 1 ms. The loop ends only when a poll
        // returns null, meaning no trap came in that wait; traps taken that do not match are
        // dropped and a later call will not see them.
        for (PDU trap; (trap = traps.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            // Traps without the description variable are skipped instead of failing on a null.
            if (trap.getVariable(DESCRIPTION) != null && description.equals(trap.getVariable(DESCRIPTION).toString())) {
                return trap;
            }
        }
        throw new AssertionError("no trap with the description '" + description + "' arrived");
    }

    /**
     * The first datagram that holds the text; fails after 10 s without one.
     */
    private static String receive(DatagramSocket socket, String text) throws Exception {
        // The 10 s timeout applies to each receive call, so the limit starts again after every
        // datagram that does not match.
        socket.setSoTimeout(10_000);
        // One buffer is reused for every packet, and longer datagrams are cut to its 8192 bytes.
        byte[] buffer = new byte[8192];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                throw new AssertionError("nothing with '" + text + "' arrived", e);
            }
            // Only the received length is decoded as UTF-8, so bytes left in the buffer by a
            // longer earlier datagram are ignored.
            String received = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (received.contains(text)) {
                return received;
            }
        }
    }
}
