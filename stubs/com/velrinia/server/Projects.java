/*
 * Part of the app server stand-in (see AppServer): shared projects with their members, sections,
 * goals, tasks, task responses and reviews, and meeting minutes with entries, kept in memory.
 */
package com.velrinia.server;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class Projects {
    private Projects() {}

    static JSONObject route(AppServer s, long me, String method, String[] p, JSONObject in) throws Exception {
        if (p.length == 1 && method.equals("GET")) {
            JSONArray a = new JSONArray();
            for (JSONObject x : s.projects.values()) if (member(x, me) != null) a.put(summary(x, me));
            return AppServer.data(a);
        }
        if (p.length == 1 && method.equals("POST")) {
            String title = in.optString("title").trim(); if (title.length() < 2) throw new AppServer.Status(422, "title too short");
            long id = s.id();
            JSONObject x = new JSONObject().put("id", id).put("title", title).put("description", in.optString("description")).put("kind", in.optString("kind", "one_off"))
                    .put("organization_id", in.opt("organization_id")).put("owner_account_id", me).put("status", "active").put("period_label", in.opt("period_label"))
                    .put("members", new JSONArray().put(new JSONObject().put("account_id", me).put("role", "owner").put("response", "accepted")))
                    .put("sections", new JSONArray()).put("goals", new JSONArray()).put("tasks", new JSONArray()).put("minutes", new JSONArray());
            s.projects.put(id, x);
            return new JSONObject().put("project", summary(x, me));
        }
        JSONObject x = s.projects.get(Long.parseLong(p[1]));
        if (x == null || member(x, me) == null) throw new AppServer.Status(404, "project not found");
        String rest = p.length == 2 ? "" : p[2];
        if (rest.isEmpty()) return detail(s, x, me);
        switch (method + " " + rest + (p.length > 4 ? "/" + p[4] : p.length > 3 ? "/#" : "")) {
            case "PUT response": member(x, me).put("response", in.getString("response")); return detail(s, x, me);
            case "POST members": {
                long account = in.getLong("account_id"); s.pub(account);
                if (member(x, account) == null) x.getJSONArray("members").put(new JSONObject().put("account_id", account).put("role", in.optString("role", "member")).put("response", "invited"));
                return new JSONObject().put("member", member(x, account));
            }
            case "POST sections": return added(s, x, "sections", in, "title");
            case "POST goals": return added(s, x, "goals", in, "title");
            case "POST tasks": { JSONArray ids = in.optJSONArray("assignee_ids"), people = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) people.put(new JSONObject().put("account_id", ids.getLong(i)).put("display_name", s.pub(ids.getLong(i)).getString("display_name")).put("response", "invited"));
                return added(s, x, "tasks", in.put("status", in.optString("status", "open")).put("progress", in.optInt("progress")).put("created_by", me).put("assignees", people), "title"); }
            case "PATCH tasks/#": { JSONObject t = find(x, "tasks", p[3]); for (java.util.Iterator<String> k = in.keys(); k.hasNext(); ) { String key = k.next(); t.put(key, in.get(key)); }
                if ("done".equals(t.optString("status"))) t.put("validation_status", "pending"); return new JSONObject().put("task", t); }
            case "PUT tasks/response": { JSONObject t = find(x, "tasks", p[3]), mine = assignee(t, me); if (mine == null) throw new AppServer.Status(403, "not assigned to this task");
                mine.put("response", in.getString("response")); return new JSONObject().put("task", t); }
            case "POST tasks/review": { JSONObject t = find(x, "tasks", p[3]); int score = in.getInt("score"); if (score < 0 || score > 100) throw new AppServer.Status(422, "score out of range");
                t.put("score", score).put("review_note", in.optString("note")).put("validation_status", in.optString("decision", score >= 60 ? "approved" : "revision")); return new JSONObject().put("task", t); }
            case "GET minutes": return new JSONObject().put("minutes", x.getJSONArray("minutes")).put("tasks", tasks(x, me));
            case "POST minutes": { JSONObject m = added(s, x, "minutes", in.put("author_name", s.pub(me).getString("display_name")).put("entries", new JSONArray()), null);
                return new JSONObject().put("minutes_id", m.getLong("id")); }
            case "POST minutes/entries": { JSONObject m = find(x, "minutes", p[3]); String notes = in.optString("notes").trim(); if (notes.isEmpty()) throw new AppServer.Status(422, "notes required");
                JSONObject e = new JSONObject().put("id", s.id()).put("notes", notes).put("author_name", s.pub(me).getString("display_name")).put("created_at", Instant.now().toString());
                m.getJSONArray("entries").put(e); return new JSONObject().put("entry", e); }
            default: throw new AppServer.Status(404, "no such path");
        }
    }

    static JSONObject member(JSONObject x, long account) throws Exception {
        JSONArray m = x.getJSONArray("members"); for (int i = 0; i < m.length(); i++) if (m.getJSONObject(i).getLong("account_id") == account) return m.getJSONObject(i); return null;
    }

    static JSONObject assignee(JSONObject t, long account) throws Exception {
        JSONArray a = t.getJSONArray("assignees"); for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("account_id") == account) return a.getJSONObject(i); return null;
    }

    /** The project's tasks as the viewer sees them: each with the viewer's own response as my_response where assigned. */
    static JSONArray tasks(JSONObject x, long me) throws Exception {
        JSONArray a = new JSONArray(x.getJSONArray("tasks").toString());
        for (int i = 0; i < a.length(); i++) { JSONObject mine = assignee(a.getJSONObject(i), me); if (mine != null) a.getJSONObject(i).put("my_response", mine.getString("response")); }
        return a;
    }

    static JSONObject find(JSONObject x, String list, String id) throws Exception {
        JSONArray a = x.getJSONArray(list); for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("id") == Long.parseLong(id)) return a.getJSONObject(i);
        throw new AppServer.Status(404, list + " not found");
    }

    static JSONObject added(AppServer s, JSONObject x, String list, JSONObject in, String required) throws Exception {
        if (required != null && in.optString(required).trim().isEmpty()) throw new AppServer.Status(422, required + " required");
        JSONObject item = new JSONObject(in.toString()).put("id", s.id()).put("created_at", Instant.now().toString());
        x.getJSONArray(list).put(item); return item;
    }

    static JSONObject summary(JSONObject x, long me) throws Exception {
        JSONObject o = new JSONObject(x.toString());
        for (String k : new String[]{"members", "sections", "goals", "tasks", "minutes"}) o.remove(k);
        return o.put("task_count", x.getJSONArray("tasks").length()).put("goal_count", x.getJSONArray("goals").length()).put("my_response", member(x, me).optString("response"));
    }

    static JSONObject detail(AppServer s, JSONObject x, long me) throws Exception {
        JSONArray members = new JSONArray(), m = x.getJSONArray("members");
        for (int i = 0; i < m.length(); i++) members.put(new JSONObject(m.getJSONObject(i).toString()).put("display_name", s.pub(m.getJSONObject(i).getLong("account_id")).getString("display_name")));
        return new JSONObject().put("project", summary(x, me)).put("members", members).put("sections", x.getJSONArray("sections"))
                .put("goals", x.getJSONArray("goals")).put("tasks", tasks(x, me)).put("minutes", x.getJSONArray("minutes"));
    }
}
