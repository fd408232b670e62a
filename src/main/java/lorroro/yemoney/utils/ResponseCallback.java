package lorroro.yemoney.utils;

/**
 * Receives a server reply. token names the request that was sent; args[0] is "0" for a reply
 * from the server and "1" for a reply kept earlier and handed on when the server could not be
 * reached.
 */
public interface ResponseCallback {
    /**
     * Called on the main thread. reply is "" when the server can't be reached and nothing was
     * cached.
     */
    void onServerResponse(String reply, String token, String... args);
}
