/*
 * Serves REST endpoints under /rest-api/credentials to list, create, read, update and delete
 * stored account credentials. Request bodies are parsed by getObjFromRequest into the REST
 * Credentials object. That object is converted to the model Credentials, with the password, SSH
 * key and passphrase passed through SecureStringService.secure, and is stored through
 * credentialsService. Responses are built by transformCreds, which copies only the URL, user and
 * account names, type, scope and active flag, so no secret is set on what is returned. Endpoints
 * for a single record resolve the path id through getCredsFromId first.
 */
package com.branovia.vmanage.server.rest;

import com.google.common.base.Strings;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AccountScope;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.service.CredentialsChangeHelper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/rest-api")
public class CredentialsRestService extends RESTCommons {

	/**
	 * Collection path used by the list and create endpoints.
	 */
	public static final String URL_CREDENTIALS = "/credentials";

	/**
	 * Path for a single record; the {credId} segment binds to the credId parameter of the delete,
	 * get and put endpoints.
	 */
	public static final String URL_SINGLE_CREDENTIALS = URL_CREDENTIALS + "/{credId}";

	@Autowired
	private SecureStringService secureStringService;

	@Autowired
	private CredentialsChangeHelper credentialsChangeHelper;

	@RequestMapping(value = URL_CREDENTIALS, method = RequestMethod.GET)
	public ResponseEntity<List<Credentials>> listCreds() {
		List<com.branovia.model.Credentials> creds = this.credentialsService.read();
		// When the service returns null, the client still gets an empty list with the list media
		// type rather than an error.
		if (creds == null)
			return returnWithType(Collections.emptyList(), "vnd.branovia.vmanager.CredentialsList+json");
		// transformCreds is static so it can be used as a method reference here; each stored
		// record becomes one REST object without secrets.
		List<Credentials> r = creds.stream().map(CredentialsRestService::transformCreds).collect(Collectors.toList());
		return returnWithType(r, "vnd.branovia.vmanager.CredentialsList+json");
	}

	/**
	 * Parses, validates, builds and secures the model, persists it, fires a settings event, then
	 * answers 201 with the new record and its URL.
	 */
	@RequestMapping(value = URL_CREDENTIALS, method = RequestMethod.POST)
	public ResponseEntity<Credentials> addCreds(HttpServletRequest request) throws RestApiException {

		Credentials newCreds = getObjFromRequest(request, Credentials.class);
		validateParams(newCreds);
		com.branovia.model.Credentials creds = new com.branovia.model.Credentials();
		creds.setUserName(newCreds.username);
		creds.setPassword(this.secureStringService.secure(newCreds.password));
		creds.setAccountName(newCreds.accountname);
		creds.setAccountType(CredentialsRestService.convertType(newCreds.type));
		// An omitted scope defaults to PERSONAL, which is why validateScope lets null through.
		if (newCreds.scope == null || newCreds.scope.equals(Credentials.Scope.PERSONAL))
			creds.setScope(AccountScope.PERSONAL);
		else if (newCreds.scope.equals(Credentials.Scope.PUBLIC))
			creds.setScope(AccountScope.PUBLIC);
		creds.setSshKey(this.secureStringService.secure(newCreds.sshKey));
		creds.setSshKeyPassphrase(this.secureStringService.secure(newCreds.sshKeyPassphrase));
		// An omitted active flag means the new credentials start active.
		creds.setActive(newCreds.active == null ? true : newCreds.active);
		// An IllegalArgumentException from the service is rethrown as
		// IllegalArgumentRestException, so the client receives a 400 with its message.
		try {
			creds = this.credentialsService.create(creds);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentRestException(e.getMessage());
		}
		// Fired only after create succeeds, so a rejected create raises no refresh event.
		this.eventGenerator.modelChanged(RefreshEventType.SETTINGS);
		// The response is built from the stored record returned by create, so its URL comes from
		// that record rather than from the request.
		Credentials restCred = transformCreds(creds);
		return returnWithTypeAndStatus(restCred, "vnd.branovia.vmanager.Credentials+json", HttpStatus.CREATED, restCred.getUrl());
	}

