package com.branovia.config;

import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

/**
 * The host page is the welcome file: the context root ("/", where a login returns a user who
 * asked for it) shows index.html, as a web.xml welcome-file-list would.
 */
@Component
public class WelcomeFileConfig implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

    @Override
    public void customize(TomcatServletWebServerFactory factory) {
        // Added to the context, so a request for the context root is answered with index.html.
        factory.addContextCustomizers(context -> context.addWelcomeFile("index.html"));
    }
}
