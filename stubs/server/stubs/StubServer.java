/*
 * Both listeners pass every request to handle, which merges the query and the form body into one
 * map (body values win on a clash), counts the path in mHits, logs it in mRequests, and also logs
 * it in mPlainRequests when it came over plain http. It then asks answer for a reply while holding
 * the instance lock. The reply's type picks the response: a File is sent as octet-stream, or as a
 * 404 when it is missing; a byte array is sent as html; null becomes a 404; any other object is
 * sent as JSON; an exception becomes a 500. Image requests wait while mHoldImages is set, until
 * holdImages clears it and calls notifyAll. start keeps its two servers in a system property, so a
 * freshly loaded copy of the class can stop them before it binds the same ports.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (api.gallery.example, i.service.example,
 * api.share-service.example and api.feedsvc.example, over http on 127.0.0.1:80 and https on
 * 127.0.0.1:443; stubs/hosts points the names here). Every answer is computed from the store
 * below: pictures per tag from stubs/data, feedback, comments, votes, sign-in sessions and the
 * latest app version. Tests change the store through its public members.
 */
public class StubServer {
    static final String GALLERY = "http://api.gallery.example";

    public static class Pic {
        public final long id;
        public final String tag;
        public final String file;
        public final String desc;
        public final long added;
        int width;
        int height;

        Pic(long id, String tag, String file, String desc, long added) {
            this.id = id;
            this.tag = tag;
            this.file = file;
            this.desc = desc;
            this.added = added;
        }

        public String url() {
            return url("");
        }

        /** The picture's file at a size: "" (large), "bmiddle/" or "thumbnail/". */
        public String url(String size) {
            return GALLERY + "/images/" + size + file;
        }
    }

    private static StubServer sInstance;

    public final File mDataDir;
    /** Pictures per tag, newest first. */
    public final Map<String, List<Pic>> mPictures = new HashMap<String, List<Pic>>();
    public final Map<String, JSONArray> mFeedback = new HashMap<String, JSONArray>();
    public final Map<String, JSONArray> mComments = new HashMap<String, JSONArray>();
    public final Map<String, Map<String, Integer>> mActions = new HashMap<String, Map<String, Integer>>();
    final Set<String> mVoted = new HashSet<String>();
    /** session key -> platform -> expiry in seconds */
    public final Map<String, Map<String, Long>> mSessions = new HashMap<String, Map<String, Long>>();
    public final Map<String, Integer> mHits = new LinkedHashMap<String, Integer>();
    /** Every request as path?query, with a POST's form body after the query. */
    public final List<String> mRequests = new ArrayList<String>();
    /** Every request that came over plain http, as host, path and query. */
    public final List<String> mPlainRequests = new ArrayList<String>();
    public int mVersionCode = 1;
    public String mVersionName = "1.0";
    public String mWhatsNew = "";
    public boolean mVersionBroken;
    /** While set, image downloads wait, as on a slow network. */
    boolean mHoldImages;
    /**
     * Image files, category tags and voted-on data urls whose requests fail until they are taken
     * out again.
     */
    public final Set<String> mFailingFiles = new HashSet<String>();
    private long mNextId = 1000;

    private StubServer(File dataDir) {
        mDataDir = dataDir;
    }

