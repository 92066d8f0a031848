/*
 * Defines the server's Spring Security filter chains as six WebSecurityConfigurerAdapter inner
 * classes ranked by @Order. A request is handled by the lowest-ordered chain whose matcher fits
 * it. The order runs from the optional Azure OAuth2 chain at -4, through the digest-protected
 * REST, upload and install chains, to the catch-all browser chain at 1. The outer class holds the
 * pieces those chains share: login and logout handlers, the password encoder, the LDAP and
 * database providers, and the digest filter and entry point. Its three injected fields are read by
 * the inner configure methods, so they must be set before the chains are built.
 */
package com.branovia.config;

import com.branovia.core.authorization.services.LdapAuthenticationProviderImpl;
import com.branovia.core.users.services.NewUserService;
import com.branovia.vmanage.server.filters.CustomOAuth2LoginAuthenticationFilter;
import com.branovia.vmanage.server.provider.CustomADOAuth2UserService;
import com.branovia.vmanage.server.rest.auth.RestAuthenticationFilter;
import com.branovia.vmanage.server.rest.auth.RestAuthenticationProvider;
import com.branovia.vmanage.server.security.LoginFailureHandler;
import com.branovia.vmanage.server.security.LoginSuccessHandler;
import com.branovia.vmanage.server.security.LogoutHandler;
import com.branovia.vmanage.server.security.RedirectStrategyWithLicenseAcceptanceCheck;
import com.branovia.vmanage.server.utils.SecureRandomStringProvider;
import com.microsoft.azure.spring.autoconfigure.aad.AADAuthenticationProperties;
import com.microsoft.azure.spring.autoconfigure.aad.ServiceEndpointsProperties;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.client.web.OAuth2LoginAuthenticationFilter;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.DigestAuthenticationFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.firewall.DefaultHttpFirewall;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.util.StringUtils;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@EnableWebSecurity
@Configuration
public class WebSecurityConfig {
    /**
     * Remember-me cookies are signed with this key, so a different key makes every cookie issued
     * earlier fail to validate.
     */
    private static final String REMEMBER_ME_KEY = "REMEMBER_ME_KEY_PLACEHOLDER";

    /**
     * The only provider in the authentication managers of the install, upload and REST chains.
     */
    RestAuthenticationProvider restAuthenticationProvider;
    UserDetailsService userDetailsService;
    /**
     * Loads the users the digest filter checks. It is kept apart from userDetailsService, which
     * backs form login, remember-me and the database provider.
     */
    UserDetailsService restUserDetailsService;

    @Autowired
    public void setRestAuthenticationProvider(final RestAuthenticationProvider restAuthenticationProvider) {
        this.restAuthenticationProvider = restAuthenticationProvider;
    }

