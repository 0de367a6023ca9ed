/*
 * Runs an HTTP server on a cached thread pool with one handler that routes by path. /webapi/status
 * answers the ping, /stream/ serves a file to the holder of a session, and image GETs skip the
 * signature check; every other path must pass authorized() before library() or mediaFiles()
 * dispatches it. The library is an in-memory map that scan() brings in line with the folder on
 * status, list and lookup calls. Uploads grow as .part files in a hidden work folder and move into
 * the folder on commit, while web downloads run on threads of their own. The media, session,
 * upload and download maps and their id counters are guarded by this object's monitor, and every
 * library change bumps modDate through touch().
 */
package stubs.pc;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the desktop app on the user's PC: serves the video files of one folder of this
 * machine over plain HTTP, the way the app's RPDeviceRequest classes call it.
 * <p>
 * Not provided: transcoding and HLS. Every playback or download URL serves the source file's
 * bytes (with byte ranges), whatever delivery_type or profile was asked; codecs, duration, size in
 * pixels and bitrate are not probed and read 0 or absent.
 */
public class PcServer {

    /** The library base URL the ping announces; requests append media_info, media_files... */
    public static final String BASE = "/webapi/library/";
    static final String VERSION = "2.1";
    /** The version the ping announces (a test may announce an older PC app). */
    public volatile String version = VERSION;

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create();
    private static final String[] VIDEO_EXT = {"mp4", "m4v", "mov", "mkv", "avi", "wmv", "asf", "flv",
            "webm", "3gp", "mpg", "mpeg", "ts", "rm", "rmvb", "rv", "rmhd"};
    private static final Pattern MEDIA_ID = Pattern.compile("media_info/(\\d+)(/url|/image)?");
    private static final Pattern ROOT_ITEM = Pattern.compile("media_info/([^/]+)/items/(\\d+)");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File folder;
    private final File work;
    private final String instanceId;
    /** The user signed in on this PC; null accepts any user (the signature can't be verified). */
    private final String userId;

    private final Map<String, Media> media = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<Integer, Download> downloads = new LinkedHashMap<>();
    private long nextMediaId = 1;
    private int nextDownloadId = 1;
    private long modDate;

    /** One item of the library, in the JSON names of DeviceMediaInfo.MediaInfo. */
    static class Media {
        String id;
        String title;
        String fileName;
        long fileSize;
        String fileFormat;
        String filePath;
        String mediaType = "video";
        String mimeType;
        String status = "active";
        long addDate;
        long modDate;
        long createDate;
        long accessDate;
        int resumeOffset;
        String imageUrl;
        String source;
        String sourceId;
        transient File file;
        transient File image;
    }

    static class Upload {
        String uploadId;
        long offset;
        transient JsonObject init;
        transient File part;
        transient File image;
    }

    /** A web download, in the JSON names of DeviceDownloadItemInfo and DeviceDownloadList.Item. */
    static class Download {
        int id;
        String url;
        String title;
        volatile int status = 1;
        volatile int percent;
        int downloadQuality;
        long assetId;
        transient volatile boolean cancelled;
    }