    /**
     * Starts the stand-in once per process, with the sample pictures of stubs/data.
     */
    public static synchronized StubServer start() throws Exception {
        if (sInstance != null)
            return sInstance;
        StubServer s = new StubServer(new File(System.getProperty("stub.data", "stubs/data")));
        s.loadSamples();
        // a test sandbox with another configuration loads this class anew: its store replaces
        // the earlier one on the same ports
        Object[] running = (Object[]) System.getProperties().get(StubServer.class.getName());
        if (running != null) {
            ((HttpServer) running[0]).stop(0);
            ((HttpServer) running[1]).stop(0);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", s::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(s.sslContext()));
        https.createContext("/", s::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.getProperties().put(StubServer.class.getName(), new Object[] {http, https});
        sInstance = s;
        return s;
    }

    SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * Each file images/TAG_N.ext is a picture of TAG, the higher N the newer.
     */
    void loadSamples() {
        File[] files = new File(mDataDir, "images").listFiles();
        java.util.Arrays.sort(files);
        long now = System.currentTimeMillis();
        for (File f : files) {
            String name = f.getName();
            String tag = name.substring(0, name.indexOf('_'));
            addPicture(tag, name, "sample " + name, now);
        }
    }

    public synchronized Pic addPicture(String tag, String file, String desc, long addedMillis) {
        Pic p = new Pic(mNextId++, tag, file, desc, addedMillis);
        File f = new File(mDataDir, "images/" + file);
        int[] size = imageSize(f);
        p.width = size[0];
        p.height = size[1];
        List<Pic> list = mPictures.get(tag);
        if (list == null)
            mPictures.put(tag, list = new ArrayList<Pic>());
        list.add(0, p);
        return p;
    }

    /** Width and height from a PNG or GIF header; 100 x 100 for a file that is not there. */
    static int[] imageSize(File f) {
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            if (b[0] == 'G')
                return new int[] {(b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8};
            return new int[] {readInt(b, 16), readInt(b, 20)};
        } catch (IOException e) {
            return new int[] {100, 100};
        }
    }

    static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    public synchronized void holdImages(boolean hold) {
        mHoldImages = hold;
        notifyAll();
    }

    public synchronized int hits(String path) {
        Integer n = mHits.get(path);
        return n == null ? 0 : n;
    }

    public synchronized void addFeedbackReply(String appkey, String uuid, String content, long pubDate) throws Exception {
        feedback(appkey, uuid).put(new JSONObject().put("id", mNextId++).put("api_key", appkey).put("uuid", uuid)
                .put("content", content).put("pub_date", pubDate).put("type", 1));
    }

    JSONArray feedback(String appkey, String uuid) {
        String key = appkey + "|" + uuid;
        JSONArray list = mFeedback.get(key);
        if (list == null)
            mFeedback.put(key, list = new JSONArray());
        return list;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> q = parse(query);
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        q.putAll(parse(body));
        synchronized (this) {
            mHits.put(path, hits(path) + 1);
            mRequests.add(path + "?" + (query == null ? "" : query) + (body.isEmpty() ? "" : "&" + body));
            if (!(ex instanceof HttpsExchange))
                mPlainRequests.add(ex.getRequestHeaders().getFirst("Host") + mRequests.get(mRequests.size() - 1));
        }
        try {
            Object answer;
            synchronized (this) {
                while (mHoldImages && path.startsWith("/images/"))
                    wait();
                answer = answer(path, q);
            }
            if (answer instanceof File) {
                File f = (File) answer;
                if (!f.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes());
                    return;
                }
                send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else if (answer instanceof byte[]) {
                send(ex, 200, "text/html", (byte[]) answer);
            } else if (answer != null) {
                send(ex, 200, "application/json", answer.toString().getBytes("UTF-8"));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes());
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null)
            return map;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("message", "success");
    }

    static JSONObject error(String name) throws Exception {
        return new JSONObject().put("message", "error").put("data", new JSONObject().put("name", name));
    }

    Object answer(String path, Map<String, String> q) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        if (path.startsWith("/images/")) {
            String file = path.substring(path.lastIndexOf('/') + 1);
            return mFailingFiles.contains(file) ? null : new File(mDataDir, "images/" + file);
        }
        if (path.startsWith("/avatars/") || path.startsWith("/update/"))
            return new File(mDataDir, path.substring(1));
        switch (path) {
        case "/gallery/1/recent/": {
            if (mFailingFiles.contains(q.get("tag")))
                return null;
            List<Pic> list = mPictures.get(q.get("tag"));
            if (list == null)
                list = new ArrayList<Pic>();
            int offset = Integer.parseInt(q.get("offset"));
            int count = Integer.parseInt(q.get("count"));
            JSONArray data = new JSONArray();
            for (int i = offset; i < Math.min(list.size(), offset + count); i++) {
                Pic p = list.get(i);
                data.put(new JSONObject().put("id", p.id).put("width", p.width).put("height", p.height)
                        .put("large_url", p.url()).put("middle_url", p.url("bmiddle/")).put("thumbnail_url", p.url("thumbnail/"))
                        .put("timestamp", p.added / 1000).put("desc", p.desc)
                        .put("share_url", GALLERY + "/share/" + p.id));
            }
            return ok().put("total_number", list.size()).put("data", data);
        }
        case "/service/1/app_notify/": {
            String hours = q.get("hours");
            long since = System.currentTimeMillis() - (hours == null ? 2 : Integer.parseInt(hours)) * 3600000L;
            int number = 0;
            for (List<Pic> list : mPictures.values())
                for (Pic p : list)
                    if (p.added >= since)
                        number++;
            return ok().put("data", new JSONObject().put("update_number", number));
        }
        case "/service/1/app_logout/":
            return ok();
        case "/service/1/check_version/":
            if (mVersionBroken)
                return null;
            return ok().put("data", new JSONObject().put("version_code", mVersionCode)
                    .put("version_name", mVersionName).put("whatsnew", mWhatsNew)
                    .put("download_url", "http://i.service.example/update/app.apk"));
        case "/feedback/1/list/":
            return ok().put("data", feedback(q.get("appkey"), q.get("uuid")));
        case "/feedback/1/post_message/":
            feedback(q.get("appkey"), q.get("uuid")).put(new JSONObject().put("id", mNextId++)
                    .put("api_key", q.get("appkey")).put("uuid", q.get("uuid")).put("content", q.get("content"))
                    .put("pub_date", now).put("type", 0));
            return ok();
        case "/auth/login/": {
            String session = q.get("session_key");
            if (session == null || !mSessions.containsKey(session))
                mSessions.put(session = "session" + mNextId++, new HashMap<String, Long>());
            mSessions.get(session).put(q.get("platform"), now + 24 * 3600);
            String callback = "snssdk" + q.get("mid") + "://auth?session_key=" + session;
            return ("<html><body><a href=\"" + callback + "\">continue</a><script>location.href='" + callback
                    + "';</script></body></html>").getBytes("UTF-8");
        }
        case "/auth/get_connects/": {
            Map<String, Long> platforms = mSessions.get(q.get("session_key"));
            if (platforms == null)
                return error("session_expired");
            JSONArray data = new JSONArray();
            for (Map.Entry<String, Long> e : platforms.entrySet())
                data.put(new JSONObject().put("platform", e.getKey()).put("expired_time", e.getValue()));
            return ok().put("data", data);
        }
        case "/data/get_item_summary/": {
            JSONArray comments = comments(q.get("data_url"));
            JSONArray recent = new JSONArray();
            int n = Integer.parseInt(q.getOrDefault("comments_number", "5"));
            for (int i = 0; i < Math.min(n, comments.length()); i++)
                recent.put(comments.get(i));
            Map<String, Integer> actions = actions(q.get("data_url"));
            return ok().put("data", new JSONObject().put("comments_total_number", comments.length())
                    .put("actions", new JSONObject(actions)).put("comments", recent));
        }
        case "/data/get_comments/": {
            JSONArray comments = comments(q.get("data_url"));
            if ("true".equals(q.get("total_number_only")))
                return ok().put("total_number", comments.length());
            int offset = Integer.parseInt(q.get("offset"));
            int count = Integer.parseInt(q.get("count"));
            JSONArray data = new JSONArray();
            for (int i = offset; i < Math.min(comments.length(), offset + count); i++)
                data.put(comments.get(i));
            return ok().put("total_number", comments.length()).put("data", data);
        }
        case "/data/post_message/": {
            Map<String, Long> platforms = mSessions.get(q.get("session_key"));
            if (platforms == null)
                return error("session_expired");
            String platform = q.get("platform").split(",")[0];
            JSONObject comment = new JSONObject().put("id", mNextId++).put("timestamp", now)
                    .put("user_name", "user_" + q.get("session_key")).put("text", q.get("status"))
                    .put("user_profile_image_url", "http://api.share-service.example/avatars/avatar.png")
                    .put("platform", platform);
            JSONArray comments = comments(q.get("data_url"));
            JSONArray updated = new JSONArray().put(comment);
            for (int i = 0; i < comments.length(); i++)
                updated.put(comments.get(i));
            mComments.put(q.get("data_url"), updated);
            return ok().put("data", comment);
        }
        case "/data/item_action/": {
            if (mFailingFiles.contains(q.get("data_url")))
                return null;
            Map<String, Integer> actions = actions(q.get("data_url"));
            String action = q.get("action");
            String voter = q.getOrDefault("uuid", "") + "|" + q.get("data_url") + "|" + action;
            if (!mVoted.add(voter))
                return new JSONObject().put("message", "error").put("total_number", actions.get(action));
            actions.put(action, actions.get(action) + 1);
            return ok().put("total_number", actions.get(action));
        }
        default:
            return null;
        }
    }

    JSONArray comments(String dataUrl) {
        JSONArray list = mComments.get(dataUrl);
        if (list == null)
            mComments.put(dataUrl, list = new JSONArray());
        return list;
    }

    Map<String, Integer> actions(String dataUrl) {
        Map<String, Integer> actions = mActions.get(dataUrl);
        if (actions == null) {
            actions = new LinkedHashMap<String, Integer>();
            actions.put("digg", 0);
            actions.put("bury", 0);
            actions.put("favorite", 0);
            mActions.put(dataUrl, actions);
        }
        return actions;
    }
}
