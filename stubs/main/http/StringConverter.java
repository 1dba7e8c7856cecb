package http;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the HTTP request library's string converter: turns a response into its body
 * text, which the upload listener receives when an upload finishes.
 */
public class StringConverter {
    public String convert(Response response) throws IOException {
        ResponseBody body = response.body();
        return body == null ? "" : body.string();
    }
}
