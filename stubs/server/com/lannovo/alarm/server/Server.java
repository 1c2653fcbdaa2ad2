/*
 * Stands in for the app's backend server: a small working replacement (HTTP, JSON, data in memory, starting empty).
 * Run in-process with Server.start(port) (0 = a free port of 127.0.0.1) or alone with main([port]) (default 8080).
 *
 * Endpoints (query string and form body are merged; GET or POST):
 *  /s/api?cmd=Module.op       every op of Constants.Url and every BASE cmd (see dispatch()).
 *  /s/upload/image            multipart, file part "image" (+ ownerUserId, SPSSID) -> res {"sign"}.
 *  /s/upload/media            multipart, file part "media" (any part not named "cover"), optional image part "cover"
 *                             -> res {"mediaSign","coverImageSign"} ("" when no cover was sent).
 *  /s/img/<sign>[/...]  /s/audio/<sign>.amr  /s/video/<sign>.mp4  serve the stored bytes back.
 *  /download/emoji/honey.zip, alarm.zip  the emoji packs the app unzips: one solid-colour 48x48 GIF for each file name of
 *                             the app's string-array emoji_code_honey / emoji_code_clock (src/main/res/values); 404 without them.
 * Home banners (Banner.getList) are put up by the operator with addBanner(title, image, link); the server starts with none.
 * Chat relay for the CCP stand-in (sid = the voipAccount handed out by User.registry / CCP.querySubAccount,
 * pwd = its voipPwd; every reply uses the same envelope):
 *  /ccp/send    sid, pwd, to (receiver voipAccount), any other fields (text, userData, fileUrl, ext, ...) are kept as sent
 *               -> res message {all fields, "sender","receiver","msgId","dateCreated":"yyyy-MM-dd HH:mm:ss","id"}.
 *  /ccp/poll    sid, pwd, [after=<id>] -> res {"count","datas":[messages to sid with id > after, oldest first]}.
 *  /ccp/confirm sid, pwd, msgIds (comma separated) -> drops those messages of sid.
 *  /ccp/file    multipart (sid, pwd, file part "file") -> res {"sign","fileUrl":"http://host/ccp/file/<sign>?fileName=<name>"};
 *  GET /ccp/file/<sign> serves it back.
 * Reply: {"err":"ok","errMsg":"","res":...,"ext":{...}}; errors carry err != "ok". Lists: res {"count","datas"}, newest first,
 * paged by idCompare "<id" (20 a page or "limit").
 */
