package com.brabera.tsa.cliente.utils;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

public class ClienteUtils {
	/**
	 * Devuelve el Source como cadena XML.
	 *
	 * @param source Contenido XML
	 * @param mostrar Si es true, además se escribe por la salida estándar
	 */
	public static String sourceToXMLString(Source source, boolean mostrar) throws TransformerException {
		// The default transformer copies the tree unchanged, so only the XML declaration is
		// dropped.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(source, new StreamResult(writer));
		String xml = writer.toString();
		if (mostrar) {
			System.out.println(xml);
		}
		return xml;
	}

	/** Documento XML (UTF-8) para dss:InlineXML: sin su declaración XML, que no cabe dentro de otro elemento. */
	public static String inlineXML(byte[] documento) throws UnsupportedEncodingException {
		// Only a declaration at the very start, after optional whitespace, is removed. For
		// example, "<?xml version=\"1.0\"?><a/>" becomes "<a/>".
		return new String(documento, "UTF-8").replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
	}

	/** Documento XML (UTF-8) como texto escapado, para dss:EscapedXML. */
	public static String escapedXML(byte[] documento) throws UnsupportedEncodingException {
		// & is replaced first. Otherwise the & of &lt; and &gt; would be escaped a second time.
		return new String(documento, "UTF-8").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
