/*
 * Checked exception that can be built empty, around a cause, or with a message; the no-argument
 * form leaves both null.
 */
package com.brabera.tsa.cliente.excepciones;

import java.io.Serializable;

public class ConexionException extends Exception
implements Serializable
{

private static final long serialVersionUID = 1L;

	public ConexionException() {
   }
   public ConexionException(Throwable cause) {
	       super(cause);
  }
   public ConexionException(String mensaje) {
	       super(mensaje);
  }
}
