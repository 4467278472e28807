/*
 * Checks an XML Signature over a timestamped document and prints the outcome to standard output.
 * validar parses the given XML, or a fixed local file when the string is null or blank, with
 * DOCTYPE declarations refused. It then finds the first Signature element and unmarshals it
 * through a JSR 105 factory whose provider class comes from a system property. The nested
 * KeyValueKeySelector supplies the key only when the KeyValue key fits the signature algorithm and
 * matches a certificate in the configured trust store. Failures are printed, never thrown.
 */
package com.brabera.tsa.cliente.ws;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Validate {

	public void validar(String xml) {

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Reject DOCTYPE declarations to block external entity resolution
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc;
			if(xml == null || xml.trim().equals("")) {

				doc = dbf.newDocumentBuilder().parse(new			
				FileInputStream("c:/timestamp-iaik.xml"));
			}else {
				doc = dbf.newDocumentBuilder().parse(new			
				ByteArrayInputStream(xml.getBytes()));
				
			}
			// Find Signature element
			NodeList nl =
							doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
					if (nl.getLength() == 0) {
							throw new Exception("Cannot find Signature element");
					}
					
					// Defaults to the JDK's built-in XMLDSig provider class; loading it
					// reflectively requires a public no-argument constructor.
					String providerName = System.getProperty
					("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
					   (Provider)Class.forName(providerName).newInstance());			
			
			// Create a DOMValidateContext and specify a KeyValue KeySelector
			// and document context
			DOMValidateContext valContext = new DOMValidateContext
			(new KeyValueKeySelector(), nl.item(0));
			
			// unmarshal the XMLSignature
			XMLSignature signature = fac.unmarshalXMLSignature(valContext);
			
			// Each flag ends up holding the result of the last reference of its kind, and
			// referenciaInvalida records whether any reference failed.
			boolean timeStampReferenceValid = false;
			boolean timeStampDocumentValid = false;
			boolean referenciaInvalida = false;
			// Validate the signature value
			boolean coreValidity = signature.getSignatureValue().validate(valContext);

			// Check core validation status
			if (coreValidity == false) {
					// If the signature value fails, no reference is checked and both flags stay
					// false, so the final message is also FAILED.
					System.err.println("Signature failed core validation");
			} else {
					System.out.println("Signature Core Validation OK ");
					Iterator i = signature.getSignedInfo().getReferences().iterator();
					Reference reference = null;
					for (int j=0; i.hasNext(); j++) {
						reference =							
							(Reference)i.next();
						// References are told apart only by their Type URI, compared
						// case-insensitively; every other reference, including one with no Type,
						// counts as the sealed document.
						if(reference.getType() != null &&
							reference.getType().equalsIgnoreCase
							("urn:oasis:names:tc:dss:1.0:core:schema:XMLTimeStampToken")) {
							
							System.out.println("Validando la Refencia del TimeStampToken...");
							timeStampReferenceValid = reference.validate(valContext);
							System.out.println("Resultado: " + 
									timeStampReferenceValid);
						}else {
							System.out.println("Validando la Referencia del elemento Sellado");							
							timeStampDocumentValid = reference.validate(valContext);
							System.out.println("Resultado: " + 
									timeStampDocumentValid);
							System.out.println(new String(reference.getDigestValue()));
						}
						// validate() guarda su resultado: una referencia inválida no la tapa otra válida posterior
						referenciaInvalida |= !reference.validate(valContext);
				}
					
			}
			
			// Example: a valid token reference and a valid document reference give true and true
			// with no invalid reference, so it passes; a signature with only a token reference
			// leaves timeStampDocumentValid false and fails.
			if(!(timeStampDocumentValid && timeStampReferenceValid) || referenciaInvalida)
				System.out.println("Signature FAILED");
			else
				System.out.println("Signature passed core validation");
		} catch (Exception e) {
			// Parse, provider, key selection and validation errors all end here as a stack trace,
			// so the caller gets neither a result nor an exception.
			e.printStackTrace();
		} 
	}


/**
 * Supplies the verification key to the validation context above, and is called while the signature
 * value is validated.
 */
private static class KeyValueKeySelector extends KeySelector {
	
/**
 * Contents other than KeyValue are skipped; a KeyValue whose key cannot be read aborts selection
 * instead of moving on to the next one.
 */
public KeySelectorResult select(KeyInfo keyInfo,
Purpose purpose,
AlgorithmMethod method,
XMLCryptoContext context)
throws KeySelectorException {
	// Clave pública del KeyValue, si es del algoritmo del método de firma y de un certificado del almacén de confianza
	for (Object contenido : keyInfo.getContent()) {
		if (contenido instanceof KeyValue) {
			try {
				final PublicKey clave = ((KeyValue) contenido).getPublicKey();
				// The algorithm check is a substring test: a method URI ending in rsa-sha256
				// contains rsa, so an RSA key passes it.
				if (method.getAlgorithm().toLowerCase().contains(clave.getAlgorithm().toLowerCase()) && deConfianza(clave)) {
					// KeySelectorResult has one method, getKey, so a lambda returning the key
					// serves as the result.
					return () -> clave;
				}
			} catch (KeyException e) {
				throw new KeySelectorException(e);
			}
		}
	}
	throw new KeySelectorException("No se encuentra un KeyValue de confianza para el método de firma");
}

/**
 * Reloads the configured trust store on every call and accepts the key only if a
 * trusted-certificate entry has an equal public key; private-key entries are ignored, and any
 * loading error becomes a KeySelectorException.
 */
private static boolean deConfianza(PublicKey clave) throws KeySelectorException {
	try {
		ResourceBundle rs = ResourceBundle.getBundle("configuracionCliente");
		KeyStore confianza = KeyStore.getInstance(new File(rs.getString("location.trustkeystore")), rs.getString("password.trustkeystore").toCharArray());
		for (String alias : Collections.list(confianza.aliases())) {
			if (confianza.isCertificateEntry(alias) && confianza.getCertificate(alias).getPublicKey().equals(clave)) {
				return true;
			}
		}
		return false;
	} catch (Exception e) {
		throw new KeySelectorException(e);
	}
}


}
}
