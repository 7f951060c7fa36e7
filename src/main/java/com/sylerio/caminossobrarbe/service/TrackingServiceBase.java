/*
 * Empty abstract base type in this package, declaring no members.
 */
package com.sylerio.caminossobrarbe.service;

public abstract class TrackingServiceBase {
}
