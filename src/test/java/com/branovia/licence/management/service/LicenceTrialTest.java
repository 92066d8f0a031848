package com.branovia.licence.management.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.vmanage.server.client.service.GwtService;

import java.sql.Timestamp;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The trial starts with the first user, runs its fixed period and then has expired; nothing
 * restarts or lengthens it, and without a licence file nothing passes the check.
 */
@SpringBootTest
@ActiveProfiles("test")
class LicenceTrialTest {

    @Autowired
    private LicenceManagementService licenceManagementService;

    @Autowired
    private GwtService gwtService;

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    private JdbcTemplate jdbc;

    @BeforeEach
    void noTrialYet() {
        // springSecurity() sends the requests through the security filter chain, as real clients
        // are handled.
        mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        jdbc = new JdbcTemplate(dataSource);
        // The class is not transactional, so trial rows would carry over between tests. Emptying
        // the table means each test starts before any first login.
        jdbc.update("delete from licence_trial");
    }

    @Test
    void theTrialRunsItsPeriodFromTheFirstLogin() throws Exception {
        // With no trial row the trial does not count as expired.
        assertThat(gwtService.isLicenseTrialExpired()).isFalse();
        licenceManagementService.adjustOnFirstLogin();
        assertThat(gwtService.isLicenseTrialExpired()).isFalse();
        mvc.perform(get("/trial-state")).andExpect(status().isOk())
                .andExpect(jsonPath("$.trialStarted").value(true))
                .andExpect(jsonPath("$.licensed").value(false))
                .andExpect(jsonPath("$.trialExpired").value(false));

        // Moves the start back by the trial period plus one minute, so the trial is past its end
        // despite small clock differences between here and the check.
        Timestamp longAgo = new Timestamp(System.currentTimeMillis() - (LicenceManagementService.TRIAL_PERIOD.toMillis() + 60_000));
        jdbc.update("update licence_trial set trial_start = ?", longAgo);
        assertThat(gwtService.isLicenseTrialExpired()).isTrue();
    }

    @Test
    void anExpiredTrialStaysExpired() throws Exception {
        licenceManagementService.adjustOnFirstLogin();
        Timestamp longAgo = new Timestamp(System.currentTimeMillis() - (LicenceManagementService.TRIAL_PERIOD.toMillis() + 60_000));
        jdbc.update("update licence_trial set trial_start = ?", longAgo);

        // A second first-login call, the activate request and the state request must all leave the
        // expired trial as it is. The final assertion checks that the start time was not
        // rewritten.
        licenceManagementService.adjustOnFirstLogin();
        mvc.perform(post("/trial-activate")).andExpect(status().isOk())
                .andExpect(jsonPath("$.trialExpired").value(true));
        mvc.perform(get("/trial-state")).andExpect(jsonPath("$.trialExpired").value(true));
        assertThat(gwtService.isLicenseTrialExpired()).isTrue();
        assertThat(jdbc.queryForObject("select trial_start from licence_trial", Timestamp.class)).isEqualTo(longAgo);
    }
}
