/*
 * Enumerates six named forms of input document, from DOCUMENT_HASH to TRANSFORMED_DATA.
 */
package com.brabera.tsa.cliente.tipos;

public enum TiposInputDocument {
	DOCUMENT_HASH, BASE64XML, INLINEXML, ESCAPEDXML, BASE64DATA, TRANSFORMED_DATA;
}
