/*
 * Part of the vCenter stand-in (see VCenterStandIn): the inventory it answers about, read from its
 * inventory file (JSON). The file names the account that may log in and lists the ESX hosts (each
 * in a datacenter, and in a cluster or standing alone) and the virtual machines (each on a host).
 * From these the stand-in builds the managed objects a vCenter has: the root folder, the
 * datacenters with their vm and host folders, the clusters or standalone compute resources, the
 * hosts and the virtual machines, with the properties the vim25 API gives them.
 */
package com.branovia.management.discovery.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim25.ArrayOfGuestNicInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfString;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ToolsConfigInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.VirtualVmxnet3;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds, from the parsed JSON, a flat map of managed objects keyed by type and value, each
 * holding its vim25 properties, and serves the lookups, property paths and one-step traversals the
 * property collector in VCenterStandIn makes. Objects link to one another only through references
 * stored in their properties.
 */
final class VCenterInventory {

    static final ManagedObjectReference ROOT_FOLDER = mor("Folder", "group-d1");

    /** The supertype of each managed object type the inventory has. */
    private static final Map<String, String> SUPERTYPES = Map.of(
            "ClusterComputeResource", "ComputeResource",
            "ComputeResource", "ManagedEntity",
            "Folder", "ManagedEntity",
            "Datacenter", "ManagedEntity",
            "HostSystem", "ManagedEntity",
            "VirtualMachine", "ManagedEntity");

    /**
     * A managed object: its reference and its properties by name.
     */
    static final class ManagedObject {
        final ManagedObjectReference mor;
        final Map<String, Object> properties = new LinkedHashMap<>();

        ManagedObject(ManagedObjectReference mor) {
            this.mor = mor;
        }

        String key() {
            return VCenterInventory.key(mor);
        }
    }

    private final String userName;
    private final String password;
    private final Map<String, ManagedObject> objects = new LinkedHashMap<>();

