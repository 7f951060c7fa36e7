/*
 * Empty holder for data binding resource IDs; this module declares none.
 */
package com.sylerio.caminossobrarbe;

public class BR {}
