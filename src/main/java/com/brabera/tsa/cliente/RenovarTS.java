/*
 * Builds a time-stamp renewal request as an XML string, protects it with XWS-Security, sends it
 * through a JAX-WS Dispatch and turns the verified reply into a RespuestaRenovarTS. renovarTS
 * fills the placeholders of a request template with the signature type, the application id from
 * the configuracionCliente bundle, the stamp and the input document encoded by type, then hands
 * the string to invokeService. invokeService builds an outbound security configuration from a
 * template chosen by bundle keys and secures the message with it. It then invokes the port and
 * verifies the reply with a second processor loaded from a file named in the bundle, before
 * reading Timestamp, ResultMajor and ResultMessage from it. Transport failures reach the caller as
 * ConexionException, while most other failures are printed and yield null.
 */
package com.brabera.tsa.cliente;

import com.brabera.tsa.cliente.excepciones.ConexionException;
import com.brabera.tsa.cliente.excepciones.DSSException;
import com.brabera.tsa.cliente.respuestas.RespuestaRenovarTS;
import com.brabera.tsa.cliente.tipos.TiposInputDocument;
import com.brabera.tsa.cliente.utils.ClienteUtils;
import com.brabera.tsa.cliente.ws.CrearRenovarTSWebService;
import com.brabera.tsa.cliente.ws.SecurityEnvironmentHandler;
import com.brabera.tsa.cliente.ws.Validate;
import com.sun.xml.ws.client.ClientTransportException;
import com.sun.xml.wss.ProcessingContext;
import com.sun.xml.wss.XWSSProcessor;
import com.sun.xml.wss.XWSSProcessorFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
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
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.w3c.dom.Node;

import java.util.Base64;

public class RenovarTS {

    /**
     * Port name handed to createDispatch; together with the static service it selects the endpoint
     * that every call goes to.
     */
    private static final QName portQName = new QName("http://www.map.es/TSA/V1/TSA.wsdl", "RenewTimeStampWSPort");

    /**
     * Created once when the class loads and shared by all instances; each invokeService call
     * builds a new Dispatch from it.
     */
    private static Service service = new CrearRenovarTSWebService();

