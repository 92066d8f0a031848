/*
 * Turns server log events into SNMP traps sent to a manager whose address, port, version and
 * community name come from stored settings. Settings-change events are applied right away on the
 * publishing thread: they update the permitted log levels and, when any connection key changes,
 * discard the current trap sender. All other events are queued. Every five seconds a scheduled run
 * builds the sender if needed, opens a fresh UDP channel, drains the queue and sends one trap per
 * permitted LogCreatedEvent, then closes the channel. testSnmp sends a single trap with unsaved
 * settings through its own sender, leaving the scheduled state untouched.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.localization.services.Messages;
import com.branovia.model.AgentTaskLogEntry;
import com.branovia.model.LogEntry;
import com.branovia.model.shared.AlertOption;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SnmpVersion;
import com.branovia.model.shared.SystemSettings;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.utils.network.NetUtils;
import com.branovia.vmanage.server.client.model.BadSNMPPropertiesException;
import com.branovia.vmanage.server.events.BaseServerEvent;
import com.branovia.vmanage.server.events.LogCreatedEvent;
import com.branovia.vmanage.server.events.SettingsChangedEvent;
import com.branovia.vmanage.server.gwtrpc.CConvertor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Incoming SnmpManager listens for log events. If it allowed to send the current type of event, SnmpManager sends a trap with details of the log event.
 * <p/>
 * Incoming events are queued; a scheduled task pulls them from the queue and sends the traps.
 * <p/>
 * To support new type of traps, which have new OIDs, the OID should be added here.
 * <p/>
 * Before sending the trap, we extract all the properties (IP, version, etc) from the project configuration.
 */
@Service
public class SnmpManager implements ApplicationListener<BaseServerEvent> {

    /**
     * Static, so the static helper in AppSnmpTransportMapping can log through it as well as the
     * outer class.
     */
    private static Logger log = LoggerFactory.getLogger(SettingsService.class);

    /**
     * base OID
     */
    private String OID_BASE = ".1.3.6.1.4.1.41202.1.2.17.";
    /**
     * OID of the log event trap
     */
    private String OID_TRAP_SUFFIX = "0";
    /**
     * OID for log level
     */
    private String OID_TYPE_SUFFIX = "1";
    /**
     * OID for log creation date
     */
    private String OID_TIME_DATE_SUFFIX = "2";
    /**
     * OID for log action
     */
    private String OID_TASK_SUFFIX = "3";
    /**
     * OID for log server
     */
    private String OID_SERVER_SUFFIX = "4";
    /**
     * OID for log message
     */
    private String OID_DESCRIPTION_SUFFIX = "5";
    /**
     * OID for log target
     */
    private String OID_TARGET_SUFFIX = "6";
    /**
     * OID for log user
     */
    private String OID_USER_SUFFIX = "7";
    /**
     * OID for log details
     */
    private String OID_DETAILS_SUFFIX = "8";

    /**
     * Levels whose log entries become traps. It starts empty, so nothing is sent until
     * configureLogLevels runs, either on the first sender build or on a settings change.
     */
    private final Set<LogLevel> permittedLogs = new HashSet<>();

    /**
     * Filled by onApplicationEvent on the publishing thread and drained by the scheduled task. It
     * holds every non-settings event, and only LogCreatedEvent instances are acted on at drain
     * time.
     */
    private final BlockingQueue<BaseServerEvent> queue = new LinkedBlockingQueue<>();

    /**
     * Starts true so the first scheduled run tries to build a sender. configureSnmpTrapSender
     * overwrites it with the stored enablement, and a connection change resets it to true to force
     * a re-read.
     */
    @SuppressWarnings("squid:S00116")
    private AtomicBoolean enabled = new AtomicBoolean(true);

    /**
     * Built lazily on the scheduler thread and set back to null by a connection change so the next
     * run rebuilds it. Null together with enabled false means SNMP is off.
     */
    private SnmpTrapSender snmpTrapSender = null;

    @Autowired
    private SettingsService settingsService;


    /**
     * Spring starts the next run five seconds after the previous one ends. A failure is logged
     * here and then rethrown to the scheduler.
     */
    @Scheduled(fixedDelay = 5000)
    public void handleEventQueue() {
        try {
            doHandleEventQueue();
        } catch (Exception e) {
            log.error("Error while handling event queue", e);
            throw e;
        }
    }

