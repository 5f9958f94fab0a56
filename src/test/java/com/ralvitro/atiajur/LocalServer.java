/*
 * Keeps one stub HTTP server on port 8642 for the whole test run; a bind error is taken to mean
 * one is already serving.
 */
package com.ralvitro.atiajur;

import java.io.IOException;
import java.net.BindException;

import server.StubServer;

/** Starts the stub server on the port the arrays name, unless one is already serving there. */
final class LocalServer {
    /**
     * Set only when this class started the server, so stop() never touches a server started by
     * other means.
     */
    private static StubServer stub;

    static void ensure() throws IOException {
        try {
            stub = StubServer.start(8642);
        } catch (BindException running) {
            // Started earlier in this run, or by hand.
        }
    }

    /** Stops the stub server this run started, so a test can answer on its port; ensure() starts it again. */
    static void stop() {
        if (stub != null) {
            stub.stop();
            stub = null;
        }
    }
}
