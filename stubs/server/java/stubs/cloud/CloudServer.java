package stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.Http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud web service that the app's RPCloudRequest classes call on
 * https://users.HOST, media.HOST and events.HOST (HOST = mediacloud.example or
 * int2.mediacloud.example, mapped to this machine by stubs/server/hosts). State is in memory;
 * media files, uploads and thumbnails are files under the data folder.
 * <p>
 * What it checks: the user token (or, for sign-in and sign-up, the Basic credential) on every API
 * call, and the request's own fields. It cannot check X-RPC-AUTHORIZATION, whose secret the app
 * hides. Media bytes and thumbnails are served by URLs on its own host names carrying a per-item
 * random key, since the player, the downloader and the image loader send no token.
 * <p>
 * Not provided: transcoding and HLS. A playback URL (hls_pd) serves the file itself with byte
 * ranges; a download asking for the mp4_h264_aac profile is served only when the file already is
 * mp4 with h264/aac (or unknown) tracks, otherwise refused with 415. No plan can be bought here:
 * UserAddPlanRequest is refused; only {@link #grantPlan(String)} gives a user "rpsubscription".
 */
public class CloudServer {

    public static final String DEFAULT_PC_ID = "pc-standin";
    static final long TOKEN_LIFE_SECONDS = 30L * 24 * 3600;
    static final long ALLOCATED_STORAGE = 5L * 1024 * 1024 * 1024;
    static final int MAX_DEVICES = 5;
    static final String PC_USER_AGENT = "_rp_home_hub";
    static final long POLL_WAIT_MS = 25000;
    static final String[] PLAN_SKUS = {"rpm.prem.googleplay.monthly.1.99", "rpm.prem.googleplay.monthly.2.99",
            "rpm.prem.googleplay.monthly.3.99", "rpm.prem.googleplay.monthly.4.99", "rpm.prem.googleplay.annual.23.88",
            "rpm.prem.googleplay.annual.47.88", "rpm.prem.googleplay.trial.annual.47.88"};

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final File mediaDir;
    private final File uploadDir;
    /** The PCs listed among every user's devices: instance id to address. */
    private final Map<String, String> pcs = new LinkedHashMap<>();

    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Media> media = new LinkedHashMap<>();
    private final Map<String, Media> mediaByKey = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Job> jobs = new HashMap<>();
    private long lastStamp;
    private volatile boolean stopped;

    static class User {
        String id;
        String email;
        String firstName;
        String lastName;
        String locale;
        String country;
        byte[] salt;
        byte[] hash;
        long addDate;
        final List<String> authCodes = new ArrayList<>();
        final List<Map<String, Object>> entitlements = new ArrayList<>();
        final List<Device> devices = new ArrayList<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
        final Map<String, Long> modDates = new LinkedHashMap<>();
    }

    static class Device {
        String id;
        String name;
        String userAgent;
        long addDate;
        long modDate;
        long lastLoginDate;
    }

    static class Token {
        String value;
        String userId;
        String deviceId;
        long expiry;
    }

    static class Media {
        String id;
        String ownerId;
        String key;
        String title;
        String fileName;
        long fileSize;
        String fileFormat;
        String mimeType;
        String mediaType;
        String videoFormat;
        String audioFormat;
        int width;
        int height;
        int bitrate;
        long duration;
        long resumeOffset;
        long addDate;
        long modDate;
        long accessDate;
        String source;
        String sourceId;
        File file;
        File image;
    }

    static class Upload {
        String id;
        String ownerId;
        String fileName;
        String title;
        long fileSize;
        String source;
        String sourceId;
        long received;
        File part;
        File image;
    }

    static class Job {
        String id;
        String ownerId;
        String url;
        String title;
        int quality;
        volatile int status = 1;
        volatile int percent;
        volatile boolean cancelled;
    }

    /** An error answered as the JSON that ErrorEntity reads. */
    static class ApiError extends RuntimeException {
        final int status;
        final String code;
        final String subcode;
        final String value;

        ApiError(int status, String code, String message) {
            this(status, code, null, null, message);
        }

        ApiError(int status, String code, String subcode, String value, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.subcode = subcode;
            this.value = value;
        }
    }

    private CloudServer(int port, File dataDir, String pcAddress, String pcId) throws Exception {
        this.mediaDir = new File(dataDir, "media");
        this.uploadDir = new File(dataDir, "uploads");
        mediaDir.mkdirs();
        uploadDir.mkdirs();
        if (pcAddress != null) {
            pcs.put(pcId, pcAddress);
        }
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("cloud.server.bind", "0.0.0.0"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /**
     * Starts the service on 0.0.0.0:port with the PC stand-in listed, as DEFAULT_PC_ID, among
     * every user's devices at pcAddress (e.g. "127.0.0.1:8090"; null lists no PC).
     */
    public static CloudServer start(int port, File dataDir, String pcAddress) {
        return start(port, dataDir, pcAddress, DEFAULT_PC_ID);
    }

    /**
     * @param pcId the PC stand-in's instance id, which the app sends back to it as ServerID.
     */
    public static CloudServer start(int port, File dataDir, String pcAddress, String pcId) {
        try {
            return new CloudServer(port, dataDir, pcAddress, pcId);
        } catch (Exception e) {
            throw new IllegalStateException("cloud stand-in cannot start on port " + port, e);
        }
    }

    public void stop() {
        stopped = true;
        synchronized (this) {
            for (Job job : jobs.values()) {
                job.cancelled = true;
            }
            notifyAll();
        }
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Gives the account a plan: auth code "rpsubscription" and an active entitlement. Only tests
     * call this; nothing the app sends can.
     */
    public synchronized void grantPlan(String email) {
        User user = usersByEmail.get(email.toLowerCase(Locale.ROOT));
        if (user == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        if (!user.authCodes.contains("rpsubscription")) {
            long now = stamp(user, "plans", "user");
            user.authCodes.add("rpsubscription");
            user.entitlements.add(obj("id", newId(), "status", "active", "type", "subscription",
                    "offering_code", "PREMIUM", "add_date", now, "mod_date", now, "effective_date", now,
                    "expiry_date", now + 365L * 24 * 3600, "allocated_storage", ALLOCATED_STORAGE));
        }
    }

    /** Lists one more PC (or, with a null address, no longer lists it) among every user's devices (tests only). */
    public synchronized void addPc(String address, String instanceId) {
        if (address == null) {
            pcs.remove(instanceId);
        } else {
            pcs.put(instanceId, address);
        }
    }

    /** The messages sent to the account's devices, as "device id:message type" (tests only). */
    public synchronized List<String> messages(String email) {
        List<String> sent = new ArrayList<>();
        for (Map<String, Object> m : usersByEmail.get(email.toLowerCase(Locale.ROOT)).messages) {
            sent.add(m.get("device_id") + ":" + m.get("message_type"));
        }
        return sent;
    }

    /** Usage: CloudServer DATA_DIR [PC_ADDRESS [PC_INSTANCE_ID]] (listens on port 443). */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: CloudServer DATA_DIR [PC_ADDRESS [PC_INSTANCE_ID]]");
            System.exit(2);
        }
        start(443, new File(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : DEFAULT_PC_ID);
        System.out.println("cloud stand-in on https://0.0.0.0:443, data in " + new File(args[0]).getAbsolutePath());
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("cloud.server.keystore", "stubs/server/cloud-server.p12");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            List<String> parts = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    parts.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
                }
            }
            if (!parts.isEmpty() && parts.get(0).equals("content")) {
                content(ex, parts);
                return;
            }
            // Every API path starts with its version, /v1, /v2 or /v3.
            if (parts.isEmpty() || !parts.get(0).matches("v\\d+")) {
                throw new ApiError(404, "not_found", "No such resource");
            }
            parts.remove(0);
            Map<String, String> q = Http.query(ex.getRequestURI());
            byte[] body = ex.getRequestBody().readAllBytes();
            String p0 = parts.isEmpty() ? "" : parts.get(0);
            Object reply;
            if (p0.equals("users") && parts.size() == 1 && method.equals("POST")) {
                reply = signUp(ex, json(body));
                send(ex, 201, reply);
                return;
            } else if (p0.equals("users") && parts.size() == 2 && parts.get(1).equals("login") && method.equals("POST")) {
                reply = signIn(ex, json(body));
            } else if (p0.equals("media_info") && parts.size() == 2 && parts.get(1).equals("status")) {
                reply = status(userOf(ex), q.get("since"));
            } else if (p0.equals("media_files") && method.equals("POST") && parts.size() == 1) {
                reply = chunk(userOf(ex), q, body);
            } else {
                synchronized (this) {
                    reply = api(ex, method, parts, q, body);
                }
            }
            send(ex, method.equals("POST") && p0.equals("media_files") && parts.size() == 2
                    && parts.get(1).equals("commit") ? 201 : 200, reply);
        } catch (ApiError e) {
            send(ex, e.status, obj("type", "error", "code", e.code, "subcode", e.subcode,
                    "message", e.getMessage(), "value", e.value));
        } catch (RuntimeException e) {
            send(ex, 400, obj("type", "error", "code", "bad_request", "message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** The calls that need the state lock, with the user of the request's token. */
    private Object api(HttpExchange ex, String method, List<String> parts, Map<String, String> q, byte[] body) {
        User user = userOf(ex);
        String p0 = parts.get(0);
        int n = parts.size();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (p0.equals("users")) {
            String id = parts.size() > 1 ? parts.get(1) : "";
            if (id.equals("me") && n == 2 && method.equals("GET")) {
                return userJson(user, tokenOf(ex));
            }
            if (id.equals("me") && n == 2 && method.equals("DELETE")) {
                deleteAccount(user);
                return obj("id", user.id, "status", "deleted");
            }
            if (!id.equals(user.id)) {
                throw new ApiError(403, "forbidden", "The token does not belong to user " + id);
            }
            String sub = n > 2 ? parts.get(2) : "";
            if (n == 2 && method.equals("POST")) {
                return updateUser(user, json(body), tokenOf(ex));
            }
            if (sub.equals("password") && n == 4 && parts.get(3).equals("update") && method.equals("POST")) {
                return updatePassword(user, json(body));
            }
            if (sub.equals("logout") && n == 3) {
                tokens.remove(tokenOf(ex).value);
                return obj("id", user.id, "status", "logged_out");
            }
            if (sub.equals("devices") && n == 3 && method.equals("GET")) {
                return devicesJson(user);
            }
            if (sub.equals("devices") && n == 5 && parts.get(4).equals("message") && method.equals("POST")) {
                return message(user, parts.get(3), json(body));
            }
            if (sub.equals("entitlements") && n == 3 && method.equals("GET")) {
                return user.entitlements;
            }
            if (sub.equals("plans") && n == 3 && method.equals("POST")) {
                throw new ApiError(402, "purchase_unverifiable",
                        "The purchase can't be verified against the store here; no plan was added");
            }
        } else if (p0.equals("system") && n == 4 && parts.get(1).equals("plans") && parts.get(2).equals("type")
                && method.equals("GET")) {
            return plans(parts.get(3));
        } else if (p0.equals("media_info")) {
            if (n == 1 && method.equals("GET")) {
                return list(user, q, host);
            }
            if (n == 2 && method.equals("GET")) {
                return mediaJson(mediaOf(user, parts.get(1)), host);
            }
            if (n == 2 && method.equals("POST")) {
                return updateMedia(user, mediaOf(user, parts.get(1)), json(body), host);
            }
            if (n == 3 && parts.get(2).equals("url") && method.equals("GET")) {
                return url(mediaOf(user, parts.get(1)), q, host);
            }
            if (n == 4 && parts.get(2).equals("items") && method.equals("DELETE")) {
                return deleteMedia(user, parts.get(3), q.get("action"));
            }
        } else if (p0.equals("media_files")) {
            String sub = n > 1 ? parts.get(1) : "";
            if (sub.equals("init") && n == 2 && method.equals("POST")) {
                return initUpload(user, json(body));
            }
            if (sub.equals("upload_status") && n == 2 && method.equals("GET")) {
                Upload upload = uploadOf(user, q.get("upload_id"));
                return obj("upload_id", upload.id, "offset", upload.received);
            }
            if (sub.equals("images") && n == 2 && method.equals("POST")) {
                return thumbnail(user, q.get("upload_id"), body);
            }
            if (sub.equals("commit") && n == 2 && method.equals("POST")) {
                return commit(user, q.get("upload_id"), json(body), host);
            }
            if (sub.equals("uploads") && n == 3 && method.equals("DELETE")) {
                Upload upload = uploadOf(user, parts.get(2));
                uploads.remove(upload.id);
                upload.part.delete();
                if (upload.image != null) {
                    upload.image.delete();
                }
                return obj("upload_id", upload.id, "status", "deleted");
            }
        } else if (p0.equals("tagToDownload")) {
            if (n == 1 && method.equals("POST")) {
                return startJob(user, json(body));
            }
            if (n == 2 && method.equals("GET")) {
                return jobJson(jobOf(user, parts.get(1)));
            }
            if (n == 2 && method.equals("DELETE")) {
                Job job = jobOf(user, parts.get(1));
                if (job.status == 1 || job.status == 3) {
                    job.cancelled = true;
                    job.status = 4;
                }
                return jobJson(job);
            }
        }
        throw new ApiError(404, "not_found", "No such resource: " + method + " " + String.join("/", parts));
    }

    // ------------------------------------------------------------------ accounts

    private Object signUp(HttpExchange ex, JsonObject b) {
        String email = str(b, "email");
        String password = decodeBase64(str(b, "password"));
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "invalid_email", "A valid email address is required");
        }
        if (password == null || password.isEmpty()) {
            throw new ApiError(400, "invalid_password", "A password is required");
        }
        String basic = basicCredential(ex);
        if (basic != null && !basic.equals(email + ":" + password)) {
            throw new ApiError(400, "bad_request", "The Basic credential does not match the account fields");
        }
        synchronized (this) {
            String key = email.toLowerCase(Locale.ROOT);
            if (usersByEmail.containsKey(key)) {
                throw new ApiError(409, "conflict", "username_exists", null, "An account with this email already exists");
            }
            User user = new User();
            user.id = newId();
            user.email = email;
            user.firstName = str(b, "first_name");
            user.lastName = str(b, "last_name");
            user.locale = str(b, "locale");
            user.salt = new byte[16];
            random.nextBytes(user.salt);
            user.hash = hash(password, user.salt);
            user.addDate = now();
            stamp(user, "user", "my_media", "devices", "plans", "messages");
            usersByEmail.put(key, user);
            usersById.put(user.id, user);
            return userJson(user, register(user, b));
        }
    }

    private Object signIn(HttpExchange ex, JsonObject b) {
        String basic = basicCredential(ex);
        int colon = basic == null ? -1 : basic.indexOf(':');
        if (colon < 0) {
            throw new ApiError(401, "unauthorized", "Email and password are required");
        }
        synchronized (this) {
            User user = usersByEmail.get(basic.substring(0, colon).toLowerCase(Locale.ROOT));
            if (user == null || !MessageDigest.isEqual(user.hash, hash(basic.substring(colon + 1), user.salt))) {
                throw new ApiError(401, "unauthorized", "Wrong email or password");
            }
            return userJson(user, register(user, b));
        }
    }

    /** Adds or refreshes the signing-in device (within the device limit) and issues a token. */
    private Token register(User user, JsonObject b) {
        String deviceId = str(b, "device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            throw new ApiError(400, "bad_request", "device_id is required");
        }
        Device device = null;
        for (Device d : user.devices) {
            if (d.id.equals(deviceId)) {
                device = d;
            }
        }
        long now = now();
        if (device == null) {
            if (user.devices.size() >= MAX_DEVICES) {
                throw new ApiError(403, "forbidden", "device_limit_exceeded", String.valueOf(MAX_DEVICES),
                        "Maximum allowed devices (" + MAX_DEVICES + ") reached for this account");
            }
            device = new Device();
            device.id = deviceId;
            device.addDate = now;
            user.devices.add(device);
        }
        device.name = str(b, "device_name");
        device.userAgent = str(b, "device_user_agent");
        device.lastLoginDate = now;
        device.modDate = stamp(user, "devices");
        Token token = new Token();
        token.value = newId() + newId();
        token.userId = user.id;
        token.deviceId = deviceId;
        token.expiry = now + TOKEN_LIFE_SECONDS;
        tokens.put(token.value, token);
        return token;
    }

    private Object updateUser(User user, JsonObject b, Token token) {
        if (b.has("first_name")) {
            user.firstName = str(b, "first_name");
        }
        if (b.has("last_name")) {
            user.lastName = str(b, "last_name");
        }
        if (b.has("geolocation") && b.get("geolocation").isJsonObject()) {
            user.country = str(b.getAsJsonObject("geolocation"), "country");
        }
        stamp(user, "user");
        return userJson(user, token);
    }

    private Object updatePassword(User user, JsonObject b) {
        String old = decodeBase64(str(b, "old_password"));
        String fresh = decodeBase64(str(b, "new_password"));
        if (old == null || !MessageDigest.isEqual(user.hash, hash(old, user.salt))) {
            throw new ApiError(403, "invalid_password", "The current password is wrong");
        }
        if (fresh == null || fresh.isEmpty()) {
            throw new ApiError(400, "invalid_password", "The new password is empty");
        }
        random.nextBytes(user.salt);
        user.hash = hash(fresh, user.salt);
        stamp(user, "user");
        return obj("id", user.id, "status", "updated");
    }

    private void deleteAccount(User user) {
        usersByEmail.remove(user.email.toLowerCase(Locale.ROOT));
        usersById.remove(user.id);
        tokens.values().removeIf(t -> t.userId.equals(user.id));
        for (Media m : new ArrayList<>(media.values())) {
            if (m.ownerId.equals(user.id)) {
                removeMedia(m);
            }
        }
        for (Upload upload : new ArrayList<>(uploads.values())) {
            if (upload.ownerId.equals(user.id)) {
                uploads.remove(upload.id);
                upload.part.delete();
            }
        }
        for (Job job : new ArrayList<>(jobs.values())) {
            if (job.ownerId.equals(user.id)) {
                job.cancelled = true;
                jobs.remove(job.id);
            }
        }
        notifyAll();
    }

    private Object devicesJson(User user) {
        List<Object> list = new ArrayList<>();
        for (Device d : user.devices) {
            list.add(obj("id", d.id, "type", "mobile", "device_name", d.name, "user_agent", d.userAgent,
                    "status", "active", "device_included_in_limit", true, "last_login_date", d.lastLoginDate,
                    "add_date", d.addDate, "mod_date", d.modDate));
        }
        for (Map.Entry<String, String> pc : pcs.entrySet()) {
            list.add(obj("id", pc.getKey(), "type", "pc", "device_name", "PC", "user_agent", PC_USER_AGENT,
                    "status", "active", "interfaces", List.of(pc.getValue()), "device_included_in_limit", false,
                    "add_date", user.addDate, "mod_date", user.addDate, "last_login_date", user.addDate,
                    "properties", obj("library_access", true, "out_of_home_access", true, "relay_access", true)));
        }
        return list;
    }

    /** Records a message to one of the user's devices (start_relay is the one the app sends). */
    private Object message(User user, String deviceId, JsonObject b) {
        boolean known = pcs.containsKey(deviceId);
        for (Device d : user.devices) {
            known |= d.id.equals(deviceId);
        }
        if (!known) {
            throw new ApiError(404, "not_found", "No device " + deviceId);
        }
        String type = str(b, "message_type");
        if (type == null || type.isEmpty()) {
            throw new ApiError(400, "bad_request", "message_type is required");
        }
        Map<String, Object> msg = obj("id", newId(), "device_id", deviceId, "message_type", type,
                "add_date", stamp(user, "messages"));
        user.messages.add(msg);
        return msg;
    }

    private Object plans(String type) {
        List<Object> list = new ArrayList<>();
        for (String sku : PLAN_SKUS) {
            list.add(obj("id", sku, "plan_id", sku, "type", type, "offering_code", "PREMIUM",
                    "offering_name", "Premium", "transaction_type", type, "allowed_storage", ALLOCATED_STORAGE,
                    "unlimited_storage", false));
        }
        return obj("plans", list);
    }

    private Map<String, Object> userJson(User user, Token token) {
        return obj("id", user.id, "add_date", user.addDate, "first_name", user.firstName, "last_name", user.lastName,
                "username", user.email, "email", user.email, "auth_codes", user.authCodes,
                "geolocation", obj("country", user.country), "locale", user.locale, "status", "active",
                "type", "live", "allocated_storage", ALLOCATED_STORAGE, "used_storage", used(user),
                "unlimited_storage", false, "user_token", token.value, "user_token_expiry", token.expiry,
                "mod_date", user.modDates.get("user"), "name_confirmed", true, "image_files", List.of(),
                "verification_status", "unknown", "allocated_max_device_count", MAX_DEVICES,
                "primary_comm", user.email, "primary_comm_type", "email", "entitlements", user.entitlements,
                "devices", devicesJson(user));
    }

    // ------------------------------------------------------------------ status poll

    /**
     * The events poll: at once without since; with since, held until some mod date reaches it
     * (or POLL_WAIT_MS passes), then the current status.
     */
    private synchronized Object status(User user, String since) {
        long wanted = since == null ? 0 : Long.parseLong(since);
        long deadline = System.currentTimeMillis() + POLL_WAIT_MS;
        while (!stopped && usersById.containsKey(user.id) && newest(user) < wanted
                && System.currentTimeMillis() < deadline) {
            try {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        Map<String, Object> dates = obj("user", 0L, "my_media", 0L, "shared_to_me_media", 0L, "shared_to_me", 0L,
                "shared_by_me", 0L, "consumables", 0L, "plans", 0L, "devices", 0L, "messages", 0L);
        dates.putAll(user.modDates);
        return obj("locale", user.locale, "storage", obj("allocated", ALLOCATED_STORAGE, "used", used(user)),
                "mod_dates", dates);
    }

    private long newest(User user) {
        long max = 0;
        for (long d : user.modDates.values()) {
            max = Math.max(max, d);
        }
        return max;
    }

    /** A new mod date for the changed categories: epoch seconds, always above the last one given. */
    private synchronized long stamp(User user, String... categories) {
        lastStamp = Math.max(now(), lastStamp + 1);
        for (String category : categories) {
            user.modDates.put(category, lastStamp);
        }
        notifyAll();
        return lastStamp;
    }

    // ------------------------------------------------------------------ media library

    private Object list(User user, Map<String, String> q, String host) {
        String[] sort = q.getOrDefault("sort", "title,asc").split(",");
        Comparator<Media> order;
        switch (sort[0]) {
            case "add_date":
                order = Comparator.comparingLong(m -> m.addDate);
                break;
            case "access_date":
                order = Comparator.comparingLong(m -> m.accessDate);
                break;
            case "mod_date":
                order = Comparator.comparingLong(m -> m.modDate);
                break;
            case "file_size":
                order = Comparator.comparingLong(m -> m.fileSize);
                break;
            case "title":
                order = Comparator.comparing(m -> m.title.toLowerCase(Locale.ROOT));
                break;
            default:
                throw new ApiError(400, "bad_request", "Unknown sort field " + sort[0]);
        }
        if (sort.length > 1 && sort[1].equals("desc")) {
            order = order.reversed();
        }
        String results = q.getOrDefault("results", "my_media");
        String type = q.get("media_type");
        List<Object> list = new ArrayList<>();
        if (results.equals("my_media")) {
            media.values().stream().filter(m -> m.ownerId.equals(user.id))
                    .filter(m -> type == null || type.equals(m.mediaType))
                    .sorted(order).forEach(m -> list.add(mediaJson(m, host)));
        }
        return obj("results", list);
    }

    private Map<String, Object> mediaJson(Media m, String host) {
        String base = "https://" + mediaHost(host) + "/content/" + m.key + "/";
        boolean image = m.image != null && m.image.isFile();
        return obj("id", m.id, "title", m.title, "file_name", m.fileName, "file_size", m.fileSize,
                "file_format", m.fileFormat, "mime_type", m.mimeType, "media_type", m.mediaType,
                "video_format", m.videoFormat, "audio_format", m.audioFormat, "width", m.width, "height", m.height,
                "bitrate", m.bitrate, "rotation", 0, "duration", m.duration, "resume_offset", m.resumeOffset,
                "add_date", m.addDate, "mod_date", m.modDate, "create_date", m.addDate, "access_date", m.accessDate,
                "display_create_date", m.addDate, "display_create_date_score", 0, "type", "media",
                "status", "active", "collection_ids", List.of(), "source", m.source, "source_id", m.sourceId,
                "media_owner_id", m.ownerId, "default_video", false,
                "image_base_path", image ? base + "images/" : null,
                "image_files", image ? List.of("video.jpg") : List.of(),
                "image_url", image ? base + "images/video.jpg" : null);
    }

    private Object updateMedia(User user, Media m, JsonObject b, String host) {
        if (b.has("title")) {
            String title = str(b, "title");
            if (title == null || title.trim().isEmpty()) {
                throw new ApiError(400, "bad_request", "The title is empty");
            }
            m.title = title.trim();
        }
        if (b.has("resume_offset")) {
            m.resumeOffset = Math.max(0, b.get("resume_offset").getAsLong());
            m.accessDate = now();
        }
        m.modDate = stamp(user, "my_media");
        return mediaJson(m, host);
    }

    private Object url(Media m, Map<String, String> q, String host) {
        boolean compatible = "mp4".equals(m.fileFormat) && (m.videoFormat == null || m.videoFormat.equals("h264"))
                && (m.audioFormat == null || m.audioFormat.equals("aac"));
        if ("mp4_h264_aac".equals(q.get("profile")) && !compatible) {
            throw new ApiError(415, "transcode_unavailable", "This service can't transcode " + m.fileName);
        }
        String url = "https://" + mediaHost(host) + "/content/" + m.key + "/"
                + URLEncoder.encode(m.fileName, StandardCharsets.UTF_8).replace("+", "%20");
        return obj("url", url, "title", m.title, "file_name", m.fileName, "resume_offset", m.resumeOffset);
    }

    private Object deleteMedia(User user, String id, String action) {
        if (!Arrays.asList("delete_from_all", "remove_from_collection", "delete_only_orphans").contains(action)) {
            throw new ApiError(400, "bad_request", "Unknown action " + action);
        }
        // There are no collections here: every item sits only in root, so each action removes it.
        removeMedia(mediaOf(user, id));
        stamp(user, "my_media", "user");
        return obj("id", id, "status", "deleted");
    }

    private void removeMedia(Media m) {
        media.remove(m.id);
        mediaByKey.remove(m.key);
        m.file.delete();
        if (m.image != null) {
            m.image.delete();
        }
    }

    private long used(User user) {
        long sum = 0;
        for (Media m : media.values()) {
            sum += m.ownerId.equals(user.id) ? m.fileSize : 0;
        }
        return sum;
    }

    /** Adds a finished file (moved into the media folder) to the user's library. */
    private Media addMedia(User user, String id, File file, String fileName, String title, String source,
                           String sourceId, File image) throws IOException {
        Media m = new Media();
        m.id = id;
        m.ownerId = user.id;
        m.key = newId();
        m.file = new File(mediaDir, id);
        Files.move(file.toPath(), m.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (image != null && image.isFile()) {
            m.image = new File(mediaDir, id + ".jpg");
            Files.move(image.toPath(), m.image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        m.fileName = fileName;
        m.title = title != null && !title.trim().isEmpty() ? title.trim() : stripExtension(fileName);
        m.fileSize = m.file.length();
        int dot = fileName.lastIndexOf('.');
        m.fileFormat = dot < 0 ? null : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        m.mimeType = mimeType(fileName);
        m.mediaType = m.mimeType.startsWith("audio/") ? "audio" : m.mimeType.startsWith("image/") ? "image" : "video";
        m.source = source;
        m.sourceId = sourceId;
        m.addDate = now();
        Mp4Probe.probe(m);
        media.put(m.id, m);
        mediaByKey.put(m.key, m);
        m.modDate = stamp(user, "my_media", "user");
        return m;
    }

    // ------------------------------------------------------------------ uploads

    private Object initUpload(User user, JsonObject b) {
        String fileName = str(b, "file_name");
        if (fileName == null || fileName.isEmpty()) {
            throw new ApiError(400, "bad_request", "file_name is required");
        }
        long size = b.has("file_size") ? b.get("file_size").getAsLong() : -1;
        if (size > ALLOCATED_STORAGE - used(user)) {
            throw new ApiError(507, "storage_full", "Not enough cloud storage for " + fileName);
        }
        Upload upload = new Upload();
        upload.id = newId();
        upload.ownerId = user.id;
        upload.fileName = fileName;
        upload.title = str(b, "title");
        upload.fileSize = size;
        upload.source = str(b, "source");
        upload.sourceId = str(b, "source_id");
        upload.part = new File(uploadDir, upload.id);
        try {
            upload.part.createNewFile();
        } catch (IOException e) {
            throw new ApiError(500, "server_error", e.toString());
        }
        uploads.put(upload.id, upload);
        return obj("upload_id", upload.id, "offset", 0L);
    }

    /** One chunk at an offset the server already holds up to (a resent range is allowed). */
    private Object chunk(User user, Map<String, String> q, byte[] body) {
        Upload upload;
        long offset = Long.parseLong(q.getOrDefault("offset", "-1"));
        synchronized (this) {
            upload = uploadOf(user, q.get("upload_id"));
            if (offset < 0 || offset > upload.received) {
                throw new ApiError(416, "invalid_offset", "The upload holds " + upload.received
                        + " bytes; a chunk can't start at " + offset);
            }
            if (upload.fileSize >= 0 && offset + body.length > upload.fileSize) {
                throw new ApiError(413, "too_large", "The chunk goes past the announced file size");
            }
            if (offset + body.length - upload.received > ALLOCATED_STORAGE - used(user) - upload.received) {
                throw new ApiError(507, "storage_full", "Not enough cloud storage");
            }
        }
        synchronized (upload) {
            try (RandomAccessFile f = new RandomAccessFile(upload.part, "rw")) {
                f.seek(offset);
                f.write(body);
            } catch (IOException e) {
                throw new ApiError(500, "server_error", e.toString());
            }
        }
        synchronized (this) {
            upload.received = Math.max(upload.received, offset + body.length);
            return obj("upload_id", upload.id, "offset", upload.received);
        }
    }

    private Object thumbnail(User user, String uploadId, byte[] body) {
        Upload upload = uploadOf(user, uploadId);
        if (body.length == 0) {
            throw new ApiError(400, "bad_request", "The image is empty");
        }
        upload.image = new File(uploadDir, upload.id + ".jpg");
        try {
            Files.write(upload.image.toPath(), body);
        } catch (IOException e) {
            throw new ApiError(500, "server_error", e.toString());
        }
        return obj("upload_id", upload.id, "offset", upload.received);
    }

    private Object commit(User user, String uploadId, JsonObject b, String host) {
        Upload upload = uploadOf(user, uploadId);
        long size = b.has("file_size") ? b.get("file_size").getAsLong() : upload.fileSize;
        if (size >= 0 && size != upload.received) {
            throw new ApiError(406, "incomplete_upload", "The upload holds " + upload.received + " of " + size + " bytes");
        }
        if (upload.received > ALLOCATED_STORAGE - used(user)) {
            throw new ApiError(507, "storage_full", "Not enough cloud storage");
        }
        String fileName = str(b, "file_name") != null ? str(b, "file_name") : upload.fileName;
        String title = str(b, "title") != null ? str(b, "title") : upload.title;
        String source = str(b, "source") != null ? str(b, "source") : upload.source;
        String sourceId = str(b, "source_id") != null ? str(b, "source_id") : upload.sourceId;
        uploads.remove(upload.id);
        try {
            return mediaJson(addMedia(user, newId(), upload.part, fileName, title, source, sourceId, upload.image), host);
        } catch (IOException e) {
            throw new ApiError(500, "server_error", e.toString());
        }
    }

    // ------------------------------------------------------------------ tag to download

    /** Starts fetching a URL of this machine into the library; the job's id becomes the media id. */
    private Object startJob(User user, JsonObject b) {
        String url = str(b, "url");
        if (url == null || url.isEmpty()) {
            throw new ApiError(400, "bad_request", "url is required");
        }
        Job job = new Job();
        job.id = newId();
        job.ownerId = user.id;
        job.url = url;
        job.quality = b.has("download_quality") ? b.get("download_quality").getAsInt() : 1;
        job.title = str(b, "title") != null && !str(b, "title").isEmpty() ? str(b, "title") : stripExtension(nameOf(url));
        jobs.put(job.id, job);
        pool.execute(() -> fetch(user, job));
        return jobJson(job);
    }

    private void fetch(User user, Job job) {
        File part = new File(uploadDir, job.id + ".t2d");
        try {
            URL url = new URL(job.url);
            if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
                throw new IOException("only http and https URLs are fetched");
            }
            for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
                if (!address.isLoopbackAddress()) {
                    throw new IOException("only URLs of this machine are fetched: " + url.getHost());
                }
            }
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode() + " from " + job.url);
            }
            String type = c.getContentType() == null ? "" : c.getContentType();
            if (type.startsWith("text/")) {
                throw new IOException("not a media file: " + type);
            }
            long length = c.getContentLengthLong();
            job.status = 3;
            long done = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(part.toPath())) {
                byte[] buffer = new byte[65536];
                int read;
                while (!job.cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (length > 0) {
                        job.percent = (int) (done * 100 / length);
                    }
                }
            }
            synchronized (this) {
                if (job.cancelled || !usersById.containsKey(user.id)) {
                    part.delete();
                    return;
                }
                if (done > ALLOCATED_STORAGE - used(user)) {
                    throw new IOException("not enough cloud storage");
                }
                String name = nameOf(job.url);
                if (name.lastIndexOf('.') < 0) {
                    name = name + extensionOf(type);
                }
                addMedia(user, job.id, part, name, job.title, "tag_to_download", job.url, null);
                job.percent = 100;
                job.status = 2;
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("cloud stand-in: tag to download " + job.url + " failed: " + e);
            part.delete();
            if (!job.cancelled) {
                job.status = -1;
            }
        }
    }

    private Map<String, Object> jobJson(Job job) {
        return obj("id", job.id, "title", job.title, "url", job.url, "status", job.status,
                "percent", String.valueOf(job.percent), "download_quality", job.quality);
    }

    // ------------------------------------------------------------------ content

    /** GET/HEAD /content/KEY/NAME (the file) and /content/KEY/images/video.jpg, with byte ranges. */
    private void content(HttpExchange ex, List<String> parts) throws IOException {
        Media m;
        synchronized (this) {
            m = parts.size() > 1 ? mediaByKey.get(parts.get(1)) : null;
        }
        boolean image = parts.size() == 4 && parts.get(2).equals("images");
        File file = m == null ? null : image ? m.image : m.file;
        if (file == null || !file.isFile() || parts.size() < 3) {
            throw new ApiError(404, "not_found", "No such content");
        }
        String method = ex.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            throw new ApiError(405, "method_not_allowed", "Only GET and HEAD");
        }
        Http.sendFile(ex, file, image ? "image/jpeg" : m.mimeType);
    }

    // ------------------------------------------------------------------ helpers

    /** The user of the request's token; the Authorization value may carry a scheme word. */
    private synchronized User userOf(HttpExchange ex) {
        return usersById.get(tokenOf(ex).userId);
    }

    private synchronized Token tokenOf(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String value = auth == null ? "" : auth.trim().substring(auth.trim().lastIndexOf(' ') + 1);
        Token token = tokens.get(value);
        if (token == null || token.expiry <= now() || !usersById.containsKey(token.userId)) {
            throw new ApiError(401, "unauthorized", "Missing, unknown or expired user token");
        }
        return token;
    }

    /** "email:password" from a Basic Authorization header, or null. */
    private static String basicCredential(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.trim().isEmpty()) {
            return null;
        }
        return decodeBase64(auth.trim().substring(auth.trim().lastIndexOf(' ') + 1));
    }

    private Media mediaOf(User user, String id) {
        Media m = media.get(id);
        if (m == null || !m.ownerId.equals(user.id)) {
            throw new ApiError(404, "not_found", "No media item " + id);
        }
        return m;
    }

    private Upload uploadOf(User user, String id) {
        Upload upload = id == null ? null : uploads.get(id);
        if (upload == null || !upload.ownerId.equals(user.id)) {
            throw new ApiError(404, "not_found", "No upload " + id);
        }
        return upload;
    }

    private Job jobOf(User user, String id) {
        Job job = jobs.get(id);
        if (job == null || !job.ownerId.equals(user.id)) {
            throw new ApiError(404, "not_found", "No download " + id);
        }
        return job;
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decodeBase64(String value) {
        try {
            return value == null ? null : new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String newId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** media.BASE for a request that came to users.BASE, media.BASE or events.BASE (port kept). */
    private static String mediaHost(String host) {
        return host == null ? "media.mediacloud.example" : "media." + host.substring(host.indexOf('.') + 1);
    }

    private static String nameOf(String url) {
        String path = URI.create(url.replace(" ", "%20")).getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "video" : name;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static final String[][] TYPES = {{"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"mov", "video/quicktime"},
            {"mkv", "video/x-matroska"}, {"webm", "video/webm"}, {"avi", "video/x-msvideo"}, {"wmv", "video/x-ms-wmv"},
            {"flv", "video/x-flv"}, {"3gp", "video/3gpp"}, {"ts", "video/mp2t"}, {"mpg", "video/mpeg"},
            {"rm", "application/vnd.rn-realmedia"}, {"rmvb", "application/vnd.rn-realmedia-vbr"},
            {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"jpg", "image/jpeg"}, {"png", "image/png"}};

    private static String mimeType(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String[] t : TYPES) {
            if (t[0].equals(ext)) {
                return t[1];
            }
        }
        return "application/octet-stream";
    }

    /** ".mp4" for a fetched file whose URL names no extension, from its content type. */
    private static String extensionOf(String contentType) {
        for (String[] t : TYPES) {
            if (contentType.startsWith(t[1])) {
                return "." + t[0];
            }
        }
        return ".mp4";
    }

    private static JsonObject json(byte[] body) {
        JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (e == null || !e.isJsonObject()) {
            throw new ApiError(400, "bad_request", "A JSON object body is required");
        }
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, Object reply) throws IOException {
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
