/*
 * JUnit 3 suite that drives the client's timestamp generation, verification and renewal entry
 * points, with each test method found by its test prefix. Every test keeps an error flag that its
 * catch block sets and that is asserted false at the end, so any thrown Exception fails the test.
 * An assertNotNull failure inside a try is an Error, so it escapes the catch and fails the test
 * directly. The validate and renew tests read the same two fixed files. testCrearVerificar and
 * testCrearRenovar instead create a fresh token with GeneradorTS and pass it straight on, so they
 * need no files.
 */
package com.brabera.tsa.cliente.pruebas;

import com.brabera.tsa.cliente.GeneradorTS;
import com.brabera.tsa.cliente.RFCGeneradorTS;
import com.brabera.tsa.cliente.RenovarTS;
import com.brabera.tsa.cliente.VerificadorTS;
import com.brabera.tsa.cliente.respuestas.RespuestaRenovarTS;
import com.brabera.tsa.cliente.respuestas.RespuestaVerificarTS;
import com.brabera.tsa.cliente.tipos.TipoLlamada;
import com.brabera.tsa.cliente.tipos.TiposInputDocument;
import com.brabera.tsa.cliente.tipos.TiposRFC;

import java.io.FileInputStream;

import junit.framework.TestCase;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * Pruebas de las clases del cliente.
 */
public class PruebasCliente extends TestCase {
	
	/**
	 * Prueba generar varios timestamps OASIS DSS seguidos.
	 */
	public void testGenerar1() {
		
		
		// Set only by the catch below; asserting it false afterwards turns a swallowed exception
		// into a test failure.
		boolean error = false;
		byte[] resultado = null;
		GeneradorTS generador = null;
		byte[] entrada = {'h','o','l','a'};
		byte[] entrada2 = {'h','o','l','a'};
		try {
			
			// Three rounds, each on a new GeneradorTS that makes two OASIS_DSS requests, six calls
			// in all; only the first result of each round is checked and printed.
			for(int i=0;i<3;i++){

				generador = new GeneradorTS();
				resultado = generador.generarTS(TipoLlamada.OASIS_DSS, entrada, TiposInputDocument.DOCUMENT_HASH, true);
				assertNotNull(resultado);
				// new String decodes the bytes with the platform default charset, so the printout
				// is readable only when the response is text.
				System.out.println(new String(resultado));
				// This second request's return value is not kept, so it only has to finish without
				// throwing.
				generador.generarTS(TipoLlamada.OASIS_DSS, entrada2, TiposInputDocument.DOCUMENT_HASH, true);
			
			}
			
		} catch (Exception e) {
			error = true;
		}
		
		assertFalse(error);
	}


	/**
	 * Prueba generar timestamps RFC
	 */
	public void testGenerar2() {
		
		boolean error = false;
		byte[] resultado = null;
		GeneradorTS generador = null;
		byte[] entrada = {'h','o','l','a'};
		try {

			generador = new GeneradorTS();
			// Runs GeneradorTS with TipoLlamada.RFC3161 and gets raw bytes back, whereas the
			// testRfc methods use RFCGeneradorTS and get a TimeStampToken.
			resultado = generador.generarTS(TipoLlamada.RFC3161, entrada, TiposInputDocument.DOCUMENT_HASH, true);
			assertNotNull(resultado);
			System.out.println(new String(resultado));

			
		} catch (Exception e) {
			error = true;
		}
		
		assertFalse(error);
	}
	
	/**
	 * Prueba generar timestamp OASIS DSS.
	 */
	public void testGenerar3() {
		
		boolean error = false;
		
		byte[] resultado = null;
		GeneradorTS generador = null;
		byte[] entrada = {'h','o','l','a'};
		try {
			
			generador = new GeneradorTS();
			// Makes one OASIS_DSS request on a fresh generator, the single-call form of the loop
			// in testGenerar1.
			resultado = generador.generarTS(TipoLlamada.OASIS_DSS, entrada, TiposInputDocument.DOCUMENT_HASH, true);
			assertNotNull(resultado);
			System.out.println(new String(resultado));
			
		} catch (Exception e) {		
			error = true;
			
		}
		
		assertFalse(error);
	}
	
