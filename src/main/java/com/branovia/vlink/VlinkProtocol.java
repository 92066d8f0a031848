package com.branovia.vlink;

/**
 * The messages of the protocol between the execution server and the connectors on the machines,
 * as far as this server reads them.
 */
public final class VlinkProtocol {

    private VlinkProtocol() {
    }

    /**
     * An event a connector sends about its machine.
     */
    public static final class EventMessage {

        private EventMessage() {
        }

        /**
         * The codes of the events this server acts on: the "NR_" codes end a pending reboot
         * notification, UNSUPPORTED_POWERSHELL_VER says the machine's PowerShell is too old.
         */
        public enum EventCode {
            NR_CANCEL_REBOOT,
            NR_NO_REBOOT_PENDING,
            NR_OS_NOT_SUPPORTED_NO_REBOOT,
            UNSUPPORTED_POWERSHELL_VER
        }
    }

    /**
     * The result of something a connector ran (a script, an automation task): its exit code as
     * the machine's 32 bits (a Windows code such as 0xC0000005 is negative here) and its output.
     */
    public static final class RunnableResult {

        private final int exitCode;

        private final String outMsg;

        public RunnableResult(int exitCode, String outMsg) {
            this.exitCode = exitCode;
            this.outMsg = outMsg;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getOutMsg() {
            return outMsg;
        }
    }
}
