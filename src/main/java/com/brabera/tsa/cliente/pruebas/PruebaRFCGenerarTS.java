/*
 * Standalone run that asks RFCGeneradorTS for a token of type TiposRFC.RFC3161_HTTPS over four
 * fixed bytes, then prints the token, or a notice when the call returns null.
 */
package com.brabera.tsa.cliente.pruebas;

import com.brabera.tsa.cliente.RFCGeneradorTS;
import com.brabera.tsa.cliente.excepciones.AutenticacionException;
import com.brabera.tsa.cliente.excepciones.ConexionException;
import com.brabera.tsa.cliente.excepciones.PeticionException;
import com.brabera.tsa.cliente.tipos.TiposRFC;

import org.bouncycastle.tsp.TimeStampToken;

public class PruebaRFCGenerarTS {

	public static void main(String[] args) {
		
		RFCGeneradorTS rfcGenerator = null;
		TimeStampToken token = null;
		byte[] datos = {'h','o','l','a'};
		
		try {
			
			rfcGenerator = new RFCGeneradorTS();
			token = rfcGenerator.generarTS(TiposRFC.RFC3161_HTTPS, datos);
			
			if(token != null) {
				System.out.println(token.toString());
			}
			else {
				 System.out.println("Respuesta vacía.");
			}
			
		} catch (ConexionException conEx) {
			// Connection, request and authentication failures are only printed with their stack
			// traces, so main still returns normally after a failed request.
			conEx.printStackTrace();
		} catch (PeticionException petEx) {
			petEx.printStackTrace();
		} catch (AutenticacionException autException) {
			autException.printStackTrace();
		}
	}
}