    private VCenterInventory(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    static VCenterInventory read(Path file) throws IOException {
        JsonNode root = new ObjectMapper().readTree(file.toFile());
        VCenterInventory inventory = new VCenterInventory(root.path("userName").asText(), root.path("password").asText());
        inventory.build(root);
        return inventory;
    }

    boolean accepts(String user, String pass) {
        return userName.equals(user) && password.equals(pass);
    }

    ManagedObject get(ManagedObjectReference mor) {
        return mor == null ? null : objects.get(key(mor));
    }

    Iterable<ManagedObject> all() {
        return objects.values();
    }

    /**
     * ManagedEntity has no supertype in this table, so a spec naming ExtensibleManagedObject
     * matches nothing here, though in vim25 every managed entity is one; only ManagedObject
     * matches every type.
     */
    static boolean isA(String type, String wanted) {
        for (String current = type; current != null; current = SUPERTYPES.get(current)) {
            if (current.equals(wanted)) {
                return true;
            }
        }
        return "ManagedObject".equals(wanted);
    }

    /**
     * The value at the property path ("name", "config.instanceUuid" ...), or null when unset.
     */
    static Object valueAt(ManagedObject object, String path) {
        String[] parts = path.split("\\.");
        Object value = object.properties.get(parts[0]);
        for (int i = 1; i < parts.length && value != null; i++) {
            try {
                Field field = value.getClass().getField(parts[i]);
                value = field.get(value);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // An unknown property path is treated as unset and silently left out of results,
                // whereas a vCenter refuses it with an InvalidProperty fault.
                return null;
            }
        }
        return value;
    }

    /**
     * The value as a vCenter reports a property: arrays wrapped in their ArrayOf type.
     */
    static Object reported(Object value) {
        if (value instanceof ManagedObjectReference[]) {
            ArrayOfManagedObjectReference array = new ArrayOfManagedObjectReference();
            array.setManagedObjectReference((ManagedObjectReference[]) value);
            return array;
        } else if (value instanceof String[]) {
            ArrayOfString array = new ArrayOfString();
            array.setString((String[]) value);
            return array;
        } else if (value instanceof GuestNicInfo[]) {
            ArrayOfGuestNicInfo array = new ArrayOfGuestNicInfo();
            array.setGuestNicInfo((GuestNicInfo[]) value);
            return array;
        }
        return value;
    }

    /**
     * The objects a traversal from the object along the property reaches.
     */
    List<ManagedObject> follow(ManagedObject object, String path) {
        List<ManagedObject> reached = new ArrayList<>();
        Object value = valueAt(object, path);
        if (value instanceof ManagedObjectReference) {
            addIfKnown(reached, (ManagedObjectReference) value);
        } else if (value instanceof ManagedObjectReference[]) {
            for (ManagedObjectReference mor : (ManagedObjectReference[]) value) {
                addIfKnown(reached, mor);
            }
        }
        return reached;
    }

    private void addIfKnown(List<ManagedObject> reached, ManagedObjectReference mor) {
        ManagedObject target = get(mor);
        if (target != null) {
            reached.add(target);
        }
    }

    private void build(JsonNode root) {
        ManagedObject rootFolder = add(ROOT_FOLDER);
        rootFolder.properties.put("name", "Datacenters");
        rootFolder.properties.put("childType", new String[] {"Folder", "Datacenter"});
        Map<String, ManagedObject> datacenters = new LinkedHashMap<>();
        Map<String, ManagedObject> computeResources = new LinkedHashMap<>();
        Map<String, ManagedObject> hosts = new LinkedHashMap<>();

        for (JsonNode hostNode : root.path("hosts")) {
            String hostName = hostNode.path("name").asText();
            ManagedObject datacenter = datacenters.computeIfAbsent(hostNode.path("datacenter").asText("Datacenter"),
                    name -> addDatacenter(rootFolder, name));
            String clusterName = hostNode.path("cluster").asText(null);
            ManagedObject computeResource;
            if (clusterName != null) {
                computeResource = computeResources.computeIfAbsent(datacenter.mor.getVal() + "/" + clusterName,
                        key -> addComputeResource(datacenter, mor("ClusterComputeResource", "domain-c-" + clusterName), clusterName));
            } else {
                // Compute resources get no resourcePool, datastore or network properties, and the
                // inventory has no such objects, unlike a vCenter, so traversals along those paths
                // reach nothing.
                computeResource = addComputeResource(datacenter, mor("ComputeResource", "domain-s-" + hostName), hostName);
            }
            // Reference values are built from the names in the file (host-NAME, datacenter-NAME,
            // domain-c-NAME), where a vCenter assigns numbered ids of its own, so renaming a host
            // in the file makes it a different object with a new reference.
            ManagedObject host = add(mor("HostSystem", "host-" + hostName));
            host.properties.put("name", hostName);
            host.properties.put("parent", computeResource.mor);
            host.properties.put("vm", new ManagedObjectReference[0]);
            append(computeResource, "host", host.mor);
            hosts.put(hostName, host);
        }

        for (JsonNode vmNode : root.path("virtualMachines")) {
            ManagedObject host = hosts.get(vmNode.path("host").asText());
            // A machine whose host is not in the file is dropped from the inventory without any
            // error.
            if (host == null) {
                continue;
            }
            ManagedObject datacenter = datacenterOf(host);
            ManagedObject vm = add(mor("VirtualMachine", vmNode.path("id").asText("vm-" + vmNode.path("instanceUuid").asText())));
            vm.properties.put("name", vmNode.path("name").asText());
            vm.properties.put("parent", datacenter.properties.get("vmFolder"));
            vm.properties.put("config", config(vmNode));
            vm.properties.put("guest", guest(vmNode));
            vm.properties.put("runtime", runtime(vmNode, host.mor));
            append(get((ManagedObjectReference) datacenter.properties.get("vmFolder")), "childEntity", vm.mor);
            append(host, "vm", vm.mor);
        }
    }

    private ManagedObject addDatacenter(ManagedObject rootFolder, String name) {
        ManagedObject datacenter = add(mor("Datacenter", "datacenter-" + name));
        ManagedObject vmFolder = add(mor("Folder", "group-v-" + name));
        ManagedObject hostFolder = add(mor("Folder", "group-h-" + name));
        datacenter.properties.put("name", name);
        datacenter.properties.put("parent", rootFolder.mor);
        datacenter.properties.put("vmFolder", vmFolder.mor);
        datacenter.properties.put("hostFolder", hostFolder.mor);
        vmFolder.properties.put("name", "vm");
        vmFolder.properties.put("parent", datacenter.mor);
        vmFolder.properties.put("childType", new String[] {"Folder", "VirtualMachine", "VirtualApp"});
        vmFolder.properties.put("childEntity", new ManagedObjectReference[0]);
        hostFolder.properties.put("name", "host");
        hostFolder.properties.put("parent", datacenter.mor);
        hostFolder.properties.put("childType", new String[] {"Folder", "ComputeResource"});
        hostFolder.properties.put("childEntity", new ManagedObjectReference[0]);
        append(rootFolder, "childEntity", datacenter.mor);
        return datacenter;
    }

    private ManagedObject addComputeResource(ManagedObject datacenter, ManagedObjectReference mor, String name) {
        ManagedObject computeResource = add(mor);
        ManagedObject hostFolder = get((ManagedObjectReference) datacenter.properties.get("hostFolder"));
        computeResource.properties.put("name", name);
        computeResource.properties.put("parent", hostFolder.mor);
        computeResource.properties.put("host", new ManagedObjectReference[0]);
        append(hostFolder, "childEntity", computeResource.mor);
        return computeResource;
    }

    private ManagedObject datacenterOf(ManagedObject object) {
        ManagedObject current = object;
        while (current != null && !"Datacenter".equals(current.mor.getType())) {
            current = get((ManagedObjectReference) current.properties.get("parent"));
        }
        return current;
    }

    private static VirtualMachineConfigInfo config(JsonNode vm) {
        VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
        config.setName(vm.path("name").asText());
        config.setTemplate(vm.path("template").asBoolean(false));
        config.setUuid(vm.path("uuid").asText(null));
        config.setInstanceUuid(vm.path("instanceUuid").asText(null));
        config.setGuestId(vm.path("guestId").asText(null));
        config.setGuestFullName(vm.path("guestFullName").asText(null));
        VirtualMachineFileInfo files = new VirtualMachineFileInfo();
        files.setVmPathName(vm.path("vmPathName").asText(null));
        config.setFiles(files);
        ToolsConfigInfo tools = new ToolsConfigInfo();
        if (vm.hasNonNull("toolsVersion")) {
            tools.setToolsVersion(vm.path("toolsVersion").asInt());
        }
        config.setTools(tools);
        VirtualHardware hardware = new VirtualHardware();
        hardware.setNumCPU(vm.path("numCpu").asInt(1));
        hardware.setMemoryMB(vm.path("memoryMB").asInt(1024));
        List<VirtualDevice> devices = new ArrayList<>();
        int key = 4000;
        for (JsonNode nic : vm.path("nics")) {
            // Every NIC is reported as a VMXNET3 card, whatever adapter type a real machine would
            // have.
            VirtualVmxnet3 card = new VirtualVmxnet3();
            card.setKey(key++);
            card.setMacAddress(nic.path("macAddress").asText(null));
            card.setAddressType("assigned");
            devices.add(card);
        }
        hardware.setDevice(devices.toArray(new VirtualDevice[0]));
        config.setHardware(hardware);
        return config;
    }

    private static GuestInfo guest(JsonNode vm) {
        GuestInfo guest = new GuestInfo();
        guest.setGuestId(vm.path("guestId").asText(null));
        guest.setGuestFullName(vm.path("guestFullName").asText(null));
        guest.setHostName(vm.path("hostName").asText(null));
        guest.setToolsStatus(vm.hasNonNull("toolsStatus") ? VirtualMachineToolsStatus.valueOf(vm.path("toolsStatus").asText()) : null);
        guest.setToolsRunningStatus(vm.path("toolsRunningStatus").asText(null));
        guest.setToolsVersion(vm.hasNonNull("toolsVersion") ? vm.path("toolsVersion").asText() : null);
        List<GuestNicInfo> nics = new ArrayList<>();
        int deviceKey = 4000;
        String primaryIp = null;
        for (JsonNode nicNode : vm.path("nics")) {
            GuestNicInfo nic = new GuestNicInfo();
            nic.setMacAddress(nicNode.path("macAddress").asText(null));
            nic.setConnected(true);
            nic.setDeviceConfigId(deviceKey++);
            nic.setNetwork(nicNode.path("network").asText("VM Network"));
            List<String> ips = new ArrayList<>();
            for (JsonNode ip : nicNode.path("ipAddresses")) {
                ips.add(ip.asText());
                if (primaryIp == null) {
                    primaryIp = ip.asText();
                }
            }
            nic.setIpAddress(ips.toArray(new String[0]));
            nics.add(nic);
        }
        guest.setNet(nics.toArray(new GuestNicInfo[0]));
        guest.setIpAddress(primaryIp);
        // guestState follows only the power state here, whereas a vCenter takes it from what
        // VMware Tools reports.
        guest.setGuestState("poweredOn".equals(vm.path("powerState").asText()) ? "running" : "notRunning");
        return guest;
    }

    private static VirtualMachineRuntimeInfo runtime(JsonNode vm, ManagedObjectReference host) {
        VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
        runtime.setHost(host);
        runtime.setPowerState(VirtualMachinePowerState.valueOf(vm.path("powerState").asText("poweredOff")));
        runtime.setConnectionState(VirtualMachineConnectionState.valueOf(vm.path("connectionState").asText("connected")));
        return runtime;
    }

    private ManagedObject add(ManagedObjectReference mor) {
        ManagedObject object = new ManagedObject(mor);
        objects.put(key(mor), object);
        return object;
    }

    private static void append(ManagedObject object, String property, ManagedObjectReference mor) {
        ManagedObjectReference[] current = (ManagedObjectReference[]) object.properties.get(property);
        ManagedObjectReference[] extended = new ManagedObjectReference[current == null ? 1 : current.length + 1];
        if (current != null) {
            System.arraycopy(current, 0, extended, 0, current.length);
        }
        extended[extended.length - 1] = mor;
        object.properties.put(property, extended);
    }

    static ManagedObjectReference mor(String type, String value) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.setVal(value);
        return mor;
    }

    static String key(ManagedObjectReference mor) {
        return mor.getType() + ":" + mor.getVal();
    }
}
