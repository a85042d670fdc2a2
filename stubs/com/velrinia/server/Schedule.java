/*
 * Part of the app server stand-in (see AppServer): schedule events in memory, with participants
 * and their responses, weekly or monthly series, version checks on edits, and cancel or delete
 * of one event, the following ones or the whole series. A meeting gets a join key when it is
 * created, and its participants join its call as "meeting:{event id}".
 */
package com.velrinia.server;

import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Schedule {
    private Schedule() {}

    static JSONObject route(AppServer s, long me, String method, String[] p, Map<String, String> q, JSONObject in) throws Exception {
        String path = String.join("/", p);
        if (method.equals("GET") && path.equals("schedule/capabilities")) return new JSONObject().put("recurrence", true);
        if (method.equals("GET") && path.equals("schedule/overview")) {
            YearMonth month = YearMonth.parse(q.get("month"));
            return new JSONObject().put("data", month(s, me, month, false)).put("invitations", month(s, me, month, true)).put("limited", false);
        }
        if (method.equals("GET") && path.equals("schedule/events"))
            return AppServer.data(month(s, me, YearMonth.parse(q.get("month")), "1".equals(q.get("invitations")))).put("last_page", 1);
        if (method.equals("POST") && path.equals("schedule/events")) return create(s, me, in);
        if (p.length < 3 || !p[0].equals("schedule") || !p[1].equals("events")) throw new AppServer.Status(404, "no such path");
        JSONObject e = s.events.get(Long.parseLong(p[2]));
        if (e == null || role(e, me) == null) throw new AppServer.Status(404, "event not found");
        if (p.length == 4 && p[3].equals("response") && method.equals("PUT")) { role(e, me).put("response", in.getString("response")); return new JSONObject().put("event", view(s, e, me)); }
        switch (method) {
            case "GET": return new JSONObject().put("event", view(s, e, me));
            case "PATCH": {
                if (e.getLong("owner_account_id") != me) throw new AppServer.Status(403, "only the organiser can edit");
                if (in.optInt("version") != e.getInt("version")) throw new AppServer.Status(409, "the event changed meanwhile");
                List<JSONObject> hit = scope(s, e, in.optString("scope", "single"));
                for (JSONObject x : hit) { fill(s, x, in, x == e); x.put("version", x.getInt("version") + 1); }
                return new JSONObject().put("event", view(s, e, me)).put("affected", hit.size());
            }
            case "DELETE": {
                if (e.getLong("owner_account_id") != me) throw new AppServer.Status(403, "only the organiser can change this");
                List<JSONObject> hit = scope(s, e, q.getOrDefault("scope", "single"));
                for (JSONObject x : hit) if ("delete".equals(q.get("action"))) s.events.remove(x.getLong("id")); else x.put("status", "cancelled").put("version", x.getInt("version") + 1);
                return new JSONObject().put("affected", hit.size());
            }
            default: throw new AppServer.Status(405, "method not allowed");
        }
    }

    static JSONObject role(JSONObject e, long account) throws Exception {
        JSONArray a = e.getJSONArray("participants"); for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("account_id") == account) return a.getJSONObject(i); return null;
    }

    static JSONArray month(AppServer s, long me, YearMonth month, boolean invitations) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject e : s.events.values()) {
            JSONObject r = role(e, me); if (r == null) continue;
            if (!YearMonth.from(Instant.parse(e.getString("starts_at")).atZone(ZoneId.of(e.getString("timezone")))).equals(month)) continue;
            if (invitations == "invited".equals(r.getString("response"))) a.put(view(s, e, me));
        }
        return a;
    }

    static void fill(AppServer s, JSONObject e, JSONObject in, boolean edited) throws Exception {
        for (String k : new String[]{"title", "kind", "timezone", "location", "meeting_url", "description"}) if (in.has(k)) e.put(k, in.get(k));
        if (in.has("starts_at") && !edited) {
            // The other events of a series keep their own date and take the new time of day and length.
            ZoneId zone = ZoneId.of(e.getString("timezone"));
            ZonedDateTime start = Instant.parse(in.getString("starts_at")).atZone(zone), own = Instant.parse(e.getString("starts_at")).atZone(zone).with(start.toLocalTime());
            e.put("starts_at", own.toInstant().toString()).put("ends_at", own.plus(Duration.between(start.toInstant(), Instant.parse(in.getString("ends_at")))).toInstant().toString());
        } else for (String k : new String[]{"starts_at", "ends_at"}) if (in.has(k)) e.put(k, Instant.parse(in.getString(k)).toString());
        if (e.optString("title").trim().isEmpty()) throw new AppServer.Status(422, "title required");
        if (!Instant.parse(e.getString("ends_at")).isAfter(Instant.parse(e.getString("starts_at")))) throw new AppServer.Status(422, "the end must come after the start");
        JSONArray ids = in.optJSONArray("participant_ids");
        if (ids != null) {
            JSONArray people = new JSONArray().put(new JSONObject().put("account_id", e.getLong("owner_account_id")).put("response", "accepted"));
            for (int i = 0; i < ids.length(); i++) if (ids.getLong(i) != e.getLong("owner_account_id")) {
                s.pub(ids.getLong(i)); JSONObject old = role(e, ids.getLong(i));
                people.put(new JSONObject().put("account_id", ids.getLong(i)).put("response", old == null ? "invited" : old.getString("response")));
            }
            e.put("participants", people);
        }
    }

    static JSONObject create(AppServer s, long me, JSONObject in) throws Exception {
        String repeat = in.optString("repeat", "none"); int count = "none".equals(repeat) ? 1 : in.getInt("repeat_count");
        if (count < 1 || ("monthly".equals(repeat) && count > 24) || ("weekly".equals(repeat) && count > 52)) throw new AppServer.Status(422, "repeat_count out of range");
        JSONObject first = null;
        for (int i = 0; i < count; i++) {
            long id = s.id();
            JSONObject e = new JSONObject().put("id", id).put("owner_account_id", me).put("status", "scheduled").put("version", 1).put("timezone", "UTC")
                    .put("participants", new JSONArray().put(new JSONObject().put("account_id", me).put("response", "accepted")));
            fill(s, e, in, true);
            if ("meeting".equals(e.optString("kind"))) e.put("meeting_join_key", UUID.randomUUID().toString());
            if (i > 0) {
                ZoneId zone = ZoneId.of(e.getString("timezone"));
                for (String k : new String[]{"starts_at", "ends_at"}) {
                    ZonedDateTime t = Instant.parse(e.getString(k)).atZone(zone);
                    e.put(k, ("weekly".equals(repeat) ? t.plusWeeks(i) : t.plusMonths(i)).toInstant().toString());
                }
            }
            if (count > 1) e.put("series_id", first == null ? id : first.getLong("id")).put("series_total", count).put("repeat_rule", repeat);
            if (in.has("source_status_id")) e.put("source_status_id", in.getLong("source_status_id"));
            s.events.put(id, e); if (first == null) first = e;
        }
        return new JSONObject().put("event", view(s, first, me)).put("created_count", count);
    }

    /** The call of a meeting event, open to its participants; it is not kept, so one who leaves ends it for no one else. */
    static JSONObject meeting(AppServer s, long me, long id) throws Exception {
        JSONObject e = s.events.get(id);
        if (e == null || !"meeting".equals(e.optString("kind"))) throw new AppServer.Status(404, "meeting not found");
        if (role(e, me) == null) throw new AppServer.Status(403, "not a participant");
        return new JSONObject().put("id", "meeting:" + id).put("type", "video").put("state", "active").put("joined", new JSONArray());
    }

    static List<JSONObject> scope(AppServer s, JSONObject e, String scope) throws Exception {
        List<JSONObject> hit = new ArrayList<>();
        if (!e.has("series_id") || "single".equals(scope)) { hit.add(e); return hit; }
        for (JSONObject x : s.events.values())
            if (x.optLong("series_id") == e.getLong("series_id") && ("all".equals(scope) || !Instant.parse(x.getString("starts_at")).isBefore(Instant.parse(e.getString("starts_at"))))) hit.add(x);
        return hit;
    }

    static JSONObject view(AppServer s, JSONObject e, long me) throws Exception {
        JSONObject o = new JSONObject(e.toString());
        JSONArray people = o.getJSONArray("participants");
        for (int i = 0; i < people.length(); i++) people.getJSONObject(i).put("name", s.pub(people.getJSONObject(i).getLong("account_id")).getString("display_name"));
        return o.put("my_response", role(e, me).getString("response")).put("can_manage", e.getLong("owner_account_id") == me);
    }
}