    /**
     * The qualifier selects the bean named userDetailsService, keeping it apart from the
     * restUserDetailsService injected below.
     */
    @Autowired
    @Qualifier("userDetailsService")
    public void setUserDetailsService(final UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Autowired
    @Qualifier("restUserDetailsService")
    public void setRestUserDetailsService(final UserDetailsService restUserDetailsService) {
        this.restUserDetailsService = restUserDetailsService;
    }

    /**
     * Plain redirect that the license-check strategy gets as its fallback. Calling this method
     * inside the configuration class returns the container's single instance, not a new object.
     */
    @Bean
    public RedirectStrategy fallbackStrategy() {
        return new DefaultRedirectStrategy();
    }

    /**
     * Wraps the fallback with the acceptLicense page URL. Only the success handler below uses it,
     * so it affects redirects after a successful login and no other redirect.
     */
    @Bean
    public RedirectStrategy authSuccessRedirectStrategy() {
        final RedirectStrategyWithLicenseAcceptanceCheck redirectStrategy =
                new RedirectStrategyWithLicenseAcceptanceCheck();
        redirectStrategy.setAcceptLicenseUrl("/vmanage-server/acceptLicense.html");
        redirectStrategy.setFallbackStrategy(fallbackStrategy());
        return redirectStrategy;
    }

    /**
     * Form login, oauth2Login and the custom OAuth2 filter all share this handler, so every login
     * path ends on the same redirect rules. /index.html is set as the default target, not a forced
     * one.
     */
    @Bean
    public AuthenticationSuccessHandler authSuccessHandler() {
        final LoginSuccessHandler loginSuccessHandler = new LoginSuccessHandler();
        loginSuccessHandler.setAlwaysUseDefaultTargetUrl(false);
        loginSuccessHandler.setDefaultTargetUrl("/index.html");
        loginSuccessHandler.setRedirectStrategy(authSuccessRedirectStrategy());
        return loginSuccessHandler;
    }

    /**
     * Form and OAuth2 logins both share this handler. A failed attempt is sent back to the login
     * page with loginError=1 in the query.
     */
    @Bean
    public AuthenticationFailureHandler authFailureHandler() {
        final LoginFailureHandler failureHandler = new LoginFailureHandler();
        failureHandler.setDefaultFailureUrl("/login.htm?loginError=1");
        return failureHandler;
    }

    /**
     * Used by the web layer's logout: after the session is invalidated and the cookies deleted,
     * the user is sent to the login page with loggedout=true.
     */
    @Bean
    public LogoutSuccessHandler logoutSuccessHandler() {
        final LogoutHandler logoutSuccessHandler = new LogoutHandler();
        logoutSuccessHandler.setDefaultTargetUrl("/login.htm?loggedout=true");
        return logoutSuccessHandler;
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // New passwords are stored as bcrypt; hashes stored before, one SHA-1 pass, still match
        final DelegatingPasswordEncoder encoder = new DelegatingPasswordEncoder("bcrypt",
                Collections.singletonMap("bcrypt", new BCryptPasswordEncoder()));
        // The matcher is chosen from a "{id}" prefix on the stored hash. "{bcrypt}$2a$..." goes to
        // BCrypt, while a hash with no prefix falls through to this SHA-1 encoder. Anything
        // encoded through this bean is written with the "{bcrypt}" prefix.
        encoder.setDefaultPasswordEncoderForMatches(new CustomMessageDigestPasswordEncoder("SHA-1"));
        return encoder;
    }

    /**
     * Install endpoints authenticate with HTTP Digest only. The digest filter takes the slot of
     * BasicAuthenticationFilter, and failures get a digest challenge. The STATELESS policy means
     * no session is created or used, so every request must carry its own Authorization header.
     */
    @Configuration
    @Order(-1)
    public class InstallConfiguration extends WebSecurityConfigurerAdapter {

        @Override
        protected void configure(final HttpSecurity http) throws Exception {
            http.antMatcher("/services/install/**")
                    .addFilterAt(digestRestAuthenticationFilter(), BasicAuthenticationFilter.class).
                    exceptionHandling().authenticationEntryPoint(digestEntryPoint()).and()
                    .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                    .and().authorizeRequests().anyRequest().authenticated();

            // CORS handling and CSRF checks are both off for this chain, so a request needs only
            // valid digest credentials, whatever its method.
            http.cors().disable().csrf().disable();
            http.headers().frameOptions().sameOrigin();
        }

        /**
         * This chain's manager holds only the REST provider. The digest filter does not use the
         * manager; it loads users from restUserDetailsService directly.
         */
        @Override
        protected void configure(final AuthenticationManagerBuilder auth) throws Exception {
            auth.authenticationProvider(restAuthenticationProvider);
        }
    }

    /**
     * Same digest setup for the single agent package upload path, but without the STATELESS
     * policy, so the default policy may create and reuse a session here.
     */
    @Configuration
    @Order(-2)
    public class PackageUploadConfiguration extends WebSecurityConfigurerAdapter {

        @Override
        protected void configure(final HttpSecurity http) throws Exception {
            http.antMatcher("/services/agentPackageUpload")
                    .addFilterAt(digestRestAuthenticationFilter(), BasicAuthenticationFilter.class).
                    exceptionHandling().authenticationEntryPoint(digestEntryPoint()).and()
                    .authorizeRequests().anyRequest().authenticated();

            http.cors().disable().csrf().disable();
            http.headers().frameOptions().sameOrigin();
        }

        @Override
        protected void configure(final AuthenticationManagerBuilder auth) throws Exception {
            auth.authenticationProvider(restAuthenticationProvider);
        }
    }

    @Configuration
    @Order(-3)
    @EnableGlobalMethodSecurity(prePostEnabled = true)
    public class RestConfiguration extends WebSecurityConfigurerAdapter {

        @Override
        protected void configure(final HttpSecurity http) throws Exception {
            // Registered before the anyRequest rule below, and access rules are evaluated
            // first-match-wins, so these paths are reachable without credentials.
            http.authorizeRequests().antMatchers("/rest/rest-api/init/user",
                    "/rest/rest-api/binaries/**", "/rest/rest-api/vagents/*.vai").permitAll();

            http.antMatcher("/rest/**").
                    addFilterAt(digestRestAuthenticationFilter(), BasicAuthenticationFilter.class)
                    .exceptionHandling().authenticationEntryPoint(digestEntryPoint())
                    .and().authorizeRequests().anyRequest().authenticated()
                    .and().csrf().csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                    .ignoringAntMatchers(
                            "/rest/rest-api/**",
                            "/rest/experimental/vais",
                            "/rest/discoveryScriptUpload",
                            "/rest/experimental/patch-governance/remediation-plans/**"
                    );
            // Placed before the BasicAuthenticationFilter slot, where the digest filter sits, so
            // it runs ahead of digest authentication. It authenticates through this adapter's
            // manager, that is, restAuthenticationProvider.
            http.addFilterBefore(new RestAuthenticationFilter(authenticationManager()), BasicAuthenticationFilter.class);

            http.cors().disable().headers().frameOptions().sameOrigin();
        }

        @Override
        protected void configure(final AuthenticationManagerBuilder auth) throws Exception {
            auth.authenticationProvider(restAuthenticationProvider);
        }

        /**
         * Publishes this chain's manager as a bean so other components can authenticate against
         * restAuthenticationProvider. The super method returns a delegate that builds the manager
         * lazily on first use.
         */
        @Override
        @Bean
        public AuthenticationManager authenticationManagerBean() throws Exception {
            return super.authenticationManagerBean();
        }
    }

    /**
     * Basic-auth chain at order 0, after the digest chains at -1 and -2, so install and upload
     * requests are claimed before they reach it. Requests it matches must authenticate via HTTP
     * Basic, with CSRF and CORS off.
     */
    @Configuration
    @Order(0)
    public class ServicesConfiguration extends WebSecurityConfigurerAdapter {
        @Override
        protected void configure(final HttpSecurity http) throws Exception {
            http.authorizeRequests().antMatchers("/services/patchPayloadDownload").permitAll();
            http.antMatcher("/services/**").antMatcher("/monitoring/**")
                    .authorizeRequests()
                    .anyRequest()
                    .authenticated()
                    .and()
                    .httpBasic();
            http.cors().disable().csrf().disable();
            http.headers().frameOptions().sameOrigin();
        }

        /**
         * LDAP is asked first. ProviderManager moves on to the database provider when LDAP returns
         * null or throws an ordinary AuthenticationException, and the first non-null result wins.
         */
        @Override
        protected void configure(final AuthenticationManagerBuilder auth) throws Exception {
            auth.authenticationProvider(branoviaLdapAuthenticationProvider())
                    .authenticationProvider(passwordAuthenticationProvider());
        }
    }


    /**
     * Catch-all browser chain: it has no antMatcher, so it serves every request no lower-ordered
     * chain claimed. It uses form login, remember-me and a session limit.
     */
    @Configuration
    @Order(1)
    public class WebLayerConfiguration extends WebSecurityConfigurerAdapter {

        @Override
        protected void configure(final HttpSecurity http) throws Exception {

            // Uses the corsConfigurationSource bean, and takes CSRF tokens from the XSRF-TOKEN
            // cookie except on the listed push, service, trial and event-service paths. Access
            // rules apply first-match-wins: anonymous() pages such as /index.htm are refused to a
            // logged-in user, and /monitoring needs the MANAGE_SETTINGS authority.
            http
                    .cors()
                    .and()
                    .csrf()
                    .csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                    .ignoringAntMatchers(
                            "/cs/**",
                            "/cs-push/**",
                            "/services/**",
                            "/trial-state",
                            "/trial-activate",
                            "/com.branovia.vmanage.server.ManagementServer/gwteventservice/**"
                    )
                    .and()
                    .headers().frameOptions().sameOrigin()
                    .and()
                    .authorizeRequests()
                    .antMatchers("/img/**", "/css/**", "/style/**", "/favicon.ico", "/cs/**", "/cs-push/**", "/branoviaLicense.html", "/licenseNotices.txt", "/setAdminPassword.html")
                    .permitAll()
                    .antMatchers("/index.htm", "/logout.htm", "/login.htm", "/changePassword.htm").anonymous()
                    .antMatchers("/login.htm*", "/restoreCredentials.htm").permitAll()
                    .antMatchers("/trial-state", "/trial-activate").permitAll()
                    .antMatchers("/monitoring", "/jminix/*").hasAuthority("MANAGE_SETTINGS")
                    .anyRequest().authenticated()
                    .and()
                    .formLogin()
                    .loginPage("/login")
                    .successHandler(authSuccessHandler())
                    .failureHandler(authFailureHandler())
                    .permitAll()
                    .and()
                    .logout()
                    .logoutUrl("/j_spring_security_logout")
                    .invalidateHttpSession(true)
                    .logoutSuccessHandler(logoutSuccessHandler())
                    .deleteCookies("JSESSIONID", "XSRF-TOKEN")
                    .permitAll();
            // One session per user. With maxSessionsPreventsLogin(false) a new login succeeds and
            // expires the user's older session, whose next request is redirected to /login.
            http
                    .sessionManagement()
                    .maximumSessions(1)
                    .maxSessionsPreventsLogin(false)
                    .expiredUrl("/login");

            // The cookie lifetime is 2419200 s, which is 28 days × 86400 s. When the user returns,
            // they are reloaded through userDetailsService.
            http.rememberMe().key(REMEMBER_ME_KEY).tokenValiditySeconds(2419200).userDetailsService(userDetailsService);
        }

        /**
         * The firewall set here belongs to the single WebSecurity, so it applies to requests of
         * every chain, not only this one.
         */
        @Override
        public void configure(final WebSecurity web) throws Exception {
            web.httpFirewall(allowUrlEncodedSlashHttpFirewall());
        }

        /**
         * Accepts %2F-encoded slashes in request paths, which Spring's default StrictHttpFirewall
         * would reject.
         */
        @Bean
        public HttpFirewall allowUrlEncodedSlashHttpFirewall() {
            final DefaultHttpFirewall firewall = new DefaultHttpFirewall();
            firewall.setAllowUrlEncodedSlash(true);
            return firewall;
        }

        /**
         * Same provider order as the services chain: LDAP first, then database passwords.
         */
        @Override
        protected void configure(final AuthenticationManagerBuilder auth) throws Exception {
            auth.authenticationProvider(branoviaLdapAuthenticationProvider())
                    .authenticationProvider(passwordAuthenticationProvider());
        }

    }

    /**
     * Database login: loads the user through userDetailsService and checks the password with the
     * delegating encoder, so both bcrypt and prefix-less SHA-1 hashes are accepted.
     */
    @Bean("passwordAuthenticationProvider")
    public AuthenticationProvider passwordAuthenticationProvider() {
        final DaoAuthenticationProvider authenticationProvider = new DaoAuthenticationProvider();
        authenticationProvider.setUserDetailsService(userDetailsService);
        authenticationProvider.setPasswordEncoder(passwordEncoder());
        return authenticationProvider;
    }

    /**
     * The services and web-layer chains register this provider ahead of the password provider.
     */
    @Bean("branoviaLdapAuthenticationProvider")
    public AuthenticationProvider branoviaLdapAuthenticationProvider() {
        return new LdapAuthenticationProviderImpl();
    }

    /**
     * The random 20-character key is made once at startup and nonces are signed with it. A nonce
     * issued before a restart therefore fails the filter's signature check, and the client
     * receives a new challenge.
     */
    @Bean
    DigestAuthenticationEntryPoint digestEntryPoint() {
        final DigestAuthenticationEntryPoint bauth = new DigestAuthenticationEntryPoint();
        bauth.setRealmName("Branovia REST API");
        // random nonce key, shared by the entry point and the digest filter
        bauth.setKey(secureStringProvider().nextString(20));
        return bauth;
    }

    /**
     * Source of the random digest key.
     */
    @Bean
    SecureRandomStringProvider secureStringProvider() {
        return new SecureRandomStringProvider();
    }

    /**
     * Used by the install, upload and REST chains. It takes the entry point's key to validate
     * nonces and challenges again through the entry point on failure. With the filter's default
     * settings, each user's password from restUserDetailsService is read as plain text to
     * recompute the digest.
     */
    @Bean
    public DigestAuthenticationFilter digestRestAuthenticationFilter() {
        final DigestAuthenticationFilter digestAuthenticationFilter = new DigestAuthenticationFilter();
        digestAuthenticationFilter.setUserDetailsService(restUserDetailsService);
        digestAuthenticationFilter.setAuthenticationEntryPoint(digestEntryPoint());
        return digestAuthenticationFilter;
    }

    /**
     * Every origin pattern, method and header is allowed for all paths. With allowCredentials
     * false, responses carry no Access-Control-Allow-Credentials header. This takes effect only in
     * chains that call cors(): the web layer and the OAuth2 chain.
     */
    @Bean
    CorsConfigurationSource corsConfigurationSource() {
        final CorsConfiguration configuration = new CorsConfiguration();
        configuration.setAllowedOriginPatterns(Collections.singletonList("*"));
        configuration.setAllowedMethods(Collections.singletonList("*"));
        configuration.setAllowedHeaders(Collections.singletonList("*"));
        configuration.setAllowCredentials(false);
        final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/**", configuration);
        return source;
    }

    @Configuration
    @Order(-4)
    @ConditionalOnExpression(value = "!T(org.springframework.util.StringUtils).isEmpty('${spring.security.oauth2.client.registration.azure.client-id:}') and "
            + "!T(org.springframework.util.StringUtils).isEmpty('${spring.security.oauth2.client.registration.azure.client-secret:}') and "
            + "!T(org.springframework.util.StringUtils).isEmpty('${azure.activedirectory.tenant-id:}') and "
            + "!T(org.springframework.util.StringUtils).isEmpty('${spring.security.oauth2.client.registration.azure.redirect-uri:}')")
    public class SecurityConfig extends WebSecurityConfigurerAdapter {

        @Autowired
        private AADAuthenticationProperties aadAuthProps;
        @Autowired
        private ServiceEndpointsProperties serviceEndpointsProps;
        @Autowired
        private NewUserService userService;

        @Override
        protected void configure(final HttpSecurity http) throws Exception {
            // oauth2Login and the custom filter both get this pattern, and it also matches the
            // redirection endpoint, so callbacks to /oauth2/code/{id} are processed by this chain.
            final String loginProcessingUrl = "/oauth2/code/*";
            http
                    .cors()
                    .and()
                    .csrf().disable()
                    .antMatcher("/oauth2/**")
                    .authorizeRequests()
                    .antMatchers("/oauth2/login").permitAll()
                    .antMatchers("/oauth2/authorization/**").authenticated()
                    .and()
                    .oauth2Login()
                    .loginProcessingUrl(loginProcessingUrl)
                    .redirectionEndpoint().baseUri("/oauth2/code/*")
                    .and()
                    .loginPage("/oauth2/login")
                    .successHandler(authSuccessHandler())
                    .failureHandler(authFailureHandler())
                    .userInfoEndpoint()
                    .oidcUserService(customADOAuth2UserService());

            // Reuses a repository already shared on HttpSecurity. Otherwise it is fetched from the
            // context, where getBean fails if none exists, then shared so later lookups get the
            // same instance.
            ClientRegistrationRepository clientRegistrationRepository = http.getSharedObject(ClientRegistrationRepository.class);

            if (clientRegistrationRepository == null) {
                clientRegistrationRepository =
                        http.getSharedObject(ApplicationContext.class).getBean(ClientRegistrationRepository.class);

                http.setSharedObject(ClientRegistrationRepository.class, clientRegistrationRepository);
            }

            // Same lookup for the authorized-client repository, searching ancestor contexts too,
            // but tolerant of absence. No bean leaves it null, one bean is used, and two or more
            // raise NoUniqueBeanDefinitionException naming them, e.g. "found 2: a, b".
            OAuth2AuthorizedClientRepository oAuth2AuthorizedClientRepository = http.getSharedObject(OAuth2AuthorizedClientRepository.class);

            if (oAuth2AuthorizedClientRepository == null) {
                final Map<String, OAuth2AuthorizedClientRepository> authorizedClientRepositoryMap =
                        BeanFactoryUtils
                                .beansOfTypeIncludingAncestors(http.getSharedObject(ApplicationContext.class),
                                        OAuth2AuthorizedClientRepository.class);

                if (authorizedClientRepositoryMap.size() > 1) {
                    throw new NoUniqueBeanDefinitionException(OAuth2AuthorizedClientRepository.class,
                            authorizedClientRepositoryMap.size(),
                            "Expected single matching bean of type '" + OAuth2AuthorizedClientRepository.class.getName()
                                    + "' but found " + authorizedClientRepositoryMap.size() + ": "
                                    + StringUtils.collectionToCommaDelimitedString(authorizedClientRepositoryMap.keySet()));
                }

                oAuth2AuthorizedClientRepository = !authorizedClientRepositoryMap.isEmpty() ? authorizedClientRepositoryMap.values().iterator().next() : null;

                http.setSharedObject(OAuth2AuthorizedClientRepository.class, oAuth2AuthorizedClientRepository);
            }

            // The custom filter gets both repositories, the processing URL, this HttpSecurity, the
            // user service and the shared handlers. It sits ahead of Spring's
            // OAuth2LoginAuthenticationFilter, so it sees callback requests first.
            final CustomOAuth2LoginAuthenticationFilter customFilter = new CustomOAuth2LoginAuthenticationFilter(
                    clientRegistrationRepository, oAuth2AuthorizedClientRepository, loginProcessingUrl, http,
                    userService
            );

            customFilter.setAuthenticationSuccessHandler(
                    authSuccessHandler()
            );
            customFilter.setAuthenticationFailureHandler(
                    authFailureHandler()
            );

            http.addFilterBefore(customFilter, OAuth2LoginAuthenticationFilter.class);
        }

        /**
         * Overrides the adapter method: this chain's manager has only the database provider, with
         * no LDAP.
         */
        protected void configure(final AuthenticationManagerBuilder auth) throws Exception {
            auth.authenticationProvider(passwordAuthenticationProvider());
        }

        /**
         * Loads OIDC users for oauth2Login from the Azure AD and endpoint settings injected above.
         */
        @Bean
        protected OAuth2UserService<OidcUserRequest, OidcUser> customADOAuth2UserService() {
            return new CustomADOAuth2UserService(aadAuthProps, serviceEndpointsProps);
        }
    }
}
