package com.brabera.tsa.cliente;

/**
 * Constantes del cliente: patrones de las peticiones DSS y de las configuraciones XWSS.
 */
public class ConstantesCliente {

	public static class PatronesLLamadas {

		private static final String CABECERA_SOAP = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";
		private static final String PIE_SOAP = "</soapenv:Body></soapenv:Envelope>";
		private static final String ESPACIOS_DSS = " xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"";
		private static final String IDENTIDAD = "<dss:ClaimedIdentity><dss:Name>$$$Aplicacion$$$</dss:Name></dss:ClaimedIdentity>";

		/** Petición de creación de un sello (SignRequest del perfil de sellado de tiempo). */
		public static final String xmlPatron = CABECERA_SOAP
				+ "<dss:SignRequest" + ESPACIOS_DSS + ">"
				+ "<dss:InputDocuments>$$$InputDocument$$$</dss:InputDocuments>"
				+ "<dss:OptionalInputs>" + IDENTIDAD + "<dss:SignatureType>$$$SIGNATURETYPE$$$</dss:SignatureType></dss:OptionalInputs>"
				+ "</dss:SignRequest>" + PIE_SOAP;

		/** Petición de renovación (resellado) de un sello. */
		public static final String xmlPatronRenew = CABECERA_SOAP
				+ "<dss:SignRequest" + ESPACIOS_DSS + ">"
				+ "<dss:InputDocuments>$$$InputDocument$$$</dss:InputDocuments>"
				+ "<dss:OptionalInputs>" + IDENTIDAD + "<dss:SignatureType>$$$SIGNATURETYPE$$$</dss:SignatureType>"
				+ "<dss:RenewTimestamp><dss:PreviousTimestamp>$$TIMESTAMP$$</dss:PreviousTimestamp></dss:RenewTimestamp></dss:OptionalInputs>"
				+ "</dss:SignRequest>" + PIE_SOAP;

		/** Petición de verificación de un sello. */
		public static final String xmlPatronVerificar = CABECERA_SOAP
				+ "<dss:VerifyRequest" + ESPACIOS_DSS + ">"
				+ "<dss:InputDocuments>$$$InputDocument$$$</dss:InputDocuments>"
				+ "<dss:OptionalInputs>" + IDENTIDAD + "</dss:OptionalInputs>"
				+ "<dss:SignatureObject>$$TIMESTAMP$$</dss:SignatureObject>"
				+ "</dss:VerifyRequest>" + PIE_SOAP;

		private static final String CABECERA_XWSS = "<xwss:SecurityConfiguration xmlns:xwss=\"http://java.sun.com/xml/ns/xwss/config\" dumpMessages=\"false\">";

		/** Firma del mensaje SOAP con certificado X.509. */
		public static final String autClienPatron = CABECERA_XWSS
				+ "<xwss:Sign><xwss:X509Token keyReferenceType=\"$$$IDENTIFIER$$$\"/></xwss:Sign>"
				+ "$$$ENCRITACION$$$</xwss:SecurityConfiguration>";

		/** UsernameToken con usuario y contraseña. */
		public static final String autClienPatronUserName = CABECERA_XWSS
				+ "<xwss:UsernameToken name=\"$$USER$$\" password=\"$$PASSW$$\" digestPassword=\"false\" useNonce=\"false\"/>"
				+ "$$$ENCRITACION$$$</xwss:SecurityConfiguration>";

		/** Aserción SAML (sender-vouches) del certificado indicado, que firma el mensaje. */
		public static final String tokenSAML = CABECERA_XWSS
				+ "<xwss:Sign><xwss:X509Token certificateAlias=\"$$ALIAS$$\"/></xwss:Sign>"
				+ "<xwss:SAMLAssertion type=\"SV\"/>"
				+ "$$$ENCRITACION$$$</xwss:SecurityConfiguration>";
	}
}
