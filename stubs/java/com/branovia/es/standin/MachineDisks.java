/*
 * The files side of the execution server stand-in: it answers the files tasks the way a machine's
 * connector would, from a folder that stands for each machine's disk. The folders are under
 * es.standin.disks (default: es-standin-disks in the system temp folder), one per machine, named
 * as the execution server knows the machine (its DNS name, else its host name, else its first
 * address, else its name). In a machine's folder, connector/ holds the connector's files (its
 * logs) and agents/<name>/<version>/ the files of an agent. A files list is computed from the
 * folder as it is; a file comes back as it is, a folder as a zip of its files (and of its
 * subfolders' files when the download is recursive), the connector data package as a zip of the
 * connector's folder. A task fails when the stand-in does not hold the machine, the machine is not
 * available or has no connector, the path is not there, or the task is of a kind it does not
 * fetch (agent configurations and packages, script outputs, collected data).
 */
package com.branovia.es.standin;

import com.branovia.es.EsMachine;
import com.branovia.es.FilesTaskProgressCallback;
import com.branovia.event.AsyncContext;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.EndpointServer;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.vlink.VlinkProtocol.VlinkFsEntry;
import com.branovia.vmanage.server.service.VmService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MachineDisks {

    private static final Logger logger = LoggerFactory.getLogger(MachineDisks.class);

    /** How long a machine takes to send what a files task asks for. */
    private static final long RUN_MILLIS = 1000;

    @Value("${es.standin.disks:${java.io.tmpdir}/es-standin-disks}")
    private File disks;

    @Autowired
    @Lazy
    private FilesTaskProgressCallback callback;

    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    private VmService vmService;

    /** The keys of the tasks handed over and not come back yet, with how many there are of each. */
    private final Map<FileTaskKeys.BaseKey, Integer> running = new ConcurrentHashMap<>();

    private final ScheduledExecutorService machinesAnswering = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "execution-server-stand-in-files");
        thread.setDaemon(true);
        return thread;
    });

    @PreDestroy
    public void stop() {
        machinesAnswering.shutdownNow();
    }

    /**
     * The folder holding the machines' disk folders.
     */
    public File getDisks() {
        return disks;
    }

    boolean isRunning(FileTaskKeys.BaseKey key) {
        return running.containsKey(key);
    }

    /**
     * @param reachableMachines the machine of an endpoint server id, or null when it is not held or
     *                          not available
     */
    void execute(EndpointFilesTask task, Function<Long, EsMachine> reachableMachines) {
        running.merge(task.getKey(), 1, Integer::sum);
        machinesAnswering.schedule(() -> answer(task, reachableMachines), RUN_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void answer(EndpointFilesTask task, Function<Long, EsMachine> reachableMachines) {
        try {
            File result = null;
            Long serverId = serverId(task.getKey());
            EsMachine machine = serverId == null ? null : reachableMachines.apply(serverId);
            EndpointServer server = machine == null ? null : vmService.getVm(serverId);
            if (server != null && VLinkStatus.INSTALLED.equals(server.getVlinkStatus())) {
                result = fetch(task, disks.toPath().resolve(machine.getName()));
            }
            if (result == null) {
                logger.info("Files task {} failed", task.getKey());
                task.setFailedToGetFile(true);
            } else {
                task.setFileGotFromVlink(result);
            }
        } catch (IOException | RuntimeException e) {
            logger.error("Files task {} failed", task.getKey(), e);
            task.setFailedToGetFile(true);
        }
        try {
            asyncContext.runAsSystemUser(() -> callback.onFileTaskUpdated(task));
        } finally {
            running.computeIfPresent(task.getKey(), (key, count) -> count == 1 ? null : count - 1);
        }
    }

    private static Long serverId(FileTaskKeys.BaseKey key) {
        if (key instanceof FileTaskKeys.EndpointTaskKey) {
            return ((FileTaskKeys.EndpointTaskKey) key).getEndpointServerId();
        } else if (key instanceof FileTaskKeys.FileTaskKey) {
            return ((FileTaskKeys.FileTaskKey) key).getEndpointTaskKey().getEndpointServerId();
        } else if (key instanceof FileTaskKeys.ConnectorDataKey) {
            return ((FileTaskKeys.ConnectorDataKey) key).getEndpointServerId();
        }
        return null;
    }

    /**
     * The file the machine sends for the task, or null when it has nothing to send.
     */
    private File fetch(EndpointFilesTask task, Path disk) throws IOException {
        FileTaskKeys.BaseKey key = task.getKey();
        if (key instanceof FileTaskKeys.EndpointTaskKey) {
            Path folder = folderOf(disk, (FileTaskKeys.EndpointTaskKey) key);
            File list = Files.createTempFile("vlink-files-list-", ".bin").toFile();
            try (OutputStream out = Files.newOutputStream(list.toPath())) {
                (Files.isDirectory(folder) ? entry(folder) : new VlinkFsEntry(folder.getFileName().toString(),
                        VlinkFsEntry.EntryType.FOLDER, null, null, null, new ArrayList<>())).writeTo(out);
            }
            return list;
        }
        if (key instanceof FileTaskKeys.FileTaskKey) {
            FileTaskKeys.FileTaskKey fileKey = (FileTaskKeys.FileTaskKey) key;
            Path folder = folderOf(disk, fileKey.getEndpointTaskKey()).normalize();
            Path path = folder.resolve(fileKey.getPath()).normalize();
            if (!path.startsWith(folder) || !Files.exists(path)) {
                return null;
            }
            if (Files.isDirectory(path)) {
                return zip(path, task.isRecursiveDownload());
            }
            File copy = received(path.getFileName().toString());
            Files.copy(path, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy;
        }
        if (key instanceof FileTaskKeys.ConnectorDataKey) {
            Path connector = disk.resolve("connector");
            return Files.isDirectory(connector) ? zip(connector, true) : null;
        }
        return null;
    }

    private static Path folderOf(Path disk, FileTaskKeys.EndpointTaskKey key) {
        if (key.getAgentName() == null) {
            return disk.resolve("connector");
        }
        return disk.resolve("agents").resolve(key.getAgentName()).resolve(key.getAgentVersion());
    }

    private static VlinkFsEntry entry(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        String name = path.getFileName().toString();
        long created = attributes.creationTime().toMillis();
        long modified = attributes.lastModifiedTime().toMillis();
        if (!attributes.isDirectory()) {
            return new VlinkFsEntry(name, VlinkFsEntry.EntryType.FILE, attributes.size(), created, modified, null);
        }
        List<VlinkFsEntry> children = new ArrayList<>();
        for (Path child : sortedChildren(path)) {
            children.add(entry(child));
        }
        return new VlinkFsEntry(name, VlinkFsEntry.EntryType.FOLDER, null, created, modified, children);
    }

    private static List<Path> sortedChildren(Path folder) throws IOException {
        try (Stream<Path> children = Files.list(folder)) {
            return children.sorted().collect(Collectors.toList());
        }
    }

    /**
     * A new file of that name, in a folder of its own under the system temp folder, for what a
     * machine sends.
     */
    private static File received(String name) throws IOException {
        return Files.createTempDirectory("vlink-received-").resolve(name).toFile();
    }

    /**
     * A zip of the folder's files, by their paths under it.
     */
    private static File zip(Path folder, boolean recursive) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder, recursive ? Integer.MAX_VALUE : 1)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        File zip = received(folder.getFileName() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (Path file : files) {
                out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        return zip;
    }
}
