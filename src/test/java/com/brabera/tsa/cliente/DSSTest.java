/*
 * Drives GeneradorTS, VerificadorTS and RenovarTS end to end against TSASustituta, which
 * ConfiguracionPruebas starts before each test, resetting the configuration around it. Seals are
 * made over the same four bytes. They are checked either with Bouncy Castle against the TSA
 * certificate in the client truststore, or by asking the verification service. Per-test changes to
 * configuracionCliente go through ConfiguracionPruebas.usar, covering SOAP signature references,
 * UsernameToken, SAML, encryption and a service that is down.
 */
package com.brabera.tsa.cliente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brabera.tsa.cliente.excepciones.ConexionException;
import com.brabera.tsa.cliente.respuestas.RespuestaRenovarTS;
import com.brabera.tsa.cliente.respuestas.RespuestaVerificarTS;
import com.brabera.tsa.cliente.tipos.TipoLlamada;
import com.brabera.tsa.cliente.tipos.TiposInputDocument;
import com.brabera.tsa.sustituta.TSASustituta;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Base64;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

/**
 * Generar, verificar y renovar sellos por los servicios DSS, contra la TSA sustituta.
 */
public class DSSTest extends ConfiguracionPruebas {

	/**
	 * Compared in full, whereas GeneradorTS only tests the ":Success" suffix.
	 */
	private static final String EXITO = "urn:oasis:names:tc:dss:1.0:resultmajor:Success";
	private final byte[] datos = "hola".getBytes();

	/**
	 * DOCUMENT_HASH: only the SHA-1 of datos reaches the service.
	 */
	private byte[] generar(TipoLlamada tipo, boolean cifrado) throws Exception {
		return new GeneradorTS().generarTS(tipo, datos, TiposInputDocument.DOCUMENT_HASH, cifrado);
	}

	private String verificar(byte[] documento, byte[] sello) throws Exception {
		// Returns just the result string; a null answer from verificarTS would end in
		// NullPointerException here.
		return new VerificadorTS().verificarTS(TiposInputDocument.DOCUMENT_HASH, documento, sello, false).getResultadoVerificacion();
	}

