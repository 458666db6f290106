package com.aldenor.orpheodroidcontroller.managers.server;

/**
 * A content server, by its base URI.
 */
public class Server {

    /**
     * Stored exactly as given; no trailing slash is added or removed.
     */
    private final String uri;

    public Server(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
