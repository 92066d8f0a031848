/*
 * Kinds of machine, as plain constants: VM, STANDALONE, AWS and AZURE.
 */
package com.branovia.model.shared;

public enum MachineType {
    VM,
    STANDALONE,
    AWS,
    AZURE
}
