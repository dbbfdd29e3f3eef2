/*
 * Sends plain HTTP requests, without credentials, to the web console of the war that Jetty serves.
 * It checks that the bundles page lists the shell extension bundle and that the shell page runs a
 * command posted as a form. read collects a response body as UTF-8 text.
 */
package com.elnovio.osgi.webapp;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/**
 * Requests to the web application that Jetty serves from the built war, with no credentials.
 */
public class WebConsoleIT {

    /**
     * The port comes from the jetty.port system property.
     */
    private static final String CONSOLE
            = "http://localhost:" + System.getProperty("jetty.port") + "/system/console";

    @Test
    public void theWebConsoleLetsEveryoneIn() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CONSOLE + "/bundles").openConnection();

        assertEquals(200, connection.getResponseCode());
        assertThat(read(connection), containsString("com.elnovio.osgi.shell.ext"));
    }

    @Test
    public void theShellPageRunsTheCommands() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CONSOLE + "/shell").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Form encoding turns the plus into a space, so the shell receives "caps
            // org.osgi.service.http".
            out.write("command=caps+org.osgi.service.http".getBytes("UTF-8"));
        }

        assertEquals(200, connection.getResponseCode());
        // The page shows spaces as &nbsp; and line breaks as <br/>, so the spaces are put back
        // before matching the caps output.
        assertThat(read(connection).replace("&nbsp;", " "), containsString("Found 1 bundle(s)"
                + " exporting the packages matching the pattern (1 packages in total):<br/>"));
    }

    private static String read(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }
}
