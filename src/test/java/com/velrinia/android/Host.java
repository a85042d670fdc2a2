/* The host's part for tests and the start: the server stand-in on a free port, the app's server setting pointed at it, and waiting for the app's background work. */
package com.velrinia.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.velrinia.server.AppServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

final class Host {
    static AppServer server() throws Exception {
        AppServer server = AppServer.start(0);
        context().getSharedPreferences("settings", 0).edit().putString("server_url", server.url()).commit();
        return server;
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Signs in through the server as the given seeded phone and keeps the session as the app does. */
    static long signIn(String phone) throws Exception {
        JSONObject r = Api.call(context(), "auth/login", "POST", new JSONObject().put("phone", phone).put("password", "velrinia"));
        context().getSharedPreferences("profile", 0).edit().putLong("id", r.getJSONObject("account").getLong("id")).commit();
        context().getSharedPreferences(Session.PREFS, 0).edit().putString("token", r.getString("token")).commit();
        return r.getJSONObject("account").getLong("id");
    }

    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) { ShadowLooper.idleMainLooper(); if (done.getAsBoolean()) return true; Thread.sleep(20); }
        return false;
    }

    /** The first text view under v whose text, or hint when empty, is the given one. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText().length() > 0 ? ((TextView) v).getText() : String.valueOf(((TextView) v).getHint()))) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = find(((ViewGroup) v).getChildAt(i), text); if (t != null) return t; }
        return null;
    }

    static String screen(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(screen(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
