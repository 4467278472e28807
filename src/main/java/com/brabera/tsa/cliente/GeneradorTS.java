/*
 * Builds a DSS SignRequest for a document, secures it with WS-Security and sends it to the
 * creation port, returning the answer's dss:Timestamp element as XML bytes. generarTS fills the
 * xmlPatron placeholders from configuracionCliente and the chosen input type, then gets the
 * outbound XWSS configuration from configuracionSeguridad. The reply is checked with the client
 * XML configuration before its ResultMajor is read. Transport failures become ConexionException.
 * Any other failure, including an unsupported authentication mechanism or a missing key, is
 * printed and gives null, as does a reply without success or without a timestamp.
 */
package com.brabera.tsa.cliente;

import com.brabera.tsa.cliente.excepciones.ConexionException;
import com.brabera.tsa.cliente.excepciones.DSSException;
import com.brabera.tsa.cliente.tipos.TipoLlamada;
import com.brabera.tsa.cliente.tipos.TiposInputDocument;
import com.brabera.tsa.cliente.utils.ClienteUtils;
import com.brabera.tsa.cliente.ws.CrearServicioWebTS;
import com.brabera.tsa.cliente.ws.SecurityEnvironmentHandler;
import com.sun.xml.ws.client.ClientTransportException;
import com.sun.xml.wss.ProcessingContext;
import com.sun.xml.wss.XWSSProcessorFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.w3c.dom.Node;

/**
 * Clase encargada de pedir un sello de tiempo al servicio DSS de creación.
 */
public class GeneradorTS {

	private static final String DSS = "urn:oasis:names:tc:dss:1.0:core:schema";
	private static final QName portQName = new QName("http://www.map.es/TSA/V1/TSA.wsdl", "CreateTimeStampWSPort");
	/**
	 * Created once when the class loads and shared by every GeneradorTS, so each call only creates
	 * a new Dispatch on it.
	 */
	private static Service service = new CrearServicioWebTS();

