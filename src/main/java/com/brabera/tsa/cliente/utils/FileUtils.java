package com.brabera.tsa.cliente.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	/**
	 * Genera un fichero con los datos y el nombre pasado.
	 */
	public static void escribeFicheroSalida(String nombre, byte[] datos)
			throws IOException {
		File file = new File(nombre);

		// Creates or overwrites the file. The stream is closed even when the write fails.
		try (FileOutputStream ficheroSalida = new FileOutputStream(file)) {
			ficheroSalida.write(datos);
			ficheroSalida.flush();
		}
	}
}
