package com.branovia.vmanage.server.gwtrpc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.vmanage.server.service.FilesArchiveService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Downloads from services/: the log package (archived into the temp folder, then fetched by name)
 * and the MIB of the SNMP traps.
 */
@SpringBootTest
@ActiveProfiles("test")
class LogPackageDownloadTest {

    @Autowired
    private FilesArchiveService filesArchiveService;

    @Autowired
    private WebApplicationContext context;

    private MockMvc mockMvc;

    @TempDir
    Path logs;

    @BeforeEach
    void setUp() {
        // the controllers alone, as the dispatcher servlet serves them under services/
        mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    void theLogPackageDownloadsAsAZipHoldingTheLogFiles() throws Exception {
        File serverLog = write("server.log", "2024-01-01 started\n");
        File esLog = write("es.log", "es polling\n");
        File manifest = write("MANIFEST.MF", "Implementation-Version: 1\n");

        File archive = filesArchiveService.archiveFiles(Arrays.asList(serverLog, esLog, manifest), false,
                Collections.singletonList(manifest), "JetPatch-logs");

        assertThat(manifest).doesNotExist();
        byte[] zip = mockMvc.perform(get("/fileDownload")
                        .param("path", archive.getName()))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=" + archive.getName()))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(unzip(zip)).containsEntry("server.log", "2024-01-01 started\n")
                .containsEntry("es.log", "es polling\n")
                .containsEntry("MANIFEST.MF", "Implementation-Version: 1\n");

        // only names inside the temp folder are served
        assertThat(mockMvc.perform(get("/fileDownload")
                        .param("path", "../" + archive.getParentFile().getName() + "/" + archive.getName()))
                .andReturn().getResponse().getContentAsByteArray()).isEmpty();
    }

    @Test
    void theMibDownloadsFromTheClassPath() throws Exception {
        String mib = mockMvc.perform(get("/mibFileDownload"))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=BRANOVIA-MIB.mib"))
                .andReturn().getResponse().getContentAsString();
        assertThat(mib).startsWith("BRANOVIA-MIB DEFINITIONS ::= BEGIN").contains("{ enterprises 41202 }");
    }

    private File write(String name, String content) throws IOException {
        return Files.writeString(logs.resolve(name), content).toFile();
    }

    private static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
