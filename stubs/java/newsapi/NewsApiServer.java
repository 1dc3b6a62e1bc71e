// Stand-in for the news API at news-api.example, which can't be reached here: a small working
// replacement that serves its contract from a JSON data file, read again on each request. The app
// reaches it through the JVM's http.proxyHost and http.proxyPort.
package newsapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class NewsApiServer {
    public static final Path DEFAULT_DATA = Paths.get("stubs", "news-api", "articles.json");
    private static final int PAGE_SIZE = 50;
    private static final String[] LIST_FIELDS = {"id", "title", "summary", "thumb", "source"};

    private final Path data;
    private final HttpServer server;

    // Serves the data file on the loopback port (0 takes a free one); its images are in img/ beside it.
    public NewsApiServer(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/get_danh_sach_tin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
                JsonArray result = new JsonArray();
                int index = 0;
                for (JsonElement element : articles()) {
                    JsonObject article = element.getAsJsonObject();
                    if (!article.get("catid").getAsString().equals(query.get("catid"))) {
                        continue;
                    }
                    if (index++ / PAGE_SIZE + 1 != page) {
                        continue;
                    }
                    JsonObject row = new JsonObject();
                    for (String field : LIST_FIELDS) {
                        row.add(field, article.get(field));
                    }
                    row.addProperty("nextpage", String.valueOf(page + 1));
                    result.add(row);
                }
                send(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/api/get_noi_dung_tin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String id = query(exchange).get("arcid");
                for (JsonElement element : articles()) {
                    JsonObject article = element.getAsJsonObject();
                    if (article.get("id").getAsString().equals(id)) {
                        send(exchange, 200, "text/html; charset=utf-8",
                                article.get("content").getAsString().getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
                send(exchange, 404, "text/plain", "unknown article".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/api/get_config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JsonObject config = new JsonObject();
                config.addProperty("app_config_url", exchange.getRequestURI().toString());
                send(exchange, 200, "application/json", config.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/img/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Path image = data.resolveSibling("img").resolve(Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(image)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(image));
                } else {
                    send(exchange, 404, "text/plain", "unknown image".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JsonArray articles() throws IOException {
        return new Gson().fromJson(new String(Files.readAllBytes(data), StandardCharsets.UTF_8), JsonArray.class);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Arguments: the data file (default stubs/news-api/articles.json), then the port (default: a free one).
    public static void main(String[] args) throws IOException {
        NewsApiServer server = new NewsApiServer(args.length > 0 ? Paths.get(args[0]) : DEFAULT_DATA,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("News API stand-in on 127.0.0.1:" + server.port());
    }
}
