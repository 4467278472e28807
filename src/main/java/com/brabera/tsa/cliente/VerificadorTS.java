/*
 * Builds a DSS verify request for a timestamp, sends it as a WS-Security protected SOAP message
 * and returns the service's major result and message. verificarTS wraps a bare token in a
 * dss:Timestamp element, fills the request template's application, input-document and timestamp
 * placeholders, and hands the XML to invokeService. invokeService parses the XML into a
 * SOAPMessage and builds an outbound security policy from the configuracionCliente bundle. It then
 * secures and dispatches the message and checks the reply with a second processor loaded from the
 * file named by location.clientXML. Most failures are printed and surface as a null result, while
 * transport errors become ConexionException.
 */
package com.brabera.tsa.cliente;

import com.brabera.tsa.cliente.excepciones.ConexionException;
import com.brabera.tsa.cliente.excepciones.DSSException;
import com.brabera.tsa.cliente.respuestas.RespuestaVerificarTS;
import com.brabera.tsa.cliente.tipos.TiposInputDocument;
import com.brabera.tsa.cliente.utils.ClienteUtils;
import com.brabera.tsa.cliente.ws.CrearVerificarTSWebService;
import com.brabera.tsa.cliente.ws.SecurityEnvironmentHandler;
import com.sun.xml.ws.client.ClientTransportException;
import com.sun.xml.wss.ProcessingContext;
import com.sun.xml.wss.XWSSProcessor;
import com.sun.xml.wss.XWSSProcessorFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.w3c.dom.Node;

import java.util.Base64;

/**
 * Clase encargada de verificar un Timestamp creado por el servicio proporcionado.
 *
 */
public class VerificadorTS {

	 /**
	  * Port name passed to createDispatch; with the shared static service, every instance
	  * dispatches to this same port.
	  */
	 private final static QName portQName = new QName("http://www.map.es/TSA/V1/TSA.wsdl", "VerifyTimeStampWSPort"); 
	 /**
	  * Created once when the class loads and shared by all instances; each invocation creates its
	  * own Dispatch from it.
	  */
	 private static Service service = new CrearVerificarTSWebService();
	 /**
	  * verificarTS fills the placeholders $$$Aplicacion$$$, $$$InputDocument$$$ and $$TIMESTAMP$$
	  * in this template, so the template must spell them exactly this way.
	  */
	 private String xmlPatron = ConstantesCliente.PatronesLLamadas.xmlPatronVerificar;
	
	/**
	 * Metodo para verificar un timeStamp
	 * 
	 * @param inputDocument Tipo de documento a proporcionar en la petición
	 * @param fichero Contenido del documento
	 * @param timeStampEntrada El timeStamp a verificar
	 * @param usarCifradoSimetrico Indica si la petición usa cifrado simétrico
	 * @return Un RespuestaVerificarTS con el resultado de la operación
	 * @throws ConexionException Si no se puede conectar con el servicio
	 */
	public RespuestaVerificarTS verificarTS(	TiposInputDocument inputDocument,
												byte[] fichero,
												byte[] timeStampEntrada,
												boolean usarCifradoSimetrico) throws ConexionException {
		RespuestaVerificarTS respuesta;
		
		String tStamp = "";

		// Decoded with the platform default charset; a null timeStampEntrada throws here, before
		// the try block, so the exception reaches the caller.
		String tsEntrada = new String(timeStampEntrada);
		tsEntrada = tsEntrada.replace( "\n", "" );
		tsEntrada = tsEntrada.replace( "\r\n", "" );
		tsEntrada = tsEntrada.replace( "\r", "" );

		// Input that already contains Timestamp is taken as a complete dss:Timestamp element, and
		// anything else, such as a bare base64 token, is wrapped in dss:RFC3161TimeStampToken. The
		// wrapped form is built from the original bytes, so it keeps any line breaks.
		if(tsEntrada.contains("Timestamp")){
			tStamp = tsEntrada;
		} else {
			tStamp =  "<dss:Timestamp xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\"><dss:RFC3161TimeStampToken>"+new String(timeStampEntrada)+"</dss:RFC3161TimeStampToken></dss:Timestamp>";
		}
		byte[] arrayTStamp = tStamp.getBytes();
		
		try {
			byte[] datos = null;
			byte[] timeStamp = null;
			String xml = this.xmlPatron;
			// The inputs are copied so the caller's arrays are never handed on; when fichero is
			// null, datos stays null and the hash and base64 cases below then throw, ending in a
			// null result.
			if (fichero !=null){
				datos = fichero.clone();
			}
			if(arrayTStamp!=null){
				timeStamp =  arrayTStamp.clone();	
			}
			
			// The bundle must be on the classpath with key ident.aplicacion; a missing bundle or
			// key throws and the method returns null.
			ResourceBundle rs = ResourceBundle.getBundle("configuracionCliente");
			String idApp = rs.getString("ident.aplicacion");
			xml = xml.replace("$$$Aplicacion$$$", idApp);

			String inputDocumentToken = "";
			// Chooses how the document enters the request: as a SHA-1 digest or in one of four
			// dss:Document encodings. A null inputDocument makes the switch throw, which also ends
			// in null.
			switch (inputDocument) {
				case DOCUMENT_HASH:
					//Calculo el resumen
					MessageDigest md = MessageDigest.getInstance("SHA1");
		        	md.update(datos);
		        	
		        	Base64.Encoder encoder = Base64.getEncoder();
					inputDocumentToken = "<dss:DocumentHash>" +
										"<ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"/>" +
										"<ds:DigestValue xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" >"+encoder.encodeToString(md.digest())+"</ds:DigestValue>" +
										"</dss:DocumentHash>";
					break;
				case BASE64XML:
					inputDocumentToken = "<dss:Document><dss:Base64XML>"+(Base64.getEncoder().encodeToString(datos))+"</dss:Base64XML></dss:Document>";
					break;
				case INLINEXML:
					inputDocumentToken = "<dss:Document><dss:InlineXML>"+ClienteUtils.inlineXML(datos)+"</dss:InlineXML></dss:Document>";
					break;
				case ESCAPEDXML:
					inputDocumentToken = "<dss:Document><dss:EscapedXML>"+ClienteUtils.escapedXML(datos)+"</dss:EscapedXML></dss:Document>";
					break;
				case BASE64DATA:
					inputDocumentToken = "<dss:Document><dss:Base64Data>"+(Base64.getEncoder().encodeToString(datos))+"</dss:Base64Data></dss:Document>";
					break;
			}
			xml = xml.replace("$$$InputDocument$$$", inputDocumentToken);					
			xml = xml.replace("$$TIMESTAMP$$", new String(timeStamp));

			System.out.println("llamando al WS "+ xml);

			// A null from invokeService is passed straight through to the caller.
			respuesta = invokeService(xml,usarCifradoSimetrico);
			if (respuesta == null) return null;

		}catch(ClientTransportException cExp){
			// Only transport failures rethrown by invokeService are reported as ConexionException;
			// the original exception is not attached.
			throw new ConexionException("Error de conexion. Compruebe el Host establecido o que el servicio este habilitado");
		}
		catch(Exception e){
			// Any other failure, such as configuration, digest or SOAP errors, is printed and
			// turned into null.
			e.printStackTrace();
			return null;
		}
		return respuesta;
	}
	