	/**
	 * Prueba generar timestamp OASIS DSS.
	 */
	public void testGenerar4() {
		
		boolean error = false;
		
		byte[] resultado = null;
		GeneradorTS generador = null;
		byte[] entrada = {'h','o','l','a'};
		try {
			
			generador = new GeneradorTS();
			// Uses the same call and arguments as testGenerar3.
			resultado = generador.generarTS(TipoLlamada.OASIS_DSS, entrada, TiposInputDocument.DOCUMENT_HASH, true);
			assertNotNull(resultado);
			System.out.println(new String(resultado));
			
		} catch (Exception e) {		
			error = true;
			
		}
		
		assertFalse(error);
	}
	
	
	/**
	 * Prueba generar timestamps protocolo RFC 3161
	 */
	public void testRfcNORMAL() {
		
		boolean error = false;
		
		RFCGeneradorTS rfcGenerator = null;
		TimeStampToken token = null;
		byte[] datos = {'h','o','l','a'};
		
		try {
			
			rfcGenerator = new RFCGeneradorTS();
			// Uses the TiposRFC.RFC3161 constant; testRfcSSL and testRfcHTTPS repeat this call
			// with RFC3161_SSL and RFC3161_HTTPS.
			token = rfcGenerator.generarTS(TiposRFC.RFC3161, datos);
			assertNotNull(token);
			System.out.println(token.toString());
			
		} catch (Exception e) {		
			error = true;
			
		}
		assertFalse(error);
	}
	/**
	 * Prueba verificar timestamps
	 */
	public void testValidar1() {
		
		boolean error = false;
		VerificadorTS verificador = null;
		RespuestaVerificarTS respuesta = null;
		FileInputStream isFichero = null;
		FileInputStream isTimeStamp = null;
		byte[] datosFichero = null;
		byte[] datosTimeStamp = null;
		
		try {

			// Both files must exist at these paths before the run; a missing one raises
			// FileNotFoundException, which the catch turns into a failure.
			isFichero = new FileInputStream("c://pruebasVerificar//fichero.txt");
			// Sized from the channel's byte count, so the array holds the whole file after one
			// read.
			datosFichero = new byte[(int)isFichero.getChannel().size()];
			isFichero.read(datosFichero);
			isFichero.close();
			
			isTimeStamp = new FileInputStream("c://pruebasVerificar//ts.txt");
			datosTimeStamp= new byte[(int)isTimeStamp.getChannel().size()];
			isTimeStamp.read(datosTimeStamp);
			isTimeStamp.close();
			
			verificador = new VerificadorTS();
			// The last argument is true here, and testValidar2 is the same test with it false.
			respuesta = verificador.verificarTS(TiposInputDocument.DOCUMENT_HASH, datosFichero,
					datosTimeStamp, true);

			 if(respuesta != null) {
				 System.out.println("----------RESPUESTA-------------");
				 System.out.println(respuesta.getResultadoVerificacion());
				 System.out.println(respuesta.getDescripcionResultado());
				 System.out.println("--------------------------------"); 
			 }
			 else {
			 System.out.println("Respuesta vacia.");
			 }
			// Checked after the printout, so a null response still logs "Respuesta vacia" before
			// the test fails.
			assertNotNull(respuesta);
			
		} catch (Exception e) {		
			error = true;
		}
		assertFalse(error);
	}

	/**
	 * Prueba verificar timestamps
	 */
	public void testValidar2() {
		
		boolean error = false;
		VerificadorTS verificador = null;
		RespuestaVerificarTS respuesta = null;
		FileInputStream isFichero = null;
		FileInputStream isTimeStamp = null;
		byte[] datosFichero = null;
		byte[] datosTimeStamp = null;
		
		try {

			isFichero = new FileInputStream("c://pruebasVerificar//fichero.txt");
			datosFichero = new byte[(int)isFichero.getChannel().size()];
			isFichero.read(datosFichero);
			isFichero.close();
			
			isTimeStamp = new FileInputStream("c://pruebasVerificar//ts.txt");
			datosTimeStamp= new byte[(int)isTimeStamp.getChannel().size()];
			isTimeStamp.read(datosTimeStamp);
			isTimeStamp.close();
			
			verificador = new VerificadorTS();
			// Identical to testValidar1 except that the last argument is false.
			respuesta = verificador.verificarTS(TiposInputDocument.DOCUMENT_HASH, datosFichero,
					datosTimeStamp, false);

			 if(respuesta != null) {
				 System.out.println("----------RESPUESTA-------------");
				 System.out.println(respuesta.getResultadoVerificacion());
				 System.out.println(respuesta.getDescripcionResultado());
				 System.out.println("--------------------------------"); 
			 }
			 else {
			 System.out.println("Respuesta vacia.");
			 }
			assertNotNull(respuesta);
			
		} catch (Exception e) {		
			error = true;
		}
		
		assertFalse(error);
	}
	
