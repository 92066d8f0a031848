package com.branovia.vlink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

        /**
         * Signed as received; VLinkExitResultExitCodeConverter turns it into the unsigned code the
         * operating system shows.
         */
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

    /**
     * A file or folder of a machine, as a connector lists it: the root entry of a files list is
     * the listed folder, with the folders and files under it as its children. Size, creation and
     * modification times (milliseconds since the epoch) are left out when the connector does not
     * give them; the children only of folders.
     */
    public static final class VlinkFsEntry {

        public enum EntryType {
            FILE,
            FOLDER
        }

        private final String name;

        private final EntryType type;

        private final Long size;

        private final Long created;

        private final Long modified;

        private final List<VlinkFsEntry> childEntry;

        /**
         * @param childEntry the children of a folder; null for a file
         */
        public VlinkFsEntry(String name, EntryType type, Long size, Long created, Long modified,
                List<VlinkFsEntry> childEntry) {
            this.name = name;
            this.type = type;
            this.size = size;
            this.created = created;
            this.modified = modified;
            // Copied and unmodifiable, so later changes to the caller's list do not reach the
            // entry; null stays null, which marks a file.
            this.childEntry = childEntry == null ? null : Collections.unmodifiableList(new ArrayList<>(childEntry));
        }

        public String getName() {
            return name;
        }

        public EntryType getType() {
            return type;
        }

        public boolean hasSize() {
            return size != null;
        }

        public long getSize() {
            // 0 when absent; check hasSize first, since 0 is also a real size.
            return size == null ? 0 : size;
        }

        public boolean hasCreated() {
            return created != null;
        }

        public long getCreated() {
            return created == null ? 0 : created;
        }

        public boolean hasModified() {
            return modified != null;
        }

        public long getModified() {
            return modified == null ? 0 : modified;
        }

        /**
         * Whether the entry carries its children (folders do, even when empty).
         */
        public boolean hasHasChildren() {
            return childEntry != null;
        }

        public List<VlinkFsEntry> getChildEntryList() {
            // Never null: a file gives an empty list just like an empty folder, so use
            // hasHasChildren to tell them apart.
            return childEntry == null ? Collections.emptyList() : childEntry;
        }

        /**
         * Reads an entry, with its children, as {@link #writeTo} wrote it.
         */
        public static VlinkFsEntry parseFrom(InputStream input) throws IOException {
            return read(new DataInputStream(input));
        }

        public void writeTo(OutputStream output) throws IOException {
            DataOutputStream out = new DataOutputStream(output);
            write(out);
            // Flushed, not closed, so the caller's stream stays open.
            out.flush();
        }

        private static VlinkFsEntry read(DataInputStream in) throws IOException {
            String name = in.readUTF();
            // The byte is the enum ordinal, so FILE and FOLDER must keep their order; an unknown
            // byte throws ArrayIndexOutOfBoundsException.
            EntryType type = EntryType.values()[in.readUnsignedByte()];
            Long size = readOptional(in);
            Long created = readOptional(in);
            Long modified = readOptional(in);
            // -1 means no children list (a file); 0 is an empty folder.
            int count = in.readInt();
            List<VlinkFsEntry> children = null;
            if (count >= 0) {
                children = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Children follow depth-first, each with its own fields and children count.
                    children.add(read(in));
                }
            }
            return new VlinkFsEntry(name, type, size, created, modified, children);
        }

        private void write(DataOutputStream out) throws IOException {
            // writeUTF throws UTFDataFormatException for a name over 65535 encoded bytes.
            out.writeUTF(name);
            out.writeByte(type.ordinal());
            writeOptional(out, size);
            writeOptional(out, created);
            writeOptional(out, modified);
            out.writeInt(childEntry == null ? -1 : childEntry.size());
            if (childEntry != null) {
                for (VlinkFsEntry child : childEntry) {
                    child.write(out);
                }
            }
        }

        private static Long readOptional(DataInputStream in) throws IOException {
            // A flag byte, then the 8-byte value only when the flag is true.
            return in.readBoolean() ? in.readLong() : null;
        }

        private static void writeOptional(DataOutputStream out, Long value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeLong(value);
            }
        }
    }
}
