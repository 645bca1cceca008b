package http;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

/**
 * Creates the HTTP transport that the app's API clients send their requests through.
 */
public final class HttpTransportFactory {

    private HttpTransportFactory() {
    }

    /**
     * Returns a new transport over java.net.HttpURLConnection.
     */
    public static HttpTransport create() {
        return new NetHttpTransport();
    }
}
