package com.brabera.tsa.cliente.tipos;

/**
 * Transport choices for a time-stamp request; the plain RFC3161 constant is deprecated.
 */
public enum TiposRFC {
	@Deprecated
	RFC3161, 
	RFC3161_SSL,
	RFC3161_HTTPS}
