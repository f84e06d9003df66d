/*
 * Builds the absolute URLs the app talks to, each as a static method that picks the debug or
 * release base host and appends a fixed REST path, formatting any ids it receives into that path.
 * The two base hosts and the two version-file URLs are read from JVM system properties when the
 * class is initialised, falling back to built-in defaults. In contrast, AppConstant.AppDebugMode
 * is read afresh on every call. No method opens a connection or keeps state; each only returns a
 * string. Several methods return identical URLs for different operations, so nothing in the string
 * itself tells those operations apart.
 */
package com.brivoro.cattle.http;

import com.brivoro.cattle.app.AppConstant;

public class HttpServer {

    /**
     * Read once at class initialisation: a cattle.host.debug property given at launch replaces the
     * default, but setting it after HttpServer has loaded changes nothing, because the field is
     * static final.
     */
    public static final String HostDebug = System.getProperty("cattle.host.debug", "https://debug.cattle.example/api");
    /**
     * Release counterpart of HostDebug, overridable the same way through cattle.host.release;
     * every builder appends a path that starts with a slash, so a value ending in a slash would
     * produce a double slash in each URL.
     */
    public static final String HostRelease = System.getProperty("cattle.host.release", "https://cattle.example/api");

    /**
     * Unlike the two base hosts, these notify addresses are plain constants with no
     * system-property override, and they do not switch with AppDebugMode.
     */
    public static final String HostDebug_Socket_Notify = "https://api.debug.cattle.example:9020";
    public static final String HostRelease_Socket_Notify = "https://api.cattle.example:9020";

    public static final String TENCENT_KEY = "YOUR_TENCENT_KEY";
    public static final int TENCENT_PAGE_LIMIT = 20;
    public static final String TENCENT_SEARCH_RADIUS = "5000";

    /**
     * Ends with a question mark, so a query string can be appended directly with no extra
     * separator.
     */
    public static final String AMAP_WEATHER = "http://restapi.amap.com/v3/weather/weatherInfo?";
    /**
     * Like the base hosts, both version-file URLs can be replaced at launch through system
     * properties; UpVersion chooses between them.
     */
    public static final String APKURL_DEBUG = System.getProperty("cattle.apk.url.debug", "http://download.cattle.example/beta/cattle/version.json");
    public static final String APKURL = System.getProperty("cattle.apk.url", "http://download.cattle.example/release/cattle/version.json");

    public static final String TOKEN = "X-Druid-Authentication";

    public static final String COMPRESS = "X-Result-Compress";
    public static final String UPDATE_JSON = "version";

    /**
     * Compile-time String constants are allowed in this non-static inner class, so they are read
     * as HttpServer.APP.APK without any APP instance; they are fixed addresses and do not follow
     * AppDebugMode.
     */
    public final class APP {
        public final static String APK = "http://203.0.113.10:2080/MeYouAPP/app/query.do";
        public final static String FILESERVER = "http://203.0.113.10:3080/FileServer/FileServerResource";
    }


    public static String Login() {
        // The conditional binds more loosely than +, so each branch forms a whole URL: with debug
        // mode off the result is HostRelease followed by /v1/login, and HostDebug is not read.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/login" : HttpServer.HostRelease +
                "/v1/login";
    }