    /**
     * An empty queue returns before any sender is built or socket opened.
     */
    public void doHandleEventQueue() {
        if (queue.isEmpty()) {
            return;
        }

        // The sender is built only when none exists and enablement is not already known to be off.
        // A bad configuration returns without clearing the queue, so the events are tried again on
        // the next run.
        if (snmpTrapSender == null && enabled.get()) {
            try {
                snmpTrapSender = configureSnmpTrapSender();
            } catch (BadSNMPPropertiesException e) {
                log.error("Failed to configure SNMP", e);
                return;
            }
        }

        // A local copy, so a settings change that nulls the field mid-run does not affect this
        // batch; the whole batch goes through one sender.
        SnmpTrapSender currSnmpTrapSender = snmpTrapSender;

        // Reached when configureSnmpTrapSender found SNMP disabled; pending events are dropped
        // rather than kept.
        if (currSnmpTrapSender == null) {
            queue.clear(); // snmp is disabled, drop pending events
            return;
        }

        // Each run opens a new transport and closes it in the finally block below. If opening
        // fails, the events stay queued for the next run.
        try {
            currSnmpTrapSender.initChannel();
        } catch (IOException e) {
            log.warn("Failed to init SNMP channel", e);
            return;
        }
        try {
            // Polls until the queue is empty, so events offered while the loop runs are also sent
            // in this run.
            for (; ; ) {
                BaseServerEvent event = queue.poll();
                if (event == null) {
                    return;
                }
                if (event instanceof LogCreatedEvent) {
                    handleLogCreatedEvent((LogCreatedEvent) event, currSnmpTrapSender);
                }
            }
        } finally {
            currSnmpTrapSender.closeChannel();
        }
    }


    /**
     * Runs on the thread that publishes the event. Settings changes take effect at once, while
     * everything else waits for the scheduled task.
     */
    @Override
    public void onApplicationEvent(final BaseServerEvent event) {
        if (event instanceof SettingsChangedEvent) {
            handleSettingsChangedEvent((SettingsChangedEvent) event);
        } else {
            // offer never blocks. On this unbounded queue it returns false only at
            // Integer.MAX_VALUE elements.
            boolean successfully = queue.offer(event);
            if (!successfully) {
                log.debug("Failed to add event to SNMP service. Event Queue is full.");
            }
        }
    }


    /**
     * Level and enablement are checked at send time. A level removed after an event was queued is
     * therefore not sent.
     */
    private void handleLogCreatedEvent(final LogCreatedEvent event, SnmpTrapSender sender) {
        //we handle only when SNMP is enabled and it's permitted to handle this type of LogLevel
        if (permittedLogs.contains(event.getLogEntry().getLevel()) && enabled.get()) {
            sendTrap(event.getLogEntry(), sender);
        }
    }

    /**
     * The changed settings carry only the keys that changed. Log levels are updated in place. For
     * connection changes, only the sender is discarded: the new values are read from
     * settingsService on the next scheduled run, not from this event.
     */
    private void handleSettingsChangedEvent(final SettingsChangedEvent event) {
        SystemSettings properties = event.getChangedProperties();
        if (properties == null) {
            return;
        }
        if (isLogLevelsChanged(properties)) {
            configureLogLevels(properties);
        }

        if (isSnmpConfigurationChanged(properties)) {
            // Need to recreate SnmpTrapSender on the nextEvent handling
            snmpTrapSender = null;
            // enablement is re-read when the sender is recreated
            enabled.set(true);
        }
    }


    /**
     * True if any connection key is present, whatever its value. A change to log-level options
     * alone keeps the current sender.
     */
    private boolean isSnmpConfigurationChanged(SystemSettings properties) {
        Map<SettingsKeys, String> map = properties.map();
        return map.containsKey(SettingsKeys.snmp_enablement)
                || map.containsKey(SettingsKeys.snmp_community_name)
                || map.containsKey(SettingsKeys.snmp_manager_ip)
                || map.containsKey(SettingsKeys.snmp_manager_port)
                || map.containsKey(SettingsKeys.snmp_version);
    }

    private boolean isLogLevelsChanged(SystemSettings properties) {
        Map<SettingsKeys, String> map = properties.map();
        return map.containsKey(SettingsKeys.audit_log_alert_option)
                || map.containsKey(SettingsKeys.info_log_alert_option)
                || map.containsKey(SettingsKeys.warning_log_alert_option)
                || map.containsKey(SettingsKeys.error_log_alert_option);
    }


