/*
 * Reads a document and a stored timestamp from two fixed files and hands both to
 * VerificadorTS.verificarTS as DOCUMENT_HASH input with the last flag false. It then prints the
 * verification result and its description. Both reads must finish first, because the two arrays
 * are the call's arguments.
 */
package com.brabera.tsa.cliente.pruebas;

import com.brabera.tsa.cliente.VerificadorTS;
import com.brabera.tsa.cliente.respuestas.RespuestaVerificarTS;
import com.brabera.tsa.cliente.tipos.TiposInputDocument;

import java.io.FileInputStream;

public class PruebaVerificarTS {

	public static void main(String[] args) {
		
		VerificadorTS verificador = null;
		RespuestaVerificarTS respuesta = null;
		FileInputStream isFichero = null;
		FileInputStream isTimeStamp = null;
		byte[] datosFichero = null;
		byte[] datosTimeStamp = null;
		
		
		try {

			isFichero = new FileInputStream("c://pruebasVerificar//fichero.txt");
			// The array is sized from the channel's byte count, so a single read holds the whole
			// file.
			datosFichero = new byte[(int)isFichero.getChannel().size()];
			isFichero.read(datosFichero);
			isFichero.close();
			
			isTimeStamp = new FileInputStream("c://pruebasVerificar//ts.txt");
			datosTimeStamp= new byte[(int)isTimeStamp.getChannel().size()];
			isTimeStamp.read(datosTimeStamp);
			isTimeStamp.close();
			
			verificador = new VerificadorTS();
			
			respuesta = verificador.verificarTS(TiposInputDocument.DOCUMENT_HASH, datosFichero, datosTimeStamp, false);
			
			 if(respuesta != null) {
				 System.out.println("----------RESPUESTA-------------");
				 System.out.println(respuesta.getResultadoVerificacion());
				 System.out.println(respuesta.getDescripcionResultado());
				 System.out.println("--------------------------------"); 
			 }
			 else {
			 System.out.println("Respuesta vacia.");
			 }
			
			
		} catch (Exception e) {		
			// Catching Exception covers missing or unreadable files as well as anything
			// verificarTS throws, and all of them are only printed.
			e.printStackTrace();
		}
	}

}
