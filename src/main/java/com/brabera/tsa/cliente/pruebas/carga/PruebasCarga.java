/*
 * Drives a load test against the timestamp client: each scenario method starts one request thread
 * at a time, sleeping between starts so a target number of requests per minute is spread evenly
 * over a fixed window. The threads are never joined and each writes its own result line, so
 * timings land in the shared results file in completion order, and a slow response can appear
 * after a later block's header. Only the DSS scenario is started from main; each other scenario
 * method repeats the same loop with a different thread class or RFC type.
 */
package com.brabera.tsa.cliente.pruebas.carga;

import com.brabera.tsa.cliente.tipos.TiposRFC;

import java.io.IOException;
import java.util.ResourceBundle;

public class PruebasCarga {

    /**
     * Window lengths in milliseconds: 300000 is five minutes, 180000 three minutes and 1800000
     * half an hour.
     */
    public static int cincoMinutos = 300000;
    public static int tresMinutos = 180000;
    public static int mediaHora = 1800000;
    /**
     * Requests per minute to test; each entry produces its own block in every scenario, run one
     * after another.
     */
    public static int[] numeroPeticionesMinutos = { 160 };

    /**
     * Failures from the scenario, including IOExceptions from writing headers, are printed and a
     * final error line is attempted; a second failure is only printed.
     */
    public static void main(String[] args) {
        try {

            dss();

        } catch (final Exception e) {
            e.printStackTrace();
            try {
                FileUtils.nuevaLineaFicheroSalida("Error en la prueba...");
            } catch (final Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private static void rfc() throws IOException, InterruptedException {

        // One block per rate: a banner in the results file, then the paced thread starts.
        for (int j = 0; j < numeroPeticionesMinutos.length; j++) {
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            FileUtils.nuevaLineaFicheroSalida("Peticiones RFC 3161. ");
            FileUtils.nuevaLineaFicheroSalida("3 minutos");
            FileUtils.nuevaLineaFicheroSalida(numeroPeticionesMinutos[j] + " peticiones por minuto");
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            // With a rate of 160, this gives 160 * 3 = 480 requests over the three-minute window.
            final int numeroPeticiones = (numeroPeticionesMinutos[j]) * 3;

            // Integer division gives 180000 / 480 = 375 ms between starts; a rate of zero would
            // divide by zero and throw ArithmeticException, and a rate above 60000 per minute
            // gives a zero pause.
            final long tiempoEspera = tresMinutos / numeroPeticiones;

            for (int i = 0; i < numeroPeticiones; i++) {
                final HiloPruebaRFCGenerarTS hilo = new HiloPruebaRFCGenerarTS(TiposRFC.RFC3161);

                // The sleep follows each start, so the pause paces starts, not completions; a slow
                // request keeps running while later threads start.
                hilo.start();
                Thread.sleep(tiempoEspera);
            }
        }

        // The FIN banner is written as soon as the last thread starts, so results from still
        // running threads appear after it.
        FileUtils.nuevaLineaFicheroSalida("*********************************************************");
        FileUtils.nuevaLineaFicheroSalida("FIN");
        FileUtils.nuevaLineaFicheroSalida("*********************************************************");

        // Keeps main alive for 100 seconds more; since the request threads are not daemons, the
        // JVM also waits for them to finish regardless.
        Thread.sleep(100000);
    }

    /**
     * Runs each rate over the three-minute window and then over the five-minute window using
     * RFC3161_SSL, with a 10-second pause before each.
     */
    private static void rfcSsl() throws IOException, InterruptedException {

        Thread.sleep(10000);
        for (int j = 0; j < numeroPeticionesMinutos.length; j++) {
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            FileUtils.nuevaLineaFicheroSalida("Peticiones RFC3161_SSL. ");
            FileUtils.nuevaLineaFicheroSalida("3 minutos");
            FileUtils.nuevaLineaFicheroSalida(numeroPeticionesMinutos[j] + " peticiones por minuto");
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            // Looks up host.rfc3161 in the configuracionCliente bundle and discards the value; a
            // missing bundle or key throws MissingResourceException after the banner is written
            // but before any thread of that block starts.
            final ResourceBundle rs = ResourceBundle.getBundle("configuracionCliente");
            rs.getString("host.rfc3161");
            final int numeroPeticiones = (numeroPeticionesMinutos[j]) * 3;

            final long tiempoEspera = tresMinutos / numeroPeticiones;

            for (int i = 0; i < numeroPeticiones; i++) {
                final HiloPruebaRFCGenerarTS hilo = new HiloPruebaRFCGenerarTS(TiposRFC.RFC3161_SSL);

                hilo.start();
                Thread.sleep(tiempoEspera);
            }
        }

        Thread.sleep(10000);
        for (int j = 0; j < numeroPeticionesMinutos.length; j++) {
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            FileUtils.nuevaLineaFicheroSalida("Peticiones RFC3161_SSL. ");
            FileUtils.nuevaLineaFicheroSalida("5 minutos");
            FileUtils.nuevaLineaFicheroSalida(numeroPeticionesMinutos[j] + " peticiones por minuto");
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            // 160 * 5 = 800 requests over five minutes; 300000 / 800 = 375 ms, the same spacing as
            // the three-minute block, just run longer.
            final int numeroPeticiones = (numeroPeticionesMinutos[j]) * 5;

            final long tiempoEspera = cincoMinutos / numeroPeticiones;

            for (int i = 0; i < numeroPeticiones; i++) {
                final HiloPruebaRFCGenerarTS hilo = new HiloPruebaRFCGenerarTS(TiposRFC.RFC3161_SSL);

                hilo.start();
                Thread.sleep(tiempoEspera);
            }
        }
    }

    /**
     * Same two-window sequence as rfcSsl but with RFC3161_HTTPS and no configuration lookup.
     */
    private static void rfcHttps() throws IOException, InterruptedException {
        Thread.sleep(10000);
        for (int j = 0; j < numeroPeticionesMinutos.length; j++) {
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            FileUtils.nuevaLineaFicheroSalida("Peticiones RFC3161_HTTPS. ");
            FileUtils.nuevaLineaFicheroSalida("3 minutos");
            FileUtils.nuevaLineaFicheroSalida(numeroPeticionesMinutos[j] + " peticiones por minuto");
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            final int numeroPeticiones = (numeroPeticionesMinutos[j]) * 3;

            final long tiempoEspera = tresMinutos / numeroPeticiones;

            for (int i = 0; i < numeroPeticiones; i++) {
                final HiloPruebaRFCGenerarTS hilo = new HiloPruebaRFCGenerarTS(TiposRFC.RFC3161_HTTPS);

                hilo.start();
                Thread.sleep(tiempoEspera);
            }
        }

        Thread.sleep(10000);
        for (int j = 0; j < numeroPeticionesMinutos.length; j++) {
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            FileUtils.nuevaLineaFicheroSalida("Peticiones RFC3161_HTTPS. ");
            FileUtils.nuevaLineaFicheroSalida("5 minutos");
            FileUtils.nuevaLineaFicheroSalida(numeroPeticionesMinutos[j] + " peticiones por minuto");
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            final int numeroPeticiones = (numeroPeticionesMinutos[j]) * 5;

            final long tiempoEspera = cincoMinutos / numeroPeticiones;

            for (int i = 0; i < numeroPeticiones; i++) {
                final HiloPruebaRFCGenerarTS hilo = new HiloPruebaRFCGenerarTS(TiposRFC.RFC3161_HTTPS);

                hilo.start();
                Thread.sleep(tiempoEspera);
            }
        }
    }

    /**
     * Single three-minute DSS block after a 10-second pause; unlike rfc it writes no FIN banner
     * and returns, ending main, right after the last start.
     */
    private static void dss() throws IOException, InterruptedException {

        Thread.sleep(10000);
        for (int j = 0; j < numeroPeticionesMinutos.length; j++) {
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            FileUtils.nuevaLineaFicheroSalida("Peticiones RFC3161 DSS. ");
            FileUtils.nuevaLineaFicheroSalida("3 minutos");
            FileUtils.nuevaLineaFicheroSalida(numeroPeticionesMinutos[j] + " peticiones por minuto");
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            final int numeroPeticiones = (numeroPeticionesMinutos[j]) * 3;

            // For 160 per minute, 480 threads start 375 ms apart.
            final long tiempoEspera = tresMinutos / numeroPeticiones;

            for (int i = 0; i < numeroPeticiones; i++) {
                final HiloPruebaDSSGenerarTS hilo = new HiloPruebaDSSGenerarTS();

                hilo.start();
                Thread.sleep(tiempoEspera);
            }
        }
    }

    /**
     * Three-minute then five-minute renewal blocks; the banners carry the same text as the DSS
     * ones, so the window line and position are what tell blocks apart in the results file.
     */
    private static void resellado() throws IOException, InterruptedException {

        Thread.sleep(10000);
        for (int j = 0; j < numeroPeticionesMinutos.length; j++) {
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            FileUtils.nuevaLineaFicheroSalida("Peticiones RFC3161 DSS. ");
            FileUtils.nuevaLineaFicheroSalida("3 minutos");
            FileUtils.nuevaLineaFicheroSalida(numeroPeticionesMinutos[j] + " peticiones por minuto");
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            final int numeroPeticiones = (numeroPeticionesMinutos[j]) * 3;

            final long tiempoEspera = tresMinutos / numeroPeticiones;

            for (int i = 0; i < numeroPeticiones; i++) {
                final HiloPruebaReselladoTS hilo = new HiloPruebaReselladoTS();

                hilo.start();
                Thread.sleep(tiempoEspera);
            }
        }

        Thread.sleep(10000);
        for (int j = 0; j < numeroPeticionesMinutos.length; j++) {
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            FileUtils.nuevaLineaFicheroSalida("Peticiones RFC3161 DSS. ");
            FileUtils.nuevaLineaFicheroSalida("5 minutos");
            FileUtils.nuevaLineaFicheroSalida(numeroPeticionesMinutos[j] + " peticiones por minuto");
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            final int numeroPeticiones = (numeroPeticionesMinutos[j]) * 5;

            // Each thread reads both input files itself, so every request repeats the disk reads
            // even though only the renewal call is timed.
            final long tiempoEspera = cincoMinutos / numeroPeticiones;

            for (int i = 0; i < numeroPeticiones; i++) {
                final HiloPruebaReselladoTS hilo = new HiloPruebaReselladoTS();

                hilo.start();
                Thread.sleep(tiempoEspera);
            }
        }
    }

    /**
     * Same three- and five-minute sequence as resellado, starting HiloPruebaVerificar threads that
     * each read the fixed input files and time one verification.
     */
    private static void verificacion() throws IOException, InterruptedException {

        Thread.sleep(10000);
        for (int j = 0; j < numeroPeticionesMinutos.length; j++) {
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            FileUtils.nuevaLineaFicheroSalida("Peticiones RFC3161 DSS. ");
            FileUtils.nuevaLineaFicheroSalida("3 minutos");
            FileUtils.nuevaLineaFicheroSalida(numeroPeticionesMinutos[j] + " peticiones por minuto");
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            final int numeroPeticiones = (numeroPeticionesMinutos[j]) * 3;

            final long tiempoEspera = tresMinutos / numeroPeticiones;

            for (int i = 0; i < numeroPeticiones; i++) {
                final HiloPruebaVerificar hilo = new HiloPruebaVerificar();

                hilo.start();
                Thread.sleep(tiempoEspera);
            }
        }

        // Threads from the first window are not joined, so some may still be running when this
        // pause ends and the five-minute window begins.
        Thread.sleep(10000);
        for (int j = 0; j < numeroPeticionesMinutos.length; j++) {
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            FileUtils.nuevaLineaFicheroSalida("Peticiones RFC3161 DSS. ");
            FileUtils.nuevaLineaFicheroSalida("5 minutos");
            FileUtils.nuevaLineaFicheroSalida(numeroPeticionesMinutos[j] + " peticiones por minuto");
            FileUtils.nuevaLineaFicheroSalida("*********************************************************");
            final int numeroPeticiones = (numeroPeticionesMinutos[j]) * 5;

            // 160 * 5 = 800 starts, 375 ms apart over 300000 ms.
            final long tiempoEspera = cincoMinutos / numeroPeticiones;

            for (int i = 0; i < numeroPeticiones; i++) {
                final HiloPruebaVerificar hilo = new HiloPruebaVerificar();

                hilo.start();
                Thread.sleep(tiempoEspera);
            }
        }
    }

}
