/*
 * GWT RPC endpoint, registered as a Spring controller, that maps account policy rules between
 * client DTOs (CAccountRule) and AccountPolicyRule entities and leaves storage to
 * AccountPolicyRuleService. Each mutating call (create or update, priority up or down, delete) is
 * followed by a POLICY_ACCOUNT_RULES model-change event; read raises none. Converting back to DTOs
 * reduces each platform's Credentials to its account name and the saved filter to its name.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.branovia.management.policies.accounts.rules.services.AccountPolicyRuleService;
import com.branovia.model.AccountPolicyRule;
import com.branovia.model.Credentials;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.client.model.CAccountRule;
import com.branovia.vmanage.server.client.modules.policy.service.AccountRuleGwtService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class AccountRuleGwtServiceImpl extends RemoteServiceServlet implements AccountRuleGwtService {

    @Autowired
    private AccountPolicyRuleService service;

    @Autowired
    private ModelChangeInformer modelChangeInformer;

    @Override
    public CAccountRule createOrUpdate(CAccountRule ruleDto) {
        AccountPolicyRule ruleEntity;
        // A null id means a new rule; any other id selects the rule to update. Both branches pass
        // the seven account names and the comment in the same order.
        if (ruleDto.getId() == null) {
            ruleEntity = service.create(
                    ruleDto.getSmartGroupName(),
                    ruleDto.getLinuxAccountName(),
                    ruleDto.getWindowsAccountName(),
                    ruleDto.getAwsWindowsAdminAccountName(),
                    ruleDto.getSolarisAccountName(),
                    ruleDto.getAixAccountName(),
                    ruleDto.getMacAccountName(),
                    ruleDto.getComment()
            );
        } else {
            ruleEntity = service.update(ruleDto.getId(),
                    ruleDto.getSmartGroupName(),
                    ruleDto.getLinuxAccountName(),
                    ruleDto.getWindowsAccountName(),
                    ruleDto.getAwsWindowsAdminAccountName(),
                    ruleDto.getSolarisAccountName(),
                    ruleDto.getAixAccountName(),
                    ruleDto.getMacAccountName(),
                    ruleDto.getComment()
            );
        }
        // Runs only after the service call returns, so an exception from create or update skips
        // the event.
        informChangedModel();

        // The DTO is rebuilt from the stored entity, so the client gets the values the server
        // holds, including modify user and date.
        return toDto(ruleEntity);
    }

    @Override
    public List<CAccountRule> read() {
        return toDto(service.readAll());
    }

    @Override
    public void updatePriorityUp(Long ruleId) {
        service.updatePriorityUp(ruleId);
        informChangedModel();
    }

    @Override
    public void updatePriorityDown(Long ruleId) {
        service.updatePriorityDown(ruleId);
        informChangedModel();
    }

    @Override
    public void delete(Long ruleId) {
        service.delete(ruleId);
        informChangedModel();
    }

    /**
     * Keeps input order; a null entity in the list becomes a null DTO entry.
     */
    private List<CAccountRule> toDto(List<AccountPolicyRule> entities) {
        List<CAccountRule> result = new ArrayList<>(entities.size());
        for(AccountPolicyRule entity : entities) {
            result.add(toDto(entity));
        }

        return result;
    }

    private CAccountRule toDto(AccountPolicyRule entity) {
        if (entity != null) {
            // getSavedFilter() and getModifyUser() are dereferenced directly, so both must be set
            // on the entity; credentials may be null.
            return new CAccountRule(entity.getId())
                    .setSmartGroupName(entity.getSavedFilter().getName())
                    .setLinuxAccountName(resolveAccountName(entity.getLinuxCredentials()))
                    .setWindowsAccountName(resolveAccountName(entity.getWindowsCredentials()))
                    .setAwsWindowsAdminAccountName(resolveAccountName(entity.getAwsWindowsAdminCredentials()))
                    .setSolarisAccountName(resolveAccountName(entity.getSolarisCredentials()))
                    .setAixAccountName(resolveAccountName(entity.getAixCredentials()))
                    .setMacAccountName(resolveAccountName(entity.getMacCredentials()))
                    .setModifyUser(entity.getModifyUser().getUsername())
                    .setModifyDate(entity.getModifyDate())
                    .setComment(entity.getComment());
        }

        return null;
    }

    /**
     * A platform with no credentials gets a null account name instead of an error.
     */
    private String resolveAccountName(Credentials credentials) {
        return credentials != null ? credentials.getAccountName() : null;
    }

    /**
     * Shared by every mutating method so the same refresh event follows each change.
     */
    private void informChangedModel() {
        modelChangeInformer.modelChanged(RefreshEventType.POLICY_ACCOUNT_RULES);
    }
}