	/**
	 * Checks run in this order and the first failure is thrown, so a body that carries a URL is
	 * rejected before its secret or user name is looked at.
	 */
	private void validateParams(Credentials newCreds) throws BadRestRequestException {
		validateUrl(newCreds);
		validateSecret(newCreds);
		validateUsername(newCreds);
		validateType(newCreds);
		validateScope(newCreds.getScope());
	}

	private void validateUsername(Credentials newCreds) throws BadRestRequestException {
		if (Strings.isNullOrEmpty(newCreds.username))
			throw new IllegalArgumentRestException("User name must not be empty");
	}

	private void validateType(Credentials newCreds) throws BadRestRequestException {
		if (newCreds.type == null)
			throw new IllegalArgumentRestException("Type must not be empty");
	}

	private void validateScope(Credentials.Scope scope) throws IllegalArgumentRestException {
		// Null is accepted because addCreds turns a missing scope into PERSONAL.
		if (scope == null)
			return;
		if (scope.equals(Credentials.Scope.PERSONAL) && scope.equals(Credentials.Scope.PUBLIC))
			throw new IllegalArgumentRestException("Invalid scope was provided: " + scope);
	}

	/**
	 * WINDOWS needs a password. LINUX, SOLARIS and AIX need exactly one of a password or an SSH
	 * key. Blank means null, empty or whitespace only. For example, LINUX with only sshKey "k"
	 * passes, but LINUX with password "p" and sshKey "k" is rejected. Other types get no secret
	 * check here.
	 */
	private void validateSecret(Credentials newCreds) throws BadRestRequestException {
		if (StringUtils.isBlank(newCreds.password) && Credentials.Type.WINDOWS.equals(newCreds.type))
			throw new IllegalArgumentRestException("No password provided!");
		if (Credentials.Type.LINUX.equals(newCreds.type) || Credentials.Type.SOLARIS.equals(newCreds.type)
				|| Credentials.Type.AIX.equals(newCreds.type)) {
			if (StringUtils.isBlank(newCreds.password) && StringUtils.isBlank(newCreds.sshKey))
				throw new IllegalArgumentRestException("No password or ssh key provided!");
			if (StringUtils.isNotBlank(newCreds.password) && StringUtils.isNotBlank(newCreds.sshKey))
				throw new IllegalArgumentRestException(
						"Password and ssh key provided, only one of them is permitted!");
		}
	}

	/**
	 * A URL in the body marks a representation of an existing record, and POST only creates, so
	 * such a body is refused.
	 */
	private void validateUrl(Credentials newCreds) throws BadRestRequestException {
		if (newCreds.getUrl() != null)
			throw new IllegalArgumentRestException("An existing url was provided. perhaps you want to use a PUT request ?");
	}

	/**
	 * Builds the outgoing REST object. The URL comes from RestUrls, and type and scope are mapped
	 * through the converters below.
	 */
	protected static Credentials transformCreds(com.branovia.model.Credentials input) {
		Credentials restCred = new Credentials();
		restCred.setUrl(RestUrls.getCredentialsUrl(input));
		restCred.username = input.getUserName();
		restCred.accountname = input.getAccountName();
		restCred.type = CredentialsRestService.convertType(input.getAccountType());
		restCred.scope = CredentialsRestService.convertScope(input.getScope());
		restCred.active = input.isActive();
		return restCred;
	}

	/**
	 * Maps by matching constant. Any other AccountScope constant leaves the result null, and a
	 * null argument makes the switch throw NullPointerException.
	 */
	static Credentials.Scope convertScope(AccountScope accountScope) {
		Credentials.Scope result = null;
		switch (accountScope) {
		case PERSONAL:
			result = Credentials.Scope.PERSONAL;
			break;
		case PUBLIC:
			result = Credentials.Scope.PUBLIC;
			break;
		}
		return result;
	}

	/**
	 * Model-to-REST mapping between constants of the same name; constants not listed return null.
	 */
	static Credentials.Type convertType(PushAccountType accountType) {
		switch (accountType) {
		case LINUX:
			return Credentials.Type.LINUX;
		case WINDOWS:
			return Credentials.Type.WINDOWS;
		case AWS_WINDOWS_ADMIN:
			return Credentials.Type.AWS_WINDOWS_ADMIN;
		case SOLARIS:
			return Credentials.Type.SOLARIS;
		case AIX:
			return Credentials.Type.AIX;
		case MAC:
			return Credentials.Type.MAC;
		default:
			return null;
		}
	}

