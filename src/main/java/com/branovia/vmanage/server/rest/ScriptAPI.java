/*
 * Accepts script-run requests on POST /script/send and turns each one into an activity for a
 * command on a set of machines. Each requested machine becomes a MachineId whose form depends on
 * whether a center was given, and the whole list goes to ActivityService in one call. The handlers
 * below log the exception and set only the status code.
 */
package com.branovia.vmanage.server.rest;

import com.google.common.base.Strings;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.vmanage.server.service.ScriptNotFoundExeption;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/script")
public class ScriptAPI {

    private static Logger log = LoggerFactory.getLogger(ScriptAPI.class);

    @Autowired
    private ActivityService activityService;

    @RequestMapping(method = RequestMethod.POST, value = "/send")
    @ResponseStatus(HttpStatus.OK)
    public void send(@RequestBody SendScriptCommand sendCommand) throws ScriptNotFoundExeption, PermissionException {

        // With no machine list nothing is created, yet the response is still 200. An empty list
        // still reaches createActivity, with no ids.
        if (sendCommand.getMachines() != null) {
            List<MachineId> machineIds = new ArrayList<MachineId>();

            for (Machine machine : sendCommand.getMachines()) {
                // A null or empty center puts the uuid in the third slot and leaves the first two
                // null; otherwise the uuid goes first and the center second.
                if (Strings.isNullOrEmpty(machine.getCenter())) {
                    machineIds.add(MachineId.create(null, null, machine.getUuid()));
                } else {
                    machineIds.add(MachineId.create(machine.getUuid(), machine.getCenter(), null));
                }
            }

            activityService.createActivity(sendCommand.getCommandId(), machineIds);
        }
    }

    /**
     * Declared for Exception, this handler takes anything that no narrower handler matches. Spring
     * picks the handler for the closest exception type, so parse errors get 400 and missing
     * scripts get 404 rather than 500.
     */
    @ExceptionHandler
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public void handleException(Exception ex) {
        log.error("Exception occured during request processing", ex);
    }

    @ExceptionHandler(JsonParseException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public void handleException(JsonParseException ex) {
        log.error("Incorrent request data", ex);
    }

    @ExceptionHandler(ScriptNotFoundExeption.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public void handleScriptNotFoundException(ScriptNotFoundExeption e) {
        log.error("Required script not found", e);
    }

}
