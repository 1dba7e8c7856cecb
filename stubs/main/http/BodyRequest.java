package http;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Stand-in for the HTTP request library's request with a body (POST or PUT): a multipart form
 * of the files and form fields given, sent with the headers given; the converter turns the
 * response into the result of the upload.
 */
public class BodyRequest {
    private final String url;
    private final String method;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<FilePart> files = new ArrayList<>();
    private StringConverter converter;

    public BodyRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    /** a file part under name */
    public BodyRequest file(String name, File file) {
        return file(name, file, file.getName());
    }

    /** a file part under name, sent as fileName */
    public BodyRequest file(String name, File file, String fileName) {
        files.add(new FilePart(name, file, fileName));
        return this;
    }

    /** a form field; a later value of the same key replaces an earlier one */
    public BodyRequest field(String key, String value, boolean[] options) {
        fields.put(key, value);
        return this;
    }

    /** a header */
    public BodyRequest header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public BodyRequest converter(StringConverter converter) {
        this.converter = converter;
        return this;
    }

    public StringConverter converter() {
        return converter;
    }

    /** the multipart body of the fields and files, read from the files when it is sent */
    public RequestBody body() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            builder.addFormDataPart(field.getKey(), field.getValue());
        }
        for (FilePart part : files) {
            String type = URLConnection.guessContentTypeFromName(part.fileName);
            builder.addFormDataPart(part.name, part.fileName,
                    RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), part.file));
        }
        return builder.build();
    }

    /** the HTTP request carrying body */
    public Request request(RequestBody body) {
        Request.Builder builder = new Request.Builder().url(url).method(method, body);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder.build();
    }

    private static class FilePart {
        final String name;
        final File file;
        final String fileName;

        FilePart(String name, File file, String fileName) {
            this.name = name;
            this.file = file;
            this.fileName = fileName;
        }
    }
}
