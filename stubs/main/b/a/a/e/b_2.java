package b.a.a.e;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the obfuscated HTTP library's string converter: turns a response into its body
 * text, which the upload listener receives when an upload finishes.
 */
public class b_2 {
    public String a(Response response) throws IOException {
        ResponseBody body = response.body();
        return body == null ? "" : body.string();
    }
}
