package com.branovia.patchgovernance;

/**
 * The patch governance worker, a prototype bean. Nothing in this program starts it yet.
 */
public class SingleElementInstanceExecutorsWorker {
}
