/*
 * Reads a data file and a timestamp file from a fixed folder, asks RenovarTS to renew the
 * timestamp, and appends the elapsed milliseconds, or an empty or failed marker, to the shared
 * results file.
 */
package com.brabera.tsa.cliente.pruebas.carga;

import com.brabera.tsa.cliente.RenovarTS;
import com.brabera.tsa.cliente.respuestas.RespuestaRenovarTS;
import com.brabera.tsa.cliente.tipos.TiposInputDocument;

import java.io.FileInputStream;

public class HiloPruebaReselladoTS extends Thread {

    public HiloPruebaReselladoTS() {

    }

    public void run() {

        RespuestaRenovarTS result = null;
        FileInputStream isFichero = null;
        FileInputStream isTimeStamp = null;
        byte[] fichero = null;
        byte[] timeStamp = null;

        try {
            // fichero
            isFichero = new FileInputStream("c://pruebasVerificar//fichero.txt");
            // Both files are read into buffers sized from the channel's file size; any
            // IOException, including a missing file, lands in the catch block and is logged as a
            // failed response.
            fichero = new byte[(int) isFichero.getChannel().size()];
            isFichero.read(fichero);
            isFichero.close();

            // timestamp
            isTimeStamp = new FileInputStream("c://pruebasVerificar//ts.txt");
            timeStamp = new byte[(int) isTimeStamp.getChannel().size()];
            isTimeStamp.read(timeStamp);
            isTimeStamp.close();

            // Timing starts only after both files are read, so disk reads are excluded while the
            // RenovarTS construction and call are included.
            final long inicio = System.currentTimeMillis();

            final RenovarTS renovador = new RenovarTS();

            result = renovador.renovarTS(TiposInputDocument.DOCUMENT_HASH, fichero, timeStamp, true);

            if (result != null) {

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
