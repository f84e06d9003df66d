// Stand-in for the place and weather web services the app reaches outside its backend: the
// Tencent place suggestion, nearby search and reverse-geocode calls (task/TencentKeyWordTask,
// TencentPoiTask, TencentRegeocodeTask; reply shapes as JSONUtils.getNearPoi / getRegeocodePoi
// read them), and the reverse-geocode and weather calls of the app-side AMap stand-in
// (GET {cattle.amap.url}/regeo and /weather). All answers come from the place and weather
// tables of seed.json. The place table holds WGS-84 coordinates; like the real services these
// answer in the map's GCJ-02 frame, and query points are taken as GCJ-02 map points.
package stubserver;

import com.amap.api.location.Gcj02;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class Places {

    private final Store store;

    Places(Store store) {
        this.store = store;
    }

    /** One place of the table with its GCJ-02 position and its distance from a query point. */
    private static final class Hit {
        JsonObject place;
        double lat;
        double lng;
        double dist;
        double qlat;
        double qlng;
    }

    private List<Hit> hits(double qlat, double qlng) {
        List<Hit> out = new ArrayList<>();
        for (JsonElement e : store.places) {
            JsonObject p = e.getAsJsonObject();
            double[] g = Gcj02.fromWgs84(p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            Hit h = new Hit();
            h.place = p;
            h.lat = Math.round(g[0] * 1e6) / 1e6;
            h.lng = Math.round(g[1] * 1e6) / 1e6;
            h.dist = Double.isNaN(qlat) ? 0 : Store.distance(qlat, qlng, h.lat, h.lng);
            h.qlat = qlat;
            h.qlng = qlng;
            out.add(h);
        }
        return out;
    }

    private static void byDistance(List<Hit> l) {
        Collections.sort(l, new Comparator<Hit>() {
            @Override
            public int compare(Hit a, Hit b) {
                return Double.compare(a.dist, b.dist);
            }
        });
    }

    private static boolean matches(JsonObject p, String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return true;
        }
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        for (String f : new String[]{"title", "address", "category"}) {
            if (Store.str(p, f).toLowerCase(Locale.ROOT).contains(k)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    private static JsonObject adInfo(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("adcode", Store.str(p, "adcode"));
        o.addProperty("province", Store.str(p, "province"));
        o.addProperty("city", Store.str(p, "city"));
        o.addProperty("district", Store.str(p, "district"));
        return o;
    }

    private static JsonObject tencentPoi(Hit h, boolean flat, boolean hasQuery) {
        JsonObject p = h.place;
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.str(p, "id"));
        o.addProperty("title", Store.str(p, "title"));
        o.addProperty("address", Store.str(p, "address"));
        o.addProperty("category", Store.str(p, "category"));
        o.add("location", location(h.lat, h.lng));
        if (flat) {
            o.addProperty("type", 0);
            o.addProperty("adcode", Store.str(p, "adcode"));
            o.addProperty("province", Store.str(p, "province"));
            o.addProperty("city", Store.str(p, "city"));
            o.addProperty("district", Store.str(p, "district"));
        }
        o.add("ad_info", adInfo(p));
        o.addProperty("_distance", hasQuery ? Math.round(h.dist * 10) / 10.0 : 0);
        o.addProperty("_dir_desc", hasQuery && h.dist >= 10 ? direction(h.qlat, h.qlng, h.lat, h.lng) : "");
        return o;
    }

    private static double[] latLng(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int intParam(String v, int def) {
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JsonObject tencentError(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    /** GET /ws/place/v1/suggestion: places whose name, address or kind holds the keyword, in the
     *  region first when region_fix=1 asks for it only, nearest to location first. */
    Http.Reply suggestion(Http.Request req) {
        String keyword = req.q("keyword");
        if (keyword == null || keyword.trim().isEmpty()) {
            return Http.json(200, tencentError(348, "参数错误: keyword"));
        }
        double[] loc = latLng(req.q("location"));
        String region = req.q("region");
        boolean fix = "1".equals(req.q("region_fix"));
        List<Hit> all = hits(loc == null ? Double.NaN : loc[0], loc == null ? Double.NaN : loc[1]);
        List<Hit> found = new ArrayList<>();
        for (Hit h : all) {
            if (!matches(h.place, keyword)) {
                continue;
            }
            if (fix && region != null && !region.isEmpty() && !inRegion(h.place, region)) {
                continue;
            }
            found.add(h);
        }
        byDistance(found);
        return Http.json(200, tencentPage(found, req, loc != null, "data", true));
    }

    /** GET /ws/place/v1/search?boundary=nearby(lat,lng,radius): places with the keyword within
     *  the radius, nearest first. */
    Http.Reply search(Http.Request req) {
        String boundary = req.q("boundary");
        if (boundary == null || !boundary.startsWith("nearby(") || !boundary.endsWith(")")) {
            return Http.json(200, tencentError(348, "参数错误: boundary"));
        }
        String[] b = boundary.substring(7, boundary.length() - 1).split(",");
        double lat;
        double lng;
        double radius;
        try {
            lat = Double.parseDouble(b[0].trim());
            lng = Double.parseDouble(b[1].trim());
            radius = b.length > 2 ? Double.parseDouble(b[2].trim()) : 1000;
        } catch (RuntimeException e) {
            return Http.json(200, tencentError(348, "参数错误: boundary"));
        }
        List<Hit> found = new ArrayList<>();
        for (Hit h : hits(lat, lng)) {
            if (h.dist <= radius && matches(h.place, req.q("keyword"))) {
                found.add(h);
            }
        }
        byDistance(found);
        return Http.json(200, tencentPage(found, req, true, "data", true));
    }

    private JsonObject tencentPage(List<Hit> found, Http.Request req, boolean hasQuery, String key, boolean flat) {
        int size = Math.max(1, Math.min(20, intParam(req.q("page_size"), 10)));
        int index = Math.max(1, intParam(req.q("page_index"), 1));
        JsonArray data = new JsonArray();
        for (int i = (index - 1) * size; i < Math.min(found.size(), index * size); i++) {
            data.add(tencentPoi(found.get(i), flat, hasQuery));
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("message", "query ok");
        o.addProperty("count", found.size());
        o.add(key, data);
        return o;
    }

    private static boolean inRegion(JsonObject p, String region) {
        return Store.str(p, "city").contains(region) || region.contains(Store.str(p, "city"))
                || Store.str(p, "district").contains(region) || Store.str(p, "province").contains(region);
    }

    /** GET /ws/geocoder/v1/?location=lat,lng&get_poi=1&poi_options=radius=R;page_size=N;page_index=P:
     *  the address of the nearest place and the places within the radius, nearest first. */
    Http.Reply geocoder(Http.Request req) {
        double[] loc = latLng(req.q("location"));
        if (loc == null) {
            return Http.json(200, tencentError(310, "请求参数信息有误: location"));
        }
        double radius = 1000;
        int size = 10;
        int index = 1;
        String options = req.q("poi_options");
        if (options != null) {
            for (String opt : options.split(";")) {
                int eq = opt.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String k = opt.substring(0, eq).trim();
                String v = opt.substring(eq + 1).trim();
                if (k.equals("radius")) {
                    radius = intParam(v, 1000);
                } else if (k.equals("page_size")) {
                    size = Math.max(1, Math.min(20, intParam(v, 10)));
                } else if (k.equals("page_index")) {
                    index = Math.max(1, intParam(v, 1));
                }
            }
        }
        List<Hit> all = hits(loc[0], loc[1]);
        byDistance(all);
        if (all.isEmpty()) {
            return Http.json(200, tencentError(311, "无结果"));
        }
        Hit nearest = all.get(0);
        List<Hit> within = new ArrayList<>();
        for (Hit h : all) {
            if (h.dist <= radius) {
                within.add(h);
            }
        }
        JsonObject result = new JsonObject();
        JsonObject np = nearest.place;
        result.addProperty("address", Store.str(np, "address"));
        JsonObject formatted = new JsonObject();
        formatted.addProperty("recommend", Store.str(np, "title") + "附近");
        formatted.addProperty("rough", Store.str(np, "district") + Store.str(np, "title"));
        result.add("formatted_addresses", formatted);
        result.add("location", location(loc[0], loc[1]));
        JsonObject comp = new JsonObject();
        comp.addProperty("nation", "中国");
        comp.addProperty("province", Store.str(np, "province"));
        comp.addProperty("city", Store.str(np, "city"));
        comp.addProperty("district", Store.str(np, "district"));
        comp.addProperty("street", Store.str(np, "street"));
        comp.addProperty("street_number", "");
        result.add("address_component", comp);
        JsonObject ad = new JsonObject();
        ad.addProperty("adcode", Store.str(np, "adcode"));
        result.add("ad_info", ad);
        JsonArray pois = new JsonArray();
        if (!"0".equals(req.q("get_poi"))) {
            for (int i = (index - 1) * size; i < Math.min(within.size(), index * size); i++) {
                pois.add(tencentPoi(within.get(i), false, true));
            }
        }
        result.addProperty("poi_count", pois.size());
        result.add("pois", pois);
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("message", "query ok");
        o.addProperty("request_id", Long.toHexString(store.now()));
        o.add("result", result);
        return Http.json(200, o);
    }

    /** Direction of the place as seen from the query point: 东, 东北, 北, ... */
    static String direction(double lat1, double lng1, double lat2, double lng2) {
        String[] names = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
        double b = Store.bearing(lat1, lng1, lat2, lng2);
        return names[(int) Math.floor(((b + 22.5) % 360) / 45)];
    }

    // ------------------------------------------------------------------ AMap stand-in contract

    /** GET {amap}/regeo?lat=&lng=&radius=: address of the nearest place and the places within
     *  the radius (default 1000 m), nearest first, distances in whole metres. */
    Http.Reply amapRegeo(Http.Request req) {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(req.q("lat"));
            lng = Double.parseDouble(req.q("lng"));
        } catch (RuntimeException e) {
            throw new Http.Fail(400, "lat and lng are required numbers");
        }
        double radius = 1000;
        if (req.q("radius") != null) {
            try {
                radius = Double.parseDouble(req.q("radius"));
            } catch (NumberFormatException e) {
                throw new Http.Fail(400, "radius must be a number");
            }
        }
        List<Hit> all = hits(lat, lng);
        byDistance(all);
        JsonObject o = new JsonObject();
        if (all.isEmpty()) {
            o.addProperty("formatted_address", "");
            o.addProperty("province", "");
            o.addProperty("city", "");
            o.addProperty("district", "");
            o.add("pois", new JsonArray());
            return Http.json(200, o);
        }
        JsonObject np = all.get(0).place;
        o.addProperty("formatted_address", Store.str(np, "address") + Store.str(np, "title") + "附近");
        o.addProperty("province", Store.str(np, "province"));
        o.addProperty("city", Store.str(np, "city"));
        o.addProperty("district", Store.str(np, "district"));
        JsonArray pois = new JsonArray();
        for (Hit h : all) {
            if (h.dist > radius) {
                continue;
            }
            JsonObject p = new JsonObject();
            p.addProperty("id", Store.str(h.place, "id"));
            p.addProperty("name", Store.str(h.place, "title"));
            p.addProperty("address", Store.str(h.place, "address"));
            p.addProperty("lat", h.lat);
            p.addProperty("lng", h.lng);
            p.addProperty("distance", (int) Math.round(h.dist));
            pois.add(p);
        }
        o.add("pois", pois);
        return Http.json(200, o);
    }

    /** GET {amap}/weather?city=&type=live|forecast from the weather table: the entry whose city,
     *  district or adcode matches (no result, 404, when none does). Forecast dates run from today
     *  (GMT+8); report times are this hour. */
    Http.Reply amapWeather(Http.Request req) {
        String city = req.q("city");
        String type = req.q("type") == null ? "live" : req.q("type");
        JsonObject w = null;
        if (city != null && !city.trim().isEmpty()) {
            String c = city.trim();
            for (JsonElement e : store.weather) {
                JsonObject x = e.getAsJsonObject();
                if (c.equals(Store.str(x, "city")) || c.equals(Store.str(x, "adcode"))
                        || containsName(x, c)) {
                    w = x;
                    break;
                }
            }
        }
        if (w == null) {
            throw new Http.Fail(404, "no weather for " + city);
        }
        long now = store.now();
        String report = Store.localDate(now) + " " + String.format("%02d:00:00", Store.localHour(now));
        JsonObject o = new JsonObject();
        o.addProperty("city", Store.str(w, "city"));
        if ("forecast".equals(type)) {
            o.addProperty("reportTime", report);
            JsonArray list = new JsonArray();
            JsonArray days = w.getAsJsonArray("forecasts");
            for (int i = 0; i < days.size() && i < 4; i++) {
                JsonObject f = days.get(i).getAsJsonObject().deepCopy();
                long t = now + i * Store.DAY;
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                cal.setTimeInMillis(t);
                int dow = cal.get(Calendar.DAY_OF_WEEK);
                JsonObject day = new JsonObject();
                day.addProperty("date", Store.localDate(t));
                day.addProperty("week", String.valueOf(dow == Calendar.SUNDAY ? 7 : dow - 1));
                for (String k : new String[]{"dayWeather", "nightWeather", "dayTemp", "nightTemp", "dayWindDirection",
                        "nightWindDirection", "dayWindPower", "nightWindPower"}) {
                    day.addProperty(k, Store.str(f, k));
                }
                list.add(day);
            }
            o.add("forecasts", list);
        } else if ("live".equals(type)) {
            JsonObject live = w.getAsJsonObject("live");
            for (String k : new String[]{"weather", "temperature", "windDirection", "windPower", "humidity"}) {
                o.addProperty(k, Store.str(live, k));
            }
            o.addProperty("reportTime", report);
        } else {
            throw new Http.Fail(400, "type must be live or forecast");
        }
        return Http.json(200, o);
    }

    private static boolean containsName(JsonObject w, String name) {
        if (!w.has("names")) {
            return false;
        }
        for (JsonElement e : w.getAsJsonArray("names")) {
            String n = e.getAsString();
            if (n.equals(name) || name.contains(n)) {
                return true;
            }
        }
        return false;
    }
}
