package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's server, not the real service: a plain HTTP server on 127.0.0.1
 * that answers the SDK's requests from the seed data in stubs/platform-seed.json. A request
 * whose OAuth consumer key is not the seed's gets 401; thumbnails are served unsigned.
 */
public class PlatformServer {

    private static final Pattern CONSUMER_KEY = Pattern.compile("oauth_consumer_key=\"([^\"]*)\"");
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static class Seed {
        String consumerKey;
        String me;
        Map<String, JsonObject> users;
        List<String> friends;
        List<Board> leaderboards;
        List<Entry> scores;
        Map<String, Integer> inbox;
    }

    private static class Board {
        String id, name, formatSuffix, thumbnail, thumbnailUrl;
        int format, formatDecimal, sort;
        boolean secret;
    }

    private static class Entry {
        String leaderboard, user;
        long score, time;
    }

    private final Gson gson = new Gson();
    private final Seed seed;
    private final HttpServer http;

    private PlatformServer(int port) throws IOException {
        seed = gson.fromJson(Files.readString(new File("stubs/platform-seed.json").toPath()), Seed.class);
        for (Board board : seed.leaderboards) {
            board.thumbnailUrl = "http://127.0.0.1:" + port + "/thumbnails/" + board.id;
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static PlatformServer start(int port) throws IOException {
        return new PlatformServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, List<String>> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher key = CONSUMER_KEY.matcher(auth == null ? "" : auth);
        Object answer;
        int status = 200;
        if (path[1].equals("thumbnails")) {
            byte[] png = Files.readAllBytes(new File(board(path[2]).thumbnail).toPath());
            reply(exchange, 200, "image/png", png);
            return;
        } else if (!key.find() || !key.group(1).equals(seed.consumerKey)) {
            status = 401;
            answer = Map.of("error", "unknown consumer key");
        } else if (path[1].equals("people")) {
            answer = seed.users.get(seed.me);
        } else if (path[1].equals("inbox")) {
            answer = Map.of("count", seed.inbox.getOrDefault(seed.me, 0));
        } else if (path[1].equals("leaderboards")) {
            int from = Math.min(number(params, "startIndex") - 1, seed.leaderboards.size());
            int to = Math.min(from + number(params, "count"), seed.leaderboards.size());
            answer = Map.of("startIndex", from + 1, "totalResults", seed.leaderboards.size(), "leaderboards", seed.leaderboards.subList(from, to));
        } else if (path[1].equals("scores") && method.equals("GET")) {
            answer = Map.of("scores", scores(board(path[2]), params));
        } else if (path[1].equals("scores")) {
            seed.scores.removeIf(entry -> entry.leaderboard.equals(path[2]) && entry.user.equals(seed.me));
            if (method.equals("POST")) {
                Entry entry = new Entry();
                entry.leaderboard = path[2];
                entry.user = seed.me;
                entry.score = Long.parseLong(params.get("score").get(0));
                entry.time = System.currentTimeMillis();
                seed.scores.add(entry);
                status = 201;
            }
            answer = Map.of();
        } else if (path[1].equals("invites")) {
            List<String> invitees = params.getOrDefault("to_user_id", List.of());
            for (String user : invitees) {
                seed.inbox.merge(user, 1, Integer::sum);
            }
            Map<String, Object> invite = new HashMap<>();
            invite.put("to_user_id", invitees);
            if (params.containsKey("body")) {
                invite.put("body", params.get("body").get(0));
            }
            answer = invite;
        } else {
            status = 404;
            answer = Map.of("error", "not found");
        }
        reply(exchange, status, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** Ranks the board's scores of the period (0 a day, 1 a week, 2 all), keeps the scope's users
     * (0 self, 1 friends and self, 2 everyone) and returns count from startIndex (0-based). */
    private List<JsonObject> scores(Board board, Map<String, List<String>> params) {
        int period = number(params, "period");
        long since = period == 0 ? System.currentTimeMillis() - DAY : period == 1 ? System.currentTimeMillis() - 7 * DAY : Long.MIN_VALUE;
        int scope = number(params, "scope");
        List<Entry> ranked = new ArrayList<>();
        for (Entry entry : seed.scores) {
            if (entry.leaderboard.equals(board.id) && entry.time >= since) {
                ranked.add(entry);
            }
        }
        Comparator<Entry> order = Comparator.comparingLong(entry -> entry.score);
        ranked.sort(board.sort == 0 ? order.reversed() : order);
        List<JsonObject> scores = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            Entry entry = ranked.get(i);
            if (scope == 2 || entry.user.equals(seed.me) || (scope == 1 && seed.friends.contains(entry.user))) {
                JsonObject score = new JsonObject();
                score.addProperty("id", board.id);
                score.add("nickname", seed.users.get(entry.user).get("nickname"));
                score.addProperty("rank", i + 1);
                score.addProperty("score", entry.score);
                String text = BigDecimal.valueOf(entry.score, board.formatDecimal).toPlainString();
                score.addProperty("scoreAsString", board.formatSuffix.isEmpty() ? text : text + " " + board.formatSuffix);
                scores.add(score);
            }
        }
        int from = Math.min(number(params, "startIndex"), scores.size());
        return scores.subList(from, Math.min(from + number(params, "count"), scores.size()));
    }

    private Board board(String id) {
        for (Board board : seed.leaderboards) {
            if (board.id.equals(id)) {
                return board;
            }
        }
        throw new IllegalArgumentException("no leaderboard " + id);
    }

    private static int number(Map<String, List<String>> params, String name) {
        return Integer.parseInt(params.get(name).get(0));
    }

    private static Map<String, List<String>> form(String text) {
        Map<String, List<String>> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                        .add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
