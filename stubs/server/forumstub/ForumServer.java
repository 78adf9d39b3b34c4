// Stand-in forum API server for tests and runs, not the real forum: a JDK HttpServer and HttpsServer on 127.0.0.1 that
// route by path, behind a proxy on stub.port (plain requests pass on, CONNECT is tunnelled to the HttpsServer),
// seeded from stubs/server/forum-data.json; changes (posts, replies, follows, uploads) last while it runs.
package forumstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ForumServer implements HttpHandler {

    private static final String DATA_FILE = "stubs/server/forum-data.json";
    private static final String HOST = "http://bbs.forum.example";
    private static final String API = "/zsbbsapi/v2/";
    private static final String ATTA = "/data/attachment/forum/";
    private static final int PAGE = 10;
    private static final int MAX_UPLOAD = 1048576;

    private static ForumServer running;

    private JSONObject seed;
    private Map<Integer, JSONObject> users;
    private Map<Integer, String> groups;
    private JSONArray forums;
    private JSONArray forumTypes;
    private Set<Integer> approveForums;
    private List<JSONObject> threads;
    private List<JSONObject> posts;
    private List<JSONObject> follows;
    private List<JSONObject> friends;
    private List<JSONObject> favorites;
    private List<JSONObject> pms;
    private List<JSONObject> pmMessages;
    private Set<Integer> pendingTids;
    private Set<Integer> pendingPids;
    private Set<String> seededPics;
    private Map<String, byte[]> uploads;
    private Map<String, Integer> tokens;          // access_token -> uid
    private Map<String, String> refreshTokens;    // refresh_token -> access_token
    private int nextTid, nextPid, nextAid, nextId;
    private int versionCode;
    private volatile String lastUserAgent;
    private Map<String, Integer> hits;            // request path -> requests since reset (tests check "no request")
    private Map<String, Integer> tlsHits;         // request path -> of those, the ones over TLS

    // starts once per JVM (per classloader) on stub.port, returns the running one
    public static synchronized ForumServer start() {
        if (running == null) {
            ForumServer s = new ForumServer();
            s.reset();
            int port = Integer.parseInt(System.getProperty("stub.port", "18089"));
            try {
                ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls()));
                Executor executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "forumstub");
                        t.setDaemon(true);
                        return t;
                    }
                });
                for (HttpServer server : Arrays.asList(http, https)) {
                    server.createContext("/", s);
                    server.setExecutor(executor);
                    server.start();
                }
                daemon(() -> {
                    while (true) {
                        Socket c = proxy.accept();
                        daemon(() -> proxy(c, http.getAddress().getPort(), https.getAddress().getPort()));
                    }
                });
            } catch (BindException e) {
                System.err.println("forumstub: port " + port + " already bound, reusing the server there");
            } catch (IOException | GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
            running = s;
        }
        return running;
    }

    // the HttpsServer's key: the self-signed one for bbs.forum.example that the test JVM trusts
    // (javax.net.ssl.trustStore in pom.xml; android-res.sh makes it)
    private static SSLContext tls() throws IOException, GeneralSecurityException {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    // one connection to the proxy port: a CONNECT (https) is answered and tunnelled to the HttpsServer,
    // a plain request goes on to the HttpServer as it came
    private static void proxy(Socket c, int httpPort, int httpsPort) throws IOException {
        InputStream in = c.getInputStream();
        String head = "";
        while (!head.endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                c.close();
                return;
            }
            head += (char) b;
        }
        boolean connect = head.startsWith("CONNECT ");
        Socket up = new Socket("127.0.0.1", connect ? httpsPort : httpPort);
        if (connect) {
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        } else {
            up.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
        }
        daemon(() -> pipe(up, c));
        pipe(c, up);
    }

    // copies from a to b until either side closes, then closes both
    private static void pipe(Socket a, Socket b) throws IOException {
        try {
            a.getInputStream().transferTo(b.getOutputStream());
        } finally {
            a.close();
            b.close();
        }
    }

    private interface Io {
        void run() throws IOException;
    }

    // runs the task on a daemon thread; an IOException (a connection closed) ends it
    private static void daemon(Io task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // nothing to do
            }
        }, "forumstub-proxy");
        t.setDaemon(true);
        t.start();
    }

    // re-seeds everything from the data file
    public synchronized void reset() {
        try {
            seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        int now = now();
        tokens = new HashMap<>();
        hits = new HashMap<>();
        tlsHits = new HashMap<>();
        refreshTokens = new HashMap<>();
        uploads = new HashMap<>();
        seededPics = new HashSet<>();
        pendingTids = new HashSet<>();
        pendingPids = new HashSet<>();
        nextPid = 1;
        nextAid = 1;
        nextId = 1;

        groups = new HashMap<>();
        for (JSONObject g : rows(seed.getJSONArray("groups"))) {
            groups.put(g.getInteger("groupid"), g.getString("grouptitle"));
        }
        users = new LinkedHashMap<>();
        for (JSONObject u : rows(seed.getJSONArray("users"))) {
            defaults(u, "groupid", 10, "credits", 0, "email", u.getString("username") + "@forum.example");
            users.put(u.getInteger("uid"), u);
        }
        forums = seed.getJSONArray("forums");
        for (JSONObject f : rows(forums)) {
            defaults(f, "ispost", true, "ispostimage", true, "isreply", true, "moderators", "", "postimageperm", "",
                    "postperm", "", "replyperm", "", "spviewperm", "", "viewperm", "", "status", 1, "icon", "");
        }
        forumTypes = seed.getJSONArray("forumTypes");
        for (JSONObject t : rows(forumTypes)) {
            defaults(t, "moderators", 0, "spgroup", 0, "icon", "");
        }
        approveForums = new HashSet<>(seed.getJSONArray("approveForums").toJavaList(Integer.class));

        threads = new ArrayList<>();
        posts = new ArrayList<>();
        nextTid = 1;
        for (JSONObject s : rows(seed.getJSONArray("threads"))) {
            int dateline = now - s.getIntValue("ago");
            JSONObject t = addThread(s.getIntValue("tid"), s.getIntValue("fid"), s.getIntValue("authorid"), s.getString("subject"),
                    s.getString("message"), dateline, s.getIntValue("pics"), s.getIntValue("views"), s.getIntValue("digest"));
            JSONArray replies = s.containsKey("replies") ? s.getJSONArray("replies") : new JSONArray();
            int gap = Math.min(1800, (now - dateline) / (replies.size() + 1));
            for (int j = 0; j < replies.size(); j++) {
                JSONArray r = replies.getJSONArray(j);
                reply(t, r.getIntValue(0), "", "<p>" + r.getString(1) + "</p>", dateline + (j + 1) * gap);
            }
        }
        for (JSONObject g : rows(seed.getJSONArray("generatedThreads"))) {
            JSONArray authors = g.getJSONArray("authors");
            JSONArray subjects = g.getJSONArray("subjects");
            JSONArray texts = g.getJSONArray("replyTexts");
            JSONArray pics = g.getJSONArray("picsCycle");
            for (int i = 0; i < g.getIntValue("count"); i++) {
                String subject = subjects.getString(i % subjects.size());
                if (i >= subjects.size()) {
                    subject += "（" + (i / subjects.size() + 1) + "）";
                }
                int dateline = now - (i + 1) * g.getIntValue("step");
                int replies = i % g.getIntValue("longEvery") == 0 ? g.getIntValue("longReplies") : i % 4;
                JSONObject t = addThread(g.getIntValue("tidFrom") + i, g.getIntValue("fid"), authors.getIntValue(i % authors.size()), subject,
                        "<p>" + subject + "</p><p>" + g.getString("message") + "</p>", dateline, pics.getIntValue(i % pics.size()),
                        20 + i * 53 % 400, i % g.getIntValue("digestEvery") == 2 ? 1 : 0);
                int gap = Math.min(1800, (now - dateline) / (replies + 1));
                for (int j = 0; j < replies; j++) {
                    reply(t, authors.getIntValue((i + j + 1) % authors.size()), "", "<p>" + texts.getString((i + j) % texts.size()) + "</p>",
                            dateline + (j + 1) * gap);
                }
            }
        }

        follows = new ArrayList<>();
        JSONArray fs = seed.getJSONArray("follows");
        for (int k = 0; k < fs.size(); k++) {
            follow(fs.getJSONArray(k).getIntValue(0), fs.getJSONArray(k).getIntValue(1), null, null, now - (k + 1) * 86400);
        }
        friends = new ArrayList<>();
        for (JSONObject f : rows(seed.getJSONArray("friends"))) {
            JSONArray fuids = f.getJSONArray("fuids");
            JSONArray notes = f.getJSONArray("notes");
            for (int k = 0; k < fuids.size(); k++) {
                friends.add(obj("uid", f.getIntValue("uid"), "fuid", fuids.getIntValue(k), "note", notes.getString(k % notes.size())));
            }
        }
        favorites = new ArrayList<>();
        for (JSONObject f : rows(seed.getJSONArray("favorites"))) {
            int k = 0;
            for (Integer tid : f.getJSONArray("tids").toJavaList(Integer.class)) {
                favorites.add(favorite(f.getIntValue("uid"), "tid", tid, thread(tid).getString("subject"), now - (++k) * f.getIntValue("step")));
            }
            for (Integer fid : f.getJSONArray("fids").toJavaList(Integer.class)) {
                favorites.add(favorite(f.getIntValue("uid"), "fid", fid, forum(fid).getString("name"), now - (++k) * f.getIntValue("step")));
            }
        }
        pms = new ArrayList<>();
        pmMessages = new ArrayList<>();
        for (JSONObject c : rows(seed.getJSONArray("pms"))) {
            int uid = c.getIntValue("uid");
            JSONArray with = c.getJSONArray("with");
            JSONArray subjects = c.getJSONArray("subjects");
            JSONArray texts = c.getJSONArray("texts");
            for (int k = 0; k < with.size(); k++) {
                int other = with.getIntValue(k);
                int last = now - (k + 1) * c.getIntValue("step");
                int count = k == 0 ? c.getIntValue("longCount") : 2 + k % 2;
                JSONObject pm = obj("plid", pms.size() + 1, "uids", Arrays.asList(uid, other), "subject", subjects.getString(k % subjects.size()),
                        "dateline", last);
                pms.add(pm);
                for (int m = 0; m < count; m++) {
                    int author = m % 2 == 0 ? other : uid;
                    pmMessages.add(obj("pmid", pmMessages.size() + 1, "plid", pm.getIntValue("plid"), "authorid", author, "author", name(author),
                            "message", m == 0 ? pm.getString("subject") : texts.getString((k + m) % texts.size()), "dateline", last - (count - 1 - m) * 120));
                }
            }
        }
        versionCode = seed.getJSONObject("version").getIntValue("versionCode");
    }

    // the version.json versionCode (the app's own is 1)
    public synchronized void setVersionCode(int code) {
        versionCode = code;
    }

    // a copy of the current data for assertions
    public synchronized JSONObject data() {
        return JSON.parseObject(toJson(obj("users", users.values(), "threads", threads, "posts", posts, "pendingTids", pendingTids,
                "pendingPids", pendingPids, "follows", follows, "friends", friends, "favorites", favorites, "pms", pms,
                "pmMessages", pmMessages, "uploads", uploads.keySet(), "versionCode", versionCode)));
    }

    // how many requests came to the path since reset
    public synchronized int hits(String path) {
        return hits.containsKey(path) ? hits.get(path) : 0;
    }

    // how many of them came over TLS (the https proxy tunnel)
    public synchronized int tlsHits(String path) {
        return tlsHits.containsKey(path) ? tlsHits.get(path) : 0;
    }

    // renames a forum (a change on the server for a test to see)
    public synchronized void renameForum(int fid, String name) {
        forum(fid).put("name", name);
    }

    // a new live token for the user (what a login gives)
    public synchronized JSONObject newToken(int uid) {
        JSONObject t = obj("uid", String.valueOf(uid), "user", name(uid), "email", users.get(uid).getString("email"),
                "access_token", UUID.randomUUID().toString().replace("-", ""), "refresh_token", UUID.randomUUID().toString().replace("-", ""));
        tokens.put(t.getString("access_token"), uid);
        refreshTokens.put(t.getString("refresh_token"), t.getString("access_token"));
        return t;
    }

    // the User-Agent header of the last request
    public String lastUserAgent() {
        return lastUserAgent;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        lastUserAgent = ex.getRequestHeaders().getFirst("User-Agent");
        Answer a;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, p, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            synchronized (this) {
                hits.put(ex.getRequestURI().getPath(), hits(ex.getRequestURI().getPath()) + 1);
                if (ex instanceof HttpsExchange) {
                    tlsHits.put(ex.getRequestURI().getPath(), tlsHits(ex.getRequestURI().getPath()) + 1);
                }
                a = route(ex.getRequestURI().getPath(), p, files);
            }
        } catch (Fail f) {
            a = error(f.status, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            a = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.status, a.bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(a.bytes);
        out.close();
    }

    private Answer route(String path, Map<String, String> p, Map<String, byte[]> files) {
        if (path.equals(API + "config.json")) {
            return json(seed.get("config"));
        }
        if (path.startsWith(API) && path.endsWith("/index.php")) {
            return api(path.substring(API.length(), path.length() - "/index.php".length()), p, files);
        }
        if (path.equals("/ad/appbbs/version.json")) {
            return json(obj("versionCode", versionCode, "description", seed.getJSONObject("version").getString("description"),
                    "apk", "http://www.site.example/ad/appbbs/bbs-" + versionCode + ".apk"));
        }
        if (path.equals("/ad/appbbs/bbs-" + versionCode + ".apk")) {
            byte[] apk = new byte[200 * 1024];
            for (int i = 0; i < apk.length; i++) {
                apk[i] = (byte) (i * 31 + versionCode);
            }
            return new Answer(200, "application/vnd.android.package-archive", apk);
        }
        if (path.equals("/uc_server/avatar.php") && users.containsKey(num(p, "uid", 0))) {
            int size = "small".equals(p.get("size")) ? 32 : "big".equals(p.get("size")) ? 96 : 64;
            return png("avatar" + p.get("uid"), size, size);
        }
        if (path.startsWith("/static/")) {
            for (JSONObject c : rows(seed.getJSONArray("config"))) {
                if (c.getString("value").equals(HOST + path)) {
                    return png(path, 120, 200);
                }
            }
        }
        if (path.startsWith(ATTA)) {
            String name = path.substring(ATTA.length());
            if (uploads.containsKey(name)) {
                String type = URLConnection.guessContentTypeFromName(name);
                return new Answer(200, type == null ? "application/octet-stream" : type, uploads.get(name));
            }
            if (seededPics.contains(name)) {
                return png(name, 160, 120);
            }
        }
        throw new Fail(404, "not found");
    }

    private Answer api(String name, Map<String, String> p, Map<String, byte[]> files) {
        int now = now();
        switch (name) {
            case "forum":
                return json(forums);
            case "auth": {
                if ("refresh_token".equals(p.get("grant_type"))) {
                    String access = refreshTokens.remove(str(p, "token"));
                    if (access == null) {
                        throw new Fail(401, "refresh token invalid");
                    }
                    return json(newToken(tokens.remove(access)));
                }
                JSONObject u = null;
                for (JSONObject x : users.values()) {
                    if (x.getString("username").equals(p.get("user"))) {
                        u = x;
                    }
                }
                if (u == null || !u.containsKey("password") || !u.getString("password").equals(p.get("pwd"))) {
                    throw new Fail(401, "wrong user name or password");
                }
                if (u.getIntValue("question") > 0 && !(u.getIntValue("question") + "#" + u.getString("answer")).equals(p.get("sequest"))) {
                    throw new Fail(401, "wrong security question or answer");
                }
                return json(newToken(u.getIntValue("uid")));
            }
            case "homepagethread":
                return json(pageInfo(sorted(visibleThreads(), "dateline"), num(p, "pindex", 1), false));
            case "guide":
                return json(pageInfo(sorted(visibleThreads(), "hot".equals(p.get("guidetype")) ? "views" : "dateline"), num(p, "pindex", 1), false));
            case "forumthreads": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject t : threads) {
                    if (t.getIntValue("fid") == num(p, "forumid", 0) && !pendingTids.contains(t.getIntValue("tid"))
                            && (!"digest".equals(p.get("datatype")) || t.getIntValue("digest") == 1)) {
                        list.add(t);
                    }
                }
                return json(pageInfo(sorted(list, "lastpost".equals(p.get("datatype")) ? "lastpost" : "dateline"), num(p, "pindex", 1), true));
            }
            case "threaddetail": {
                JSONObject t = thread(num(p, "tid", 0));
                if (t == null) {
                    throw new Fail(404, "no such thread");
                }
                int pindex = num(p, "pindex", 1);
                if (pindex <= 1) {
                    t.put("views", t.getIntValue("views") + 1);
                }
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject post : posts) {
                    if (post.getIntValue("tid") == t.getIntValue("tid") && !pendingPids.contains(post.getIntValue("pid"))) {
                        list.add(post);
                    }
                }
                return json(obj("thread", t, "postlist", page(list, pindex), "extinfo", obj("plnum", list.size())));
            }
            case "forumtypes": {
                JSONArray list = new JSONArray();
                for (JSONObject t : rows(forumTypes)) {
                    if (t.getIntValue("fid") == num(p, "forumid", 0)) {
                        list.add(t);
                    }
                }
                return json(list);
            }
            default:
                return userApi(name, p, files, now);
        }
    }

    // the paths that take a token
    private Answer userApi(String name, Map<String, String> p, Map<String, byte[]> files, int now) {
        if (!name.matches("userprofile|createthread|createthreadatta|replaythread|followuser|mythread|myfavorite|myprivatemsg|pmlist|myfriend|listenfriend")) {
            throw new Fail(404, "not found");
        }
        Integer me = tokens.get(p.get("token"));
        if (me == null) {
            throw new Fail(401, "token invalid");
        }
        int userid = num(p, "userid", 0);
        switch (name) {
            case "userprofile": {
                JSONObject u = users.get(userid);
                if (u == null) {
                    throw new Fail(404, "no such user");
                }
                int groupid = u.getIntValue("groupid");
                return json(obj("uid", userid, "username", name(userid), "email", u.getString("email"), "credits", u.getIntValue("credits"),
                        "groupid", groupid, "group", obj("groupid", groupid, "grouptitle", groups.get(groupid))));
            }
            case "createthread": {
                checkBanned(me);
                JSONObject f = forum(num(p, "fid", 0));
                if (f == null || !"forum".equals(f.getString("type")) || str(p, "subject").trim().isEmpty() || str(p, "message").trim().isEmpty()) {
                    throw new Fail(400, "bad forum, subject or message");
                }
                JSONObject t = addThread(nextTid, f.getIntValue("fid"), me, str(p, "subject"), html(str(p, "message")), now, 0, 0, 0);
                t.put("typeid", num(p, "typeid", 0));
                t.put("typeid2", num(p, "typeid2", 0));
                int needauth = approveForums.contains(f.getIntValue("fid")) ? 1 : 0;
                if (needauth == 1) {
                    pendingTids.add(t.getIntValue("tid"));
                }
                return json(obj("tid", t.getIntValue("tid"), "pid", nextPid - 1, "needauth", needauth));
            }
            case "replaythread": {
                checkBanned(me);
                JSONObject t = thread(num(p, "tid", 0));
                if (t == null || str(p, "message").trim().isEmpty()) {
                    throw new Fail(400, "bad thread or message");
                }
                String message = html(str(p, "message"));
                if ("1".equals(p.get("quote"))) {
                    message = "<div class=\"reply_wrap\"><font size=\"2\" color=\"#999999\">" + html(str(p, "qauthor")) + " " + html(str(p, "qmessage"))
                            + "</font></div>" + message;
                }
                int needauth = approveForums.contains(t.getIntValue("fid")) ? 1 : 0;
                JSONObject post = needauth == 1 ? addPost(t, me, str(p, "subject"), message, now) : reply(t, me, str(p, "subject"), message, now);
                if (needauth == 1) {
                    pendingPids.add(post.getIntValue("pid"));
                }
                return json(obj("pid", post.getIntValue("pid"), "dateline", now, "needauth", needauth));
            }
            case "createthreadatta": {
                byte[] file = files.get("file");
                if (file == null) {
                    throw new Fail(400, "no file");
                }
                if (file.length > MAX_UPLOAD) {
                    throw new Fail(413, "file too large");
                }
                String ext = str(p, "file").replaceAll(".*\\.", "").toLowerCase();
                int aid = nextAid++;
                String fileName = "up" + aid + "." + (ext.matches("[a-z0-9]{1,5}") ? ext : "jpg");
                uploads.put(fileName, file);
                JSONObject a = attachment(aid, HOST + ATTA + fileName);
                for (JSONObject post : posts) {
                    if (post.getIntValue("pid") == num(p, "pid", 0)) {
                        post.getJSONArray("attachments").add(a);
                    }
                }
                JSONObject t = thread(num(p, "tid", 0));
                if (t != null) {
                    t.getJSONArray("atta").add(a);
                }
                return json(a);
            }
            case "followuser": {
                String action = str(p, "action");
                int uid = num(p, "uid", 0);
                JSONArray list = new JSONArray();
                if (action.equals("get_my_follow") || action.equals("get_follow_me")) {
                    int followuid = num(p, "followuid", uid);
                    for (JSONObject f : follows) {
                        if (action.equals("get_my_follow") ? f.getIntValue("uid") == uid : f.getIntValue("followuid") == followuid) {
                            JSONObject row = (JSONObject) f.clone();
                            row.put("mutual", findFollow(f.getIntValue("followuid"), f.getIntValue("uid")) != null ? 1 : 0);
                            list.add(row);
                        }
                    }
                    return json(list);
                }
                int fuid = num(p, "fuid", 0);
                if (action.equals("follow") && fuid > 0) {
                    if (findFollow(uid, fuid) == null) {
                        follow(uid, fuid, p.get("myname"), p.get("fusername"), now);
                    }
                } else if (action.equals("unfollow")) {
                    follows.remove(findFollow(uid, fuid));
                } else {
                    throw new Fail(400, "bad action");
                }
                return json(obj("code", "200"));
            }
            case "listenfriend": {
                int fuid = num(p, "fuid", 0);
                if ("listen".equals(p.get("action"))) {
                    if (findFollow(userid, fuid) == null) {
                        follow(userid, fuid, null, null, now);
                    }
                } else if ("unlisten".equals(p.get("action"))) {
                    follows.remove(findFollow(userid, fuid));
                    for (Iterator<JSONObject> it = friends.iterator(); it.hasNext(); ) {
                        JSONObject f = it.next();
                        if (f.getIntValue("uid") == userid && f.getIntValue("fuid") == fuid) {
                            it.remove();
                        }
                    }
                } else {
                    throw new Fail(400, "bad action");
                }
                return json(obj("code", "200"));
            }
            case "mythread": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject t : threads) {
                    if (t.getIntValue("authorid") == userid && !pendingTids.contains(t.getIntValue("tid"))) {
                        list.add(t);
                    }
                }
                return json(page(sorted(list, "dateline"), num(p, "pindex", 1)));
            }
            case "myfavorite": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject f : favorites) {
                    if (f.getIntValue("uid") == userid) {
                        JSONObject row = (JSONObject) f.clone();
                        row.remove("uid");
                        list.add(row);
                    }
                }
                return json(page(sorted(list, "dateline"), num(p, "pindex", 1)));
            }
            case "myfriend": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject f : friends) {
                    if (f.getIntValue("uid") == userid) {
                        list.add(obj("uid", f.getIntValue("fuid"), "username", name(f.getIntValue("fuid")),
                                "fields", Collections.singletonList(obj("recentnote", f.getString("note")))));
                    }
                }
                return json(page(list, num(p, "pindex", 1)));
            }
            case "myprivatemsg": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject pm : sorted(pms, "dateline")) {
                    List<Integer> uids = pm.getJSONArray("uids").toJavaList(Integer.class);
                    if (uids.contains(userid)) {
                        int other = uids.get(0) == userid ? uids.get(1) : uids.get(0);
                        list.add(obj("plid", pm.getIntValue("plid"), "authorid", other, "author", name(other), "subject", pm.getString("subject"),
                                "dateline", pm.getIntValue("dateline")));
                    }
                }
                return json(page(list, num(p, "pindex", 1)));
            }
            default: { // pmlist
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject pm : pms) {
                    if (pm.getIntValue("plid") == num(p, "plid", 0) && pm.getJSONArray("uids").contains(userid)) {
                        for (JSONObject m : pmMessages) {
                            if (m.getIntValue("plid") == pm.getIntValue("plid")) {
                                list.add(m);
                            }
                        }
                    }
                }
                return json(page(list, num(p, "pindex", 1)));
            }
        }
    }

    private JSONObject addThread(int tid, int fid, int authorid, String subject, String message, int dateline, int pics, int views, int digest) {
        JSONObject t = obj("tid", tid, "fid", fid, "subject", subject, "author", name(authorid), "authorid", authorid, "views", views,
                "replies", 0, "dateline", dateline, "lastpost", dateline, "lastposter", name(authorid), "digest", digest, "atta", new JSONArray());
        threads.add(t);
        nextTid = Math.max(nextTid, tid + 1);
        JSONObject post = addPost(t, authorid, subject, message, dateline);
        for (int k = 1; k <= pics; k++) {
            String fileName = "t" + tid + "_" + k + ".png";
            seededPics.add(fileName);
            JSONObject a = attachment(nextAid++, HOST + ATTA + fileName);
            t.getJSONArray("atta").add(a);
            post.getJSONArray("attachments").add(a);
        }
        return t;
    }

    private JSONObject addPost(JSONObject t, int uid, String subject, String message, int dateline) {
        JSONObject post = obj("pid", nextPid++, "tid", t.getIntValue("tid"), "fid", t.getIntValue("fid"), "uid", uid, "authorid", uid,
                "author", name(uid), "subject", subject, "message", message, "dateline", dateline, "attachments", new JSONArray());
        posts.add(post);
        return post;
    }

    private JSONObject reply(JSONObject t, int uid, String subject, String message, int dateline) {
        JSONObject post = addPost(t, uid, subject, message, dateline);
        t.put("replies", t.getIntValue("replies") + 1);
        t.put("lastpost", dateline);
        t.put("lastposter", name(uid));
        return post;
    }

    private void follow(int uid, int fuid, String myname, String fusername, int dateline) {
        follows.add(obj("id", nextId++, "uid", uid, "username", users.containsKey(uid) ? name(uid) : myname, "followuid", fuid,
                "fusername", users.containsKey(fuid) ? name(fuid) : fusername, "bkname", "", "status", 0, "mutual", 0, "dateline", dateline));
    }

    private JSONObject findFollow(int uid, int fuid) {
        for (JSONObject f : follows) {
            if (f.getIntValue("uid") == uid && f.getIntValue("followuid") == fuid) {
                return f;
            }
        }
        return null;
    }

    private JSONObject favorite(int uid, String idtype, int objid, String title, int dateline) {
        return obj("favid", favorites.size() + 1, "uid", uid, "idtype", idtype, "objid", objid, "title", title, "dateline", dateline);
    }

    private static JSONObject attachment(int aid, String address) {
        return obj("aid", aid, "attachment", address);
    }

    // an ordered object from key, value, key, value...
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private void checkBanned(int uid) {
        if (users.get(uid).getBooleanValue("banned")) {
            throw new Fail(404, "user is banned from posting");
        }
    }

    // threads that are not waiting for approval, in forums guests (group 7) may view
    private List<JSONObject> visibleThreads() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : threads) {
            String viewperm = forum(t.getIntValue("fid")).getString("viewperm");
            if (!pendingTids.contains(t.getIntValue("tid")) && (viewperm.trim().isEmpty() || ("\t" + viewperm + "\t").contains("\t7\t"))) {
                list.add(t);
            }
        }
        return list;
    }

    private JSONObject thread(int tid) {
        for (JSONObject t : threads) {
            if (t.getIntValue("tid") == tid) {
                return t;
            }
        }
        return null;
    }

    private JSONObject forum(int fid) {
        for (JSONObject f : rows(forums)) {
            if (f.getIntValue("fid") == fid) {
                return f;
            }
        }
        return null;
    }

    private String name(int uid) {
        return users.containsKey(uid) ? users.get(uid).getString("username") : "";
    }

    // newest (largest key) first; equal keys keep their order
    private static List<JSONObject> sorted(List<JSONObject> list, final String key) {
        List<JSONObject> res = new ArrayList<>(list);
        Collections.sort(res, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(b.getIntValue(key), a.getIntValue(key));
            }
        });
        return res;
    }

    private static List<JSONObject> page(List<JSONObject> list, int pindex) {
        int from = (Math.max(pindex, 1) - 1) * PAGE;
        return from >= list.size() ? new ArrayList<JSONObject>() : list.subList(from, Math.min(from + PAGE, list.size()));
    }

    private static JSONObject pageInfo(List<JSONObject> list, int pindex, boolean lower) {
        return obj(lower ? "pagesize" : "pageSize", PAGE, lower ? "pageindex" : "pageIndex", Math.max(pindex, 1),
                "totalPage", (list.size() + PAGE - 1) / PAGE, "recordCount", list.size(), "data", page(list, pindex));
    }

    private static List<JSONObject> rows(JSONArray array) {
        return array.toJavaList(JSONObject.class);
    }

    private static void defaults(JSONObject row, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            if (!row.containsKey(kv[i])) {
                row.put((String) kv[i], kv[i + 1]);
            }
        }
    }

    private static String str(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static int num(Map<String, String> p, String key, int def) {
        try {
            return p.containsKey(key) ? Integer.parseInt(p.get(key).trim()) : def;
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad number: " + key);
        }
    }

    // user text to post HTML
    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br />");
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static String toJson(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Answer json(Object o) {
        return new Answer(200, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer error(int status, String message) {
        Answer a = json(obj("code", String.valueOf(status), "message", message));
        return new Answer(status, a.type, a.bytes);
    }

    // a small picture in a colour of its own
    private static Answer png(String key, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int bg = 0x606060 | (key.hashCode() * 0x9e3779b1 & 0x9f9f9f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int dx = x - w / 2, dy = y - h / 2;
                img.setRGB(x, y, dx * dx + dy * dy < w * h / 16 ? 0xffffff : bg);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new Answer(200, "image/png", out.toByteArray());
    }

    private static void parseForm(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
    }

    // text parts go to p; a file part goes to files, and its file name to p under the part's name
    private static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int pos = all.indexOf(boundary);
        while (pos >= 0 && !all.startsWith("--", pos + boundary.length())) {
            int next = all.indexOf("\r\n" + boundary, pos + boundary.length());
            int head = all.indexOf("\r\n\r\n", pos);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = all.substring(pos, head);
            byte[] data = all.substring(head + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            String name = attr(headers, "name");
            String fileName = attr(headers, "filename");
            if (fileName != null) {
                files.put(name, data);
                p.put(name, fileName);
            } else if (name != null) {
                p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }

    private static class Answer {
        final int status;
        final String type;
        final byte[] bytes;

        Answer(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
