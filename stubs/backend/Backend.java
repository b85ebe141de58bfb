/*
 * Backend.java - replacement of the MyFrap app's HTTPS backend, for runs and tests on this machine.
 * Written from the app's own calls (src/main/java); nothing here is canned: every answer is computed
 * from in-memory state (lost at exit). JDK + org.json only, one file:
 *
 *   java -cp ~/.m2/repository/org/json/json/20240303/json-20240303.jar stubs/backend/Backend.java [port]
 *
 * Listens on 127.0.0.1:<port> (default 3001), HTTPS with a certificate made at start by the JDK's keytool:
 * CN=BigDotSoftware, SAN = every host name the app uses, localhost, 127.0.0.1. Prints "METHOD path status".
 *
 * General rules
 *  - Paths matter, hosts don't. <uid> in paths is the phone's device UID (recorded, not checked).
 *  - Header x-session = "sessionkey" from /registeruser names the user; missing/unknown -> 401.
 *    Open without session: /registeruser, /errorreport, /campaigndesc, /stub/.
 *  - Answers are JSON {success:true,...}; a refused request is 200 {success:false, message:"..."};
 *    a body that is not JSON -> 400, unknown path -> 404, crash -> 500 {success:false, message}.
 *  - Accounts: persons (any e-mail), watches ("<imei>@devices.<domain>", made on first use),
 *    campaigns ("<n>@campaigns.<domain>", made by /stub/campaign). E-mails are lower-cased.
 *  - Relation A->B ("A sees B") is made by A's /matchfriends; /disconnect drops both directions.
 *    /block: B hides itself from A; /blockdev: the watch is hidden from A. Hidden = left out of
 *    /registerdevice unless ?includeblocked=1, then sent with blocked:1 and without position.
 *  - Notification types (message_type): 1 alert entered, 2 alert left, 3 image from watch, 4 voice/text
 *    message, 5 low battery, 6 SOS, 7 other watch alarm, 8 relation made / watches paired, 9 blocked,
 *    10 unblocked, 11 relation removed.
 *
 * Protocol defined here for the callers missing from the app (all PUT with a JSON body):
 *  PUT /registeruser  (RegisterUserTask; no session)
 *     in : {action: "DO_LOGIN"|"DO_REGISTER"|"PASSWORD_RESET"|"DO_FB_LOGIN"|"DO_GPLUS_LOGIN"|
 *                   "DO_AUTO_ACCOUNT_CREATE" (RegisterAction names), name, email, password, token, code, uid, appver}
 *     out: {success, action?, message?, sessionkey?, user_id?, user_name?, user_email?, fb_headicon?, uid?, users?}
 *     DO_REGISTER      new/unconfirmed e-mail -> action "sendregcode" (a 6-digit code is kept);
 *                      confirmed e-mail -> "alreadyregistered".
 *     DO_LOGIN + code  code matches -> account confirmed, password set from "password" -> "loginok".
 *     DO_LOGIN         e-mail + password right -> "loginok"; else success:false + message (shown by the app).
 *     PASSWORD_RESET   known e-mail -> "sendpassreset" (new code kept; then DO_LOGIN + code + new password).
 *     DO_AUTO_ACCOUNT_CREATE  unknown e-mail -> "sendregcode"; known -> success:false (the app stays silent).
 *     DO_FB_LOGIN / DO_GPLUS_LOGIN  "token" is read (NOT verified) as a JWT whose payload has email
 *                      [,name, picture] -> "loginok" (account made if new). A token without an e-mail but a
 *                      uid that signed in before -> "selectuser" with users:[{user_id,user_name}].
 *     "loginok" carries sessionkey, user_id, user_name, user_email, fb_headicon, uid (echoed).
 *  PUT /position/<uid>  (RequestTask; HttpHelper.processMyNewPositionUpdate - its parameters are really
 *     lat, lon, accuracy, speed, altitude, loc_provider, locationdate, sharingEnded, uid)
 *     in : {user_name, user_email, fb_headicon, lat, lon, accuracy, speed, altitude, loc_provider,
 *           locationdate (ms, 0 = now), sharing_ended:false}   or  {user_name, user_email, fb_headicon, sharing_ended:true}
 *     out: {success, reportdate, private_mode_date}. sharing_ended hides the position until the next fix.
 *  PUT /errorreport/<uid>  (SendErrorToServerTask(uid, email, MyFrapServerError); session optional)
 *     in : {email, error_message, error_app, error_tag}   out: {success}
 *  PUT /alert/<uid>  (AlertSendToServerTask)
 *     in : {owner:{email,displayname}, alert_id (0/absent = new, else the alertGlobalId to replace),
 *           alert_json:{name, userids "a@x;b@y", gpsCriteriaOption (1 = on enter, else on leave),
 *                       geoRadius:{lat, lng, radius (km)}}}
 *     out: {success, alert_id}. Alerts fire on position uploads of the listed friends (types 1/2).
 *  PUT /deviceconfig/<uid>?email=<watch>  (DeviceConfigurationSendToServerTask)
 *     in : MyFriend.toJson(watch) (the e-mail may also come from its user_email)   out: {success}
 *     Sent back as "config_json" by GET /registerdevice/<uid>?getconfig=1.
 *
 * Endpoints the app already calls (what it sends -> what it reads):
 *  GET /registerdevice/<uid>[?getconfig=1][&includeblocked=1] -> {success, hits:[friend]} with MyFriend.fromJson keys
 *      (without includeblocked the user's own entry comes first, once they uploaded a position):
 *      user_id, user_email, user_name, fb_headicon, fb_background, blocked, heartbeat_date, reportdate,
 *      position{x:lat,y:lon}, locationdate, accuracy, speed, loc_provider, gpsloc{...}, private_mode_date,
 *      watches: battery_level, steps, heart_pulse, alarm, paired, pedometer_active, uploadTime, config_json;
 *      campaigns: campaign{title, desc_url, fb_url, showAppDownload, dateStart, dateEnd}
 *  PUT /matchfriends {uid, owner, matchtype, items:[{displayname,email}]} -> {success, hits:{friendsmatched, blockedyou}}
 *  PUT /disconnect/ {uid, user_id[, user_email]} -> {success}
 *  PUT /block/ | /unblock/ {uid, user_id, user_email} ; PUT /blockdev/?email=W | /unblockdev/?email=W (same body)
 *  GET /whoseeme/<uid> ; GET /whoseemydevice/<uid>?email=W -> {success, hits:[person + blocked]}
 *  GET /notyficationsmine/<uid>?skipdevices=1 ; GET /notyfications/<uid>?email=X
 *      -> {success, hits:[{message_id, message, user_id, user_email, message_timestamp, message_type}]}
 *  GET /alerts/<uid>?email=me&get_config=1 -> {success, hits:[{alert_id, user_id, alert_created, alert_triggered (0 = never),
 *      alert_notifications_sent_count, alert_json}]} ; PUT /deletealert/<alert_id> {uid, owner} -> {success}
 *  GET /campaign/<uid> -> {success, hits:[campaign friend]} (not yet ended) ; GET /campaigndesc/<id> -> HTML
 *  GET /audiomessages/<uid>[?email=W] ; GET /imagemessages/<uid>[?email=W] -> {success, hits:[{email, fname, reportdate}]}
 *      (what all watches the user sees, or watch W, sent; audio text messages have fname "txt:<text>")
 *  GET /downloadaudiomsg/<uid>?email=W&fname=F ; /downloadimagemsg/... -> {success, hits:[{email,fname,reportdate,data(b64)}]}
 *  GET /lochistory/<uid>?email=X -> {success, hits:[friend-shaped fixes, newest first]}
 *  GET /pairdevice/<uid>?email0=W0&email1=W1 -> {success[, message]}
 *  GET /devicevalues/<uid>?email=W&type=1|2 -> {success, hits:[{date (ms, start of the day), value}]}  (ChartDialog)
 *      the watch's daily values, oldest first (last 30 days reported): type 1 turnovers in sleep, type 2 steps,
 *      each day's last value reported through /stub/watchreport; /registerdevice sends today's as sleepturns24/steps24.
 *  PUT /devicecmd/<uid>?email=W[&premium=true] {cmd:"[??*<imei>*<len hex4>*<BODY>]"[, binarydata(b64)]}
 *      online watch -> {success, hits:{response:"[SG*<imei>*<len>*<NAME>]", queued:false, queuefull:false, qsize:0}}
 *      (NAME = BODY up to its first comma; TK (needs binarydata) and MESSAGE (hex of the text's UTF-16BE, as
 *       WatchDeviceParser.bytesToHex swaps the app's UTF-16LE bytes) are kept, downloadable but not listed;
 *       POWEROFF takes the watch offline, ppr unpairs it, PEDO/UPLOAD set pedometer_active/uploadTime)
 *      offline watch -> premium: queued (max 10) {success, hits:{response:"OFFLINE", queued:true, qsize}},
 *      queue full {success:false, message:{response:"OFFLINE", queuefull:true, qsize}}; not premium:
 *      {success, hits:{response:"OFFLINE", queued:false}}. Bad frame / unknown or unseen watch: response "ERROR".
 *
 * Test-only paths (/stub/):
 *  GET /stub/lastcode?email=E -> {success, email, code}      last activation/reset code sent to E
 *  GET /stub/watchstate?email=W&online=0|1 -> {success, online, delivered, qsize, received:[frames the watch executed]}
 *      (online delivers the queue; without online= the state is only read)
 *  PUT /stub/watchreport?email=W {lat, lon, accuracy, loc_provider, battery_level, steps, turnovers, heart_pulse, alarm,
 *      image:{fname,data}, audio:{fname,data}}  what the watch's own TCP channel would report -> {success, user_id}
 *  PUT /stub/campaign {title, description, fb_url, showAppDownload, dateStart, dateEnd ("yyyy-MM-dd HH:mm"),
 *      fb_headicon, fb_background, lat, lon, email} -> {success, user_id, user_email, desc_url}
 *  GET /stub/errors -> {success, hits:[error reports]}        GET /stub/reset -> {success} (state cleared)
 *  PUT /stub/endomondo-user {email, password} -> {success}     an Endomondo account (for the stand-in below)
 *  GET /stub/endomondo-workouts -> {success, hits:[{id, email, workoutId, duration, distance,
 *      points:[{time, instruction, lat, lon, distance, timediff}]}]}   workouts uploaded through /mobile/track
 *
 * Endomondo stand-in (EndomondoUploader; the tests' hosts file maps api.mobile.endomondo.com to this address):
 * the same TLS context also listens on port 443 of the same address (needs root; if binding fails, a line
 * is printed and the backend runs without it), serving only these, plain-text answers, other paths 404:
 *  GET /mobile/auth?email=&password=&country=&deviceId=&action=PAIR -> "OK\nauthToken=<random>\n" when the
 *      e-mail + password match an account from /stub/endomondo-user, else "USER_UNKNOWN\n".
 *  POST /mobile/track?authToken=&workoutId=&duration=&distance=&gzip=true... gzip body, lines
 *      "time UTC;instruction;lat;lon;distance;timediff;;" -> "OK\nworkout.id=<n>\n" (workout kept);
 *      unknown token -> "AUTH_FAILED\n", body not gzip or a bad line -> "ERROR\n".
 */

