/*
 * Checks RFCGeneradorTS over each RFC 3161 transport against TSASustituta. Each must give a valid
 * token over the same four bytes. ConexionException is expected when the service is down or drops
 * the connection, and AutenticacionException when HTTPS gets no client certificate.
 */
package com.brabera.tsa.cliente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.brabera.tsa.cliente.excepciones.AutenticacionException;
import com.brabera.tsa.cliente.excepciones.ConexionException;
import com.brabera.tsa.cliente.tipos.TiposRFC;
import com.brabera.tsa.sustituta.TSASustituta;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.MessageDigest;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

public class RFCGeneradorTSTest extends ConfiguracionPruebas {

	private final byte[] datos = "hola".getBytes();

	@Test
	public void selloPorLosTresTransportes() throws Exception {
		for (TiposRFC tipo : TiposRFC.values()) {
			TimeStampToken token = new RFCGeneradorTS().generarTS(tipo, datos);
			// Each transport must return a token whose imprint is the SHA-1 of datos, signed by
			// the TSA certificate.
			assertArrayEquals(tipo.name(), MessageDigest.getInstance("SHA1").digest(datos), token.getTimeStampInfo().getMessageImprintDigest());
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(ConfiguracionPruebas.certificadoTSA()));
		}
	}

	@Test(expected = ConexionException.class)
	public void tsaCaida() throws Exception {
		TSASustituta.parar();
		new RFCGeneradorTS().generarTS(TiposRFC.RFC3161, datos);
	}

	@Test(expected = ConexionException.class)
	public void tsaQueCierraLaConexion() throws Exception {
		// Port 0 lets the system pick a free port; the thread accepts one connection and closes it
		// without answering.
		try (ServerSocket servidor = new ServerSocket(0)) {
			new Thread(() -> {
				try {
					servidor.accept().close();
				} catch (IOException e) {
					// servidor cerrado
				}
			}).start();
			ConfiguracionPruebas.usar("puerto.rfc3161", String.valueOf(servidor.getLocalPort()));
			new RFCGeneradorTS().generarTS(TiposRFC.RFC3161, datos);
		}
	}

	@Test
	public void httpsSinCertificadoDeConfianza() throws Exception {
		// Un almacén sin clave privada: el cliente no presenta certificado
		ConfiguracionPruebas.usar("location.keystore", "src/main/resources/almacenes/confianza.jks", "password.keystore", "confianza123");
		try {
			new RFCGeneradorTS().generarTS(TiposRFC.RFC3161_HTTPS, datos);
			fail("Sin certificado de cliente, la TSA debe responder 401");
		} catch (AutenticacionException e) {
			// esperado
		}
	}
}