	/**
	 * Metodo para generar el mensaje seguro e invocar al servicio
	 * 
	 * @param msgString	Mensaje en formato String
	 * @param usarCifradoSimetrico Indica si debe cifrarse el cuerpo SOAP usando la clave simétrica
	 * @return RespuestaVerificarTS con la respuesta del servicio
	 * @throws ClientTransportException
	 */
	private RespuestaVerificarTS invokeService(String msgString, boolean usarCifradoSimetrico) throws ClientTransportException {
		
		try {

			SOAPMessage message = null;
			try { 
				MessageFactory factory = MessageFactory.newInstance();
				message = factory.createMessage(); 

				// The string is parsed as a whole SOAP envelope, and saveChanges applies the
				// content before security processing.
				message.getSOAPPart().setContent(new StreamSource(new StringReader(msgString)));
				message.saveChanges(); 
			} 
			catch (SOAPException e) { 
				e.printStackTrace();
			} 
			ResourceBundle rs = ResourceBundle.getBundle("configuracionCliente");
			InputStream clientConfig = null;
			try{
				
				// The value is compared ignoring case. FirmaSOAP fills the signing template with
				// mecanismo.inclusion, user_password fills the username template with usuario and
				// password, and any other value throws DSSException, which the outer catch turns
				// into null.
				String mecanismoAutenticacion = rs.getString("mecanismo.autentificacion");	
				if(mecanismoAutenticacion.equalsIgnoreCase("FirmaSOAP")){	
					String certInclude = rs.getString("mecanismo.inclusion");

					String patron = ConstantesCliente.PatronesLLamadas.autClienPatron.replace("$$$IDENTIFIER$$$", certInclude);
					// Without symmetric encryption the placeholder is removed. With it, an
					// xwss:Encrypt element targeting the SOAP body is inserted, keyed by the
					// clave.simetrica.alias entry.
					if(!usarCifradoSimetrico) {
						patron = patron.replace("$$$ENCRITACION$$$","");
					}
					else {
						patron = patron.replace("$$$ENCRITACION$$$",
												"<xwss:Encrypt>"+
													"<xwss:SymmetricKey keyAlias=\"$$$ALIAS$$$\"/>"+
        											"<xwss:EncryptionTarget type=\"qname\" value=\"SOAP-BODY\"/>"+
    											"</xwss:Encrypt>");
						String alias = rs.getString("clave.simetrica.alias");
						patron = patron.replace("$$$ALIAS$$$",alias);
					}
					
					// The filled policy is handed to XWSS as a UTF-8 byte stream.
					clientConfig =  new ByteArrayInputStream(patron.getBytes("UTF8"));
				} else {
					if(mecanismoAutenticacion.equalsIgnoreCase("user_password")){
						String pass = rs.getString("password");
						String usuario = rs.getString("usuario");
						String patron = ConstantesCliente.PatronesLLamadas.autClienPatronUserName.replace("$$PASSW$$", pass);
						patron = patron.replace("$$USER$$", usuario);
						if(!usarCifradoSimetrico) {
							patron = patron.replace("$$$ENCRITACION$$$","");
						}
						else {
							patron = patron.replace("$$$ENCRITACION$$$",
													"<xwss:Encrypt>"+
														"<xwss:SymmetricKey keyAlias=\"$$$ALIAS$$$\"/>"+
            											"<xwss:EncryptionTarget type=\"qname\" value=\"SOAP-BODY\"/>"+
        											"</xwss:Encrypt>");
							String alias = rs.getString("clave.simetrica.alias");
							patron = patron.replace("$$$ALIAS$$$",alias);
						}
						clientConfig = new ByteArrayInputStream(patron.getBytes("UTF8"));						
					} else {
						throw new DSSException("Mecanismo de autenticación no soportado");
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// When usar.saml is exactly SI, the SAML token template replaces whatever policy was
			// built above, with nombre.cert as its alias and the same encryption choice.
			String usarSAML = rs.getString("usar.saml");
			if("SI".equals(usarSAML)){
				String patron = ConstantesCliente.PatronesLLamadas.tokenSAML;
				String alias = rs.getString("nombre.cert");
				patron = patron.replace("$$ALIAS$$", alias);
				if(!usarCifradoSimetrico) {
					patron = patron.replace("$$$ENCRITACION$$$","");
				}
				else {
					patron = patron.replace("$$$ENCRITACION$$$",
											"<xwss:Encrypt>"+
												"<xwss:SymmetricKey keyAlias=\"$$$ALIAS$$$\"/>"+
    											"<xwss:EncryptionTarget type=\"qname\" value=\"SOAP-BODY\"/>"+
											"</xwss:Encrypt>");
					String aliasClaveSimetrica = rs.getString("clave.simetrica.alias");
					patron = patron.replace("$$$ALIAS$$$",aliasClaveSimetrica);
				}
				clientConfig = new ByteArrayInputStream(patron.getBytes("UTF8"));
			}
			XWSSProcessorFactory  xwssProcessorFactory =  XWSSProcessorFactory.newInstance();
			// The outbound processor takes its policy from clientConfig when it is created, after
			// which the stream is closed.
			XWSSProcessor cprocessor = xwssProcessorFactory.createProcessorForSecurityConfiguration(clientConfig, new  SecurityEnvironmentHandler("client") );
			try {
				clientConfig.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			
			String clientRuta = "";
			try
			{
				// location.clientXML names the file with the policy for checking replies. If the
				// key is missing the path stays empty, and opening it then fails and is rethrown
				// to the outer catch, ending in null.
				clientRuta = rs.getString("location.clientXML");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			try {
				clientConfig = new FileInputStream(clientRuta);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			
			// Process the incoming server response with the client's security
			// configuration (location.clientXML).
			
			XWSSProcessor sprocessor = xwssProcessorFactory.createProcessorForSecurityConfiguration(clientConfig, new SecurityEnvironmentHandler("client") );
			try {
				clientConfig.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			
			ProcessingContext context = new ProcessingContext();
			context.setSOAPMessage(message);

			// Security is applied to the outbound message before dispatch, and the reply later
			// gets its own ProcessingContext for inbound verification.
			SOAPMessage secureMsg = cprocessor.secureOutboundMessage(context);

			Dispatch<SOAPMessage> smDispatch = service.createDispatch(portQName, SOAPMessage.class, Service.Mode.MESSAGE);

			System.out.println("\nInvoking message: " +msgString);

			// Blocking call; transport problems surface here as ClientTransportException and are
			// rethrown to verificarTS.
			SOAPMessage response = smDispatch.invoke(secureMsg);

			context = new ProcessingContext();
			context.setSOAPMessage(response);
    	
			SOAPMessage verifiedMsg = null;

			try {
				// If verification throws, the error is printed and verifiedMsg stays null, so the
				// next lines throw and the outer catch returns null.
				verifiedMsg = sprocessor.verifyInboundMessage(context);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			verifiedMsg.getSOAPPart().getContent();
			// Only the first ResultMajor in the DSS namespace is read, and without one the method
			// returns null. ResultMessage is optional, and when present its first element fills
			// the description.
			if(verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMajor") != null && verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMajor").getLength() > 0){
				Node resultMajor = verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMajor").item(0);				
				RespuestaVerificarTS res = new RespuestaVerificarTS();
				res.setResultadoVerificacion(resultMajor.getTextContent());
				if(verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMessage") != null && verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMessage").getLength() > 0)
				{
					Node resultMessage = verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMessage").item(0);						
					res.setDescripcionResultado(resultMessage.getTextContent());
				}
				
				return res;
			}
			else return null;
			
		}  catch (ClientTransportException cExp) {
			// Rethrown so verificarTS can report it as a connection error instead of returning
			// null.
			throw cExp;
		}  catch (Exception e) {
			
			e.printStackTrace();
		}
		return null;
	}

}
