/*
 * Runs stubs/sync_server.py with python3 on a free local port and a given token, and blocks until
 * it answers, so a test can point the app at base. close ends the process, which suits
 * try-with-resources.
 */
package com.mitador.minesafe;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** Starts the stand-in sync server from stubs/ on a free local port for one test. */
class SyncServer implements AutoCloseable {
    final String base;
    private final Process process;

    SyncServer(String token) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed so the script can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        base = "http://127.0.0.1:" + port;
        process = new ProcessBuilder("python3", new File("stubs/sync_server.py").getAbsolutePath(),
                "--port", String.valueOf(port), "--token", token).redirectErrorStream(true).start();
        // Up to 100 tries 50 ms apart, about 5 s in all; any HTTP reply counts as started.
        for (int i = 0; i < 100; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/ping").openConnection();
                c.getResponseCode();
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("stub server did not start");
    }

    @Override
    public void close() { process.destroy(); }
}
