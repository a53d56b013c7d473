// Stands in for the publisher's print-subscription status service.
// Run: java -cp gson.jar stubs/status/StatusServer.java <port> <subscribers.txt>
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class StatusServer {
    static List<String> subscribers;

    public static void main(String[] args) throws Exception {
        subscribers = Files.readAllLines(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/subscribers/status", StatusServer::status);
        server.createContext("/renew", ex -> send(ex, "text/html",
                "<html><body><h1>Renew your print subscription</h1></body></html>"));
        server.start();
    }

    static void status(HttpExchange ex) throws java.io.IOException {
        JsonObject in = new JsonParser().parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String account = in.has("account_number") ? in.get("account_number").getAsString() : "";
        String postal = in.has("postal_code") ? in.get("postal_code").getAsString() : "";
        JsonObject out = new JsonObject();
        String[] f = null;
        for (String line : subscribers) {
            String[] s = line.trim().split("\\s+");
            if (!line.startsWith("#") && s.length >= 3 && s[0].equals(account) && s[1].equals(postal)) f = s;
        }
        if (f == null) {
            message(out, "Subscription not found", "We could not find account " + account + " with postal code " + postal + ".");
        } else if (f[2].equals("current")) {
            message(out, "Subscription confirmed", "Your print subscription runs from " + f[3] + " to " + f[4] + ".");
            out.addProperty("startdate", f[3]);
            out.addProperty("enddate", f[4]);
        } else if (f[2].equals("expired")) {
            message(out, "Subscription expired", "Your print subscription has ended. Renew it to keep reading.");
            out.addProperty("cds_renewal_url", f[3]);
        } else {
            message(out, "Subscribe in the app", "Your account can subscribe right here in the app.");
            out.addProperty("show_inapp", true);
        }
        send(ex, "application/json", out.toString());
    }

    static void message(JsonObject out, String title, String description) {
        out.addProperty("userMessageTitle", title);
        out.addProperty("userMessageDescription", description);
    }

    static void send(HttpExchange ex, String type, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
