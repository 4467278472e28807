/*
 * Runs one DSS timestamp request for the fixed bytes of "hola" and appends to the shared results
 * file either the elapsed milliseconds or a line marking an empty or failed response.
 */
package com.brabera.tsa.cliente.pruebas.carga;

import com.brabera.tsa.cliente.GeneradorTS;
import com.brabera.tsa.cliente.tipos.TipoLlamada;
import com.brabera.tsa.cliente.tipos.TiposInputDocument;

public class HiloPruebaDSSGenerarTS extends Thread {

    public void run() {

        // Timing starts before GeneradorTS is built, so its construction counts toward the
        // recorded time.
        final long inicio = System.currentTimeMillis();

        try {
            final GeneradorTS generador = new GeneradorTS();
            final byte[] entrada = {'h', 'o', 'l', 'a'};
            final byte[] result = generador.generarTS(TipoLlamada.OASIS_DSS, entrada, TiposInputDocument.DOCUMENT_HASH, true);

            if (result == null) {
                System.out.println("Respuesta vacia");
                FileUtils.nuevaLineaFicheroSalida("Respuesta vacía.");
                return;
            }

            final Long tiempo = System.currentTimeMillis() - inicio;

            System.out.println(tiempo);
            FileUtils.nuevaLineaFicheroSalida(tiempo.toString());

        } catch (final Exception e) {
            // Errors while writing the failure marker are swallowed so the original stack trace is
            // still printed.
            try {
                FileUtils.nuevaLineaFicheroSalida("Respuesta erronea.");
            } catch (final Exception e1) {
            }
            System.out.println("Respuesta erronea.");
            e.printStackTrace();
        }
    }

}
