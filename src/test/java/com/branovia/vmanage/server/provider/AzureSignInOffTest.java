/*
 * Checks the Azure AD sign-in in the shared test context, where its properties are unset. Before
 * the test, MockMvc is built with the security filter chain, appuser is emptied and the JPA cache
 * evicted, and a first admin is created through userService. The test finds no Azure security
 * configuration or client registration beans. It then requests the Azure authorization path, which
 * redirects to the login page without signing in, and signs in the admin through the login form.
 */
package com.branovia.vmanage.server.provider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.branovia.commons.jpa.TestTables;
import com.branovia.config.WebSecurityConfig;
import com.branovia.model.AppUser;
import com.branovia.vmanage.server.service.UserService;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * With the four Azure AD properties unset (the shared test context), the Azure AD sign-in chain is
 * off: /oauth2/authorization/azure leads to the login form, which alone signs users in.
 */
@SpringBootTest
@ActiveProfiles("test")
class AzureSignInOffTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private UserService userService;

    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    private MockMvc mvc;

    @BeforeEach
    void firstAdmin() throws Exception {
        mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        // Emptied so createFirstUser runs against a table with no users; the cache is evicted
        // because the rows are removed outside JPA.
        TestTables.truncate(dataSource, "appuser");
        context.getBean(EntityManagerFactory.class).getCache().evictAll();
        AppUser admin = new AppUser();
        admin.setUsername("admin");
        admin.setPassword("Adm1n-Passw0rd");
        admin.setFirstName("Ada");
        admin.setLastName("Admin");
        admin.setEmail("admin@example.com");
        userService.createFirstUser(admin);
    }

    @Test
    void theAzureChainIsOffAndTheLoginFormAloneSignsIn() throws Exception {
        // Neither the Azure security configuration nor any client registration exists in this
        // context.
        assertThat(context.getBeansOfType(WebSecurityConfig.SecurityConfig.class)).isEmpty();
        assertThat(context.getBeansOfType(ClientRegistrationRepository.class)).isEmpty();

        // MockMvc uses localhost as its default host, which is why the expected redirect is
        // absolute with that host.
        mvc.perform(get("/oauth2/authorization/azure"))
                .andExpect(redirectedUrl("http://localhost/login")).andExpect(unauthenticated());

        // The password must match the one set in setup; a successful login shows that form login
        // works without the Azure chain.
        mvc.perform(post("/login").param("username", "admin").param("password", "Adm1n-Passw0rd").with(csrf()))
                .andExpect(authenticated().withUsername("admin"));
    }
}