import com.sun.net.httpserver.*;
import org.json.*;

import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;

public class Backend {
    static final String[] HOSTS = {"service.app.example", "api.locator-service.example", "api.locator.example",
            "api.service.example", "audio-host.example", "audio-service.example", "history.service.example",
            "service.app-backend.example", "service.backend.example", "service.friends-app.example",
            "service.locator.example", "service.tracker.example", "service.watchcloud.example", "api.mobile.endomondo.com", "localhost"};
    static final int QUEUE_MAX = 10, HISTORY_MAX = 1000, LIST_MAX = 200;
    static final String CAMPAIGN_DOMAIN = "campaigns.tracker.example";
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();
    static State S = new State();
    static int port = 3001;

    enum Kind { PERSON, WATCH, CAMPAIGN }

    static class Fix {
        double lat, lon, accuracy, speed, altitude; String provider; long locationdate, reportdate;
    }

    static class Acc {
        long id; Kind kind; String email, name = "", headicon = "", background = "", password = "", code;
        boolean activated; long heartbeat, privateSince; String lastUid;
        Fix fix, gps; final Deque<Fix> history = new ArrayDeque<>();
        final Set<Long> sees = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(); // blocked: ids this account is hidden from
        boolean online = true; Integer battery, steps, heartPulse, pedometer, uploadTime; String alarm; Long pairedWith;
        JSONObject config; final List<Cmd> queue = new ArrayList<>(); final List<String> received = new ArrayList<>();
        final TreeMap<Long, Integer> daySteps = new TreeMap<>(), dayTurnovers = new TreeMap<>();
        String title, description = "", fbUrl = "", dateStart, dateEnd; boolean showAppDownload;
    }

    static class Cmd { long actorId; String frame, data; }
    static class Msg { long id, watchId, fromId, reportdate; String fname; byte[] data; boolean image; }
    static class Ev { long id, toId, aboutId, ts; int type; String message; }

    static class Alert {
        long id, ownerId, created, sentCount; Long triggered; String name, userids; int criteria;
        double lat, lng, radius; final Map<String, Boolean> inside = new HashMap<>();
    }

    static class State {
        long nextId = 1;
        final Map<Long, Acc> accs = new LinkedHashMap<>();
        final Map<String, Acc> byEmail = new HashMap<>();
        final Map<String, Long> sessions = new HashMap<>();
        final Map<String, Set<Long>> uidUsers = new HashMap<>();
        final Map<String, String> lastCode = new HashMap<>();
        final List<Alert> alerts = new ArrayList<>();
        final List<Ev> events = new ArrayList<>();
        final List<Msg> msgs = new ArrayList<>();
        final List<JSONObject> errors = new ArrayList<>();
        final Map<String, String> endoUsers = new HashMap<>(), endoTokens = new HashMap<>();
        final List<JSONObject> workouts = new ArrayList<>();
        long id() { return nextId++; }
    }

