package b.a.a;

import android.app.Application;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Stand-in for the entry of the obfuscated HTTP request library the SDK calls (it cannot be had):
 * set up once with the application (a(Application)), it makes the requests that carry a body,
 * a(url) for POST and b(url) for PUT, and holds the OkHttp client that sends them.
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private Application application;
    private OkHttpClient client;

    public static a_2 i() {
        return INSTANCE;
    }

    public a_2 a(Application application) {
        this.application = application;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        return this;
    }

    /** a POST request to url */
    public static b.a.a.k.c.a_2 a(String url) {
        return new b.a.a.k.c.a_2(url, "POST");
    }

    /** a PUT request to url */
    public static b.a.a.k.c.a_2 b(String url) {
        return new b.a.a.k.c.a_2(url, "PUT");
    }

    /** the client requests are sent with; the library must have been set up first */
    public OkHttpClient client() {
        if (client == null) {
            throw new IllegalStateException("the request library is not set up: call i().a(Application) first");
        }
        return client;
    }
}
