package com.vallezo.maximo.notify;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * A mobile client of the started program: the rows a licensed install holds for it (profile, member, device),
 * seeded with SQL, and its calls to the web services in their JSON form.
 */
final class MobileFixture {
    private MobileFixture() {
    }

    /** Runs one statement with the values bound in order. */
    static void exec(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(StartedHost.SERVER + StartedHost.DB, "postgres", "");
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.execute();
        }
    }

    /** The first column of the first row, or null. */
    static String value(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(StartedHost.SERVER + StartedHost.DB, "postgres", "");
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** An active profile on the host's assets, with member MAXADMIN and the device <profile>-DEV; answers its NOTIFYID. */
    static long profile(String profile) throws Exception {
        exec("insert into maxapps (app, maintbname, maxappsid) select 'MOBAPP', 'ASSET', nextval('maxseq')"
                + " where not exists (select 1 from maxapps where app = 'MOBAPP')");
        exec("insert into isnotify (notifyid, notifynum, description, app, active) values (nextval('maxseq'), ?, 'A mobile profile', 'MOBAPP', 1)", profile);
        exec("insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled)"
                + " select nextval('maxseq'), notifyid, 'MAXADMIN', 1, 0 from isnotify where notifynum = ?", profile);
        exec("insert into isdevice (deviceid, serialnum, name, os, active, profiles, loglevel) values (nextval('maxseq'), ?, 'Phone', 'Android', 1, ?, 'DEBUG')",
                profile + "-DEV", "|" + profile + "|");
        return Long.parseLong(value("select notifyid from isnotify where notifynum = ?", profile));
    }

    static long device(String profile) throws Exception {
        return Long.parseLong(value("select deviceid from isdevice where serialnum = ?", profile + "-DEV"));
    }

    /** MAXADMIN logs in to the profile from its device; answers the session key. */
    static String login(String profile) throws Exception {
        String reply = call("notify", "login", "userId", "maxadmin", "password", "maxadmin", "deviceName", "Phone",
                "deviceSerialNumber", profile + "-DEV", "osVersion", "Android", "compressionSupported", false,
                "applicationId", StartedHost.extras(profile));
        return reply.replaceAll("(?s).*<sessionid>(.*)</sessionid>.*", "$1");
    }

    /** Calls a web method as MAXADMIN with the named values; answers the returned text, or "Error: " and the message. */
    static String call(String service, String method, Object... namesAndValues) throws Exception {
        return callAs("maxadmin:maxadmin", service, method, namesAndValues);
    }

    static String callAs(String credentials, String service, String method, Object... namesAndValues) throws Exception {
        StringBuilder body = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object v = namesAndValues[i + 1];
            body.append(i > 0 ? "," : "").append(json(namesAndValues[i])).append(':');
            if (v instanceof String[]) {
                body.append('[');
                for (String e : (String[]) v) body.append(body.charAt(body.length() - 1) == '[' ? "" : ",").append(json(e));
                body.append(']');
            } else {
                body.append(json(v));
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL(StartedHost.base + "/maximo/oslc/service/" + service
                + "?lean=1&action=wsmethod:" + method).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.append('}').toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] b = new byte[8192];
            for (int n; in != null && (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        JsonObject reply = (JsonObject) Json.Default.parseToJsonElement(buf.toString("UTF-8"));
        return reply.containsKey("return") ? ((JsonPrimitive) reply.get("return")).getContent()
                : "Error: " + ((JsonPrimitive) ((JsonObject) reply.get("Error")).get("message")).getContent();
    }

    /** Text as a JSON string, numbers and booleans as they are. */
    private static String json(Object v) {
        return v instanceof String ? JsonElementKt.JsonPrimitive((String) v).toString() : String.valueOf(v);
    }

    /** The bytes of a fragment's first data element. */
    static String fragment(String reply) {
        return new String(Base64.getDecoder().decode(reply.replaceAll("(?s).*<data [^>]*>([^<]*)</data>.*", "$1")), StandardCharsets.UTF_8);
    }

    /** Waits up to 20 seconds for the query to answer a row. */
    static String await(String sql, Object... values) throws Exception {
        for (int i = 0; i < 80; i++) {
            String v = value(sql, values);
            if (v != null) return v;
            Thread.sleep(250);
        }
        return null;
    }
}