    /**
     * Each level is updated on its own. A null option leaves that level as it was, so a partial
     * settings object changes only the levels it contains.
     */
    private void configureLogLevels(SystemSettings properties) {
        updatePermittedAlerts(properties.getAuditLogAlertOption(), LogLevel.AUDIT);
        updatePermittedAlerts(properties.getInfoLogAlertOption(), LogLevel.INFO);
        updatePermittedAlerts(properties.getWarningLogAlertOption(), LogLevel.WARN);
        updatePermittedAlerts(properties.getErrorLogAlertOption(), LogLevel.ERROR);

    }

    /**
     * Sends one trap with the given, unsaved settings; any failure is reported as BranoviaException
     * with the same message.
     */
    public ConnectionStatus testSnmp(SystemSettings properties) throws BranoviaException, BadSNMPPropertiesException {
        // When the form holds the password placeholder rather than a real community name, the
        // stored name is used instead.
        String rawCommunityName = getCommunityNameForTest(properties.getSNMPCommunityName());

        // Missing fields or an unknown host surface here as BadSNMPPropertiesException, before any
        // channel is opened.
        SnmpTrapSender testTrapSender = createTrapSender(properties, rawCommunityName);

        try {
            testTrapSender.initChannel();
        } catch (IOException e1) {
            throw new BranoviaException(Messages.message("service_test_snmp_failed"));
        }

        try {
            // The test trap carries the standard header plus only the description binding.
            // SnmpTrapSender.sendTrap appends the trap-address binding.
            PDU pdu = new PDU();

            addTrapHeader(pdu);
            pdu.add(new VariableBinding(new OID(OID_BASE + OID_DESCRIPTION_SUFFIX),
                    new OctetString(Messages.message("service_test_trap_message"))));

            // PDU.TRAP is the SNMPv2 notification type, which gets no response from the manager.
            pdu.setType(PDU.TRAP);
            testTrapSender.sendTrap(pdu);
            log.info("Test SNMP trap has been sent successfully");
        } catch (Exception e) {
            throw new BranoviaException(Messages.message("service_test_snmp_failed"));
        } finally {
            testTrapSender.closeChannel();
        }

        // OK is reached only if nothing above threw; every failure becomes an exception rather
        // than a status.
        return ConnectionStatus.OK;
    }


    /**
     * Reads the stored settings and records enablement. When enabled, it loads the log levels and
     * decrypts the stored community name before building the sender. It returns null when
     * disabled, which doHandleEventQueue takes as the signal to drop events.
     */
    private SnmpTrapSender configureSnmpTrapSender() throws BadSNMPPropertiesException {
        SystemSettings properties = settingsService.getSProperties();
        enabled.set(properties.getSNMPEnablement());
        if (enabled.get()) {
            configureLogLevels(properties);
            String rawCommunityName = settingsService.getDecryptedData(properties.getSNMPCommunityName());
            return createTrapSender(properties, rawCommunityName);
        }
        return null;
    }

    /**
     * Maps constructor failures to BadSNMPPropertiesException. An unknown host gets a localized
     * message naming the IP, and missing parameters keep the constructor's message. The host name
     * is resolved once, here, not per trap.
     */
    private SnmpTrapSender createTrapSender(SystemSettings properties, String communityName) throws BadSNMPPropertiesException {
        String ipAddress = properties.getSNMPManagerIP();
        Integer port = properties.getSNMPManagerPort();
        Integer version = convertToVersion(properties.getSNMPVersion());
        try {
            SnmpTrapSender trapSender = new SnmpTrapSender(communityName, ipAddress, version, port);
            return trapSender;
        } catch (UnknownHostException e) {
            throw new BadSNMPPropertiesException(Messages.message("snmp_invalid_host", ipAddress));
        } catch (IllegalArgumentException e) {
            throw new BadSNMPPropertiesException(e.getMessage());
        }
    }


    /**
     * The placeholder test comes from CConvertor.isPasswordMock. Only in that case is the stored
     * name decrypted; any other value is returned unchanged.
     */
    private String getCommunityNameForTest(String rawCommunityName) {
        if (CConvertor.isPasswordMock(rawCommunityName)) {
            String dbCommunityName = settingsService.getSProperties().getSNMPCommunityName();
            rawCommunityName = settingsService.getDecryptedData(dbCommunityName);

        }
        return rawCommunityName;
    }