	/**
	 * REST-to-model mapping, the reverse of the overload above; a null type makes the switch throw
	 * NullPointerException, which is why validateType runs before addCreds calls this.
	 */
	static PushAccountType convertType(Credentials.Type accountType) {
		switch (accountType) {
		case LINUX:
			return PushAccountType.LINUX;
		case WINDOWS:
			return PushAccountType.WINDOWS;
		case AWS_WINDOWS_ADMIN:
			return PushAccountType.AWS_WINDOWS_ADMIN;
		case SOLARIS:
			return PushAccountType.SOLARIS;
		case AIX:
			return PushAccountType.AIX;
		case MAC:
			return PushAccountType.MAC;
		default:
			return null;
		}
	}

	@RequestMapping(value = URL_SINGLE_CREDENTIALS, method = RequestMethod.DELETE)
	public void deleteCreds(HttpServletResponse response, @PathVariable String credId) throws RestApiException {
		// The lookup runs first, so an unknown or non-numeric id ends in 404 before any delete is
		// tried.
		com.branovia.model.Credentials creds = getCredsFromId(credId);
		this.credentialsService.delete(creds.getId());
		// The handler returns void, so the 204 status is set directly on the servlet response.
		response.setStatus(HttpStatus.NO_CONTENT.value());
	}

	@RequestMapping(value = URL_SINGLE_CREDENTIALS, method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Credentials> getCreds(@PathVariable String credId) throws RestApiException {
		com.branovia.model.Credentials creds = getCredsFromId(credId);
		return returnWithType(CredentialsRestService.transformCreds(creds), "vnd.branovia.vmanager.Credentials+json");
	}

	/**
	 * A partial update in which only non-empty fields overwrite the stored record. Scope is never
	 * changed by this endpoint, and the reply is 204 with no body.
	 */
	@RequestMapping(value = URL_SINGLE_CREDENTIALS, method = RequestMethod.PUT)
	public ResponseEntity<Credentials> credOps(HttpServletRequest request,
			@PathVariable String credId) throws RestApiException {
		com.branovia.model.Credentials creds = getCredsFromId(credId);
		Credentials restCreds = getObjFromRequest(request, Credentials.class);
		if (!Strings.isNullOrEmpty(restCreds.username))
			creds.setUserName(restCreds.username);
		// A password takes priority: if both a password and an SSH key are sent, only the password
		// is stored. A passphrase is applied only together with a new SSH key.
		if (!Strings.isNullOrEmpty(restCreds.password))
			creds.setPassword(this.secureStringService.secure(restCreds.password));
		else if (!Strings.isNullOrEmpty(restCreds.sshKey)) {
			creds.setSshKey(this.secureStringService.secure(restCreds.sshKey));
			if (!Strings.isNullOrEmpty(restCreds.sshKeyPassphrase))
				creds.setSshKeyPassphrase(this.secureStringService.secure(restCreds.sshKeyPassphrase));
		}
		if (!Strings.isNullOrEmpty(restCreds.accountname))
			creds.setAccountName(restCreds.accountname);
		if (restCreds.type != null)
			creds.setAccountType(CredentialsRestService.convertType(restCreds.type));
		if (restCreds.active != null)
			creds.setActive(restCreds.active);
		this.credentialsService.update(creds);
		// Runs after the update is saved, so listeners see the stored values for this record id.
		this.credentialsChangeHelper.informOnCredentialsChange(creds.getId());
		return new ResponseEntity<Credentials>(HttpStatus.NO_CONTENT);
	}

	/**
	 * Both failure cases become 404 CredentialsNotFound. For example, "abc" fails Long.parseLong
	 * and gives the "bad id" message, while "42" with no stored record gives the plain message.
	 */
	protected com.branovia.model.Credentials getCredsFromId(String credId) throws RestApiException {
		try {
			com.branovia.model.Credentials creds = this.credentialsReaderService.readById(Long.parseLong(credId));
			if (creds == null)
				throw new NotFoundRestException(Error.ErrorCodes.CredentialsNotFound,
					"The credentials were not found");
			return creds;
		} catch (NumberFormatException e) {
			throw new NotFoundRestException(Error.ErrorCodes.CredentialsNotFound,
					"The credentials were not found - bad id");
		}
	}

}
