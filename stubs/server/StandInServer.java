// Stand-in backend (not the real server): a small working replacement for the app's backend —
// front API, audio-admin and caption-admin APIs, the web pages and an OSS-style object store —
// written from the app's callers, JDK only (a java.net socket front end; the handlers take
// com.sun.net.httpserver exchanges). State is kept in memory;
// uploaded objects live in a temporary directory. Start: java -cp target/classes stubs.server.StandInServer 8123
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class StandInServer {

    static final String FRONT = "/caption-server-front/api/v1/";
    static final String AUDIO_ADMIN = "/audio-transcription-server-admin/api/";
    static final String CAPTION_ADMIN = "/caption-server-admin/api/v1/";
    static final String DOCS_BUCKET = "example-docs";
    static final long DAY = 24L * 3600 * 1000;

    private static ServerSocket server;
    private static ExecutorService pool;
    private static File ossRoot;
    private static State S;
    private static final SecureRandom RND = new SecureRandom();

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
        log("listening on http://127.0.0.1:" + port + "/ (set -Dbigcaption.server=http://127.0.0.1:" + port + "/ in the app)");
        // the server's threads are daemons, so the program runs until it is stopped
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free port) with fresh state; returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        ossRoot = Files.createTempDirectory("standin-oss").toFile();
        S = new State();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        ServerSocket listening = server;
        pool.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    pool.execute(() -> Exchange.serve(socket));
                } catch (Exception e) {
                    // closed by stop()
                }
            }
        });
        return server.getLocalPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            pool.shutdownNow();
            server = null;
            deleteTree(ossRoot);
        }
    }

    public static synchronized int port() {
        return server == null ? -1 : server.getLocalPort();
    }

    // ---------------------------------------------------------------------------------------
    // Plain Java settings for tests (not reachable over HTTP)

    /** Clears users, orders, files and settings, as after a fresh start. */
    public static synchronized void reset() {
        S = new State();
    }

    /** Makes an account; the password is stored as given (the app sends Md5Utils.encryptTwice). */
    public static long createUser(String mobile, String password) {
        synchronized (S) {
            User u = S.userByMobile(mobile, true);
            u.password = password;
            return u.id;
        }
    }

    public static long userId(String mobile) {
        synchronized (S) {
            User u = S.userByMobile(mobile, false);
            return u == null ? -1 : u.id;
        }
    }

    /** The last SMS code sent to the number (also printed to stdout), or null. */
    public static String lastSmsCode(String mobile) {
        synchronized (S) {
            Sms sms = S.sms.get(mobile);
            return sms == null ? null : sms.code;
        }
    }

    /** The digits of the captcha picture handed out last, or null (what the user reads off it). */
    public static String lastCaptcha() {
        synchronized (S) {
            String last = null;
            for (String digits : S.captchas.values()) last = digits;
            return last;
        }
    }

    /** Sets the VIP end time of a user (0 = never VIP: isAppVip 3; past = expired: 2; future: 1). */
    public static void setVip(long userId, long invalidTimeMs) {
        synchronized (S) {
            S.users.get(userId).vipUntil = invalidTimeMs;
        }
    }

    /** Sets the pay state of a recognition or VIP order (10 pending, 20 paid, 40 failed); 20 completes the purchase. */
    public static void setPayState(long orderId, int payState) {
        synchronized (S) {
            Order o = S.orders.get(orderId);
            if (o != null) {
                o.payState = payState;
                if (payState == 20 && o.orderState == 0) {
                    o.payType = o.pendingPayType;
                    if (o.payType == 8 || o.payType == 9) {
                        User u = S.users.get(o.userId);
                        S.usage(u)[quotaIndex(o)] += Math.min(o.duration, remaining(u, quotaIndex(o), 0));
                    }
                    try {
                        startRecognition(o);
                    } catch (IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                }
                return;
            }
            VipOrder v = S.vipOrders.get(orderId);
            if (v != null) {
                if (payState == 20 && v.payState != 20) {
                    extendVip(S.users.get(v.userId), ((Number) v.product.get("days")).intValue());
                }
                v.payState = payState;
            }
        }
    }

    /** Order ids of a user, oldest first. */
    public static List<Long> orderIds(long userId) {
        synchronized (S) {
            List<Long> ids = new ArrayList<>();
            for (Order o : S.orders.values()) if (o.userId == userId) ids.add(o.orderId);
            return ids;
        }
    }

    /** The order as the API returns it (JSON), or null. */
    public static String orderJson(long orderId) {
        synchronized (S) {
            Order o = S.orders.get(orderId);
            return o == null ? null : Json.write(o.toMap());
        }
    }

    /** VIP orders of a user, oldest first: orderId, appVipId, payType, payState. */
    public static List<Map<String, Object>> vipOrders(long userId) {
        synchronized (S) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (VipOrder v : S.vipOrders.values()) {
                if (v.userId == userId) {
                    list.add(Json.map("orderId", v.orderId, "appVipId", v.product.get("id"), "payType", v.payType, "payState", v.payState));
                }
            }
            return list;
        }
    }

    /** Adds a one-time redeem code worth the given VIP days. */
    public static void addRedeemCode(String code, int days) {
        synchronized (S) {
            S.redeemCodes.put(code, days);
        }
    }

    /** Maintenance notice (null = none): caption-admin check and every front API answer -1004 with it. */
    public static void setMaintenance(String message) {
        synchronized (S) {
            S.maintenance = message;
        }
    }

    /** Newest app version (0 = none). With force, front APIs answer -1003 to older clients. */
    public static void setAppUpdate(int versionCode, String versionName, String content, boolean force) {
        synchronized (S) {
            S.latestVersionCode = versionCode;
            S.latestVersionName = versionName;
            S.updateContent = content;
            S.forceUpdate = force;
        }
    }

    /** Queues a feedback reply the user has not read yet. */
    public static void addFeedbackReply(long userId, int feedbackId, String content) {
        synchronized (S) {
            S.unread.put(userId, Json.map("feedbackId", feedbackId, "msgContent", content));
        }
    }

    /** How many upgrade installs (user/cover-install) the user's app has reported. */
    public static int coverInstalls(long userId) {
        synchronized (S) {
            User u = S.users.get(userId);
            return u == null ? 0 : u.coverInstalls;
        }
    }

    /** Makes a login token expire now (the next call with it answers -1001). */
    public static void expireToken(String token) {
        synchronized (S) {
            S.sessions.remove(token);
        }
    }

    /** Changes a config value (keys as in GET config, plus unitPrice / multiUnitPrice / appMaxFastAsr). */
    public static void setConfig(String key, Object value) {
        synchronized (S) {
            S.config.put(key, value);
        }
    }

    // ---------------------------------------------------------------------------------------
    // State

    static final class User {
        long id, registerTime, vipUntil;
        String mobile, password, nickname = "", qqOpenId, wxCode;
        int coverInstalls;
    }

    static final class Sms {
        String code;
        int type, sendsToday;
        long expires;
        String day;
    }

    static final class FileRec {
        long id, userId, createTime, length;
        Long duration;
        String remotePath, fileName, md5, ext;
        File file;

        Map<String, Object> toMap() {
            return Json.map("id", id, "userId", userId, "createTime", createTime, "remotePath", remotePath,
                    "fileName", fileName, "length", length, "md5", md5, "duration", duration, "ext", ext, "localPath", null);
        }
    }

    static final class Order {
        long orderId, userId, fileId, createDate, duration, clipOrderId;
        long durationMs;
        int recoType, asrType, payType, orderState, lang, langDisplay, wordMaxCnt, unitPrice, totalPrice;
        int payState = 10, pendingPayType;
        String remoteAsrJsonPath = "", remoteUserJsonPath = "", videoPathInApp = "", videoIdentifer = "";
        String fileName = "", videoFileName = "", base;
        Object videoMd5;

        Map<String, Object> toMap() {
            return Json.map("orderId", orderId, "userId", userId, "fileId", fileId, "createDate", createDate,
                    "duration", duration, "recoType", recoType, "asrType", asrType, "payType", payType,
                    "orderState", orderState, "lang", lang, "langDisplay", langDisplay,
                    "remoteAsrJsonPath", remoteAsrJsonPath, "remoteUserJsonPath", remoteUserJsonPath,
                    "videoPathInApp", videoPathInApp, "videoIdentifer", videoIdentifer, "videoMd5", videoMd5,
                    "wordMaxCnt", wordMaxCnt, "unitPrice", unitPrice, "totalPrice", totalPrice,
                    "fileName", fileName, "videoFileName", videoFileName, "clipOrderId", clipOrderId);
        }
    }

    static final class VipOrder {
        long orderId, userId;
        int payType, payState = 10;
        Map<String, Object> product;
    }

    static final class Sts {
        long expires;
        String secret, token;
    }

    static final class Trans {
        long userId, readyAt;
        int dstLang;
        List<String> srcs = new ArrayList<>();
    }

    static final class Upload {
        File dir;
        TreeMap<Integer, String> etags = new TreeMap<>();
    }

    static final class State {
        final AtomicLong ids = new AtomicLong(100000);
        final AtomicLong userIds = new AtomicLong(10000);
        final long startedAt = System.currentTimeMillis();
        final Map<Long, User> users = new LinkedHashMap<>();
        final Map<String, long[]> sessions = new HashMap<>();          // token -> {userId, expires}
        final Map<String, Sms> sms = new HashMap<>();
        final Map<String, String> captchas = new LinkedHashMap<>();    // key -> digits
        final Map<Long, FileRec> files = new LinkedHashMap<>();
        final Map<Long, Order> orders = new LinkedHashMap<>();
        final Map<Long, VipOrder> vipOrders = new LinkedHashMap<>();
        final Map<Long, Long> clipOrders = new HashMap<>();
        final Map<String, long[]> usage = new HashMap<>();             // userId-day -> {speech s, multi s, songs, ocr s, fast}
        final Map<String, Integer> redeemCodes = new HashMap<>();
        final Map<Long, Map<String, Object>> unread = new HashMap<>();
        final Map<String, Trans> trans = new HashMap<>();
        final Map<String, Long> issuedKeys = new HashMap<>();          // bucket/key from oss-params -> userId
        final Map<String, Sts> sts = new ConcurrentHashMap<>();
        final Map<String, Upload> uploads = new ConcurrentHashMap<>();
        final Map<String, Object> config = Json.map(
                "asrBackgroundMinDuration", 300, "asrForegroundMaxDuration", 25,
                "asrBackgroundTip", "当前识别人数较多，识别完成后可在作品中查看", "altSwitch", 1,
                "appMaxFreeTime", 600, "appVipMaxFreeTime", 7200,
                "appMaxMultiFreeTime", 300, "appVipMaxMultiFreeTime", 3600,
                "appMaxFreeSong", 3, "appVipMaxFreeSong", 30,
                "appMaxOcrFreeTime", 300, "appVipMaxOcrFreeTime", 3600, "appOcrUnitprice", 60,
                "unitPrice", 30, "multiUnitPrice", 60, "appMaxFastAsr", 3);
        final List<Map<String, Object>> songs = list(data("songs.json"));
        final List<Map<String, Object>> templates = list(data("templates.json"));
        final List<Map<String, Object>> banners = list(data("banners.json"));
        final List<Map<String, Object>> splashes = list(data("splash.json"));
        final List<Map<String, Object>> products = list(data("products.json"));
        String maintenance, latestVersionName = "", updateContent = "";
        int latestVersionCode;
        boolean forceUpdate;

        User userByMobile(String mobile, boolean create) {
            for (User u : users.values()) if (mobile.equals(u.mobile)) return u;
            return create ? newUser(mobile, "") : null;
        }

        User newUser(String mobile, String nickname) {
            User u = new User();
            u.id = userIds.incrementAndGet();
            u.mobile = mobile;
            u.nickname = nickname;
            u.registerTime = System.currentTimeMillis();
            users.put(u.id, u);
            return u;
        }

        long[] usage(User u) {
            return usage.computeIfAbsent(u.id + "-" + today(), k -> new long[5]);
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing

    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Req {
        HttpExchange ex;
        String method, path, base;
        Map<String, String> query = new HashMap<>();
        byte[] body;

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        Map<String, Object> json() {
            return Json.obj(new String(body, StandardCharsets.UTF_8));
        }
    }

    static final class Part {
        String name, filename;
        byte[] data;
    }

    private static void handle(HttpExchange ex) {
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int eq = kv.indexOf('=');
                    r.query.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
                }
            }
            String first = r.path.length() > 1 ? r.path.substring(1).split("/")[0] : "";
            if (first.startsWith("example-")) {
                Oss.handle(r, first, r.path.length() > first.length() + 2 ? decode(r.path.substring(first.length() + 2)) : "");
                return;
            }
            r.body = ex.getRequestBody().readAllBytes();
            if (r.path.startsWith("/static/")) {
                serveStatic(r);
                return;
            }
            if (r.path.matches(FRONT + "fonts/\\d+\\.ttf")) {
                // Font files: every id gets the app's bundled Droid Sans Fallback (-Dstandin.font).
                send(ex, 200, "font/ttf", Files.readAllBytes(new File(System.getProperty("standin.font", "src/main/assets/font/0.ttf")).toPath()));
                return;
            }
            Object result;
            int code;
            try {
                if (r.path.startsWith(FRONT)) result = front(r, r.path.substring(FRONT.length()));
                else if (r.path.startsWith(AUDIO_ADMIN)) result = audioAdmin(r, r.path.substring(AUDIO_ADMIN.length()));
                else if (r.path.startsWith(CAPTION_ADMIN)) result = captionAdmin(r.path.substring(CAPTION_ADMIN.length()));
                else {
                    webPage(r);
                    return;
                }
                code = 0;
            } catch (ApiError e) {
                result = Json.map("code", e.code, "message", e.getMessage(), "data", e.getMessage());
                code = e.code;
            }
            if (result instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) result);
            } else {
                if (result instanceof Map && ((Map<?, ?>) result).get("code") instanceof Integer) {
                    code = (Integer) ((Map<?, ?>) result).get("code");
                }
                log(r.method + " " + r.path + " -> " + code);
                send(ex, 200, "application/json;charset=utf-8", Json.write(result).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json;charset=utf-8",
                        Json.write(Json.map("code", -1, "message", String.valueOf(e), "data", null)).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                ex.close();
            }
        }
    }

    /**
     * One request per connection, answered with "Connection: close". It stands in for the JDK's
     * HttpServer transport, which rewrites response header names (ETag to Etag, Content-Type to
     * Content-type) where the Aliyun OSS SDK reads ETag and Content-Type with exact case; here a
     * name is written as the handler set it.
     */
    static final class Exchange extends HttpExchange {
        private final Socket socket;
        private final Headers requestHeaders = new Headers();
        private final Map<String, String> names = new HashMap<>();
        private final Headers responseHeaders = new Headers() {
            @Override
            public void set(String key, String value) {
                names.put(key.toLowerCase(Locale.ROOT), key);
                super.set(key, value);
            }

            @Override
            public void add(String key, String value) {
                names.put(key.toLowerCase(Locale.ROOT), key);
                super.add(key, value);
            }
        };
        private final String method;
        private final URI uri;
        private InputStream body;
        private OutputStream out;
        private int status = -1;

        static void serve(Socket socket) {
            try (socket) {
                Exchange ex = new Exchange(socket);
                handle(ex);
                ex.close();
            } catch (Exception e) {
                // the client went away or sent no request
            }
        }

        Exchange(Socket socket) throws IOException {
            this.socket = socket;
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = line(in).split(" ");
            method = request[0];
            uri = URI.create(request[1]);
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                requestHeaders.add(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
            }
            if ("chunked".equalsIgnoreCase(requestHeaders.getFirst("Transfer-Encoding"))) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                    all.write(in.readNBytes(n));
                }
                while (!line(in).isEmpty()) {
                    // trailer fields
                }
                body = new ByteArrayInputStream(all.toByteArray());
            } else {
                String length = requestHeaders.getFirst("Content-Length");
                body = new ByteArrayInputStream(in.readNBytes(length == null ? 0 : Integer.parseInt(length.trim())));
            }
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) throw new IOException("connection closed");
                if (c != '\r') b.write(c);
            }
            return b.toString(StandardCharsets.ISO_8859_1);
        }

        @Override
        public void sendResponseHeaders(int code, long length) throws IOException {
            if (status >= 0) throw new IOException("headers already sent");
            status = code;
            // The status line carries "OK" for every code below 400 and "Error" for the rest,
            // where the JDK's HttpServer writes the standard reason phrase for each code (such as
            // "Not Found" for 404).
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(code < 400 ? " OK" : " Error").append("\r\n");
            for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
                for (String v : e.getValue()) {
                    head.append(names.getOrDefault(e.getKey().toLowerCase(Locale.ROOT), e.getKey())).append(": ").append(v).append("\r\n");
                }
            }
            // The length argument is handled differently from the JDK's HttpServer. Here -1 gives
            // "Content-Length: 0". A length of 0 gives no Content-Length, so the body runs until
            // the socket closes. The JDK instead treats 0 as a chunked body and -1 as no body.
            if (length != 0) head.append("Content-Length: ").append(Math.max(length, 0)).append("\r\n");
            out.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void close() {
            try {
                out.flush();
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override public Headers getRequestHeaders() { return requestHeaders; }
        @Override public Headers getResponseHeaders() { return responseHeaders; }
        @Override public URI getRequestURI() { return uri; }
        @Override public String getRequestMethod() { return method; }
        /**
         * This gives null, where the JDK's HttpServer gives the HttpContext the handler was
         * registered on.
         */
        @Override public HttpContext getHttpContext() { return null; }
        @Override public InputStream getRequestBody() { return body; }
        @Override public OutputStream getResponseBody() { return out; }
        @Override public InetSocketAddress getRemoteAddress() { return (InetSocketAddress) socket.getRemoteSocketAddress(); }
        @Override public int getResponseCode() { return status; }
        @Override public InetSocketAddress getLocalAddress() { return (InetSocketAddress) socket.getLocalSocketAddress(); }
        /**
         * This is "HTTP/1.1" whatever version the request line names, where the JDK's HttpServer
         * reports the protocol the client sent.
         */
        @Override public String getProtocol() { return "HTTP/1.1"; }
        /**
         * This is always null, and setAttribute below drops its value. The JDK's HttpServer keeps
         * attributes so that getAttribute returns what setAttribute stored.
         */
        @Override public Object getAttribute(String name) { return null; }
        @Override public void setAttribute(String name, Object value) { }
        @Override public HttpPrincipal getPrincipal() { return null; }

        @Override
        public void setStreams(InputStream i, OutputStream o) {
            if (i != null) body = i;
            if (o != null) out = o;
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static Map<String, Object> ok(Object data) {
        return Json.map("code", 0, "message", "success", "data", data);
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static void log(String line) {
        System.out.println("[StandInServer] " + line);
    }

    // ---------------------------------------------------------------------------------------
    // caption-server-front/api/v1/

    private static Object front(Req r, String p) throws IOException {
        synchronized (S) {
            if (S.maintenance != null) throw new ApiError(-1004, S.maintenance);
            Matcher n = Pattern.compile("(?:^|&)n=(\\d+)").matcher(Objects.toString(r.header("bpcookie"), ""));
            if (S.forceUpdate && n.find() && Long.parseLong(n.group(1)) < S.latestVersionCode) {
                throw new ApiError(-1003, "请升级到最新版本 " + S.latestVersionName);
            }
            switch (p) {
                case "aliyun/config2":
                    return ok(Json.map("pnvsSecretKey", "standin-pnvs-secret"));
                case "sts/sts-params":
                    return ok(Json.map("acc", false, "stsParams", issueSts(user(r))));
                case "config": {
                    optionalUser(r);
                    Map<String, Object> res = ok(new LinkedHashMap<>(S.config));
                    res.put("serverTime", System.currentTimeMillis());
                    return res;
                }
                case "video-collection/config":
                    user(r);
                    return ok(Json.map("tip", "投稿到官方合集", "enabled", 1));
                case "activity/list":
                    optionalUser(r);
                    return ok(Json.map("activityList", banners(r)));
                case "splash/list":
                    optionalUser(r);
                    return ok(Json.map("splashConfigList", splashes(r)));
                case "template/reco":
                    return ok(templateList(r));
                case "feedback/plus/first-unread-msg": {
                    User u = optionalUser(r);
                    Map<String, Object> msg = u == null ? null : S.unread.remove(u.id);
                    return ok(msg == null ? Json.map() : Json.map("firstUnreadMsg", msg));
                }
                case "feedback":
                    user(r);
                    return ok(Json.map("feedbackId", S.ids.incrementAndGet()));
                case "fonts/fonts-json":
                    return ok(Json.map("fonts", new ArrayList<>()));
                case "invitation/inviter/get-my-code": {
                    String code = "BC" + Long.toString(user(r).id * 7919 + 104729, 36).toUpperCase(Locale.ROOT);
                    return ok(Json.map("invitationCode", code, "invitationQrCodeUrl", r.base + "/static/img/invite-" + code + ".png"));
                }
                case "invitation/invitee/commit-enabled":
                    return ok(Json.map("enabled", user(r).registerTime > System.currentTimeMillis() - 7 * DAY ? 1 : 0));
                case "clip-order/create": {
                    long id = S.ids.incrementAndGet();
                    S.clipOrders.put(id, user(r).id);
                    return ok(Json.map("clipOrderId", id));
                }
                default:
            }
            if (p.startsWith("user/")) return userApi(r, p.substring(5));
            if (p.startsWith("file/") || p.startsWith("oss-file/")) return fileApi(r, p);
            if (p.startsWith("order/")) return orderApi(r, p.substring(6));
            if (p.startsWith("vip/")) return vipApi(r, p.substring(4));
            if (p.startsWith("song/")) return songApi(r, p.substring(5));
            if (p.startsWith("trans/")) return transApi(r, p.substring(6));
            throw new ApiError(404, "unknown api " + p);
        }
    }

    /** The logged-in user; no token gives code 1 (not -1001, which the app treats as an expired session). */
    static User user(Req r) {
        User u = optionalUser(r);
        if (u == null) throw new ApiError(1, "请先登录");
        return u;
    }

    /** Null without a token; -1001 for an unknown or expired token. */
    static User optionalUser(Req r) {
        String token = Objects.toString(r.header("auth-token"), "").trim();
        if (token.isEmpty()) return null;
        long[] s = S.sessions.get(token);
        if (s == null || s[1] < System.currentTimeMillis()) throw new ApiError(-1001, "登录已过期，请重新登录");
        return S.users.get(s[0]);
    }

    static Map<String, Object> issueSts(User u) {
        Sts s = new Sts();
        s.expires = System.currentTimeMillis() + 3600_000;
        s.secret = hex(8) + hex(8);
        s.token = Base64.getEncoder().encodeToString((hex(16) + ":" + u.id).getBytes(StandardCharsets.UTF_8));
        String keyId = "STS.standin" + hex(8);
        S.sts.put(keyId, s);
        return Json.map("accessKeyId", keyId, "accessKeySecret", s.secret, "securityToken", s.token,
                "expiration", s.expires);
    }

    // ----- user/

    private static Object userApi(Req r, String p) {
        switch (p) {
            case "img-code-key": {
                Sms sms = smsState(mobile(r.query.get("mobile")));
                if (sms.sendsToday < 3) return ok("-1");
                String key = UUID.randomUUID().toString().replace("-", "");
                S.captchas.put(key, String.format("%04d", RND.nextInt(10000)));
                return ok(key);
            }
            case "img-code": {
                String digits = S.captchas.get(Objects.toString(r.query.get("key"), ""));
                if (digits == null) throw new ApiError(1, "图形验证码已失效");
                return Media.captcha(digits);
            }
            case "send-sms": {
                Map<String, Object> b = r.json();
                String mobile = mobile(Json.str(b, "mobile"));
                Sms sms = smsState(mobile);
                if (sms.sendsToday >= 3) {
                    String expected = S.captchas.remove(Json.str(b, "imgKey"));
                    if (expected == null || !expected.equals(Json.str(b, "inputImgCode").trim())) {
                        throw new ApiError(1, "图形验证码错误");
                    }
                }
                sms.code = String.format("%06d", RND.nextInt(1000000));
                sms.type = (int) Json.num(b, "type", 0);
                sms.expires = System.currentTimeMillis() + 5 * 60_000;
                sms.sendsToday++;
                log("SMS to " + mobile + " (type " + sms.type + "): verification code " + sms.code);
                return ok(null);
            }
            case "sms-login": {
                Map<String, Object> b = r.json();
                String mobile = mobile(Json.str(b, "mobile"));
                checkSms(mobile, 20, Json.str(b, "smsCode"));
                User u = S.userByMobile(mobile, false);
                boolean isNew = u == null;
                return login(r, isNew ? S.newUser(mobile, "") : u, isNew);
            }
            case "login": {
                Map<String, Object> b = r.json();
                User u = S.userByMobile(Json.str(b, "loginMobile"), false);
                if (u == null || u.password == null || !u.password.equals(Json.str(b, "loginPwd"))) {
                    throw new ApiError(1, "手机号或密码错误");
                }
                return login(r, u, false);
            }
            case "reset-password": {
                Map<String, Object> b = r.json();
                String mobile = mobile(Json.str(b, "loginMobile"));
                User u = S.userByMobile(mobile, false);
                if (u == null) throw new ApiError(1, "该手机号尚未注册");
                if (Json.str(b, "newPwd").isEmpty()) throw new ApiError(1, "密码不能为空");
                checkSms(mobile, 1, Json.str(b, "verifyCode"));
                u.password = Json.str(b, "newPwd");
                return ok(null);
            }
            case "one-key-login": {
                String carrierToken = Json.str(r.json(), "token").trim();
                if (carrierToken.isEmpty()) throw new ApiError(1, "一键登录失败");
                Matcher m = Pattern.compile("1\\d{10}").matcher(carrierToken);
                String mobile = m.find() ? m.group()
                        : "19" + String.format("%09d", (carrierToken.hashCode() & 0x7fffffffL) % 1_000_000_000L);
                User u = S.userByMobile(mobile, false);
                boolean isNew = u == null;
                return login(r, isNew ? S.newUser(mobile, "") : u, isNew);
            }
            case "qq-login": {
                Map<String, Object> b = r.json();
                String openId = Json.str(b, "openId");
                if (openId.isEmpty()) throw new ApiError(1, "QQ 登录失败");
                User u = null;
                for (User x : S.users.values()) if (openId.equals(x.qqOpenId)) u = x;
                boolean isNew = u == null;
                if (isNew) {
                    u = S.newUser(null, Json.str(b, "nickname"));
                    u.qqOpenId = openId;
                }
                return login(r, u, isNew);
            }
            case "wx-login": {
                String code = Json.str(r.json(), "code");
                if (code.isEmpty()) throw new ApiError(1, "微信登录失败");
                User u = null;
                for (User x : S.users.values()) if (code.equals(x.wxCode)) u = x;
                boolean isNew = u == null;
                if (isNew) {
                    u = S.newUser(null, "");
                    u.wxCode = code;
                    u.nickname = "微信用户" + u.id;
                }
                return login(r, u, isNew);
            }
            case "logout":
                user(r);
                S.sessions.remove(r.header("auth-token").trim());
                return ok(null);
            case "cover-install":
                user(r).coverInstalls++;
                return ok(null);
            case "vip-info":
                return ok(vipInfo(user(r)));
            case "free-time": {
                User u = user(r);
                return ok(remaining(u, 0, Json.num(r.json(), "appLocalUsedFreeTime", 0)));
            }
            case "free-song": {
                User u = user(r);
                return ok(remaining(u, 2, Json.num(r.json(), "appLocalUsedFreeSong", 0)));
            }
            case "free-fast-asr":
                return ok(remaining(user(r), 4, 0));
            case "ocr-free-time":
                return ok(remaining(user(r), 3, 0));
            case "multi-free-time":
                return ok(remaining(user(r), 1, 0));
            default:
                throw new ApiError(404, "替身服务器未实现 user/" + p);
        }
    }

    static String mobile(String m) {
        if (m == null || !m.trim().matches("1\\d{10}")) throw new ApiError(1, "手机号格式不正确");
        return m.trim();
    }

    static Sms smsState(String mobile) {
        Sms sms = S.sms.computeIfAbsent(mobile, k -> new Sms());
        if (!today().equals(sms.day)) {
            sms.day = today();
            sms.sendsToday = 0;
        }
        return sms;
    }

    static void checkSms(String mobile, int type, String code) {
        Sms sms = S.sms.get(mobile);
        if (sms == null || sms.code == null || sms.type != type || sms.expires < System.currentTimeMillis()
                || !sms.code.equals(code.trim())) {
            throw new ApiError(1, "验证码错误或已过期");
        }
        sms.code = null;
    }

    static Map<String, Object> login(Req r, User u, boolean isNew) {
        String token = hex(16);
        S.sessions.put(token, new long[]{u.id, System.currentTimeMillis() + 30 * DAY});
        return ok(Json.map("token", token, "userId", u.id, "isNewUser", isNew, "nickname", u.nickname,
                "loginMobile", u.mobile, "wxHeadImageUrl", u.wxCode == null ? "" : r.base + "/static/img/avatar-" + u.id + ".png"));
    }

    static boolean isVip(User u) {
        return u.vipUntil > 0 && System.currentTimeMillis() <= u.vipUntil;
    }

    static Map<String, Object> vipInfo(User u) {
        long now = System.currentTimeMillis();
        int state = u.vipUntil == 0 ? 3 : isVip(u) ? 1 : 2;
        String text = state == 1 ? "会员有效期至 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(u.vipUntil))
                : state == 2 ? "会员已过期" : "开通会员，享更多权益";
        return Json.map("isAppVip", state, "invalidTime", u.vipUntil,
                "validDays", state == 1 ? (int) ((u.vipUntil - now + DAY - 1) / DAY) : 0,
                "appVipText", text, "registerTime", u.registerTime);
    }

    static void extendVip(User u, int days) {
        u.vipUntil = Math.max(System.currentTimeMillis(), u.vipUntil) + days * DAY;
    }

    private static final String[][] QUOTA_KEYS = {{"appMaxFreeTime", "appVipMaxFreeTime"},
            {"appMaxMultiFreeTime", "appVipMaxMultiFreeTime"}, {"appMaxFreeSong", "appVipMaxFreeSong"},
            {"appMaxOcrFreeTime", "appVipMaxOcrFreeTime"}, {"appMaxFastAsr", "appMaxFastAsr"}};

    /** Today's remaining quota: 0 speech s, 1 multi-language s, 2 songs, 3 OCR s, 4 fast ASR tries. */
    static long remaining(User u, int idx, long localUsed) {
        long max = ((Number) S.config.get(QUOTA_KEYS[idx][isVip(u) ? 1 : 0])).longValue();
        return Math.max(0, max - Math.max(S.usage(u)[idx], localUsed));
    }

    static int quotaIndex(Order o) {
        if (o.recoType == 5) return 3;
        if (o.recoType == 2 || o.recoType == 6) return 2;
        return o.lang > 2 ? 1 : 0;
    }

    // ----- file/ and oss-file/

    private static Object fileApi(Req r, String p) throws IOException {
        User u = user(r);
        if (p.equals("file/simple/upload")) {
            Map<String, Part> parts = multipart(r);
            Part file = parts.get("file");
            if (file == null) throw new ApiError(1, "缺少文件");
            String business = parts.containsKey("businessType") ? new String(parts.get("businessType").data, StandardCharsets.UTF_8).trim() : "0";
            String ext = ext(file.filename);
            String key = "simple/" + business + "/" + today() + "/" + UUID.randomUUID() + (ext.isEmpty() ? "" : "." + ext);
            File f = Oss.objectFile(DOCS_BUCKET, key);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), file.data);
            FileRec rec = addFile(u, DOCS_BUCKET, key, r.base + "/" + DOCS_BUCKET + "/" + key, file.filename);
            return ok(Json.map("fileUrl", rec.remotePath, "fileId", rec.id));
        }
        if (p.equals("file/direct-upload2")) {
            Map<String, Object> b = r.json();
            String remote = Json.str(b, "remotePath");
            Matcher m = Pattern.compile("^https?://([^./]+)\\.[^/]*/(.+)$").matcher(remote);
            if (!m.find() || !Oss.objectFile(m.group(1), decode(m.group(2))).isFile()) {
                throw new ApiError(1, "文件不存在，请重新上传");
            }
            FileRec rec = addFile(u, m.group(1), decode(m.group(2)), remote, Json.str(b, "fileName"));
            if (!rec.md5.equalsIgnoreCase(Json.str(b, "md5")) || rec.length != Json.num(b, "length", -1)) {
                S.files.remove(rec.id);
                throw new ApiError(1, "文件校验失败，请重新上传");
            }
            return ok(Json.map("fileId", rec.id));
        }
        if (p.startsWith("file/upload-state/")) {
            FileRec rec = ownFile(u, Long.parseLong(p.substring(18)));
            return ok(Json.map("uploadState", 2, "fileInfo", rec.toMap()));
        }
        if (p.startsWith("file/delete-file/")) {
            FileRec rec = ownFile(u, Long.parseLong(p.substring(17)));
            S.files.remove(rec.id);
            Files.deleteIfExists(rec.file.toPath());
            return ok(null);
        }
        if (p.equals("oss-file/oss-params")) {
            Map<String, Object> b = r.json();
            String ext = Json.str(b, "ext").replaceAll("^\\.", "");
            String key = "app/" + Json.num(b, "fileBusinessType", 0) + "/" + today() + "/" + UUID.randomUUID()
                    + (ext.isEmpty() ? "" : "." + ext);
            S.issuedKeys.put(DOCS_BUCKET + "/" + key, u.id);
            return ok(Json.map("available", true, "stsParams", issueSts(u), "bucketName", DOCS_BUCKET, "objectKey", key));
        }
        if (p.equals("oss-file/verify")) {
            Map<String, Object> b = r.json();
            String bucket = Json.str(b, "bucketName"), key = Json.str(b, "objectKey");
            if (!Objects.equals(S.issuedKeys.get(bucket + "/" + key), u.id) || !Oss.objectFile(bucket, key).isFile()) {
                throw new ApiError(1, "文件不存在，请重新上传");
            }
            FileRec rec = addFile(u, bucket, key, r.base + "/" + bucket + "/" + key, key.substring(key.lastIndexOf('/') + 1));
            return ok(Json.map("ossFileId", rec.id));
        }
        throw new ApiError(404, "替身服务器未实现 " + p);
    }

    /** Records a stored object as the user's file, with its length, MD5 and (for WAV/MP4) duration. */
    static FileRec addFile(User u, String bucket, String key, String remotePath, String fileName) throws IOException {
        FileRec rec = new FileRec();
        rec.id = S.ids.incrementAndGet();
        rec.userId = u.id;
        rec.createTime = System.currentTimeMillis();
        rec.file = Oss.objectFile(bucket, key);
        rec.remotePath = remotePath;
        rec.fileName = fileName;
        rec.ext = ext(fileName.isEmpty() ? key : fileName);
        rec.length = rec.file.length();
        rec.md5 = fileMd5(rec.file);
        long ms = durationMs(rec.file);
        rec.duration = ms < 0 ? null : (ms + 999) / 1000;
        S.files.put(rec.id, rec);
        return rec;
    }

    static long durationMs(File f) throws IOException {
        Media.Wav w = Media.readWav(f);
        return w != null ? w.durationMs() : Media.mp4DurationMs(f);
    }

    static FileRec ownFile(User u, long id) {
        FileRec f = S.files.get(id);
        if (f == null || f.userId != u.id) throw new ApiError(1, "文件不存在");
        return f;
    }

    static String ext(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    // ----- order/

    private static Object orderApi(Req r, String p) throws IOException {
        User u = user(r);
        if (p.startsWith("estimated-time/")) {
            FileRec f = ownFile(u, Long.parseLong(p.substring(15)));
            long sec = f.duration == null ? 60 : f.duration;
            return ok(Json.map("text1", "预计 " + (2 + (sec + 119) / 120) + " 分钟内完成",
                    "text2", "预计 " + Math.max(10, sec / 4) + " 秒内完成"));
        }
        if (p.startsWith("upload-json/")) {
            Order o = ownOrder(u, Long.parseLong(p.substring(12)));
            Part file = multipart(r).get("file");
            if (file == null) throw new ApiError(1, "缺少文件");
            try {
                Json.obj(new String(file.data, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new ApiError(1, "字幕文件格式错误");
            }
            String key = "user/" + o.orderId + ".json";
            File f = Oss.objectFile(DOCS_BUCKET, key);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), file.data);
            o.remoteUserJsonPath = r.base + "/" + DOCS_BUCKET + "/" + key;
            return ok(Json.map("remoteUserJsonPath", o.remoteUserJsonPath));
        }
        if (p.equals("all") || p.equals("paid")) {
            List<Object> list = new ArrayList<>();
            for (Order o : S.orders.values()) {
                if (o.userId == u.id && (p.equals("all") || o.payState == 20 || o.payType == 5)) list.add(o.toMap());
            }
            return ok(Json.map("orders", list));
        }
        if (r.method.equals("DELETE") && p.matches("\\d+")) {
            S.orders.remove(ownOrder(u, Long.parseLong(p)).orderId);
            return ok(null);
        }
        Map<String, Object> b = r.json();
        switch (p) {
            case "create": {
                FileRec f = S.files.get(Json.num(b, "fileId", -1));
                if (f == null || f.userId != u.id) throw new ApiError(-1000, "文件不存在或已失效，请重新上传视频");
                Order o = new Order();
                o.orderId = S.ids.incrementAndGet();
                o.userId = u.id;
                o.fileId = f.id;
                o.base = r.base;
                o.createDate = System.currentTimeMillis();
                o.recoType = (int) Json.num(b, "recoType", 1);
                o.asrType = (int) Json.num(b, "asrType", 1);
                o.lang = (int) Json.num(b, "lang", 1);
                o.langDisplay = (int) Json.num(b, "langDisplay", 0);
                o.wordMaxCnt = (int) Json.num(b, "wordMaxCnt", -1);
                o.clipOrderId = Json.num(b, "clipOrderId", 0);
                o.videoPathInApp = Json.str(b, "videoPathInApp");
                o.videoIdentifer = Json.str(b, "videoIdentifer");
                o.videoMd5 = b.get("videoMd5");
                o.fileName = f.fileName;
                o.videoFileName = new File(o.videoPathInApp).getName();
                o.durationMs = durationMs(f.file);
                if (o.durationMs < 0) {
                    try {
                        o.durationMs = Json.num(Json.obj(Json.str(b, "videoMeta")), "duration", 0);
                    } catch (RuntimeException e) {
                        o.durationMs = 0;
                    }
                }
                o.duration = (o.durationMs + 999) / 1000;
                o.payState = o.recoType == 3 ? 0 : 10;
                S.orders.put(o.orderId, o);
                if (o.recoType == 3) {
                    startRecognition(o);
                }
                return ok(Json.map("order", o.toMap()));
            }
            case "update": {
                Order o = ownOrder(u, Json.num(b, "orderId", -1));
                if (b.containsKey("wordMaxCnt")) o.wordMaxCnt = (int) Json.num(b, "wordMaxCnt", o.wordMaxCnt);
                if (b.containsKey("langDisplay")) o.langDisplay = (int) Json.num(b, "langDisplay", o.langDisplay);
                if (b.containsKey("lang")) o.lang = (int) Json.num(b, "lang", o.lang);
                return ok(Json.map("order", o.toMap()));
            }
            case "detail":
                return ok(Json.map("order", ownOrder(u, Json.num(b, "orderId", -1)).toMap()));
            case "details-by-ids": {
                List<Object> list = new ArrayList<>();
                Object ids = b.get("ids");
                if (ids instanceof List) {
                    for (Object id : (List<?>) ids) {
                        Order o = S.orders.get(((Number) id).longValue());
                        if (o != null && o.userId == u.id) list.add(o.toMap());
                    }
                }
                return ok(Json.map("orders", list));
            }
            case "price":
                ownFile(u, Json.num(b, "fileId", -1));
                return ok(Json.map("unitPrice", S.config.get("unitPrice"), "multiUnitPrice", S.config.get("multiUnitPrice")));
            case "app-pay": {
                Order o = ownOrder(u, Json.num(b, "orderId", -1));
                if (o.orderState != 0) throw new ApiError(1, "订单已支付");
                int payType = (int) Json.num(b, "payType", 0);
                if (payType != 1 && payType != 2 && payType != 8 && payType != 9) throw new ApiError(1, "不支持的支付方式");
                int idx = quotaIndex(o);
                long free = payType >= 8 ? remaining(u, idx, 0) : 0;
                o.unitPrice = ((Number) S.config.get(o.recoType == 5 ? "appOcrUnitprice" : idx == 1 ? "multiUnitPrice" : "unitPrice")).intValue();
                o.totalPrice = (int) ((Math.max(0, o.duration - free) / 60 + 1) * o.unitPrice);
                o.pendingPayType = payType;
                o.payState = 10;
                return ok(payInfo(o.orderId, payType, o.totalPrice, "字幕识别"));
            }
            case "pay-state":
                return ok(Json.map("payState", ownOrder(u, Json.num(b, "orderId", -1)).payState));
            case "free-pay": {
                Order o = ownOrder(u, Json.num(b, "orderId", -1));
                if (o.orderState != 0) throw new ApiError(1, "订单已提交");
                if (b.containsKey("recoType")) o.recoType = (int) Json.num(b, "recoType", o.recoType);
                if (b.containsKey("lang")) o.lang = (int) Json.num(b, "lang", o.lang);
                int idx = quotaIndex(o);
                long need = idx == 2 ? 1 : o.duration;
                if (remaining(u, idx, 0) < need) throw new ApiError(1, "今日免费额度不足，开通会员可获得更多免费额度");
                S.usage(u)[idx] += need;
                if (o.recoType == 1 && o.asrType == 2 && o.duration > ((Number) S.config.get("asrBackgroundMinDuration")).longValue()) {
                    S.usage(u)[4]++;
                }
                o.payType = 5;
                o.payState = 20;
                startRecognition(o);
                return ok(Json.map("order", o.toMap()));
            }
            case "lyric-to-voice": {
                Order o = ownOrder(u, Json.num(b, "orderId", -1));
                if (remaining(u, 0, 0) < o.duration) throw new ApiError(1, "今日免费识别时长不足");
                S.usage(u)[0] += o.duration;
                o.recoType = 1;
                o.wordMaxCnt = (int) Json.num(b, "wordMaxCnt", o.wordMaxCnt);
                o.payType = 5;
                o.payState = 20;
                o.orderState = 0;
                startRecognition(o);
                return ok(Json.map("order", o.toMap()));
            }
            default:
                throw new ApiError(404, "替身服务器未实现 order/" + p);
        }
    }

    static Order ownOrder(User u, long id) {
        Order o = S.orders.get(id);
        if (o == null || o.userId != u.id) throw new ApiError(1, "订单不存在");
        return o;
    }

    /** WeChat pay parameters (an object) for pay types 1/8, an Alipay order string for 2/9; signed with the server's key. */
    static Object payInfo(long orderId, int payType, int totalFen, String subject) {
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        if (payType == 1 || payType == 8) {
            Map<String, Object> m = new TreeMap<>();
            m.put("appid", "wxstandin00000001");
            m.put("noncestr", hex(16));
            m.put("package", "Sign=WXPay");
            m.put("partnerid", "1900000109");
            m.put("prepayid", "wx" + ts + orderId);
            m.put("timestamp", ts);
            StringBuilder s = new StringBuilder();
            for (Map.Entry<String, Object> e : m.entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('&');
            String sign = md5Hex(s.append("key=standin-pay-key").toString().getBytes(StandardCharsets.UTF_8)).toUpperCase(Locale.ROOT);
            return Json.map("appId", m.get("appid"), "partnerId", m.get("partnerid"), "prepayId", m.get("prepayid"),
                    "packageValue", m.get("package"), "nonceStr", m.get("noncestr"), "timeStamp", ts, "sign", sign);
        }
        String biz = Json.write(Json.map("out_trade_no", String.valueOf(orderId), "total_amount",
                String.format(Locale.ROOT, "%.2f", totalFen / 100.0), "subject", subject, "product_code", "QUICK_MSECURITY_PAY"));
        String order = "app_id=2021000000000000&biz_content=" + biz + "&charset=utf-8&method=alipay.trade.app.pay&timestamp=" + ts + "&version=1.0";
        return order + "&sign=" + Base64.getEncoder().encodeToString(md5(order + "standin-pay-key"));
    }

    /**
     * Marks the order paid and computes its caption JSON at remoteAsrJsonPath (song orders of type 2
     * have none; an empty order of type 3, made for editing directly, gets one without captions).
     */
    static void startRecognition(Order o) throws IOException {
        o.orderState = 1;
        if (o.recoType == 2) return;
        FileRec f = S.files.get(o.fileId);
        File file = f == null ? null : f.file;
        List<Object> results = new ArrayList<>();
        Map<String, Object> song = o.recoType == 6 && f != null ? matchSong(o, f) : null;
        if (o.recoType == 5) {
            long total = o.durationMs > 0 ? o.durationMs : o.duration * 1000;
            for (long t = 0; t < total; t += 3000) {
                results.add(Media.caption(results.size() + 1, t, Math.min(t + 3000, total), "文字" + (results.size() + 1)));
            }
        } else if (song != null) {
            results.addAll(lyricCaptions(song));
        } else if (o.recoType != 3 && file != null && file.isFile()) {
            Media.Wav w = Media.readWav(file);
            if (w != null) {
                for (long[] st : Media.voicedStretches(w)) {
                    results.add(Media.caption(results.size() + 1, st[0], st[1], "语音" + (results.size() + 1)));
                }
            }
        }
        String key = "asr/" + o.orderId + ".json";
        File out = Oss.objectFile(DOCS_BUCKET, key);
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), Json.write(Json.map("version", 3, "lang", o.lang, "dstLang", 0, "results", results))
                .getBytes(StandardCharsets.UTF_8));
        o.remoteAsrJsonPath = o.base + "/" + DOCS_BUCKET + "/" + key;
        o.orderState = 2;
    }

    // ----- vip/

    private static Object vipApi(Req r, String p) {
        User u = user(r);
        switch (p) {
            case "products":
                return ok(products(r));
            case "promotion-text":
                return ok(Json.map("promotionText1", products(r).get(0).get("promotionText1")));
            case "buy": {
                Map<String, Object> b = r.json();
                Map<String, Object> product = null;
                for (Map<String, Object> x : products(r)) if (Json.num(x, "id", -1) == Json.num(b, "appVipId", -2)) product = x;
                if (product == null) throw new ApiError(1, "会员商品不存在");
                int payType = (int) Json.num(b, "payType", 0);
                if (payType != 1 && payType != 2) throw new ApiError(1, "不支持的支付方式");
                VipOrder v = new VipOrder();
                v.orderId = S.ids.incrementAndGet();
                v.userId = u.id;
                v.payType = payType;
                v.product = product;
                S.vipOrders.put(v.orderId, v);
                return ok(Json.map("orderId", v.orderId,
                        "payInfo", payInfo(v.orderId, payType, ((Number) product.get("discountPrice")).intValue(), Json.str(product, "name"))));
            }
            case "pay-status": {
                VipOrder v = S.vipOrders.get(Json.num(r.json(), "orderId", -1));
                if (v == null || v.userId != u.id) throw new ApiError(1, "订单不存在");
                return ok(Json.map("payState", v.payState));
            }
            case "redeem": {
                Integer days = S.redeemCodes.remove(Json.str(r.json(), "redeemCode").trim());
                if (days == null) return ok(Json.map("state", 0, "tips", "兑换码无效或已被使用"));
                extendVip(u, days);
                return ok(Json.map("state", 1, "tips", "兑换成功，会员增加 " + days + " 天"));
            }
            default:
                throw new ApiError(404, "替身服务器未实现 vip/" + p);
        }
    }

    static List<Map<String, Object>> products(Req r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> x : S.products) {
            Map<String, Object> m = new LinkedHashMap<>(x);
            long saleDays = Json.num(x, "saleDays", 0);
            m.remove("saleDays");
            m.put("endTime", saleDays > 0 ? S.startedAt + saleDays * DAY : 0);
            m.put("imageUrl", saleDays > 0 ? r.base + "/static/img/banner-vip-" + x.get("id") + ".png" : "");
            list.add(m);
        }
        return list;
    }

    // ----- song/

    @SuppressWarnings("unchecked")
    private static Object songApi(Req r, String p) throws IOException {
        User u = user(r);
        if (p.startsWith("reco/")) {
            Order o = ownOrder(u, Long.parseLong(p.substring(5)));
            FileRec f = S.files.get(o.fileId);
            Map<String, Object> song = f == null ? null : matchSong(o, f);
            List<Object> songs = new ArrayList<>();
            List<Object> artistNames = new ArrayList<>();
            if (song != null) {
                songs.add(songJson(song, new String[0]));
                artistNames.addAll((List<?>) song.get("artists"));
            }
            return ok(Json.map("songs", songs, "acrInfo", Json.map("songName", song == null ? "" : song.get("name"), "artistNames", artistNames)));
        }
        Map<String, Object> b = r.json();
        switch (p) {
            case "search": {
                String[] words = Json.str(b, "keywords").trim().split("\\s+");
                List<Object[]> hits = new ArrayList<>();
                for (Map<String, Object> s : S.songs) {
                    int score = 0;
                    for (String w : words) if (!w.isEmpty() && songText(s).toLowerCase(Locale.ROOT).contains(w.toLowerCase(Locale.ROOT))) score++;
                    if (score > 0) hits.add(new Object[]{score, s});
                }
                hits.sort(Comparator.comparingInt(h -> -(Integer) h[0]));
                List<Object> songs = new ArrayList<>();
                for (Object[] h : hits) songs.add(songJson((Map<String, Object>) h[1], words));
                return ok(Json.map("songs", songs));
            }
            case "advanced-search": {
                String name = Json.str(b, "songName").trim(), artist = Json.str(b, "artistName").trim();
                String album = Json.str(b, "album").trim(), lyric = Json.str(b, "lyric").trim();
                List<Object> songs = new ArrayList<>();
                for (Map<String, Object> s : S.songs) {
                    if (has(Json.str(s, "name"), name) && has(artists(s), artist) && has(Json.str(s, "album"), album)
                            && has(lyricText(s), lyric)) {
                        songs.add(songJson(s, new String[]{name, artist, album, lyric}));
                    }
                }
                return ok(songs);
            }
            case "lyric": {
                Order o = ownOrder(u, Json.num(b, "orderId", -1));
                Map<String, Object> song = songById(Json.str(b, "songId"));
                if (song == null) throw new ApiError(1, "歌曲不存在");
                String json = Json.write(Json.map("results", lyricCaptions(song)));
                try {
                    Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
                    c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(
                            new DESKeySpec(("ExampleApp-" + u.id + "-" + o.orderId).getBytes(StandardCharsets.UTF_8))));
                    return ok(Json.map("lyric", Base64.getEncoder().encodeToString(c.doFinal(json.getBytes(StandardCharsets.UTF_8)))));
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            default:
                throw new ApiError(404, "替身服务器未实现 song/" + p);
        }
    }

    static boolean has(String text, String query) {
        return query.isEmpty() || text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    @SuppressWarnings("unchecked")
    static String artists(Map<String, Object> s) {
        return String.join("/", (List<String>) (List<?>) s.get("artists"));
    }

    @SuppressWarnings("unchecked")
    static String lyricText(Map<String, Object> s) {
        StringBuilder b = new StringBuilder();
        for (Object l : (List<?>) s.get("lines")) b.append(((Map<String, Object>) l).get("s")).append('\n');
        return b.toString();
    }

    static String songText(Map<String, Object> s) {
        return Json.str(s, "name") + "\n" + artists(s) + "\n" + Json.str(s, "album") + "\n" + lyricText(s);
    }

    static Map<String, Object> songById(String id) {
        for (Map<String, Object> s : S.songs) if (Json.str(s, "id").equals(id)) return s;
        return null;
    }

    /** A song whose name occurs in the order's or file's names, else one whose length is within 1.5 s of the audio. */
    static Map<String, Object> matchSong(Order o, FileRec f) throws IOException {
        String names = (o.videoPathInApp + "\n" + o.fileName + "\n" + f.fileName).toLowerCase(Locale.ROOT);
        for (Map<String, Object> s : S.songs) if (names.contains(Json.str(s, "name").toLowerCase(Locale.ROOT))) return s;
        long ms = durationMs(f.file);
        for (Map<String, Object> s : S.songs) if (ms > 0 && Math.abs(Json.num(s, "duration", 0) - ms) <= 1500) return s;
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> lyricCaptions(Map<String, Object> song) {
        List<Object> lines = (List<Object>) song.get("lines");
        List<Object> out = new ArrayList<>();
        for (int k = 0; k < lines.size(); k++) {
            Map<String, Object> l = (Map<String, Object>) lines.get(k);
            long bt = Json.num(l, "t", 0);
            long et = k + 1 < lines.size() ? Json.num((Map<String, Object>) lines.get(k + 1), "t", 0) : Json.num(song, "duration", bt + 3000);
            out.add(Media.caption(k + 1, bt, et, Json.str(l, "s")));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> songJson(Map<String, Object> s, String[] words) {
        List<Object> artists = new ArrayList<>();
        for (Object a : (List<?>) s.get("artists")) artists.add(Json.map("name", a));
        String firstLyricHit = "";
        for (Object l : (List<?>) s.get("lines")) {
            String line = Json.str((Map<String, Object>) l, "s");
            if (firstLyricHit.isEmpty() && !highlight(line, words).equals(escape(line))) firstLyricHit = highlight(line, words);
        }
        return Json.map("id", s.get("id"), "name", s.get("name"), "artists", artists, "album", Json.map("name", s.get("album")),
                "duration", s.get("duration"), "highlightSongName", highlight(Json.str(s, "name"), words),
                "highlightArtistName", highlight(artists(s), words), "highlightAlbumName", highlight(Json.str(s, "album"), words),
                "highlightLyric", firstLyricHit, "lyric", lyricText(s).trim());
    }

    /** HTML-escaped text with each occurrence of any word wrapped in a red font tag. */
    static String highlight(String text, String[] words) {
        boolean[] hit = new boolean[text.length()];
        String lower = text.toLowerCase(Locale.ROOT);
        for (String w : words) {
            if (w == null || w.isEmpty()) continue;
            String lw = w.toLowerCase(Locale.ROOT);
            for (int at = lower.indexOf(lw); at >= 0; at = lower.indexOf(lw, at + 1)) {
                for (int k = at; k < at + lw.length(); k++) hit[k] = true;
            }
        }
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < text.length(); k++) {
            if (hit[k] && (k == 0 || !hit[k - 1])) b.append("<font color=\"#FF5A5A\">");
            b.append(escape(String.valueOf(text.charAt(k))));
            if (hit[k] && (k + 1 == text.length() || !hit[k + 1])) b.append("</font>");
        }
        return b.toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ----- trans/

    private static Object transApi(Req r, String p) {
        User u = user(r);
        Map<String, Object> b = r.json();
        if (p.equals("send")) {
            Trans t = new Trans();
            t.userId = u.id;
            t.dstLang = (int) Json.num(b, "dstLang", 0);
            if (t.dstLang > 2 && t.dstLang != 999 && !isVip(u)) throw new ApiError(1, "该语言翻译需要开通会员");
            Object srcs = b.get("srcs");
            if (srcs instanceof List) for (Object s : (List<?>) srcs) t.srcs.add(String.valueOf(s));
            else if (srcs != null) t.srcs.add(String.valueOf(srcs));
            t.readyAt = System.currentTimeMillis() + 500;
            String key = hex(12);
            S.trans.put(key, t);
            return ok(Json.map("transKey", key));
        }
        if (p.equals("query")) {
            Trans t = S.trans.get(Json.str(b, "transKey"));
            if (t == null || t.userId != u.id) throw new ApiError(1, "翻译任务不存在");
            if (System.currentTimeMillis() < t.readyAt) return ok(Json.map("state", 0, "dsts", new ArrayList<>()));
            String tag = t.dstLang == 1 ? "zh" : t.dstLang == 2 ? "en" : t.dstLang == 999 ? "zh-TW" : "lang" + t.dstLang;
            List<Object> dsts = new ArrayList<>();
            for (String s : t.srcs) dsts.add("[" + tag + "] " + s);
            return ok(Json.map("state", 1, "dsts", dsts));
        }
        throw new ApiError(404, "替身服务器未实现 trans/" + p);
    }

    // ---------------------------------------------------------------------------------------
    // audio-transcription-server-admin/api/ and caption-server-admin/api/v1/

    private static Object audioAdmin(Req r, String p) {
        if (!p.equals("app/check-app-update") && !p.equals("app/check-userId-update")) throw new ApiError(404, "unknown api " + p);
        Map<String, Part> form = multipart(r);
        long version = form.containsKey("versionCode") ? Long.parseLong(new String(form.get("versionCode").data, StandardCharsets.UTF_8).trim()) : 0;
        synchronized (S) {
            boolean need = version < S.latestVersionCode;
            return ok(Json.map("isNeedUpdate", need ? 1 : 0, "isForceUpdate", need && S.forceUpdate ? 1 : 0,
                    "versionCode", S.latestVersionCode, "versionName", S.latestVersionName, "updateContent", S.updateContent,
                    "downloadUrl", need ? r.base + "/download/app-" + S.latestVersionCode + ".html" : ""));
        }
    }

    private static Object captionAdmin(String p) {
        if (!p.equals("admin/app/check-server-maintaining-new")) throw new ApiError(404, "unknown api " + p);
        synchronized (S) {
            if (S.maintenance != null) throw new ApiError(-1004, S.maintenance);
            return ok("");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Lists from the data files, images and template packages, web pages

    static List<Object> banners(Req r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> b : S.banners) {
            list.add(Json.map("id", b.get("id"), "name", b.get("name"), "imageUrl", r.base + "/static/img/banner-" + b.get("id") + ".png",
                    "h5Url", r.base + "/" + b.get("h5Path")));
        }
        return list;
    }

    static List<Object> splashes(Req r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> s : S.splashes) {
            Map<String, Object> m = new LinkedHashMap<>(s);
            String name = "splash-" + s.get("id");
            m.put("imageUrl", r.base + "/static/img/" + name + ".png");
            m.put("imageMd5", md5Hex(image(name)));
            m.put("jumpPageUrl", s.get("jumpPath") == null ? "" : r.base + "/" + s.get("jumpPath"));
            m.remove("jumpPath");
            list.add(m);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> templateList(Req r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> t : S.templates) {
            List<Object> icons = new ArrayList<>();
            for (Object item : (List<?>) t.get("items")) icons.add(r.base + "/static/img/tpl-" + ((Map<String, Object>) item).get("id") + ".png");
            list.add(Json.map("id", t.get("id"), "url", r.base + "/static/template/" + t.get("id") + ".bpcts",
                    "numColumns", t.get("numColumns"), "bpctIconUrls", icons, "iconUrl", r.base + "/static/img/tpl-" + t.get("id") + ".png"));
        }
        return Json.map("bpctsList", list, "time", S.startedAt);
    }

    /** A .bpcts package: a zip of <id>/icon.png, <id>/config.json and one <itemId>.bpct zip per template item. */
    @SuppressWarnings("unchecked")
    static byte[] templatePackage(Map<String, Object> t) {
        String id = Json.str(t, "id");
        List<Object> entries = new ArrayList<>();
        List<Object> itemIds = new ArrayList<>();
        for (Object o : (List<?>) t.get("items")) {
            Map<String, Object> item = (Map<String, Object>) o;
            String itemId = Json.str(item, "id");
            itemIds.add(itemId);
            Map<String, Object> config = Json.map("id", item.get("id"), "name", item.get("name"));
            config.putAll((Map<String, Object>) item.get("config"));
            entries.add(id + "/" + itemId + ".bpct");
            entries.add(Media.zip(itemId + "/icon.png", image("tpl-" + itemId),
                    itemId + "/config.json", Json.write(config).getBytes(StandardCharsets.UTF_8)));
        }
        Map<String, Object> config = Json.map("id", id, "name", t.get("name"), "description", t.get("description"),
                "createTime", S.startedAt, "modifiedTime", S.startedAt, "numColumns", t.get("numColumns"), "bpctIds", itemIds);
        entries.add(0, id + "/icon.png");
        entries.add(1, image("tpl-" + id));
        entries.add(2, id + "/config.json");
        entries.add(3, Json.write(config).getBytes(StandardCharsets.UTF_8));
        return Media.zip(entries.toArray());
    }

    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    static byte[] image(String name) {
        return IMAGES.computeIfAbsent(name, n -> n.startsWith("banner-") ? Media.png(n, 690, 260)
                : n.startsWith("splash-") ? Media.png(n, 540, 960) : n.startsWith("invite-") ? Media.png(n, 240, 240) : Media.png(n, 128, 128));
    }

    private static void serveStatic(Req r) throws IOException {
        Matcher img = Pattern.compile("^/static/img/([\\w.-]+)\\.png$").matcher(r.path);
        if (img.find()) {
            send(r.ex, 200, "image/png", image(img.group(1)));
            return;
        }
        Matcher tpl = Pattern.compile("^/static/template/(\\w+)\\.bpcts$").matcher(r.path);
        if (tpl.find()) {
            synchronized (S) {
                for (Map<String, Object> t : S.templates) {
                    if (Json.str(t, "id").equals(tpl.group(1))) {
                        send(r.ex, 200, "application/zip", templatePackage(t));
                        return;
                    }
                }
            }
        }
        send(r.ex, 404, "text/plain;charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void webPage(Req r) throws IOException {
        String title = escape(r.path.substring(r.path.lastIndexOf('/') + 1));
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>Stand-in page for " + escape(r.path) + "</p></body></html>";
        send(r.ex, 200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /** Reads a data file: from -Dstandin.data (default stubs/server/) or next to this class on the class path. */
    static Object data(String name) {
        try {
            File f = new File(System.getProperty("standin.data", "stubs/server"), name);
            if (f.isFile()) return Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
                if (in == null) throw new IOException("data file " + name + " not found (set -Dstandin.data=<dir>)");
                return Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        return (List<Map<String, Object>>) o;
    }

    static Map<String, Part> multipart(Req r) {
        Map<String, Part> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(Objects.toString(r.header("Content-Type"), ""));
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.body;
        int at = indexOf(b, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2;
            int next = indexOf(b, delim, start);
            if (next < 0 || start > b.length) break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
                Part p = new Part();
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                p.name = name.find() ? name.group(1) : "";
                p.filename = file.find() ? decode(file.group(1)) : null;
                p.data = java.util.Arrays.copyOfRange(b, headEnd + 4, next - 2);
                parts.put(p.name, p);
            }
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String fileMd5(File f) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder s = new StringBuilder();
            for (byte x : md.digest()) s.append(String.format("%02x", x));
            return s.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    // ---------------------------------------------------------------------------------------
    // Object store: what the Aliyun OSS Android SDK sends with path-style URLs /<bucket>/<key>

    static final class Oss {
        private Oss() {
        }

        static File objectFile(String bucket, String key) {
            if (key.contains("..") || bucket.contains("..")) throw new ApiError(1, "bad key");
            return new File(new File(ossRoot, bucket), key);
        }

        static void handle(Req r, String bucket, String key) throws IOException {
            HttpExchange ex = r.ex;
            ex.getResponseHeaders().set("x-oss-request-id", hex(12).toUpperCase(Locale.ROOT));
            if (key.isEmpty() || key.contains("..")) {
                error(ex, 400, "InvalidObjectName", "The object name is invalid.");
                return;
            }
            File obj = objectFile(bucket, key);
            String uploadId = r.query.get("uploadId");
            // The whole object always comes back with status 200. A Range header is not honoured,
            // unlike Aliyun OSS, which answers a Range request with 206 and only the requested
            // bytes.
            if (r.method.equals("GET") || r.method.equals("HEAD")) {
                if (uploadId != null) {
                    listParts(r, bucket, key, uploadId);
                } else if (!obj.isFile()) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                } else {
                    ex.getResponseHeaders().set("Content-Type", contentType(key));
                    ex.getResponseHeaders().set("ETag", etag(obj));
                    boolean head = r.method.equals("HEAD");
                    // For HEAD, the length passed here is -1, which this server's Exchange writes
                    // as "Content-Length: 0". Aliyun OSS instead reports the object's real size in
                    // Content-Length on a HEAD request.
                    ex.sendResponseHeaders(200, head ? -1 : obj.length() == 0 ? -1 : obj.length());
                    if (!head) {
                        try (OutputStream out = ex.getResponseBody()) {
                            Files.copy(obj.toPath(), out);
                        }
                    }
                    ex.close();
                }
                return;
            }
            Sts sts = authorize(r);
            if (sts == null) {
                ex.getRequestBody().readAllBytes();
                error(ex, 403, "AccessDenied", "Invalid or expired STS credentials.");
                return;
            }
            if (r.method.equals("POST") && r.query.containsKey("uploads")) {
                ex.getRequestBody().readAllBytes();
                // The upload id is not tied to a bucket or key. Completing it under any other key
                // on this server still writes that key. In Aliyun OSS an upload id belongs to the
                // object it was started for.
                Upload u = new Upload();
                u.dir = new File(ossRoot, ".uploads/" + hex(16));
                u.dir.mkdirs();
                String id = u.dir.getName().toUpperCase(Locale.ROOT);
                S.uploads.put(id, u);
                xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + escape(bucket) + "</Bucket><Key>" + escape(key)
                        + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
            } else if (r.method.equals("PUT") && uploadId != null) {
                Upload u = S.uploads.get(uploadId);
                if (u == null) {
                    ex.getRequestBody().readAllBytes();
                    error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
                    return;
                }
                int part = Integer.parseInt(r.query.getOrDefault("partNumber", "0"));
                File partFile = new File(u.dir, String.valueOf(part));
                byte[] digest = store(ex.getRequestBody(), partFile);
                if (!md5Matches(r, digest)) {
                    error(ex, 400, "InvalidDigest", "The Content-MD5 you specified did not match what we received.");
                    return;
                }
                String tag = "\"" + toHex(digest).toUpperCase(Locale.ROOT) + "\"";
                u.etags.put(part, tag);
                ex.getResponseHeaders().set("ETag", tag);
                send(ex, 200, null, new byte[0]);
            } else if (r.method.equals("POST") && uploadId != null) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Upload u = S.uploads.get(uploadId);
                if (u == null) {
                    error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
                    return;
                }
                Matcher m = Pattern.compile("<Part>\\s*(.*?)\\s*</Part>", Pattern.DOTALL).matcher(body);
                obj.getParentFile().mkdirs();
                MessageDigest all = md();
                int count = 0;
                try (OutputStream out = Files.newOutputStream(obj.toPath())) {
                    // Parts are joined in the order the request lists them, with no check that
                    // part numbers rise or that parts meet a minimum size. Aliyun OSS rejects a
                    // completion whose part list is not in ascending order.
                    while (m.find()) {
                        Matcher num = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(m.group(1));
                        Matcher tag = Pattern.compile("<ETag>(.*?)</ETag>").matcher(m.group(1));
                        int n = num.find() ? Integer.parseInt(num.group(1)) : -1;
                        String stored = u.etags.get(n);
                        if (stored == null || !tag.find() || !stored.replace("\"", "").equalsIgnoreCase(tag.group(1).replace("&quot;", "").replace("\"", ""))) {
                            out.close();
                            obj.delete();
                            error(ex, 400, "InvalidPart", "One or more of the specified parts could not be found.");
                            return;
                        }
                        Files.copy(new File(u.dir, String.valueOf(n)).toPath(), out);
                        all.update(fromHex(stored.replace("\"", "")));
                        count++;
                    }
                }
                S.uploads.remove(uploadId);
                deleteTree(u.dir);
                String tag = "\"" + toHex(all.digest()).toUpperCase(Locale.ROOT) + "-" + count + "\"";
                xml(ex, 200, "<CompleteMultipartUploadResult><Location>" + escape(r.base + "/" + bucket + "/" + key)
                        + "</Location><Bucket>" + escape(bucket) + "</Bucket><Key>" + escape(key) + "</Key><ETag>"
                        + escape(tag) + "</ETag></CompleteMultipartUploadResult>");
            } else if (r.method.equals("DELETE") && uploadId != null) {
                Upload u = S.uploads.remove(uploadId);
                if (u != null) deleteTree(u.dir);
                send(ex, 204, null, new byte[0]);
            } else if (r.method.equals("PUT")) {
                File tmp = new File(ossRoot, ".uploads/put-" + hex(8));
                byte[] digest = store(ex.getRequestBody(), tmp);
                if (!md5Matches(r, digest)) {
                    tmp.delete();
                    error(ex, 400, "InvalidDigest", "The Content-MD5 you specified did not match what we received.");
                    return;
                }
                obj.getParentFile().mkdirs();
                // The uploaded Content-Type is not stored. A later GET derives it from the key's
                // extension in contentType, while Aliyun OSS returns the Content-Type that was
                // given at upload.
                Files.move(tmp.toPath(), obj.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                ex.getResponseHeaders().set("ETag", "\"" + toHex(digest).toUpperCase(Locale.ROOT) + "\"");
                send(ex, 200, null, new byte[0]);
            } else if (r.method.equals("DELETE")) {
                Files.deleteIfExists(obj.toPath());
                send(ex, 204, null, new byte[0]);
            } else {
                ex.getRequestBody().readAllBytes();
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
            log(r.method + " " + r.path + (uploadId != null ? "?uploadId=" + uploadId : ""));
        }

        /** Accepts "Authorization: OSS <accessKeyId>:<signature>" for an unexpired key issued with its security token. */
        static Sts authorize(Req r) {
            // Only the access key id before the colon is read, and the signature after it is never
            // checked. Aliyun OSS verifies that signature against the request and the key's secret
            // and rejects a mismatch.
            Matcher m = Pattern.compile("^OSS ([^:]+):").matcher(Objects.toString(r.header("Authorization"), ""));
            if (!m.find()) return null;
            Sts s = S.sts.get(m.group(1));
            if (s == null || s.expires < System.currentTimeMillis() || !s.token.equals(r.header("x-oss-security-token"))) return null;
            return s;
        }

        static void listParts(Req r, String bucket, String key, String uploadId) throws IOException {
            Upload u = S.uploads.get(uploadId);
            if (u == null) {
                error(r.ex, 404, "NoSuchUpload", "The specified upload does not exist.");
                return;
            }
            StringBuilder parts = new StringBuilder();
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            for (Map.Entry<Integer, String> e : u.etags.entrySet()) {
                File f = new File(u.dir, String.valueOf(e.getKey()));
                parts.append("<Part><PartNumber>").append(e.getKey()).append("</PartNumber><LastModified>")
                        .append(iso.format(new Date(f.lastModified()))).append("</LastModified><ETag>").append(escape(e.getValue()))
                        .append("</ETag><Size>").append(f.length()).append("</Size></Part>");
            }
            // MaxParts is always 1000 and IsTruncated is always false. Every recorded part is
            // listed, and any max-parts or part-number-marker query parameter is ignored, where
            // Aliyun OSS pages the list by them.
            xml(r.ex, 200, "<ListPartsResult><Bucket>" + escape(bucket) + "</Bucket><Key>" + escape(key) + "</Key><UploadId>"
                    + uploadId + "</UploadId><PartNumberMarker>0</PartNumberMarker><NextPartNumberMarker>"
                    + (u.etags.isEmpty() ? 0 : u.etags.lastKey()) + "</NextPartNumberMarker><MaxParts>1000</MaxParts>"
                    + "<IsTruncated>false</IsTruncated>" + parts + "</ListPartsResult>");
        }

        static byte[] store(InputStream in, File f) throws IOException {
            f.getParentFile().mkdirs();
            MessageDigest md = md();
            try (OutputStream out = Files.newOutputStream(f.toPath())) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            }
            return md.digest();
        }

        static boolean md5Matches(Req r, byte[] digest) {
            String given = r.header("Content-MD5");
            return given == null || given.trim().equals(Base64.getEncoder().encodeToString(digest));
        }

        static String etag(File f) throws IOException {
            return "\"" + fileMd5(f).toUpperCase(Locale.ROOT) + "\"";
        }

        static String contentType(String key) {
            switch (ext(key)) {
                case "json": return "application/json;charset=utf-8";
                case "png": return "image/png";
                case "jpg": case "jpeg": return "image/jpeg";
                case "wav": return "audio/wav";
                case "mp4": return "video/mp4";
                default: return "application/octet-stream";
            }
        }

        static void xml(HttpExchange ex, int status, String body) throws IOException {
            send(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
        }

        static void error(HttpExchange ex, int status, String code, String message) throws IOException {
            xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + escape(message) + "</Message><RequestId>"
                    + ex.getResponseHeaders().getFirst("x-oss-request-id") + "</RequestId><HostId>127.0.0.1</HostId></Error>");
        }

        static MessageDigest md() {
            try {
                return MessageDigest.getInstance("MD5");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        static String toHex(byte[] b) {
            StringBuilder s = new StringBuilder();
            for (byte x : b) s.append(String.format("%02x", x));
            return s.toString();
        }

        static byte[] fromHex(String h) {
            byte[] b = new byte[h.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
            return b;
        }
    }
}