    /**
     * Sends the actual trap to the configured SNMP manager
     *
     * @param logEntry the entity, used to create the trap
     * @param sender   forwards the trap
     */
    private void sendTrap(LogEntry logEntry, SnmpTrapSender sender) {

        // Bindings go in order: the header, then suffixes 1 to 8. Each value passes through
        // Objects.toString, so a null field appears as the text "null".
        PDU pdu = new PDU();
        addTrapHeader(pdu);

        pdu.add(new VariableBinding(new OID(OID_BASE + OID_TYPE_SUFFIX), new OctetString(Objects.toString(logEntry.getLevel()))));
        pdu.add(new VariableBinding(new OID(OID_BASE + OID_TIME_DATE_SUFFIX), new OctetString(Objects.toString(logEntry.getCreateDate()))));
        pdu.add(new VariableBinding(new OID(OID_BASE + OID_TASK_SUFFIX), new OctetString(getTaskDescription(logEntry))));
        pdu.add(new VariableBinding(new OID(OID_BASE + OID_SERVER_SUFFIX), new OctetString(Objects.toString(logEntry.getVmName()))));
        pdu.add(new VariableBinding(new OID(OID_BASE + OID_DESCRIPTION_SUFFIX), new OctetString(Objects.toString(logEntry.getMessage()))));
        pdu.add(new VariableBinding(new OID(OID_BASE + OID_TARGET_SUFFIX), new OctetString(getTargetDescription())));
        pdu.add(new VariableBinding(new OID(OID_BASE + OID_USER_SUFFIX), new OctetString(Objects.toString(logEntry.getUser()))));
        pdu.add(new VariableBinding(new OID(OID_BASE + OID_DETAILS_SUFFIX), new OctetString(Objects.toString(logEntry.getDetails()))));

        pdu.setType(PDU.TRAP);
        try {
            // Any failure is logged and swallowed, so one bad trap does not stop the drain loop in
            // doHandleEventQueue.
            if (sender != null) {
                sender.sendTrap(pdu);
            } else {
                log.warn("Send trap is called before initialization of trap sender");
            }
            log.trace("SNMP trap sent successfully: {} {} {}: {}", logEntry.getLevel(), logEntry.getUser(),
                    logEntry.getVmName(), logEntry.getMessage());
        } catch (Exception e) {
            log.error("Failed to send event via SNMP.", e);
        }
    }