    private PcServer(int port, File folder, String instanceId, String userId) throws IOException {
        this.folder = folder.getAbsoluteFile();
        this.work = new File(this.folder, ".pcserver");
        this.instanceId = instanceId;
        this.userId = userId;
        work.mkdirs();
        scan();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static PcServer start(int port, File videoFolder, String instanceId) {
        return start(port, videoFolder, instanceId, null);
    }

    /**
     * @param userId the cloud user id signed in on this PC; requests are then accepted only when
     *               their Authorization header is signed for that user.
     */
    public static PcServer start(int port, File videoFolder, String instanceId, String userId) {
        try {
            return new PcServer(port, videoFolder, instanceId, userId);
        } catch (IOException e) {
            throw new IllegalStateException("PC stand-in cannot listen on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        synchronized (this) {
            for (Download d : downloads.values()) {
                d.cancelled = true;
            }
        }
    }

    /** Usage: PcServer PORT VIDEO_FOLDER INSTANCE_ID [USER_ID] */
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: PcServer PORT VIDEO_FOLDER INSTANCE_ID [USER_ID]");
            System.exit(2);
        }
        PcServer s = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args.length > 3 ? args[3] : null);
        System.out.println("PC stand-in on 127.0.0.1:" + s.port() + " serving " + s.folder);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = Http.query(ex.getRequestURI());
            if (path.equals("/webapi/status")) {
                ping(ex);
            } else if (path.startsWith("/stream/")) {
                stream(ex, path.substring("/stream/".length()), q.get("sid"));
            } else if (path.startsWith(BASE) && path.endsWith("/image") && method.equals("GET")) {
                // Image loaders send no signed headers.
                image(ex, path.substring(BASE.length()));
            } else if (!authorized(ex)) {
                error(ex, 401, "unauthorized", "request not signed for the user on this PC");
            } else if (path.equals("/transcode/stopsession")) {
                stopSession(ex, q.get("sid"));
            } else if (path.startsWith(BASE)) {
                library(ex, method, path.substring(BASE.length()), q);
            } else {
                error(ex, 404, "not_found", "no such path");
            }
        } catch (RuntimeException e) {
            error(ex, 400, "bad_request", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void library(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
        Matcher m;
        if (path.equals("media_info/status") && method.equals("GET")) {
            JsonObject o = new JsonObject();
            synchronized (this) {
                scan();
                o.addProperty("mod_date", modDate);
            }
            json(ex, 200, o);
        } else if (path.equals("media_info") && method.equals("GET")) {
            list(ex, q);
        } else if ((m = MEDIA_ID.matcher(path)).matches() && m.group(2) == null) {
            metadata(ex, method, m.group(1));
        } else if (m.matches() && m.group(2).equals("/url") && method.equals("GET")) {
            url(ex, m.group(1), q);
        } else if ((m = ROOT_ITEM.matcher(path)).matches() && method.equals("DELETE")) {
            delete(ex, m.group(1), m.group(2), q.get("action"));
        } else if (path.startsWith("media_files")) {
            mediaFiles(ex, method, path.substring("media_files".length()), q);
        } else {
            error(ex, 404, "not_found", "no such path");
        }
    }

    private void mediaFiles(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
        if (path.equals("/init") && method.equals("POST")) {
            uploadInit(ex);
        } else if (path.isEmpty() && method.equals("POST")) {
            uploadChunk(ex, q.get("upload_id"), Long.parseLong(q.get("offset")));
        } else if (path.equals("/upload_status") && method.equals("GET")) {
            Upload u = upload(ex, q.get("upload_id"));
            if (u != null) {
                json(ex, 200, u);
            }
        } else if (path.equals("/images") && method.equals("POST")) {
            uploadImage(ex, q.get("upload_id"));
        } else if (path.equals("/commit") && method.equals("POST")) {
            commit(ex, q.get("upload_id"));
        } else if (path.startsWith("/uploads/") && method.equals("DELETE")) {
            uploadDelete(ex, path.substring("/uploads/".length()));
        } else if (path.equals("/request_download") && method.equals("POST")) {
            requestDownload(ex);
        } else if (path.equals("/list_downloads") && method.equals("GET")) {
            listDownloads(ex, q.get("download_id"));
        } else if (path.startsWith("/downloads/") && method.equals("DELETE")) {
            cancelDownload(ex, Integer.parseInt(path.substring("/downloads/".length())));
        } else {
            error(ex, 404, "not_found", "no such path");
        }
    }

    // ------------------------------------------------------------------ headers

    /**
     * Checks what RPDeviceRequest signs: ServerID is this PC, Date is recent, and Authorization is
     * Base64(SHA-1(Date + ServerID + path?query + user id + secret)); the secret is empty in the
     * app, and the user id is checked only when this PC was started with one.
     */
    private boolean authorized(HttpExchange ex) {
        String serverId = ex.getRequestHeaders().getFirst("ServerID");
        String date = ex.getRequestHeaders().getFirst("Date");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!instanceId.equals(serverId) || date == null || auth == null) {
            return false;
        }
        try {
            ZonedDateTime sent = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME);
            if (Duration.between(sent, ZonedDateTime.now()).abs().toMinutes() > 15) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
        if (userId == null) {
            return true;
        }
        URI uri = ex.getRequestURI();
        String raw = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        String plain = uri.getPath() + (uri.getQuery() != null ? "?" + uri.getQuery() : "");
        return auth.equals(sign(date + serverId + raw + userId)) || auth.equals(sign(date + serverId + plain + userId));
    }

    private static String sign(String message) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(message.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ ping and library

    private void ping(HttpExchange ex) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("instance_id", instanceId);
        o.addProperty("instance_name", hostName());
        o.addProperty("version", version);
        JsonObject lib = new JsonObject();
        lib.addProperty("base_url", BASE);
        JsonArray libs = new JsonArray();
        libs.add(lib);
        o.add("libraries", libs);
        json(ex, 200, o);
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "PC";
        }
    }

    /** Brings the library in step with the folder; the library mod date moves on any change. */
    private synchronized void scan() {
        Map<String, Media> byPath = new HashMap<>();
        for (Media it : media.values()) {
            byPath.put(it.file.getPath(), it);
        }
        List<File> files = new ArrayList<>();
        walk(folder, files);
        boolean changed = false;
        for (File f : files) {
            Media it = byPath.remove(f.getPath());
            if (it == null) {
                add(f, null);
                changed = true;
            } else if (it.fileSize != f.length()) {
                it.fileSize = f.length();
                it.modDate = System.currentTimeMillis();
                changed = true;
            }
        }
        for (Media gone : byPath.values()) {
            media.remove(gone.id);
            changed = true;
        }
        if (changed) {
            touch();
        }
    }

    private void walk(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                walk(f, out);
            } else if (isVideo(f.getName())) {
                out.add(f);
            }
        }
    }

    private static boolean isVideo(String name) {
        String ext = ext(name);
        for (String v : VIDEO_EXT) {
            if (v.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private synchronized Media add(File f, String title) {
        Media it = new Media();
        it.id = String.valueOf(nextMediaId++);
        it.file = f;
        it.fileName = f.getName();
        it.title = title != null && !title.isEmpty() ? title
                : f.getName().contains(".") ? f.getName().substring(0, f.getName().lastIndexOf('.')) : f.getName();
        it.fileSize = f.length();
        it.fileFormat = ext(f.getName());
        // The desktop app runs on Windows, and the app's folder view splits paths at "\".
        it.filePath = f.getAbsolutePath().replace(File.separatorChar, '\\');
        it.mimeType = mime(it.fileFormat);
        it.createDate = f.lastModified();
        it.addDate = System.currentTimeMillis();
        it.modDate = it.addDate;
        media.put(it.id, it);
        return it;
    }

    private static String mime(String ext) {
        switch (ext) {
            case "mp4": case "m4v": return "video/mp4";
            case "mov": return "video/quicktime";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "avi": return "video/x-msvideo";
            case "wmv": case "asf": return "video/x-ms-wmv";
            case "3gp": return "video/3gpp";
            case "ts": return "video/mp2t";
            case "mpg": case "mpeg": return "video/mpeg";
            case "flv": return "video/x-flv";
            default: return "application/vnd.rn-realmedia";
        }
    }

    private synchronized void touch() {
        modDate = Math.max(modDate + 1, System.currentTimeMillis());
    }

    private void list(HttpExchange ex, Map<String, String> q) throws IOException {
        String sort = q.getOrDefault("sort", "add_date,desc");
        String[] parts = sort.split(",");
        Comparator<Media> cmp;
        switch (parts[0]) {
            case "title": cmp = Comparator.comparing(it -> it.title.toLowerCase(Locale.ROOT)); break;
            case "add_date": cmp = Comparator.comparingLong(it -> it.addDate); break;
            case "access_date": cmp = Comparator.comparingLong(it -> it.accessDate); break;
            case "mod_date": cmp = Comparator.comparingLong(it -> it.modDate); break;
            default:
                error(ex, 400, "invalid_sort", "unknown sort " + sort);
                return;
        }
        cmp = cmp.thenComparingLong(it -> Long.parseLong(it.id));
        if (parts.length > 1 && parts[1].equalsIgnoreCase("desc")) {
            cmp = cmp.reversed();
        }
        List<Media> results = new ArrayList<>();
        synchronized (this) {
            scan();
            for (Media it : media.values()) {
                if ((!q.containsKey("media_type") || q.get("media_type").equals(it.mediaType))
                        && (!q.containsKey("status") || q.get("status").equals(it.status))) {
                    results.add(it);
                }
            }
        }
        results.sort(cmp);
        int start = Math.min(Integer.parseInt(q.getOrDefault("start", "0")), results.size());
        int count = Integer.parseInt(q.getOrDefault("count", String.valueOf(results.size())));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("total", results.size());
        o.put("results", results.subList(start, Math.min(results.size(), start + count)));
        json(ex, 200, o);
    }

    private synchronized Media find(HttpExchange ex, String id) throws IOException {
        scan();
        Media it = media.get(id);
        if (it == null || !it.file.isFile()) {
            error(ex, 404, "media_not_found", "no media " + id);
            return null;
        }
        return it;
    }

    /** GET gives the item; POST sets its title and/or resume_offset (a resume marks it played). */
    private void metadata(HttpExchange ex, String method, String id) throws IOException {
        Media it = find(ex, id);
        if (it == null) {
            return;
        }
        if (method.equals("POST")) {
            JsonObject body = JsonParser.parseString(body(ex)).getAsJsonObject();
            synchronized (this) {
                if (body.has("title")) {
                    String title = body.get("title").getAsString().trim();
                    if (title.isEmpty()) {
                        error(ex, 400, "invalid_title", "empty title");
                        return;
                    }
                    it.title = title;
                }
                if (body.has("resume_offset")) {
                    it.resumeOffset = body.get("resume_offset").getAsInt();
                    it.accessDate = System.currentTimeMillis();
                }
                it.modDate = System.currentTimeMillis();
                touch();
            }
        } else if (!method.equals("GET")) {
            error(ex, 405, "method_not_allowed", method);
            return;
        }
        json(ex, 200, it);
    }

    /**
     * Opens a session on the item and answers the URL that serves its bytes. No transcoding: hls
     * and transcoded downloads get the source file too.
     */
    private void url(HttpExchange ex, String id, Map<String, String> q) throws IOException {
        String type = q.get("delivery_type");
        if (!"hls".equals(type) && !"download".equals(type)) {
            error(ex, 400, "invalid_delivery_type", "delivery_type " + type);
            return;
        }
        Media it = find(ex, id);
        if (it == null) {
            return;
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> o = new LinkedHashMap<>();
        synchronized (this) {
            sessions.put(sid, id);
            o.put("url", "/stream/" + id + "?sid=" + sid);
            o.put("resume_offset", it.resumeOffset);
        }
        o.put("header_size", 0);
        json(ex, 200, o);
    }

    private void stopSession(HttpExchange ex, String sid) throws IOException {
        synchronized (this) {
            if (sid == null || sessions.remove(sid) == null) {
                error(ex, 404, "session_not_found", "no session " + sid);
                return;
            }
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("sid", sid);
        json(ex, 200, o);
    }

    /** Serves a file's bytes to the holder of a session on it, honouring one byte range. */
    private void stream(HttpExchange ex, String id, String sid) throws IOException {
        Media it;
        synchronized (this) {
            it = sid != null && id.equals(sessions.get(sid)) ? media.get(id) : null;
        }
        if (it == null || !it.file.isFile()) {
            error(ex, 404, "session_not_found", "no session " + sid + " on media " + id);
            return;
        }
        Http.sendFile(ex, it.file, it.mimeType);
    }

    private void image(HttpExchange ex, String path) throws IOException {
        Matcher m = MEDIA_ID.matcher(path);
        Media it;
        synchronized (this) {
            it = m.matches() ? media.get(m.group(1)) : null;
        }
        if (it == null || it.image == null || !it.image.isFile()) {
            error(ex, 404, "image_not_found", "no image");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, it.image.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(it.image.toPath(), out);
        }
    }

    /** Deletes an item and its file; this PC keeps no collections, so only root holds items. */
    private void delete(HttpExchange ex, String collection, String id, String action) throws IOException {
        if (!"root".equals(collection)) {
            error(ex, 404, "collection_not_found", "no collection " + collection);
            return;
        }
        if (!"delete_from_all".equals(action) && !"delete_only_orphans".equals(action)) {
            error(ex, 400, "invalid_action", "action " + action);
            return;
        }
        Media it = find(ex, id);
        if (it == null) {
            return;
        }
        synchronized (this) {
            if (!it.file.delete()) {
                error(ex, 500, "delete_failed", "cannot delete " + it.fileName);
                return;
            }
            if (it.image != null) {
                it.image.delete();
            }
            media.remove(id);
            sessions.values().removeIf(id::equals);
            touch();
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", id);
        o.put("status", "deleted");
        json(ex, 200, o);
    }

    // ------------------------------------------------------------------ uploads

    private void uploadInit(HttpExchange ex) throws IOException {
        JsonObject init = JsonParser.parseString(body(ex)).getAsJsonObject();
        if (!init.has("file_name") || !isVideo(init.get("file_name").getAsString())) {
            error(ex, 415, "unsupported_media", "file_name " + init.get("file_name"));
            return;
        }
        Upload u = new Upload();
        u.uploadId = UUID.randomUUID().toString().replace("-", "");
        u.init = init;
        u.part = new File(work, u.uploadId + ".part");
        u.part.createNewFile();
        synchronized (this) {
            uploads.put(u.uploadId, u);
        }
        json(ex, 200, u);
    }

    private synchronized Upload upload(HttpExchange ex, String id) throws IOException {
        Upload u = id == null ? null : uploads.get(id);
        if (u == null) {
            error(ex, 404, "upload_not_found", "no upload " + id);
        }
        return u;
    }

    /** Writes a chunk at its offset; the offset may go back over bytes already held, not past them. */
    private void uploadChunk(HttpExchange ex, String id, long offset) throws IOException {
        Upload u = upload(ex, id);
        if (u == null) {
            return;
        }
        byte[] data = bytes(ex);
        synchronized (u) {
            if (offset < 0 || offset > u.offset) {
                error(ex, 400, "invalid_offset", "offset " + offset + ", have " + u.offset);
                return;
            }
            try (RandomAccessFile out = new RandomAccessFile(u.part, "rw")) {
                out.seek(offset);
                out.write(data);
                out.setLength(offset + data.length);
            }
            u.offset = offset + data.length;
        }
        json(ex, 200, u);
    }

    private void uploadImage(HttpExchange ex, String id) throws IOException {
        Upload u = upload(ex, id);
        if (u == null) {
            return;
        }
        u.image = new File(work, u.uploadId + ".jpg");
        Files.write(u.image.toPath(), bytes(ex));
        json(ex, 200, u);
    }

    /**
     * Checks the size and, when the app sent an rpcs1 hashsum, the checksum, then moves the file
     * into the folder and answers its new media item.
     */
    private void commit(HttpExchange ex, String id) throws IOException {
        Upload u = upload(ex, id);
        if (u == null) {
            return;
        }
        String text = body(ex);
        JsonObject c = text.trim().isEmpty() ? u.init : JsonParser.parseString(text).getAsJsonObject();
        long expected = c.has("file_size") ? c.get("file_size").getAsLong()
                : u.init.has("file_size") ? u.init.get("file_size").getAsLong() : -1;
        if (expected > 0 && expected != u.part.length()) {
            error(ex, 406, "incomplete_upload", "have " + u.part.length() + " of " + expected);
            return;
        }
        if (c.has("hashsum") && "rpcs1".equalsIgnoreCase(c.get("hashsum_type").getAsString())
                && !c.get("hashsum").getAsString().equals(String.valueOf(rpcs1(u.part)))) {
            error(ex, 406, "checksum_mismatch", "hashsum differs");
            return;
        }
        String name = new File(c.has("file_name") ? c.get("file_name").getAsString() : u.init.get("file_name").getAsString()).getName();
        Media it;
        synchronized (this) {
            File target = unique(name);
            Files.move(u.part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            uploads.remove(id);
            it = add(target, c.has("title") ? c.get("title").getAsString() : null);
            it.source = c.has("source") ? c.get("source").getAsString() : null;
            it.sourceId = c.has("source_id") ? c.get("source_id").getAsString() : null;
            if (u.image != null) {
                it.image = new File(work, "image-" + it.id + ".jpg");
                Files.move(u.image.toPath(), it.image.toPath(), StandardCopyOption.REPLACE_EXISTING);
                it.imageUrl = "media_info/" + it.id + "/image";
            }
            touch();
        }
        json(ex, 200, it);
    }

    private File unique(String name) {
        File f = new File(folder, name);
        String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        for (int i = 1; f.exists(); i++) {
            f = new File(folder, stem + " (" + i + ")" + ext);
        }
        return f;
    }

    /**
     * The rpcs1 sum of transfer/RPCS1Checksum: each little-endian 32-bit word (a short last word
     * padded with zeros) XOR its word index times 0x01010101, added up, low 32 bits.
     */
    static long rpcs1(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        long sum = 0;
        for (int i = 0; i < b.length; i += 4) {
            long word = 0;
            for (int k = 0; k < 4 && i + k < b.length; k++) {
                word |= (b[i + k] & 0xFFL) << (8 * k);
            }
            sum += word ^ (0xFFFFFFFFL & ((i / 4L) * 0x01010101L));
        }
        return sum & 0xFFFFFFFFL;
    }

    private void uploadDelete(HttpExchange ex, String id) throws IOException {
        Upload u;
        synchronized (this) {
            u = uploads.remove(id);
        }
        if (u == null) {
            error(ex, 404, "upload_not_found", "no upload " + id);
            return;
        }
        u.part.delete();
        if (u.image != null) {
            u.image.delete();
        }
        json(ex, 200, u);
    }

    // ------------------------------------------------------------------ web downloads

    /** Queues a download of a URL of this machine (loopback only) into the folder. */
    private void requestDownload(HttpExchange ex) throws IOException {
        JsonObject body = JsonParser.parseString(body(ex)).getAsJsonObject();
        String url = body.has("url") ? body.get("url").getAsString() : "";
        URL u;
        try {
            u = new URL(url);
            if (!u.getProtocol().startsWith("http") || !InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
                throw new IOException("not a URL of this machine");
            }
        } catch (IOException e) {
            error(ex, 400, "invalid_url", url + ": " + e.getMessage());
            return;
        }
        Download d = new Download();
        d.url = url;
        d.title = body.has("title") ? body.get("title").getAsString() : "";
        d.downloadQuality = body.has("download_quality") ? body.get("download_quality").getAsInt() : 0;
        synchronized (this) {
            d.id = nextDownloadId++;
            downloads.put(d.id, d);
        }
        new Thread(() -> fetch(d, u), "pc-download-" + d.id).start();
        json(ex, 200, d);
    }

    private void fetch(Download d, URL url) {
        File part = new File(work, "download-" + d.id + ".part");
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            if (c.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            long total = c.getContentLengthLong();
            d.status = 3;
            long got = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(part.toPath())) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while (!d.cancelled && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    got += n;
                    d.percent = total > 0 ? (int) (got * 100 / total) : 0;
                }
            }
            if (d.cancelled) {
                part.delete();
                return;
            }
            String name = new File(url.getPath()).getName();
            String ext = isVideo(name) ? ext(name) : "mp4";
            String stem = !d.title.isEmpty() ? d.title.replaceAll("[\\\\/:*?\"<>|]", "_")
                    : name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : "download-" + d.id;
            synchronized (this) {
                File target = unique(stem + "." + ext);
                Files.move(part.toPath(), target.toPath());
                Media it = add(target, d.title.isEmpty() ? null : d.title);
                it.sourceId = d.url;
                d.title = it.title;
                touch();
                d.assetId = Long.parseLong(it.id);
                d.percent = 100;
                d.status = 2;
            }
        } catch (IOException e) {
            part.delete();
            if (!d.cancelled) {
                d.status = -1;
            }
        }
    }

    private void listDownloads(HttpExchange ex, String id) throws IOException {
        List<Download> results = new ArrayList<>();
        synchronized (this) {
            if (id == null || id.isEmpty()) {
                results.addAll(downloads.values());
            } else if (downloads.containsKey(Integer.parseInt(id))) {
                results.add(downloads.get(Integer.parseInt(id)));
            } else {
                error(ex, 404, "download_not_found", "no download " + id);
                return;
            }
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("results", results);
        json(ex, 200, o);
    }

    private void cancelDownload(HttpExchange ex, int id) throws IOException {
        Download d;
        synchronized (this) {
            d = downloads.get(id);
        }
        if (d == null) {
            error(ex, 404, "download_not_found", "no download " + id);
            return;
        }
        if (d.status == 1 || d.status == 3) {
            d.cancelled = true;
            d.status = 4;
        }
        json(ex, 200, d);
    }

    // ------------------------------------------------------------------ plumbing

    private static byte[] bytes(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(bytes(ex), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, int code, Object o) throws IOException {
        byte[] b = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** The error body ErrorEntity reads; code "unauthorized" is what the app takes for a refused user. */
    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("type", "error");
        o.addProperty("code", code);
        o.addProperty("message", message);
        json(ex, status, o);
    }
}
