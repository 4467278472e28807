/*
 * Appends one line to a fixed results file under c:/, reopening it in append mode on each call and
 * flushing before the try-with-resources block closes it.
 */
package com.brabera.tsa.cliente.pruebas.carga;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    public static void nuevaLineaFicheroSalida(String linea) throws IOException {

        try (final FileWriter ficheroSalida = new FileWriter("c:/salidaPruebasCarga.txt", true)) {
            final BufferedWriter writer = new BufferedWriter(ficheroSalida);
            writer.write(linea);
            writer.newLine();
            writer.flush();
        }
    }
}
