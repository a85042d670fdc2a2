/*
 * JSON over HTTP to the app's server. The base URL is the "server_url" setting in the "settings"
 * preferences, so a run or a test points it at its own server. Each call sends the session token;
 * an answer outside 2xx throws Failure with its status. The notification sender methods match
 * ReplyOutbox.Sender and NotificationActions.Sender and send with the session they are given.
 * HttpURLConnection refuses PATCH, so a PATCH goes out as POST with an X-HTTP-Method-Override header.
 */
package com.velrinia.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Api {
    static final String DEFAULT_SERVER = "http://localhost:8080/";

    /** A non-2xx answer; status is the HTTP status code. */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private Api() {}

    static String server(Context c) {
        String url = c.getSharedPreferences("settings", 0).getString("server_url", DEFAULT_SERVER);
        return url.endsWith("/") ? url : url + "/";
    }

    static JSONObject call(Context c, String path, String method, JSONObject body) throws Exception {
        return call(c, path, method, body, Session.token(c));
    }

    static JSONObject call(Context c, String path, String method, JSONObject body, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server(c) + path).openConnection();
        try {
            http.setConnectTimeout(15_000);
            http.setReadTimeout(30_000);
            http.setRequestMethod("PATCH".equals(method) ? "POST" : method);
            if ("PATCH".equals(method)) http.setRequestProperty("X-HTTP-Method-Override", method);
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("X-Client-Key", BuildConfig.CLIENT_KEY);
            if (!token.isEmpty()) http.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = http.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = http.getResponseCode();
            String text = read(status >= 400 ? http.getErrorStream() : http.getInputStream());
            JSONObject answer = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status < 200 || status > 299) throw new Failure(status, answer.optString("error", "HTTP " + status));
            return answer;
        } finally {
            http.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Indonesian numbers as the keypad takes them: "08…", "628…" or "+628…", with spaces, dashes,
     * dots and brackets ignored, give "+628…"; anything else gives null.
     */
    static String normalize(String phone) {
        if (phone == null) return null;
        String digits = phone.replaceAll("[\\s().-]", "");
        if (digits.startsWith("+62")) digits = digits.substring(3);
        else if (digits.startsWith("62")) digits = digits.substring(2);
        else if (digits.startsWith("0")) digits = digits.substring(1);
        else return null;
        return digits.matches("8\\d{7,11}") ? "+62" + digits : null;
    }

    static void notificationReply(Context c, long room, String body, String id, String tag) throws Exception {
        call(c, "rooms/" + room + "/messages", "POST", new JSONObject().put("body", body).put("client_id", id), tag);
    }

    static void notificationAction(Context c, long room, String action, String token) throws Exception {
        call(c, "rooms/" + room + (NotificationActions.MUTE.equals(action) ? "/mute" : "/read"), "POST", new JSONObject(), token);
    }
}
