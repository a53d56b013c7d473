// Stands in for the stream service: sign-in, shared clips and their restreams, first clip use.
// Run: java -cp gson.jar stubs/stream/StreamServer.java <port> <accounts.txt>
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves a small JSON API over HTTP on the loopback address, keeping clips, their restream lists
 * and first-clip-use emails only in memory, so state ends with the process. FACEBOOK and TWITTER
 * logins succeed unchecked and echo the user name, while other logins must match an email,
 * password and name line in the accounts file. Clip ids count up from 1, any path under /clips/
 * with an unknown id answers 404 whatever its method, and runtime errors become 400.
 */
public class StreamServer {
    static List<String> accounts;
    static final Map<String, JsonObject> clips = new HashMap<>();
    static final Map<String, JsonArray> restreams = new HashMap<>();
    static final List<String> firstClipUse = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        accounts = Files.readAllLines(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StreamServer::handle);
        server.start(); // one dispatcher thread: requests run one at a time
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String[] p = ex.getRequestURI().getPath().split("/");
        try {
            if (route.equals("POST /users/login")) {
                login(ex, new JsonParser().parse(body).getAsJsonObject());
            } else if (route.equals("POST /users/first_clip_use")) {
                String email = new JsonParser().parse(body).getAsJsonObject().get("email").getAsString();
                JsonObject out = new JsonObject();
                out.addProperty("first_clip_use", !firstClipUse.contains(email));
                if (!firstClipUse.contains(email)) firstClipUse.add(email);
                send(ex, 200, out);
            } else if (route.equals("GET /users/first_clip_use")) {
                JsonObject out = new JsonObject();
                JsonArray emails = new JsonArray();
                for (String e : firstClipUse) emails.add(new JsonPrimitive(e));
                out.add("emails", emails);
                send(ex, 200, out);
            } else if (route.equals("POST /clips")) {
                JsonObject clip = new JsonParser().parse(body).getAsJsonObject();
                String id = String.valueOf(clips.size() + 1);
                clip.addProperty("clip_id", id);
                clips.put(id, clip);
                restreams.put(id, new JsonArray());
                send(ex, 200, clip);
            } else if (p.length >= 3 && p[1].equals("clips") && !clips.containsKey(p[2])) {
                send(ex, 404, message("Unknown clip"));
            } else if (p.length == 3 && route.startsWith("GET /clips/")) {
                JsonObject out = new JsonObject();
                for (Map.Entry<String, JsonElement> e : clips.get(p[2]).entrySet()) out.add(e.getKey(), e.getValue());
                out.add("restreams", restreams.get(p[2]));
                send(ex, 200, out);
            } else if (p.length == 4 && p[3].equals("restream") && route.startsWith("POST /clips/")) {
                restreams.get(p[2]).add(new JsonParser().parse(body).getAsJsonObject().get("share_data"));
                JsonObject out = new JsonObject();
                out.addProperty("clip_id", p[2]);
                send(ex, 200, out);
            } else {
                send(ex, 404, message("Not found: " + route));
            }
        } catch (RuntimeException e) {
            send(ex, 400, message("Bad request: " + e));
        }
    }

    static void login(HttpExchange ex, JsonObject in) throws java.io.IOException {
        String network = in.get("network").getAsString();
        JsonObject out = new JsonObject();
        if (network.equals("FACEBOOK") || network.equals("TWITTER")) {
            out.add("user_name", in.get("user_name"));
            out.addProperty("email", "");
            out.addProperty("network", network);
            send(ex, 200, out);
            return;
        }
        String email = in.has("email") ? in.get("email").getAsString() : "";
        String password = in.has("password") ? in.get("password").getAsString() : "";
        for (String line : accounts) {
            String[] a = line.trim().split("\\s+", 3);
            if (!line.startsWith("#") && a.length == 3 && a[0].equals(email) && a[1].equals(password)) {
                out.addProperty("user_name", a[2]);
                out.addProperty("email", email);
                out.addProperty("network", "EMAIL");
                send(ex, 200, out);
                return;
            }
        }
        send(ex, 401, message("Wrong e-mail or password"));
    }

    static JsonObject message(String text) {
        JsonObject out = new JsonObject();
        out.addProperty("message", text);
        return out;
    }

    static void send(HttpExchange ex, int code, JsonObject out) throws java.io.IOException {
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
