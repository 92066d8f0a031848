/*
 * Tests the two downloads of the web layer through MockMvc, built on the full application context.
 * The log package test logs a marker that is unique to the run, has gwtService build the archive,
 * fetches that archive by the name returned and looks for the marker in the zipped branovia.log.
 * It then asks for the same archive by a relative path and expects an empty body. The MIB test
 * reads the served file and checks that it is the module definition.
 */
package com.branovia.vmanage.server.gwtrpc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.service.TempFileCreatorService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Downloads from services/: the log package (prepared through gwtService into the temp folder, then
 * fetched by name) and the MIB of the SNMP traps.
 */
@SpringBootTest
@ActiveProfiles("test")
class LogPackageDownloadTest {

    @Autowired
    private GwtService gwtService;

    @Autowired
    private TempFileCreatorService tempFileCreatorService;

    @Autowired
    private WebApplicationContext context;

    private MockMvc mockMvc;

    @BeforeEach
    void setUp() {
        // the controllers alone, as the dispatcher servlet serves them under services/
        mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    void theLogPackageDownloadsAsAZipHoldingTheLogFiles() throws Exception {
        // The random UUID makes the marker unique to this run, so finding it in the package shows
        // the log written during this test was included, not an older copy.
        String marker = "log package " + UUID.randomUUID();
        LoggerFactory.getLogger(LogPackageDownloadTest.class).warn(marker);

        // The returned name is used as the path parameter and is expected back unchanged in the
        // Content-Disposition filename.
        String archive = gwtService.prepareLogPackage();
        byte[] zip = mockMvc.perform(get("/fileDownload")
                        .param("path", archive))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=" + archive))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(unzip(zip).get("branovia.log")).contains(marker);

        // only names inside the temp folder are served
        File folder = tempFileCreatorService.getTempFolderPath();
        // The path leaves the temp folder and comes back into it by the folder's own name, so it
        // names the same existing file; only the body is checked, and it must be empty.
        assertThat(mockMvc.perform(get("/fileDownload")
                        .param("path", "../" + folder.getName() + "/" + archive))
                .andReturn().getResponse().getContentAsByteArray()).isEmpty();
    }

    @Test
    void theMibDownloadsFromTheClassPath() throws Exception {
        String mib = mockMvc.perform(get("/mibFileDownload"))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=BRANOVIA-MIB.mib"))
                .andReturn().getResponse().getContentAsString();
        // Checks the opening line of the module and its enterprise assignment, as text, without
        // parsing the MIB.
        assertThat(mib).startsWith("BRANOVIA-MIB DEFINITIONS ::= BEGIN").contains("{ enterprises 41202 }");
    }

    /**
     * Maps each zip entry's name to its content decoded as UTF-8; an entry whose name repeats
     * replaces the earlier one, and an empty zip gives an empty map.
     */
    private static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // getNextEntry returns null after the last entry, which ends the loop; readAllBytes on
            // a ZipInputStream reads only to the end of the current entry.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
