/*
 * Mutable holder for a renewed time stamp plus a result code and its description, all strings that
 * stay null until their setters run; no value is checked.
 */
package com.brabera.tsa.cliente.respuestas;

public class RespuestaRenovarTS {
	private String timeStamp;
	private String resultado;
	private String descripcionResultado;

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getResultado() {
		return resultado;
	}

	public void setResultado(String resultado) {
		this.resultado = resultado;
	}

	public String getDescripcionResultado() {
		return descripcionResultado;
	}

	public void setDescripcionResultado(String descripcionResultado) {
		this.descripcionResultado = descripcionResultado;
	}
}
