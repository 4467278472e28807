/*
 * Lists the two request styles a client call can use: RFC3161 and OASIS_DSS.
 */
package com.brabera.tsa.cliente.tipos;

public enum TipoLlamada {
	RFC3161, OASIS_DSS;
}
