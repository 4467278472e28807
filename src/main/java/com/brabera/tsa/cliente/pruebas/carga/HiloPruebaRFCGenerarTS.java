/*
 * Runs one RFC timestamp request of the type given at construction for the bytes of "hola" and
 * appends the elapsed milliseconds, or an empty or failed marker, to the shared results file.
 */
package com.brabera.tsa.cliente.pruebas.carga;

import com.brabera.tsa.cliente.RFCGeneradorTS;
import com.brabera.tsa.cliente.tipos.TiposRFC;

import org.bouncycastle.tsp.TimeStampToken;

public class HiloPruebaRFCGenerarTS extends Thread {

    /**
     * The default RFC3161 is always replaced, since the only constructor assigns its argument,
     * which may be null.
     */
    TiposRFC tipoRfc = TiposRFC.RFC3161;

    public HiloPruebaRFCGenerarTS(final TiposRFC tipo) {
        tipoRfc = tipo;
    }

    public void run() {

        // Elapsed time covers building RFCGeneradorTS as well as the request itself.
        final long inicio = System.currentTimeMillis();
        final byte[] datos = {'h', 'o', 'l', 'a'};

        try {
            final RFCGeneradorTS rfcGenerator = new RFCGeneradorTS();
            final TimeStampToken result = rfcGenerator.generarTS(tipoRfc, datos);

            if (result == null) {
                System.out.println("Respuesta vacia");
                FileUtils.nuevaLineaFicheroSalida("Respuesta vacía.");
                return;
            }

            final Long tiempo = System.currentTimeMillis() - inicio;

            System.out.println(tiempo);
            FileUtils.nuevaLineaFicheroSalida(tiempo.toString());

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
