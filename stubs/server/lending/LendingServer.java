/*
 * Stand-in for the lending API server of util/Urls.kt, whose host can't be had here. JDK only,
 * data kept in memory. It answers the paths Urls builds, by their last segment, with the JSON
 * replies CustomHttpClient reads: status 1 success, 3 back to login, anything else a failure.
 * Applications are kept with their files, which must be PDFs or JPEG or PNG images.
 * Start it with: java stubs/server/lending/LendingServer.java [port]   (default 8089, 127.0.0.1)
 */
package lending;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LendingServer {

    /** userDetails keys, each with the request field it is taken from. */
    private static final String[][] USER_KEYS = {
            {"user_title", "title"}, {"first_name", "first_name"}, {"middle_name", "middle_name"},
            {"last_name", "last_name"}, {"gender", "gender"}, {"email", "email"}, {"username", "username"},
            {"phone_number", "phone_number"}, {"id_passport_number", "id_passport_number"},
            {"physical_address", "physical_address"}, {"po_box", "po_box"}, {"pin_number", "pin_number"},
            {"company", "company_name"}, {"type_of_company", "type_of_company"}};

    private static final List<String> APPLICATIONS = Arrays.asList("billsDiscountingApi", "chequeDiscountingApi",
            "hirePurchaseLoanApplicationApi", "insurancePremiumFinanceApi", "personalLoanApi", "salaryAdvanceApi",
            "individualHirePurchaseApi", "individualChequeDiscountingApi", "individualInsurancePremiumApi");

    /** A received application: its endpoint, its fields and its saved files by part name. */
    public static class Application {
        public final String endpoint;
        public final Map<String, String> fields;
        public final Map<String, Path> files;

        Application(String endpoint, Map<String, String> fields, Map<String, Path> files) {
            this.endpoint = endpoint;
            this.fields = fields;
            this.files = files;
        }
    }

    public final List<Map<String, String>> users = Collections.synchronizedList(new ArrayList<>());
    public final List<Application> applications = Collections.synchronizedList(new ArrayList<>());
    /** Every request's endpoint, in the order received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final Path uploads;
    private int nextUserId = 1;

    public LendingServer(int port) throws IOException {
        uploads = Files.createTempDirectory("lending-uploads");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public LendingServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        LendingServer lending = new LendingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println("Lending stand-in server on http://127.0.0.1:" + lending.port() + "/ (uploads in " + lending.uploads + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, Path> files = new LinkedHashMap<>();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            readMultipart(body, type.substring(type.indexOf("boundary=") + 9), fields, files);
        } else {
            readForm(new String(body, StandardCharsets.UTF_8), fields);
        }
        readForm(Objects.toString(exchange.getRequestURI().getRawQuery(), ""), fields); // a GET's parameters
        requests.add(endpoint);
        System.out.println(exchange.getRequestMethod() + " " + endpoint + " fields " + fields);
        for (Map.Entry<String, Path> file : files.entrySet()) {
            System.out.println("  file " + file.getKey() + ": " + file.getValue().getFileName() + " (" + Files.size(file.getValue()) + " bytes)");
        }
        String reply;
        synchronized (this) {
            reply = answer(endpoint, fields, files);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private String answer(String endpoint, Map<String, String> fields, Map<String, Path> files) {
        Map<String, String> user = find("email", fields.get("email"));
        switch (endpoint) {
            case "login":
                if (user == null || !user.get("password").equals(fields.get("password"))) {
                    return reply(0, "Invalid email or password", null);
                }
                return reply(1, "Login successful", user);
            case "forgotPassword":
                return user == null ? reply(0, "This email is not registered")
                        : reply(1, "Password reset instructions were sent to " + user.get("email"));
            case "signUp":
                if (user != null) return reply(0, "This email is already registered");
                user = new LinkedHashMap<>();
                user.put("user_id", String.valueOf(nextUserId++));
                user.put("user_type", "company".equals(fields.get("user_type")) ? "1" : "2");
                user.put("password", String.valueOf(fields.get("password")));
                copyDetails(fields, user);
                users.add(user);
                return reply(1, "Registration successful", user);
            case "updateProfile":
                user = find("user_id", fields.get("user_id"));
                if (user == null) return reply(3, "Your session has ended, please log in again");
                if (fields.get("password") != null && !fields.get("password").isEmpty()) {
                    user.put("password", fields.get("password"));
                }
                copyDetails(fields, user);
                return reply(1, "Profile updated", user);
            default:
                if (!APPLICATIONS.contains(endpoint)) return reply(0, "Unknown endpoint " + endpoint);
                if (user == null) return reply(3, "Your session has ended, please log in again");
                for (Map.Entry<String, Path> file : files.entrySet()) {
                    if (!isDocument(file.getValue())) return reply(0, "The document " + file.getKey() + " is not an image or a PDF");
                }
                applications.add(new Application(endpoint, fields, files));
                return reply(1, "Application submitted");
        }
    }

    /** A PDF, JPEG or PNG file, by its first bytes. */
    private static boolean isDocument(Path file) {
        try (java.io.InputStream in = Files.newInputStream(file)) {
            byte[] head = in.readNBytes(4);
            String text = new String(head, StandardCharsets.ISO_8859_1);
            return text.equals("%PDF") || text.startsWith("\u00ff\u00d8") || text.equals("\u0089PNG");
        } catch (IOException e) {
            return false;
        }
    }

    private Map<String, String> find(String key, String value) {
        synchronized (users) {
            for (Map<String, String> user : users) {
                if (value != null && value.equalsIgnoreCase(user.get(key))) return user;
            }
        }
        return null;
    }

    private static void copyDetails(Map<String, String> fields, Map<String, String> user) {
        for (String[] key : USER_KEYS) {
            String value = fields.get(key[1]);
            if (value != null) user.put(key[0], value);
        }
    }

    private static String reply(int status, String message) {
        return reply(status, message, null);
    }

    private static String reply(int status, String message, Map<String, String> user) {
        StringBuilder json = new StringBuilder("{\"status\":").append(status).append(",\"message\":").append(quote(message));
        if (user != null) {
            json.append(",\"userDetails\":{");
            boolean first = true;
            for (Map.Entry<String, String> entry : user.entrySet()) {
                if (entry.getKey().equals("password")) continue;
                if (!first) json.append(',');
                json.append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
                first = false;
            }
            json.append('}');
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static void readForm(String body, Map<String, String> fields) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void readMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, Path> files) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2; // past the delimiter and its CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2); // less the CRLF before the delimiter
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                Path saved = Files.createTempDirectory(uploads, "part").resolve(Path.of(fileName).getFileName());
                Files.write(saved, content);
                files.put(name, saved);
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        String marker = " " + name + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int from = at + marker.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = from; i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
