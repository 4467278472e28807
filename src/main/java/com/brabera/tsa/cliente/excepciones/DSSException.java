/*
 * Checked, serializable exception that carries an optional message or cause and adds no state of
 * its own.
 */
package com.brabera.tsa.cliente.excepciones;

import java.io.Serializable;

public class DSSException extends Exception
implements Serializable
{

private static final long serialVersionUID = 1L;

	public DSSException() {
   }
   public DSSException(Throwable cause) {
	       super(cause);
  }
   public DSSException(String mensaje) {
	       super(mensaje);
  }
}
