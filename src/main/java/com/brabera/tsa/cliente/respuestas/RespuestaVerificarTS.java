/*
 * Holds the outcome of a timestamp verification as two strings, a result value and its
 * description, each read and written through its own plain getter and setter.
 */
package com.brabera.tsa.cliente.respuestas;

public class RespuestaVerificarTS {
	private String resultadoVerificacion;
	private String descripcionResultado;

	public String getResultadoVerificacion() {
		return resultadoVerificacion;
	}

	public void setResultadoVerificacion(String resultadoVerificacion) {
		this.resultadoVerificacion = resultadoVerificacion;
	}

	public String getDescripcionResultado() {
		return descripcionResultado;
	}

	public void setDescripcionResultado(String descripcionResultado) {
		this.descripcionResultado = descripcionResultado;
	}
}
