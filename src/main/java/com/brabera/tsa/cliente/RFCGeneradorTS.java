/*
 * Requests an RFC 3161 time-stamp token for a byte array from a TimeStampService built for the
 * chosen transport. It maps low-level failures onto the project's three checked exceptions.
 * IOExceptions are sorted by searching their message text for HTTP status codes or a TLS handshake
 * failure.
 */
package com.brabera.tsa.cliente;

import com.brabera.tsa.cliente.excepciones.AutenticacionException;
import com.brabera.tsa.cliente.excepciones.ConexionException;
import com.brabera.tsa.cliente.excepciones.PeticionException;
import com.brabera.tsa.cliente.tipos.TiposRFC;
import com.brabera.tsa.cliente.utils.TimeStampService;

import java.io.IOException;
import java.net.ConnectException;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

public class RFCGeneradorTS {

	public TimeStampToken generarTS(TiposRFC tipoRFC, byte[] fichero) throws ConexionException, AutenticacionException, PeticionException {
		byte[] datos = null;
		try
		{
			// A null input returns null without contacting the service.
			if(fichero == null) 
				return null;
			// The service gets a clone, so the caller's array is never handed to it.
			datos = fichero.clone();

			TimeStampToken token = null;
			TimeStampService tss = new TimeStampService(tipoRFC);
			// The same constant that configured the service picks which request method is called.
			switch (tipoRFC) {
			case RFC3161:
				token = tss.requestTimeStamp(datos);
				break;
			case RFC3161_SSL:
				token = tss.requestTimeStampSSL(datos);
				break;
			case RFC3161_HTTPS:
				token = tss.requestTimeStampHTTPS(datos);
				break;
			// Any constant without a case leaves token null, and null is returned.
			default:
				break;
			}
			return token;
		}
		catch(ConnectException cExc) {
			throw new ConexionException("Error de conexion. Compruebe el Host establecido o que el servicio este habilitado");
		} 
		catch(TSPException tspException) {
			throw new PeticionException(tspException.getMessage()); 
		}
		catch(AutenticacionException autExc){
			// Caught ahead of the IOException and Exception handlers, so it propagates unchanged.
			throw autExc;
		}
		catch(IOException ioExc) {
			// String.valueOf turns a null message into the text "null", so the contains checks
			// below never see null.
			String mensaje = String.valueOf(ioExc.getMessage());
			// Order matters: a message holding both "402" and "401" is reported as an
			// authentication failure. A message with only "400" becomes PeticionException.
			if(mensaje.contains("402")) {
				throw new AutenticacionException("Error en el proceso de autenticación"); 
			}
			else if(mensaje.contains("401") || mensaje.contains("handshake_failure")) { 	//Error 401, acceso no autorizado, por certificado inválido
				throw new AutenticacionException("Certificado no válido"); 
			}
			else if(mensaje.contains("400")) { 	//Error 400, solicitud incorrecta 
				throw new PeticionException("Petición Incorrecta"); 
			}
			else
				throw new ConexionException(ioExc);
		}
		catch(Exception e) {
			// Any other exception, including runtime ones, is swallowed and reported as a null
			// token, just like a null input.
			return null;
		}
		
	}
	
}