	/**
	 * Prueba renovar timestamps
	 */
	public void testRenovar1() {
		
		boolean error = false;
		RenovarTS renovador = null;
		RespuestaRenovarTS result = null;
		FileInputStream isFichero = null;
		FileInputStream isTimeStamp = null;
		byte[] datosFichero = null;
		byte[] datosTimeStamp = null;

		try {

			isFichero = new FileInputStream("c://pruebasVerificar//fichero.txt");
			datosFichero = new byte[(int)isFichero.getChannel().size()];
			isFichero.read(datosFichero);
			isFichero.close();
			
			isTimeStamp = new FileInputStream("c://pruebasVerificar//ts.txt");
			datosTimeStamp= new byte[(int)isTimeStamp.getChannel().size()];
			isTimeStamp.read(datosTimeStamp);
			isTimeStamp.close();
			
			renovador = new RenovarTS();
			// Renewal takes the same document and stored timestamp that the verify tests read,
			// with the flag true.
			result = renovador.renovarTS(TiposInputDocument.DOCUMENT_HASH, datosFichero, datosTimeStamp, true);
			
			 if(result != null) {
				 System.out.println("----------RESPUESTA-------------");
				 System.out.println(result.getResultado());
				 System.out.println(result.getDescripcionResultado());
				 System.out.println(result.getTimeStamp());
				 System.out.println("--------------------------------"); 
			 }
			 else {
				 System.out.println("Respuesta vacia.");
			 }
			 
			 // As in the verify tests, the null check comes after the printout so the console
			 // shows which branch ran.
			 assertNotNull(result);
			
		} catch (Exception e) {		
			error = true;
		}
		assertFalse(error);
	}

	/**
	 * Prueba renovar timestamps
	 */
	public void testRenovar2() {
		
		boolean error = false;
		RenovarTS renovador = null;
		RespuestaRenovarTS result = null;
		FileInputStream isFichero = null;
		FileInputStream isTimeStamp = null;
		byte[] datosFichero = null;
		byte[] datosTimeStamp = null;

		try {
			isFichero = new FileInputStream("c://pruebasVerificar//fichero.txt");
			datosFichero = new byte[(int)isFichero.getChannel().size()];
			isFichero.read(datosFichero);
			isFichero.close();
			
			isTimeStamp = new FileInputStream("c://pruebasVerificar//ts.txt");
			datosTimeStamp= new byte[(int)isTimeStamp.getChannel().size()];
			isTimeStamp.read(datosTimeStamp);
			isTimeStamp.close();
			
			renovador = new RenovarTS();
			// The flag is false; otherwise this matches testRenovar1.
			result = renovador.renovarTS(TiposInputDocument.DOCUMENT_HASH, datosFichero, datosTimeStamp, false);
			
			 if(result != null) {
				 System.out.println("----------RESPUESTA-------------");
				 System.out.println(result.getResultado());
				 System.out.println(result.getDescripcionResultado());
				 System.out.println(result.getTimeStamp());
				 System.out.println("--------------------------------"); 
			 }
			 else {
			 System.out.println("Respuesta vacia.");
			 }
			 assertNotNull(result);
			
		} catch (Exception e) {		
			error = true;
		}
		
		assertFalse(error);
	}
	
