// Stand-in for the app's REST backend: its analysis computations. Everything here is computed
// from the stored hourly behaviour samples of the devices: activity and behaviour time series
// (per day / week / month or a requested range), estrus ("loving") spells found as runs of hours
// far above the animal's own activity at that hour on the previous days, and ODBA totals with the
// herd rankings, rank changes, averages and overshoots the ranking screens show.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Analysis {

    private static final long HOUR = Store.HOUR;
    private static final long DAY = Store.DAY;

    private final Store store;

    Analysis(Store store) {
        this.store = store;
    }

    // ------------------------------------------------------------------ estrus detection

    /**
     * Estrus spells of one series as [start, end) epoch ms. An hour counts as raised when its
     * active minutes reach at least 25 and exceed both 1.5 times and 12 minutes above the mean
     * of the same local hour on the previous three days (hours with data only). Raised hours with
     * at most one ordinary hour between them form a spell; spells shorter than 2 hours are dropped.
     */
    static List<long[]> estrusSpells(Store.Series s) {
        List<long[]> out = new ArrayList<>();
        long runStart = -1;
        long runEnd = -1;
        int runHours = 0;
        for (int i = 0; i < s.size(); i++) {
            if (!s.has(i)) {
                continue;
            }
            double sum = 0;
            int n = 0;
            for (int d = 1; d <= 3; d++) {
                int j = i - d * 24;
                if (s.has(j)) {
                    sum += s.active(j);
                    n++;
                }
            }
            if (n == 0) {
                continue;
            }
            double base = sum / n;
            int v = s.active(i);
            boolean raised = v >= 25 && v >= 1.5 * base && v >= base + 12;
            long t = s.time(i);
            if (raised) {
                if (runStart >= 0 && t - runEnd <= HOUR) {
                    runEnd = t + HOUR;
                    runHours++;
                } else {
                    if (runStart >= 0 && runHours >= 2) {
                        out.add(new long[]{runStart, runEnd});
                    }
                    runStart = t;
                    runEnd = t + HOUR;
                    runHours = 1;
                }
            }
        }
        if (runStart >= 0 && runHours >= 2) {
            out.add(new long[]{runStart, runEnd});
        }
        return out;
    }

    List<long[]> spells(String deviceId) {
        return store.spells(deviceId);
    }

    // ------------------------------------------------------------------ periods

    /** A time range cut into buckets: [from, from + count * bucket). */
    static final class Range {
        final long from;
        final long bucket;
        final int count;

        Range(long from, long bucket, int count) {
            this.from = from;
            this.bucket = bucket;
            this.count = count;
        }

        long to() {
            return from + bucket * count;
        }
    }

    /** day: the last 24 hours by hour; week: the last 7 days in 4-hour steps (local); month: the
     *  last 30 days by local day. Each ends with the bucket holding now. */
    Range period(String timetype) {
        long now = store.now();
        long hour = Math.floorDiv(now, HOUR) * HOUR;
        if ("week".equals(timetype)) {
            long b = 4 * HOUR;
            long end = Math.floorDiv(now + Store.ZONE_MS, b) * b - Store.ZONE_MS;
            return new Range(end - 41 * b, b, 42);
        }
        if ("month".equals(timetype)) {
            long end = Store.localDayStart(now);
            return new Range(end - 29 * DAY, DAY, 30);
        }
        if ("day".equals(timetype)) {
            return new Range(hour - 23 * HOUR, HOUR, 24);
        }
        throw new Http.Fail(400, "timetype 只能是 day、week 或 month");
    }

    /** A range from the request's time_start / time_end (UTC text) cut into time_cell hours;
     *  unreadable times give the last 24 hours. */
    Range range(JsonObject body) {
        long now = store.now();
        long start = Store.parseTime(Store.str(body, "time_start"));
        long end = Store.parseTime(Store.str(body, "time_end"));
        if (end <= 0) {
            end = start > 0 ? start + DAY : Math.floorDiv(now, HOUR) * HOUR + HOUR;
        }
        if (start <= 0 || start >= end) {
            start = end - DAY;
        }
        int cell = Store.intOf(body, "time_cell", 1);
        long bucket = Math.max(1, cell) * HOUR;
        int count = (int) Math.min(400, Math.max(1, (end - start + bucket - 1) / bucket));
        return new Range(start, bucket, count);
    }

    // ------------------------------------------------------------------ time series

    JsonArray activity(JsonObject device, Range r) {
        JsonArray out = new JsonArray();
        Store.Series s = store.samples.get(Store.str(device, "id"));
        if (s == null) {
            return out;
        }
        int survive = store.inEstrus(Store.str(device, "id")) ? 6 : 1;
        JsonObject bio = store.bioOfDevice(Store.str(device, "id"));
        for (int b = 0; b < r.count; b++) {
            long a = r.from + b * r.bucket;
            int valid = 0;
            int total = 0;
            boolean any = false;
            for (int i = Math.max(0, s.index(a)); i < s.size() && s.time(i) < a + r.bucket; i++) {
                if (s.has(i)) {
                    valid += s.active(i);
                    total += s.total[i];
                    any = true;
                }
            }
            if (!any) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", Store.str(device, "id") + "-" + (a / 1000));
            o.addProperty("device_id", Store.str(device, "id"));
            o.addProperty("mark", device.get("mark").getAsInt());
            o.addProperty("owner_id", Store.str(device, "owner_id"));
            o.addProperty("nickname", bio == null ? "" : Store.str(bio, "nickname"));
            o.addProperty("time_num", a / 1000);
            o.addProperty("act_valid_num", valid);
            o.addProperty("act_total_num", total);
            o.addProperty("survive", survive);
            out.add(o);
        }
        return out;
    }

    JsonArray behavior(JsonObject device, Range r) {
        JsonArray out = new JsonArray();
        Store.Series s = store.samples.get(Store.str(device, "id"));
        if (s == null) {
            return out;
        }
        JsonObject bio = store.bioOfDevice(Store.str(device, "id"));
        for (int b = 0; b < r.count; b++) {
            long a = r.from + b * r.bucket;
            int[] sum = new int[5];
            boolean any = false;
            for (int i = Math.max(0, s.index(a)); i < s.size() && s.time(i) < a + r.bucket; i++) {
                if (s.has(i)) {
                    sum[0] += s.eat[i];
                    sum[1] += s.rum[i];
                    sum[2] += s.low[i];
                    sum[3] += s.med[i];
                    sum[4] += s.high[i];
                    any = true;
                }
            }
            if (!any) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("device_id", Store.str(device, "id"));
            o.addProperty("company_id", Store.str(device, "company_id"));
            o.addProperty("company_name", Store.str(store.company, "name"));
            o.addProperty("mark", device.get("mark").getAsInt());
            o.addProperty("nickname", bio == null ? "" : Store.str(bio, "nickname"));
            o.addProperty("time_num", a / 1000);
            o.addProperty("motion_eat_num", sum[0]);
            o.addProperty("motion_rumination_num", sum[1]);
            o.addProperty("motion_other_low_num", sum[2]);
            o.addProperty("motion_other_medium_num", sum[3]);
            o.addProperty("motion_other_hight_num", sum[4]);
            out.add(o);
        }
        return out;
    }

    /** Estrus spells overlapping the range, oldest first. */
    JsonArray loving(JsonObject device, Range r) {
        JsonArray out = new JsonArray();
        String id = Store.str(device, "id");
        JsonObject bio = store.bioOfDevice(id);
        long now = store.now();
        for (long[] spell : spells(id)) {
            long[] e = {spell[0], Math.min(spell[1], now)};
            if (e[1] <= r.from || e[0] >= r.to() || e[1] <= e[0]) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", id + "-love-" + (e[0] / 1000));
            o.addProperty("device_id", id);
            o.addProperty("mark", device.get("mark").getAsInt());
            o.addProperty("owner_id", Store.str(device, "owner_id"));
            o.addProperty("nickname", bio == null ? "" : Store.str(bio, "nickname"));
            o.addProperty("updated_at", Store.utc(e[1]));
            o.addProperty("time_num", e[0] / 1000);
            o.addProperty("time_keep", (e[1] - e[0]) / 1000);
            out.add(o);
        }
        return out;
    }

    // ------------------------------------------------------------------ ODBA

    /** ODBA summed over [a, b); -1 when the device has no sample there. */
    int odba(String deviceId, long a, long b) {
        Store.Series s = store.samples.get(deviceId);
        if (s == null) {
            return -1;
        }
        int sum = 0;
        boolean any = false;
        for (int i = Math.max(0, s.index(a)); i < s.size() && s.time(i) < b; i++) {
            if (s.has(i) && s.time(i) >= a) {
                sum += s.odba[i];
                any = true;
            }
        }
        return any ? sum : -1;
    }

    /** Ranks (1 = highest ODBA; ties by mark) of the herd's devices over [a, b). */
    Map<String, Integer> ranks(List<JsonObject> herd, long a, long b, Map<String, Integer> values) {
        final Map<String, Integer> val = values == null ? new HashMap<String, Integer>() : values;
        List<JsonObject> with = new ArrayList<>();
        for (JsonObject d : herd) {
            int v = odba(Store.str(d, "id"), a, b);
            if (v >= 0) {
                val.put(Store.str(d, "id"), v);
                with.add(d);
            }
        }
        Collections.sort(with, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject x, JsonObject y) {
                int c = Integer.compare(val.get(Store.str(y, "id")), val.get(Store.str(x, "id")));
                return c != 0 ? c : Integer.compare(x.get("mark").getAsInt(), y.get("mark").getAsInt());
            }
        });
        Map<String, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < with.size(); i++) {
            out.put(Store.str(with.get(i), "id"), i + 1);
        }
        return out;
    }

    private JsonObject record(JsonObject device, String tag, int type, long periodStart, long dateAt, int index,
                              int odba, int average, int change) {
        String id = Store.str(device, "id");
        JsonObject bio = store.bioOfDevice(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id + "-" + tag);
        o.addProperty("device_id", id);
        o.addProperty("uuid", Store.str(device, "uuid"));
        o.addProperty("owner_id", Store.str(device, "owner_id"));
        o.addProperty("mark", device.get("mark").getAsInt());
        o.addProperty("index", index);
        o.addProperty("type", type);
        o.addProperty("date", Store.localDate(dateAt));
        o.addProperty("timestamp", Store.utc(periodStart));
        o.addProperty("odba", odba);
        o.addProperty("change_index", change);
        o.addProperty("nickname", bio == null ? "" : Store.str(bio, "nickname"));
        String avatar = "";
        if (bio != null && bio.getAsJsonArray("images").size() > 0) {
            avatar = bio.getAsJsonArray("images").get(0).getAsString();
        }
        o.addProperty("avatar", avatar);
        o.addProperty("average", average);
        o.addProperty("overstep", average > 0 ? (int) Math.round((odba - average) * 100.0 / average) : 0);
        return o;
    }

    private static int mean(Map<String, Integer> values) {
        if (values.isEmpty()) {
            return 0;
        }
        long sum = 0;
        for (int v : values.values()) {
            sum += v;
        }
        return (int) Math.round(sum / (double) values.size());
    }

    /** The herd ranking for "day" (yesterday vs the day before), "week" (the 7 days before today
     *  vs the 7 before) or "month" (the 30 days before today vs the 30 before). */
    List<JsonObject> ranking(List<JsonObject> herd, String period) {
        long now = store.now();
        long a;
        long b = Store.localDayStart(now);
        long len;
        int type;
        if ("week".equals(period)) {
            len = 7 * DAY;
            a = b - len;
            type = 1;
        } else if ("month".equals(period)) {
            len = 30 * DAY;
            a = b - len;
            type = 2;
        } else {
            a = b - DAY;
            len = DAY;
            type = 0;
        }
        Map<String, Integer> vals = new HashMap<>();
        Map<String, Integer> cur = ranks(herd, a, b, vals);
        Map<String, Integer> prev = ranks(herd, a - len, a, null);
        int avg = mean(vals);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : herd) {
            String id = Store.str(d, "id");
            Integer r = cur.get(id);
            if (r == null) {
                continue;
            }
            Integer p = prev.get(id);
            out.add(record(d, period + "-" + (a / 1000), type, a, now, r, vals.get(id), avg, p == null ? 0 : p - r));
        }
        return out;
    }

    /** Hourly records of one device over [a, b), oldest first, each ranked within the herd for
     *  that hour. */
    List<JsonObject> hourly(JsonObject device, List<JsonObject> herd, long a, long b) {
        List<JsonObject> out = new ArrayList<>();
        String id = Store.str(device, "id");
        for (long t = Math.floorDiv(a, HOUR) * HOUR; t < b; t += HOUR) {
            Map<String, Integer> vals = new HashMap<>();
            Map<String, Integer> r = ranks(herd, t, t + HOUR, vals);
            if (!r.containsKey(id)) {
                continue;
            }
            Map<String, Integer> prev = ranks(herd, t - HOUR, t, null);
            Integer p = prev.get(id);
            out.add(record(device, "h" + (t / 1000), 0, t, t, r.get(id), vals.get(id), mean(vals),
                    p == null ? 0 : p - r.get(id)));
        }
        return out;
    }

    /** Daily records of one device for the last n local days (today included), oldest first. */
    List<JsonObject> daily(JsonObject device, List<JsonObject> herd, int n) {
        List<JsonObject> out = new ArrayList<>();
        String id = Store.str(device, "id");
        long today = Store.localDayStart(store.now());
        for (int k = n - 1; k >= 0; k--) {
            long a = today - k * DAY;
            Map<String, Integer> vals = new HashMap<>();
            Map<String, Integer> r = ranks(herd, a, a + DAY, vals);
            if (!r.containsKey(id)) {
                continue;
            }
            Map<String, Integer> prev = ranks(herd, a - DAY, a, null);
            Integer p = prev.get(id);
            out.add(record(device, "d" + (a / 1000), 0, a, a, r.get(id), vals.get(id), mean(vals),
                    p == null ? 0 : p - r.get(id)));
        }
        return out;
    }
}