    // ------------------------------------------------------------------ server plumbing

    public static void main(String[] args) throws Exception {
        if (args.length > 0) port = Integer.parseInt(args[0]);
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 50);
        SSLContext tls = makeTls();
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        for (int tries = 1; ; tries++) { // a previous backend at this address may still be letting go of 443
            try {
                HttpsServer endo = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 50);
                endo.setHttpsConfigurator(new HttpsConfigurator(tls));
                endo.createContext("/", Backend::endomondo);
                endo.setExecutor(Executors.newFixedThreadPool(2));
                endo.start();
                break;
            } catch (IOException e) {
                if (tries < 10 && !String.valueOf(e.getMessage()).contains("ermission")) { Thread.sleep(200); continue; }
                System.out.println("Endomondo stand-in not started (port 443 of " + host + "): " + e);
                break;
            }
        }
        System.out.println("Backend listening on https://" + host + ":" + port + " (CN=BigDotSoftware)");
    }

    static SSLContext makeTls() throws Exception {
        Path dir = Files.createTempDirectory("backend-tls");
        Path ks = dir.resolve("backend.p12");
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append("dns:").append(h).append(',');
        san.append("ip:127.0.0.1");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=BigDotSoftware", "-ext", san.toString(), "-keystore", ks.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { store.load(in, "changeit".toCharArray()); }
        Files.delete(ks); Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static class Req {
        String method, path, host; String[] seg; Map<String, String> q = new HashMap<>(); JSONObject body; String session;
        String q(String k) { return q.getOrDefault(k, ""); }
        String arg() { return seg.length > 1 ? seg[1] : ""; }
    }

    static class Res {
        int status; String type = "application/json; charset=utf-8"; byte[] body;
        Res(int status, JSONObject o) { this.status = status; body = o.toString().getBytes(StandardCharsets.UTF_8); }
        Res(String html) { status = 200; type = "text/html; charset=utf-8"; body = html.getBytes(StandardCharsets.UTF_8); }
    }

    static class BadRequest extends Exception { BadRequest(String m) { super(m); } }

    static void handle(HttpExchange ex) {
        Res res;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            r.host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("service.app.example:" + port);
            r.session = ex.getRequestHeaders().getFirst("x-session");
            r.seg = Arrays.stream(r.path.split("/")).filter(s -> !s.isEmpty()).map(Backend::decode).toArray(String[]::new);
            r.q = query(ex);
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                try { r.body = new JSONObject(text); } catch (JSONException e) { throw new BadRequest("body is not a JSON object"); }
            }
            synchronized (LOCK) { res = route(r); }
        } catch (BadRequest | JSONException e) {
            res = new Res(400, new JSONObject().put("success", false).put("message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            res = new Res(500, new JSONObject().put("success", false).put("message", String.valueOf(e)));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(res.body); }
        } catch (IOException e) {
            System.out.println("  (client gone: " + e.getMessage() + ")");
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + res.status);
        ex.close();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String rawQ = ex.getRequestURI().getRawQuery();
        if (rawQ != null) for (String kv : rawQ.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
        }
        return q;
    }

    /** Percent-decoding that keeps '+' (the app does not encode every e-mail it puts in a query). */
    static String decode(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return s; }
    }

    static JSONObject okJson() { return new JSONObject().put("success", true); }
    static Res ok() { return new Res(200, okJson()); }
    static Res ok(JSONObject o) { return new Res(200, o); }
    static Res fail(String message) { return new Res(200, new JSONObject().put("success", false).put("message", message)); }
    static Res hits(JSONArray a) { return ok(okJson().put("hits", a)); }
    static JSONObject need(Req r) throws BadRequest { if (r.body == null) throw new BadRequest("JSON body required"); return r.body; }
    static long now() { return System.currentTimeMillis(); }
    static String norm(String e) { return e == null ? "" : e.trim().toLowerCase(Locale.ROOT); }

    static Res route(Req r) throws Exception {
        String ep = r.seg.length > 0 ? r.seg[0] : "";
        switch (ep) {
            case "registeruser": return register(need(r));
            case "errorreport": return errorReport(r, need(r));
            case "campaigndesc": return campaignDesc(r.arg());
            case "stub": return stub(r);
        }
        Long uidOwner = r.session == null ? null : S.sessions.get(r.session);
        Acc me = uidOwner == null ? null : S.accs.get(uidOwner);
        if (me == null) {
            if (!KNOWN.contains(ep)) return new Res(404, new JSONObject().put("success", false).put("message", "no such path"));
            return new Res(401, new JSONObject().put("success", false).put("message", "unauthorized: sign in again"));
        }
        me.heartbeat = now();
        if (!r.arg().isEmpty() && !ep.equals("deletealert")) me.lastUid = r.arg();
        switch (ep) {
            case "registerdevice": return friends(r, me);
            case "position": return position(me, need(r));
            case "matchfriends": return matchFriends(me, need(r));
            case "disconnect": return disconnect(me, need(r));
            case "block": case "unblock": return block(me, need(r), ep.equals("block"));
            case "blockdev": case "unblockdev": return blockDev(me, r.q("email"), need(r), ep.equals("blockdev"));
            case "whoseeme": return whoSeeMe(me);
            case "whoseemydevice": return whoSeeMyDevice(me, r.q("email"));
            case "notyficationsmine": return notifications(me, me, "1".equals(r.q("skipdevices")));
            case "notyfications": return notificationsOf(me, r.q("email"));
            case "alert": return alertUpload(me, need(r));
            case "alerts": return alerts(me, r);
            case "deletealert": return deleteAlert(me, r.arg());
            case "campaign": return campaigns(r);
            case "audiomessages": return messages(me, r.q("email"), false);
            case "imagemessages": return messages(me, r.q("email"), true);
            case "downloadaudiomsg": return download(me, r, false);
            case "downloadimagemsg": return download(me, r, true);
            case "lochistory": return history(me, r.q("email"));
            case "pairdevice": return pair(me, r.q("email0"), r.q("email1"));
            case "devicecmd": return deviceCmd(me, r);
            case "deviceconfig": return deviceConfig(me, r, need(r));
            case "devicevalues": return deviceValues(me, r);
        }
        return new Res(404, new JSONObject().put("success", false).put("message", "no such path"));
    }

    static final Set<String> KNOWN = Set.of("registerdevice", "position", "matchfriends", "disconnect", "block", "unblock",
            "blockdev", "unblockdev", "whoseeme", "whoseemydevice", "notyficationsmine", "notyfications", "alert", "alerts",
            "deletealert", "campaign", "audiomessages", "imagemessages", "downloadaudiomsg", "downloadimagemsg", "lochistory", "pairdevice",
            "devicecmd", "deviceconfig", "devicevalues");

    // ------------------------------------------------------------------ accounts and visibility

    static Kind kindOf(String email) {
        int at = email.indexOf('@');
        String domain = at < 0 ? "" : email.substring(at + 1);
        return domain.startsWith("devices.") ? Kind.WATCH : domain.startsWith("campaigns.") ? Kind.CAMPAIGN : Kind.PERSON;
    }

    static String localPart(String email) { int at = email.indexOf('@'); return at < 0 ? email : email.substring(0, at); }

    static Acc newAcc(Kind kind, String email) {
        Acc a = new Acc();
        a.id = S.id(); a.kind = kind; a.email = email; a.name = localPart(email);
        S.accs.put(a.id, a); S.byEmail.put(email, a);
        return a;
    }

    /** Watches are made on first mention (as when a watch first reaches the service); the IMEI must be digits. */
    static Acc watch(String email, boolean create) {
        email = norm(email);
        Acc a = S.byEmail.get(email);
        if (a == null && create && kindOf(email) == Kind.WATCH && localPart(email).matches("[0-9]{4,20}")) {
            a = newAcc(Kind.WATCH, email); a.activated = true;
        }
        return a != null && a.kind == Kind.WATCH ? a : null;
    }

    static Acc target(JSONObject b) {
        Acc t = S.accs.get(b.optLong("user_id", 0));
        return t != null ? t : S.byEmail.get(norm(b.optString("user_email")));
    }

    static boolean hidden(Acc from, Acc viewer) { return from.blocked.contains(viewer.id); }
    static boolean sees(Acc viewer, Acc t) { return viewer == t || (viewer.sees.contains(t.id) && !hidden(t, viewer)); }

    static void event(Acc to, Acc about, int type, String message) {
        Ev e = new Ev();
        e.id = S.id(); e.toId = to.id; e.aboutId = about.id; e.type = type; e.message = message; e.ts = now();
        S.events.add(e);
    }

    // ------------------------------------------------------------------ JSON shapes the app reads

    static JSONObject identity(Acc a) {
        JSONObject o = new JSONObject().put("user_id", a.id).put("user_email", a.email).put("user_name", a.name)
                .put("fb_headicon", a.headicon).put("fb_background", a.background);
        if (a.heartbeat > 0) o.put("heartbeat_date", a.heartbeat);
        return o;
    }

    static JSONObject pos(Fix f) { return new JSONObject().put("x", f.lat).put("y", f.lon); }

    static void putFix(JSONObject o, Fix f) {
        o.put("position", pos(f)).put("accuracy", f.accuracy).put("speed", f.speed).put("locationdate", f.locationdate)
                .put("reportdate", f.reportdate);
        if (f.provider != null) o.put("loc_provider", f.provider);
    }

    static JSONObject campaignDef(Acc c, String host) {
        return new JSONObject().put("title", c.title).put("desc_url", "https://" + host + "/campaigndesc/" + c.id)
                .put("fb_url", c.fbUrl).put("showAppDownload", c.showAppDownload).put("dateStart", c.dateStart).put("dateEnd", c.dateEnd);
    }

    static JSONObject friendJson(Acc viewer, Acc f, boolean withConfig, String host) {
        JSONObject o = identity(f);
        boolean bl = hidden(f, viewer);
        o.put("blocked", bl ? 1 : 0);
        if (!bl) {
            if (f.privateSince > 0) o.put("private_mode_date", f.privateSince);
            else if (f.fix != null) {
                putFix(o, f.fix);
                if (f.gps != null) o.put("gpsloc", new JSONObject().put("accuracy", (int) Math.round(f.gps.accuracy))
                        .put("altitude", (int) Math.round(f.gps.altitude)).put("locationdate", f.gps.locationdate).put("position", pos(f.gps)));
            }
        }
        if (f.kind == Kind.WATCH) {
            o.put("paired", f.pairedWith != null ? 1 : 0).put("battery_level", f.battery).put("steps", f.steps)
                    .put("heart_pulse", f.heartPulse).put("alarm", f.alarm).put("pedometer_active", f.pedometer).put("uploadTime", f.uploadTime)
                    .put("steps24", f.daySteps.get(dayStart(now()))).put("sleepturns24", f.dayTurnovers.get(dayStart(now())));
            if (withConfig && f.config != null && !bl) o.put("config_json", f.config);
        }
        if (f.kind == Kind.CAMPAIGN) o.put("campaign", campaignDef(f, host));
        return o;
    }

    // ------------------------------------------------------------------ sign-in

    static JSONObject loginOk(Acc a, String uid) {
        byte[] rnd = new byte[24];
        RND.nextBytes(rnd);
        String key = HexFormat.of().formatHex(rnd);
        S.sessions.put(key, a.id);
        if (!uid.isEmpty()) { a.lastUid = uid; S.uidUsers.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(a.id); }
        JSONObject o = okJson().put("action", "loginok").put("sessionkey", key).put("user_id", a.id).put("user_name", a.name)
                .put("user_email", a.email).put("fb_headicon", a.headicon);
        if (!uid.isEmpty()) o.put("uid", uid);
        return o;
    }

    static String newCode(Acc a) {
        a.code = String.format("%06d", RND.nextInt(1_000_000));
        S.lastCode.put(a.email, a.code);
        return a.code;
    }

    static Res register(JSONObject b) {
        String action = b.optString("action"), email = norm(b.optString("email")), password = b.optString("password"),
                code = b.optString("code").trim(), uid = b.optString("uid").trim(), name = b.optString("name").trim();
        if (action.equals("DO_FB_LOGIN") || action.equals("DO_GPLUS_LOGIN")) return socialLogin(b.optString("token"), uid);
        if (email.isEmpty() || !email.contains("@")) return fail("Enter a valid e-mail address");
        if (kindOf(email) != Kind.PERSON) return fail("This address belongs to a device, not to a person");
        Acc a = S.byEmail.get(email);
        switch (action) {
            case "DO_REGISTER":
            case "DO_AUTO_ACCOUNT_CREATE":
                if (a != null && a.activated && action.equals("DO_AUTO_ACCOUNT_CREATE")) return fail("Account already exists");
                if (a != null && a.activated) return ok(okJson().put("action", "alreadyregistered").put("message", "Account already exists"));
                if (action.equals("DO_REGISTER") && password.isEmpty()) return fail("Enter a password");
                if (a == null) a = newAcc(Kind.PERSON, email);
                if (!name.isEmpty()) a.name = name;
                if (!password.isEmpty()) a.password = password;
                newCode(a);
                return ok(okJson().put("action", "sendregcode").put("message", "Activation code sent to " + email));
            case "PASSWORD_RESET":
                if (a == null) return fail("No account for " + email);
                newCode(a);
                return ok(okJson().put("action", "sendpassreset").put("message", "Reset code sent to " + email));
            case "DO_LOGIN":
                if (a == null) return fail("No account for " + email);
                if (!code.isEmpty()) {
                    if (a.code == null || !a.code.equals(code)) return fail("Wrong activation code");
                    a.activated = true; a.code = null;
                    if (!password.isEmpty()) a.password = password;
                    return ok(loginOk(a, uid));
                }
                if (!a.activated) return fail("Account not activated yet: enter the activation code sent to " + email);
                if (password.isEmpty() || !password.equals(a.password)) return fail("Wrong e-mail or password");
                return ok(loginOk(a, uid));
        }
        return fail("Unknown action: " + action);
    }

    static Res socialLogin(String token, String uid) {
        JSONObject claims = null;
        String[] parts = token.split("\\.");
        if (parts.length >= 2) {
            try { claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)); }
            catch (RuntimeException e) { claims = null; }
        }
        String email = claims == null ? "" : norm(claims.optString("email"));
        if (email.isEmpty() || kindOf(email) != Kind.PERSON) {
            Set<Long> before = S.uidUsers.getOrDefault(uid, Set.of());
            if (uid.isEmpty() || before.isEmpty()) return fail("Cannot read an e-mail from the sign-in token");
            JSONArray users = new JSONArray();
            for (Long id : before) users.put(new JSONObject().put("user_id", id).put("user_name", S.accs.get(id).name));
            return ok(okJson().put("action", "selectuser").put("users", users).put("message", "Select the account"));
        }
        Acc a = S.byEmail.get(email);
        if (a == null) a = newAcc(Kind.PERSON, email);
        a.activated = true; a.code = null;
        if (!claims.optString("name").isEmpty()) a.name = claims.optString("name");
        if (!claims.optString("picture").isEmpty()) a.headicon = claims.optString("picture");
        return ok(loginOk(a, uid));
    }

    // ------------------------------------------------------------------ positions and alerts

    static Res position(Acc me, JSONObject b) {
        if (!b.optString("user_name").trim().isEmpty()) me.name = b.optString("user_name").trim();
        if (!b.optString("fb_headicon").trim().isEmpty()) me.headicon = b.optString("fb_headicon").trim();
        long t = now();
        if (b.optBoolean("sharing_ended", false)) {
            if (me.privateSince == 0) me.privateSince = t;
        } else {
            if (!b.has("lat") || !b.has("lon")) return fail("lat and lon required");
            Fix f = new Fix();
            f.lat = b.getDouble("lat"); f.lon = b.getDouble("lon");
            if (Math.abs(f.lat) > 90 || Math.abs(f.lon) > 180) return fail("lat/lon out of range");
            f.accuracy = b.optDouble("accuracy", 0); f.speed = b.optDouble("speed", 0); f.altitude = b.optDouble("altitude", 0);
            f.provider = b.optString("loc_provider", "");
            f.locationdate = b.optLong("locationdate", 0) > 0 ? b.optLong("locationdate") : t;
            f.reportdate = t;
            record(me, f);
        }
        return ok(okJson().put("reportdate", t).put("private_mode_date", me.privateSince));
    }

    static void record(Acc a, Fix f) {
        a.fix = f; a.privateSince = 0;
        if ("gps".equalsIgnoreCase(f.provider)) a.gps = f;
        a.history.addFirst(f);
        while (a.history.size() > HISTORY_MAX) a.history.removeLast();
        for (Alert al : S.alerts) {
            Acc owner = S.accs.get(al.ownerId);
            if (owner == null || !Arrays.asList(al.userids.toLowerCase(Locale.ROOT).split(";")).contains(a.email) || !sees(owner, a)) continue;
            boolean in = meters(f.lat, f.lon, al.lat, al.lng) <= al.radius * 1000;
            Boolean was = al.inside.put(a.email, in);
            if (was == null || was == in || in != (al.criteria == 1)) continue;
            al.triggered = now(); al.sentCount++;
            event(owner, a, in ? 1 : 2, a.email + (in ? " entered " : " left ") + al.name);
        }
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static Res alertUpload(Acc me, JSONObject b) {
        JSONObject j = b.optJSONObject("alert_json");
        JSONObject geo = j == null ? null : j.optJSONObject("geoRadius");
        if (geo == null || !geo.has("lat") || !geo.has("lng") || !geo.has("radius")) return fail("alert_json.geoRadius {lat,lng,radius} required");
        Alert al = null;
        long id = b.optLong("alert_id", 0);
        if (id > 0) {
            al = S.alerts.stream().filter(x -> x.id == id).findFirst().orElse(null);
            if (al == null || al.ownerId != me.id) return fail("No such alert");
            al.inside.clear();
        } else {
            al = new Alert(); al.id = S.id(); al.ownerId = me.id; al.created = now(); S.alerts.add(al);
        }
        al.name = j.optString("name", ""); al.userids = j.optString("userids", ""); al.criteria = j.optInt("gpsCriteriaOption", 0);
        al.lat = geo.getDouble("lat"); al.lng = geo.getDouble("lng"); al.radius = geo.getDouble("radius");
        for (String e : al.userids.toLowerCase(Locale.ROOT).split(";")) {   // start from where the friends are now
            Acc f = S.byEmail.get(e.trim());
            if (f != null && f.fix != null && sees(me, f)) al.inside.put(f.email, meters(f.fix.lat, f.fix.lon, al.lat, al.lng) <= al.radius * 1000);
        }
        return ok(okJson().put("alert_id", al.id));
    }

    static Res alerts(Acc me, Req r) {
        if (!r.q("email").isEmpty() && !norm(r.q("email")).equals(me.email)) return fail("Alerts of another account");
        boolean cfg = "1".equals(r.q("get_config"));
        JSONArray a = new JSONArray();
        for (Alert al : S.alerts) {
            if (al.ownerId != me.id) continue;
            JSONObject o = new JSONObject().put("alert_id", al.id).put("user_id", al.ownerId).put("alert_created", al.created)
                    .put("alert_triggered", al.triggered == null ? 0 : al.triggered).put("alert_notifications_sent_count", al.sentCount);
            if (cfg) o.put("alert_json", new JSONObject().put("name", al.name).put("userids", al.userids).put("gpsCriteriaOption", al.criteria)
                    .put("geoRadius", new JSONObject().put("lat", al.lat).put("lng", al.lng).put("radius", al.radius)));
            a.put(o);
        }
        return hits(a);
    }

    static Res deleteAlert(Acc me, String id) {
        boolean removed = S.alerts.removeIf(al -> String.valueOf(al.id).equals(id) && al.ownerId == me.id);
        return removed ? ok() : fail("No such alert");
    }

    // ------------------------------------------------------------------ friends, relations, blocks

    static Res friends(Req r, Acc me) {
        boolean withBlocked = "1".equals(r.q("includeblocked")), cfg = "1".equals(r.q("getconfig"));
        JSONArray a = new JSONArray();
        // the map's request also brings the user's own entry once they uploaded a position
        if (!withBlocked && me.fix != null) a.put(friendJson(me, me, cfg, r.host));
        for (Long id : me.sees) {
            Acc f = S.accs.get(id);
            if (f == null || (hidden(f, me) && !withBlocked)) continue;
            a.put(friendJson(me, f, cfg, r.host));
        }
        return hits(a);
    }

    static Res matchFriends(Acc me, JSONObject b) {
        JSONArray items = b.optJSONArray("items");
        if (items == null) return fail("items required");
        int matched = 0, blockedYou = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            String email = norm(it == null ? "" : it.optString("email"));
            if (email.isEmpty() || email.equals(me.email)) continue;
            Acc t = kindOf(email) == Kind.WATCH ? watch(email, true) : S.byEmail.get(email);
            if (t == null || !t.activated && t.kind == Kind.PERSON) continue;
            boolean isNew = me.sees.add(t.id);
            if (hidden(t, me)) blockedYou++; else matched++;
            if (isNew && t.kind != Kind.CAMPAIGN) event(t, me, 8, me.email + (t.kind == Kind.WATCH ? " added this device" : " added you"));
        }
        return ok(okJson().put("hits", new JSONObject().put("friendsmatched", matched).put("blockedyou", blockedYou)));
    }

    static Res disconnect(Acc me, JSONObject b) {
        Acc t = target(b);
        if (t == null || t == me) return fail("Unknown user");
        boolean had = me.sees.remove(t.id) | t.sees.remove(me.id);
        if (had && t.kind != Kind.CAMPAIGN) event(t, me, 11, me.email + " removed the relation");
        return ok(okJson().put("removed", had));
    }

    static Res block(Acc me, JSONObject b, boolean on) {
        Acc t = target(b);
        if (t == null || t == me || t.kind != Kind.PERSON) return fail("Unknown user");
        boolean changed = on ? me.blocked.add(t.id) : me.blocked.remove(t.id);
        if (changed) event(me, t, on ? 9 : 10, t.email + (on ? " can no longer see you" : " can see you again"));
        return ok();
    }

    static Res blockDev(Acc me, String email, JSONObject b, boolean on) {
        Acc w = watch(email, false);
        if (w == null || !sees(me, w)) return fail("Unknown device");
        Acc t = target(b);
        if (t == null || t == me || t.kind != Kind.PERSON) return fail("Unknown user");
        boolean changed = on ? w.blocked.add(t.id) : w.blocked.remove(t.id);
        if (changed) event(w, t, on ? 9 : 10, t.email + (on ? " can no longer see this device" : " can see this device again"));
        return ok();
    }

    static JSONArray viewersOf(Acc t, Acc except) {
        JSONArray a = new JSONArray();
        for (Acc p : S.accs.values())
            if (p.kind == Kind.PERSON && p != except && p.sees.contains(t.id)) a.put(identity(p).put("blocked", hidden(t, p) ? 1 : 0));
        return a;
    }

    static Res whoSeeMe(Acc me) { return hits(viewersOf(me, me)); }

    static Res whoSeeMyDevice(Acc me, String email) {
        Acc w = watch(email, false);
        if (w == null || !sees(me, w)) return fail("Unknown device");
        return hits(viewersOf(w, me));
    }

    static Res notifications(Acc viewer, Acc of, boolean skipDevices) {
        JSONArray a = new JSONArray();
        for (int i = S.events.size() - 1; i >= 0 && a.length() < LIST_MAX; i--) {
            Ev e = S.events.get(i);
            Acc about = S.accs.get(e.aboutId);
            if (e.toId != of.id || about == null || (skipDevices && about.kind == Kind.WATCH)) continue;
            a.put(new JSONObject().put("message_id", e.id).put("message", e.message).put("user_id", about.id)
                    .put("user_email", about.email).put("message_timestamp", e.ts).put("message_type", e.type));
        }
        return hits(a);
    }

    static Res notificationsOf(Acc me, String email) {
        Acc x = S.byEmail.get(norm(email));
        if (x == null || !(x == me || x.kind == Kind.WATCH && sees(me, x))) return fail("No notifications for " + email);
        return notifications(me, x, false);
    }

    static Res history(Acc me, String email) {
        Acc x = S.byEmail.get(norm(email));
        if (x == null || !sees(me, x)) return fail("No history for " + email);
        JSONArray a = new JSONArray();
        for (Fix f : x.history) {
            JSONObject o = new JSONObject().put("user_id", x.id).put("user_email", x.email).put("user_name", x.name).put("fb_headicon", x.headicon);
            putFix(o, f);
            a.put(o);
        }
        return hits(a);
    }

    // ------------------------------------------------------------------ campaigns

    static final String DATE_FMT = "yyyy-MM-dd HH:mm";

    static Res campaigns(Req r) throws Exception {
        JSONArray a = new JSONArray();
        long t = now();
        for (Acc c : S.accs.values())
            if (c.kind == Kind.CAMPAIGN && new SimpleDateFormat(DATE_FMT).parse(c.dateEnd).getTime() > t) {
                JSONObject o = identity(c).put("blocked", 0).put("campaign", campaignDef(c, r.host));
                if (c.fix != null) putFix(o, c.fix);
                a.put(o);
            }
        return hits(a);
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static Res campaignDesc(String id) {
        Acc c = id.matches("[0-9]+") ? S.accs.get(Long.parseLong(id)) : null;
        if (c == null || c.kind != Kind.CAMPAIGN) return new Res(404, new JSONObject().put("success", false).put("message", "No such campaign"));
        return new Res("<html><body><h2>" + esc(c.title) + "</h2><p>" + esc(c.description) + "</p><p>" + esc(c.dateStart)
                + " &ndash; " + esc(c.dateEnd) + "</p></body></html>");
    }

    // ------------------------------------------------------------------ watches

    static Res pair(Acc me, String e0, String e1) {
        Acc w0 = watch(e0, false), w1 = watch(e1, false);
        if (w0 == null || w1 == null || !sees(me, w0) || !sees(me, w1)) return fail("Both devices must be your devices");
        if (w0 == w1) return fail("Select two different devices");
        unpair(w0); unpair(w1);
        w0.pairedWith = w1.id; w1.pairedWith = w0.id;
        event(w0, w1, 8, "paired with " + w1.email);
        event(w1, w0, 8, "paired with " + w0.email);
        return ok();
    }

    static void unpair(Acc w) {
        Acc other = w.pairedWith == null ? null : S.accs.get(w.pairedWith);
        if (other != null) other.pairedWith = null;
        w.pairedWith = null;
    }

    static Res deviceConfig(Acc me, Req r, JSONObject b) {
        Acc w = watch(r.q("email").isEmpty() ? b.optString("user_email") : r.q("email"), false);
        if (w == null || !sees(me, w)) return fail("Unknown device");
        w.config = new JSONObject(b.toString());
        return ok();
    }

    static long dayStart(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static Res deviceValues(Acc me, Req r) {
        Acc w = watch(r.q("email"), false);
        if (w == null || !sees(me, w)) return fail("Unknown device");
        TreeMap<Long, Integer> days = "1".equals(r.q("type")) ? w.dayTurnovers : "2".equals(r.q("type")) ? w.daySteps : null;
        if (days == null) return fail("type must be 1 (turnovers in sleep) or 2 (steps)");
        JSONArray a = new JSONArray();
        for (Map.Entry<Long, Integer> d : days.tailMap(dayStart(now()) - 29 * 86_400_000L).entrySet())
            a.put(new JSONObject().put("date", d.getKey()).put("value", d.getValue()));
        return hits(a);
    }

    static JSONObject cmdAnswer(String response, boolean queued, boolean full, int qsize) {
        return new JSONObject().put("response", response).put("queued", queued).put("queuefull", full).put("qsize", qsize);
    }

    static Res deviceCmd(Acc me, Req r) throws BadRequest {
        JSONObject b = need(r);
        Acc w = watch(r.q("email"), false);
        String frame = b.optString("cmd");
        if (w == null || !sees(me, w) || frameBody(w, frame) == null)
            return ok(new JSONObject().put("success", false).put("message", cmdAnswer("ERROR", false, false, w == null ? 0 : w.queue.size())));
        Cmd c = new Cmd();
        c.actorId = me.id; c.frame = frame; c.data = b.optString("binarydata", null);
        if (!w.online) {
            if (!"true".equals(r.q("premium"))) return ok(okJson().put("hits", cmdAnswer("OFFLINE", false, false, w.queue.size())));
            if (w.queue.size() >= QUEUE_MAX)
                return ok(new JSONObject().put("success", false).put("message", cmdAnswer("OFFLINE", false, true, w.queue.size())));
            w.queue.add(c);
            return ok(okJson().put("hits", cmdAnswer("OFFLINE", true, false, w.queue.size())));
        }
        return ok(okJson().put("hits", cmdAnswer(execute(w, c), false, false, 0)));
    }

    /** "[<maker>*<imei>*<len hex4>*<BODY>]" addressed to this watch, with a right length -> BODY, else null. */
    static String frameBody(Acc w, String frame) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[([^*\\]]*)\\*([^*\\]]*)\\*([0-9a-fA-F]{4})\\*(.*)\\]", java.util.regex.Pattern.DOTALL).matcher(frame);
        if (!m.matches() || !m.group(2).equals(localPart(w.email)) || Integer.parseInt(m.group(3), 16) != m.group(4).length()) return null;
        return m.group(4);
    }

    /** The watch's stand-in: applies the command and answers the frame WatchDeviceTCPIPParser reads. */
    static String execute(Acc w, Cmd c) {
        String body = frameBody(w, c.frame);
        w.received.add(c.frame);
        while (w.received.size() > HISTORY_MAX) w.received.remove(0);
        String name = body.contains(",") ? body.substring(0, body.indexOf(',')) : body;
        String[] p = body.split(",", -1);
        Acc actor = S.accs.getOrDefault(c.actorId, w);
        switch (name) {
            case "TK": {
                byte[] audio;
                try { audio = c.data == null ? null : Base64.getMimeDecoder().decode(c.data); } catch (IllegalArgumentException e) { audio = null; }
                if (audio == null || audio.length == 0) return "ERROR";
                addMsg(w, actor, localPart(w.email) + "_" + now() + "_" + S.nextId + ".amr", audio, false);
                event(w, actor, 4, actor.email + " sent a voice message");
                break;
            }
            case "MESSAGE": {
                String hex = p.length > 1 ? p[1] : "";
                if (hex.isEmpty() || hex.length() % 4 != 0 || !hex.matches("[0-9a-fA-F]+")) return "ERROR";
                addMsg(w, actor, "txt:" + new String(HexFormat.of().parseHex(hex), StandardCharsets.UTF_16BE), null, false);
                event(w, actor, 4, actor.email + " sent a text message");
                break;
            }
            case "POWEROFF": w.online = false; break;
            case "ppr": unpair(w); break;
            case "PEDO": if (p.length > 1 && p[1].matches("[01]")) w.pedometer = Integer.parseInt(p[1]); break;
            case "UPLOAD": if (p.length > 1 && p[1].matches("[0-9]{1,6}")) w.uploadTime = Integer.parseInt(p[1]); break;
            default: break;
        }
        String imei = localPart(w.email);
        return "[SG*" + imei + "*" + String.format("%04x", name.length()) + "*" + name + "]";
    }

    static Msg addMsg(Acc w, Acc from, String fname, byte[] data, boolean image) {
        Msg m = new Msg();
        m.id = S.id(); m.watchId = w.id; m.fromId = from.id; m.fname = fname; m.data = data; m.image = image; m.reportdate = now();
        S.msgs.add(m);
        return m;
    }

    static Res messages(Acc me, String email, boolean image) {
        Set<Long> watches = new HashSet<>();
        if (!email.isEmpty()) {
            Acc w = watch(email, false);
            if (w == null || !sees(me, w)) return fail("Unknown device");
            watches.add(w.id);
        } else for (Long id : me.sees) { Acc w = S.accs.get(id); if (w != null && w.kind == Kind.WATCH && sees(me, w)) watches.add(id); }
        JSONArray a = new JSONArray();
        for (int i = S.msgs.size() - 1; i >= 0 && a.length() < LIST_MAX; i--) {
            Msg m = S.msgs.get(i);
            if (m.image == image && watches.contains(m.watchId) && m.fromId == m.watchId)
                a.put(new JSONObject().put("email", S.accs.get(m.watchId).email).put("fname", m.fname).put("reportdate", m.reportdate));
        }
        return hits(a);
    }

    static Res download(Acc me, Req r, boolean image) {
        Acc w = watch(r.q("email"), false);
        if (w == null || !sees(me, w)) return fail("Unknown device");
        for (Msg m : S.msgs)
            if (m.image == image && m.watchId == w.id && m.fname.equals(r.q("fname"))) {
                JSONObject o = new JSONObject().put("email", w.email).put("fname", m.fname).put("reportdate", m.reportdate);
                if (m.data != null) o.put("data", Base64.getEncoder().encodeToString(m.data));
                return hits(new JSONArray().put(o));
            }
        return ok(new JSONObject().put("success", false).put("message", "No such file").put("hits", new JSONArray()));
    }

    // ------------------------------------------------------------------ error reports

    static Res errorReport(Req r, JSONObject b) {
        Long user = r.session == null ? null : S.sessions.get(r.session);
        S.errors.add(new JSONObject().put("uid", r.arg()).put("user_id", user).put("email", b.optString("email"))
                .put("error_message", b.optString("error_message")).put("error_app", b.optString("error_app"))
                .put("error_tag", b.optString("error_tag")).put("reportdate", now()));
        while (S.errors.size() > HISTORY_MAX) S.errors.remove(0);
        return ok();
    }

    // ------------------------------------------------------------------ /stub/ (tests only)

    static Res stub(Req r) throws Exception {
        switch (r.arg()) {
            case "lastcode": {
                String code = S.lastCode.get(norm(r.q("email")));
                return code == null ? fail("No code sent to " + r.q("email")) : ok(okJson().put("email", norm(r.q("email"))).put("code", code));
            }
            case "watchstate": {
                Acc w = watch(r.q("email"), true);
                if (w == null) return fail("Not a watch address: " + r.q("email"));
                if (!r.q("online").isEmpty()) w.online = !"0".equals(r.q("online"));
                int delivered = 0;
                while (w.online && !w.queue.isEmpty()) { execute(w, w.queue.remove(0)); delivered++; }
                return ok(okJson().put("email", w.email).put("online", w.online).put("delivered", delivered).put("qsize", w.queue.size())
                        .put("received", new JSONArray(w.received)));
            }
            case "watchreport": return watchReport(r, need(r));
            case "campaign": return newCampaign(r, need(r));
            case "errors": return hits(new JSONArray(S.errors));
            case "endomondo-user": S.endoUsers.put(norm(need(r).optString("email")), need(r).optString("password")); return ok();
            case "endomondo-workouts": return hits(new JSONArray(S.workouts));
            case "reset": S = new State(); return ok();
        }
        return new Res(404, new JSONObject().put("success", false).put("message", "no such stub path"));
    }

    static Res watchReport(Req r, JSONObject b) {
        Acc w = watch(r.q("email"), true);
        if (w == null) return fail("Not a watch address: " + r.q("email"));
        long t = now();
        w.online = true; w.heartbeat = t;
        if (b.has("battery_level")) {
            int lvl = b.getInt("battery_level");
            if (lvl <= 15 && (w.battery == null || w.battery > 15)) event(w, w, 5, "low battery: " + lvl + "%");
            w.battery = lvl;
        }
        if (b.has("steps")) { w.steps = b.getInt("steps"); w.daySteps.put(dayStart(t), w.steps); }
        if (b.has("turnovers")) w.dayTurnovers.put(dayStart(t), b.getInt("turnovers"));
        if (b.has("heart_pulse")) w.heartPulse = b.getInt("heart_pulse");
        if (b.has("alarm")) {
            w.alarm = b.optString("alarm");
            if (!w.alarm.isEmpty()) event(w, w, w.alarm.equalsIgnoreCase("SOS") ? 6 : 7, "alarm: " + w.alarm);
        }
        for (String kind : new String[]{"image", "audio"}) {
            JSONObject f = b.optJSONObject(kind);
            if (f == null) continue;
            String fname = f.optString("fname");
            if (!fname.matches("[A-Za-z0-9_-][A-Za-z0-9._-]{0,100}")) return fail("bad " + kind + ".fname");
            addMsg(w, w, fname, Base64.getMimeDecoder().decode(f.optString("data")), kind.equals("image"));
            event(w, w, kind.equals("image") ? 3 : 4, kind.equals("image") ? "new picture " + fname : "new voice message " + fname);
        }
        if (b.has("lat") && b.has("lon")) {
            Fix f = new Fix();
            f.lat = b.getDouble("lat"); f.lon = b.getDouble("lon"); f.accuracy = b.optDouble("accuracy", 0);
            f.provider = b.optString("loc_provider", "gps"); f.locationdate = t; f.reportdate = t;
            record(w, f);
        }
        return ok(okJson().put("user_id", w.id));
    }

    static Res newCampaign(Req r, JSONObject b) throws Exception {
        if (b.optString("title").trim().isEmpty()) return fail("title required");
        SimpleDateFormat df = new SimpleDateFormat(DATE_FMT);
        String start = b.optString("dateStart", df.format(new Date(now() - 86_400_000L)));
        String end = b.optString("dateEnd", df.format(new Date(now() + 30 * 86_400_000L)));
        df.setLenient(false);
        try { df.parse(start); df.parse(end); } catch (java.text.ParseException e) { return fail("dates must be " + DATE_FMT); }
        long id = S.nextId;
        String email = norm(b.optString("email", "c" + id + "@" + CAMPAIGN_DOMAIN));
        if (kindOf(email) != Kind.CAMPAIGN || S.byEmail.containsKey(email)) return fail("email must be a new <name>@campaigns.<domain>");
        Acc c = newAcc(Kind.CAMPAIGN, email);
        c.activated = true; c.title = b.getString("title").trim(); c.name = c.title;
        c.description = b.optString("description", ""); c.fbUrl = b.optString("fb_url", ""); c.showAppDownload = b.optBoolean("showAppDownload", false);
        c.dateStart = start; c.dateEnd = end;
        c.headicon = b.optString("fb_headicon", ""); c.background = b.optString("fb_background", "");
        if (b.has("lat") && b.has("lon")) {
            Fix f = new Fix(); f.lat = b.getDouble("lat"); f.lon = b.getDouble("lon"); f.locationdate = f.reportdate = now(); c.fix = f;
        }
        return ok(okJson().put("user_id", c.id).put("user_email", c.email).put("desc_url", campaignDef(c, r.host).getString("desc_url")));
    }

    // ------------------------------------------------------------------ Endomondo stand-in (port 443)

    static void endomondo(HttpExchange ex) {
        int status = 200;
        String answer;
        try {
            Map<String, String> q = query(ex);
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (LOCK) { answer = endomondo(ex.getRequestURI().getPath(), q, body); }
            if (answer == null) { status = 404; answer = "no such path\n"; }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500; answer = "ERROR\n";
        }
        try {
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (IOException e) {
            System.out.println("  (client gone: " + e.getMessage() + ")");
        }
        System.out.println("endomondo " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
        ex.close();
    }

    static String endomondo(String path, Map<String, String> q, byte[] body) {
        if (path.equals("/mobile/auth")) {
            String email = norm(q.get("email")), password = S.endoUsers.get(email);
            if (password == null || !password.equals(q.get("password"))) return "USER_UNKNOWN\n";
            byte[] rnd = new byte[16];
            RND.nextBytes(rnd);
            String token = HexFormat.of().formatHex(rnd);
            S.endoTokens.put(token, email);
            return "OK\nauthToken=" + token + "\n";
        }
        if (!path.equals("/mobile/track")) return null;
        String email = S.endoTokens.get(q.getOrDefault("authToken", ""));
        if (email == null) return "AUTH_FAILED\n";
        JSONArray points = new JSONArray();
        try (InputStream in = new java.util.zip.GZIPInputStream(new ByteArrayInputStream(body))) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.trim().isEmpty()) continue;
                String[] f = line.split(";", -1);
                if (f.length < 6) return "ERROR\n";
                points.put(new JSONObject().put("time", f[0]).put("instruction", f[1]).put("lat", Double.parseDouble(f[2]))
                        .put("lon", Double.parseDouble(f[3])).put("distance", Double.parseDouble(f[4])).put("timediff", Long.parseLong(f[5])));
            }
        } catch (IOException | NumberFormatException e) {
            return "ERROR\n";
        }
        long id = S.id();
        S.workouts.add(new JSONObject().put("id", id).put("email", email).put("workoutId", q.getOrDefault("workoutId", ""))
                .put("duration", q.getOrDefault("duration", "")).put("distance", q.getOrDefault("distance", "")).put("points", points));
        return "OK\nworkout.id=" + id + "\n";
    }
}
