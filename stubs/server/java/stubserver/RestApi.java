// Stand-in for the app's REST backend (http/HttpServer.java): every /v1 endpoint the app calls,
// answered from and applied to the Store. Login hands out a token in the X-Druid-Authentication
// reply header; every other call must carry it (header, or query parameter for image GETs).
// Status codes are the ones the app's listeners test: 200 for reads and most creates, 201 for
// updates, 204 for deletes, 400 for a wrong password or bad input, 403 for a missing token or a
// forbidden change, 404 for an unknown id; error bodies are {"message": ...}.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RestApi {

    private final Store store;
    private final Analysis analysis;

    RestApi(Store store) {
        this.store = store;
        this.analysis = new Analysis(store);
    }

    private static String str(JsonObject o, String k) {
        return Store.str(o, k);
    }

    private static Http.Fail bad(String message) {
        return new Http.Fail(400, message);
    }

    private static Http.Fail notFound(String what) {
        return new Http.Fail(404, what + "不存在");
    }

    private static Http.Fail forbidden(String message) {
        return new Http.Fail(403, message);
    }

    private static Http.Fail noRoute() {
        return new Http.Fail(404, "接口不存在");
    }

    /** Handles a path below "/v1" (seg(0) is "v1"). */
    Http.Reply handle(Http.Request req) {
        if (req.segs() < 2 || !"v1".equals(req.seg(0))) {
            throw noRoute();
        }
        String area = req.seg(1);
        if ("login".equals(area) && req.segs() == 2) {
            need(req, "POST");
            return login(req);
        }
        JsonObject me = auth(req);
        switch (area) {
            case "user":
                return user(req, me);
            case "room":
                return room(req, me);
            case "device":
                return device(req, me);
            case "gps":
                return gps(req, me);
            case "setting":
                return setting(req, me);
            case "biological":
                return biological(req, me);
            case "file":
                return file(req, me);
            case "ditu":
                return fence(req, me);
            case "message":
                return message(req, me);
            case "behavior2":
            case "odba":
                return analysisRoute(req, me);
            case "statistics":
                return statistics(req, me);
            default:
                throw noRoute();
        }
    }

    private static void need(Http.Request req, String... methods) {
        for (String m : methods) {
            if (m.equals(req.method)) {
                return;
            }
        }
        throw new Http.Fail(405, "不支持的请求方法 " + req.method);
    }

    private JsonObject auth(Http.Request req) {
        String token = req.header("X-Druid-Authentication");
        if (token == null || token.isEmpty()) {
            token = req.q("X-Druid-Authentication");
        }
        JsonObject me = store.userByToken(token);
        if (me == null) {
            throw forbidden("登录已失效，请重新登录");
        }
        return me;
    }

    // ------------------------------------------------------------------ login and users

    private Http.Reply login(Http.Request req) {
        JsonObject b = req.obj();
        String name = str(b, "username").trim();
        String pwd = str(b, "password");
        if (name.isEmpty() || pwd.isEmpty()) {
            throw bad("请输入账号和密码");
        }
        JsonObject u = store.userByName(name);
        if (u == null || !str(u, "password").equalsIgnoreCase(pwd)) {
            throw bad("账号或密码错误");
        }
        String token = store.newToken(u);
        return Http.json(200, store.userView(u)).header("X-Druid-Authentication", token);
    }

    private Http.Reply user(Http.Request req, JsonObject me) {
        int n = req.segs();
        String s2 = req.seg(2);
        if (n == 3 && "myself".equals(s2)) {
            need(req, "GET");
            return Http.json(200, store.userView(me));
        }
        if (n >= 3 && "location".equals(s2)) {
            return location(req, me, n == 4 ? req.seg(3) : null);
        }
        if (n == 3 && "info".equals(s2)) {
            need(req, "PUT");
            return updateInfo(req, me);
        }
        if (n == 3 && "password".equals(s2)) {
            need(req, "PUT");
            JsonObject b = req.obj();
            String old = str(b, "old_password");
            String pwd = str(b, "password");
            if (pwd.isEmpty()) {
                throw bad("新密码不能为空");
            }
            if (!str(me, "password").equalsIgnoreCase(old)) {
                throw bad("原始密码错误");
            }
            me.addProperty("password", pwd);
            store.touch(me);
            return Http.json(201, store.userView(me));
        }
        if (n == 2) {
            need(req, "GET", "POST");
            requireAdmin(me);
            if ("GET".equals(req.method)) {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject u : store.users.values()) {
                    if (str(u, "creator_id").equals(str(me, "id"))) {
                        rows.add(store.userView(u));
                    }
                }
                return Http.list(req, rows);
            }
            return createUser(req, me);
        }
        if (n == 3) {
            need(req, "DELETE");
            requireAdmin(me);
            JsonObject u = subUser(me, s2);
            deleteUser(u);
            return Http.empty(204);
        }
        if (n == 4 && "device".equals(req.seg(3))) {
            need(req, "POST", "DELETE");
            requireAdmin(me);
            JsonObject u = subUser(me, s2);
            List<String> ids = ids(req.obj());
            List<JsonObject> devs = devicesOf(me, ids);
            if ("POST".equals(req.method)) {
                for (JsonObject d : devs) {
                    if (!str(d, "owner_id").equals(str(u, "id"))) {
                        leaveOwner(d, me);
                        d.addProperty("owner_id", str(u, "id"));
                        store.touch(d);
                    }
                }
                return Http.json(201, store.userView(u));
            }
            for (JsonObject d : devs) {
                if (str(d, "owner_id").equals(str(u, "id"))) {
                    leaveOwner(d, me);
                    d.addProperty("owner_id", "");
                    store.touch(d);
                }
            }
            return Http.empty(204);
        }
        throw noRoute();
    }

    private void requireAdmin(JsonObject me) {
        if (!store.isAdmin(me)) {
            throw forbidden("只有管理员可以管理用户");
        }
    }

    private JsonObject subUser(JsonObject me, String id) {
        JsonObject u = store.users.get(id);
        if (u == null || !str(u, "company_id").equals(str(me, "company_id"))) {
            throw notFound("用户");
        }
        if (str(u, "id").equals(str(me, "id"))) {
            throw forbidden("不能操作自己的账号");
        }
        return u;
    }

    /** A device leaving its holder (its owner, or the admin while it has none) also leaves the
     *  holder's own group. */
    private void leaveOwner(JsonObject d, JsonObject me) {
        JsonObject room = store.rooms.get(str(d, "room_id"));
        String holder = str(d, "owner_id").isEmpty() ? str(me, "id") : str(d, "owner_id");
        if (room != null && str(room, "user_id").equals(holder)) {
            d.addProperty("room_id", "");
        }
    }

    private Http.Reply createUser(Http.Request req, JsonObject me) {
        JsonObject b = req.obj();
        String name = str(b, "username").trim();
        String pwd = str(b, "password");
        if (name.isEmpty()) {
            throw bad("请填写用户名");
        }
        if (pwd.isEmpty()) {
            throw bad("请填写密码");
        }
        if (store.userByName(name) != null) {
            throw bad("用户名已存在");
        }
        JsonObject u = new JsonObject();
        u.addProperty("id", store.newId());
        u.addProperty("username", name);
        u.addProperty("password", pwd);
        u.addProperty("role", "user");
        u.addProperty("phone", str(b, "phone"));
        u.addProperty("email", str(b, "email"));
        u.addProperty("address", str(b, "address"));
        u.addProperty("latitude", 0);
        u.addProperty("longitude", 0);
        u.addProperty("creator_id", str(me, "id"));
        u.addProperty("company_id", str(me, "company_id"));
        String now = Store.utc(store.now());
        u.addProperty("created_at", now);
        u.addProperty("updated_at", now);
        u.add("location", new JsonArray());
        store.users.put(str(u, "id"), u);
        return Http.json(200, store.userView(u));
    }

    private void deleteUser(JsonObject u) {
        String id = str(u, "id");
        store.users.remove(id);
        for (Iterator<Map.Entry<String, String>> it = store.tokens.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue().equals(id)) {
                it.remove();
            }
        }
        Set<String> theirRooms = new LinkedHashSet<>();
        for (Iterator<JsonObject> it = store.rooms.values().iterator(); it.hasNext(); ) {
            JsonObject r = it.next();
            if (str(r, "user_id").equals(id)) {
                theirRooms.add(str(r, "id"));
                it.remove();
            }
        }
        for (JsonObject d : store.devices.values()) {
            if (str(d, "owner_id").equals(id)) {
                d.addProperty("owner_id", "");
                store.touch(d);
            }
            if (theirRooms.contains(str(d, "room_id"))) {
                d.addProperty("room_id", "");
            }
        }
        for (Iterator<JsonObject> it = store.messages.values().iterator(); it.hasNext(); ) {
            if (str(it.next(), "dst").equals(id)) {
                it.remove();
            }
        }
    }

    private Http.Reply updateInfo(Http.Request req, JsonObject me) {
        JsonObject b = req.obj();
        for (String k : new String[]{"phone", "email", "address"}) {
            if (b.has(k)) {
                me.addProperty(k, str(b, k));
            }
        }
        for (String k : new String[]{"latitude", "longitude"}) {
            if (b.has(k)) {
                me.addProperty(k, number(b, k));
            }
        }
        store.touch(me);
        return Http.json(201, store.userView(me));
    }

    private Http.Reply location(Http.Request req, JsonObject me, String id) {
        JsonArray list = me.getAsJsonArray("location");
        if (id == null) {
            need(req, "PUT", "POST");
            JsonObject loc = readLocation(req.obj(), new JsonObject());
            loc.addProperty("id", store.newId());
            JsonObject ordered = new JsonObject();
            ordered.addProperty("id", str(loc, "id"));
            for (Map.Entry<String, JsonElement> e : loc.entrySet()) {
                ordered.add(e.getKey(), e.getValue());
            }
            list.add(ordered);
            store.touch(me);
            return Http.json(201, ordered);
        }
        need(req, "PUT", "DELETE");
        for (int i = 0; i < list.size(); i++) {
            JsonObject loc = list.get(i).getAsJsonObject();
            if (str(loc, "id").equals(id)) {
                if ("DELETE".equals(req.method)) {
                    list.remove(i);
                    store.touch(me);
                    return Http.empty(204);
                }
                readLocation(req.obj(), loc);
                store.touch(me);
                return Http.json(201, loc);
            }
        }
        throw notFound("地点");
    }

    private static JsonObject readLocation(JsonObject b, JsonObject into) {
        String name = str(b, "name").trim();
        if (name.isEmpty()) {
            throw bad("请填写地点名称");
        }
        double lat = number(b, "latitude");
        double lng = number(b, "longitude");
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            throw bad("经纬度超出范围");
        }
        into.addProperty("name", name);
        into.addProperty("address", str(b, "address"));
        into.addProperty("latitude", lat);
        into.addProperty("longitude", lng);
        return into;
    }

    private static double number(JsonObject b, String k) {
        JsonElement e = b.get(k);
        if (e == null || !e.isJsonPrimitive()) {
            throw bad("缺少数值 " + k);
        }
        try {
            double v = e.getAsDouble();
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                throw bad(k + " 不是有效数值");
            }
            return v;
        } catch (NumberFormatException ex) {
            throw bad(k + " 不是数值");
        }
    }

    private static int integer(JsonObject b, String k) {
        double v = number(b, k);
        if (v != Math.rint(v)) {
            throw bad(k + " 必须是整数");
        }
        return (int) v;
    }

    /** The "id" array of strings in a body such as {"id":["a","b"]}. */
    private static List<String> ids(JsonObject b) {
        JsonElement e = b.get("id");
        if (e == null || !e.isJsonArray()) {
            throw bad("缺少 id 列表");
        }
        List<String> out = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) {
            if (!x.isJsonPrimitive()) {
                throw bad("id 列表只能包含字符串");
            }
            out.add(x.getAsString());
        }
        return out;
    }

    private List<JsonObject> devicesOf(JsonObject me, List<String> ids) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : ids) {
            out.add(visibleDevice(me, id));
        }
        return out;
    }

    private JsonObject visibleDevice(JsonObject me, String id) {
        JsonObject d = store.devices.get(id);
        if (d == null || !store.canSee(me, d)) {
            throw notFound("设备");
        }
        return d;
    }

    private List<JsonObject> views(List<JsonObject> devices) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : devices) {
            out.add(store.deviceView(d));
        }
        return out;
    }

    // ------------------------------------------------------------------ groups (rooms)

    private Http.Reply room(Http.Request req, JsonObject me) {
        int n = req.segs();
        if (n == 2) {
            need(req, "GET", "POST");
            if ("GET".equals(req.method)) {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject r : store.visibleRooms(me)) {
                    rows.add(store.roomView(r));
                }
                return Http.list(req, rows);
            }
            JsonObject b = req.obj();
            String name = roomName(me, b, null);
            JsonObject r = new JsonObject();
            r.addProperty("id", store.newId());
            r.addProperty("room_name", name);
            r.addProperty("description", str(b, "description"));
            r.addProperty("user_id", str(me, "id"));
            r.addProperty("company_id", str(me, "company_id"));
            String now = Store.utc(store.now());
            r.addProperty("created_at", now);
            r.addProperty("updated_at", now);
            store.rooms.put(str(r, "id"), r);
            return Http.json(200, store.roomView(r));
        }
        if (n == 3 && !"id".equals(req.seg(2))) {
            need(req, "DELETE");
            deleteRoom(ownRoom(me, req.seg(2)));
            return Http.empty(204);
        }
        if (n >= 4 && "id".equals(req.seg(2))) {
            JsonObject r = ownRoom(me, req.seg(3));
            if (n == 4) {
                need(req, "PUT", "DELETE");
                if ("DELETE".equals(req.method)) {
                    deleteRoom(r);
                    return Http.empty(204);
                }
                JsonObject b = req.obj();
                r.addProperty("room_name", roomName(me, b, str(r, "id")));
                if (b.has("description")) {
                    r.addProperty("description", str(b, "description"));
                }
                store.touch(r);
                return Http.json(201, store.roomView(r));
            }
            String what = req.seg(4);
            if (n == 5 && "info".equals(what)) {
                need(req, "GET");
                return Http.json(200, store.roomView(r));
            }
            if (n == 5 && "device".equals(what)) {
                need(req, "GET");
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject d : store.visibleDevices(me)) {
                    if (str(d, "room_id").equals(str(r, "id"))) {
                        rows.add(store.deviceView(d));
                    }
                }
                return Http.list(req, rows);
            }
            if (n == 5 && ("adddevice".equals(what) || "deldevice".equals(what))) {
                need(req, "PUT");
                List<JsonObject> devs = devicesOf(me, ids(req.obj()));
                boolean add = "adddevice".equals(what);
                for (JsonObject d : devs) {
                    if (add) {
                        d.addProperty("room_id", str(r, "id"));
                        store.touch(d);
                    } else if (str(d, "room_id").equals(str(r, "id"))) {
                        d.addProperty("room_id", "");
                        store.touch(d);
                    }
                }
                store.touch(r);
                return add ? Http.json(201, store.roomView(r)) : Http.empty(204);
            }
        }
        throw noRoute();
    }

    private String roomName(JsonObject me, JsonObject b, String selfId) {
        String name = str(b, "room_name").trim();
        if (name.isEmpty()) {
            throw bad("请填写分组名称");
        }
        for (JsonObject r : store.visibleRooms(me)) {
            if (str(r, "room_name").equals(name) && !str(r, "id").equals(selfId)) {
                throw bad("分组名称已经存在");
            }
        }
        return name;
    }

    private JsonObject ownRoom(JsonObject me, String id) {
        JsonObject r = store.rooms.get(id);
        if (r == null || !str(r, "company_id").equals(str(me, "company_id"))) {
            throw notFound("分组");
        }
        if (!store.isAdmin(me) && !str(r, "user_id").equals(str(me, "id"))) {
            throw forbidden("不能操作他人的分组");
        }
        return r;
    }

    private void deleteRoom(JsonObject r) {
        store.rooms.remove(str(r, "id"));
        for (JsonObject d : store.devices.values()) {
            if (str(d, "room_id").equals(str(r, "id"))) {
                d.addProperty("room_id", "");
                store.touch(d);
            }
        }
    }

    // ------------------------------------------------------------------ devices

    private Http.Reply device(Http.Request req, JsonObject me) {
        int n = req.segs();
        String s2 = req.seg(2);
        if (n == 2) {
            need(req, "GET");
            return Http.list(req, views(store.visibleDevices(me)));
        }
        if (n == 4 && "idle".equals(s2)) {
            need(req, "GET");
            List<JsonObject> rows = new ArrayList<>();
            if ("room".equals(req.seg(3))) {
                for (JsonObject d : store.visibleDevices(me)) {
                    if (!store.rooms.containsKey(str(d, "room_id"))) {
                        rows.add(d);
                    }
                }
            } else if ("owner".equals(req.seg(3))) {
                requireAdmin(me);
                for (JsonObject d : store.visibleDevices(me)) {
                    if (!store.users.containsKey(str(d, "owner_id"))) {
                        rows.add(d);
                    }
                }
            } else {
                throw noRoute();
            }
            return Http.list(req, views(rows));
        }
        if ("id".equals(s2) && (n == 4 || n == 5)) {
            need(req, "GET");
            JsonObject d = visibleDevice(me, req.seg(3));
            if (n == 4) {
                return Http.json(200, store.deviceView(d));
            }
            if ("area".equals(req.seg(4))) {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject f : store.visibleFences(me)) {
                    if (contains(f.getAsJsonArray("devices_id"), str(d, "id"))) {
                        rows.add(store.fenceView(f));
                    }
                }
                return Http.list(req, rows);
            }
            throw noRoute();
        }
        if (n == 4 && "uuid".equals(s2)) {
            need(req, "GET");
            JsonObject d = null;
            for (JsonObject x : store.devices.values()) {
                if (str(x, "uuid").equalsIgnoreCase(req.seg(3))) {
                    d = x;
                }
            }
            if (d == null || (!str(d, "company_id").isEmpty() && !store.canSee(me, d))) {
                throw notFound("设备");
            }
            return Http.json(200, store.deviceView(d));
        }
        if (n == 3 && "register".equals(s2)) {
            need(req, "POST");
            return register(req, me);
        }
        if (n == 4 && "cattle".equals(req.seg(3))) {
            need(req, "PUT");
            return bind(req, me, visibleDevice(me, s2));
        }
        if (n == 4 && "user".equals(s2)) {
            need(req, "GET");
            String uid = req.seg(3);
            if (!store.isAdmin(me) && !uid.equals(str(me, "id"))) {
                throw forbidden("不能查看他人的设备");
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject d : store.visibleDevices(me)) {
                if (str(d, "owner_id").equals(uid)) {
                    rows.add(d);
                }
            }
            return Http.list(req, views(rows));
        }
        if (n == 5 && "search".equals(s2) && "mark".equals(req.seg(3))) {
            need(req, "GET");
            String key = req.seg(4).trim();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject d : store.visibleDevices(me)) {
                JsonObject bio = store.bioOfDevice(str(d, "id"));
                if (!key.isEmpty() && (String.valueOf(d.get("mark").getAsInt()).contains(key)
                        || str(d, "uuid").contains(key) || (bio != null && str(bio, "nickname").contains(key)))) {
                    rows.add(d);
                }
            }
            return Http.list(req, views(rows));
        }
        if (n == 3 && "search".equals(s2)) {
            need(req, "POST");
            return search(req, me);
        }
        if (n == 3 && "many".equals(s2)) {
            need(req, "POST");
            List<JsonObject> rows = new ArrayList<>();
            for (String id : ids(req.obj())) {
                JsonObject d = store.devices.get(id);
                if (d != null && store.canSee(me, d)) {
                    rows.add(d);
                }
            }
            return Http.list(req, views(rows));
        }
        throw noRoute();
    }

    private static boolean contains(JsonArray arr, String value) {
        for (JsonElement e : arr) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Registers a tag in stock to the caller's company: {uuid, mac}; the MAC must match. A user
     *  (the app offers registering to users only) becomes its owner. */
    private Http.Reply register(Http.Request req, JsonObject me) {
        JsonObject b = req.obj();
        String uuid = str(b, "uuid").trim();
        String mac = str(b, "mac").trim();
        if (uuid.isEmpty()) {
            throw bad("缺少设备编号");
        }
        JsonObject d = null;
        for (JsonObject x : store.devices.values()) {
            if (str(x, "uuid").equalsIgnoreCase(uuid)) {
                d = x;
            }
        }
        if (d == null) {
            throw notFound("设备");
        }
        if (!str(d, "company_id").isEmpty()) {
            throw bad("设备已注册");
        }
        if (!mac.isEmpty() && !normMac(mac).equals(normMac(str(d, "mac")))) {
            throw bad("设备MAC地址不符");
        }
        d.addProperty("company_id", str(me, "company_id"));
        d.addProperty("room_id", "");
        d.addProperty("owner_id", store.isAdmin(me) ? "" : str(me, "id"));
        store.touch(d);
        return Http.json(201, store.deviceView(d));
    }

    private static String normMac(String mac) {
        return mac.replace(":", "").replace("-", "").toUpperCase();
    }

    /** Binds an animal record to the device: {biological_type, biological_id}. */
    private Http.Reply bind(Http.Request req, JsonObject me, JsonObject d) {
        JsonObject b = req.obj();
        JsonObject bio = store.bios.get(str(b, "biological_id"));
        if (bio == null || !str(bio, "company_id").equals(str(me, "company_id"))) {
            throw notFound("生物信息");
        }
        JsonObject old = store.bioOfDevice(str(d, "id"));
        if (old != null && old != bio) {
            old.addProperty("device_id", "");
            store.touch(old);
        }
        bio.addProperty("device_id", str(d, "id"));
        if (b.has("biological_type")) {
            bio.addProperty("biological_type", str(b, "biological_type"));
        }
        store.touch(bio);
        store.touch(d);
        return Http.json(201, store.deviceView(d));
    }

    /** Devices matching {species, room_id, survive}: species only when it is an animal kind code
     *  (0 or 100-105), survive only when not -1, room_id only when present. */
    private Http.Reply search(Http.Request req, JsonObject me) {
        JsonObject b = req.objOrEmpty();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject d : filter(me, b)) {
            rows.add(store.deviceView(d));
        }
        int survive = b.has("survive") ? integer(b, "survive") : -1;
        if (survive != -1) {
            for (Iterator<JsonObject> it = rows.iterator(); it.hasNext(); ) {
                if (it.next().get("survive").getAsInt() != survive) {
                    it.remove();
                }
            }
        }
        return Http.list(req, rows);
    }

    /** The caller's devices selected by device_ids, room_id and species of an analysis or
     *  search body. */
    private List<JsonObject> filter(JsonObject me, JsonObject b) {
        Set<String> wanted = null;
        if (b.has("device_ids") && b.get("device_ids").isJsonArray() && b.getAsJsonArray("device_ids").size() > 0) {
            wanted = new LinkedHashSet<>();
            for (JsonElement e : b.getAsJsonArray("device_ids")) {
                wanted.add(e.getAsString());
            }
        }
        String room = str(b, "room_id");
        int species = b.has("species") && !b.get("species").isJsonNull() ? integer(b, "species") : -1;
        boolean bySpecies = species == 0 || species >= 100 && species <= 105;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : store.visibleDevices(me)) {
            if (wanted != null && !wanted.contains(str(d, "id"))) {
                continue;
            }
            if (!room.isEmpty() && !room.equals(str(d, "room_id"))) {
                continue;
            }
            if (bySpecies && Store.intOf(d, "species", 100) != species) {
                continue;
            }
            out.add(d);
        }
        return out;
    }

    private Http.Reply gps(Http.Request req, JsonObject me) {
        if (req.segs() != 4 || !"device".equals(req.seg(2))) {
            throw noRoute();
        }
        need(req, "GET");
        JsonObject d = visibleDevice(me, req.seg(3));
        List<JsonObject> rows = new ArrayList<>();
        List<JsonObject> l = store.gps.get(str(d, "id"));
        if (l != null) {
            for (JsonObject g : l) {
                rows.add(g.deepCopy());
            }
        }
        return Http.list(req, rows);
    }

    private static final String[] SETTING_INTS = {"env_sampling_mode", "behavior_sampling_mode", "gprs_mode",
            "env_sampling_freq", "behavior_sampling_freq", "gprs_freq", "gprs_version"};
    private static final String[] SETTING_DOUBLES = {"env_voltage_threshold", "behavior_voltage_threshold",
            "gprs_voltage_threshold", "ota_voltage_threshold"};

    private Http.Reply setting(Http.Request req, JsonObject me) {
        if (req.segs() != 4 || !"device".equals(req.seg(2))) {
            throw noRoute();
        }
        need(req, "GET", "PUT");
        JsonObject d = visibleDevice(me, req.seg(3));
        JsonObject s = store.settingOf(d);
        if ("GET".equals(req.method)) {
            return Http.json(200, s);
        }
        JsonObject b = req.obj();
        JsonObject next = s.deepCopy();
        for (String k : SETTING_INTS) {
            if (b.has(k)) {
                int v = integer(b, k);
                if (k.endsWith("_mode") && v != 1 && v != 2) {
                    throw bad(k + " 只能是 1 或 2");
                }
                if (k.endsWith("_freq") && v <= 0) {
                    throw bad(k + " 必须大于 0");
                }
                next.addProperty(k, v);
            }
        }
        for (String k : SETTING_DOUBLES) {
            if (b.has(k)) {
                double v = number(b, k);
                if (v < 0 || v > 5) {
                    throw bad(k + " 超出范围");
                }
                next.addProperty(k, v);
            }
        }
        if (b.has("sp_number")) {
            next.addProperty("sp_number", str(b, "sp_number"));
        }
        next.addProperty("updated_by", str(me, "username"));
        next.addProperty("updated_at", Store.utc(store.now()));
        store.settings.put(str(d, "id"), next);
        return Http.json(201, next);
    }

    // ------------------------------------------------------------------ animal records and images

    private static final String[] BIO_TEXT = {"nickname", "birth_date", "coat_color", "description", "sn", "bid", "age",
            "blood"};
    private static final String[] BIO_INTS = {"gender", "weight", "height", "bust", "cannon"};

    private Http.Reply biological(Http.Request req, JsonObject me) {
        int n = req.segs();
        if (n < 3 || !"cattle".equals(req.seg(2))) {
            throw noRoute();
        }
        if (n == 3) {
            need(req, "GET", "POST");
            if ("GET".equals(req.method)) {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject b : companyBios(me)) {
                    rows.add(store.bioView(b));
                }
                return Http.list(req, rows);
            }
            JsonObject body = req.obj();
            JsonObject bio = new JsonObject();
            bio.addProperty("id", store.newId());
            bio.addProperty("device_id", "");
            applyBio(bio, body);
            if (str(bio, "nickname").isEmpty()) {
                bio.addProperty("nickname", str(bio, "bid"));
            }
            if (str(bio, "nickname").isEmpty()) {
                throw bad("请填写生物编号");
            }
            bio.addProperty("company_id", str(me, "company_id"));
            String now = Store.utc(store.now());
            bio.addProperty("created_at", now);
            bio.addProperty("updated_at", now);
            bio.add("images", new JsonArray());
            store.bios.put(str(bio, "id"), bio);
            return Http.json(200, store.bioView(bio));
        }
        String s3 = req.seg(3);
        if (n == 4 && "unused".equals(s3)) {
            need(req, "GET");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject b : companyBios(me)) {
                if (!store.devices.containsKey(str(b, "device_id"))) {
                    rows.add(store.bioView(b));
                }
            }
            return Http.list(req, rows);
        }
        if (n == 5 && "id".equals(s3)) {
            need(req, "GET", "DELETE");
            JsonObject bio = store.bios.get(req.seg(4));
            if (bio == null || !str(bio, "company_id").equals(str(me, "company_id"))) {
                throw notFound("生物信息");
            }
            if ("GET".equals(req.method)) {
                return Http.json(200, store.bioView(bio));
            }
            store.bios.remove(str(bio, "id"));
            for (String name : store.imageNames(str(bio, "id"))) {
                store.images.remove(str(bio, "id") + "/" + name);
            }
            return Http.empty(204);
        }
        if (n == 5 && "device".equals(s3)) {
            need(req, "GET", "PUT");
            JsonObject d = visibleDevice(me, req.seg(4));
            JsonObject bio = store.bioOfDevice(str(d, "id"));
            if ("GET".equals(req.method)) {
                if (bio == null) {
                    return Http.empty(200);
                }
                return Http.json(200, store.bioView(bio));
            }
            JsonObject body = req.obj();
            if (bio == null) {
                bio = new JsonObject();
                bio.addProperty("id", store.newId());
                bio.addProperty("device_id", str(d, "id"));
                bio.addProperty("company_id", str(me, "company_id"));
                bio.addProperty("created_at", Store.utc(store.now()));
                bio.add("images", new JsonArray());
                store.bios.put(str(bio, "id"), bio);
            }
            applyBio(bio, body);
            if (body.has("species")) {
                int species = integer(body, "species");
                d.addProperty("species", species);
                store.touch(d);
            }
            store.touch(bio);
            return Http.json(200, store.bioView(bio));
        }
        if (n >= 7 && "device".equals(s3) && "image".equals(req.seg(5))) {
            need(req, "PUT", "DELETE");
            String name = req.seg(n - 1);
            JsonObject bio = imageOwner(me, req.seg(4));
            JsonArray names = bio.getAsJsonArray("images");
            if ("PUT".equals(req.method)) {
                if (req.body.length == 0) {
                    throw bad("图片内容为空");
                }
                store.images.put(str(bio, "id") + "/" + name, req.body);
                if (!contains(names, name)) {
                    names.add(name);
                }
                store.touch(bio);
                JsonObject o = new JsonObject();
                o.addProperty("id", name);
                o.addProperty("biological_id", str(bio, "id"));
                o.addProperty("size", req.body.length);
                return Http.json(201, o);
            }
            boolean removed = store.images.remove(str(bio, "id") + "/" + name) != null;
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).getAsString().equals(name)) {
                    names.remove(i);
                    removed = true;
                    break;
                }
            }
            if (!removed) {
                throw notFound("图片");
            }
            store.touch(bio);
            return Http.empty(204);
        }
        throw noRoute();
    }

    private List<JsonObject> companyBios(JsonObject me) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : store.bios.values()) {
            if (!str(b, "company_id").equals(str(me, "company_id"))) {
                continue;
            }
            JsonObject d = store.devices.get(str(b, "device_id"));
            if (store.isAdmin(me) || d == null || store.canSee(me, d)) {
                out.add(b);
            }
        }
        return out;
    }

    private static void applyBio(JsonObject bio, JsonObject body) {
        for (String k : BIO_TEXT) {
            if (body.has(k) && !body.get(k).isJsonNull()) {
                bio.addProperty(k, str(body, k));
            }
        }
        for (String k : BIO_INTS) {
            if (body.has(k) && !body.get(k).isJsonNull()) {
                String t = str(body, k).trim();
                if (t.isEmpty()) {
                    continue;
                }
                try {
                    bio.addProperty(k, (int) Math.round(Double.parseDouble(t)));
                } catch (NumberFormatException e) {
                    throw bad(k + " 必须是数字");
                }
            }
        }
    }

    /** The animal record an image path names: by record id, or by device id / uuid (the
     *  device's record, made when the device has none yet). */
    private JsonObject imageOwner(JsonObject me, String key) {
        JsonObject bio = store.bios.get(key);
        if (bio != null && str(bio, "company_id").equals(str(me, "company_id"))) {
            return bio;
        }
        JsonObject d = store.findDevice(key);
        if (d == null || !store.canSee(me, d)) {
            throw notFound("生物信息");
        }
        bio = store.bioOfDevice(str(d, "id"));
        if (bio == null) {
            bio = new JsonObject();
            bio.addProperty("id", store.newId());
            bio.addProperty("device_id", str(d, "id"));
            bio.addProperty("nickname", "");
            bio.addProperty("company_id", str(me, "company_id"));
            bio.addProperty("created_at", Store.utc(store.now()));
            bio.addProperty("updated_at", Store.utc(store.now()));
            bio.add("images", new JsonArray());
            store.bios.put(str(bio, "id"), bio);
        }
        return bio;
    }

    /** GET /v1/file/device/{device}/image/{name}: the stored image bytes. */
    private Http.Reply file(Http.Request req, JsonObject me) {
        int n = req.segs();
        if (n < 6 || !"device".equals(req.seg(2)) || !"image".equals(req.seg(4))) {
            throw noRoute();
        }
        need(req, "GET");
        String name = req.seg(n - 1);
        byte[] data = null;
        JsonObject bio = store.bios.get(req.seg(3));
        if (bio == null) {
            JsonObject d = store.findDevice(req.seg(3));
            if (d != null && store.canSee(me, d)) {
                bio = store.bioOfDevice(str(d, "id"));
            }
        }
        if (bio != null && str(bio, "company_id").equals(str(me, "company_id"))) {
            data = store.images.get(str(bio, "id") + "/" + name);
        }
        if (data == null) {
            for (Map.Entry<String, byte[]> e : store.images.entrySet()) {
                JsonObject owner = store.bios.get(e.getKey().substring(0, e.getKey().indexOf('/')));
                if (e.getKey().endsWith("/" + name) && owner != null
                        && str(owner, "company_id").equals(str(me, "company_id"))) {
                    data = e.getValue();
                    break;
                }
            }
        }
        if (data == null) {
            throw notFound("图片");
        }
        return Http.bytes(200, data, imageType(data));
    }

    private static String imageType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ fences

    private Http.Reply fence(Http.Request req, JsonObject me) {
        int n = req.segs();
        if (n == 2) {
            need(req, "POST");
            JsonObject f = new JsonObject();
            f.addProperty("id", store.newId());
            readFence(req.obj(), f);
            f.add("devices_id", new JsonArray());
            f.addProperty("user_id", str(me, "id"));
            f.addProperty("company_id", str(me, "company_id"));
            long now = store.now();
            f.addProperty("create_at", Store.utc(now));
            f.addProperty("updated_at", Store.utc(now));
            f.addProperty("timestamp", now / 1000);
            store.fences.put(str(f, "id"), f);
            return Http.json(201, store.fenceView(f));
        }
        if (!"area".equals(req.seg(2))) {
            throw noRoute();
        }
        if (n == 3) {
            need(req, "GET");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject f : store.visibleFences(me)) {
                rows.add(store.fenceView(f));
            }
            return Http.list(req, rows);
        }
        JsonObject f = store.fences.get(req.seg(3));
        if (f == null || !str(f, "company_id").equals(str(me, "company_id"))) {
            throw notFound("牧场");
        }
        if (n == 4) {
            need(req, "GET", "PUT", "DELETE");
            if ("GET".equals(req.method)) {
                return Http.json(200, store.fenceView(f));
            }
            if (!store.isAdmin(me) && !str(f, "user_id").equals(str(me, "id"))) {
                throw forbidden("没有权限修改该牧场");
            }
            if ("DELETE".equals(req.method)) {
                store.fences.remove(str(f, "id"));
                return Http.empty(204);
            }
            JsonObject next = f.deepCopy();
            next.remove("point");
            next.remove("polygon");
            next.remove("distance");
            next.remove("polygon_type");
            readFence(req.obj(), next);
            next.addProperty("updated_at", Store.utc(store.now()));
            store.fences.put(str(f, "id"), next);
            return Http.json(201, store.fenceView(next));
        }
        if (n == 6 && ("adddevice".equals(req.seg(4)) || "deldevice".equals(req.seg(4)))) {
            need(req, "PUT");
            JsonObject d = visibleDevice(me, req.seg(5));
            JsonArray ids = f.getAsJsonArray("devices_id");
            String did = str(d, "id");
            if ("adddevice".equals(req.seg(4))) {
                if (!contains(ids, did)) {
                    if (store.fenceCount(did) >= 3) {
                        throw bad("每个设备最多加入3个牧场");
                    }
                    ids.add(did);
                    f.addProperty("updated_at", Store.utc(store.now()));
                }
                return Http.json(201, store.fenceView(f));
            }
            for (int i = 0; i < ids.size(); i++) {
                if (ids.get(i).getAsString().equals(did)) {
                    ids.remove(i);
                    f.addProperty("updated_at", Store.utc(store.now()));
                    break;
                }
            }
            return Http.empty(204);
        }
        throw noRoute();
    }

    /** Reads {area_name, msg_type, type, distance + point (Round) | polygon.points + polygon_type
     *  (Polygon)}, checking every value. */
    private static void readFence(JsonObject b, JsonObject f) {
        String name = str(b, "area_name").trim();
        if (name.isEmpty()) {
            throw bad("请填写牧场名称");
        }
        int msgType = b.has("msg_type") ? integer(b, "msg_type") : 1;
        if (msgType < 0 || msgType > 2) {
            throw bad("msg_type 只能是 0、1 或 2");
        }
        String type = str(b, "type");
        f.addProperty("area_name", name);
        f.addProperty("msg_type", msgType);
        f.addProperty("type", type);
        if ("Round".equals(type)) {
            JsonElement p = b.get("point");
            if (p == null || !p.isJsonObject()) {
                throw bad("圆形牧场缺少中心点");
            }
            int distance = integer(b, "distance");
            if (distance <= 0) {
                throw bad("半径必须大于 0");
            }
            f.addProperty("distance", distance);
            f.add("point", latLng(p.getAsJsonObject()));
        } else if ("Polygon".equals(type)) {
            JsonElement p = b.get("polygon");
            if (p == null || !p.isJsonObject() || !p.getAsJsonObject().has("points")
                    || !p.getAsJsonObject().get("points").isJsonArray()) {
                throw bad("多边形牧场缺少顶点");
            }
            JsonArray pts = new JsonArray();
            for (JsonElement e : p.getAsJsonObject().getAsJsonArray("points")) {
                if (!e.isJsonObject()) {
                    throw bad("顶点格式错误");
                }
                pts.add(latLng(e.getAsJsonObject()));
            }
            if (pts.size() < 3) {
                throw bad("多边形牧场至少需要3个顶点");
            }
            JsonObject poly = new JsonObject();
            poly.add("points", pts);
            f.add("polygon", poly);
            f.addProperty("distance", 0);
            f.addProperty("polygon_type", str(b, "polygon_type"));
        } else {
            throw bad("type 只能是 Round 或 Polygon");
        }
    }

    private static JsonObject latLng(JsonObject p) {
        double lat = number(p, "lat");
        double lng = number(p, "lng");
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            throw bad("经纬度超出范围");
        }
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    // ------------------------------------------------------------------ messages

    private Http.Reply message(Http.Request req, JsonObject me) {
        int n = req.segs();
        if (n == 2) {
            need(req, "GET", "PUT");
            if ("GET".equals(req.method)) {
                return Http.list(req, myMessages(me, false));
            }
            String now = Store.utc(store.now());
            JsonArray changed = new JsonArray();
            for (String id : ids(req.obj())) {
                JsonObject m = myMessage(me, id);
                if (str(m, "readed_at").isEmpty()) {
                    m.addProperty("readed_at", now);
                }
                changed.add(m.deepCopy());
            }
            return Http.json(201, changed);
        }
        if (n == 3 && "unread".equals(req.seg(2))) {
            need(req, "GET");
            return Http.list(req, myMessages(me, true));
        }
        if (n == 3 && "delete".equals(req.seg(2))) {
            need(req, "PUT");
            List<String> ids = ids(req.obj());
            for (String id : ids) {
                myMessage(me, id);
            }
            for (String id : ids) {
                store.messages.remove(id);
            }
            return Http.empty(204);
        }
        throw noRoute();
    }

    private List<JsonObject> myMessages(JsonObject me, boolean unreadOnly) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject m : store.messages.values()) {
            if (str(m, "dst").equals(str(me, "id")) && (!unreadOnly || str(m, "readed_at").isEmpty())) {
                rows.add(m.deepCopy());
            }
        }
        return rows;
    }

    private JsonObject myMessage(JsonObject me, String id) {
        JsonObject m = store.messages.get(id);
        if (m == null || !str(m, "dst").equals(str(me, "id"))) {
            throw notFound("消息");
        }
        return m;
    }

    // ------------------------------------------------------------------ analysis and ODBA

    private Http.Reply analysisRoute(Http.Request req, JsonObject me) {
        int n = req.segs();
        String kind = req.seg(1) + "/" + req.seg(2);
        // POST /v1/{behavior2|odba}/analyze/ and /v1/odba/loving/: one array per selected device
        if (n == 3 && (kind.equals("behavior2/analyze") || kind.equals("odba/analyze") || kind.equals("odba/loving"))) {
            need(req, "POST");
            JsonObject b = req.objOrEmpty();
            Analysis.Range r = analysis.range(b);
            JsonArray out = new JsonArray();
            for (JsonObject d : filter(me, b)) {
                JsonArray one = series(kind, d, r);
                if (one.size() > 0) {
                    out.add(one);
                }
            }
            return Http.array(out);
        }
        // GET .../device/{id}/timetype/{day|week|month}
        if (n == 7 && "device".equals(req.seg(3)) && "timetype".equals(req.seg(5))
                && (kind.equals("behavior2/analyze") || kind.equals("odba/analyze") || kind.equals("odba/loving"))) {
            need(req, "GET");
            JsonObject d = visibleDevice(me, req.seg(4));
            return Http.array(series(kind, d, analysis.period(req.seg(6))));
        }
        // GET /v1/odba/device/{id}/time/{hours}: the last hours, hourly
        if (n == 6 && kind.equals("odba/device") && "time".equals(req.seg(4))) {
            need(req, "GET");
            JsonObject d = visibleDevice(me, req.seg(3));
            int hours = positive(req.seg(5), 24 * 31);
            long end = Math.floorDiv(store.now(), Store.HOUR) * Store.HOUR + Store.HOUR;
            return Http.array(toArray(analysis.hourly(d, store.visibleDevices(me), end - hours * Store.HOUR, end)));
        }
        // GET /v1/behavior2/device/{id}/date/{yyyy-MM-dd}: that local day, hourly
        if (n == 6 && kind.equals("behavior2/device") && "date".equals(req.seg(4))) {
            need(req, "GET");
            JsonObject d = visibleDevice(me, req.seg(3));
            long t = Store.parseTime(req.seg(5));
            if (t <= 0) {
                throw bad("日期格式应为 yyyy-MM-dd");
            }
            long dayStart = t - Store.ZONE_MS;
            return Http.array(toArray(analysis.hourly(d, store.visibleDevices(me), dayStart, dayStart + Store.DAY)));
        }
        throw noRoute();
    }

    private JsonArray series(String kind, JsonObject d, Analysis.Range r) {
        if (kind.equals("odba/analyze")) {
            return analysis.activity(d, r);
        }
        if (kind.equals("odba/loving")) {
            return analysis.loving(d, r);
        }
        return analysis.behavior(d, r);
    }

    private static int positive(String s, int max) {
        try {
            int v = Integer.parseInt(s);
            if (v <= 0 || v > max) {
                throw bad("数值超出范围: " + s);
            }
            return v;
        } catch (NumberFormatException e) {
            throw bad("不是整数: " + s);
        }
    }

    private static JsonArray toArray(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject o : rows) {
            a.add(o);
        }
        return a;
    }

    private Http.Reply statistics(Http.Request req, JsonObject me) {
        int n = req.segs();
        if (n < 4 || !"odba".equals(req.seg(2))) {
            throw noRoute();
        }
        need(req, "GET");
        String what = req.seg(3);
        List<JsonObject> herd = store.visibleDevices(me);
        if (n == 4 && ("day".equals(what) || "week".equals(what) || "month".equals(what))) {
            return Http.list(req, analysis.ranking(herd, what));
        }
        if (n == 4 && ("up".equals(what) || "down".equals(what))) {
            final boolean up = "up".equals(what);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : analysis.ranking(herd, "day")) {
                int c = o.get("change_index").getAsInt();
                if (up ? c > 0 : c < 0) {
                    rows.add(o);
                }
            }
            java.util.Collections.sort(rows, new java.util.Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    int ca = a.get("change_index").getAsInt();
                    int cb = b.get("change_index").getAsInt();
                    return up ? Integer.compare(cb, ca) : Integer.compare(ca, cb);
                }
            });
            return Http.list(req, rows);
        }
        // GET /v1/statistics/odba/device/id/{id}/day/{days}
        if (n == 8 && "device".equals(what) && "id".equals(req.seg(4)) && "day".equals(req.seg(6))) {
            JsonObject d = visibleDevice(me, req.seg(5));
            return Http.array(toArray(analysis.daily(d, herd, positive(req.seg(7), 60))));
        }
        throw noRoute();
    }
}