package com.lannovo.alarm.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Server {

    private static final int PAGE = 20;
    /** Ops that work without a session; all others need ownerUserId and its SPSSID. */
    private static final Set<String> OPEN = new HashSet<String>(Arrays.asList("User.registry", "User.getInfo",
            "Setting.get", "Subject.getSample", "Share.getUrl", "Banner.getList", "Subject.get", "Subject.getDetail",
            "Subject.getTopList", "Subject.getTagList", "Subject.getTagTaList", "Subject.getTagNearbyList",
            "Subject.getRandomList", "SubjectComment.getList", "Report.add", "Alarm.getServer", "Letter.getPunish",
            "UserLike.getRelation", "Ta.getList"));
    /** Punishment texts of the chat games, by Letter.getPunish type. */
    private static final Map<String, String[]> PUNISH = new HashMap<String, String[]>();
    static {
        PUNISH.put("2", new String[] {"你最怕什么？", "你做过最丢脸的事是什么？", "你现在最想见谁？"});
        PUNISH.put("3", new String[] {"说出你的初恋", "说出你最近一次哭的原因", "说出你手机里最后一张照片"});
        PUNISH.put("4", new String[] {"给对方唱一首歌", "学三声猫叫", "发一张自拍"});
    }

    static class Err extends Exception {
        final String mCode;

        Err(String code, String msg) {
            super(msg);
            mCode = code;
        }
    }

    /** One request: merged params, the signed-in user (or null), file parts. */
    static class Req {
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        final Map<String, String> names = new HashMap<String, String>();
        String uid;

        String get(String k) {
            String v = params.get(k);
            return v == null ? "" : v;
        }
    }

    private final HttpServer mHttp;
    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextId = 1;

    private final Map<String, JsonObject> mUsers = new LinkedHashMap<String, JsonObject>();
    private final Map<String, String> mThirdIds = new HashMap<String, String>();
    private final Map<Integer, JsonObject> mSubjects = new HashMap<Integer, JsonObject>();
    /** Deleted rings, kept to answer by id with a blank mediaSign, the app's mark of a removed ring. */
    private final Map<Integer, JsonObject> mDeleted = new HashMap<Integer, JsonObject>();
    private final Map<Integer, JsonObject> mComments = new HashMap<Integer, JsonObject>();
    private final Map<Integer, JsonObject> mNotices = new HashMap<Integer, JsonObject>();
    private final Map<Integer, JsonObject> mHistory = new HashMap<Integer, JsonObject>();
    private final List<JsonObject> mAlarms = new ArrayList<JsonObject>();
    private final List<JsonObject> mReports = new ArrayList<JsonObject>();
    private final List<JsonObject> mBanners = new ArrayList<JsonObject>();
    /** "a>b" -> record id, for user likes, ring likes, favourites, blacklist and visits. */
    private final Map<String, Integer> mUserLikes = new HashMap<String, Integer>();
    private final Map<String, Integer> mRingLikes = new HashMap<String, Integer>();
    private final Map<String, Integer> mFavs = new HashMap<String, Integer>();
    private final Map<String, Integer> mBlack = new HashMap<String, Integer>();
    private final Map<String, Integer> mVisits = new HashMap<String, Integer>();
    private final Map<Integer, Long> mTimes = new HashMap<Integer, Long>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    /** Media sign -> times its file was fetched (a listen). */
    private final Map<String, Integer> mPlays = new HashMap<String, Integer>();
    private final Map<Integer, JsonObject> mChat = new LinkedHashMap<Integer, JsonObject>();

    private Server(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();
    }

    public static Server start(int port) {
        try {
            return new Server(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
        ((java.util.concurrent.ExecutorService) mHttp.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server on http://127.0.0.1:" + server.port());
    }

    /** The operator's side, not an app request: puts up a home banner (its image and link), newest first. */
    public synchronized void addBanner(String title, byte[] image, String link) throws Err {
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId());
        o.addProperty("title", title);
        o.addProperty("imgSign", store(image));
        o.addProperty("link", link);
        mBanners.add(0, o);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if ("GET".equals(ex.getRequestMethod()) && serveFile(ex, path)) {
                return;
            }
            Req r = parse(ex, body);
            String reply;
            try {
                synchronized (this) {
                    reply = route(path, r);
                }
            } catch (Err e) {
                JsonObject o = new JsonObject();
                o.addProperty("err", e.mCode);
                o.addProperty("errMsg", e.getMessage());
                reply = o.toString();
            }
            send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean serveFile(HttpExchange ex, String path) throws IOException {
        String key = null;
        for (String prefix : new String[] {"/s/img/", "/s/audio/", "/s/video/", "/ccp/file/"}) {
            if (path.startsWith(prefix)) {
                key = path.substring(prefix.length());
                int cut = key.indexOf('/');
                key = cut >= 0 ? key.substring(0, cut) : key;
                cut = key.indexOf('.');
                key = cut >= 0 ? key.substring(0, cut) : key;
            }
        }
        if (key == null && !path.startsWith("/download/emoji/")) {
            return false;
        }
        byte[] data;
        synchronized (this) {
            if (path.startsWith("/s/audio/") || path.startsWith("/s/video/")) {
                mPlays.merge(key, 1, Integer::sum);
            }
            data = key != null ? mFiles.get(key) : emojiPack(path.endsWith("/honey.zip") ? "emoji_code_honey"
                    : path.endsWith("/alarm.zip") ? "emoji_code_clock" : null);
        }
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
        return true;
    }

    /** A zip of solid 48x48 GIFs, one colour for each file name of the app's string-array, or null. */
    private static byte[] emojiPack(String array) throws IOException {
        File[] files = new File("src/main/res/values").listFiles();
        List<String> names = new ArrayList<String>();
        for (int i = 0; array != null && files != null && i < files.length; i++) {
            String xml = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<string-array name=\"" + array + "\">(.*?)</string-array>", Pattern.DOTALL)
                    .matcher(xml);
            if (m.find()) {
                Matcher item = Pattern.compile("<item>\\s*(.*?)\\s*</item>").matcher(m.group(1));
                while (item.find()) {
                    names.add(item.group(1));
                }
            }
        }
        if (names.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < names.size(); i++) {
                zip.putNextEntry(new ZipEntry(names.get(i)));
                int[] pixels = new int[48 * 48];
                Arrays.fill(pixels, Color.HSBtoRGB(i / (float) names.size(), 0.7f, 0.9f));
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, 48, 48, pixels, 0, 48);
                ImageIO.write(image, "gif", zip);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private Req parse(HttpExchange ex, byte[] body) {
        Req r = new Req();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            multipart(r, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else {
            form(r, new String(body, StandardCharsets.UTF_8));
        }
        form(r, ex.getRequestURI().getRawQuery());
        r.params.put("_host", "127.0.0.1:" + port());
        return r;
    }

    private static void form(Req r, String s) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    r.params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void multipart(Req r, byte[] body, String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 2 > body.length || body[start] == '-') {
                break;
            }
            int next = indexOf(body, sep, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name");
            String file = attr(head, "filename");
            if (file != null) {
                r.files.put(name, data);
                r.names.put(name, file);
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private String envelope(JsonElement res, JsonObject ext) {
        JsonObject o = new JsonObject();
        o.addProperty("err", "ok");
        o.addProperty("errMsg", "");
        if (res != null) {
            o.add("res", res);
        }
        if (ext != null) {
            o.add("ext", ext);
        }
        return o.toString();
    }

    // ---- routing and auth ----

    private String route(String path, Req r) throws Err {
        if (path.startsWith("/s/upload/")) {
            auth(r, true);
            return upload(path, r);
        }
        if (path.startsWith("/ccp/")) {
            return chat(path.substring(5), r);
        }
        if (!path.startsWith("/s/api")) {
            throw new Err("err.notFound", path);
        }
        String cmd = r.get("cmd");
        if (!"User.registry".equals(cmd)) {
            auth(r, !OPEN.contains(cmd));
        }
        JsonObject ext = new JsonObject();
        JsonElement res = dispatch(cmd, r, ext);
        return envelope(res, ext);
    }

    /** Sets r.uid from ownerUserId and SPSSID; a wrong session fails when login is needed, else counts as none. */
    private void auth(Req r, boolean need) throws Err {
        String uid = r.get("ownerUserId");
        JsonObject u = mUsers.get(uid);
        if (u != null && r.get("SPSSID").equals(str(u, "_spssid"))) {
            r.uid = uid;
        } else if (need) {
            throw new Err("err.auth.invalid", "请先登录");
        }
    }

    private JsonElement dispatch(String cmd, Req r, JsonObject ext) throws Err {
        String me = r.uid;
        switch (cmd) {
        case "User.registry":
            return registry(r, ext);
        case "User.getInfo": {
            JsonObject u = user(r.get("userId"));
            if (me != null && !me.equals(r.get("userId"))) {
                rec(mVisits, me + ">" + r.get("userId"));
            }
            return userOut(u, me);
        }
        case "User.saveInfo":
            return saveInfo(r);
        case "User.getCount": {
            JsonObject c = new JsonObject();
            c.addProperty("my_visit_count", keysTo(mVisits, me).size());
            c.addProperty("my_subject_count", rings(x -> me.equals(str(x, "ownerUserId"))).size());
            c.addProperty("my_fav_count", keysFrom(mFavs, me).size());
            c.addProperty("my_like_count", keysFrom(mRingLikes, me).size());
            c.addProperty("my_black_count", keysFrom(mBlack, me).size());
            return c;
        }
        case "User.updatePosition": {
            JsonObject u = mUsers.get(me);
            u.addProperty("_lon", num(r.get("longtitude")));
            u.addProperty("_lat", num(r.get("latitude")));
            u.addProperty("positionTime", now());
            return null;
        }
        case "UserPhoto.add": {
            JsonObject p = subject(me, file(r.get("imageSign")), "P", "", "");
            return photoOut(p);
        }
        case "UserPhoto.getList": {
            // The whole album, oldest first: the app appends a new photo at the end and reverses the list for its strips.
            List<JsonObject> l = sorted(mSubjects.values(),
                    x -> "P".equals(str(x, "type")) && str(x, "ownerUserId").equals(r.get("userId")));
            Collections.reverse(l);
            JsonArray a = new JsonArray();
            for (JsonObject p : l) {
                a.add(photoOut(p));
            }
            return a;
        }
        case "UserPhoto.remove": {
            JsonObject p = mSubjects.get(toInt(r.get("id")));
            if (p == null || !"P".equals(str(p, "type")) || !me.equals(str(p, "ownerUserId"))) {
                throw new Err("err.input.noPhoto", "照片不存在");
            }
            removeSubject(p);
            return null;
        }
        case "UserVisit.getList":
            return relList(mVisits, r.get("userId"), false, r, ext);
        case "Blacklist.getList":
            return relList(mBlack, me, true, r, ext);
        case "UserLike.add":
        case "UserLike.remove":
        case "Blacklist.add":
        case "Blacklist.remove": {
            String other = r.get("otherUserId");
            user(other);
            if (other.equals(me)) {
                throw new Err("err.input.self", "不能对自己操作");
            }
            Map<String, Integer> m = cmd.startsWith("UserLike") ? mUserLikes : mBlack;
            if (cmd.endsWith("add")) {
                if (!m.containsKey(me + ">" + other)) {
                    rec(m, me + ">" + other);
                }
            } else {
                m.remove(me + ">" + other);
            }
            return null;
        }
        case "UserLike.getRelation":
            return mGson.toJsonTree(relation(me, r.get("otherUserId")));
        case "Ta.getList":
            return taList(me, ext);
        case "Ta.getNearbyList":
        case "Ta.getMeLikeList":
        case "Ta.getLikeMeList":
        case "Ta.getLikeBothList":
            return page(tas(me, cmd.substring(6, cmd.length() - 4)), r, ext, (t, e) -> addUser(e, str(t, "otherUserId"), me));
        case "Subject.publish": {
            String media = file(r.get("mediaSign"));
            String type = "V".equals(r.get("type")) ? "V" : "S";
            JsonObject ring = subject(me, media, type, r.get("title"), r.get("tagName"));
            ring.addProperty("_cover", r.get("coverImageSign"));
            ring.addProperty("_lon", num(r.get("longtitude")));
            ring.addProperty("_lat", num(r.get("latitude")));
            return ringOut(ring, me, ext);
        }
        case "Subject.get": {
            JsonObject ring = asked(r.get("subjectId"), false);
            return feedOut(ring, me, ext);
        }
        case "Subject.getDetail":
            return ringOut(asked(r.get("subjectId"), true), me, ext);
        case "Subject.delete": {
            JsonObject ring = ring(r.get("subjectId"), false);
            if (me == null || !me.equals(str(ring, "ownerUserId"))) {
                throw new Err("err.auth.notOwner", "只能删除自己的铃声");
            }
            removeSubject(ring);
            return null;
        }
        case "Subject.getTopList": {
            String sex = r.get("sex");
            List<JsonObject> l = rings(x -> sex.isEmpty() || sex.equals(str(mUsers.get(str(x, "ownerUserId")), "sex")));
            l.sort(Comparator.comparingInt((JsonObject x) -> -count(mRingLikes, str(x, "subjectId"))));
            return ringPage(l, r, me, ext);
        }
        case "Subject.getTagList":
        case "Subject.getSelectList": {
            String sex = r.get("sex");
            String tag = r.get("tagName");
            // 热门, 最新 and 经典 are list kinds, not tags: all rings, by likes, newest first or by favourites
            boolean kind = tag.matches("热门|最新|经典");
            List<JsonObject> l = rings(x -> (tag.isEmpty() || kind || tag.equals(str(x, "_tag")))
                    && (sex.isEmpty() || sex.equals(str(mUsers.get(str(x, "ownerUserId")), "sex"))));
            if (kind && !"最新".equals(tag)) {
                Map<String, Integer> m = "热门".equals(tag) ? mRingLikes : mFavs;
                l.sort(Comparator.comparingInt((JsonObject x) -> -count(m, str(x, "subjectId"))));
            }
            return ringPage(l, r, me, ext);
        }
        case "Subject.getTagTaList":
            return ringPage(rings(x -> me != null && mUserLikes.containsKey(me + ">" + str(x, "ownerUserId"))), r, me, ext);
        case "Subject.getTagNearbyList":
            return ringPage(near(rings(x -> true), r), r, me, ext);
        case "Subject.getRandomList": {
            String tag = r.get("tagName");
            List<JsonObject> l = rings(x -> "万能".equals(tag) || tag.equals(str(x, "_tag")));
            Collections.shuffle(l, mRandom);
            if (!r.get("idCompare").isEmpty() && !r.get("idCompare").equals("<2147483648")) {
                l.clear();
            }
            return ringPage(l, r, me, ext);
        }
        case "Subject.getRecordList":
            return ringPage(rings(x -> str(x, "ownerUserId").equals(r.get("userId"))), r, me, ext);
        case "SubjectLike.getList":
            return ringPage(byRecord(mRingLikes, me), r, me, ext);
        case "SubjectFavo.getList":
            return ringPage(byRecord(mFavs, me), r, me, ext);
        case "Subject.getSample": {
            List<String> titles = new ArrayList<String>();
            for (JsonObject x : rings(x -> !str(x, "title").isEmpty())) {
                if (!titles.contains(str(x, "title"))) {
                    titles.add(str(x, "title"));
                }
            }
            Collections.shuffle(titles, mRandom);
            return titles.size() < 3 ? null : mGson.toJsonTree(titles.subList(0, 3));
        }
        case "SubjectLike.add": {
            JsonObject ring = ring(r.get("subjectId"), true);
            if (!mRingLikes.containsKey(me + ">" + str(ring, "subjectId"))) {
                rec(mRingLikes, me + ">" + str(ring, "subjectId"));
                notice(str(ring, "ownerUserId"), me, "like", str(ring, "subjectId"), "", "");
            }
            return null;
        }
        case "SubjectFavo.add":
            rec(mFavs, me + ">" + str(ring(r.get("subjectId"), true), "subjectId"));
            return null;
        case "SubjectFavo.remove":
            mFavs.remove(me + ">" + r.get("subjectId"));
            return null;
        case "SubjectComment.add":
            return addComment(r, me, ext);
        case "SubjectComment.getList": {
            String sid = r.get("subjectId");
            String uid = r.get("userId");
            List<JsonObject> l = sorted(mComments.values(), c -> sid.isEmpty() ? str(c, "ownerUserId").equals(uid)
                    : str(c, "subjectId").equals(sid));
            return page(l, r, ext, (c, e) -> commentExt(c, e, me));
        }
        case "Alarm.getCommentListByOwner": {
            String status = r.get("status");
            return page(sorted(mComments.values(), c -> inbox(c, me) && (status.isEmpty() || status.equals(str(c, "status")))),
                    r, ext, (c, e) -> {
                        commentExt(c, e, me);
                        subjectExt(e, str(c, "subjectId"), me);
                    });
        }
        case "SubjectComment.getCountBySubjectOwner": {
            String status = r.get("status");
            return mGson.toJsonTree(newer(sorted(mComments.values(), c -> inbox(c, me)
                    && (status.isEmpty() || status.equals(str(c, "status")))), r.get("idCompare")));
        }
        case "SubjectComment.mdelete":
            for (String id : r.get("ids").split(",")) {
                JsonObject c = mComments.get(toInt(id.trim()));
                if (c != null && (me.equals(str(c, "ownerUserId")) || me.equals(str(c, "_subjectOwner")))) {
                    mComments.remove(toInt(id.trim()));
                }
            }
            return null;
        case "SubjectMessage.getListByOwnerUserId":
            return page(sorted(mNotices.values(), n -> me.equals(str(n, "_to"))), r, ext, (n, e) -> {
                addUser(e, str(n, "opUserId"), me);
                subjectExt(e, str(n, "subjectId"), me);
            });
        case "SubjectMessage.getCountByOwnerUserId":
            return mGson.toJsonTree(newer(sorted(mNotices.values(), n -> me.equals(str(n, "_to"))), r.get("idCompare")));
        case "SubjectMessage.addExpression": {
            String to = r.get("opUserId");
            user(to);
            if (!r.get("type").matches("kiss|ogle|laugh")) {
                throw new Err("err.input.type", "类型错误");
            }
            JsonObject target = mNotices.get(toInt(r.get("targetId")));
            String reply = target != null && me.equals(str(target, "_to")) ? str(target, "type") : "";
            notice(to, me, r.get("type"), "", "", reply);
            return null;
        }
        case "Report.add": {
            JsonObject o = new JsonObject();
            for (String k : new String[] {"targetId", "targetType", "reportType"}) {
                o.addProperty(k, r.get(k));
            }
            o.addProperty("reporter", me == null ? "0" : me);
            mReports.add(o);
            return null;
        }
        case "Share.getUrl":
            return mGson.toJsonTree("/s/share/" + str(ring(r.get("sobj"), false), "subjectId"));
        case "Banner.getList":
            return page(mBanners, r, ext, null);
        case "Setting.get": {
            JsonObject o = new JsonObject();
            o.addProperty("alarmDuration", 60);
            for (String sex : new String[] {"Male", "Female"}) {
                List<JsonObject> l = rings(x -> sex.substring(0, 1).equals(str(mUsers.get(str(x, "ownerUserId")), "sex")));
                l.sort(Comparator.comparingInt((JsonObject x) -> -count(mRingLikes, str(x, "subjectId"))));
                if (!l.isEmpty()) {
                    o.add("experienceSubjectFor" + sex, ringOut(l.get(0), me, null));
                }
            }
            return o;
        }
        case "Alarm.add": {
            JsonObject a = copyParams(r, "otherUserId", "mediaSign", "otherId", "isRand", "alarmTime", "alarmInterval",
                    "beginTime", "endTime", "tagName", "alarmWeek1", "alarmWeek2", "alarmWeek3", "alarmWeek4",
                    "alarmWeek5", "alarmWeek6", "alarmWeek7");
            a.addProperty("id", nextId());
            a.addProperty("_owner", me);
            mAlarms.add(a);
            JsonObject ring = mSubjects.get(toInt(r.get("otherId")));
            if (ring != null) {
                notice(str(ring, "ownerUserId"), me, "alarm", str(ring, "subjectId"), "", "");
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", str(a, "id"));
            return o;
        }
        case "AlarmHistory.add": {
            JsonObject h = copyParams(r, "otherUserId", "subjectId", "tagName", "isRand");
            int id = nextId();
            h.addProperty("id", String.valueOf(id));
            h.addProperty("alarmTime", (long) num(r.get("alarmTime")));
            h.addProperty("_owner", me);
            mHistory.put(id, h);
            return null;
        }
        case "AlarmHistory.getList":
            return page(sorted(mHistory.values(), h -> me.equals(str(h, "_owner"))), r, ext, (h, e) -> {
                addUser(e, str(h, "otherUserId"), me);
                JsonObject ring = mSubjects.get(toInt(str(h, "subjectId")));
                if (ring != null) {
                    h.add("subject", ringOut(ring, me, null));
                }
            });
        case "AlarmHistory.remove":
            for (String id : r.get("ids").split(",")) {
                JsonObject h = mHistory.get(toInt(id.trim()));
                if (h != null && me.equals(str(h, "_owner"))) {
                    mHistory.remove(toInt(id.trim()));
                }
            }
            return null;
        case "Feed.getCount": {
            JsonObject u = mUsers.get(me);
            JsonObject o = new JsonObject();
            String[] keys = {"unread_total", "unread_to", "unread_by", "unread_both"};
            for (int t = 0; t < 4; t++) {
                o.addProperty(keys[t], newer(feeds(me, String.valueOf(t)), ">" + u.get("_seen" + t)));
            }
            return o;
        }
        case "Feed.getList": {
            String type = r.get("type").isEmpty() ? "0" : r.get("type");
            List<JsonObject> l = feeds(me, type);
            if (!l.isEmpty() && (r.get("idCompare").isEmpty() || r.get("idCompare").equals("<2147483648"))) {
                mUsers.get(me).addProperty("_seen" + type, toInt(str(l.get(0), "subjectId")));
            }
            return page(l, r, ext, (f, e) -> fill(f, feedOut(f, me, e)));
        }
        case "Feed.getNearbyList":
            return page(near(sorted(mSubjects.values(), x -> me != null && !me.equals(str(x, "ownerUserId"))), r), r, ext,
                    (f, e) -> fill(f, feedOut(f, me, e)));
        case "UserSettings.set":
            mUsers.get(me).addProperty("_set_" + r.get("type"), r.get("settings"));
            return null;
        case "UserPush.addxg":
            mUsers.get(me).addProperty("_xgToken", r.get("xgToken"));
            return null;
        case "Alarm.getServer": {
            JsonObject o = new JsonObject();
            o.addProperty("host", r.get("_host"));
            o.addProperty("cdnHost", r.get("_host"));
            return o;
        }
        case "CCP.querySubAccount":
            return r.get("userId").equals(me) ? mUsers.get(me).get("_ccp")
                    : userOut(user(r.get("userId")), me).get("ccpAccount");
        case "CCP.createSubAccount":
            return mUsers.get(me).get("_ccp");
        case "Letter.checkAuth": {
            String to = r.get("receiverId");
            for (JsonObject u : mUsers.values()) {
                if (str(u.getAsJsonObject("_ccp"), "voipAccount").equals(to)) {
                    to = str(u, "userId");
                }
            }
            user(to);
            boolean mine = mBlack.containsKey(me + ">" + to);
            boolean theirs = mBlack.containsKey(to + ">" + me);
            if (mine && theirs) {
                throw new Err("err.letter.bothBlackBlock", "你们互相拉黑了");
            } else if (mine) {
                throw new Err("err.letter.blackBlock", "你已拉黑对方");
            } else if (theirs) {
                throw new Err("err.letter.blackBlocked", "对方已拉黑你");
            }
            return null;
        }
        case "Letter.getPunish": {
            String[] list = PUNISH.get(r.get("type"));
            if (list == null) {
                throw new Err("err.input.type", "类型错误");
            }
            return mGson.toJsonTree(list[mRandom.nextInt(list.length)]);
        }
        default:
            throw new Err("err.cmd.unknown", "未知命令 " + cmd);
        }
    }

    // ---- users ----

    private JsonElement registry(Req r, JsonObject ext) throws Err {
        if (r.get("thirdId").isEmpty()) {
            throw new Err("err.input.thirdId", "登录失败");
        }
        String key = r.get("thirdType") + ":" + r.get("thirdId");
        String uid = mThirdIds.get(key);
        boolean created = uid == null;
        JsonObject u;
        if (created) {
            uid = String.valueOf(nextId());
            u = new JsonObject();
            u.addProperty("userId", uid);
            u.addProperty("nickName", r.get("nickName"));
            u.addProperty("time", now());
            JsonObject ccp = new JsonObject();
            ccp.addProperty("id", uid);
            ccp.addProperty("userId", uid);
            ccp.addProperty("subAccountSid", token());
            ccp.addProperty("subAccountPwd", token());
            ccp.addProperty("subToken", token());
            ccp.addProperty("voipAccount", String.valueOf(80000000L + Long.parseLong(uid)));
            ccp.addProperty("voipPwd", token().substring(0, 8));
            ccp.addProperty("time", now());
            ccp.addProperty("modifyTime", now());
            u.add("_ccp", ccp);
            mUsers.put(uid, u);
            mThirdIds.put(key, uid);
        } else {
            u = mUsers.get(uid);
        }
        if (!r.get("sex").isEmpty()) {
            u.addProperty("sex", r.get("sex"));
        }
        u.addProperty("loginTime", now());
        u.addProperty("_spssid", token());
        JsonObject o = new JsonObject();
        o.addProperty("userId", uid);
        o.addProperty("nickName", str(u, "nickName"));
        o.addProperty("SPSSID", str(u, "_spssid"));
        o.addProperty("newUser", created);
        o.add("ccpAccount", u.get("_ccp"));
        addUser(ext, uid, uid);
        return o;
    }

    private JsonElement saveInfo(Req r) throws Err {
        JsonObject u = mUsers.get(r.uid);
        if (!r.get("userId").isEmpty() && !r.get("userId").equals(r.uid)) {
            throw new Err("err.auth.notOwner", "只能修改自己的资料");
        }
        String nick = r.params.get("nickName");
        if (nick != null) {
            for (JsonObject o : mUsers.values()) {
                if (o != u && nick.equals(str(o, "nickName"))) {
                    throw new Err("err.input.nickUsed", "昵称已被使用");
                }
            }
        }
        if (r.params.containsKey("headImageSign")) {
            file(r.params.get("headImageSign"));
        }
        if (r.params.containsKey("sex") && !r.params.get("sex").matches("M|F|U")) {
            throw new Err("err.input.sex", "性别错误");
        }
        for (String k : new String[] {"nickName", "selfDescription", "sex", "headImageSign"}) {
            if (r.params.containsKey(k)) {
                u.addProperty(k, r.params.get(k));
            }
        }
        for (String k : new String[] {"birthYear", "birthMonth", "birthDay", "horoscope"}) {
            if (r.params.containsKey(k)) {
                u.addProperty(k, toInt(r.params.get(k)));
            }
        }
        if (r.params.containsKey("exInfo")) {
            try {
                JsonObject ex = JsonParser.parseString(r.params.get("exInfo")).getAsJsonObject();
                if (ex.has("hobby") && !ex.get("hobby").isJsonNull()) {
                    u.addProperty("hobby", ex.get("hobby").getAsString());
                }
            } catch (RuntimeException e) {
                throw new Err("err.input.exInfo", "资料格式错误");
            }
        }
        return null;
    }

    private JsonObject user(String uid) throws Err {
        JsonObject u = mUsers.get(uid);
        if (u == null) {
            throw new Err("err.input.noUser", "用户不存在");
        }
        return u;
    }

    /** A user as the viewer sees it: relation, distance, ring count and the chat account's public part. */
    private JsonObject userOut(JsonObject u, String viewer) {
        JsonObject o = pub(u);
        String uid = str(u, "userId");
        o.addProperty("id", uid);
        o.addProperty("relation", relation(viewer, uid));
        o.addProperty("subject_count", rings(x -> uid.equals(str(x, "ownerUserId"))).size());
        JsonObject v = mUsers.get(viewer);
        if (v != null && u.has("_lon") && v.has("_lon")) {
            o.addProperty("distance", km(v, u));
        }
        JsonObject ccp = new JsonObject();
        ccp.addProperty("userId", uid);
        ccp.addProperty("voipAccount", str(u.getAsJsonObject("_ccp"), "voipAccount"));
        o.add("ccpAccount", ccp);
        return o;
    }

    private void addUser(JsonObject ext, String uid, String viewer) {
        JsonObject u = mUsers.get(uid);
        if (u != null) {
            child(ext, "user").add(uid, userOut(u, viewer));
        }
    }

    private String relation(String a, String b) {
        if (a == null || b == null) {
            return "none";
        }
        if (mBlack.containsKey(a + ">" + b)) {
            return "black_to";
        }
        if (mBlack.containsKey(b + ">" + a)) {
            return "black_by";
        }
        boolean to = mUserLikes.containsKey(a + ">" + b);
        boolean by = mUserLikes.containsKey(b + ">" + a);
        return to && by ? "both" : to ? "to" : by ? "by" : "none";
    }

    /** Visits (to me, none by those I blacklisted) or blacklist (from me) as {id, otherUserId, time} + ext.user. */
    private JsonElement relList(Map<String, Integer> m, String uid, boolean fromMe, Req r, JsonObject ext) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (Map.Entry<String, Integer> e : m.entrySet()) {
            String[] ab = e.getKey().split(">");
            if (ab[fromMe ? 0 : 1].equals(uid) && (fromMe || !mBlack.containsKey(uid + ">" + ab[0]))) {
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(e.getValue()));
                o.addProperty("otherUserId", ab[fromMe ? 1 : 0]);
                o.addProperty("time", mTimes.get(e.getValue()));
                l.add(o);
            }
        }
        return page(byId(l), r, ext, (o, e) -> addUser(e, str(o, "otherUserId"), r.uid));
    }

    /** Ta entries of one kind: MeLike, LikeMe, LikeBoth or Nearby. */
    private List<JsonObject> tas(String me, String kind) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        // signed out (user 0): no relations and no position
        JsonObject mine = me == null ? new JsonObject() : mUsers.get(me);
        for (JsonObject u : mUsers.values()) {
            String uid = str(u, "userId");
            String rel = relation(me, uid);
            Integer id = null;
            if (uid.equals(me) || rel.startsWith("black")) {
                continue;
            } else if ("Nearby".equals(kind)) {
                id = u.has("_lon") && mine.has("_lon") ? Integer.valueOf(uid) : null;
            } else if ("MeLike".equals(kind) && rel.matches("to|both") || "LikeBoth".equals(kind) && rel.equals("both")) {
                id = mUserLikes.get(me + ">" + uid);
            } else if ("LikeMe".equals(kind) && rel.matches("by|both")) {
                id = mUserLikes.get(uid + ">" + me);
            }
            if (id != null) {
                JsonObject t = new JsonObject();
                t.addProperty("id", String.valueOf(id));
                t.addProperty("otherUserId", uid);
                if (u.has("_lon") && mine.has("_lon")) {
                    t.addProperty("distance", km(mine, u));
                }
                l.add(t);
            }
        }
        return byId(l);
    }

    private JsonElement taList(String me, JsonObject ext) {
        JsonObject o = new JsonObject();
        String[][] kinds = {{"like", "MeLike"}, {"liked", "LikeMe"}, {"both", "LikeBoth"}, {"nearby", "Nearby"}};
        for (String[] k : kinds) {
            JsonArray a = new JsonArray();
            for (JsonObject t : tas(me, k[1])) {
                a.add(t);
                addUser(ext, str(t, "otherUserId"), me);
            }
            o.add(k[0], a);
        }
        return o;
    }

    // ---- subjects (rings S|V, photos P) ----

    private JsonObject subject(String owner, String sign, String type, String title, String tag) {
        int id = nextId();
        JsonObject x = new JsonObject();
        x.addProperty("id", String.valueOf(id));
        x.addProperty("subjectId", String.valueOf(id));
        x.addProperty("ownerUserId", owner);
        x.addProperty("title", title);
        x.addProperty("time", now());
        x.addProperty("cityNum", "");
        x.addProperty("mediaSign", sign);
        x.addProperty("type", type);
        x.addProperty("_tag", tag);
        mSubjects.put(id, x);
        return x;
    }

    private void removeSubject(JsonObject x) {
        String sid = str(x, "subjectId");
        mSubjects.remove(toInt(sid));
        if (!"P".equals(str(x, "type"))) {
            x.addProperty("mediaSign", "");
            mDeleted.put(toInt(sid), x);
        }
        mComments.values().removeIf(c -> sid.equals(str(c, "subjectId")));
        for (Map<String, Integer> m : Arrays.asList(mRingLikes, mFavs)) {
            m.keySet().removeIf(k -> k.endsWith(">" + sid));
        }
    }

    private JsonObject ring(String id, boolean ringOnly) throws Err {
        JsonObject x = mSubjects.get(toInt(id));
        if (x == null || ringOnly && "P".equals(str(x, "type"))) {
            throw new Err("err.input.noSubject", "铃声已删除");
        }
        return x;
    }

    /** A subject asked for by id: a deleted ring answers from its record. */
    private JsonObject asked(String id, boolean ringOnly) throws Err {
        JsonObject x = mDeleted.get(toInt(id));
        return x != null ? x : ring(id, ringOnly);
    }

    private List<JsonObject> rings(Predicate<JsonObject> f) {
        return sorted(mSubjects.values(), x -> !"P".equals(str(x, "type")) && f.test(x));
    }

    /** Rings in the order of the viewer's records (likes or favourites), newest record first. */
    private List<JsonObject> byRecord(Map<String, Integer> m, String me) {
        List<String> keys = keysFrom(m, me);
        keys.sort(Comparator.comparingInt((String k) -> -m.get(k)));
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (String k : keys) {
            JsonObject x = mSubjects.get(toInt(k.substring(k.indexOf('>') + 1)));
            if (x != null) {
                l.add(x);
            }
        }
        return l;
    }

    private List<JsonObject> near(List<JsonObject> l, Req r) {
        JsonObject here = new JsonObject();
        here.addProperty("_lon", num(r.get("longtitude")));
        here.addProperty("_lat", num(r.get("latitude")));
        boolean known = num(r.get("longtitude")) != 0 || num(r.get("latitude")) != 0;
        l.removeIf(x -> !x.has("_lon") || known && km(here, x) > 50);
        return l;
    }

    private JsonObject pubRing(JsonObject ring, String viewer) {
        JsonObject o = pub(ring);
        JsonObject owner = mUsers.get(str(ring, "ownerUserId"));
        if (owner != null) {
            o.add("user", userOut(owner, viewer));
        }
        return o;
    }

    private JsonObject ringOut(JsonObject ring, String viewer, JsonObject ext) {
        if (ext != null) {
            subjectExt(ext, str(ring, "subjectId"), viewer);
        }
        return pubRing(ring, viewer);
    }

    private JsonObject feedOut(JsonObject ring, String viewer, JsonObject ext) {
        JsonObject o = ringOut(ring, viewer, ext);
        o.addProperty("relation", relation(viewer, str(ring, "ownerUserId")));
        JsonArray comments = new JsonArray();
        List<JsonObject> l = sorted(mComments.values(), c -> str(c, "subjectId").equals(str(ring, "subjectId")));
        for (JsonObject c : l.subList(0, Math.min(5, l.size()))) {
            comments.add(pub(c));
            commentExt(c, ext, viewer);
        }
        o.add("comment", comments);
        return o;
    }

    /** ext.subject, counter, isLike, isFavo and the owner for one subject. */
    private void subjectExt(JsonObject ext, String sid, String viewer) {
        JsonObject ring = mSubjects.get(toInt(sid));
        if (ring == null) {
            return;
        }
        child(ext, "subject").add(sid, pubRing(ring, viewer));
        addUser(ext, str(ring, "ownerUserId"), viewer);
        JsonObject counter = child(ext, "counter");
        child(counter, "subjectLiked").addProperty(sid, count(mRingLikes, sid));
        child(counter, "subjectFavoed").addProperty(sid, count(mFavs, sid));
        child(counter, "subjectCommented").addProperty(sid,
                sorted(mComments.values(), c -> sid.equals(str(c, "subjectId"))).size());
        child(counter, "visit").addProperty(sid, mPlays.getOrDefault(str(ring, "mediaSign"), 0));
        int used = 0;
        for (JsonObject a : mAlarms) {
            used += sid.equals(str(a, "otherId")) ? 1 : 0;
        }
        child(counter, "setting").addProperty(sid, used);
        child(ext, "isLike").addProperty(sid, mRingLikes.containsKey(viewer + ">" + sid) ? 1 : 0);
        child(ext, "isFavo").addProperty(sid, mFavs.containsKey(viewer + ">" + sid) ? 1 : 0);
    }

    private JsonElement ringPage(List<JsonObject> l, Req r, String me, JsonObject ext) {
        return page(l, r, ext, (x, e) -> fill(x, ringOut(x, me, e)));
    }

    /** Subjects of users related to me (type 0 any, 1 I like, 2 like me, 3 both), newest first. */
    private List<JsonObject> feeds(String me, String type) {
        return sorted(mSubjects.values(), x -> {
            String rel = relation(me, str(x, "ownerUserId"));
            switch (type) {
            case "1":
                return rel.matches("to|both");
            case "2":
                return rel.matches("by|both");
            case "3":
                return rel.equals("both");
            default:
                return rel.matches("to|by|both");
            }
        });
    }

    // ---- comments and notices ----

    private JsonElement addComment(Req r, String me, JsonObject ext) throws Err {
        JsonObject ring = ring(r.get("subjectId"), false);
        String content = r.get("content").trim();
        if (content.isEmpty()) {
            throw new Err("err.input.content", "评论不能为空");
        }
        int id = nextId();
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(id));
        c.addProperty("commentId", String.valueOf(id));
        c.addProperty("subjectId", str(ring, "subjectId"));
        c.addProperty("time", now());
        c.addProperty("content", content);
        c.addProperty("ownerUserId", me);
        c.addProperty("status", "0");
        c.addProperty("_subjectOwner", str(ring, "ownerUserId"));
        JsonObject to = mComments.get(toInt(r.get("replytoId")));
        if (to != null) {
            c.addProperty("replytoId", str(to, "commentId"));
            c.addProperty("replytoUserId", str(to, "ownerUserId"));
        }
        mComments.put(id, c);
        commentExt(c, ext, me);
        return pub(c);
    }

    /** Comments on my subjects or replies to me, by others. */
    private static boolean inbox(JsonObject c, String uid) {
        return !uid.equals(str(c, "ownerUserId")) && (uid.equals(str(c, "_subjectOwner")) || uid.equals(str(c, "replytoUserId")));
    }

    private void commentExt(JsonObject c, JsonObject ext, String viewer) {
        if (ext != null) {
            addUser(ext, str(c, "ownerUserId"), viewer);
            addUser(ext, str(c, "replytoUserId"), viewer);
        }
    }

    private void notice(String to, String from, String type, String sid, String content, String reply) {
        if (to == null || to.equals(from) || mBlack.containsKey(to + ">" + from)) {
            return;
        }
        int id = nextId();
        JsonObject n = new JsonObject();
        n.addProperty("id", String.valueOf(id));
        n.addProperty("type", type);
        n.addProperty("time", now());
        n.addProperty("content", content);
        n.addProperty("opUserId", from);
        n.addProperty("subjectId", sid);
        n.addProperty("reply", reply);
        n.addProperty("_to", to);
        mNotices.put(id, n);
    }

    // ---- uploads and chat relay ----

    private String upload(String path, Req r) throws Err {
        JsonObject o = new JsonObject();
        if (path.endsWith("/image")) {
            o.addProperty("sign", store(r.files.get("image")));
        } else if (path.endsWith("/media")) {
            byte[] media = null;
            for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
                if (!"cover".equals(e.getKey()) && media == null) {
                    media = e.getValue();
                }
            }
            o.addProperty("mediaSign", store(media));
            o.addProperty("coverImageSign", r.files.containsKey("cover") ? store(r.files.get("cover")) : "");
        } else {
            throw new Err("err.notFound", path);
        }
        return envelope(o, null);
    }

    /** An uploaded file's sign, checked. */
    private String file(String sign) throws Err {
        if (!mFiles.containsKey(sign)) {
            throw new Err("err.input.sign", "文件不存在");
        }
        return sign;
    }

    private String store(byte[] data) throws Err {
        if (data == null || data.length == 0) {
            throw new Err("err.input.file", "文件为空");
        }
        String sign = token();
        mFiles.put(sign, data);
        return sign;
    }

    private String chat(String op, Req r) throws Err {
        String sid = r.get("sid");
        JsonObject me = null;
        for (JsonObject u : mUsers.values()) {
            JsonObject ccp = u.getAsJsonObject("_ccp");
            if (str(ccp, "voipAccount").equals(sid) && str(ccp, "voipPwd").equals(r.get("pwd"))) {
                me = u;
            }
        }
        if (me == null) {
            throw new Err("err.auth.invalid", "聊天账号无效");
        }
        switch (op) {
        case "send": {
            String to = r.get("to");
            JsonObject peer = null;
            for (JsonObject u : mUsers.values()) {
                if (str(u.getAsJsonObject("_ccp"), "voipAccount").equals(to)) {
                    peer = u;
                }
            }
            if (peer == null) {
                throw new Err("err.ccp.noReceiver", "对方不存在");
            }
            if (mBlack.containsKey(str(peer, "userId") + ">" + str(me, "userId"))) {
                throw new Err("err.letter.blackBlocked", "对方已拉黑你");
            }
            JsonObject m = new JsonObject();
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                if (!e.getKey().matches("sid|pwd|to|_host")) {
                    m.addProperty(e.getKey(), e.getValue());
                }
            }
            int id = nextId();
            m.addProperty("id", String.valueOf(id));
            m.addProperty("msgId", token());
            m.addProperty("sender", sid);
            m.addProperty("receiver", to);
            m.addProperty("dateCreated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            mChat.put(id, m);
            return envelope(m, null);
        }
        case "poll": {
            int after = toInt(r.get("after"));
            JsonArray a = new JsonArray();
            for (Map.Entry<Integer, JsonObject> e : mChat.entrySet()) {
                if (e.getKey() > after && sid.equals(str(e.getValue(), "receiver"))) {
                    a.add(e.getValue());
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("count", a.size());
            o.add("datas", a);
            return envelope(o, null);
        }
        case "confirm": {
            List<String> ids = Arrays.asList(r.get("msgIds").split(","));
            mChat.values().removeIf(m -> sid.equals(str(m, "receiver")) && ids.contains(str(m, "msgId")));
            return envelope(null, null);
        }
        case "file": {
            String part = r.files.containsKey("file") ? "file" : null;
            if (part == null) {
                throw new Err("err.input.file", "文件为空");
            }
            JsonObject o = new JsonObject();
            String sign = store(r.files.get(part));
            o.addProperty("sign", sign);
            try {
                o.addProperty("fileUrl", "http://" + r.get("_host") + "/ccp/file/" + sign + "?fileName="
                        + java.net.URLEncoder.encode(r.names.get(part), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return envelope(o, null);
        }
        default:
            throw new Err("err.notFound", op);
        }
    }

    // ---- lists ----

    interface Decorate {
        void apply(JsonObject item, JsonObject ext);
    }

    /** One page by idCompare ("<id": after the item with that id, or older ids) or offset; limit or 20 items. */
    private JsonElement page(List<JsonObject> all, Req r, JsonObject ext, Decorate d) {
        String cmp = r.get("idCompare");
        List<JsonObject> l = all;
        if (cmp.startsWith("<") || cmp.startsWith(">")) {
            int v = toInt(cmp.substring(1));
            int at = -1;
            for (int i = 0; i < all.size() && cmp.startsWith("<"); i++) {
                if (toInt(str(all.get(i), "id")) == v) {
                    at = i;
                }
            }
            l = new ArrayList<JsonObject>();
            for (int i = at + 1; i < all.size(); i++) {
                int id = toInt(str(all.get(i), "id"));
                if (at >= 0 || (cmp.startsWith("<") ? id < v : id > v)) {
                    l.add(all.get(i));
                }
            }
        }
        int from = Math.min(toInt(r.get("offset")), l.size());
        int size = r.get("limit").isEmpty() ? PAGE : Math.max(1, toInt(r.get("limit")));
        JsonArray datas = new JsonArray();
        for (JsonObject x : l.subList(from, Math.min(l.size(), from + size))) {
            JsonObject item = x.deepCopy();
            if (d != null) {
                d.apply(item, ext);
            }
            datas.add(pub(item));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", datas.size() == 0 ? 0 : all.size());
        o.add("datas", datas);
        return o;
    }

    /** How many items have an id above the given ">id" (or all for none). */
    private static int newer(List<JsonObject> l, String cmp) {
        int v = cmp.startsWith(">") ? toInt(cmp.substring(1)) : 0;
        int n = 0;
        for (JsonObject x : l) {
            n += toInt(str(x, "id")) > v ? 1 : 0;
        }
        return n;
    }

    private static List<JsonObject> sorted(Iterable<JsonObject> src, Predicate<JsonObject> f) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonObject x : src) {
            if (f.test(x)) {
                l.add(x);
            }
        }
        return byId(l);
    }

    private static List<JsonObject> byId(List<JsonObject> l) {
        l.sort(Comparator.comparingInt((JsonObject x) -> -toInt(str(x, "id"))));
        return l;
    }

    // ---- small helpers ----

    private int nextId() {
        return mNextId++;
    }

    private void rec(Map<String, Integer> m, String key) {
        int id = nextId();
        m.put(key, id);
        mTimes.put(id, now());
    }

    private static List<String> keysFrom(Map<String, Integer> m, String a) {
        List<String> l = new ArrayList<String>();
        for (String k : m.keySet()) {
            if (k.startsWith(a + ">")) {
                l.add(k);
            }
        }
        return l;
    }

    private static List<String> keysTo(Map<String, Integer> m, String b) {
        List<String> l = new ArrayList<String>();
        for (String k : m.keySet()) {
            if (k.endsWith(">" + b)) {
                l.add(k);
            }
        }
        return l;
    }

    private static int count(Map<String, Integer> m, String b) {
        return keysTo(m, b).size();
    }

    private static JsonObject copyParams(Req r, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            if (r.params.containsKey(k)) {
                o.addProperty(k, r.params.get(k));
            }
        }
        return o;
    }

    private static JsonObject photoOut(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(p, "id"));
        o.addProperty("ownerUserId", str(p, "ownerUserId"));
        o.addProperty("imageSign", str(p, "mediaSign"));
        return o;
    }

    /** Makes target hold the entries of src only. */
    private static void fill(JsonObject target, JsonObject src) {
        target.entrySet().clear();
        for (Map.Entry<String, JsonElement> e : src.entrySet()) {
            target.add(e.getKey(), e.getValue());
        }
    }

    /** A copy without the private "_" keys. */
    private static JsonObject pub(JsonObject x) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : x.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                o.add(e.getKey(), e.getValue());
            }
        }
        return o;
    }

    private static JsonObject child(JsonObject o, String key) {
        if (!o.has(key)) {
            o.add(key, new JsonObject());
        }
        return o.getAsJsonObject(key);
    }

    private static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    private static int toInt(String v) {
        try {
            return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Long.parseLong(v.trim())));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double num(String v) {
        try {
            return Double.parseDouble(v);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private String token() {
        return Long.toHexString(mRandom.nextLong() | Long.MIN_VALUE) + Long.toHexString(mRandom.nextLong() | Long.MIN_VALUE);
    }

    /** Distance in km between two objects holding _lon/_lat. */
    private static double km(JsonObject a, JsonObject b) {
        double la1 = Math.toRadians(a.get("_lat").getAsDouble());
        double la2 = Math.toRadians(b.get("_lat").getAsDouble());
        double dl = Math.toRadians(b.get("_lon").getAsDouble() - a.get("_lon").getAsDouble());
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
        return Math.round(12742 * Math.asin(Math.min(1, Math.sqrt(h))) * 10) / 10.0;
    }
}
