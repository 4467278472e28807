/*
 * Console driver that stamps the bytes of a fixed string over each of the three transports in
 * turn. It prints each token as Base64 of its encoded form, or a notice when generarTS returns
 * null. All three calls share one try block. The first PeticionException, AutenticacionException
 * or ConexionException prints its message and stack trace and skips the remaining transports.
 */
package com.brabera.tsa.cliente.tests;

import com.brabera.tsa.cliente.RFCGeneradorTS;
import com.brabera.tsa.cliente.excepciones.AutenticacionException;
import com.brabera.tsa.cliente.excepciones.ConexionException;
import com.brabera.tsa.cliente.excepciones.PeticionException;
import com.brabera.tsa.cliente.tipos.TiposRFC;

import java.io.IOException;

import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;

public class testTSABC {

	public static void main(String[] args) {
		// getBytes uses the platform default charset, but this input is plain ASCII.
		byte[] entrada = "hola".getBytes();
		RFCGeneradorTS rfcgenerator = new RFCGeneradorTS();
		try {
			System.out.println("*** INICIO RFC3161 (Port 318) ***"); 
			// This constant is marked deprecated. A null result means generarTS swallowed an
			// unexpected exception.
			TimeStampToken tstTCP = rfcgenerator.generarTS(TiposRFC.RFC3161, entrada);
			if (tstTCP != null) {
				System.out
						.println("Sello obtenido:");
				try {
					// A failure in getEncoded is handled here, so the next transport still runs.
					System.out.println(new String(Base64.encode(tstTCP.getEncoded())));
				} catch (IOException exIO) {
					exIO.getMessage();
					exIO.printStackTrace();
				}
			} else {
				System.out.println("Error desconocido. Respuesta vacia.");
			}
			System.out.println("*** FIN RFC3161 (Port 318) ***");
		
			System.out.println("*** INICIO RFC3161+SSL (Port 10318) ***");
			// The ports in the printed labels are text only; the actual endpoint is chosen by
			// TimeStampService.
			TimeStampToken tstSSL = rfcgenerator.generarTS(TiposRFC.RFC3161_SSL, entrada);
			if (tstSSL != null) {
				System.out
						.println("Sello obtenido:");
				try {
					System.out.println(new String(Base64.encode(tstSSL.getEncoded())));
				} catch (IOException exIO) {
					exIO.getMessage();
					exIO.printStackTrace();
				}
			} else {
				System.out.println("Error desconocido. Respuesta vacia.");
			}
			System.out.println("*** FIN RFC3161+SSL (Port 10318) ***");
			
			System.out.println("*** INICIO RFC3161+HTTPS (Port 8443) ***");
			TimeStampToken tstHTTPS = rfcgenerator.generarTS(TiposRFC.RFC3161_HTTPS, entrada);
			if (tstHTTPS != null) {
				System.out
						.println("Sello obtenido:");
				try {
					System.out.println(new String(Base64.encode(tstHTTPS.getEncoded())));
				} catch (IOException exIO) {
					exIO.getMessage();
					exIO.printStackTrace();
				}
			} else {
				System.out.println("Error desconocido. Respuesta vacia.");
			}
			System.out.println("*** FIN RFC3161+HTTPS (Port 8443) ***");
		
		} catch (PeticionException ex1) {
			System.err.println(ex1.getMessage());
			ex1.printStackTrace();
		} catch (AutenticacionException ex2){
			System.err.println(ex2.getMessage());
			ex2.printStackTrace();
		}catch (ConexionException ex3) {
			System.err.println(ex3.getMessage());
			ex3.printStackTrace();
		}
	}
}
