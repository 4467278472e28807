package com.brabera.tsa.cliente;

import com.brabera.tsa.sustituta.TSASustituta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;

/**
 * Ayudas de las pruebas: arranca la TSA sustituta y da al cliente otra configuracionCliente
 * desde el class path de las pruebas, que va delante del principal.
 */
public abstract class ConfiguracionPruebas {

	/**
	 * Written under test-classes, which the test class path searches first. Deleting it falls back
	 * to the main file.
	 */
	private static final File PRUEBAS = new File("target/test-classes/configuracionCliente.properties");

	@Before
	public void arrancarTSA() throws Exception {
		// Removes changes left by an earlier test before the TSA starts.
		restaurar();
		TSASustituta.arrancar();
	}

	@After
	public void restaurarConfiguracion() {
		restaurar();
	}

	/** Configuración principal con los cambios dados por pares clave, valor. */
	public static void usar(String... cambios) throws Exception {
		Properties propiedades = new Properties();
		try (InputStream in = ConfiguracionPruebas.class.getResourceAsStream("/configuracionCliente.properties")) {
			propiedades.load(in);
		}
		// Arguments are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < cambios.length; i += 2) {
			propiedades.setProperty(cambios[i], cambios[i + 1]);
		}
		restaurar();
		try (OutputStream out = new FileOutputStream(PRUEBAS)) {
			propiedades.store(out, null);
		}
		// Cached bundles would keep the old values. Clearing the cache makes the next getBundle
		// read the new file.
		ResourceBundle.clearCache(ConfiguracionPruebas.class.getClassLoader());
	}

	public static void restaurar() {
		PRUEBAS.delete();
		ResourceBundle.clearCache(ConfiguracionPruebas.class.getClassLoader());
	}

	/** Certificado de la TSA, del almacén de confianza del cliente. */
	public static X509Certificate certificadoTSA() throws Exception {
		return (X509Certificate) KeyStore.getInstance(new File("src/main/resources/almacenes/confianza.jks"), "confianza123".toCharArray()).getCertificate("tsa");
	}
}
