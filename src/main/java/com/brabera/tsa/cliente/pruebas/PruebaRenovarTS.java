/*
 * Reads a document and a stored timestamp from two fixed files and passes both to
 * RenovarTS.renovarTS as DOCUMENT_HASH input with the last flag false. It then prints the result
 * code, description and timestamp of the returned RespuestaRenovarTS. Both reads must finish
 * first, because the two arrays are the call's arguments.
 */
package com.brabera.tsa.cliente.pruebas;

import com.brabera.tsa.cliente.RenovarTS;
import com.brabera.tsa.cliente.respuestas.RespuestaRenovarTS;
import com.brabera.tsa.cliente.tipos.TiposInputDocument;

import java.io.FileInputStream;

public class PruebaRenovarTS {
	

	public static void main(String[] args) {
		
		RenovarTS renovador = null;
		RespuestaRenovarTS result = null;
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
			
			renovador = new RenovarTS();
			result = renovador.renovarTS(TiposInputDocument.DOCUMENT_HASH, datosFichero , datosTimeStamp, false);
			
			 if(result != null) {
				 System.out.println("----------RESPUESTA-------------");
				 System.out.println(result.getResultado());
				 System.out.println(result.getDescripcionResultado());
				 System.out.println(result.getTimeStamp());
				 System.out.println("--------------------------------"); 
			 }
			 else {
			 System.out.println("Respuesta vacÃ­a.");
			 }
			
			
		} catch (Exception e) {		
			// Catching Exception covers file I/O errors as well as anything renovarTS throws, and
			// all of them are only printed.
			e.printStackTrace();
		}
		
	}
}
