// Stand-in of the archive system's server (token and home-url endpoints), a JDK HttpServer on
// 127.0.0.1 at the port of the setting archiveserver.port. It knows the archive codes and the phones
// registered under each (data/archiveserver_accounts.json) and remembers the tokens it issues.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ArchiveServer {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private ArchiveServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        int port = Integer.parseInt(Settings.get("archiveserver.port", "18089"));
        Map<String, Object> accounts = Metadata.readJson("data/archiveserver_accounts.json");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("archive server cannot listen on 127.0.0.1:" + port, e);
        }
        server.createContext("/archivebase/archive/login/token", ex -> {
            JSONObject body = JSON.parseObject(read(ex.getRequestBody()));
            String code = body == null ? null : body.getString("farchivesCode");
            List<?> phones = code == null ? null : (List<?>) accounts.get(code);
            if (phones == null) {
                reply(ex, "{\"errcode\":\"10114\",\"description\":\"unknown archive code\"}");
            } else if (!phones.contains(body.getString("fphoneNumber"))) {
                reply(ex, "{\"errcode\":\"10400\",\"description\":\"phone not registered under " + code + "\"}");
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                TOKENS.put(token, code);
                reply(ex, "{\"errcode\":\"0000\",\"data\":{\"accessToken\":\"" + token + "\"}}");
            }
        });
        server.createContext("/archive/bill/outside/getArchiveHomeUrl", ex -> {
            String query = ex.getRequestURI().getQuery();
            String code = query != null && query.startsWith("access_token=") ? TOKENS.get(query.substring(13)) : null;
            read(ex.getRequestBody());
            reply(ex, code == null ? "{\"errcode\":\"10401\",\"description\":\"invalid access_token\"}"
                    : "{\"errcode\":\"0000\",\"data\":{\"url\":\"http://127.0.0.1:" + port + "/archive/home?archivesCode=" + code + "\"}}");
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(Metadata.readAll(in), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
