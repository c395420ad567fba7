/*
 * Stand-in for the clock service, the app's HTTP server, which can't be had here: a small working
 * replacement on this machine, state in memory, the clocks a factory made read from clocks.json.
 * One path "/": the "route" query parameter and the HTTP method pick the action, the Email and
 * Password headers say who asks, a new or changed password comes in the "pw" header, and each
 * reply wraps its content in "response" (the location save and delete answer a bare array and
 * object). Start: see README.md.
 */
package clockservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClockService {

    public static class Account {
        public String id, email, pw, firstname, lastname;
    }

    public static class Clock {
        public String clock_id, admin_pin, name;
        public int hands;
        public List<String> positions;
        public final Set<String> admins = new LinkedHashSet<>();
    }

    /** One hand of a clock: the member it shows, if any. */
    public static class Slot {
        public String id, clockId, accountId, email;
        public int hand;
        public boolean tracking;
    }

    public static class Invite {
        public String email, slotId, clockId, createdBy;
    }

    public static class Place {
        public String name, add;
    }

    /** A location an account sent: lat, lon, ts, acc, vel as received. */
    public static class Geo {
        public Map<String, String> values;
    }

    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Clock> clocks = new LinkedHashMap<>();
    public final Map<String, Slot> slots = new LinkedHashMap<>();
    /** Pending invites by slot id: a hand has at most one. */
    public final Map<String, Invite> invites = new LinkedHashMap<>();
    /** Saved places by slot id, then type, then name. */
    public final Map<String, Map<String, Map<String, Place>>> places = new HashMap<>();
    /** The latest location each account sent. */
    public final Map<String, Geo> geo = new HashMap<>();
    /** The raw query of each request, in order. */
    public final List<String> queries = new CopyOnWriteArrayList<>();

    private final Gson gson = new Gson();
    private final HttpServer server;
    private long nextId = 1;

    public ClockService(int port) throws IOException {
        try (Reader reader = new InputStreamReader(ClockService.class.getResourceAsStream("/clocks.json"), StandardCharsets.UTF_8)) {
            List<Clock> made = gson.fromJson(reader, new TypeToken<List<Clock>>() { }.getType());
            for (Clock clock : made) {
                clocks.put(clock.clock_id, clock);
                for (int hand = 1; hand <= clock.hands; hand++) {
                    Slot slot = new Slot();
                    slot.id = newId();
                    slot.clockId = clock.clock_id;
                    slot.hand = hand;
                    slots.put(slot.id, slot);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ClockService service = new ClockService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Clock service stand-in listening on " + service.url());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery();
            queries.add(String.valueOf(rawQuery));
            Map<String, String> query = parseQuery(rawQuery);
            body = route(exchange.getRequestMethod(), query, exchange);
        } catch (Failure failure) {
            status = failure.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", failure.getMessage());
            body = error;
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String method, Map<String, String> q, HttpExchange exchange) {
        String route = String.valueOf(q.get("route"));
        String pw = exchange.getRequestHeaders().getFirst("pw");
        if (route.equals("account") && method.equals("GET")) {
            return wrap(accountJson(login(q.get("email"), pw)));
        }
        if (route.equals("account") && method.equals("POST") && !q.containsKey("account_id")) {
            if (pw == null || pw.isEmpty()) {
                throw new Failure(400, "Missing pw");
            }
            return wrap(oid(createAccount(required(q, "email"), pw).id));
        }
        Account caller = caller(exchange.getRequestHeaders());
        switch (method + " " + route) {
            case "POST account":
                return wrap(oid(updateAccount(caller, q, pw).id));
            case "POST clock":
                return wrap(adminJson(q.containsKey("name") ? renameClock(caller, q) : registerClock(caller, q), caller.id));
            case "GET user":
                return wrap(usersOf(adminClock(caller, q.get("clock_id"))));
            case "POST user":
                return wrap(userJson(q.containsKey("is_tracking") ? toggleTracking(caller, q) : linkAccount(caller, q)));
            case "GET invite":
                return wrap(pendingInvites(caller, q));
            case "POST invite":
                return wrap(q.containsKey("email") ? inviteJson(invite(caller, q)) : acceptInvite(caller, q));
            case "DELETE invite":
                return wrap(deleteInvite(caller, q));
            case "GET location":
                return wrap(locationGroups(ownSlot(caller, q.get("user_id"))));
            case "POST location":
                return saveLocation(caller, q);
            case "DELETE location":
                return deleteLocation(caller, q);
            case "GET position":
                return wrap(positions(caller, q.get("clock_id")));
            case "POST geo":
                return wrap(saveGeo(caller, q));
            default:
                throw new Failure(404, "No such route: " + method + " " + route);
        }
    }

    // Accounts

    private Account login(String email, String pw) {
        Account account = accountByEmail(email);
        if (account == null || pw == null || !account.pw.equals(pw)) {
            throw new Failure(401, "Wrong e-mail or password");
        }
        return account;
    }

    /**
     * Who asks: the account of the Email header, shown by its Password header or, once logged in,
     * by its Account header (requests sent beside a password change still carry the old one).
     */
    private Account caller(Headers headers) {
        Account account = accountByEmail(headers.getFirst("Email"));
        if (account == null || !(account.pw.equals(headers.getFirst("Password")) || account.id.equals(headers.getFirst("Account")))) {
            throw new Failure(401, "Unknown caller");
        }
        return account;
    }

    private Account createAccount(String email, String pw) {
        if (accountByEmail(email) != null) {
            throw new Failure(409, "E-mail already taken");
        }
        Account account = new Account();
        account.id = newId();
        account.email = email;
        account.pw = pw;
        accounts.put(account.id, account);
        return account;
    }

    private Account updateAccount(Account caller, Map<String, String> q, String pw) {
        ownAccount(caller, q);
        if (q.get("firstname") != null) caller.firstname = q.get("firstname");
        if (q.get("lastname") != null) caller.lastname = q.get("lastname");
        if (pw != null) caller.pw = pw;
        return caller;
    }

    private Account accountByEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(String.valueOf(email))) {
                return account;
            }
        }
        return null;
    }

    /** The request's account_id must be the caller's own. */
    private static void ownAccount(Account caller, Map<String, String> q) {
        if (!caller.id.equals(q.get("account_id"))) {
            throw new Failure(403, "Not your account");
        }
    }

    private JsonObject accountJson(Account account) {
        JsonObject json = new JsonObject();
        json.add("_id", oid(account.id));
        json.addProperty("email", account.email);
        json.addProperty("firstname", account.firstname);
        json.addProperty("lastname", account.lastname);
        JsonObject users = new JsonObject();
        for (Slot slot : slots.values()) {
            if (account.id.equals(slot.accountId)) {
                users.add(slot.id, userJson(slot));
            }
        }
        json.add("users", users);
        JsonObject admins = new JsonObject();
        for (Clock clock : clocks.values()) {
            if (clock.admins.contains(account.id)) {
                admins.add(clock.clock_id, adminJson(clock, account.id));
            }
        }
        json.add("admins", admins);
        return json;
    }

    // Clocks

    private Clock registerClock(Account caller, Map<String, String> q) {
        Clock clock = clocks.get(q.get("clock_id"));
        if (clock == null) {
            throw new Failure(404, "Unknown clock");
        }
        if (!clock.admin_pin.equals(q.get("admin_pin"))) {
            throw new Failure(403, "Wrong admin pin");
        }
        ownAccount(caller, q);
        clock.admins.add(caller.id);
        return clock;
    }

    private Clock renameClock(Account caller, Map<String, String> q) {
        Clock clock = adminClock(caller, q.get("clock_id"));
        if (!clock.admin_pin.equals(q.get("admin_pin"))) {
            throw new Failure(403, "Wrong admin pin");
        }
        clock.name = required(q, "name");
        return clock;
    }

    private Clock adminClock(Account caller, String clockId) {
        Clock clock = clocks.get(clockId);
        if (clock == null || !clock.admins.contains(caller.id)) {
            throw new Failure(403, "Not an owner of this clock");
        }
        return clock;
    }

    private JsonObject adminJson(Clock clock, String accountId) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", clock.clock_id);
        json.addProperty("account_id", accountId);
        json.addProperty("name", clock.name);
        json.addProperty("admin_pin", clock.admin_pin);
        return json;
    }

    private JsonObject positions(Account caller, String clockId) {
        Clock clock = clocks.get(clockId);
        if (clock == null || !(clock.admins.contains(caller.id) || memberOf(caller, clockId))) {
            throw new Failure(403, "Not a member of this clock");
        }
        JsonObject json = new JsonObject();
        json.addProperty("_id", clock.clock_id);
        for (int i = 0; i < clock.positions.size(); i++) {
            json.addProperty(String.valueOf(i + 1), clock.positions.get(i));
        }
        return json;
    }

    private boolean memberOf(Account caller, String clockId) {
        for (Slot slot : slots.values()) {
            if (slot.clockId.equals(clockId) && caller.id.equals(slot.accountId)) {
                return true;
            }
        }
        return false;
    }

    // Hands (users)

    private JsonObject usersOf(Clock clock) {
        JsonObject json = new JsonObject();
        for (Slot slot : slots.values()) {
            if (slot.clockId.equals(clock.clock_id)) {
                json.add(slot.id, userJson(slot));
            }
        }
        return json;
    }

    private JsonObject userJson(Slot slot) {
        Clock clock = clocks.get(slot.clockId);
        JsonObject json = new JsonObject();
        json.addProperty("_id", slot.id);
        json.addProperty("clock_id", slot.clockId);
        json.addProperty("hand", slot.hand);
        json.addProperty("is_tracking", slot.tracking);
        json.addProperty("account_id", slot.accountId);
        json.addProperty("clock_name", clock.name);
        json.addProperty("clock_admin", clock.admins.isEmpty() ? null : accounts.get(clock.admins.iterator().next()).email);
        json.addProperty("email", slot.email);
        return json;
    }

    /** A null user_id takes the clock's first free hand: no member and no pending invite. */
    private Slot linkAccount(Account caller, Map<String, String> q) {
        Clock clock = adminClock(caller, q.get("clock_id"));
        ownAccount(caller, q);
        Slot slot = null;
        if (q.get("user_id") != null) {
            slot = freeSlot(clock, q.get("user_id"));
        } else {
            for (Slot candidate : slots.values()) {
                if (candidate.clockId.equals(clock.clock_id) && candidate.accountId == null && !invites.containsKey(candidate.id)) {
                    slot = candidate;
                    break;
                }
            }
            if (slot == null) {
                throw new Failure(409, "No free hand on this clock");
            }
        }
        takeHand(caller, slot);
        return slot;
    }

    /** The caller becomes the hand's member, and any invite for the hand is used up. */
    private void takeHand(Account caller, Slot slot) {
        slot.accountId = caller.id;
        slot.email = caller.email;
        invites.remove(slot.id);
    }

    private Slot toggleTracking(Account caller, Map<String, String> q) {
        Slot slot = ownSlot(caller, q.get("user_id"));
        if (!slot.clockId.equals(q.get("clock_id"))) {
            throw new Failure(404, "No such hand on this clock");
        }
        slot.tracking = Boolean.parseBoolean(q.get("is_tracking"));
        return slot;
    }

    private Slot ownSlot(Account caller, String slotId) {
        Slot slot = slots.get(slotId);
        if (slot == null || !caller.id.equals(slot.accountId)) {
            throw new Failure(403, "Not your hand");
        }
        return slot;
    }

    private Slot freeSlot(Clock clock, String slotId) {
        Slot slot = slots.get(slotId);
        if (slot == null || !slot.clockId.equals(clock.clock_id)) {
            throw new Failure(404, "No such hand on this clock");
        }
        if (slot.accountId != null) {
            throw new Failure(409, "This hand already has a member");
        }
        return slot;
    }

    // Invites

    private Invite invite(Account caller, Map<String, String> q) {
        Clock clock = adminClock(caller, q.get("clock_id"));
        Slot slot = freeSlot(clock, q.get("user_id"));
        String email = required(q, "email").trim();
        if (!email.contains("@")) {
            throw new Failure(400, "Not an e-mail address");
        }
        Invite invite = new Invite();
        invite.email = email;
        invite.slotId = slot.id;
        invite.clockId = clock.clock_id;
        invite.createdBy = caller.email;
        invites.put(slot.id, invite);
        return invite;
    }

    private JsonObject pendingInvites(Account caller, Map<String, String> q) {
        String clockId = q.get("clock_id");
        if (clockId != null) {
            adminClock(caller, clockId);
        } else if (!caller.email.equalsIgnoreCase(String.valueOf(q.get("email")))) {
            throw new Failure(403, "Not your e-mail");
        }
        JsonObject json = new JsonObject();
        for (Invite invite : invites.values()) {
            if (clockId != null ? invite.clockId.equals(clockId) : invite.email.equalsIgnoreCase(caller.email)) {
                json.add(invite.slotId, inviteJson(invite));
            }
        }
        return json;
    }

    private JsonObject acceptInvite(Account caller, Map<String, String> q) {
        Invite invite = invites.get(q.get("user_id"));
        if (invite == null || !invite.clockId.equals(q.get("clock_id"))) {
            throw new Failure(404, "No such invite");
        }
        if (!caller.id.equals(q.get("account_id")) || !invite.email.equalsIgnoreCase(caller.email)) {
            throw new Failure(403, "This invite is for another e-mail");
        }
        Slot slot = slots.get(invite.slotId);
        takeHand(caller, slot);
        JsonObject json = new JsonObject();
        json.addProperty("user_id", slot.id);
        json.addProperty("clock_id", slot.clockId);
        json.addProperty("account_id", caller.id);
        json.addProperty("clock_name", clocks.get(slot.clockId).name);
        return json;
    }

    /** disassociate=true frees the hand of its member; otherwise the hand's invite is cancelled. */
    private JsonObject deleteInvite(Account caller, Map<String, String> q) {
        Slot slot = slots.get(q.get("user_id"));
        if (slot == null) {
            throw new Failure(404, "No such hand");
        }
        adminClock(caller, slot.clockId);
        if (Boolean.parseBoolean(q.get("disassociate"))) {
            slot.accountId = null;
            slot.email = null;
            slot.tracking = false;
            return userJson(slot);
        }
        Invite invite = invites.remove(slot.id);
        if (invite == null) {
            throw new Failure(404, "No invite for this hand");
        }
        return inviteJson(invite);
    }

    private JsonObject inviteJson(Invite invite) {
        JsonObject json = new JsonObject();
        json.addProperty("email", invite.email);
        json.addProperty("user_id", invite.slotId);
        json.addProperty("clock_id", invite.clockId);
        json.addProperty("clock_name", clocks.get(invite.clockId).name);
        json.addProperty("created_by", invite.createdBy);
        return json;
    }

    // Locations

    private JsonObject locationGroups(Slot slot) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Map<String, Place>> group : places.getOrDefault(slot.id, new HashMap<>()).entrySet()) {
            JsonObject entry = new JsonObject();
            entry.add("_id", oid(slot.id + "-" + group.getKey()));
            entry.addProperty("type", group.getKey());
            entry.addProperty("user", slot.id);
            entry.add("locations", gson.toJsonTree(group.getValue()));
            json.add(group.getKey(), entry);
        }
        return json;
    }

    private JsonArray saveLocation(Account caller, Map<String, String> q) {
        Slot slot = ownSlot(caller, q.get("user_id"));
        String type = required(q, "type");
        if (!clocks.get(slot.clockId).positions.contains(type)) {
            throw new Failure(400, "Not a position of this clock: " + type);
        }
        Place place = new Place();
        place.name = required(q, "name").trim();
        place.add = required(q, "address");
        if (place.name.isEmpty()) {
            throw new Failure(400, "A location needs a name");
        }
        Map<String, Place> group = places.computeIfAbsent(slot.id, k -> new LinkedHashMap<>())
                .computeIfAbsent(type, k -> new LinkedHashMap<>());
        group.put(place.name, place);
        return gson.toJsonTree(new ArrayList<>(group.values())).getAsJsonArray();
    }

    private JsonObject deleteLocation(Account caller, Map<String, String> q) {
        Slot slot = ownSlot(caller, q.get("user_id"));
        Map<String, Place> group = places.getOrDefault(slot.id, new HashMap<>()).get(q.get("type"));
        Place place = group == null ? null : group.get(q.get("name"));
        if (place == null || !place.add.equals(q.get("address"))) {
            throw new Failure(404, "No such location");
        }
        group.remove(place.name);
        JsonObject json = new JsonObject();
        json.addProperty("type", q.get("type"));
        json.add("locations", gson.toJsonTree(group));
        return json;
    }

    private JsonObject saveGeo(Account caller, Map<String, String> q) {
        ownAccount(caller, q);
        Geo latest = new Geo();
        latest.values = new LinkedHashMap<>();
        for (String key : new String[] {"lat", "lon", "ts", "acc", "vel"}) {
            try {
                Double.parseDouble(required(q, key));
            } catch (NumberFormatException e) {
                throw new Failure(400, "Not a number: " + key);
            }
            latest.values.put(key, q.get(key));
        }
        geo.put(caller.id, latest);
        return oid(caller.id);
    }

    // Helpers

    private JsonObject wrap(Object content) {
        JsonObject json = new JsonObject();
        json.add("response", gson.toJsonTree(content));
        return json;
    }

    private static JsonObject oid(String id) {
        JsonObject json = new JsonObject();
        json.addProperty("$oid", id);
        return json;
    }

    private static String required(Map<String, String> q, String key) {
        String value = q.get(key);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "Missing " + key);
        }
        return value;
    }

    private String newId() {
        return String.format("%024x", nextId++);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query;
    }
}
