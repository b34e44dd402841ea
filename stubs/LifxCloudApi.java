/*
 * LifxCloudApi: a plain stand-in for the LIFX cloud HTTP API (api.lifx.com) used by this project's
 * runs and tests: in-memory lights, printed requests. No server that commands devices is rebuilt.
 *
 * Usage: java stubs/LifxCloudApi.java <port> <light>... [scene...]
 *   <port>   0 = pick a free one
 *   <light>  id,label,power                         e.g. d073d5000001,Kitchen,on
 *   <scene>  scene:<id>=<label>+<label>...:<on|off>  e.g. scene:abc=Kitchen+Hall:off
 *
 * Serves (needs "Authorization: Bearer <token>", else 401; anything else 404):
 *   PUT  /v1/lights/<selector>/state   raw form body, e.g. power=on&duration=1.0&color=kelvin:3500
 *   POST /v1/lights/<selector>/toggle
 *   PUT  /v1/scenes/scene_id:<id>/activate
 * Selectors: all, id:<id>, label:<label> (case-insensitive); none matching or unknown scene: 404;
 * unparsable body: 400. Success: 207 {"results":[{"id":..,"label":..,"status":"ok"},..]}.
 * color: hue:/saturation:/brightness:/kelvin: parts or rgb:r,g,b (kept as hue/saturation/brightness);
 * no hue/saturation/rgb sets saturation 0. New lights: hue 0, saturation 0, brightness 1, kelvin 3500.
 *
 * Prints (flushed): "listening on 127.0.0.1:<port>", then per request
 *   <METHOD> <path> body=<body> auth=<ok|missing>
 *     <label> power=<on|off> hue=<h> saturation=<s> brightness=<b> kelvin=<k> duration=<d|->
 *     -> <401|404|400>
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

public class LifxCloudApi {
    static class Light { String id, label; boolean on; double hue, sat, bri = 1; int kelvin = 3500; }
    static final List<Light> lights = new ArrayList<>();
    record Scene(List<String> labels, boolean on) {}
    static final Map<String, Scene> scenes = new HashMap<>();
    static final Pattern LIGHTS = Pattern.compile("/v1/lights/([^/]+)/(state|toggle)");
    static final Pattern SCENE = Pattern.compile("/v1/scenes/scene_id:([^/]+)/activate");

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("scene:")) {
                int eq = a.indexOf('='), colon = a.lastIndexOf(':');
                scenes.put(a.substring(6, eq).toLowerCase(), new Scene(
                        List.of(a.substring(eq + 1, colon).split("\\+")), a.substring(colon + 1).equalsIgnoreCase("on")));
            } else {
                Light l = new Light();
                l.id = a.substring(0, a.indexOf(','));
                l.label = a.substring(a.indexOf(',') + 1, a.lastIndexOf(','));
                l.on = a.substring(a.lastIndexOf(',') + 1).equalsIgnoreCase("on");
                lights.add(l);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LifxCloudApi::handle);
        server.start();
        say("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void say(String line) { System.out.println(line); System.out.flush(); }

    static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-blank bearer token is accepted here, whereas the LIFX cloud checks the token and
        // answers 401 for one it does not know.
        boolean ok = auth != null && auth.startsWith("Bearer ") && !auth.substring(7).isBlank();
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        say(method + " " + ex.getRequestURI().getRawPath() + " body=" + body.replace("\r", "\\r").replace("\n", "\\n")
                + " auth=" + (ok ? "ok" : "missing"));
        if (!ok) { fail(ex, 401, "missing or empty bearer token"); return; }
        Matcher lm = LIGHTS.matcher(path), sm = SCENE.matcher(path);
        List<Light> hit = new ArrayList<>();
        String duration = "-";
        try {
            if (lm.matches() && method.equals(lm.group(2).equals("state") ? "PUT" : "POST")) {
                for (Light l : lights) if (selects(lm.group(1), l)) hit.add(l);
                if (hit.isEmpty()) { fail(ex, 404, "selector matched no light"); return; }
                Map<String, String> form = new HashMap<>();
                // The body is split as a form but never percent-decoded, and JSON is not parsed,
                // so a JSON body applies no field yet still gets 207; the LIFX cloud accepts both
                // form-encoded and JSON bodies.
                for (String p : body.split("&")) {
                    int eq = p.indexOf('=');
                    if (eq > 0) form.put(p.substring(0, eq).trim(), p.substring(eq + 1));
                }
                duration = form.getOrDefault("duration", "-");
                for (Light l : hit) {
                    // Toggle flips power at once and ignores duration, which the LIFX cloud's
                    // toggle accepts as a fade time.
                    if (lm.group(2).equals("toggle")) { l.on = !l.on; continue; }
                    if (form.containsKey("power")) l.on = form.get("power").trim().equalsIgnoreCase("on");
                    if (form.containsKey("brightness")) l.bri = Double.parseDouble(form.get("brightness").trim());
                    if (form.containsKey("color")) color(l, form.get("color"));
                }
            } else if (sm.matches() && method.equals("PUT")) {
                Scene sc = scenes.get(sm.group(1).toLowerCase());
                if (sc == null) { fail(ex, 404, "unknown scene"); return; }
                for (Light l : lights) if (sc.labels().contains(l.label)) { l.on = sc.on(); hit.add(l); }
            } else { fail(ex, 404, "not found"); return; }
        } catch (RuntimeException e) { fail(ex, 400, "bad request body"); return; }
        StringBuilder json = new StringBuilder("{\"results\":[");
        for (Light l : hit) {
            say("  " + l.label + " power=" + (l.on ? "on" : "off") + " hue=" + fmt(l.hue) + " saturation=" + fmt(l.sat)
                    + " brightness=" + fmt(l.bri) + " kelvin=" + l.kelvin + " duration=" + duration);
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"id\":\"").append(esc(l.id)).append("\",\"label\":\"").append(esc(l.label)).append("\",\"status\":\"ok\"}");
        }
        send(ex, 207, json.append("]}").toString());
    }

    /**
     * Only all, id: and label: are understood here, so LIFX selectors such as group: or location:
     * match no light and give 404.
     */
    static boolean selects(String sel, Light l) {
        if (sel.equals("all")) return true;
        if (sel.startsWith("id:")) return sel.substring(3).equalsIgnoreCase(l.id);
        return sel.startsWith("label:") && sel.substring(6).equalsIgnoreCase(l.label);
    }

    static void color(Light l, String spec) {
        boolean tinted = false;
        for (String part : spec.trim().split("\\s+")) {
            String[] kv = part.split(":", 2);
            if (kv.length < 2) throw new IllegalArgumentException(part);
            switch (kv[0]) {
                case "hue" -> { l.hue = Double.parseDouble(kv[1]); tinted = true; }
                case "saturation" -> { l.sat = Double.parseDouble(kv[1]); tinted = true; }
                case "brightness" -> l.bri = Double.parseDouble(kv[1]);
                case "kelvin" -> l.kelvin = Integer.parseInt(kv[1]);
                case "rgb" -> { rgb(l, kv[1].split(",")); tinted = true; }
                default -> throw new IllegalArgumentException(part);
            }
        }
        if (!tinted) l.sat = 0;
    }

    static void rgb(Light l, String[] c) {
        double r = Integer.parseInt(c[0]) / 255.0, g = Integer.parseInt(c[1]) / 255.0, b = Integer.parseInt(c[2]) / 255.0;
        double max = Math.max(r, Math.max(g, b)), d = max - Math.min(r, Math.min(g, b));
        double h = d == 0 ? 0 : max == r ? (g - b) / d : max == g ? 2 + (b - r) / d : 4 + (r - g) / d;
        l.hue = (h * 60 + 360) % 360;
        l.sat = max == 0 ? 0 : d / max;
        l.bri = max;
    }

    static String fmt(double v) { return String.valueOf(Math.round(v * 10000) / 10000.0); }

    static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    static void fail(HttpExchange ex, int code, String why) throws IOException {
        say("  -> " + code);
        send(ex, code, "{\"error\":\"" + esc(why) + "\"}");
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
