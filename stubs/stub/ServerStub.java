package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the consultation service's server, which can't be had here: a small working server on
 * the JDK's HTTP server, on a loopback port, serving the calls the app makes. Accounts (token and
 * kind: u user, a astrologer, m admin) are given at its start; events are added with event(), before
 * or while it runs. It prints each request it answers.
 */
public class ServerStub {
    final Map<String, String> kinds;                        // token -> kind
    final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Per astrologer token, the chats whose request is still waiting. */
    public final Map<String, List<String>> pending = new ConcurrentHashMap<>();
    /** Per chat, the last answer: the path it came on (/a/accept, /a/reject, /chat/confirm, /chat/decline). */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Per account token, the push token it registered. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** Uploaded recordings by file name. */
    public final Map<String, byte[]> recs = new ConcurrentHashMap<>();
    /** Each request answered: "METHOD path?query token body -> code". */
    public final List<String> log = new CopyOnWriteArrayList<>();
    final HttpServer http;
    int nextId = 1;

    public ServerStub(Map<String, String> accounts) throws IOException {
        kinds = new ConcurrentHashMap<>(accounts);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Adds an event for the account with this token. A request for an astrologer also puts its chat (ref) on that astrologer's pending list. */
    public synchronized void event(String tok, String title, String body, String ref) {
        events.add(new JSONObject(Map.of("id", nextId++, "title", title, "body", body, "ref", ref, "tok", tok)));
        if ("a".equals(kinds.get(tok)) && ref.length() > 0 && title.matches("(Naya chat|New chat|New video call) request.*|EMERGENCY.*"))
            pending.computeIfAbsent(tok, k -> new CopyOnWriteArrayList<>()).add(ref);
    }

    void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
        byte[] raw = x.getRequestBody().readAllBytes();
        String body = path.equals("/a/rec") ? raw.length + " bytes" : new String(raw, StandardCharsets.UTF_8);
        String tok = x.getRequestHeaders().getFirst("X-Tok") != null ? x.getRequestHeaders().getFirst("X-Tok") : x.getRequestHeaders().getFirst("X-Atok");
        int code = 200; JSONObject out = new JSONObject();
        try {
            String kind = kinds.get(tok == null ? "" : tok);
            // Each path takes one kind of account, under its header.
            String want = path.startsWith("/adm/") ? "m" : path.startsWith("/a/") ? "a" : path.equals("/push/register") ? "um" : "u";
            String header = want.equals("u") || want.equals("um") ? "X-Tok" : "X-Atok";
            if (kind == null || !want.contains(kind) || x.getRequestHeaders().getFirst(header) == null) code = 401;
            else if (path.endsWith("/notify") && x.getRequestMethod().equals("GET")) {
                long after = Long.parseLong(query.replaceAll(".*after=(\\d+).*", "$1")), upto = after;
                JSONArray list = new JSONArray();
                for (JSONObject e : events) {
                    if (!e.getString("tok").equals(tok)) continue;
                    upto = Math.max(upto, e.getLong("id"));
                    if (e.getLong("id") > after) list.put(new JSONObject(e.toString()).put("tok", null));
                }
                out.put("events", list).put("upto", upto);
                if (kind.equals("a")) out.put("pending", new JSONArray(pending.getOrDefault(tok, List.of())));
            } else if (path.equals("/a/accept") || path.equals("/a/reject") || path.startsWith("/chat/")) {
                String chat = new JSONObject(body).getString("chat");
                if (pending.containsKey(tok)) pending.get(tok).remove(chat);
                answers.put(chat, path);
            } else if (path.endsWith("/push/register")) pushTokens.put(tok, new JSONObject(body).getString("token"));
            else if (path.equals("/a/rec")) recs.put(URLDecoder.decode(query.substring(query.indexOf("name=") + 5), "UTF-8"), raw);
            else code = 404;
        } catch (Exception e) { code = 400; }
        String line = x.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + tok + " " + body + " -> " + code;
        log.add(line);
        System.out.println("[server] " + line);
        byte[] b = (code == 200 ? out.toString() : "{}").getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }
}
