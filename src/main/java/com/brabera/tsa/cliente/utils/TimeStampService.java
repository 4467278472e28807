/*
 * Requests RFC 3161 time stamps from one TSA host, read from the configuracionCliente bundle, over
 * plain TCP, TLS sockets or HTTPS POST. Each public method builds a request with crearPeticion,
 * sends its DER bytes, and hands the reply to validarRespuesta, which checks it against the
 * request and returns the token. The port is fixed per instance from the TiposRFC constant. The
 * TLS paths build a fresh SSLContext from the configured keystore and truststore on every call.
 */
package com.brabera.tsa.cliente.utils;

import com.brabera.tsa.cliente.excepciones.AutenticacionException;
import com.brabera.tsa.cliente.tipos.TiposRFC;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Petición de sellos de tiempo RFC 3161 directamente a la TSA, por TCP, TCP sobre SSL o HTTPS.
 */
public class TimeStampService {

	/**
	 * Field initializers run before the constructor body, so a missing bundle or host key throws
	 * MissingResourceException before the port is read.
	 */
	private final ResourceBundle rs = ResourceBundle.getBundle("configuracionCliente");
	private final String host = rs.getString("host.rfc3161");
	private final int puerto;

	public TimeStampService(TiposRFC tipoRFC) {
		// The key is the enum constant's name lower-cased, so a constant named SSL would read
		// puerto.ssl; a non-numeric value throws NumberFormatException.
		this.puerto = Integer.parseInt(rs.getString("puerto." + tipoRFC.name().toLowerCase()));
	}

	public TimeStampToken requestTimeStamp(byte[] datos) throws IOException, TSPException, GeneralSecurityException {
		TimeStampRequest peticion = crearPeticion(datos);
		// try-with-resources closes the socket even when sending or validation throws.
		try (Socket socket = new Socket(host, puerto)) {
			return validarRespuesta(peticion, enviarTCP(socket, peticion.getEncoded()));
		}
	}

	public TimeStampToken requestTimeStampSSL(byte[] datos) throws IOException, TSPException, GeneralSecurityException, AutenticacionException {
		TimeStampRequest peticion = crearPeticion(datos);
		try (Socket socket = crearContextoSSL().getSocketFactory().createSocket(host, puerto)) {
			return validarRespuesta(peticion, enviarTCP(socket, peticion.getEncoded()));
		}
	}

	public TimeStampToken requestTimeStampHTTPS(byte[] datos) throws IOException, TSPException, GeneralSecurityException, AutenticacionException {
		TimeStampRequest peticion = crearPeticion(datos);
		// The request is posted to the root path of the same host and port that the socket
		// transports use.
		HttpsURLConnection conexion = (HttpsURLConnection) new URL("https://" + host + ":" + puerto + "/").openConnection();
		// Only this connection gets the client-certificate factory; the JVM-wide default HTTPS
		// socket factory is left unchanged.
		conexion.setSSLSocketFactory(crearContextoSSL().getSocketFactory());
		conexion.setDoOutput(true);
		conexion.setRequestMethod("POST");
		conexion.setRequestProperty("Content-Type", "application/timestamp-query");
		try (OutputStream out = conexion.getOutputStream()) {
			out.write(peticion.getEncoded());
		}
		try (InputStream in = conexion.getInputStream()) {
			// readAllBytes reads until the server closes the stream, so the whole DER response
			// arrives before parsing.
			return validarRespuesta(peticion, in.readAllBytes());
		}
	}

	/** Petición con el resumen SHA-1 de los datos, un nonce y el certificado de la TSA pedido. */
	private TimeStampRequest crearPeticion(byte[] datos) throws GeneralSecurityException {
		TimeStampRequestGenerator generador = new TimeStampRequestGenerator();
		generador.setCertReq(true);
		// A random 64-bit nonce lets validate tie the reply to this request; setCertReq asks the
		// TSA to put its certificate in the token.
		return generador.generate(OIWObjectIdentifiers.idSHA1, MessageDigest.getInstance("SHA1").digest(datos), new BigInteger(64, new SecureRandom()));
	}

	private TimeStampToken validarRespuesta(TimeStampRequest peticion, byte[] datosRespuesta) throws IOException, TSPException {
		TimeStampResponse respuesta = new TimeStampResponse(datosRespuesta);
		// validate throws TSPException when a returned token does not match the request's imprint,
		// nonce or certificate request.
		respuesta.validate(peticion);
		// A refused status carries no token and still passes validate, so the TSA's status text is
		// reported here.
		if (respuesta.getTimeStampToken() == null) {
			throw new TSPException("Sello denegado por la TSA: " + respuesta.getStatusString());
		}
		return respuesta.getTimeStampToken();
	}

	/** Mensaje TCP de la sección 3.3 de la RFC 3161: longitud, tipo (0 = tsaMsg) y petición. */
	private byte[] enviarTCP(Socket socket, byte[] peticion) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// The length counts the type byte plus the DER request: a 59-byte request is sent as
		// length 60, then byte 0, then the 59 bytes.
		out.writeInt(peticion.length + 1);
		out.writeByte(0);
		out.write(peticion);
		out.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// The received length also includes the type byte, so the body buffer is one byte shorter
		// and the type is read before the body.
		byte[] respuesta = new byte[in.readInt() - 1];
		int tipo = in.readByte();
		in.readFully(respuesta);
		// Type 5 is the final response message; any other type is reported with its payload
		// decoded in the platform charset.
		if (tipo != 5) {
			throw new IOException("Respuesta TCP de tipo " + tipo + ": " + new String(respuesta));
		}
		return respuesta;
	}

	/** Contexto SSL con el certificado del cliente y el almacén de confianza. */
	private SSLContext crearContextoSSL() throws GeneralSecurityException, AutenticacionException {
		char[] password = rs.getString("password.keystore").toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		try {
			// The key password is the same as the keystore password, both taken from the bundle.
			kmf.init(KeyStore.getInstance(new File(rs.getString("location.keystore")), password), password);
			tmf.init(KeyStore.getInstance(new File(rs.getString("location.trustkeystore")), rs.getString("password.trustkeystore").toCharArray()));
		} catch (IOException e) {
			throw new AutenticacionException(e);
		}
		SSLContext contexto = SSLContext.getInstance("TLS");
		// Passing null as the SecureRandom makes the provider use its default random source.
		contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return contexto;
	}
}
