/*
 * Serves the library screen's GWT RPC calls for backends: paged search, plugin configuration
 * forms, create, update and delete, and endpoint-server suggestions. A search request is turned
 * into a JSON query by pageQueryUtil and run through backendService, and each Backend is flattened
 * into a CBackend for the client. Plugin argument definitions are parsed from JSON by the shared
 * ObjectMapper into CustomConfig, and each Variable becomes a CVariable. For an existing backend,
 * its stored arguments are read back through secureStringService and filled in as the values.
 * IllegalArgumentException from the backend service is rethrown as GwtServerException so its
 * message reaches the client, while JSON failures are only logged.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.services.BackendPluginService;
import com.branovia.core.backends.services.BackendService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.exceptions.GwtServerException;
import com.branovia.packaging.CustomConfig;
import com.branovia.packaging.Variable;
import com.branovia.packaging.VariableType;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.vmanage.server.client.model.CCustomConfig;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.client.model.commons.CVariable;
import com.branovia.vmanage.server.client.model.commons.ItemSuggestion;
import com.branovia.vmanage.server.client.model.modules.library.CBackend;
import com.branovia.vmanage.server.client.model.queryengine.PageQueryUtil;
import com.branovia.vmanage.server.client.modules.library.service.LibraryGwtService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class LibraryGwtServiceImpl extends RemoteServiceServlet implements LibraryGwtService {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired private BackendService backendService;
    @Autowired private BackendPluginService backendPluginService;
    @Autowired private EndpointServerService endpointServerService;

    @Autowired
    private PageQueryUtil pageQueryUtil;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public PageResult<CBackend> getBackends(PageQuery<CBackend> request)
            throws ServersideWrapperException, GwtServerException {
        try {
            // An IllegalArgumentException from either the query translation or the search itself
            // is caught below and becomes a GwtServerException.
            SearchResult<Backend> searchResult = backendService.search(pageQueryUtil.toJsonQuery(request));
            // The request id is echoed back so the client can match this result to the query it
            // sent.
            return toPageResult(request.getRequestQueryId(),searchResult);
        } catch (IllegalArgumentException e) {
            throw new GwtServerException(e.getMessage());
        }
    }

    private PageResult<CBackend> toPageResult(long requestId,SearchResult<Backend> searchResult) {
        PageResult<CBackend> pageResult = new PageResult<CBackend>();
        pageResult.setRequestQueryId(requestId);
        // The total is the whole match count, not the page size. It is narrowed from long to int,
        // so counts above Integer.MAX_VALUE do not survive the cast.
        pageResult.setTotalCount((int) searchResult.getTotalResults());
        List<CBackend> vos = new ArrayList<CBackend>();
        for (Backend backend : searchResult.getResults()) {
            vos.add(convert(backend));
        }
        pageResult.setEntries(vos);
        return pageResult;
    }

    /**
     * getPlugin(), getEndpointServer() and getCreatedBy() are all dereferenced without a null
     * check, so each must be set on any backend passed in.
     */
    private CBackend convert(Backend backend) {
        CBackend cBackend = new CBackend();
        cBackend.setId(backend.getId());
        cBackend.setName(backend.getName());
        cBackend.setToolName(backend.getPlugin().getDescriptor().getTool());
        cBackend.setToolByteCode(getToolImageByteArray(backend.getPlugin().getImage()));
        cBackend.setLastDiscoveryRunDate(backend.getDiscoveryDate());
        List<String> ips = backend.getEndpointServer().getIps();
        String displayValue;
        if(CollectionUtils.isNotEmpty(ips)){
            displayValue = String.format("%s (%s)", backend.getEndpointServer().getName(), ips);
        }else{
            displayValue = backend.getEndpointServer().getName();
        }
        cBackend.setEndpointServerDisplayValue(displayValue);
        cBackend.setEndpointServerId(backend.getEndpointServer().getId());
        cBackend.setCreatedBy(backend.getCreatedBy().getUsername());
        cBackend.setPluginId(backend.getPlugin().getId());
        cBackend.setPluginName(backend.getPlugin().getName());
        return cBackend;
    }

    /**
     * Builds a data URI that can serve directly as an image source: the plugin image bytes are
     * Base64-encoded and prefixed with a JPEG media type. For example, bytes {1,2,3} become
     * "data:image/jpg;base64,AQID".
     */
    private String getToolImageByteArray(byte[] image) {
        return "data:image/jpg;base64," + new String(Base64.encodeBase64(image));
    }

    /**
     * Returns an empty list when the plugin has no argument definition or its JSON cannot be
     * parsed. Otherwise it returns one CVariable per declared variable, in declaration order.
     */
    @Override
    public ArrayList<CVariable> getPluginConfiguration(Long pluginId) {
        ArrayList<CVariable> result = new ArrayList<CVariable>();
        String arguments = backendPluginService.readArgumentsDefinitionById(pluginId);
        if (arguments != null) {
            CustomConfig config = null;
            try {
                config = objectMapper.readValue(arguments, CustomConfig.class);
            } catch (JsonParseException | JsonMappingException e) {
                log.error("Error while processing plugin arguments", e);
            } catch (IOException e) {
                log.error("IOException while processing plugin arguments", e);
            }
            if (config != null) {
                for (Variable configVariable : config.getVariables()) {
                    CVariable variable = new CVariable();
                    variable.setId(configVariable.getId());
                    // A missing default becomes an empty string here, whereas the with-values
                    // variant below passes null through.
                    variable.setDefaultValue(Strings.nullToEmpty(configVariable.getDefaultValue()));
                    variable.setTitle(configVariable.getTitle());
                    variable.setHelp(configVariable.getHelp());
                    variable.setRequired(configVariable.getRequired());
                    // Uses convert(VariableType) below; a null or unlisted type leaves the client
                    // type null.
                    variable.setType(convert(configVariable.getType()));
                    result.add(variable);
                }
            }
        }
        return result;
    }

    @Override
    public ArrayList<CVariable> getPluginConfigurationWIthValues(Long backendId) {
        ArrayList<CVariable> result = new ArrayList<CVariable>();
        Backend backend = backendService.readById(backendId);
        String arguments = backendPluginService.readArgumentsDefinitionById(backend.getPlugin().getId());
        if (arguments != null) {
            CustomConfig config = null;
            Map<String, String> valuesMap = null;
            try {
                config = objectMapper.readValue(arguments, CustomConfig.class);
                // The stored arguments go through secureStringService.read before being parsed as
                // a JSON object that maps variable id to value.
                if(backend.getArguments()!=null)
                    valuesMap = objectMapper.readValue(secureStringService.read(backend.getArguments()), new TypeReference<Map<String, String>>() {});
            } catch (JsonParseException | JsonMappingException e) {
                log.error("Error while processing plugin arguments", e);
            } catch (IOException e) {
                log.error("IOException while processing plugin arguments", e);
            }
            // Both parts are required. A backend with no stored arguments, or with either JSON
            // unparseable, yields an empty list rather than the bare definitions.
            if (config != null && valuesMap != null) {
                for (Variable configVariable : config.getVariables()) {
                    CVariable variable = new CVariable();
                    String varId = configVariable.getId();
                    String value = valuesMap.get(varId);
                    variable.setId(varId);
                    variable.setDefaultValue(value);
                    variable.setTitle(configVariable.getTitle());
                    variable.setHelp(configVariable.getHelp());
                    variable.setRequired(configVariable.getRequired());
                    variable.setType(convert(configVariable.getType()));
                    result.add(variable);
                }
            }
        }
        return result;
    }

    /**
     * Maps the packaging enum to the client enum constant of the same name, case by case; null
     * input, or any constant not listed, returns null.
     */
    private CCustomConfig.CVariableType convert(VariableType type) {
        if(type !=null) {
            switch (type){
                case IP_ADDRESS:
                    return CCustomConfig.CVariableType.IP_ADDRESS;
                case NUMBER:
                    return CCustomConfig.CVariableType.NUMBER;
                case PASSWORD:
                    return CCustomConfig.CVariableType.PASSWORD;
                case ENCRYPTED_PASSWORD:
                    return CCustomConfig.CVariableType.ENCRYPTED_PASSWORD;
                case STRING:
                    return CCustomConfig.CVariableType.STRING;
                case TEXT:
                    return CCustomConfig.CVariableType.TEXT;
                case ARRAY_TEXT:
                    return CCustomConfig.CVariableType.ARRAY_TEXT;
            }
        }
        return null;
    }


    /**
     * A null backendId creates a new backend; otherwise the existing one is updated with the given
     * name, plugin, endpoint server and configuration.
     */
    @Override
    public void createOrEditBackend(Long backendId,
                                    String name,
                                    Long pluginId,
                                    Long endpointServerId,
                                    HashMap<String, String> configuration) throws GwtServerException{

            // Serialized before the try, so only backendService's IllegalArgumentException is
            // translated. If serialization fails, the null JSON is still passed on to create or
            // update.
            String jsonConfiguration = convertMapToJson(configuration);
        try{
            if (backendId != null) {
                backendService.update(backendId,name, pluginId, endpointServerId, jsonConfiguration);
            } else {
                backendService.create(name, pluginId, endpointServerId, jsonConfiguration);
            }
        } catch(IllegalArgumentException ex){
            throw new GwtServerException(ex.getMessage());
        }

    }

    /**
     * Returns the JSON text of the map, for example {"host":"a"} for a single entry. It returns
     * null after logging if Jackson fails, and a null map serializes to the text "null".
     */
    private String convertMapToJson(HashMap<String, String> configuration) {
        String jsonConfiguration = null;
        try{
            jsonConfiguration =  objectMapper.writeValueAsString(configuration);
        } catch (JsonParseException | JsonMappingException e) {
            log.error("Error creating backend, json exception while processing backend configuration", e);
        } catch (IOException e) {
            log.error("Error creating backend, IOException while processing backend configuration", e);
        }
        return jsonConfiguration;
    }

    @Override
    public SuggestOracle.Response getSuggestions(SuggestOracle.Request req) {
        SuggestOracle.Response resp = new SuggestOracle.Response();
        int limit = req.getLimit();
        String query = req.getQuery();
        SearchResult<EndpointServer> result = endpointServerService.searchByValue(query, limit, new String[]{"name", "hostname", "dnsname", "ip"});
        List<EndpointServer> results = result.getResults();
        // The limit only sets the initial capacity here; the number of suggestions is whatever the
        // search returned.
        List<SuggestOracle.Suggestion> suggestions = new ArrayList<SuggestOracle.Suggestion>(limit);
        for (EndpointServer endpointServer : results) {
            suggestions.add(new ItemSuggestion(endpointServer.getId(), createDisplayResult(endpointServer)));
        }
        resp.setSuggestions(suggestions);
        return resp;
    }

    private String createDisplayResult(EndpointServer endpointServer) {
        String result = endpointServer.getName();
        List<String> ips = endpointServer.getIps();
        if(CollectionUtils.isNotEmpty(ips)){
            result +=" ("+ips.toString().replace("[", "").replace("]","")+")";
        }
        return result;
    }

    @Override
    public void removeBackend(Long id) {
        // Unlike create and update, no exception translation happens here, so failures from delete
        // propagate as thrown.
        backendService.delete(id);
    }
}
