package com.branovia.worker.drivers.vsphere.client.impl;

import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;

public class VSphereClientFactoryImpl implements VSphereClientFactory {
}
