package com.brabera.tsa.cliente.ws;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * Builds a JAX-WS Service client for the VerifyTimeStampWS service. When the class loads, a static
 * initializer reads configuracionCliente, sets the process-wide TLS trust store properties
 * (location, password, type JKS), and resolves the WSDL location against this class's package
 * directory. The no-argument constructor uses that cached URL with a fixed service QName.
 */
public class CrearVerificarTSWebService
    extends Service
{

    private final static URL VERIFYTIMESTAMPWS_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(com.brabera.tsa.cliente.ws.CrearVerificarTSWebService.class.getName());

    static {
        URL url = null;
        ResourceBundle rs = ResourceBundle.getBundle("configuracionCliente");
        String urlWsdl = rs.getString("wsdl.servicios");
        final String KSSERVIDOR = rs.getString("location.trustkeystore");
        final String PASS = rs.getString("password.trustkeystore");
        // The values come from the same bundle keys that Validate uses to load its trust store, so
        // both checks rely on one configured store.
        System.setProperty("javax.net.ssl.trustStore", KSSERVIDOR);
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
		
        try {
            final URL baseUrl = com.brabera.tsa.cliente.ws.CrearVerificarTSWebService.class.getResource(".");
            url = new URL(baseUrl, urlWsdl);
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: " + urlWsdl + ", retrying as a local file");
            logger.warning(e.getMessage());
        }
        // Stays null if the URL could not be built; the no-argument constructor then passes null
        // to Service.
        VERIFYTIMESTAMPWS_WSDL_LOCATION = url;
    }

    /**
     * Takes an explicit WSDL URL and QName instead of the configured ones, for example to reach a
     * different endpoint.
     */
    public CrearVerificarTSWebService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public CrearVerificarTSWebService() {
        super(VERIFYTIMESTAMPWS_WSDL_LOCATION, new QName("http://www.map.es/TSA/V1/TSA.wsdl", "VerifyTimeStampWS"));
    }    
}