	/**
	 * Prueba generar y verificar timestamps protocolo RFC 3161
	 */
	public void testCrearVerificar(){
		
		boolean error = false;
		
		VerificadorTS verificador = null;
		GeneradorTS generador = null;
		RespuestaVerificarTS respuesta = null;
		
		byte[] resultado = null;
		byte[] entrada = {'h','o','l','a'};
		try {
			
			generador = new GeneradorTS();
			// The token comes back as raw bytes, and they are passed unchanged to verificarTS
			// below as the timestamp argument.
			resultado = generador.generarTS(TipoLlamada.RFC3161, entrada, TiposInputDocument.DOCUMENT_HASH, true);
			assertNotNull(resultado);
			System.out.println(new String(resultado));
			
		} catch (Exception e) {		
			error = true;
			
		}
		
		// Asserted between the two stages, so a failed generation stops the test here instead of
		// verifying a null token.
		assertFalse(error);
		
		try {
			
			verificador = new VerificadorTS();
			// entrada is reused as the document, so the bytes given for verification are the same
			// four that were stamped.
			respuesta = verificador.verificarTS(TiposInputDocument.DOCUMENT_HASH, entrada, resultado, true);

			 if(respuesta != null) {
				 System.out.println("----------RESPUESTA-------------");
				 System.out.println(respuesta.getResultadoVerificacion());
				 System.out.println(respuesta.getDescripcionResultado());
				 System.out.println("--------------------------------"); 
			 }
			 else {
			 System.out.println("Respuesta vacia.");
			 }
			assertNotNull(respuesta);
			
		} catch (Exception e) {		
			error = true;
		}

		assertFalse(error);
	}
	
	/**
	 * Prueba generar y renovar timestamps protocolo RFC 3161
	 */
	public void testCrearRenovar(){
		
		boolean error = false;
		
		GeneradorTS generador = null;
		RenovarTS renovador = null;
		RespuestaRenovarTS result = null;
		byte[] resultado = null;
		byte[] entrada = {'h','o','l','a'};
		try {
			
			generador = new GeneradorTS();
			// The bytes produced here become the timestamp argument of renovarTS below.
			resultado = generador.generarTS(TipoLlamada.RFC3161, entrada, TiposInputDocument.DOCUMENT_HASH, true);
			assertNotNull(resultado);
			System.out.println(new String(resultado));
			
		} catch (Exception e) {		
			error = true;
			
		}
		// Stops the test before renewal when generation threw, because resultado would still be
		// null.
		assertFalse(error);
		
		try {
			
			renovador = new RenovarTS();
			// The same entrada is passed as the document so it matches the data behind the freshly
			// made token.
			result = renovador.renovarTS(TiposInputDocument.DOCUMENT_HASH, entrada, resultado, true);
			
			 if(result != null) {
				 System.out.println("----------RESPUESTA-------------");
				 System.out.println(result.getResultado());
				 System.out.println(result.getDescripcionResultado());
				 System.out.println(result.getTimeStamp());
				 System.out.println("--------------------------------"); 
			 }
			 else {
			 System.out.println("Respuesta vacia.");
			 }
			assertNotNull(result);
			
		} catch (Exception e) {		
			error = true;
		}
		
		assertFalse(error);
	}
	
	/**
	 * Prueba generar timestamps protocolo RFC 3161 (SSL)
	 */
	public void testRfcSSL(){
		
		boolean error = false;
		
		RFCGeneradorTS rfcGenerator = null;
		TimeStampToken token = null;
		byte[] datos = {'h','o','l','a'};
		
		try {
			
			rfcGenerator = new RFCGeneradorTS();
			// Uses the RFC3161_SSL constant; otherwise identical to testRfcNORMAL.
			token = rfcGenerator.generarTS(TiposRFC.RFC3161_SSL, datos);
			assertNotNull(token);
			System.out.println(token.toString());
			
		} catch (Exception e) {		
			error = true;
			
		}
		assertFalse(error);
	}
	
	/**
	 * Prueba generar timestamps protocolo RFC 3161 (HTTPS)
	 */
	public void testRfcHTTPS(){
		
		boolean error = false;
		
		RFCGeneradorTS rfcGenerator = null;
		TimeStampToken token = null;
		byte[] datos = {'h','o','l','a'};
		
		try {
			
			rfcGenerator = new RFCGeneradorTS();
			// Uses RFC3161_HTTPS, the same type the standalone PruebaRFCGenerarTS requests, but
			// here the token must also be non-null.
			token = rfcGenerator.generarTS(TiposRFC.RFC3161_HTTPS, datos);
			assertNotNull(token);
			System.out.println(token.toString());
			
		} catch (Exception e) {		
			error = true;
			
		}
		assertFalse(error);
	}
}
