/*
 * Replacement for the app's backend service, for tests and local runs.
 */
package com.brirolio.cardiosurprise.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {

    public static final String SERVICE_PATH = "/app/service/";
    public static final String IMAGES_PATH = "/images/";

    private static final Gson GSON = new Gson();

    private static HttpServer server;
    private static Path dataDir;
    private static JsonArray bundles;
    private static JsonArray howItWorks;

    private static final List<Account> accounts = new ArrayList<Account>();
    private static final Map<String, Account> sessions = new HashMap<String, Account>();
    private static final List<String> reminders = new ArrayList<String>();
    private static volatile boolean down;

    private static class Account {
        String type;
        String id;
        String email;
        String password;
        String firstname;
        String lastname;
        float endurance;
        int agility;
        int commitment;
        long commitmentStartingDate;
        long[] lastThreeCircuitDates = new long[3];
        Set<String> unlockedCircuits = new LinkedHashSet<String>();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("Backend listening on http://127.0.0.1:" + args[0] + SERVICE_PATH);
        Thread.currentThread().join();
    }

    /**
     * Starts the server on 127.0.0.1:port, or returns the one this JVM already runs.
     */
    public static synchronized HttpServer start(int port) throws IOException {
        if (server != null) {
            return server;
        }
        dataDir = findDataDir();
        bundles = JsonParser.parseString(Files.readString(dataDir.resolve("bundles.json"))).getAsJsonArray();
        howItWorks = JsonParser.parseString(Files.readString(dataDir.resolve("howitworks.json"))).getAsJsonArray();
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext(SERVICE_PATH, BackendServer::handleService);
        httpServer.createContext(IMAGES_PATH, BackendServer::handleImage);
        httpServer.start();
        server = httpServer;
        return server;
    }

    /**
     * Forgets every account, session and recorded reminder.
     */
    public static synchronized void reset() {
        accounts.clear();
        sessions.clear();
        reminders.clear();
    }

    /**
     * While down, every service request gets HTTP 503, as from a backend that can't be reached.
     */
    public static void setDown(boolean isDown) {
        down = isDown;
    }

    /**
     * The email of the last forgot-password request that was accepted, or null.
     */
    public static synchronized String lastReminderEmail() {
        return reminders.isEmpty() ? null : reminders.get(reminders.size() - 1);
    }

    private static Path findDataDir() {
        Path local = Paths.get("stubs", "server", "data");
        if (Files.isDirectory(local)) {
            return local;
        }
        try {
            Path classes = Paths.get(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return classes.getParent().getParent().resolve(local);
        } catch (Exception e) {
            return local;
        }
    }

    private static void handleImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(IMAGES_PATH.length());
        Path file = dataDir.resolve("images").resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file));
    }

    private static void handleService(HttpExchange exchange) throws IOException {
        if (down) {
            send(exchange, 503, "text/plain", "Unavailable".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String endpoint = exchange.getRequestURI().getPath().substring(SERVICE_PATH.length());
        Map<String, String> params = parseParams(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            params.putAll(parseParams(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        JsonObject answer;
        synchronized (BackendServer.class) {
            switch (endpoint) {
                case "register": answer = register(params); break;
                case "login": answer = login(params); break;
                case "forgotPassword": answer = forgotPassword(params); break;
                case "set_profile": answer = setProfile(params); break;
                case "getCircuitsBundles": answer = getCircuitsBundles(exchange); break;
                case "getHowItWorks": answer = getHowItWorks(); break;
                case "getAchievements": answer = getAchievements(params); break;
                case "postAchievements": answer = postAchievements(params); break;
                case "getUnlockedCircuits": answer = getUnlockedCircuits(params); break;
                case "postUnlockedCircuits": answer = postUnlockedCircuits(params); break;
                default: answer = null;
            }
        }
        if (answer == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject register(Map<String, String> params) {
        String type = params.get("type");
        String email = params.get("email");
        String password = params.get("password");
        if (isEmpty(type) || isEmpty(params.get("firstname"))) {
            return error("type and firstname are required");
        }
        Account account;
        if ("native".equals(type)) {
            if (isEmpty(email) || isEmpty(password)) {
                return error("email and password are required");
            }
            if (findByEmail(email) != null) {
                return error("This email is already registered");
            }
            account = new Account();
            account.email = email;
            account.password = password;
            accounts.add(account);
        } else if ("facebook".equals(type) || "twitter".equals(type)) {
            account = findSocial(type, params.get("id"));
            if (account == null) {
                account = new Account();
                account.id = params.get("id");
                accounts.add(account);
            }
            account.email = email;
        } else {
            return error("Unknown account type");
        }
        account.type = type;
        account.firstname = params.get("firstname");
        account.lastname = params.get("lastname");
        JsonObject answer = ok();
        answer.addProperty("sessionId", newSession(account));
        return answer;
    }

    private static JsonObject login(Map<String, String> params) {
        Account account = findByEmail(params.get("email"));
        if (account == null || isEmpty(params.get("password")) || !params.get("password").equals(account.password)) {
            return error("Wrong email or password");
        }
        JsonObject user = new JsonObject();
        user.addProperty("firstname", account.firstname);
        user.addProperty("lastname", account.lastname);
        user.addProperty("sessionId", newSession(account));
        JsonObject answer = ok();
        answer.add("user", user);
        return answer;
    }

    private static JsonObject forgotPassword(Map<String, String> params) {
        Account account = findByEmail(params.get("email"));
        if (account == null) {
            return null;
        }
        reminders.add(account.email);
        return ok();
    }

    private static JsonObject setProfile(Map<String, String> params) {
        Account account = sessions.get(params.get("sessionId"));
        if (account == null) {
            return error("Unknown session");
        }
        String email = params.get("email");
        Account owner = findByEmail(email);
        if (owner != null && owner != account) {
            return error("This email is already registered");
        }
        if (!isEmpty(email)) {
            account.email = email;
        }
        account.firstname = params.get("firstname");
        account.lastname = params.get("lastname");
        if (!isEmpty(params.get("password"))) {
            account.password = params.get("password");
        }
        return ok();
    }

    private static JsonObject getCircuitsBundles(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (isEmpty(host)) {
            host = "127.0.0.1:" + server.getAddress().getPort();
        }
        JsonObject answer = ok();
        answer.add("CircuitBundles", withImageUrls(bundles.deepCopy(), "http://" + host + "/"));
        return answer;
    }

    private static JsonElement withImageUrls(JsonElement element, String base) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, withImageUrls(array.get(i), base));
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entry.setValue(withImageUrls(entry.getValue(), base));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && element.getAsString().startsWith(IMAGES_PATH.substring(1))) {
            return new JsonPrimitive(base + element.getAsString());
        }
        return element;
    }

    private static JsonObject getHowItWorks() {
        JsonObject answer = ok();
        answer.add("howItWorks", howItWorks.deepCopy());
        return answer;
    }

    private static JsonObject getAchievements(Map<String, String> params) {
        Account account = sessions.get(params.get("sessionId"));
        if (account == null) {
            return error("Unknown session");
        }
        JsonObject endurance = new JsonObject();
        endurance.addProperty("count", account.endurance);
        JsonObject agility = new JsonObject();
        agility.addProperty("count", account.agility);
        JsonObject commitment = new JsonObject();
        commitment.addProperty("count", account.commitment);
        commitment.addProperty("commitmentStartingDate", account.commitmentStartingDate);
        commitment.add("lastThreeCircuitDates", GSON.toJsonTree(account.lastThreeCircuitDates));
        JsonObject achievements = new JsonObject();
        achievements.add("endurance", endurance);
        achievements.add("agility", agility);
        achievements.add("commitment", commitment);
        JsonObject answer = ok();
        answer.add("achievements", achievements);
        return answer;
    }

    private static JsonObject postAchievements(Map<String, String> params) {
        Account account = sessions.get(params.get("sessionId"));
        if (account == null) {
            return error("Unknown session");
        }
        try {
            float endurance = Float.parseFloat(params.get("endurance"));
            int agility = Integer.parseInt(params.get("agility"));
            int commitment = Integer.parseInt(params.get("commitment"));
            long startDate = Long.parseLong(params.get("commitmentStartingDate"));
            long[] dates = new long[3];
            for (int i = 0; i < dates.length; i++) {
                dates[i] = Long.parseLong(params.get("lastThreeCircuitDates[" + i + "]"));
            }
            account.endurance = endurance;
            account.agility = agility;
            account.commitment = commitment;
            account.commitmentStartingDate = startDate;
            account.lastThreeCircuitDates = dates;
        } catch (NumberFormatException | NullPointerException e) {
            return error("Missing or malformed achievement values");
        }
        return ok();
    }

    private static JsonObject getUnlockedCircuits(Map<String, String> params) {
        Account account = sessions.get(params.get("sessionId"));
        if (account == null) {
            return error("Unknown session");
        }
        JsonObject answer = ok();
        answer.add("circuitsNames", GSON.toJsonTree(account.unlockedCircuits));
        return answer;
    }

    private static JsonObject postUnlockedCircuits(Map<String, String> params) {
        Account account = sessions.get(params.get("sessionId"));
        if (account == null) {
            return error("Unknown session");
        }
        if (isEmpty(params.get("circuitNames"))) {
            return error("circuitNames is required");
        }
        for (String name : params.get("circuitNames").split(",")) {
            if (!name.trim().isEmpty()) {
                account.unlockedCircuits.add(name.trim());
            }
        }
        return ok();
    }

    private static Account findByEmail(String email) {
        if (isEmpty(email)) {
            return null;
        }
        for (Account account : accounts) {
            if ("native".equals(account.type) && email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    private static Account findSocial(String type, String id) {
        for (Account account : accounts) {
            if (type.equals(account.type) && id != null && id.equals(account.id)) {
                return account;
            }
        }
        return null;
    }

    private static String newSession(Account account) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, account);
        return sessionId;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        return answer;
    }

    private static JsonObject error(String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "error");
        answer.addProperty("error", 1);
        answer.addProperty("errorDescription", description);
        return answer;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> parseParams(String encoded) {
        Map<String, String> params = new HashMap<String, String>();
        if (isEmpty(encoded)) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
