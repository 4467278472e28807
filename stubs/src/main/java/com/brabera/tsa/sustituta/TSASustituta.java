/*
 * STAND-IN (stubs/): TSA sustituta para probar el cliente en esta máquina. No es la TSA real.
 * Sirve los servicios DSS (crear, verificar y renovar sellos) por SOAP/HTTP en las direcciones del WSDL del
 * cliente, y RFC 3161 por TCP, TCP sobre SSL y HTTPS en la máquina y puertos de configuracionCliente.
 * Los sellos se calculan de cada petición con Bouncy Castle (RFC 3161) y javax.xml.crypto.dsig (sello XML);
 * la seguridad WS-Security de las peticiones la comprueba XWSS, que también firma las respuestas.
 */
package com.brabera.tsa.sustituta;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.sun.xml.wss.ProcessingContext;
import com.sun.xml.wss.XWSSProcessor;
import com.sun.xml.wss.XWSSProcessorFactory;
import com.sun.xml.wss.impl.callback.CertificateValidationCallback;
import com.sun.xml.wss.impl.callback.DecryptionKeyCallback;
import com.sun.xml.wss.impl.callback.DynamicPolicyCallback;
import com.sun.xml.wss.impl.callback.PasswordValidationCallback;
import com.sun.xml.wss.impl.callback.SignatureKeyCallback;
import com.sun.xml.wss.impl.callback.SignatureVerificationKeyCallback;
import com.sun.xml.wss.impl.policy.mls.AuthenticationTokenPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TSASustituta {

	private static final String DSS = "urn:oasis:names:tc:dss:1.0:core:schema";
	private static final String DS = XMLSignature.XMLNS;
	private static final String SAML = "urn:oasis:names:tc:SAML:1.0:assertion";
	private static final String EXITO = "urn:oasis:names:tc:dss:1.0:resultmajor:Success";
	private static final String ERROR_PETICION = "urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError";
	private static final String ALMACEN = "stubs/almacenes/tsa.p12";
	private static final char[] PASSWORD = "tsa123".toCharArray();
	private static final AtomicLong serie = new AtomicLong(System.currentTimeMillis());

	private static final List<Closeable> servidores = new ArrayList<>();
	private static KeyStore almacen;
	private static PrivateKey claveTSA;
	private static X509Certificate certificadoTSA;
	private static TimeStampResponseGenerator generadorRespuestas;
	private static String usuario;
	private static String password;

	public static void main(String[] args) throws Exception {
		arrancar();
		System.out.println("TSA sustituta en marcha. Ctrl+C para pararla.");
		Thread.currentThread().join();
	}

	/** Arranca los servicios DSS y los tres transportes RFC 3161. */
	public static synchronized void arrancar() throws Exception {
		if (!servidores.isEmpty()) {
			return;
		}
		almacen = KeyStore.getInstance(new File(ALMACEN), PASSWORD);
		claveTSA = (PrivateKey) almacen.getKey("tsa", PASSWORD);
		certificadoTSA = (X509Certificate) almacen.getCertificate("tsa");
		TimeStampTokenGenerator generadorSellos = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", claveTSA, certificadoTSA),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
		generadorSellos.addCertificates(new JcaCertStore(Collections.singletonList(certificadoTSA)));
		generadorRespuestas = new TimeStampResponseGenerator(generadorSellos, TSPAlgorithms.ALLOWED);

		ResourceBundle rs = ResourceBundle.getBundle("configuracionCliente");
		String host = rs.getString("host.rfc3161");
		usuario = rs.getString("usuario");
		password = rs.getString("password");
		arrancarDSS();
		InetAddress direccion = InetAddress.getByName(host);
		SSLContext contextoSSL = contextoSSL();
		arrancarTCP(new ServerSocket(Integer.parseInt(rs.getString("puerto.rfc3161")), 50, direccion), "RFC3161");
		SSLServerSocket ssl = (SSLServerSocket) contextoSSL.getServerSocketFactory().createServerSocket(Integer.parseInt(rs.getString("puerto.rfc3161_ssl")), 50, direccion);
		ssl.setNeedClientAuth(true);
		arrancarTCP(ssl, "RFC3161_SSL");
		arrancarHTTPS(new InetSocketAddress(direccion, Integer.parseInt(rs.getString("puerto.rfc3161_https"))), contextoSSL);
	}

	/** Para todos los servicios (la TSA queda caída). */
	public static synchronized void parar() throws IOException {
		for (Closeable servidor : servidores) {
			servidor.close();
		}
		servidores.clear();
	}

	// ---------------------------------------------------------------- RFC 3161

	/** Respuesta RFC 3161 a una petición DER: concedida con un sello, o denegada por TimeStampResponseGenerator. */
	private static byte[] responderRFC3161(TimeStampRequest peticion) throws Exception {
		TimeStampResponse respuesta = generadorRespuestas.generate(peticion, BigInteger.valueOf(serie.incrementAndGet()), new Date());
		return respuesta.getEncoded();
	}

	/** TCP (y TCP sobre SSL) con el formato de la sección 3.3 de la RFC 3161. */
	private static void arrancarTCP(ServerSocket servidor, String nombre) {
		Thread hilo = new Thread(() -> {
			while (!servidor.isClosed()) {
				try {
					Socket socket = servidor.accept();
					new Thread(() -> atenderTCP(socket, nombre)).start();
				} catch (IOException e) {
					// servidor cerrado
				}
			}
		});
		hilo.setDaemon(true);
		hilo.start();
		// Parada: cerrar el socket y esperar al hilo, que mientras está en accept() aún puede aceptar una conexión
		servidores.add(() -> {
			servidor.close();
			try {
				hilo.join();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
	}

	private static void atenderTCP(Socket socket, String nombre) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] mensaje = new byte[in.readInt() - 1];
			int tipo = in.readByte();
			in.readFully(mensaje);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			byte[] respuesta;
			int tipoRespuesta = 5;
			try {
				if (tipo != 0) {
					throw new IOException("tipo de mensaje TCP " + tipo);
				}
				respuesta = responderRFC3161(new TimeStampRequest(mensaje));
			} catch (Exception e) {
				respuesta = ("Peticion incorrecta: " + e.getMessage()).getBytes("UTF-8");
				tipoRespuesta = 6;
			}
			out.writeInt(respuesta.length + 1);
			out.writeByte(tipoRespuesta);
			out.write(respuesta);
			out.flush();
			System.out.println(nombre + " | " + (tipoRespuesta == 5 ? "respuesta RFC 3161 enviada" : "mensaje de error"));
		} catch (IOException e) {
			System.out.println(nombre + " | conexion fallida: " + e.getMessage());
		}
	}

	/** HTTPS: POST application/timestamp-query; 401 sin certificado de cliente de confianza, 400 si no es un TimeStampReq. */
	private static void arrancarHTTPS(InetSocketAddress direccion, SSLContext contextoSSL) throws Exception {
		HttpsServer servidor = HttpsServer.create(direccion, 50);
		servidor.setHttpsConfigurator(new HttpsConfigurator(contextoSSL) {
			public void configure(HttpsParameters parametros) {
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				ssl.setWantClientAuth(true);
				parametros.setSSLParameters(ssl);
			}
		});
		servidor.createContext("/", intercambio -> {
			int estado = 200;
			byte[] respuesta = new byte[0];
			try {
				((HttpsExchange) intercambio).getSSLSession().getPeerCertificates();
				try {
					respuesta = responderRFC3161(new TimeStampRequest(intercambio.getRequestBody().readAllBytes()));
				} catch (Exception e) {
					estado = 400;
				}
			} catch (IOException sinCertificado) {
				estado = 401;
			}
			System.out.println("RFC3161_HTTPS | " + estado);
			intercambio.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			enviar(intercambio, estado, respuesta);
		});
		arrancarHTTP(servidor);
	}

	/** Contexto TLS del servidor: su clave "servidor", y confianza sólo en el certificado del cliente. */
	private static SSLContext contextoSSL() throws Exception {
		KeyStore claves = KeyStore.getInstance("PKCS12");
		claves.load(null, null);
		claves.setKeyEntry("servidor", almacen.getKey("servidor", PASSWORD), PASSWORD, almacen.getCertificateChain("servidor"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(claves, PASSWORD);
		KeyStore confianza = KeyStore.getInstance("PKCS12");
		confianza.load(null, null);
		confianza.setCertificateEntry("cliente", almacen.getCertificate("cliente"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(confianza);
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return contexto;
	}

	private static void arrancarHTTP(HttpServer servidor) {
		servidor.setExecutor(Executors.newFixedThreadPool(8, r -> {
			Thread hilo = new Thread(r);
			hilo.setDaemon(true);
			return hilo;
		}));
		servidor.start();
		servidores.add(() -> servidor.stop(0));
	}

	private static void enviar(HttpExchange intercambio, int estado, byte[] respuesta) throws IOException {
		intercambio.sendResponseHeaders(estado, respuesta.length == 0 ? -1 : respuesta.length);
		try (OutputStream out = intercambio.getResponseBody()) {
			out.write(respuesta);
		}
	}

	// ---------------------------------------------------------------- DSS

	/** Un servidor HTTP por cada puerto de los soap:address del WSDL del cliente. */
	private static void arrancarDSS() throws Exception {
		URL wsdl = TSASustituta.class.getResource("/com/brabera/tsa/cliente/ws/" + ResourceBundle.getBundle("configuracionCliente").getString("wsdl.servicios"));
		NodeList direcciones = parsear(wsdl.openStream()).getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/soap/", "address");
		HttpServer servidor = null;
		for (int i = 0; i < direcciones.getLength(); i++) {
			URL direccion = new URL(((Element) direcciones.item(i)).getAttribute("location"));
			if (servidor == null) {
				servidor = HttpServer.create(new InetSocketAddress(direccion.getHost(), direccion.getPort()), 50);
			}
			servidor.createContext(direccion.getPath(), TSASustituta::atenderDSS);
		}
		arrancarHTTP(servidor);
	}

	private static void atenderDSS(HttpExchange intercambio) throws IOException {
		Seguridad seguridad = new Seguridad();
		String operacion = intercambio.getRequestURI().getPath();
		String respuesta;
		int estado = 200;
		try {
			MimeHeaders cabeceras = new MimeHeaders();
			cabeceras.addHeader("Content-Type", intercambio.getRequestHeaders().getFirst("Content-Type"));
			SOAPMessage mensaje = MessageFactory.newInstance().createMessage(cabeceras, intercambio.getRequestBody());
			String vacia = "<xwss:SecurityConfiguration xmlns:xwss=\"http://java.sun.com/xml/ns/xwss/config\"/>";
			XWSSProcessor procesador = XWSSProcessorFactory.newInstance().createProcessorForSecurityConfiguration(new ByteArrayInputStream(vacia.getBytes("UTF-8")), seguridad);
			ProcessingContext contexto = new ProcessingContext();
			contexto.setSOAPMessage(mensaje);
			mensaje = procesador.verifyInboundMessage(contexto);
			if (seguridad.sujetoSAML != null) {
				// XWSS sólo avisa de una aserción sender-vouches inválida: el firmante debe responder por el sujeto
				if (seguridad.firmante == null || !new X500Principal(seguridad.sujetoSAML).equals(seguridad.firmante.getSubjectX500Principal())) {
					throw new SecurityException("Aserción SAML de " + seguridad.sujetoSAML + " no respaldada por la firma del mensaje");
				}
				seguridad.descripcion.append(" SAML de ").append(seguridad.sujetoSAML).append(';');
			}
			Element peticion = (Element) mensaje.getSOAPBody().getElementsByTagNameNS(DSS, "*").item(0);
			Document doc = parsear(new ByteArrayInputStream(serializar(peticion).getBytes("UTF-8")));
			operacion += " " + doc.getDocumentElement().getLocalName();
			respuesta = operar(doc.getDocumentElement());
		} catch (Exception e) {
			estado = 500;
			respuesta = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escapar(String.valueOf(e.getMessage())) + "</faultstring></SOAP-ENV:Fault>";
		}
		String resultado = estado == 500 ? "SOAP Fault" : respuesta.replaceAll("(?s).*<dss:ResultMajor>([^<]*)</dss:ResultMajor>(<dss:ResultMessage>([^<]*))?.*", "$1 $3");
		System.out.println("DSS " + operacion + " |" + seguridad.descripcion + " | " + resultado);
		intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		enviar(intercambio, estado, firmar(("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ respuesta + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes("UTF-8")));
	}

	/**
	 * La respuesta firmada por la TSA con XWSS (certificado "tsa" incluido), como exige el client.xml del cliente.
	 * El sobre usa el prefijo SOAP-ENV: JAX-WS declara ese prefijo en el sobre que entrega al cliente, y con otro
	 * prefijo para el mismo espacio de nombres la firma ya no se verifica.
	 */
	private static byte[] firmar(byte[] sobre) throws IOException {
		try {
			String configuracion = "<xwss:SecurityConfiguration xmlns:xwss=\"http://java.sun.com/xml/ns/xwss/config\"><xwss:Sign><xwss:X509Token certificateAlias=\"tsa\"/></xwss:Sign></xwss:SecurityConfiguration>";
			XWSSProcessor procesador = XWSSProcessorFactory.newInstance().createProcessorForSecurityConfiguration(new ByteArrayInputStream(configuracion.getBytes("UTF-8")), callbacks -> {
				for (Callback callback : callbacks) {
					if (!(callback instanceof SignatureKeyCallback && ((SignatureKeyCallback) callback).getRequest() instanceof SignatureKeyCallback.AliasPrivKeyCertRequest)) {
						throw new UnsupportedCallbackException(callback);
					}
					SignatureKeyCallback.AliasPrivKeyCertRequest peticion = (SignatureKeyCallback.AliasPrivKeyCertRequest) ((SignatureKeyCallback) callback).getRequest();
					peticion.setPrivateKey(claveTSA);
					peticion.setX509Certificate(certificadoTSA);
				}
			});
			MimeHeaders cabeceras = new MimeHeaders();
			cabeceras.addHeader("Content-Type", "text/xml; charset=utf-8");
			ProcessingContext contexto = new ProcessingContext();
			contexto.setSOAPMessage(MessageFactory.newInstance().createMessage(cabeceras, new ByteArrayInputStream(sobre)));
			SOAPMessage firmado = procesador.secureOutboundMessage(contexto);
			firmado.saveChanges();
			ByteArrayOutputStream salida = new ByteArrayOutputStream();
			firmado.writeTo(salida);
			return salida.toByteArray();
		} catch (Exception e) {
			throw new IOException("No se pudo firmar la respuesta", e);
		}
	}

	/** Crea, verifica o renueva un sello según la petición DSS. */
	private static String operar(Element peticion) throws Exception {
		String resultado;
		String sello = "";
		try {
			byte[] resumen = resumenDocumento(peticion);
			Element anterior = hijo(peticion, "PreviousTimestamp");
			Element firmado = hijo(peticion, "SignatureObject");
			if (peticion.getLocalName().equals("VerifyRequest")) {
				verificarSello(hijo(firmado, "Timestamp"), resumen);
			} else if (anterior != null) {
				Element selloAnterior = hijo(anterior, "Timestamp");
				verificarSello(selloAnterior, resumen);
				sello = crearSello(hijo(selloAnterior, "RFC3161TimeStampToken") != null, resumen);
			} else {
				Element tipo = hijo(peticion, "SignatureType");
				sello = crearSello(tipo == null || tipo.getTextContent().trim().equals("urn:ietf:rfc:3161"), resumen);
			}
			resultado = "<dss:ResultMajor>" + EXITO + "</dss:ResultMajor>";
		} catch (Exception e) {
			resultado = "<dss:ResultMajor>" + ERROR_PETICION + "</dss:ResultMajor><dss:ResultMessage>" + escapar(e.getMessage()) + "</dss:ResultMessage>";
		}
		String nombre = peticion.getLocalName().equals("VerifyRequest") ? "dss:VerifyResponse" : "dss:SignResponse";
		return "<" + nombre + " xmlns:dss=\"" + DSS + "\"><dss:Result>" + resultado + "</dss:Result>"
				+ (sello.isEmpty() ? "" : "<dss:SignatureObject>" + sello + "</dss:SignatureObject>") + "</" + nombre + ">";
	}

	/** Resumen SHA-1 del documento: el DocumentHash enviado, o el de los datos del Document. */
	private static byte[] resumenDocumento(Element peticion) throws Exception {
		Element documentos = hijo(peticion, "InputDocuments");
		Element hash = hijo(documentos, "DocumentHash");
		if (hash != null) {
			Element metodo = (Element) hash.getElementsByTagNameNS(DS, "DigestMethod").item(0);
			if (metodo == null || !metodo.getAttribute("Algorithm").equals(DS + "sha1")) {
				throw new IllegalArgumentException("Algoritmo de resumen no soportado");
			}
			return Base64.getMimeDecoder().decode(hash.getElementsByTagNameNS(DS, "DigestValue").item(0).getTextContent().trim());
		}
		Element documento = hijo(documentos, "Document");
		if (documento == null) {
			throw new IllegalArgumentException("InputDocuments vacío");
		}
		Element datos = (Element) documento.getElementsByTagNameNS(DSS, "*").item(0);
		byte[] contenido;
		switch (datos.getLocalName()) {
			case "Base64Data":
			case "Base64XML":
				contenido = Base64.getMimeDecoder().decode(datos.getTextContent().trim());
				break;
			case "InlineXML":
				StringBuilder xml = new StringBuilder();
				for (Node n = datos.getFirstChild(); n != null; n = n.getNextSibling()) {
					xml.append(n.getNodeType() == Node.TEXT_NODE ? n.getNodeValue() : serializar(n));
				}
				contenido = xml.toString().getBytes("UTF-8");
				break;
			default:
				contenido = datos.getTextContent().getBytes("UTF-8");
		}
		return MessageDigest.getInstance("SHA1").digest(contenido);
	}

	/** Un sello nuevo del resumen: un token RFC 3161 o un sello XML firmado por la TSA. */
	private static String crearSello(boolean rfc3161, byte[] resumen) throws Exception {
		BigInteger numero = BigInteger.valueOf(serie.incrementAndGet());
		if (rfc3161) {
			TimeStampRequestGenerator peticion = new TimeStampRequestGenerator();
			peticion.setCertReq(true);
			TimeStampToken token = generadorRespuestas.generate(peticion.generate(TSPAlgorithms.SHA1, resumen), numero, new Date()).getTimeStampToken();
			return "<dss:Timestamp><dss:RFC3161TimeStampToken>" + Base64.getEncoder().encodeToString(token.getEncoded()) + "</dss:RFC3161TimeStampToken></dss:Timestamp>";
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element sello = doc.createElementNS(DSS, "dss:Timestamp");
		sello.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dss", DSS);
		doc.appendChild(sello);
		Element tstInfo = doc.createElementNS(DSS, "dss:TstInfo");
		String[][] campos = {{"SerialNumber", numero.toString()}, {"CreationTime", java.time.Instant.now().toString()}, {"Policy", "1.3.6.1.4.1.99999.1"}};
		for (String[] campo : campos) {
			tstInfo.appendChild(doc.createElementNS(DSS, "dss:" + campo[0])).setTextContent(campo[1]);
		}
		Element documento = doc.createElementNS(DSS, "dss:DocumentHash");
		((Element) documento.appendChild(doc.createElementNS(DS, "ds:DigestMethod"))).setAttribute("Algorithm", DS + "sha1");
		documento.appendChild(doc.createElementNS(DS, "ds:DigestValue")).setTextContent(Base64.getEncoder().encodeToString(resumen));

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		List<Transform> c14n = Collections.singletonList(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
		DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
		List<Reference> referencias = Arrays.asList(
				fac.newReference("#TstInfo", sha256, c14n, DSS + ":XMLTimeStampToken", null),
				fac.newReference("#DocumentoSellado", sha256, c14n, null, null));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		XMLSignature firma = fac.newXMLSignature(
				fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
						fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), referencias),
				kif.newKeyInfo(Arrays.asList(kif.newKeyValue(certificadoTSA.getPublicKey()), kif.newX509Data(Collections.singletonList(certificadoTSA)))),
				Arrays.asList(fac.newXMLObject(Collections.singletonList(new DOMStructure(tstInfo)), "TstInfo", null, null),
						fac.newXMLObject(Collections.singletonList(new DOMStructure(documento)), "DocumentoSellado", null, null)),
				null, null);
		DOMSignContext contexto = new DOMSignContext(claveTSA, sello);
		contexto.setDefaultNamespacePrefix("ds");
		firma.sign(contexto);
		return serializar(sello);
	}

	/** Comprueba que el sello está firmado por la TSA y que sella el documento de ese resumen. */
	private static void verificarSello(Element sello, byte[] resumen) throws Exception {
		if (sello == null) {
			throw new IllegalArgumentException("Falta el sello");
		}
		Element token = hijo(sello, "RFC3161TimeStampToken");
		if (token != null) {
			TimeStampToken tst = new TimeStampToken(new org.bouncycastle.cms.CMSSignedData(Base64.getMimeDecoder().decode(token.getTextContent().trim())));
			tst.validate(new JcaSimpleSignerInfoVerifierBuilder().build(certificadoTSA));
			if (!tst.getTimeStampInfo().getMessageImprintAlgOID().equals(OIWObjectIdentifiers.idSHA1) || !Arrays.equals(tst.getTimeStampInfo().getMessageImprintDigest(), resumen)) {
				throw new IllegalArgumentException("El sello no corresponde al documento");
			}
			return;
		}
		Document doc = parsear(new ByteArrayInputStream(serializar(sello).getBytes("UTF-8")));
		Node firma = doc.getElementsByTagNameNS(DS, "Signature").item(0);
		if (firma == null) {
			throw new IllegalArgumentException("El sello no tiene firma");
		}
		DOMValidateContext contexto = new DOMValidateContext(certificadoTSA.getPublicKey(), firma);
		if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto)) {
			throw new IllegalArgumentException("La firma del sello no es válida");
		}
		NodeList objetos = doc.getElementsByTagNameNS(DS, "Object");
		Element sellado = null;
		for (int i = 0; i < objetos.getLength(); i++) {
			if ("DocumentoSellado".equals(((Element) objetos.item(i)).getAttribute("Id"))) {
				sellado = (Element) ((Element) objetos.item(i)).getElementsByTagNameNS(DS, "DigestValue").item(0);
			}
		}
		if (sellado == null || !Arrays.equals(Base64.getMimeDecoder().decode(sellado.getTextContent().trim()), resumen)) {
			throw new IllegalArgumentException("El sello no corresponde al documento");
		}
	}

	// ---------------------------------------------------------------- WS-Security

	/** CallbackHandler de XWSS: contraseña del UsernameToken, clave simétrica y certificados de confianza. */
	private static class Seguridad implements javax.security.auth.callback.CallbackHandler {
		private final StringBuilder descripcion = new StringBuilder();
		private X509Certificate firmante;
		private String sujetoSAML;

		public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
			for (Callback callback : callbacks) {
				try {
					if (callback instanceof PasswordValidationCallback) {
						((PasswordValidationCallback) callback).setValidator(p -> {
							PasswordValidationCallback.PlainTextPasswordRequest peticion = (PasswordValidationCallback.PlainTextPasswordRequest) p;
							boolean valido = usuario.equals(peticion.getUsername()) && password.equals(peticion.getPassword());
							descripcion.append(" UsernameToken de ").append(peticion.getUsername()).append(valido ? ";" : " (contraseña incorrecta);");
							return valido;
						});
					} else if (callback instanceof DecryptionKeyCallback && ((DecryptionKeyCallback) callback).getRequest() instanceof DecryptionKeyCallback.AliasSymmetricKeyRequest) {
						DecryptionKeyCallback.AliasSymmetricKeyRequest peticion = (DecryptionKeyCallback.AliasSymmetricKeyRequest) ((DecryptionKeyCallback) callback).getRequest();
						peticion.setSymmetricKey((SecretKey) almacen.getKey(peticion.getAlias(), PASSWORD));
						descripcion.append(" cuerpo cifrado con ").append(peticion.getAlias()).append(';');
					} else if (callback instanceof DynamicPolicyCallback && ((DynamicPolicyCallback) callback).getSecurityPolicy() instanceof AuthenticationTokenPolicy.SAMLAssertionBinding) {
						// La aserción recibida: su sujeto se comprueba contra el firmante al acabar la verificación
						Element asercion = ((AuthenticationTokenPolicy.SAMLAssertionBinding) ((DynamicPolicyCallback) callback).getSecurityPolicy()).getAssertion();
						Node sujeto = asercion.getElementsByTagNameNS(SAML, "NameIdentifier").item(0);
						sujetoSAML = sujeto == null ? "(sin sujeto)" : sujeto.getTextContent();
					} else if (callback instanceof CertificateValidationCallback) {
						((CertificateValidationCallback) callback).setValidator(certificado -> confiable(certificado) != null);
					} else if (callback instanceof SignatureVerificationKeyCallback && ((SignatureVerificationKeyCallback) callback).getRequest() instanceof SignatureVerificationKeyCallback.X509CertificateRequest) {
						SignatureVerificationKeyCallback.X509CertificateRequest peticion = (SignatureVerificationKeyCallback.X509CertificateRequest) ((SignatureVerificationKeyCallback) callback).getRequest();
						peticion.setX509Certificate(buscar(peticion));
					} else {
						throw new UnsupportedCallbackException(callback);
					}
				} catch (UnsupportedCallbackException e) {
					throw e;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}

		/** El certificado de confianza que coincide con la referencia de la firma (identificador o emisor y serie). */
		private X509Certificate buscar(SignatureVerificationKeyCallback.X509CertificateRequest peticion) throws Exception {
			X509Certificate certificado = (X509Certificate) almacen.getCertificate("cliente");
			boolean coincide;
			if (peticion instanceof SignatureVerificationKeyCallback.X509SubjectKeyIdentifierBasedRequest) {
				byte[] ski = ASN1OctetString.getInstance(ASN1OctetString.getInstance(certificado.getExtensionValue("2.5.29.14")).getOctets()).getOctets();
				coincide = Arrays.equals(ski, ((SignatureVerificationKeyCallback.X509SubjectKeyIdentifierBasedRequest) peticion).getSubjectKeyIdentifier());
			} else {
				SignatureVerificationKeyCallback.X509IssuerSerialBasedRequest is = (SignatureVerificationKeyCallback.X509IssuerSerialBasedRequest) peticion;
				coincide = certificado.getSerialNumber().equals(is.getSerialNumber()) && certificado.getIssuerX500Principal().equals(new X500Principal(is.getIssuerName()));
			}
			return coincide ? confiable(certificado) : null;
		}

		/** Sólo se confía en los certificados de confianza del almacén de la TSA. */
		private X509Certificate confiable(X509Certificate certificado) {
			try {
				if (almacen.getCertificateAlias(certificado) == null || !almacen.isCertificateEntry(almacen.getCertificateAlias(certificado))) {
					descripcion.append(" firma de certificado no confiable;");
					return null;
				}
			} catch (Exception e) {
				return null;
			}
			firmante = certificado;
			descripcion.append(" firmado por ").append(certificado.getSubjectX500Principal().getName()).append(';');
			return certificado;
		}
	}

	// ---------------------------------------------------------------- XML

	private static Element hijo(Element padre, String nombre) {
		return padre == null ? null : (Element) padre.getElementsByTagNameNS(DSS, nombre).item(0);
	}

	private static Document parsear(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(in);
	}

	private static String serializar(Node nodo) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(nodo), new StreamResult(writer));
		return writer.toString();
	}

	private static String escapar(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