    public static String AddPoi() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/user/location" : HttpServer.HostRelease +
                "/v1/user/location";
    }

    public static String DeletePoi(String poi_id) {
        // The id is inserted as given, with no percent-encoding; DeletePoi("42") ends in
        // /v1/user/location/42, and a null id prints as the text null, giving
        // /v1/user/location/null.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/user/location/%s", poi_id) : HttpServer.HostRelease +
                String.format("/v1/user/location/%s", poi_id);
    }

    public static String UpdatePoi(String poi_id) {
        // Builds exactly the same URL as DeletePoi for the same id; nothing in the string
        // distinguishes an update from a delete.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/user/location/%s", poi_id) : HttpServer.HostRelease +
                String.format("/v1/user/location/%s", poi_id);
    }


    public static String UserInfo() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/user/myself" : HttpServer.HostRelease +
                "/v1/user/myself";
    }

    public static String GroupList() {
        // Ends with a trailing slash and returns the same URL as Group.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/room/" : HttpServer.HostRelease +
                "/v1/room/";
    }


    public static String DeviceList() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/device/" : HttpServer.HostRelease +
                "/v1/device/";
    }

    public static String UnReadMsg() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/message/unread" : HttpServer.HostRelease +
                "/v1/message/unread";
    }

    public static String DeviceListMerge() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/device/merge" : HttpServer.HostRelease +
                "/v1/device/merge";
    }

    public static String EarIdle() {
        // EarIdle and UserDeviceIdle differ only in their last segment, room versus owner.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/device/idle/room" : HttpServer.HostRelease +
                "/v1/device/idle/room";
    }

    public static String UserDeviceIdle() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/device/idle/owner" : HttpServer.HostRelease +
                "/v1/device/idle/owner";
    }

    public static String DeleteGroup() {
        // The result stops at /v1/room/id/ with a trailing slash and no id, so a room id has to be
        // appended to it; GetRoomById, by contrast, formats the id into the path itself.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/room/id/" : HttpServer.HostRelease +
                "/v1/room/id/";
    }

    public static String Group() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/room/" : HttpServer.HostRelease +
                "/v1/room/";
    }

    public static String EarDistribute(String room_id) {
        // room_id fills the segment between id/ and /adddevice; for example "7" gives
        // /v1/room/id/7/adddevice after the chosen host.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/room/id/%s/adddevice", room_id) : HttpServer.HostRelease +
                String.format("/v1/room/id/%s/adddevice", room_id);
    }

    public static String GetDeviceById(String id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/device/id/%s", id) : HttpServer.HostRelease +
                String.format("/v1/device/id/%s", id);
    }

    public static String DevicesByGroup(String room_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/room/id/%s/device", room_id) : HttpServer.HostRelease +
                String.format("/v1/room/id/%s/device", room_id);
    }

    public static String GetRoomById(String room_id) {
        // Adds /info after the id, so it differs from DevicesByGroup only in its last segment.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/room/id/%s/info", room_id) : HttpServer.HostRelease +
                String.format("/v1/room/id/%s/info", room_id);
    }

    public static String GetFenceByDevice(String device_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/device/id/%s/area", device_id) : HttpServer.HostRelease +
                String.format("/v1/device/id/%s/area", device_id);
    }

    public static String DelDevicesFromRoom(String room_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/room/id/%s/deldevice", room_id) : HttpServer.HostRelease +
                String.format("/v1/room/id/%s/deldevice", room_id);
    }

    public static String DelDevicesFromFence(String fence_id, String device_id) {
        // The two ids fill the placeholders in argument order, fence first and device second;
        // ("f1", "d9") gives /v1/ditu/area/f1/deldevice/d9, and swapping the arguments puts each
        // id in the other's segment.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/ditu/area/%s/deldevice/%s", fence_id, device_id) : HttpServer.HostRelease +
                String.format("/v1/ditu/area/%s/deldevice/%s", fence_id, device_id);
    }

    public static String GetFenceFromId(String fenceId) {
        // Returns the same URL as GetFenceById, GetFenceSigle, UpdateFence and DeleteFence for a
        // given id.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/ditu/area/%s", fenceId) : HttpServer.HostRelease +
                String.format("/v1/ditu/area/%s", fenceId);
    }

    public static String AddDevicesFromFence(String fence_id, String device_id) {
        // Mirror of DelDevicesFromFence with adddevice in place of deldevice; the argument order
        // is again fence id, then device id.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/ditu/area/%s/adddevice/%s", fence_id, device_id) : HttpServer.HostRelease +
                String.format("/v1/ditu/area/%s/adddevice/%s", fence_id, device_id);
    }

    public static String GetFenceById(String fence_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/ditu/area/%s", fence_id) : HttpServer.HostRelease +
                String.format("/v1/ditu/area/%s", fence_id);
    }

    public static String GPSList(String device_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/gps/device/%s", device_id) : HttpServer.HostRelease +
                String.format("/v1/gps/device/%s", device_id);
    }


    public static String GetDeviceInfoByUUID(String uuid) {
        // Looks the device up by uuid rather than by id; the two paths differ only in the segment
        // before the value, uuid/ versus id/.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/device/uuid/%s", uuid) : HttpServer.HostRelease +
                String.format("/v1/device/uuid/%s", uuid);
    }


    public static String RegistorDevice() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/device/register" : HttpServer.HostRelease +
                "/v1/device/register";
    }

    public static String UpdateUserInfo() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/user/info" : HttpServer.HostRelease +
                "/v1/user/info";
    }

    public static String UpdateUserPwd() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/user/password" : HttpServer.HostRelease +
                "/v1/user/password";
    }

    public static String GetDeviceSetting(String device_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/setting/device/%s", device_id) : HttpServer.HostRelease +
                String.format("/v1/setting/device/%s", device_id);
    }

    public static String UpdateDeviceSetting(String device_id) {
        // Same URL as GetDeviceSetting for the same device id.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/setting/device/%s", device_id) : HttpServer.HostRelease +
                String.format("/v1/setting/device/%s", device_id);
    }

    public static String CreateBios() {
        // Same URL as GetListBios, trailing slash included.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/biological/cattle/" : HttpServer.HostRelease +
                "/v1/biological/cattle/";
    }

    public static String GetSigleBiosInfo(String bios_id) {
        // Uses + instead of String.format but yields the same URL as GetCamelBio and DeleteBio for
        // the same id; with a null bios_id the concatenation also produces the text null.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/biological/cattle/id/" + bios_id : HttpServer.HostRelease +
                "/v1/biological/cattle/id/" + bios_id;
    }

    public static String GetListBios() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/biological/cattle/" : HttpServer.HostRelease +
                "/v1/biological/cattle/";
    }

    public static String GetListUnBios() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/biological/cattle/unused" : HttpServer.HostRelease +
                "/v1/biological/cattle/unused";
    }

    public static String BindCamel(String device_id) {
        // BindCamel and UnBindCamel build the same URL, with the device id placed before /cattle.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/device/%s/cattle", device_id) : HttpServer.HostRelease +
                String.format("/v1/device/%s/cattle", device_id);
    }

    public static String UnBindCamel(String device_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/device/%s/cattle", device_id) : HttpServer.HostRelease +
                String.format("/v1/device/%s/cattle", device_id);
    }

    public static String DeleteBio(String bio_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/biological/cattle/id/%s", bio_id) : HttpServer.HostRelease +
                String.format("/v1/biological/cattle/id/%s", bio_id);
    }

    public static String GetCamelBioByDevice(String device_id) {
        // Keyed by device id, whereas GetCamelBio and DeleteBio place a biological record id after
        // id/.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/biological/cattle/device/%s", device_id) : HttpServer.HostRelease +
                String.format("/v1/biological/cattle/device/%s", device_id);
    }

    public static String GetCamelBio(String bio_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/biological/cattle/id/%s", bio_id) : HttpServer.HostRelease +
                String.format("/v1/biological/cattle/id/%s", bio_id);
    }

    public static String GetUserList() {
        // String.format with no format specifier and no arguments returns its pattern unchanged,
        // so this is plain concatenation; CreateUser returns the same URL.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/user/") : HttpServer.HostRelease +
                String.format("/v1/user/");
    }

    public static String CreateUser() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/user/") : HttpServer.HostRelease +
                String.format("/v1/user/");
    }

    public static String DevicesByIUser(String user_id) {
        // The path is device/user/{id}, while AddDevicesToUser uses user/{id}/device; the two
        // segment orders are not interchangeable.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/device/user/%s", user_id) : HttpServer.HostRelease +
                String.format("/v1/device/user/%s", user_id);
    }

    public static String AddDevicesToUser(String user_id) {
        // Same URL as DelDevicesFromUser for the same user id.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/user/%s/device", user_id) : HttpServer.HostRelease +
                String.format("/v1/user/%s/device", user_id);
    }

    public static String DelDevicesFromUser(String user_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/user/%s/device", user_id) : HttpServer.HostRelease +
                String.format("/v1/user/%s/device", user_id);
    }

    public static String SearchDeviceByMark(String device_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/device/search/mark/%s", device_id) : HttpServer.HostRelease +
                String.format("/v1/device/search/mark/%s", device_id);
    }

    public static String UploadBioImage(String id, String name) {
        // The first value fills the device segment and the second the image segment; DeleteIMGFile
        // builds this same URL from its own two arguments.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/biological/cattle/device/%s/image/%s", id, name) : HttpServer.HostRelease +
                String.format("/v1/biological/cattle/device/%s/image/%s", id, name);
    }

    public static String DownloadThumbnail(String fileid) {
        // Keyed by a file id alone, whereas DownloadIMGFileNew needs both a device id and an image
        // id, placed in that order.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/file/%s/thumbnail", fileid) : HttpServer.HostRelease +
                String.format("/v1/file/%s/thumbnail", fileid);
    }

    public static String DownloadIMGFileNew(String deviceId, String imgId) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/file/device/%s/image/%s", deviceId, imgId) : HttpServer.HostRelease +
                String.format("/v1/file/device/%s/image/%s", deviceId, imgId);
    }

    public static String DeleteIMGFile(String camelId, String imgId) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/biological/cattle/device/%s/image/%s", camelId, imgId) : HttpServer.HostRelease +
                String.format("/v1/biological/cattle/device/%s/image/%s", camelId, imgId);
    }


    public static String GetFenceList() {
        // Has no trailing slash, unlike CreateFence, which ends in /v1/ditu/.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/ditu/area" : HttpServer.HostRelease +
                "/v1/ditu/area";
    }

    public static String GetManyDevice() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/device/many" : HttpServer.HostRelease +
                "/v1/device/many";
    }

    public static String CreateFence() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/ditu/" : HttpServer.HostRelease +
                "/v1/ditu/";
    }

    public static String UpdateFence(String fence_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/ditu/area/%s", fence_id) : HttpServer.HostRelease +
                String.format("/v1/ditu/area/%s", fence_id);
    }

    public static String DeleteFence(String fence_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/ditu/area/%s", fence_id) : HttpServer.HostRelease +
                String.format("/v1/ditu/area/%s", fence_id);
    }

    public static String GetFenceSigle(String fence_id) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/ditu/area/%s", fence_id) : HttpServer.HostRelease +
                String.format("/v1/ditu/area/%s", fence_id);
    }

    /** 放入fence*/
    public static String PutDeviceToFence(String fence_id) {
        // fence_id fills the area segment; unlike AddDevicesFromFence, no device id is placed in
        // the path.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/ditu/area/%s/adddevice", fence_id) : HttpServer.HostRelease +
                String.format("/v1/ditu/area/%s/adddevice", fence_id);
    }

    /** 从fence移除设备*/
    public static String DeleteDeviceToFence(String fence_id) {
        // Counterpart of PutDeviceToFence with deldevice as the last segment; again, no device id
        // appears in the path.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/ditu/area/%s/deldevice", fence_id) : HttpServer.HostRelease +
                String.format("/v1/ditu/area/%s/deldevice", fence_id);
    }

    public static String GetAnalysisDataBehavior() {
        // Keeps a trailing slash; the per-device variant below instead extends the path with
        // device and timetype segments.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/behavior2/analyze/") : HttpServer.HostRelease +
                String.format("/v1/behavior2/analyze/");
    }


    public static String GetSigleAnalysisDataBehavior(String deviceId, String type) {
        // type is inserted as given into the timetype segment; deviceId "d1" with type "3" gives
        // /v1/behavior2/analyze/device/d1/timetype/3.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/behavior2/analyze/device/%s/timetype/%s", deviceId, type) : HttpServer.HostRelease +
                String.format("/v1/behavior2/analyze/device/%s/timetype/%s", deviceId, type);
    }


    public static String GetAnalysisDataActivity() {
        // Same shape as the behavior2 pair, but under /v1/odba/analyze/.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/odba/analyze/") : HttpServer.HostRelease +
                String.format("/v1/odba/analyze/");
    }

    public static String GetSigleAnalysisDataActivity(String deviceId, String type) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/odba/analyze/device/%s/timetype/%s", deviceId, type) : HttpServer.HostRelease +
                String.format("/v1/odba/analyze/device/%s/timetype/%s", deviceId, type);
    }


    public static String GetAnalysisDataLoving() {
        // Same shape again, under /v1/odba/loving/; the device variant below adds device and
        // timetype segments.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/odba/loving/") : HttpServer.HostRelease +
                String.format("/v1/odba/loving/");
    }

    public static String GetSigleAnalysisDataLoving(String deviceId, String type) {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        String.format("/v1/odba/loving/device/%s/timetype/%s", deviceId, type) : HttpServer.HostRelease +
                String.format("/v1/odba/loving/device/%s/timetype/%s", deviceId, type);
    }


    public static String UpVersion() {
        // Returns a whole version-file URL rather than a path on HostDebug or HostRelease, so only
        // cattle.apk.url.debug and cattle.apk.url affect it.
        return AppConstant.AppDebugMode ? APKURL_DEBUG : APKURL;
    }


    public static String NotifyMessage() {
        // Ends with a slash; DeleteMessage uses /v1/message/delete instead.
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/message/" : HttpServer.HostRelease +
                "/v1/message/";
    }

    ////////删除通知消息

    public static String DeleteMessage() {
        return AppConstant.AppDebugMode ?
                HttpServer.HostDebug +
                        "/v1/message/delete" : HttpServer.HostRelease +
                "/v1/message/delete";
    }

    /**
     * history
     */
    public static String GetOdbaRangeDay() {
        return AppConstant.AppDebugMode
                ? HttpServer.HostDebug +
                "/v1/statistics/odba/day"
                : HttpServer.HostRelease +
                "/v1/statistics/odba/day";
    }


    public static String GetOdbaRangeWeek() {
        return AppConstant.AppDebugMode
                ? HttpServer.HostDebug +
                "/v1/statistics/odba/week"
                : HttpServer.HostRelease +
                "/v1/statistics/odba/week";
    }


    public static String GetOdbaRangeMonth() {
        return AppConstant.AppDebugMode
                ? HttpServer.HostDebug +
                "/v1/statistics/odba/month"
                : HttpServer.HostRelease +
                "/v1/statistics/odba/month";
    }

    /**
     * history details
     */
    public static String GetOdbaRangeHistory(String deviceId) {
        return AppConstant.AppDebugMode
                ? HttpServer.HostDebug +
                String.format("/v1/statistics/odba/device/id/%s", deviceId)
                : HttpServer.HostRelease +
                String.format("/v1/statistics/odba/device/id/%s", deviceId);
    }

    public static String GetOdbaRangeHistoryODBA(String deviceId, int num) {
        // The int is formatted through %s, which gives its decimal text: num 30 yields
        // /v1/odba/device/{deviceId}/time/30, and a negative num keeps its minus sign.
        return AppConstant.AppDebugMode
                ? HttpServer.HostDebug +
                String.format("/v1/odba/device/%s/time/%s", deviceId, num)
                : HttpServer.HostRelease +
                String.format("/v1/odba/device/%s/time/%s", deviceId, num);
    }

    public static String GetOdbaRangeHistoryPre(String deviceId, String date) {
        // date is inserted verbatim, with no parsing or reformatting here, so it must already be
        // in the form the path expects.
        return AppConstant.AppDebugMode
                ? HttpServer.HostDebug +
                String.format("/v1/behavior2/device/%s/date/%s", deviceId, date)
                : HttpServer.HostRelease +
                String.format("/v1/behavior2/device/%s/date/%s", deviceId, date);
    }

    public static String GetOdbaRangeHistoryODBAActivity(String deviceId, int num) {
        // Extends the GetOdbaRangeHistory path with /day/{num}; ("d1", 7) gives
        // /v1/statistics/odba/device/id/d1/day/7.
        return AppConstant.AppDebugMode
                ? HttpServer.HostDebug +
                String.format("/v1/statistics/odba/device/id/%s/day/%s", deviceId, num)
                : HttpServer.HostRelease +
                String.format("/v1/statistics/odba/device/id/%s/day/%s", deviceId, num);
    }

    public static String GetOdbaRangeMoreUp() {
        // The up and down variants differ only in their final segment.
        return AppConstant.AppDebugMode
                ? HttpServer.HostDebug +
                "/v1/statistics/odba/up"
                : HttpServer.HostRelease +
                "/v1/statistics/odba/up";
    }

    public static String GetOdbaRangeMoreDown() {
        return AppConstant.AppDebugMode
                ? HttpServer.HostDebug +
                "/v1/statistics/odba/down"
                : HttpServer.HostRelease +
                "/v1/statistics/odba/down";
    }


    public static String SearchDevice() {
        // Takes no search value; unlike SearchDeviceByMark, nothing is placed in the path.
        return AppConstant.AppDebugMode
                ? HttpServer.HostDebug +
                "/v1/device/search"
                : HttpServer.HostRelease +
                "/v1/device/search";
    }
}
