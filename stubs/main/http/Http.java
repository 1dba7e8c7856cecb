package http;

import android.app.Application;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Stand-in for the entry of the HTTP request library the SDK calls (it cannot be had): set up once
 * with the application, it makes the requests that carry a body, POST and PUT, and holds the OkHttp
 * client that sends them.
 */
public class Http {
    private static final Http INSTANCE = new Http();

    private Application application;
    private OkHttpClient client;

    public static Http instance() {
        return INSTANCE;
    }

    public Http init(Application application) {
        this.application = application;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        return this;
    }

    /** a POST request to url */
    public static BodyRequest post(String url) {
        return new BodyRequest(url, "POST");
    }

    /** a PUT request to url */
    public static BodyRequest put(String url) {
        return new BodyRequest(url, "PUT");
    }

    /** the client requests are sent with; the library must have been set up first */
    public OkHttpClient client() {
        if (client == null) {
            throw new IllegalStateException("the request library is not set up: call instance().init(Application) first");
        }
        return client;
    }
}
