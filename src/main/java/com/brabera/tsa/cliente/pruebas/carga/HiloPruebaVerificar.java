/*
 * Reads a data file and its timestamp from a fixed folder, times one VerificadorTS verification of
 * them, and appends the milliseconds, or an empty or failed marker, to the shared results file.
 */
package com.brabera.tsa.cliente.pruebas.carga;

import com.brabera.tsa.cliente.VerificadorTS;
import com.brabera.tsa.cliente.respuestas.RespuestaVerificarTS;
import com.brabera.tsa.cliente.tipos.TiposInputDocument;

import java.io.FileInputStream;

public class HiloPruebaVerificar extends Thread {

    public void run() {

        FileInputStream isFichero = null;
        FileInputStream isTimeStamp = null;
        byte[] fichero = null;
        byte[] timeStamp = null;

        try {
            // fichero
            isFichero = new FileInputStream("c://pruebasVerificar//fichero.txt");
            // Each buffer is sized from the channel's file size; a missing or unreadable file
            // throws into the catch block and is logged as a failed response.
            fichero = new byte[(int) isFichero.getChannel().size()];
            isFichero.read(fichero);
            isFichero.close();

            // timestamp
            isTimeStamp = new FileInputStream("c://pruebasVerificar//ts.txt");
            timeStamp = new byte[(int) isTimeStamp.getChannel().size()];
            isTimeStamp.read(timeStamp);
            isTimeStamp.close();

            final VerificadorTS verificador = new VerificadorTS();

            // Unlike the renewal thread, the verifier is built before the clock starts, so only
            // the verificarTS call is timed.
            final long inicio = System.currentTimeMillis();
            final RespuestaVerificarTS respuesta = verificador.verificarTS(TiposInputDocument.DOCUMENT_HASH, fichero, timeStamp, true);

            // Any non-null response counts as a timing; its content is not inspected.
            if (respuesta != null) {
                final Long tiempo = System.currentTimeMillis() - inicio;
                System.out.println(tiempo);
                FileUtils.nuevaLineaFicheroSalida(tiempo.toString());

            }
            else {
                System.out.println("Respuesta vacia");
                FileUtils.nuevaLineaFicheroSalida("Respuesta vacía.");
            }

        } catch (final Exception e) {
            try {
                FileUtils.nuevaLineaFicheroSalida("Respuesta erronea.");
            } catch (final Exception e1) {
            }

            System.out.println("Respuesta erronea.");
            e.printStackTrace();
        }
    }

}