    /**
     * Método renovarTS que se encarga de llamar a la renovación de TS remota. Le viene como parámetro el tipo de documento, el fichero en que
     * se traspasan los datos y el timestamp.
     *
     * @param inputDocument
     * @param fichero
     * @param timeStamp
     * @param usarCifradoSimetrico
     * @return RespuestaRenovarTS, o null si se produce un error
     * @throws ConexionException
     */
    public RespuestaRenovarTS renovarTS(TiposInputDocument inputDocument, byte[] fichero, byte[] timeStamp, boolean usarCifradoSimetrico) throws ConexionException {
        try {
            byte[] datos = null;
            byte[] ts = null;

            String xml = ConstantesCliente.PatronesLLamadas.xmlPatronRenew;
            String tStamp = null;
            // Si el sello recibido no viene envuelto en un elemento Timestamp, se envuelve
            String tsEntrada = new String(timeStamp);
            // Case-sensitive substring test: any input containing the text Timestamp anywhere,
            // such as an already wrapped dss:Timestamp element, is used unchanged.
            if (tsEntrada.contains("Timestamp")) {
                tStamp = tsEntrada;
            } else {
                tStamp = new StringBuilder("<dss:Timestamp xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\"><dss:RFC3161TimeStampToken>").append(new String(timeStamp)).append("</dss:RFC3161TimeStampToken></dss:Timestamp>").toString();
            }
            // These bytes are turned back into a String for the template below, so the stamp text
            // passes twice through the default charset.
            ts = tStamp.getBytes();

            if (fichero != null) {
                // When fichero is null, datos stays null and the selected encoding branch below
                // receives null.
                datos = fichero.clone();
            }

            String tLlamada = "urn:oasis:names:tc:dss:1.0:core:schema";
            // String.replace substitutes every occurrence of the placeholder, not just the first.
            xml = xml.replace("$$$SIGNATURETYPE$$$", tLlamada);

            // A missing bundle or key throws MissingResourceException, which the generic catch
            // turns into a null result.
            ResourceBundle rs = ResourceBundle.getBundle("configuracionCliente");
            //Código que identifica la aplicación.
            String idApp = rs.getString("ident.aplicacion");
            xml = xml.replace("$$$Aplicacion$$$", idApp);

            // This placeholder uses two dollar signs on each side, unlike the others, so the
            // template must spell it exactly that way.
            xml = xml.replace("$$TIMESTAMP$$", new String(ts));

            //InputDocument
            String inputDocumentToken = "";
            // A null inputDocument makes the enum switch throw NullPointerException, which ends in
            // a null result. A constant with no case leaves the token empty, so the placeholder is
            // simply removed.
            switch (inputDocument) {
                case DOCUMENT_HASH:
                    // Only the SHA-1 digest of the data is sent, Base64 encoded: the 20-byte
                    // digest becomes 28 Base64 characters.
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    md.update(datos);
                    Base64.Encoder encoder = Base64.getEncoder();
                    inputDocumentToken = new StringBuilder("<dss:DocumentHash><ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"/><ds:DigestValue xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" >").append(encoder.encodeToString(md.digest())).append("</ds:DigestValue>").append("</dss:DocumentHash>").toString();
                    break;
                case BASE64XML:
                    // BASE64XML and BASE64DATA both Base64-encode the raw bytes and differ only in
                    // the wrapper element; for example, the bytes of "abc" become "YWJj".
                    inputDocumentToken = new StringBuilder("<dss:Document><dss:Base64XML>").append(Base64.getEncoder().encodeToString(datos)).append("</dss:Base64XML></dss:Document>").toString();
                    break;
                case INLINEXML:
                    // For INLINEXML and ESCAPEDXML the byte-to-text conversion is left to
                    // ClienteUtils.
                    inputDocumentToken = new StringBuilder("<dss:Document><dss:InlineXML>").append(ClienteUtils.inlineXML(datos)).append("</dss:InlineXML></dss:Document>").toString();
                    break;
                case ESCAPEDXML:
                    inputDocumentToken = new StringBuilder("<dss:Document><dss:EscapedXML>").append(ClienteUtils.escapedXML(datos)).append("</dss:EscapedXML></dss:Document>").toString();
                    break;
                case BASE64DATA:
                    inputDocumentToken = new StringBuilder("<dss:Document><dss:Base64Data>").append(Base64.getEncoder().encodeToString(datos)).append("</dss:Base64Data></dss:Document>").toString();

                    break;
            }

            xml = xml.replace("$$$InputDocument$$$", inputDocumentToken);

            // The full request, including the document content or its hash, is printed to standard
            // output before it is sent.
            System.out.println(new StringBuilder("llamando al WS ").append(xml).toString());

            // invokeService rethrows ClientTransportException, which the catch below converts.
            return invokeService(xml, usarCifradoSimetrico);

        } catch (ClientTransportException cExp) {
            // Only a fixed message is thrown; the caught exception is not attached as the cause.
            throw new ConexionException("Error de conexion. Compruebe el Host establecido o que el servicio este habilitado");

        } catch (Exception e) {
            // Every other failure is printed and falls through to return null, so callers must
            // check the result for null.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Método invokeService, que se encarga de proteger el mensaje y de llamar al servicio remoto con los parámetros necesarios.
     *
     * @param msgString
     * @param usarCifradoSimetrico
     * @return respuesta de la renovación, o null si se produce un error
     */
    private RespuestaRenovarTS invokeService(String msgString, boolean usarCifradoSimetrico) throws ClientTransportException {
        // Mirrors renovarTS: ClientTransportException is rethrown unchanged, and anything else is
        // printed and gives null.
        try {
            String timeStampSal = null;
            SOAPMessage message = null;
            try {
                MessageFactory factory = MessageFactory.newInstance();
                message = factory.createMessage();
                // The whole string is parsed as the SOAP part, so the template must be a complete
                // envelope. If a SOAPException occurs, message stays null and processing
                // continues.
                message.getSOAPPart().setContent(new StreamSource(new StringReader(msgString)));
                message.saveChanges();

            } catch (SOAPException e) {
                e.printStackTrace();
            }

            ResourceBundle rs = ResourceBundle.getBundle("configuracionCliente");
            InputStream clientConfig = null;
            String certInclude = "";
            try {
                // Compared ignoring case. Any value other than FirmaSOAP or user_password throws
                // DSSException; that is not an UnsupportedEncodingException, so it escapes to the
                // outer catch and gives null.
                String mecanismoAutenticacion = rs.getString("mecanismo.autentificacion");

                if (mecanismoAutenticacion.equalsIgnoreCase("FirmaSOAP")) {
                    certInclude = rs.getString("mecanismo.inclusion");
                    // The value of mecanismo.inclusion fills the identifier placeholder of the
                    // signing template.
                    String patron = ConstantesCliente.PatronesLLamadas.autClienPatron.replace("$$$IDENTIFIER$$$", certInclude);
                    if (!usarCifradoSimetrico) {
                        patron = patron.replace("$$$ENCRITACION$$$", "");
                    } else {
                        // The Encrypt element targeting the SOAP body is inserted with its own
                        // alias placeholder, so the alias replacement must come after this step.
                        patron = patron.replace("$$$ENCRITACION$$$", "<xwss:Encrypt><xwss:SymmetricKey keyAlias=\"$$$ALIAS$$$\"/><xwss:EncryptionTarget type=\"qname\" value=\"SOAP-BODY\"/></xwss:Encrypt>");
                        String alias = rs.getString("clave.simetrica.alias");
                        patron = patron.replace("$$$ALIAS$$$", alias);

                    }

                    // The generated configuration is wrapped as UTF-8 bytes so the processor
                    // factory below can read it as a stream.
                    clientConfig = new ByteArrayInputStream(patron.getBytes("UTF8"));

                } else if (mecanismoAutenticacion.equalsIgnoreCase("user_password")) {

                    String pass = rs.getString("password");
                    String usuario = rs.getString("usuario");
                    // Password and user name come straight from the bundle into the username-token
                    // template.
                    String patron = ConstantesCliente.PatronesLLamadas.autClienPatronUserName.replace("$$PASSW$$", pass);
                    patron = patron.replace("$$USER$$", usuario);
                    if (!usarCifradoSimetrico) {
                        patron = patron.replace("$$$ENCRITACION$$$", "");
                    } else {
                        patron = patron.replace("$$$ENCRITACION$$$", "<xwss:Encrypt><xwss:SymmetricKey keyAlias=\"$$$ALIAS$$$\"/><xwss:EncryptionTarget type=\"qname\" value=\"SOAP-BODY\"/></xwss:Encrypt>");
                        String alias = rs.getString("clave.simetrica.alias");
                        patron = patron.replace("$$$ALIAS$$$", alias);

                    }
                    clientConfig = new ByteArrayInputStream(patron.getBytes("UTF8"));
                } else {
                    throw new DSSException("Mecanismo de autenticaci\u00f3n no soportado");
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Exact, case-sensitive match on "SI". The SAML template then replaces whichever
            // configuration was built above, yet the authentication key above is still read and
            // checked first.
            String usarSAML = rs.getString("usar.saml");
            if ("SI".equals(usarSAML)) {
                String patron = ConstantesCliente.PatronesLLamadas.tokenSAML;
                String alias = rs.getString("nombre.cert");

                // The SAML alias comes from nombre.cert and uses a two-dollar placeholder; the
                // encryption alias below uses the three-dollar one and the key
                // clave.simetrica.alias.
                patron = patron.replace("$$ALIAS$$", alias);

                if (!usarCifradoSimetrico) {
                    patron = patron.replace("$$$ENCRITACION$$$", "");
                } else {
                    patron = patron.replace("$$$ENCRITACION$$$", "<xwss:Encrypt><xwss:SymmetricKey keyAlias=\"$$$ALIAS$$$\"/><xwss:EncryptionTarget type=\"qname\" value=\"SOAP-BODY\"/></xwss:Encrypt>");
                    String aliasClaveSimetrica = rs.getString("clave.simetrica.alias");
                    patron = patron.replace("$$$ALIAS$$$", aliasClaveSimetrica);

                }

                clientConfig = new ByteArrayInputStream(patron.getBytes("UTF8"));
            }

            XWSSProcessorFactory xwssProcessorFactory = XWSSProcessorFactory.newInstance();
            // cprocessor is used only to secure the outgoing message.
            XWSSProcessor cprocessor = xwssProcessorFactory.createProcessorForSecurityConfiguration(clientConfig, new SecurityEnvironmentHandler("client"));

            try {
                // The stream is closed as soon as the processor is built; a failure to close ends
                // the call with null.
                clientConfig.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            // If location.clientXML is missing, the error is printed and clientRuta stays empty.
            // Opening that empty path then fails, and the exception is rethrown to the outer
            // catch.
            String clientRuta = "";
            try {
                try {
                    clientRuta = rs.getString("location.clientXML");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                clientConfig = new FileInputStream(clientRuta);
            } catch (Exception e) {
                e.printStackTrace();
                throw (e);
            }

            // sprocessor, built from the file configuration, is used only to verify the reply.
            XWSSProcessor sprocessor = xwssProcessorFactory.createProcessorForSecurityConfiguration(clientConfig, new SecurityEnvironmentHandler("client"));

            try {
                clientConfig.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            /* protect message with WSS client configuration */
            ProcessingContext context = new ProcessingContext();

            context.setSOAPMessage(message);

            // secureMsg is what gets sent; msgString still holds the unsecured text that is logged
            // below.
            SOAPMessage secureMsg = cprocessor.secureOutboundMessage(context);
            /* invoke web service */
            Dispatch<SOAPMessage> smDispatch = service.createDispatch(portQName, SOAPMessage.class, Service.Mode.MESSAGE);

            System.out.println(new StringBuilder("\nInvoking message: ").append(msgString).toString());
            // A ClientTransportException thrown here propagates to the catch at the end and back
            // to renovarTS.
            SOAPMessage response = smDispatch.invoke(secureMsg);

            // The returned string is discarded.
            ClienteUtils.sourceToXMLString(new DOMSource(secureMsg.getSOAPPart()), true);

            /* verify security of returned response */
            context = new ProcessingContext();
            context.setSOAPMessage(response);

            SOAPMessage verifiedMsg = null;
            try {
                // If verification throws, the error is printed and verifiedMsg stays null. The
                // dereference that follows then fails into the outer catch, giving null.
                verifiedMsg = sprocessor.verifyInboundMessage(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Source result = verifiedMsg.getSOAPPart().getContent();
            // Serialized copy of the whole verified envelope; only the second branch passes it on,
            // to Validate.
            String xmlResult = ClienteUtils.sourceToXMLString(result, false);

            // First case: the reply holds at least one RFC3161TimeStampToken in the DSS namespace,
            // and the first dss:Timestamp element is serialized as the renewed stamp.
            if (verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "RFC3161TimeStampToken") != null && verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "RFC3161TimeStampToken").getLength() > 0) {

                Node timeStampTemp = verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "Timestamp").item(0);
                timeStampSal = ClienteUtils.sourceToXMLString(new DOMSource(timeStampTemp), false);

                RespuestaRenovarTS resultado = new RespuestaRenovarTS();
                resultado.setTimeStamp(timeStampSal);

                // The first ResultMajor is required; if there is none, item(0) is null and the
                // outer catch returns null.
                Node resultMajor = verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMajor").item(0);
                resultado.setResultado(resultMajor.getTextContent());

                // ResultMessage is optional; without it, the description stays unset.
                if ((verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMessage")) != null && verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMessage").getLength() > 0) {

                    Node resultMessage = verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMessage").item(0);
                    resultado.setDescripcionResultado(resultMessage.getTextContent());
                }

                return resultado;

            } else if (verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "Timestamp") != null) {
                // Reached when the reply has no RFC3161TimeStampToken. The full reply XML goes to
                // Validate before the same extraction as the first branch.
                Node timeStamp = verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "Timestamp").item(0);
                Source messageR = new DOMSource(timeStamp);

                Validate validaTS = new Validate();
                validaTS.validar(xmlResult);
                // Output discarded.
                ClienteUtils.sourceToXMLString(messageR, true);

                Node timeStampTemp = verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "Timestamp").item(0);

                timeStampSal = ClienteUtils.sourceToXMLString(new DOMSource(timeStampTemp), false);

                RespuestaRenovarTS resultado = new RespuestaRenovarTS();
                resultado.setTimeStamp(timeStampSal);

                Node resultMajor = verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMajor").item(0);
                resultado.setResultado(resultMajor.getTextContent());

                if ((verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMessage")) != null && verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMessage").getLength() > 0) {

                    Node resultMessage = verifiedMsg.getSOAPPart().getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "ResultMessage").item(0);
                    resultado.setDescripcionResultado(resultMessage.getTextContent());
                }

                return resultado;

            } else {
                // Otherwise the reply is written to the file named by salida.fichero, and the
                // method falls through to return null.
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer trans = tf.newTransformer();
                trans.transform(result, new StreamResult(new File(rs.getString("salida.fichero"))));

            }

        } catch (ClientTransportException cExp) {
            // Rethrown so that renovarTS can map it to ConexionException.
            throw cExp;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any caught failure or after the file-writing branch.
        return null;
    }

}
