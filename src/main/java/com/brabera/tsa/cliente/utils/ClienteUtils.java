package com.brabera.tsa.cliente.utils;

import java.io.StringWriter;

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
}
