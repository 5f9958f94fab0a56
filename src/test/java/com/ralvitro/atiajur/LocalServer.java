package com.ralvitro.atiajur;

import java.io.IOException;
import java.net.BindException;

import server.StubServer;

/** Starts the stub server on the port the arrays name, unless one is already serving there. */
final class LocalServer {
    static void ensure() throws IOException {
        try {
            StubServer.start(8642);
        } catch (BindException running) {
            // Started earlier in this run, or by hand.
        }
    }
}
