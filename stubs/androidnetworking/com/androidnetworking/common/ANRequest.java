/* Part of the Fast Android Networking stand-in (see AndroidNetworking). */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A built request: its query or body is written and sent when getAsString is called. */
public class ANRequest {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String url;
    private final Map<String, String> fields;
    private final Map<String, File> files;
    private final boolean multipart;
    private final boolean get;

    private ANRequest(String url, Map<String, String> fields, Map<String, File> files, boolean multipart, boolean get) {
        this.url = url;
        this.fields = fields;
        this.files = files;
        this.multipart = multipart;
        this.get = get;
    }

    public void getAsString(StringRequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                String response = send();
                main.post(() -> listener.onResponse(response));
            } catch (ANError e) {
                main.post(() -> listener.onError(e));
            }
        });
    }

    private String send() throws ANError {
        try {
            String query = get && !fields.isEmpty() ? (url.contains("?") ? "&" : "?") + formEncoded() : "";
            HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
            if (!get) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                String boundary = "----AN" + System.nanoTime();
                connection.setRequestProperty("Content-Type", multipart
                        ? "multipart/form-data; boundary=" + boundary
                        : "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    if (multipart) {
                        writeMultipart(out, boundary);
                    } else {
                        out.write(formEncoded().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            if (code >= 400) {
                throw new ANError("HTTP " + code + " " + body);
            }
            return body;
        } catch (IOException e) {
            throw new ANError(String.valueOf(e.getMessage()));
        }
    }

    private String formEncoded() throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
        }
        return body.toString();
    }

    private void writeMultipart(OutputStream out, String boundary) throws IOException {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                    + "\"\r\n\r\n" + field.getValue() + "\r\n");
        }
        for (Map.Entry<String, File> part : files.entrySet()) {
            File file = part.getValue();
            String type = URLConnection.guessContentTypeFromName(file.getName());
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                    + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
            out.write(Files.readAllBytes(file.toPath()));
            write(out, "\r\n");
        }
        write(out, "--" + boundary + "--\r\n");
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = input.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
            return buffer.toByteArray();
        }
    }

    public static class GetRequestBuilder {
        private final String url;
        private final Map<String, String> query = new LinkedHashMap<>();

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        /**
         * The priority is ignored in this stub, unlike the library, where it orders requests
         * waiting in its queue. The same holds for the other two builders.
         */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            query.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, query, new LinkedHashMap<>(), false, true);
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private final Map<String, String> fields = new LinkedHashMap<>();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            fields.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, fields, new LinkedHashMap<>(), false, false);
        }
    }

    public static class MultiPartBuilder {
        private final String url;
        private final Map<String, String> fields = new LinkedHashMap<>();
        private final Map<String, File> files = new LinkedHashMap<>();

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        /**
         * The tag is dropped in this stub, unlike the library, which keeps it so requests can be
         * cancelled by tag.
         */
        public MultiPartBuilder setTag(Object tag) {
            return this;
        }

        public MultiPartBuilder setPriority(Priority priority) {
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            fields.put(key, value);
            return this;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            files.put(key, file);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, fields, files, true, false);
        }
    }
}
