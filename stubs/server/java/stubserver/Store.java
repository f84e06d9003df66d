// Stand-in for the app's REST backend: its in-memory data store. It is seeded from one data file
// (stubs/server/seed.json: company, accounts, groups, devices, animal records, fences, messages,
// device settings, places, weather) and from it generates, deterministically relative to the start
// hour, each device's GPS history (along its seeded grazing track) and its hourly behaviour and
// activity samples (from its seeded behaviour profile). The endpoints read and change this data;
// every device, group, fence and user reply is rendered from it here.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class Store {

    /** The app's default time zone (GMT+8); local days and hours are counted in it. */
    static final long ZONE_MS = 8L * 3600_000L;
    static final long HOUR = 3600_000L;
    static final long DAY = 24L * HOUR;
    /** Days of hourly behaviour samples generated back from the start hour. */
    static final int SAMPLE_DAYS = 35;
    /** Days of GPS history (today included). */
    static final int GPS_DAYS = 4;
    /** Hours between two GPS fixes. */
    static final int GPS_STEP_HOURS = 3;

    /** Hourly behaviour samples of one device; index i is the hour starting at start + i hours. */
    static final class Series {
        final long start;
        final int[] eat;
        final int[] rum;
        final int[] low;
        final int[] med;
        final int[] high;
        final int[] total;
        final int[] odba;

        Series(long start, int n) {
            this.start = start;
            eat = new int[n];
            rum = new int[n];
            low = new int[n];
            med = new int[n];
            high = new int[n];
            total = new int[n];
            odba = new int[n];
        }

        int size() {
            return total.length;
        }

        long time(int i) {
            return start + i * HOUR;
        }

        /** Active minutes of hour i: eating plus medium and high activity. */
        int active(int i) {
            return eat[i] + med[i] + high[i];
        }

        boolean has(int i) {
            return i >= 0 && i < total.length && total[i] > 0;
        }

        /** Index of the hour holding time t (may be out of range). */
        int index(long t) {
            return (int) Math.floorDiv(t - start, HOUR);
        }
    }

    final long startMs;
    final long anchorHour;
    final String seedPath;
    JsonObject company = new JsonObject();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    final Map<String, JsonObject> bios = new LinkedHashMap<>();
    final Map<String, JsonObject> fences = new LinkedHashMap<>();
    final Map<String, JsonObject> messages = new LinkedHashMap<>();
    final Map<String, JsonObject> settings = new LinkedHashMap<>();
    /** Image bytes keyed by bio id + "/" + image name. */
    final Map<String, byte[]> images = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> gps = new LinkedHashMap<>();
    final Map<String, Series> samples = new LinkedHashMap<>();
    JsonArray places = new JsonArray();
    JsonArray weather = new JsonArray();
    final Map<String, String> tokens = new LinkedHashMap<>();
    private long idCounter = 0;
    private final Map<String, JsonArray> tracks = new LinkedHashMap<>();
    private final Map<String, List<long[]>> spellCache = new LinkedHashMap<>();
    private final JsonArray demo = new JsonArray();

    /** Loads the seed; generated data is laid out back from nowMs, or from -Dstub.now when set. */
    Store(long nowMs) throws IOException {
        long fixed = parseTime(System.getProperty("stub.now", ""));
        this.startMs = fixed > 0 ? fixed : nowMs;
        this.anchorHour = Math.floorDiv(startMs, HOUR) * HOUR;
        File seed = findSeed();
        this.seedPath = seed.getAbsolutePath();
        JsonObject root = JsonParser.parseString(
                new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        load(root);
    }

    // ------------------------------------------------------------------ public read access

    /** The moment the store's clock reads: system property stub.now (UTC, e.g. 2026-12-17T10:00:00Z)
     *  or the real time. */
    public long now() {
        String fixed = System.getProperty("stub.now");
        if (fixed != null && !fixed.isEmpty()) {
            long t = parseTime(fixed);
            if (t > 0) {
                return t;
            }
        }
        return System.currentTimeMillis();
    }

    /** The seeded demo accounts: user name, plain password, role. */
    public JsonArray demoAccounts() {
        return demo.deepCopy();
    }

    /** The seed file the store was loaded from. */
    public String seedPath() {
        return seedPath;
    }

    /** A copy of the stored records of one kind: users (without passwords), rooms, devices,
     *  bios, fences, messages, settings, places, weather. Devices and groups come as the API
     *  renders them for the company's admin; users as the API shows them. */
    public synchronized JsonArray json(String kind) {
        JsonArray out = new JsonArray();
        switch (kind) {
            case "users":
                for (JsonObject u : users.values()) {
                    out.add(userView(u));
                }
                break;
            case "rooms":
            case "groups":
                for (JsonObject r : rooms.values()) {
                    out.add(roomView(r));
                }
                break;
            case "devices":
                for (JsonObject d : devices.values()) {
                    if (!str(d, "company_id").isEmpty()) {
                        out.add(deviceView(d));
                    }
                }
                break;
            case "bios":
                for (JsonObject b : bios.values()) {
                    out.add(bioView(b));
                }
                break;
            case "fences":
                for (JsonObject f : fences.values()) {
                    out.add(fenceView(f));
                }
                break;
            case "messages":
                for (JsonObject m : messages.values()) {
                    out.add(m.deepCopy());
                }
                break;
            case "settings":
                for (JsonObject s : settings.values()) {
                    out.add(s.deepCopy());
                }
                break;
            case "places":
                return places.deepCopy();
            case "weather":
                return weather.deepCopy();
            default:
                throw new IllegalArgumentException("unknown kind " + kind);
        }
        return out;
    }

    /** The device as GET /v1/device/id/{id} renders it, found by id, uuid or mark; null if none. */
    public synchronized JsonObject device(String idUuidOrMark) {
        JsonObject d = findDevice(idUuidOrMark);
        return d == null ? null : deviceView(d);
    }

    /** The user as the API renders it, found by id or user name; null if none. */
    public synchronized JsonObject user(String idOrName) {
        JsonObject u = users.get(idOrName);
        if (u == null) {
            u = userByName(idOrName);
        }
        return u == null ? null : userView(u);
    }

    /** The GPS records of one device, oldest first. */
    public synchronized JsonArray gpsOf(String deviceId) {
        JsonArray out = new JsonArray();
        List<JsonObject> l = gps.get(deviceId);
        if (l != null) {
            for (JsonObject o : l) {
                out.add(o.deepCopy());
            }
        }
        return out;
    }

    /** Names of the images stored for an animal record. */
    public synchronized List<String> imageNames(String bioId) {
        List<String> out = new ArrayList<>();
        String prefix = bioId + "/";
        for (String k : images.keySet()) {
            if (k.startsWith(prefix)) {
                out.add(k.substring(prefix.length()));
            }
        }
        return out;
    }

    /** The password hash the app sends for a user name and plain password (SHA-256 of the
     *  salted text, lowercase hex). */
    public static String passwordHash(String username, String plain) {
        String text = username + " + SALT_PLACEHOLDER_1 + " + plain + " + SALT_PLACEHOLDER_2";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ seed loading

    private static File findSeed() throws IOException {
        String prop = System.getProperty("stub.seed");
        if (prop != null && !prop.isEmpty()) {
            File f = new File(prop);
            if (f.isFile()) {
                return f;
            }
            throw new IOException("stub.seed points at no file: " + f.getAbsolutePath());
        }
        File f = new File("stubs/server/seed.json");
        if (f.isFile()) {
            return f;
        }
        try {
            URL loc = Store.class.getProtectionDomain().getCodeSource().getLocation();
            File dir = new File(loc.toURI());
            while (dir != null) {
                File c = new File(dir, "stubs/server/seed.json");
                if (c.isFile()) {
                    return c;
                }
                c = new File(dir, "seed.json");
                if (c.isFile() && dir.getName().equals("server")) {
                    return c;
                }
                dir = dir.getParentFile();
            }
        } catch (Exception ignored) {
            // fall through to the error below
        }
        throw new IOException("seed.json not found: set -Dstub.seed=PATH or run from the project root");
    }

    private void load(JsonObject root) {
        company = root.getAsJsonObject("company");
        String cid = str(company, "id");
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            if (u.has("plain")) {
                // the plain password of a demo account, kept only to be printed by main()
                if (!passwordHash(str(u, "username"), str(u, "plain")).equals(str(u, "password"))) {
                    throw new IllegalStateException("seed: password of " + str(u, "username")
                            + " is not the hash of its plain text");
                }
                JsonObject a = new JsonObject();
                a.addProperty("username", str(u, "username"));
                a.addProperty("plain", str(u, "plain"));
                a.addProperty("role", str(u, "role"));
                demo.add(a);
                u.remove("plain");
            }
            long created = startMs - (long) (dbl(u, "days_ago", 100) * DAY);
            u.remove("days_ago");
            u.addProperty("company_id", cid);
            u.addProperty("created_at", utc(created));
            u.addProperty("updated_at", utc(created));
            if (!u.has("location")) {
                u.add("location", new JsonArray());
            }
            users.put(str(u, "id"), u);
        }
        for (JsonElement e : root.getAsJsonArray("rooms")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            long created = startMs - (long) (dbl(r, "days_ago", 30) * DAY);
            r.remove("days_ago");
            r.addProperty("company_id", cid);
            r.addProperty("created_at", utc(created));
            r.addProperty("updated_at", utc(created));
            if (!r.has("description")) {
                r.addProperty("description", "");
            }
            rooms.put(str(r, "id"), r);
        }
        for (Map.Entry<String, JsonElement> t : root.getAsJsonObject("tracks").entrySet()) {
            tracks.put(t.getKey(), t.getValue().getAsJsonArray());
        }
        JsonArray devs = root.getAsJsonArray("devices");
        for (int i = 0; i < devs.size(); i++) {
            JsonObject d = devs.get(i).getAsJsonObject().deepCopy();
            boolean registered = !d.has("registered") || d.get("registered").getAsBoolean();
            d.remove("registered");
            d.addProperty("company_id", registered ? cid : "");
            long since = startMs - (long) (dbl(d, "days_ago", SAMPLE_DAYS + 5) * DAY);
            d.addProperty("created_at", utc(since));
            d.addProperty("updated_at", utc(since));
            for (String k : new String[]{"room_id", "owner_id"}) {
                if (!d.has(k)) {
                    d.addProperty(k, "");
                }
            }
            d.addProperty("_index", i);
            devices.put(str(d, "id"), d);
            generateGps(d, i, since);
            generateSamples(d, i, since);
        }
        JsonObject imgs = root.getAsJsonObject("images");
        for (JsonElement e : root.getAsJsonArray("bios")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            long created = startMs - (long) (dbl(b, "days_ago", 20) * DAY);
            b.remove("days_ago");
            b.addProperty("company_id", cid);
            b.addProperty("created_at", utc(created));
            b.addProperty("updated_at", utc(created));
            if (!b.has("device_id")) {
                b.addProperty("device_id", "");
            }
            JsonArray names = b.has("images") ? b.getAsJsonArray("images") : new JsonArray();
            b.add("images", names);
            for (JsonElement n : names) {
                JsonElement data = imgs.get(n.getAsString());
                if (data != null) {
                    images.put(str(b, "id") + "/" + n.getAsString(), Base64.getDecoder().decode(data.getAsString()));
                }
            }
            bios.put(str(b, "id"), b);
        }
        for (JsonElement e : root.getAsJsonArray("fences")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            long created = startMs - (long) (dbl(f, "days_ago", 15) * DAY);
            f.remove("days_ago");
            f.addProperty("company_id", cid);
            f.addProperty("create_at", utc(created));
            f.addProperty("updated_at", utc(created));
            f.addProperty("timestamp", created / 1000);
            if (!f.has("devices_id")) {
                f.add("devices_id", new JsonArray());
            }
            fences.put(str(f, "id"), f);
        }
        for (JsonElement e : root.getAsJsonArray("messages")) {
            JsonObject src = e.getAsJsonObject();
            messages.put(str(src, "id"), buildMessage(src));
        }
        if (root.has("settings")) {
            for (JsonElement e : root.getAsJsonArray("settings")) {
                JsonObject s = e.getAsJsonObject();
                JsonObject d = devices.get(str(s, "device_id"));
                if (d != null) {
                    JsonObject full = defaultSetting(d);
                    for (Map.Entry<String, JsonElement> kv : s.entrySet()) {
                        full.add(kv.getKey(), kv.getValue().deepCopy());
                    }
                    settings.put(str(d, "id"), full);
                }
            }
        }
        places = root.getAsJsonArray("places").deepCopy();
        weather = root.getAsJsonArray("weather").deepCopy();
    }

    /** A seeded message: times given as minutes before the start, names filled from the data. */
    private JsonObject buildMessage(JsonObject src) {
        JsonObject m = new JsonObject();
        m.addProperty("id", str(src, "id"));
        m.addProperty("dst", str(src, "dst"));
        m.addProperty("type", src.get("type").getAsInt());
        m.addProperty("level", src.has("level") ? src.get("level").getAsInt() : 1);
        JsonObject dev = devices.get(str(src, "device_id"));
        JsonObject bio = dev == null ? null : bioOfDevice(str(dev, "id"));
        String nickname = bio == null ? "" : str(bio, "nickname");
        JsonArray targetStr = new JsonArray();
        if (src.has("fence_id")) {
            JsonObject fence = fences.get(str(src, "fence_id"));
            m.addProperty("target", str(src, "fence_id"));
            targetStr.add(fence == null ? "" : str(fence, "area_name"));
            m.addProperty("msg_type", fence == null ? 1 : fence.get("msg_type").getAsInt());
        } else {
            m.addProperty("target", bio == null ? "" : str(bio, "id"));
            targetStr.add(nickname);
            m.addProperty("msg_type", 0);
        }
        m.add("target_str", targetStr);
        m.addProperty("msg_cn", str(src, "msg_cn"));
        m.addProperty("src", dev == null ? "" : str(dev, "uuid"));
        String mark = dev == null ? "" : String.valueOf(dev.get("mark").getAsInt());
        m.addProperty("src_name", nickname.isEmpty() ? mark : nickname);
        long t = startMs - (long) (dbl(src, "minutes_ago", 60) * 60_000L);
        m.addProperty("timestamp", utc(t));
        boolean read = src.has("read") && src.get("read").getAsBoolean();
        m.addProperty("readed_at", read ? utc(t + 30 * 60_000L) : "");
        JsonObject entry = new JsonObject();
        entry.addProperty("biological_id", bio == null ? "" : str(bio, "id"));
        entry.addProperty("device_id", dev == null ? "" : str(dev, "id"));
        m.add("entry", entry);
        return m;
    }

    // ------------------------------------------------------------------ generation

    /** Deterministic noise in [-1, 1) from a few integers. */
    static double noise(long a, long b, long c) {
        long x = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL + c * 0x165667B19E3779F9L + 0x27D4EB2F165667C5L;
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= x >>> 33;
        return ((x >>> 11) * 0x1.0p-53) * 2 - 1;
    }

    /** Local (GMT+8) hour of day of time t, 0..23. */
    static int localHour(long t) {
        return (int) Math.floorMod(Math.floorDiv(t + ZONE_MS, HOUR), 24L);
    }

    /** Start of the local (GMT+8) day holding t, as epoch ms. */
    static long localDayStart(long t) {
        return Math.floorDiv(t + ZONE_MS, DAY) * DAY - ZONE_MS;
    }

    private long silentFrom(JsonObject d) {
        double silent = dbl(d, "silent_hours", 0);
        return silent > 0 ? anchorHour + HOUR - (long) (silent * HOUR) : Long.MAX_VALUE;
    }

    private void generateGps(JsonObject d, int idx, long since) {
        List<JsonObject> out = new ArrayList<>();
        gps.put(str(d, "id"), out);
        if (!d.has("track") || !str(d, "company_id").equals(str(company, "id"))) {
            return;
        }
        JsonArray track = tracks.get(str(d, "track"));
        if (track == null || track.size() < 2) {
            return;
        }
        double[] offset = {0, 0};
        if (d.has("offset")) {
            offset[0] = d.getAsJsonArray("offset").get(0).getAsDouble();
            offset[1] = d.getAsJsonArray("offset").get(1).getAsDouble();
        }
        double phase = dbl(d, "phase", 0);
        long minute = (long) dbl(d, "gps_minute", 7 * idx % 60);
        double battery = dbl(d, "battery", 3.9);
        int signal = (int) dbl(d, "signal", 22);
        long silent = silentFrom(d);
        long first = localDayStart(startMs) - (GPS_DAYS - 1) * DAY;
        int k = 0;
        double[] prev = null;
        List<Long> times = new ArrayList<>();
        for (long t = first + minute * 60_000L; t <= startMs; t += GPS_STEP_HOURS * HOUR) {
            if (t >= since && t < silent) {
                times.add(t);
            }
        }
        int n = times.size();
        for (int i = 0; i < n; i++) {
            long t = times.get(i);
            double hl = ((t + ZONE_MS) % DAY) / (double) HOUR - phase;
            double[] p = trackPoint(track, hl);
            double jn = noise(idx, i, 11) * (hl >= 7 && hl < 19 ? 25 : 10);
            double je = noise(idx, i, 12) * (hl >= 7 && hl < 19 ? 25 : 10);
            double lat = p[0] + metersToLat(offset[0] + jn);
            double lng = p[1] + metersToLng(offset[1] + je, p[0]);
            lat = Math.round(lat * 1e6) / 1e6;
            lng = Math.round(lng * 1e6) / 1e6;
            int lh = localHour(t);
            boolean day = lh >= 7 && lh < 19;
            JsonObject g = new JsonObject();
            g.addProperty("id", String.format("70%02x%020x", idx, k++));
            g.addProperty("device_id", str(d, "id"));
            g.addProperty("company_id", str(company, "id"));
            g.addProperty("company_name", str(company, "name"));
            g.addProperty("uuid", str(d, "uuid"));
            g.addProperty("updated_at", utc(t));
            g.addProperty("mark", d.get("mark").getAsInt());
            g.addProperty("longitude", lng);
            g.addProperty("latitude", lat);
            g.addProperty("altitude", Math.round((1048 + 6 * noise(idx, i, 13)) * 10) / 10.0);
            double temp = (day ? 6 : -6) + 4 * noise(idx, i, 14);
            g.addProperty("temperature", Math.round(temp * 10) / 10.0);
            g.addProperty("humidity", Math.round((42 + 12 * noise(idx, i, 15)) * 10) / 10.0);
            g.addProperty("light", day ? Math.round(700 + 250 * noise(idx, i, 16)) : 0);
            g.addProperty("pressure", Math.round((893 + 3 * noise(idx, i, 17)) * 10) / 10.0);
            g.addProperty("used_star", 7 + (int) Math.floor(2 * (noise(idx, i, 18) + 1)));
            g.addProperty("view_star", 11 + (int) Math.floor(2 * (noise(idx, i, 19) + 1)));
            g.addProperty("dimension", 3);
            double speed = 0;
            double course = 0;
            if (prev != null) {
                double dist = distance(prev[0], prev[1], lat, lng);
                speed = Math.round(dist / (GPS_STEP_HOURS * 3600.0) * 100) / 100.0;
                course = Math.round(bearing(prev[0], prev[1], lat, lng) * 10) / 10.0;
            }
            g.addProperty("speed", speed);
            g.addProperty("horizontal", Math.round((1.1 + 0.4 * noise(idx, i, 20)) * 100) / 100.0);
            g.addProperty("vertical", Math.round((1.8 + 0.5 * noise(idx, i, 21)) * 100) / 100.0);
            g.addProperty("course", course);
            double volt = battery + 0.0015 * (n - 1 - i);
            g.addProperty("battery_voltage", Math.round(volt * 1000) / 1000.0);
            int sig = Math.max(5, Math.min(31, signal + (int) Math.round(3 * noise(idx, i, 22))));
            g.addProperty("signal_strength", (double) sig);
            g.addProperty("firmware_version", d.get("firmware_version").getAsInt());
            g.addProperty("point_location", 1);
            g.addProperty("timestamp", utc(t));
            out.add(g);
            prev = new double[]{lat, lng};
        }
    }

    /** Position on a closed grazing loop for local hour hl: at the pen (first point) at night,
     *  walking the loop once between 07:00 and 19:00. */
    private static double[] trackPoint(JsonArray track, double hl) {
        double[] pen = point(track, 0);
        if (hl < 7 || hl >= 19) {
            return pen;
        }
        double f = (hl - 7) / 12.0;
        int n = track.size();
        double[] lens = new double[n];
        double total = 0;
        for (int i = 0; i < n; i++) {
            double[] a = point(track, i);
            double[] b = point(track, (i + 1) % n);
            lens[i] = distance(a[0], a[1], b[0], b[1]);
            total += lens[i];
        }
        double want = f * total;
        for (int i = 0; i < n; i++) {
            if (want <= lens[i] || i == n - 1) {
                double[] a = point(track, i);
                double[] b = point(track, (i + 1) % n);
                double r = lens[i] == 0 ? 0 : Math.min(1, want / lens[i]);
                return new double[]{a[0] + (b[0] - a[0]) * r, a[1] + (b[1] - a[1]) * r};
            }
            want -= lens[i];
        }
        return pen;
    }

    private static double[] point(JsonArray track, int i) {
        JsonArray p = track.get(i).getAsJsonArray();
        return new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble()};
    }

    /**
     * Hourly samples from the device's behaviour profile: active minutes follow a day/night
     * pattern around the profile's level with deterministic noise; seeded estrus spells raise
     * them sharply. The remaining minutes split into rumination and rest; ODBA is a weighted sum.
     */
    private void generateSamples(JsonObject d, int idx, long since) {
        if (!d.has("behavior") || !str(d, "company_id").equals(str(company, "id"))) {
            return;
        }
        JsonObject p = d.getAsJsonObject("behavior");
        double base = dbl(p, "active", 20);
        double rumShare = dbl(p, "rumination", 0.4);
        List<long[]> estrus = new ArrayList<>();
        if (p.has("estrus")) {
            for (JsonElement e : p.getAsJsonArray("estrus")) {
                JsonObject o = e.getAsJsonObject();
                long s = anchorHour - (long) (dbl(o, "hours_ago", 0) * HOUR);
                estrus.add(new long[]{s, s + (long) (dbl(o, "hours", 6) * HOUR)});
            }
        }
        long start = localDayStart(anchorHour) - SAMPLE_DAYS * DAY;
        int n = (int) ((anchorHour - start) / HOUR) + 1;
        Series s = new Series(start, n);
        long silent = silentFrom(d);
        for (int i = 0; i < n; i++) {
            long t = s.time(i);
            if (t < since || t >= silent) {
                continue;
            }
            int rel = (int) ((anchorHour - t) / HOUR);
            int hl = localHour(t);
            double diurnal;
            if ((hl >= 6 && hl < 9) || (hl >= 16 && hl < 19)) {
                diurnal = 1.5;
            } else if (hl >= 9 && hl < 16) {
                diurnal = 1.2;
            } else {
                diurnal = 0.45;
            }
            boolean inEstrus = false;
            for (long[] e : estrus) {
                if (t >= e[0] && t < e[1]) {
                    inEstrus = true;
                }
            }
            double active = base * diurnal * (1 + 0.15 * noise(idx, rel, 1));
            if (inEstrus) {
                active = active * 2.5 + 15;
            }
            int act = (int) Math.max(0, Math.min(58, Math.round(active)));
            int eat = (int) Math.round(act * (inEstrus ? 0.2 : 0.45));
            int high = (int) Math.round(act * (inEstrus ? 0.45 : 0.15));
            int med = Math.max(0, act - eat - high);
            int rest = 60 - eat - med - high;
            double rs = rumShare * (hl >= 20 || hl < 6 ? 1.2 : 0.8) * (1 + 0.1 * noise(idx, rel, 2));
            int rum = (int) Math.max(0, Math.min(rest, Math.round(rest * rs)));
            int low = rest - rum;
            s.eat[i] = eat;
            s.rum[i] = rum;
            s.low[i] = low;
            s.med[i] = med;
            s.high[i] = high;
            s.total[i] = 60;
            s.odba[i] = low * 2 + rum * 3 + eat * 6 + med * 10 + high * 18;
        }
        samples.put(str(d, "id"), s);
    }

    // ------------------------------------------------------------------ lookups

    JsonObject userByName(String name) {
        for (JsonObject u : users.values()) {
            if (str(u, "username").equals(name)) {
                return u;
            }
        }
        return null;
    }

    JsonObject userByToken(String token) {
        if (token == null) {
            return null;
        }
        String id = tokens.get(token.trim());
        return id == null ? null : users.get(id);
    }

    String newToken(JsonObject user) {
        String t = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(now());
        tokens.put(t, str(user, "id"));
        return t;
    }

    JsonObject findDevice(String key) {
        if (key == null) {
            return null;
        }
        JsonObject d = devices.get(key);
        if (d != null) {
            return d;
        }
        for (JsonObject x : devices.values()) {
            if (str(x, "uuid").equals(key) || String.valueOf(x.get("mark").getAsInt()).equals(key)) {
                return x;
            }
        }
        return null;
    }

    JsonObject bioOfDevice(String deviceId) {
        for (JsonObject b : bios.values()) {
            if (str(b, "device_id").equals(deviceId)) {
                return b;
            }
        }
        return null;
    }

    boolean isAdmin(JsonObject user) {
        return "admin".equals(str(user, "role"));
    }

    /** Devices of the caller's company that the caller sees: all for an admin, the ones the
     *  caller owns for a user. */
    List<JsonObject> visibleDevices(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : devices.values()) {
            if (canSee(user, d)) {
                out.add(d);
            }
        }
        return out;
    }

    boolean canSee(JsonObject user, JsonObject d) {
        if (!str(d, "company_id").equals(str(user, "company_id")) || str(d, "company_id").isEmpty()) {
            return false;
        }
        return isAdmin(user) || str(d, "owner_id").equals(str(user, "id"));
    }

    List<JsonObject> visibleRooms(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rooms.values()) {
            if (!str(r, "company_id").equals(str(user, "company_id"))) {
                continue;
            }
            if (isAdmin(user) || str(r, "user_id").equals(str(user, "id"))) {
                out.add(r);
            }
        }
        return out;
    }

    List<JsonObject> visibleFences(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : fences.values()) {
            if (str(f, "company_id").equals(str(user, "company_id"))) {
                out.add(f);
            }
        }
        return out;
    }

    String newId() {
        idCounter++;
        return String.format("6f%06x%016x", (startMs / 1000) & 0xffffff, idCounter);
    }

    void touch(JsonObject o) {
        o.addProperty("updated_at", utc(now()));
    }

    // ------------------------------------------------------------------ views

    JsonObject userView(JsonObject u) {
        JsonObject v = u.deepCopy();
        v.remove("password");
        v.remove("created_at");
        v.addProperty("company_name", str(company, "name"));
        v.addProperty("timestamp", str(u, "created_at"));
        int count = 0;
        for (JsonObject d : devices.values()) {
            if (str(d, "owner_id").equals(str(u, "id"))) {
                count++;
            }
        }
        v.addProperty("device_count", count);
        return v;
    }

    JsonObject roomView(JsonObject r) {
        JsonObject v = new JsonObject();
        v.addProperty("id", str(r, "id"));
        v.addProperty("room_name", str(r, "room_name"));
        v.addProperty("description", str(r, "description"));
        v.addProperty("user_id", str(r, "user_id"));
        JsonObject owner = users.get(str(r, "user_id"));
        v.addProperty("user_name", owner == null ? "" : str(owner, "username"));
        v.addProperty("company_id", str(r, "company_id"));
        v.addProperty("company_name", str(company, "name"));
        int count = 0;
        for (JsonObject d : devices.values()) {
            if (str(d, "room_id").equals(str(r, "id"))) {
                count++;
            }
        }
        v.addProperty("device_count", count);
        v.addProperty("count", count);
        v.addProperty("updated_at", str(r, "updated_at"));
        v.addProperty("timestamp", str(r, "created_at"));
        return v;
    }

    JsonObject fenceView(JsonObject f) {
        JsonObject v = f.deepCopy();
        v.addProperty("total_device", f.getAsJsonArray("devices_id").size());
        if (!v.has("distance")) {
            v.addProperty("distance", 0);
        }
        if ("Polygon".equals(str(f, "type")) && !v.has("point") && f.has("polygon")) {
            // the centre of the vertices, for clients that read a point on every fence
            JsonArray pts = f.getAsJsonObject("polygon").getAsJsonArray("points");
            double la = 0;
            double ln = 0;
            for (JsonElement e : pts) {
                la += e.getAsJsonObject().get("lat").getAsDouble();
                ln += e.getAsJsonObject().get("lng").getAsDouble();
            }
            if (pts.size() > 0) {
                JsonObject c = new JsonObject();
                c.addProperty("lat", Math.round(la / pts.size() * 1e7) / 1e7);
                c.addProperty("lng", Math.round(ln / pts.size() * 1e7) / 1e7);
                v.add("point", c);
            }
        }
        return v;
    }

    JsonObject bioView(JsonObject b) {
        JsonObject v = b.deepCopy();
        v.remove("created_at");
        v.addProperty("timestamp", str(b, "created_at"));
        JsonObject d = devices.get(str(b, "device_id"));
        v.addProperty("uuid", d == null ? "" : str(d, "uuid"));
        v.addProperty("mark", d == null ? 0 : d.get("mark").getAsInt());
        if (d != null) {
            v.addProperty("species", intOf(d, "species", 100));
        }
        if (!v.has("sn")) {
            v.addProperty("sn", "");
        }
        return v;
    }

    int fenceCount(String deviceId) {
        int n = 0;
        for (JsonObject f : fences.values()) {
            for (JsonElement e : f.getAsJsonArray("devices_id")) {
                if (e.getAsString().equals(deviceId)) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /** Whether an estrus spell found in the device's samples ended less than 24 h before now. */
    boolean inEstrus(String deviceId) {
        Series s = samples.get(deviceId);
        if (s == null) {
            return false;
        }
        long now = now();
        for (long[] e : spells(deviceId)) {
            if (e[1] > now - DAY && e[0] <= now) {
                return true;
            }
        }
        return false;
    }

    /** The estrus spells found in a device's samples (computed once; samples do not change). */
    List<long[]> spells(String deviceId) {
        List<long[]> l = spellCache.get(deviceId);
        if (l == null) {
            Series s = samples.get(deviceId);
            l = s == null ? new ArrayList<long[]>() : Analysis.estrusSpells(s);
            spellCache.put(deviceId, l);
        }
        return l;
    }

    JsonObject deviceView(JsonObject d) {
        String id = str(d, "id");
        JsonObject v = new JsonObject();
        v.addProperty("id", id);
        v.addProperty("uuid", str(d, "uuid"));
        v.addProperty("mac", str(d, "mac"));
        v.addProperty("device_type", d.get("device_type").getAsInt());
        v.addProperty("hardware_version", d.get("hardware_version").getAsInt());
        v.addProperty("firmware_version", d.get("firmware_version").getAsInt());
        v.addProperty("company_id", str(d, "company_id"));
        v.addProperty("company_name", str(d, "company_id").isEmpty() ? "" : str(company, "name"));
        v.addProperty("mark", d.get("mark").getAsInt());
        List<JsonObject> g = gps.get(id);
        JsonObject last = g == null || g.isEmpty() ? null : g.get(g.size() - 1);
        long lastData = parseTime(str(d, "created_at"));
        int todayGps = 0;
        long today = localDayStart(now());
        if (g != null) {
            for (JsonObject p : g) {
                if (parseTime(str(p, "timestamp")) >= today) {
                    todayGps++;
                }
            }
        }
        if (last != null) {
            v.addProperty("latitude", last.get("latitude").getAsDouble());
            v.addProperty("longitude", last.get("longitude").getAsDouble());
            v.addProperty("point_location", last.get("point_location").getAsInt());
            v.addProperty("location_timestamp", str(last, "timestamp"));
            v.addProperty("battery_voltage", last.get("battery_voltage").getAsDouble());
            v.addProperty("temperature", last.get("temperature").getAsDouble());
            v.addProperty("signal_strength", (int) last.get("signal_strength").getAsDouble());
            lastData = Math.max(lastData, parseTime(str(last, "timestamp")));
        } else {
            v.addProperty("latitude", 200);
            v.addProperty("longitude", 200);
            v.addProperty("point_location", -1);
            v.addProperty("location_timestamp", "");
            v.addProperty("battery_voltage", dbl(d, "battery", 3.9));
            v.addProperty("temperature", 0);
            v.addProperty("signal_strength", (int) dbl(d, "signal", 0));
        }
        Series s = samples.get(id);
        int todayBeh = 0;
        int totalBeh = 0;
        int activity = 0;
        int motion = 0;
        if (s != null) {
            int lastIdx = -1;
            for (int i = 0; i < s.size(); i++) {
                if (s.has(i) && s.time(i) <= now()) {
                    totalBeh++;
                    if (s.time(i) >= today) {
                        todayBeh++;
                    }
                    lastIdx = i;
                }
            }
            if (lastIdx >= 0) {
                activity = (int) Math.round(100.0 * s.active(lastIdx) / s.total[lastIdx]);
                int[] parts = {s.eat[lastIdx], s.rum[lastIdx], s.low[lastIdx], s.med[lastIdx], s.high[lastIdx]};
                for (int k = 1; k < parts.length; k++) {
                    if (parts[k] > parts[motion]) {
                        motion = k;
                    }
                }
                lastData = Math.max(lastData, s.time(lastIdx) + HOUR - 60_000L);
            }
        }
        v.addProperty("today_gps", todayGps);
        v.addProperty("today_beh", todayBeh);
        v.addProperty("today_beh2", todayBeh);
        v.addProperty("total_gps", g == null ? 0 : g.size());
        v.addProperty("total_behavior", totalBeh);
        v.addProperty("total_behavior2", totalBeh);
        v.addProperty("total_area", fenceCount(id));
        String roomId = str(d, "room_id");
        JsonObject room = rooms.get(roomId);
        v.addProperty("room_id", room == null ? "" : roomId);
        v.addProperty("room_name", room == null ? "" : str(room, "room_name"));
        String ownerId = str(d, "owner_id");
        JsonObject owner = users.get(ownerId);
        v.addProperty("owner_id", owner == null ? "" : ownerId);
        v.addProperty("owner_name", owner == null ? "" : str(owner, "username"));
        v.addProperty("survive", s != null && inEstrus(id) ? 6 : 1);
        v.addProperty("activity", activity);
        v.addProperty("motion", motion);
        v.addProperty("behavior", motion);
        v.addProperty("species", d.has("species") ? d.get("species").getAsInt() : 100);
        JsonObject bio = bioOfDevice(id);
        v.addProperty("biological_id", bio == null ? "" : str(bio, "id"));
        String bioType = bio == null ? "" : str(bio, "biological_type");
        v.addProperty("biological_type", bio != null && bioType.isEmpty() ? "camel" : bioType);
        v.addProperty("nickname", bio == null ? "" : str(bio, "nickname"));
        v.addProperty("birth_date", bio == null ? "" : str(bio, "birth_date"));
        v.addProperty("gender", bio == null ? 0 : intOf(bio, "gender", 0));
        v.addProperty("weight", bio == null ? 0 : intOf(bio, "weight", 0));
        v.addProperty("height", bio == null ? 0 : intOf(bio, "height", 0));
        v.addProperty("bust", bio == null ? 0 : intOf(bio, "bust", 0));
        v.addProperty("cannon", bio == null ? 0 : intOf(bio, "cannon", 0));
        v.addProperty("coat_color", bio == null ? "" : str(bio, "coat_color"));
        v.addProperty("description", bio == null ? "" : str(bio, "description"));
        v.add("images", bio == null ? new JsonArray() : bio.getAsJsonArray("images").deepCopy());
        lastData = Math.min(lastData, now());
        v.addProperty("timestamp", utc(lastData));
        long modified = parseTime(str(d, "updated_at"));
        v.addProperty("updated_at", utc(Math.max(lastData, modified)));
        return v;
    }

    JsonObject defaultSetting(JsonObject d) {
        JsonObject s = new JsonObject();
        s.addProperty("id", "71" + str(d, "id").substring(2));
        s.addProperty("device_id", str(d, "id"));
        s.addProperty("uuid", str(d, "uuid"));
        s.addProperty("mark", d.get("mark").getAsInt());
        s.addProperty("company_id", str(d, "company_id"));
        s.addProperty("company_name", str(company, "name"));
        s.addProperty("updated_at", str(d, "created_at"));
        s.addProperty("updated_by", "");
        s.addProperty("sp_number", "");
        s.addProperty("gprs_mode", 1);
        s.addProperty("gprs_version", 1);
        s.addProperty("gprs_freq", 86400);
        s.addProperty("behavior_sampling_mode", 1);
        s.addProperty("behavior_sampling_freq", 600);
        s.addProperty("env_sampling_mode", 1);
        s.addProperty("env_sampling_freq", 86400);
        s.addProperty("gprs_voltage_threshold", 3.9);
        s.addProperty("behavior_voltage_threshold", 3.7);
        s.addProperty("env_voltage_threshold", 3.7);
        s.addProperty("ota_voltage_threshold", 3.8);
        return s;
    }

    JsonObject settingOf(JsonObject d) {
        JsonObject s = settings.get(str(d, "id"));
        if (s == null) {
            s = defaultSetting(d);
            settings.put(str(d, "id"), s);
        }
        return s;
    }

    // ------------------------------------------------------------------ small helpers

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }

    static double dbl(JsonObject o, String k, double def) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) {
            return def;
        }
        try {
            return e.getAsDouble();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    static int intOf(JsonObject o, String k, int def) {
        return (int) Math.round(dbl(o, k, def));
    }

    static String utc(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** Local (GMT+8) date "yyyy-MM-dd" of t. */
    static String localDate(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return f.format(new Date(ms));
    }

    /** Parses UTC text ("yyyy-MM-ddTHH:mm:ss[.SSS][Z]", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
     *  0 when it is none of them. */
    static long parseTime(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                f.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) {
                    return d.getTime();
                }
            } catch (RuntimeException ignored) {
                // try the next pattern
            }
        }
        return 0;
    }

    static double metersToLat(double m) {
        return m / 111320.0;
    }

    static double metersToLng(double m, double lat) {
        return m / (111320.0 * Math.cos(Math.toRadians(lat)));
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371008.8;
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Initial bearing from point 1 to point 2, degrees clockwise from north. */
    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
