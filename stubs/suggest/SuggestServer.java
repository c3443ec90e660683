// Stand-in for the search-suggest service the address bar asks (HttpClient's suggest_url setting): a small HTTP
// server that answers the same JSON, ["query", ["suggestion", ...]], with the words of its list that start with q.
package suggest;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SuggestServer {

    private final HttpServer server;

    /** Serves on 127.0.0.1 at the port (0: a free one). */
    public SuggestServer(int port, List<String> words) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/complete/search", exchange -> {
            String query = "";
            for (String param : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                if (param.startsWith("q=")) {
                    query = URLDecoder.decode(param.substring(2), "UTF-8");
                }
            }
            List<String> suggestions = new ArrayList<>();
            for (String word : words) {
                if (suggestions.size() < 10 && word.toLowerCase(Locale.ROOT).startsWith(query.toLowerCase(Locale.ROOT))) {
                    suggestions.add(word);
                }
            }
            byte[] body = new Gson().toJson(Arrays.asList(query, suggestions)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to store as the app's suggest_url setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/complete/search?client=firefox&q=";
    }

    public void stop() {
        server.stop(0);
    }

    /** Usage: SuggestServer PORT WORD_LIST_FILE (one word a line); prints the suggest address. */
    public static void main(String[] args) throws IOException {
        System.out.println(new SuggestServer(Integer.parseInt(args[0]), Files.readAllLines(Paths.get(args[1]))).getUrl());
    }
}