	private TimeStampToken token(byte[] sello) throws Exception {
		// Keeps the Base64 between the RFC3161TimeStampToken tags; (?s) lets the match span line
		// breaks, which the MIME decoder skips. Without the tag the whole text is decoded, and
		// CMSSignedData throws.
		String base64 = new String(sello).replaceAll("(?s).*<dss:RFC3161TimeStampToken>(.*)</dss:RFC3161TimeStampToken>.*", "$1");
		return new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(base64)));
	}

	@Test
	public void generarSelloRFC3161() throws Exception {
		TimeStampToken token = token(generar(TipoLlamada.RFC3161, false));
		// The imprint must equal the client's own SHA-1 of "hola", proving the service stamped the
		// hash it was sent.
		assertArrayEquals(MessageDigest.getInstance("SHA1").digest(datos), token.getTimeStampInfo().getMessageImprintDigest());
		// validate throws unless the token is signed by the TSA certificate from the client
		// truststore.
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(ConfiguracionPruebas.certificadoTSA()));
	}

	@Test
	public void generarSelloXMLCifrado() throws Exception {
		// With encryption on and an XML seal, the answer must carry the seal's Signature and its
		// XMLTimeStampToken reference.
		String sello = new String(generar(TipoLlamada.OASIS_DSS, true));
		assertTrue(sello, sello.contains("Signature") && sello.contains("XMLTimeStampToken"));
		assertEquals(EXITO, verificar(datos, sello.getBytes()));
	}

	@Test
	public void cadaTipoDeDocumentoSellaSusDatos() throws Exception {
		// Every document type except DOCUMENT_HASH, which is tested elsewhere, and
		// TRANSFORMED_DATA, which has no case in the client.
		for (TiposInputDocument tipo : new TiposInputDocument[] {TiposInputDocument.BASE64DATA, TiposInputDocument.BASE64XML, TiposInputDocument.INLINEXML, TiposInputDocument.ESCAPEDXML}) {
			byte[] sello = new GeneradorTS().generarTS(TipoLlamada.RFC3161, datos, tipo, false);
			// Stamping and verifying with the same type succeeds only if the service rebuilds the
			// same digest from each encoding.
			assertEquals(tipo.name(), EXITO, new VerificadorTS().verificarTS(tipo, datos, sello, false).getResultadoVerificacion());
		}
	}

	@Test
	public void documentoXMLConDeclaracion() throws Exception {
		// An XML declaration, an entity and a non-ASCII letter are the cases where raw bytes,
		// escaped text and inline markup can differ.
		byte[] documento = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>hola &amp; adiós</a>".getBytes("UTF-8");
		// EscapedXML lleva el texto del documento: el sello es del documento tal cual
		byte[] sello = new GeneradorTS().generarTS(TipoLlamada.RFC3161, documento, TiposInputDocument.ESCAPEDXML, false);
		// The escaped text unescapes back to the exact bytes, declaration included, so the imprint
		// is the SHA-1 of documento.
		assertArrayEquals(MessageDigest.getInstance("SHA1").digest(documento), token(sello).getTimeStampInfo().getMessageImprintDigest());
		// Stamped by hash, then verified and renewed as ESCAPEDXML: both routes must give the same
		// digest.
		sello = new GeneradorTS().generarTS(TipoLlamada.RFC3161, documento, TiposInputDocument.DOCUMENT_HASH, false);
		assertEquals(EXITO, new VerificadorTS().verificarTS(TiposInputDocument.ESCAPEDXML, documento, sello, false).getResultadoVerificacion());
		assertEquals(EXITO, new RenovarTS().renovarTS(TiposInputDocument.ESCAPEDXML, documento, sello, false).getResultado());
		// InlineXML lleva el elemento del documento, sin su declaración XML
		sello = new GeneradorTS().generarTS(TipoLlamada.RFC3161, documento, TiposInputDocument.INLINEXML, false);
		assertEquals(EXITO, new VerificadorTS().verificarTS(TiposInputDocument.INLINEXML, documento, sello, false).getResultadoVerificacion());
		assertEquals(EXITO, new RenovarTS().renovarTS(TiposInputDocument.INLINEXML, documento, sello, false).getResultado());
	}

	@Test
	public void verificarContraOtroDocumento() throws Exception {
		byte[] sello = generar(TipoLlamada.RFC3161, false);
		assertEquals(EXITO, verificar(datos, sello));
		// The same seal presented with a different document must fail and come with a description.
		RespuestaVerificarTS respuesta = new VerificadorTS().verificarTS(TiposInputDocument.DOCUMENT_HASH, "adios".getBytes(), sello, true);
		assertNotEquals(EXITO, respuesta.getResultadoVerificacion());
		assertNotNull(respuesta.getDescripcionResultado());
	}

	@Test
	public void peticionSinDocumentoEsErronea() throws Exception {
		// TRANSFORMED_DATA no tiene caso en el cliente: InputDocuments va vacío
		RespuestaVerificarTS respuesta = new VerificadorTS().verificarTS(TiposInputDocument.TRANSFORMED_DATA, datos, generar(TipoLlamada.RFC3161, false), false);
		assertNotEquals(EXITO, respuesta.getResultadoVerificacion());
		assertTrue(respuesta.getDescripcionResultado().contains("InputDocuments"));
	}

	@Test
	public void renovarSelloRFC3161() throws Exception {
		byte[] sello = generar(TipoLlamada.RFC3161, false);
		RespuestaRenovarTS respuesta = new RenovarTS().renovarTS(TiposInputDocument.DOCUMENT_HASH, datos, sello, true);
		assertEquals(EXITO, respuesta.getResultado());
		assertTrue(respuesta.getTimeStamp().contains("RFC3161TimeStampToken"));
		// The renewed seal must be a new token, not an echo of the old one, and still verify
		// against datos.
		assertNotEquals(new String(sello), respuesta.getTimeStamp());
		assertEquals(EXITO, verificar(datos, respuesta.getTimeStamp().getBytes()));
	}

	@Test
	public void renovarSelloXMLValidaSusReferencias() throws Exception {
		byte[] sello = generar(TipoLlamada.OASIS_DSS, false);
		// System.out is swapped only around renovarTS and restored in finally, so a failing call
		// does not leave output captured.
		PrintStream salida = System.out;
		ByteArrayOutputStream capturada = new ByteArrayOutputStream();
		System.setOut(new PrintStream(capturada, true));
		RespuestaRenovarTS respuesta;
		try {
			respuesta = new RenovarTS().renovarTS(TiposInputDocument.DOCUMENT_HASH, datos, sello, false);
		} finally {
			System.setOut(salida);
		}
		assertEquals(EXITO, respuesta.getResultado());
		assertTrue(respuesta.getTimeStamp().contains("XMLTimeStampToken"));
		assertNotEquals(new String(sello), respuesta.getTimeStamp());
		// The renewal output must contain the core-validation message, showing the old XML seal's
		// signature was checked.
		assertTrue(capturada.toString().contains("Signature passed core validation"));
	}

	@Test
	public void renovarSelloDeOtroDocumentoEsErroneo() throws Exception {
		// Renewal must refuse a seal presented with a different document.
		RespuestaRenovarTS respuesta = new RenovarTS().renovarTS(TiposInputDocument.DOCUMENT_HASH, "adios".getBytes(), generar(TipoLlamada.OASIS_DSS, false), false);
		assertNotEquals(EXITO, respuesta.getResultado());
	}

	@Test
	public void tsaCaida() throws Exception {
		// Made while the service is up, so verification and renewal below can fail only on the
		// connection.
		byte[] sello = generar(TipoLlamada.RFC3161, false);
		// From here every client must turn the refused connection into ConexionException, not
		// null.
		TSASustituta.parar();
		try {
			generar(TipoLlamada.RFC3161, false);
			fail("GeneradorTS");
		} catch (ConexionException e) {
			// esperado
		}
		try {
			verificar(datos, sello);
			fail("VerificadorTS");
		} catch (ConexionException e) {
			// esperado
		}
		try {
			new RenovarTS().renovarTS(TiposInputDocument.DOCUMENT_HASH, datos, sello, false);
			fail("RenovarTS");
		} catch (ConexionException e) {
			// esperado
		}
	}

	@Test
	public void firmaSOAPConCadaReferenciaAlCertificado() throws Exception {
		// Tries each keyReferenceType for the SOAP signature. usar rewrites the test configuration
		// and clears the bundle cache before each request.
		for (String inclusion : new String[] {"Identifier", "IssuerSerialNumber"}) {
			ConfiguracionPruebas.usar("mecanismo.inclusion", inclusion);
			assertEquals(inclusion, EXITO, verificar(datos, generar(TipoLlamada.RFC3161, true)));
		}
	}

	@Test
	public void usuarioYPassword() throws Exception {
		ConfiguracionPruebas.usar("mecanismo.autentificacion", "user_password");
		assertNotNull(generar(TipoLlamada.RFC3161, true));
		// A wrong password must make both creation and verification return null.
		ConfiguracionPruebas.usar("mecanismo.autentificacion", "user_password", "password", "otra");
		assertNull(generar(TipoLlamada.RFC3161, false));
		assertNull(new VerificadorTS().verificarTS(TiposInputDocument.DOCUMENT_HASH, datos, "sello".getBytes(), false));
	}

	@Test
	public void asercionSAML() throws Exception {
		// SAML together with encryption, for creation and then renewal.
		ConfiguracionPruebas.usar("usar.saml", "SI");
		byte[] sello = generar(TipoLlamada.OASIS_DSS, true);
		assertNotNull(sello);
		assertEquals(EXITO, new RenovarTS().renovarTS(TiposInputDocument.DOCUMENT_HASH, datos, sello, false).getResultado());
	}

	@Test
	public void mecanismoNoSoportado() throws Exception {
		// An unknown mechanism fails while the request is still being built, so all three clients
		// answer null.
		ConfiguracionPruebas.usar("mecanismo.autentificacion", "kerberos");
		assertNull(generar(TipoLlamada.RFC3161, false));
		assertNull(new VerificadorTS().verificarTS(TiposInputDocument.DOCUMENT_HASH, datos, "sello".getBytes(), false));
		assertNull(new RenovarTS().renovarTS(TiposInputDocument.DOCUMENT_HASH, datos, "sello".getBytes(), false));
	}
}