	/**
	 * Pide un sello de tiempo del documento.
	 *
	 * @param tipoLlamada RFC3161 (sello RFC 3161) u OASIS_DSS (sello XML)
	 * @param fichero Contenido del documento
	 * @param inputDocument Tipo de documento a proporcionar en la petición
	 * @param usarCifradoSimetrico Indica si debe cifrarse el cuerpo SOAP usando la clave simétrica
	 * @return El elemento dss:Timestamp de la respuesta, o null si se produce un error
	 * @throws ConexionException Si no se puede conectar con el servicio
	 */
	public byte[] generarTS(TipoLlamada tipoLlamada, byte[] fichero, TiposInputDocument inputDocument, boolean usarCifradoSimetrico) throws ConexionException {
		try {
			// The bundle is looked up on each call and passed to configuracionSeguridad, so a
			// request and its security configuration read the same values. A missing key throws
			// MissingResourceException, which ends in the generic catch and null.
			ResourceBundle rs = ResourceBundle.getBundle("configuracionCliente");
			String xml = ConstantesCliente.PatronesLLamadas.xmlPatron.replace("$$$Aplicacion$$$", rs.getString("ident.aplicacion"));
			// Only RFC3161 gives "urn:ietf:rfc:3161"; OASIS_DSS, and any other value, asks for DSS
			// + ":XMLTimeStampToken".
			xml = xml.replace("$$$SIGNATURETYPE$$$", tipoLlamada == TipoLlamada.RFC3161 ? "urn:ietf:rfc:3161" : DSS + ":XMLTimeStampToken");

			// Stays empty for an input type with no case below, such as TRANSFORMED_DATA, which
			// sends an empty dss:InputDocuments that the service answers with an error.
			String inputDocumentToken = "";
			switch (inputDocument) {
				case DOCUMENT_HASH:
					// Only the 20-byte SHA-1 digest travels, as 28 Base64 characters, never the
					// document itself; the method URI names sha1 to match.
					String resumen = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest(fichero));
					inputDocumentToken = "<dss:DocumentHash><ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/><ds:DigestValue>" + resumen + "</ds:DigestValue></dss:DocumentHash>";
					break;
				case BASE64XML:
					inputDocumentToken = "<dss:Document><dss:Base64XML>" + Base64.getEncoder().encodeToString(fichero) + "</dss:Base64XML></dss:Document>";
					break;
				case INLINEXML:
					// The text is spliced in as markup, so the document must be well-formed UTF-8
					// XML, or the envelope fails to parse and the call returns null.
					inputDocumentToken = "<dss:Document><dss:InlineXML>" + ClienteUtils.inlineXML(fichero) + "</dss:InlineXML></dss:Document>";
					break;
				case ESCAPEDXML:
					// Escaping &, < and > lets any document text ride inside the element;
					// unescaped, it gives back the original bytes.
					inputDocumentToken = "<dss:Document><dss:EscapedXML>" + ClienteUtils.escapedXML(fichero) + "</dss:EscapedXML></dss:Document>";
					break;
				case BASE64DATA:
					inputDocumentToken = "<dss:Document><dss:Base64Data>" + Base64.getEncoder().encodeToString(fichero) + "</dss:Base64Data></dss:Document>";
					break;
			}
			xml = xml.replace("$$$InputDocument$$$", inputDocumentToken);
			System.out.println("llamando al WS " + xml);

			SOAPMessage message = MessageFactory.newInstance().createMessage();
			message.getSOAPPart().setContent(new StreamSource(new StringReader(xml)));

			ProcessingContext context = new ProcessingContext();
			context.setSOAPMessage(message);
			// SecurityEnvironmentHandler supplies the signing, symmetric and SAML material, and
			// its constructor loads both keystores on every call. A DSSException from
			// configuracionSeguridad lands in the generic catch.
			SOAPMessage secureMsg = XWSSProcessorFactory.newInstance().createProcessorForSecurityConfiguration(
					new ByteArrayInputStream(configuracionSeguridad(rs, usarCifradoSimetrico).getBytes("UTF8")),
					new SecurityEnvironmentHandler("client")).secureOutboundMessage(context);

			// MESSAGE mode sends the secured envelope as it is, headers included, and returns the
			// whole reply envelope, which verifyInboundMessage needs.
			Dispatch<SOAPMessage> smDispatch = service.createDispatch(portQName, SOAPMessage.class, Service.Mode.MESSAGE);
			// La respuesta se comprueba con la configuración XWSS del cliente (location.clientXML)
			ProcessingContext contextoRespuesta = new ProcessingContext();
			contextoRespuesta.setSOAPMessage(smDispatch.invoke(secureMsg));
			SOAPMessage response;
			try (InputStream clientConfig = new FileInputStream(rs.getString("location.clientXML"))) {
				response = XWSSProcessorFactory.newInstance().createProcessorForSecurityConfiguration(clientConfig, new SecurityEnvironmentHandler("client")).verifyInboundMessage(contextoRespuesta);
			}

			// Both lookups search the whole SOAP part by DSS namespace and take the first match.
			// Only the ":Success" suffix counts: ".../resultmajor:Success" passes and
			// ".../resultmajor:RequesterError" does not.
			Node resultMajor = response.getSOAPPart().getElementsByTagNameNS(DSS, "ResultMajor").item(0);
			Node timeStamp = response.getSOAPPart().getElementsByTagNameNS(DSS, "Timestamp").item(0);
			if (resultMajor == null || !resultMajor.getTextContent().endsWith(":Success") || timeStamp == null) {
				System.out.println("Respuesta erronea: " + ClienteUtils.sourceToXMLString(new DOMSource(response.getSOAPPart()), false));
				return null;
			}
			return ClienteUtils.sourceToXMLString(new DOMSource(timeStamp), false).getBytes();

		} catch (ClientTransportException cExp) {
			// The transport exception is not kept as a cause; only this message reaches the
			// caller.
			throw new ConexionException("Error de conexion. Compruebe el Host establecido o que el servicio este habilitado");
		} catch (Exception e) {
			// Every other failure is printed here, and the method falls through to return null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Configuración XWSS de la petición según el mecanismo de autenticación de configuracionCliente.
	 */
	private String configuracionSeguridad(ResourceBundle rs, boolean usarCifradoSimetrico) throws DSSException {
		// Compared ignoring case, so "firmasoap" also selects the X.509 signature.
		String mecanismoAutenticacion = rs.getString("mecanismo.autentificacion");
		String patron;
		if (mecanismoAutenticacion.equalsIgnoreCase("FirmaSOAP")) {
			// mecanismo.inclusion becomes the keyReferenceType of the X509Token, e.g. "Identifier"
			// or "IssuerSerialNumber" in the tests.
			patron = ConstantesCliente.PatronesLLamadas.autClienPatron.replace("$$$IDENTIFIER$$$", rs.getString("mecanismo.inclusion"));
		} else if (mecanismoAutenticacion.equalsIgnoreCase("user_password")) {
			patron = ConstantesCliente.PatronesLLamadas.autClienPatronUserName.replace("$$PASSW$$", rs.getString("password")).replace("$$USER$$", rs.getString("usuario"));
		} else {
			throw new DSSException("Mecanismo de autenticaci\u00f3n no soportado");
		}
		// Checked after the mechanism, so an unsupported mechanism still throws with SAML on. "SI"
		// must match exactly, and the SAML pattern then replaces the one chosen above.
		if ("SI".equals(rs.getString("usar.saml"))) {
			patron = ConstantesCliente.PatronesLLamadas.tokenSAML.replace("$$ALIAS$$", rs.getString("nombre.cert"));
		}
		// clave.simetrica.alias is read even when encryption is off, so that property must exist
		// in every case.
		String cifrado = "<xwss:Encrypt><xwss:SymmetricKey keyAlias=\"" + rs.getString("clave.simetrica.alias") + "\"/><xwss:EncryptionTarget type=\"qname\" value=\"SOAP-BODY\"/></xwss:Encrypt>";
		return patron.replace("$$$ENCRITACION$$$", usarCifradoSimetrico ? cifrado : "");
	}
}
