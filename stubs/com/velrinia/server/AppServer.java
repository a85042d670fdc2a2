/*
 * Stand-in for the app's server, which cannot be had here: a small in-memory HTTP server (the
 * JDK's com.sun.net.httpserver) serving every path the app calls, computing each answer from the
 * requests it was given. Two accounts are seeded so the app can sign in:
 * +6281200000001 / velrinia (Rina) and +6281200000002 / velrinia (Adi), with a shared workspace.
 * A POST with an X-HTTP-Method-Override header is served as that method (the app's PATCH).
 * Nothing is kept on disk. Start it with AppServer.start(0) for a free port on this machine.
 */
package com.velrinia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppServer {
    /** An answer with a status other than 200. */
    static final class Status extends RuntimeException {
        final int code;
        Status(int code, String message) { super(message); this.code = code; }
    }

    final HttpServer http;
    long nextId = 1;
    final Map<Long, JSONObject> accounts = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, JSONObject> rooms = new LinkedHashMap<>();
    final List<JSONObject> messages = new ArrayList<>();
    final Map<String, Long> reads = new HashMap<>();
    final Set<String> muted = new LinkedHashSet<>();
    final Map<Long, Set<Long>> favorites = new HashMap<>();
    final Map<String, JSONObject> calls = new LinkedHashMap<>();
    final Map<String, JSONObject> devices = new HashMap<>();
    final Map<Long, JSONObject> workspaces = new LinkedHashMap<>();
    final Map<Long, JSONObject> projects = new LinkedHashMap<>();
    final Map<Long, JSONObject> events = new LinkedHashMap<>();

    private AppServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::exchange);
        long rina = account("Rina Velri", "+6281200000001"), adi = account("Adi Nugroho", "+6281200000002");
        long ws = id(); workspaces.put(ws, new JSONObject().put("id", ws).put("name", "Tim VelriNia").put("members", new JSONArray().put(rina).put(adi)));
    }

    public static AppServer start(int port) throws Exception {
        AppServer server = new AppServer(port);
        server.http.start();
        return server;
    }

    public String url() { return "http://localhost:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    long id() { return nextId++; }

    long account(String name, String phone) throws Exception {
        long id = id();
        accounts.put(id, new JSONObject().put("id", id).put("display_name", name).put("phone_e164", phone).put("password", "velrinia"));
        return id;
    }

    JSONObject pub(long account) throws Exception {
        JSONObject a = accounts.get(account);
        if (a == null) throw new Status(404, "account not found");
        return new JSONObject().put("id", account).put("display_name", a.getString("display_name")).put("phone_e164", a.getString("phone_e164"));
    }

    synchronized void exchange(HttpExchange ex) throws IOException {
        int code = 200; JSONObject out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""); }
            String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            out = route(override != null && ex.getRequestMethod().equals("POST") ? override : ex.getRequestMethod(), path, query, body.isBlank() ? new JSONObject() : new JSONObject(body), ex.getRequestHeaders().getFirst("Authorization"));
        } catch (Status s) { code = s.code; out = new JSONObject(Map.of("error", String.valueOf(s.getMessage()))); }
        catch (Exception e) { code = 400; out = new JSONObject(Map.of("error", String.valueOf(e.getMessage()))); }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(bytes); }
    }

    JSONObject route(String method, String[] p, Map<String, String> q, JSONObject in, String auth) throws Exception {
        String route = method + " " + String.join("/", p).replaceAll("calls/([0-9a-f-]{36}|meeting:\\d+)", "calls/@").replaceAll("/\\d+(?=/|$)", "/#");
        if (route.equals("POST auth/login")) return login(in);
        Long me = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (me == null) throw new Status(401, "sign in first");
        switch (route) {
            case "GET rooms": return data(roomsOf(me));
            case "POST rooms": return new JSONObject().put("room_id", group(me, in));
            case "GET rooms/#/messages": return data(messagesOf(room(me, p[1])));
            case "POST rooms/#/messages": return new JSONObject().put("message", send(me, room(me, p[1]), in));
            case "POST rooms/#/read": return read(me, room(me, p[1]));
            case "POST rooms/#/mute": muted.add(me + ":" + room(me, p[1]).getLong("id")); return new JSONObject().put("notification_silent", true);
            case "POST rooms/#/calls": return new JSONObject().put("call_id", call(me, room(me, p[1]), in.optString("type", "audio")));
            case "GET updates": return updates(me, Long.parseLong(q.getOrDefault("after_id", "0")));
            case "GET contacts": return new JSONObject().put("contacts", contacts(me));
            case "POST direct": return new JSONObject().put("room_id", direct(me, in));
            case "GET calls/favorites": { JSONArray a = new JSONArray(); for (long f : favorites.getOrDefault(me, Set.of())) a.put(pub(f)); return data(a); }
            case "POST calls/favorites": pub(in.getLong("account_id")); favorites.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(in.getLong("account_id")); return new JSONObject().put("ok", true);
            case "DELETE calls/favorites/#": return new JSONObject().put("ok", favorites.getOrDefault(me, new LinkedHashSet<>()).remove(Long.parseLong(p[2])));
            case "GET calls/incoming": return data(incoming(me));
            case "POST calls/@/join": return join(me, p[1]);
            case "POST calls/@/end": return state(me, p[1], "ended");
            case "POST calls/@/decline": return state(me, p[1], "declined");
            case "PUT devices/push": devices.put(in.getString("installation_id"), in.put("account_id", me));
                return new JSONObject().put("push_configured", in.optBoolean("enabled") && !in.optString("token").isEmpty());
            case "GET workspaces": { JSONArray a = new JSONArray(); for (JSONObject w : workspaces.values()) if (has(w.getJSONArray("members"), me)) a.put(new JSONObject().put("id", w.getLong("id")).put("name", w.getString("name"))); return new JSONObject().put("data", a).put("organizations", a); }
            case "GET organizations/#/members": { JSONObject w = workspaces.get(Long.parseLong(p[1])); if (w == null || !has(w.getJSONArray("members"), me)) throw new Status(404, "organization not found");
                JSONArray a = new JSONArray(); for (int i = 0; i < w.getJSONArray("members").length(); i++) a.put(pub(w.getJSONArray("members").getLong(i))); return new JSONObject().put("members", a); }
            default: return route.contains("projects") ? Projects.route(this, me, method, p, in) : Schedule.route(this, me, method, p, q, in);
        }
    }

    static JSONObject data(JSONArray a) throws Exception { return new JSONObject().put("data", a); }

    static boolean has(JSONArray a, long v) throws Exception { for (int i = 0; i < a.length(); i++) if (a.optLong(i) == v) return true; return false; }

    JSONObject login(JSONObject in) throws Exception {
        String phone = in.optString("phone").replaceAll("[\\s().-]", "").replaceFirst("^0", "+62").replaceFirst("^62", "+62");
        for (JSONObject a : accounts.values())
            if (a.getString("phone_e164").equals(phone) && a.getString("password").equals(in.optString("password"))) {
                String token = UUID.randomUUID().toString(); tokens.put(token, a.getLong("id"));
                return new JSONObject().put("token", token).put("account", pub(a.getLong("id")));
            }
        throw new Status(422, "Nomor atau kata sandi salah");
    }

    JSONObject room(long me, String id) throws Exception {
        JSONObject r = rooms.get(Long.parseLong(id));
        if (r == null || !has(r.getJSONArray("members"), me)) throw new Status(404, "room not found");
        return r;
    }

    JSONArray contacts(long me) throws Exception { JSONArray a = new JSONArray(); for (long id : accounts.keySet()) if (id != me) a.put(pub(id)); return a; }

    JSONArray roomsOf(long me) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject r : rooms.values()) {
            if (!has(r.getJSONArray("members"), me)) continue;
            JSONObject o = new JSONObject().put("id", r.getLong("id")).put("type", r.getString("type")).put("title", r.optString("title", null));
            if (r.getString("type").equals("direct")) for (int i = 0; i < 2; i++) { long other = r.getJSONArray("members").getLong(i); if (other != me) o.put("title", pub(other).getString("display_name")).put("peer_account_id", other); }
            long last = 0, read = reads.getOrDefault(me + ":" + r.getLong("id"), 0L); int unread = 0;
            for (JSONObject m : messages) if (m.getLong("room_id") == r.getLong("id")) { last = m.getLong("id"); o.put("last_message", m.getString("body")); if (m.getLong("id") > read && m.getLong("sender_account_id") != me) unread++; }
            a.put(o.put("last_message_id", last).put("unread_count", unread).put("notification_silent", muted.contains(me + ":" + r.getLong("id"))));
        }
        return a;
    }

    long newRoom(String type, String title, JSONArray members) throws Exception {
        long id = id(); rooms.put(id, new JSONObject().put("id", id).put("type", type).put("title", title).put("members", members)); return id;
    }

    long group(long me, JSONObject in) throws Exception {
        String title = in.optString("title").trim(); if (title.length() < 2) throw new Status(422, "title too short");
        JSONArray members = new JSONArray().put(me); JSONArray ids = in.optJSONArray("member_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) if (!has(members, ids.getLong(i))) { pub(ids.getLong(i)); members.put(ids.getLong(i)); }
        if (members.length() < 2) throw new Status(422, "a group needs members");
        return newRoom("group", title, members);
    }

    long direct(long me, JSONObject in) throws Exception {
        long other = in.optLong("account_id");
        if (in.has("phone")) { other = 0; for (JSONObject a : accounts.values()) if (a.getString("phone_e164").equals(in.getString("phone"))) other = a.getLong("id"); }
        if (other == me || !accounts.containsKey(other)) throw new Status(404, "account not found");
        for (JSONObject r : rooms.values()) if (r.getString("type").equals("direct") && has(r.getJSONArray("members"), me) && has(r.getJSONArray("members"), other)) return r.getLong("id");
        return newRoom("direct", null, new JSONArray().put(me).put(other));
    }

    JSONArray messagesOf(JSONObject r) throws Exception { JSONArray a = new JSONArray(); for (JSONObject m : messages) if (m.getLong("room_id") == r.getLong("id")) a.put(m); return a; }

    JSONObject send(long me, JSONObject r, JSONObject in) throws Exception {
        String body = in.optString("body").trim(); if (body.isEmpty()) throw new Status(422, "empty message");
        String client = in.optString("client_id");
        for (JSONObject m : messages) if (!client.isEmpty() && client.equals(m.optString("client_id")) && m.getLong("sender_account_id") == me) return m;
        JSONObject m = new JSONObject().put("id", id()).put("room_id", r.getLong("id")).put("sender_account_id", me).put("sender_name", pub(me).getString("display_name"))
                .put("body", body).put("client_id", client).put("created_at", Instant.now().toString()).put("deleted_at", JSONObject.NULL);
        messages.add(m); reads.put(me + ":" + r.getLong("id"), m.getLong("id"));
        return m;
    }

    JSONObject read(long me, JSONObject r) throws Exception {
        long last = 0; for (JSONObject m : messages) if (m.getLong("room_id") == r.getLong("id")) last = m.getLong("id");
        reads.put(me + ":" + r.getLong("id"), last); return new JSONObject().put("read_through", last);
    }

    JSONObject updates(long me, long after) throws Exception {
        JSONArray a = new JSONArray(); long next = after;
        for (JSONObject m : messages) if (m.getLong("id") > after && has(rooms.get(m.getLong("room_id")).getJSONArray("members"), me)) { a.put(m); next = m.getLong("id"); }
        return data(a).put("next_after_id", next);
    }

    String call(long me, JSONObject r, String type) throws Exception {
        String id = UUID.randomUUID().toString();
        calls.put(id, new JSONObject().put("id", id).put("room_id", r.getLong("id")).put("type", type).put("caller_account_id", me)
                .put("caller_name", pub(me).getString("display_name")).put("started_at", Instant.now().toString()).put("state", "ringing").put("joined", new JSONArray().put(me)));
        return id;
    }

    JSONObject callFor(long me, String id) throws Exception {
        if (id.startsWith("meeting:")) return Schedule.meeting(this, me, Long.parseLong(id.substring(8)));
        JSONObject c = calls.get(id); if (c == null) throw new Status(404, "call not found");
        room(me, String.valueOf(c.getLong("room_id"))); return c;
    }

    JSONArray incoming(long me) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject c : calls.values())
            if (c.getString("state").equals("ringing") && !has(c.getJSONArray("joined"), me) && has(rooms.get(c.getLong("room_id")).getJSONArray("members"), me))
                a.put(new JSONObject().put("id", c.getString("id")).put("caller_name", c.getString("caller_name")).put("started_at", c.getString("started_at")).put("type", c.getString("type")));
        return a;
    }

    JSONObject join(long me, String id) throws Exception {
        JSONObject c = callFor(me, id);
        if (c.getString("state").equals("ended")) throw new Status(410, "call ended");
        if (!has(c.getJSONArray("joined"), me)) { c.getJSONArray("joined").put(me); c.put("state", "active"); }
        return new JSONObject().put("url", "ws://localhost:" + http.getAddress().getPort() + "/media/" + id).put("token", me + ":" + id).put("type", c.getString("type"));
    }

    JSONObject state(long me, String id, String state) throws Exception { return callFor(me, id).put("state", state); }
}
