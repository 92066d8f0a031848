/*
 * Takes a CSV upload posted to /fileUpload/tags, reads it as UTF-8 and hands it to
 * TagService.importTags. On success it sends the ids of the returned servers in one CHANGED
 * refresh event to ModelChangeInformer. Success or failure, the response is a single HTML-escaped
 * text instead of an error status. An IOException from opening the upload or writing the response
 * is not caught here.
 */
package com.branovia.core.tags.controllers;

import com.branovia.core.localization.services.Messages;
import com.branovia.core.tags.services.TagService;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.RefreshEventDetails.RefreshDetailsEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * The tag import of the servers' tag form: a CSV file posted as the part "file" (see
 * TagService.importTags). The form reads the answer as text: "OK", or why the import failed.
 */
@Controller
public class TagsImportController {

    private static final Logger log = LoggerFactory.getLogger(TagsImportController.class);

    @Autowired
    private TagService tagService;

    @Autowired
    private ModelChangeInformer modelChangeInformer;

    @RequestMapping(value = "/fileUpload/tags", method = RequestMethod.POST)
    public void importTags(@RequestParam("file") MultipartFile file, HttpServletResponse response) throws IOException {
        String answer;
        try (Reader reader = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8)) {
            List<EndpointServer> servers = tagService.importTags(reader);
            long[] ids = servers.stream().mapToLong(EndpointServer::getId).toArray();
            modelChangeInformer.modelChanged(new EndpointServerRefreshDetailsEvent(RefreshDetailsEventType.CHANGED, ids));
            answer = Messages.message("gwtrpc_ok");
        } catch (IllegalArgumentException e) {
            // The exception's own message becomes the answer, so the user sees the import's reason
            // text directly.
            answer = e.getMessage();
        } catch (AccessDeniedException e) {
            answer = Messages.message("gwtrpc_access_denied_error");
        } catch (RuntimeException e) {
            log.error("The tag import of {} failed", file.getOriginalFilename(), e);
            answer = Messages.message("service_internal_server_error");
        }
        response.setContentType("text/html;charset=UTF-8");
        // Escaped because the answer is sent as HTML and an exception message may repeat text
        // taken from the uploaded file.
        response.getWriter().print(StringEscapeUtils.escapeHtml4(answer));
        response.flushBuffer();
    }
}
