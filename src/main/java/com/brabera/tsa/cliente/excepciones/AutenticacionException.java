/*
 * Checked exception for authentication failures; TimeStampService wraps keystore or truststore
 * loading errors in it when building its SSL context.
 */
package com.brabera.tsa.cliente.excepciones;

import java.io.Serializable;

public class AutenticacionException extends Exception
implements Serializable
{

private static final long serialVersionUID = 1L;

	public AutenticacionException() {
   }
   public AutenticacionException(Throwable cause) {
	       super(cause);
  }
   public AutenticacionException(String mensaje) {
	       super(mensaje);
  }
}
