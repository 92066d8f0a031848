package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.entities.ToolVersion;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.entities.VaiContent;
import com.branovia.core.agents.repositories.ToolRepository;
import com.branovia.core.agents.repositories.ToolVersionRepository;
import com.branovia.core.agents.repositories.VaiContentRepository;
import com.branovia.core.agents.repositories.VaiRepository;
import com.branovia.management.os.entities.Os;
import com.branovia.management.os.repositories.OsRepository;
import com.branovia.model.shared.exceptions.VaiUploadNotSupportedException;
import com.branovia.os.OsName;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StreamUtils;

/**
 * The tools of the catalogue and the uploads of their packages (.vai files, see
 * {@link VaiArchive}).
 */
@Service
public class ToolService {

    private static final Logger logger = LoggerFactory.getLogger(ToolService.class);

    @Autowired
    private ToolRepository toolRepository;

    @Autowired
    private ToolVersionRepository toolVersionRepository;

    @Autowired
    private VaiRepository vaiRepository;

    @Autowired
    private VaiContentRepository vaiContentRepository;

    @Autowired
    private OsRepository osRepository;

    @Autowired
    private ToolPermissions toolPermissions;

    @Autowired
    private BranoviaToolUtil branoviaToolUtil;

    /**
     * Adds the uploaded package to its tool version, creating the tool and the version when they
     * are new.
     *
     * @param fileName the name of the uploaded file, kept as the package path
     * @throws EntityExistsException a package with this file name is already stored
     * @throws VaiUploadNotSupportedException the file is not a tool package, or one of a Branovia
     *         tool, which cannot be uploaded
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void createOrAdd(String fileName, InputStream inputStream) throws VaiUploadNotSupportedException, IOException {
        // The whole upload is read into memory because it is both parsed and stored as the file
        // content.
        byte[] content = IOUtils.toByteArray(inputStream);
        VaiArchive archive = VaiArchive.read(content);
        // Tested on the descriptor's tool name, so the file name plays no part in this refusal.
        if (branoviaToolUtil.isBranovia(archive.getName())) {
            throw new VaiUploadNotSupportedException("Packages of " + archive.getName() + " cannot be uploaded");
        }
        // Tested after parsing, so a file that is not a package is refused as such even when its
        // name is taken. The unique path column would also refuse a duplicate, but only when the
        // insert is flushed.
        if (vaiRepository.existsByPath(fileName)) {
            throw new EntityExistsException("A package named " + fileName + " exists");
        }

        store(fileName, archive, content);
    }

    /**
     * Stores the packages of the product's own tools that ship with the server (vai/*.vai on the
     * class path) and are not in the catalogue yet: they can't be uploaded.
     */
    @EventListener(ApplicationReadyEvent.class)
    @Transactional
    public void storeShippedPackages() throws IOException, VaiUploadNotSupportedException {
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:vai/*.vai")) {
            if (!vaiRepository.existsByPath(resource.getFilename())) {
                byte[] content = StreamUtils.copyToByteArray(resource.getInputStream());
                store(resource.getFilename(), VaiArchive.read(content), content);
            }
        }
    }

    private void store(String fileName, VaiArchive archive, byte[] content) {
        // The tool is reused by name. Its display name is overwritten on every store with that of
        // the latest descriptor.
        Tool tool = toolRepository.findByName(archive.getName());
        if (tool == null) {
            tool = new Tool();
            tool.setName(archive.getName());
        }
        tool.setDisplayName(archive.getDisplayName());
        // Saved before the version is created, so the version references a persisted tool.
        tool = toolRepository.save(tool);

        ToolVersion toolVersion = toolVersionRepository.findByToolNameAndVersion(archive.getName(), archive.getVersion());
        if (toolVersion == null) {
            toolVersion = new ToolVersion();
            toolVersion.setTool(tool);
            toolVersion.setVersion(archive.getVersion());
            // Also added to the tool's list so that the in-memory collection agrees with the
            // database within this transaction.
            tool.getVersions().add(toolVersion);
            toolVersion = toolVersionRepository.save(toolVersion);
        }

        // Each call adds a new package row. Only the path is checked for duplicates, so two files
        // with identical descriptors are both stored.
        Vai vai = new Vai();
        vai.setPath(fileName);
        vai.setToolName(archive.getName());
        vai.setToolVersion(archive.getVersion());
        vai.setToolDisplayName(archive.getDisplayName());
        vai.setOsFamily(archive.getOsFamily());
        vai.setArchitecture(archive.getArchitecture());
        vai.setSupportedOs(readOrCreateOs(archive.getSupportedOs()));
        vai.setCapabilities(archive.getCapabilities());
        vai.setCustomConfig(archive.getCustomConfig());
        vai.setIcon(archive.getIcon());
        vai.setUploadDate(new Date());
        // Sets the owner before saving, because toolversion_id may not be null.
        toolVersion.add(vai);
        vai = vaiRepository.save(vai);
        // Saved after the package has an id, because the content row references it.
        vaiContentRepository.save(new VaiContent(vai, content));
        logger.info("Package {} of {} {} added", fileName, archive.getName(), archive.getVersion());
    }

    /**
     * The names of the tools the logged-in user may manage (all of them for an administrator).
     */
    @Transactional(readOnly = true)
    public List<String> readNames() {
        // Null means every tool is permitted.
        Set<String> permitted = toolPermissions.readPermittedToolNames();
        List<String> names = new ArrayList<>();
        for (Tool tool : toolRepository.findAllByOrderByNameAsc()) {
            // Keeps the query's name order.
            if (permitted == null || permitted.contains(tool.getName())) {
                names.add(tool.getName());
            }
        }
        return names;
    }

    /**
     * The tool, whoever asks.
     *
     * @throws EntityNotFoundException the catalogue has no tool of this name
     */
    @Transactional(readOnly = true)
    public Tool readByNameAndVerifyExistenceNotSecured(String name) {
        Tool tool = toolRepository.findByName(name);
        if (tool == null) {
            throw new EntityNotFoundException("No tool named " + name);
        }
        return tool;
    }

    private List<Os> readOrCreateOs(List<OsName> names) {
        List<Os> result = new ArrayList<>();
        // Each system is created on first use. Repeated names are dropped, keeping the first
        // position, because a row read twice in one transaction is the same managed instance.
        for (OsName name : names) {
            Os os = osRepository.findByName(name);
            if (os == null) {
                os = osRepository.save(new Os(name));
            }
            if (!result.contains(os)) {
                result.add(os);
            }
        }
        return result;
    }
}
