package com.elvalio.itelmobiledialer.protocol.builder;

import java.io.IOException;
import java.net.Socket;

/** Sets up a freshly connected signalling socket before it is queued. */
public interface ResetHandler {
    void register(Socket socket) throws IOException;
}
