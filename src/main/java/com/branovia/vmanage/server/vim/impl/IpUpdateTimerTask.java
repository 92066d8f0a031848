/*
 * Timer task that keeps the stored IP list of one endpoint server in step with its VM. Each run,
 * as the system user, reads the endpoint server by core server id, finds its VM by instance UUID
 * through the vSphere client, and asks the VM helper for the preferred IPs. It then writes those
 * IPs back by the same id. A missing endpoint server or VM ends the run with no write, a vCenter
 * RemoteException switches to the fallback IP, and any RuntimeException is logged.
 */
package com.branovia.vmanage.server.vim.impl;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.event.AsyncContext;
import com.branovia.model.EndpointServer;
import com.branovia.worker.drivers.vsphere.client.VSphereClient;
import com.branovia.worker.drivers.vsphere.client.impl.VmwareVirtualMachineUtil;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IpUpdateTimerTask extends TimerTask
{
    private Logger logger = LoggerFactory.getLogger(getClass());

    private VSphereClient vSphereClient;

    private String coreServerId;

    private EndpointServerService endpointServerService;

    private VmwareVirtualMachineUtil vmwareVirtualMachineUtil;

    private AsyncContext asyncContext;

    /**
     * Used as the sole IP when vCenter raises a RemoteException; a blank value means there is no
     * fallback and the run ends without writing.
     */
    private String fallbackIp;

    public IpUpdateTimerTask(VSphereClient vSphereClient, String coreServerId, String fallbackIp)
    {
        setCoreServerId(coreServerId);
        setVSphereClient(vSphereClient);
        setFallbackIp(fallbackIp);

        // Collaborators are looked up once here from the SpringBeanContainer singleton, not
        // injected, and every run reuses them.
        SpringBeanContainer beanContainer = SpringBeanContainer.getInstance();

        asyncContext = beanContainer.getAsyncContext();
        endpointServerService = beanContainer.getEndpointServerService();
        vmwareVirtualMachineUtil = beanContainer.getVirtualMachineHelper();
    }


    @Override
    public void run()
    {
        // The whole run executes through asyncContext as the system user, and the read and the
        // update both use the NotSecured service methods.
        asyncContext.runAsSystemUser(() ->
        {
            EndpointServer endpointServer = null;


            try
            {
                // Must come first, since the VM is found by this record's instance UUID; a missing
                // record ends this run without touching stored data.
                endpointServer = endpointServerService.readByCoreServerIdNotSecured(coreServerId);

                if (null == endpointServer)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Couldn't find endpoint server by core-server-id {} - IP update will be skipped", coreServerId);
                    }

                    return;
                }

                // Starts empty and reaches the update only after being replaced by the preferred
                // IPs or the fallback.
                List<String> ips = Collections.emptyList();

                try
                {
                    VirtualMachine virtualMachine = vSphereClient.findVmByUuid(endpointServer.getInstanceUuid(), true);

                    if (null == virtualMachine)
                    {
                        logger.warn("Cannot find VM by UUID '{}', IP update will be skipped", endpointServer.getInstanceUuid());

                        return;
                    }

                    // The returned list is stored as is, so an empty list replaces whatever IPs
                    // were stored before.
                    ips = vmwareVirtualMachineUtil.getPreferredIps(virtualMachine);
                }
                catch (RemoteException e)
                {
                    // When vCenter cannot be reached, the fallback IP replaces the list. If the
                    // fallback is blank, the stored IPs are left unchanged, as for a VM not found.
                    logOnFallback();

                    if (StringUtils.isNotBlank(fallbackIp))
                    {
                        ips = Collections.singletonList(fallbackIp);
                    }
                    else
                    {
                        return;
                    }
                }

                // This runs with the preferred IPs (an empty list when vCenter reports none) or the
                // single fallback IP.
                endpointServerService.updateIpsByCoreServerIdNotSecured(coreServerId, ips);
            }
            catch (RuntimeException ex)
            {
                // Catching RuntimeException keeps an unexpected failure inside the lambda. The
                // message shows endpointServer as null if the lookup itself threw.
                if (logger.isWarnEnabled())
                {
                    logger.warn("Failed to execute IP update task on " + endpointServer + " due to an unexpected exception", ex);
                }
            }

        });

    }


    /**
     * Warns on every vCenter failure, and adds a debug line only when a non-blank fallback IP will
     * actually be applied.
     */
    private void logOnFallback()
    {
        if (logger.isWarnEnabled())
        {
            logger.warn("Couldn't update multiple IPs since failed to connect to vCenter " + vSphereClient);
        }

        if (StringUtils.isNotBlank(fallbackIp) && logger.isDebugEnabled())
        {
            logger.debug("Fallback IP " + fallbackIp + " will be used");
        }
    }


    private void setVSphereClient(VSphereClient vSphereClient)
    {
        this.vSphereClient = vSphereClient;
    }


    private void setCoreServerId(String coreServerId)
    {
        this.coreServerId = coreServerId;
    }

    private void setFallbackIp(String fallbackIp)
    {
        this.fallbackIp = fallbackIp;
    }

}
