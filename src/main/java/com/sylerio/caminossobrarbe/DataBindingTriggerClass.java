package com.sylerio.caminossobrarbe;

/**
 * Exists only to trigger data binding code generation.
 */
public class DataBindingTriggerClass {}