    /**
     * The two bindings an SNMPv2 trap starts with: the uptime of this server and the trap's OID.
     */
    private void addTrapHeader(PDU pdu) {
        // RuntimeMXBean uptime is in milliseconds, while TimeTicks counts hundredths of a second.
        // For example, 123456 ms becomes 12345 ticks.
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime,
                new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
        // The trap OID is OID_BASE followed by the suffix "0".
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(OID_BASE + OID_TRAP_SUFFIX)));
    }

    /**
     * Only an AgentTaskLogEntry with one of the listed actions yields a localized description.
     * Every other case returns the literal "null", matching the text used for other missing
     * fields.
     */
    private String getTaskDescription(LogEntry entry) {
        if (entry == null || !(entry instanceof AgentTaskLogEntry)) {
            return "null";
        }
        AgentTaskLogEntry atEntry = (AgentTaskLogEntry) entry;
        if (atEntry.getAction() == null) {
            return "null";
        }
        switch (atEntry.getAction()) {
            case START:
                return Messages.message("service_start_agent");
            case STOP:
                return Messages.message("service_stop_agent");
            case REMOVE:
                return Messages.message("service_remove_agent");
            case REMOVE_VLINK:
                return Messages.message("service_remove_vlink");
            case REGISTER:
                return Messages.message("service_register_agent");
            case DEREGISTER:
                return Messages.message("service_deregister_agent");
            case SET_GROUPS:
                return Messages.message("service_set_groups_agent");
            default:
                return "null";
        }
    }


    /**
     * Gives the literal text "null", the same text Objects.toString produces for a null field.
     */
    private String getTargetDescription() {
        return Objects.toString(null);
    }


    /**
     * A null or unlisted version maps to null, which the SnmpTrapSender constructor rejects as a
     * missing parameter.
     */
    private Integer convertToVersion(SnmpVersion snmpVersionValue) {
        if (snmpVersionValue == null) {
            return null;
        }
        switch (snmpVersionValue) {
            case SNMP_V1:
                return SnmpConstants.version1;
            case SNMP_V2:
                return SnmpConstants.version2c;
            case SNMP_V3:
                return SnmpConstants.version3;
            default:
                return null;
        }
    }


    /**
     * According to server property, updates list of permitted log to handle.
     *
     * @param value - is property of permission
     */
    private void updatePermittedAlerts(AlertOption value, LogLevel logLevel) {
        // Null keeps the level's current membership. SNMP adds the level, and any other option
        // removes it; adding or removing twice has no further effect.
        if (value == null) {
            return;
        }
        if (AlertOption.SNMP.equals(value)) {
            permittedLogs.add(logLevel);
        } else {
            permittedLogs.remove(logLevel);
        }
    }


    /**
     * The superclass binds to the address from getLocalUdpAddress. The constructor then closes
     * that socket and opens a new DatagramSocket on udpAddress's port. Since that port is 0, the
     * system picks a free port, and DatagramSocket(int) binds on all local interfaces.
     */
    private static class AppSnmpTransportMapping extends DefaultUdpTransportMapping {

        public AppSnmpTransportMapping() throws IOException {
            super(getLocalUdpAddress());
            if (socket != null) {
                socket.close();
            }
            socket = new DatagramSocket(udpAddress.getPort());
        }

        /**
         * Uses the address found by NetUtils with port 0. If none is found, it logs an error and
         * falls back to a UdpAddress with port 0 only.
         */
        private static UdpAddress getLocalUdpAddress() throws SocketException {
            InetAddress address = NetUtils.getLocalInetAddress();
            if (null != address) {
                log.info("SNMP: using the following IP of the Branovia Server machine: " + address.toString());
                return new UdpAddress(NetUtils.getLocalInetAddress(), 0);
            } else {
                log.error("SNMP: failed to get any valid IP address of the machine");
                return new UdpAddress(0); // port 0
            }
        }

    }

    /**
     * Holds the validated target. initChannel must run before sendTrap, because it creates the
     * transport, the Snmp session and the target. closeChannel releases them. The same instance
     * can be opened again on later runs, and each initChannel builds a new transport.
     */
    private class SnmpTrapSender {
        private String community;
        private InetAddress ipAddress;
        private Integer version;
        private CommunityTarget cTarget;
        private TransportMapping transport;
        private Snmp snmp = null;
        private UdpAddress udpAddress;


        /**
         * A null or blank community or IP, or a null version or port, all fail with one localized
         * message. The IP is resolved now, so an unknown host fails construction with
         * UnknownHostException.
         */
        public SnmpTrapSender(String community, String ipAddress, Integer version, Integer port) throws UnknownHostException, IllegalArgumentException {
            if (version == null || community == null || community.trim().isEmpty() || ipAddress == null
                    || ipAddress.trim().isEmpty() || port == null) {
                throw new IllegalArgumentException(Messages.message("snmp_need_all_parameters"));
            }
            this.community = community;
            this.ipAddress = InetAddress.getByName(ipAddress);
            this.version = version;
            udpAddress = new UdpAddress(this.ipAddress, port);
        }


        /**
         * The transport starts listening before the Snmp session is built on it. With zero
         * retries, each trap is sent exactly once.
         */
        public void initChannel() throws IOException {
            transport = new AppSnmpTransportMapping();
            transport.listen();

            cTarget = new CommunityTarget();
            cTarget.setCommunity(new OctetString(community));
            cTarget.setVersion(version);
            cTarget.setAddress(udpAddress);
            cTarget.setRetries(0); // no retries

            snmp = new Snmp(transport);
        }


        public void sendTrap(PDU pdu) throws Exception {
            // Appends the trap-address binding carrying the manager IP given to the constructor.
            // The binding is added on every call, to whatever PDU is passed in.
            pdu.add(new VariableBinding(SnmpConstants.snmpTrapAddress, new IpAddress(ipAddress)));
            // For a trap, snmp4j waits for no reply, so the returned event may be null. Only an
            // error the event carries is rethrown.
            ResponseEvent event = snmp.send(pdu, cTarget);
            if (event != null && event.getError() != null) {
                throw event.getError();
            }
        }

        /**
         * Closing the Snmp session also closes its transport. snmp is set to null, so a second
         * call does nothing.
         */
        public void closeChannel() {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException e) {
                    log.warn("Can't close SNMP channel ", e);
                }
                snmp = null;

            }

        }
    }

}
