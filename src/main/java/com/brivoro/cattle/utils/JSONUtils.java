/*
 * Converts JSON objects from the app's backend and from a geocoding/POI service into the app's
 * entity beans. Each static method takes a parsed org.json object or array, copies named keys into
 * a new bean and returns it; opt getters turn missing keys into defaults (empty string, 0 for
 * ints, NaN for doubles). The methods share no state: getUserInfoBean hands each saved location to
 * getAddressPoiBean, getFenceData converts polygon vertices through LatLngTransformUtils, and the
 * ODBA and analysis parsers derive index fields through DateUtils. Every method except the two POI
 * parsers catches any exception and returns null, so callers must null-check every result.
 */
package com.brivoro.cattle.utils;

import com.brivoro.cattle.entity.AddressLoveFenceBean;
import com.brivoro.cattle.entity.AnalysisActivityBean;
import com.brivoro.cattle.entity.AnalysisBean;
import com.brivoro.cattle.entity.AnalysisLoveBean;
import com.brivoro.cattle.entity.BioBean;
import com.brivoro.cattle.entity.CustomPoiItem;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.entity.FenceCreateBean;
import com.brivoro.cattle.entity.MessageInfo;
import com.brivoro.cattle.entity.ODBARange;
import com.brivoro.cattle.entity.V2UserInfoBean;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.elbelix.library.bean.GroupBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static parsers; nothing is cached between calls, so the methods can be
 * called in any order and from any thread that owns its JSON input.
 */
public class JSONUtils {

    /**
     * Flattens one device record, covering identity, firmware, counters, position and the attached
     * animal's profile, into a DeviceBean. No key is required: missing ints become 0, missing
     * strings become "", and missing doubles become NaN. The method returns null only if a step
     * throws, for example when "images" holds something other than an array.
     */
    public static DeviceBean getAnimalDevice(JSONObject jsonObject) {
        try {
            DeviceBean deviceBean = new DeviceBean();

            // Ids are kept as plain strings; any key that is absent simply yields an empty string.
            String id = jsonObject.optString("id");
            deviceBean.id = id;

            String updated_at = jsonObject.optString("updated_at");
            deviceBean.updated_at = updated_at;

            String timestamp = jsonObject.optString("timestamp");
            deviceBean.timestamp = timestamp;

            String uuid = jsonObject.optString("uuid");
            deviceBean.uuid = uuid;

            int device_type = jsonObject.optInt("device_type");
            deviceBean.device_type = device_type;

            int hardware_version = jsonObject.optInt("hardware_version");
            deviceBean.hardware_version = hardware_version;

            int firmware_version = jsonObject.optInt("firmware_version");
            deviceBean.firmware_version = firmware_version;

            String company_id = jsonObject.optString("company_id");
            deviceBean.company_id = company_id;

            String company_name = jsonObject.optString("company_name");
            deviceBean.company_name = company_name;

            // This is the only scalar read behind a has() guard; when the key is absent the bean
            // keeps whatever default its field already had instead of receiving "".
            if (jsonObject.has("location_timestamp")) {
                String location_timestamp = jsonObject.optString("location_timestamp");
                deviceBean.location_timestamp = location_timestamp;
            }

            int mark = jsonObject.optInt("mark");
            deviceBean.mark = mark;

            // optDouble gives NaN, not 0, for a missing or non-numeric value. A device sent
            // without "battery_voltage" therefore carries NaN, and the same holds for temperature
            // and the coordinates below, so a check such as == 0 will not detect absence.
            double battery_voltage = jsonObject.optDouble("battery_voltage");
            deviceBean.battery_voltage = battery_voltage;

            double temperature = jsonObject.optDouble("temperature");
            deviceBean.temperature = temperature;

            double longitude = jsonObject.optDouble("longitude");
            deviceBean.longitude = longitude;

            double latitude = jsonObject.optDouble("latitude");
            deviceBean.latitude = latitude;

            // Daily and total counters are read as ints; a missing counter reads as 0, the same
            // value as a real zero count.
            int today_gps = jsonObject.optInt("today_gps");
            deviceBean.today_gps = today_gps;

            int today_beh = jsonObject.optInt("today_beh");
            deviceBean.today_beh = today_beh;

            int today_beh2 = jsonObject.optInt("today_beh2");
            deviceBean.today_beh2 = today_beh2;

            int point_location = jsonObject.optInt("point_location");
            deviceBean.point_location = point_location;

            int total_gps = jsonObject.optInt("total_gps");
            deviceBean.total_gps = total_gps;

            int total_behavior = jsonObject.optInt("total_behavior");
            deviceBean.total_behavior = total_behavior;

            int total_behavior2 = jsonObject.optInt("total_behavior2");
            deviceBean.total_behavior2 = total_behavior2;

            int total_area = jsonObject.optInt("total_area");
            deviceBean.total_area = total_area;

            String room_id = jsonObject.optString("room_id");
            deviceBean.room_id = room_id;

            String room_name = jsonObject.optString("room_name");
            deviceBean.room_name = room_name;

            String owner_id = jsonObject.optString("owner_id");
            deviceBean.owner_id = owner_id;

            String owner_name = jsonObject.optString("owner_name");
            deviceBean.owner_name = owner_name;

            // survive, activity and motion are copied as raw ints with no remapping, so their
            // meaning is whatever the server assigns.
            int survive = jsonObject.optInt("survive");
            deviceBean.survive = survive;

            int activity = jsonObject.optInt("activity");
            deviceBean.activity = activity;

            int motion = jsonObject.optInt("motion");
            deviceBean.motion = motion;

            int signal_strength = jsonObject.optInt("signal_strength");
            deviceBean.signal_strength = signal_strength;

            String biological_id = jsonObject.optString("biological_id");
            deviceBean.biological_id = biological_id;

            String biological_type = jsonObject.optString("biological_type");
            deviceBean.biological_type = biological_type;

            String nickname = jsonObject.optString("nickname");
            deviceBean.nickname = nickname;

            String birth_date = jsonObject.optString("birth_date");
            deviceBean.birth_date = birth_date;

            int gender = jsonObject.optInt("gender");
            deviceBean.gender = gender;

            int weight = jsonObject.optInt("weight");
            deviceBean.weight = weight;

            int height = jsonObject.optInt("height");
            deviceBean.height = height;

            int bust = jsonObject.optInt("bust");
            deviceBean.bust = bust;

            int cannon = jsonObject.optInt("cannon");
            deviceBean.cannon = cannon;

            String coat_color = jsonObject.optString("coat_color");
            deviceBean.coat_color = coat_color;

            String description = jsonObject.optString("description");
            deviceBean.description = description;

            // has() is also true for an explicit JSON null, so the isNull check is what keeps
            // getJSONArray from throwing on "images": null, which would otherwise make the whole
            // device null. URLs are appended in array order to the bean's existing list.
            if (jsonObject.has("images")) {
                if (!jsonObject.isNull("images")) {
                    JSONArray images = jsonObject.getJSONArray("images");
                    if (images.length() > 0) {
                        for (int i = 0; i < images.length(); i++) {
                            String image_url = images.getString(i);
                            deviceBean.images.add(image_url);
                        }
                    }
                }
            }

            // These two are independent keys, so their position after the image list has no effect
            // on the result.
            int behavior = jsonObject.optInt("behavior");
            deviceBean.behavior = behavior;

            int species = jsonObject.optInt("species");
            deviceBean.species = species;

            return deviceBean;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads a biological profile in which every optional field is guarded by has() with an
     * explicit default. For the string fields and the ints that default to 0, the guard gives the
     * same value optString or optInt would give on a missing key. It changes the result only for
     * gender, which falls back to -4 instead of 0.
     */
    public static BioBean getBioData(JSONObject jsonObject) {
        try {
            BioBean biobean = new BioBean();

            // The record's own "id" key is what fills biobean.id, whatever the local variable is
            // called.
            String owner_id = jsonObject.optString("id");
            biobean.id = owner_id;

            String device_id = "";
            if (jsonObject.has("device_id")) {
                device_id = jsonObject.optString("device_id");
            }
            biobean.device_id = device_id;

            String uuid = "";
            if (jsonObject.has("uuid")) {
                uuid = jsonObject.optString("uuid");
            }
            biobean.uuid = uuid;

            String nickname = "";
            if (jsonObject.has("nickname")) {
                nickname = jsonObject.optString("nickname");
            }
            biobean.nickname = nickname;

            String birth_date = "";
            if (jsonObject.has("birth_date")) {
                birth_date = jsonObject.optString("birth_date");
            }
            biobean.birth_date = birth_date;

            // The -4 default lets a caller tell "gender not sent" apart from a sent value of 0,
            // which is what optInt alone would return in both cases.
            int gender = -4;
            if (jsonObject.has("gender")) {
                gender = jsonObject.optInt("gender");
            }
            biobean.gender = gender;

            int weight = 0;
            if (jsonObject.has("weight")) {
                weight = jsonObject.optInt("weight");
            }
            biobean.weight = weight;

            int height = 0;
            if (jsonObject.has("height")) {
                height = jsonObject.optInt("height");
            }
            biobean.height = height;

            int bust = 0;
            if (jsonObject.has("bust")) {
                bust = jsonObject.optInt("bust");
            }
            biobean.bust = bust;

            int cannon = 0;
            if (jsonObject.has("cannon")) {
                cannon = jsonObject.optInt("cannon");
            }
            biobean.cannon = cannon;

            String coat_color = "";
            if (jsonObject.has("coat_color")) {
                coat_color = jsonObject.optString("coat_color");
            }
            biobean.coat_color = coat_color;

            String description = "";
            if (jsonObject.has("description")) {
                description = jsonObject.optString("description");
            }
            biobean.description = description;

            // "sn" and "mark" follow the same guarded pattern; an absent "sn" yields "" and an
            // absent "mark" yields 0.
            String sn = "";
            if (jsonObject.has("sn")) {
                sn = jsonObject.optString("sn");
            }
            biobean.sn = sn;

            int mark = 0;
            if (jsonObject.has("mark")) {
                mark = jsonObject.optInt("mark");
            }
            biobean.mark = mark;

            return biobean;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Maps a group (room) record into the library's GroupBean; apart from a failure inside a
     * getter, nothing here can throw, so the null return is not expected in normal use.
     */
    public static GroupBean getGroupData(JSONObject jsonObject) {
        try {
            GroupBean groupBean = new GroupBean();

            String id = jsonObject.optString("id");
            groupBean.id = id;

            String user_id = jsonObject.optString("user_id");
            groupBean.user_id = user_id;

            String room_name = jsonObject.optString("room_name");
            groupBean.room_name = room_name;

            // The server key "device_count" feeds the bean's count field; the names differ, so
            // renaming either side breaks the mapping silently and the count reads as 0.
            int count = jsonObject.optInt("device_count");
            groupBean.count = count;

            String description = jsonObject.optString("description");
            groupBean.description = description;

            return groupBean;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds a FenceBean together with a FenceCreateBean that mirrors id, name, message type,
     * distance, device ids and geometry, then attaches the create bean to the fence. Geometry
     * depends on "type": "Round" reads a single centre point, "Polygon" reads a vertex list, and
     * any other type leaves both beans without points. Any missing nested object on the chosen
     * branch throws, and the whole fence becomes null.
     */
    public static FenceBean getFenceData(JSONObject jsonObject) {
        try {
            // The two beans are filled in parallel, so every shared field is assigned to both
            // right after it is read.
            FenceCreateBean fenceCreateBean = new FenceCreateBean();
            FenceBean fenceBean = new FenceBean();
            String id = jsonObject.optString("id");
            fenceBean.id = id;
            fenceCreateBean.fence_id = id;

            String area_name = jsonObject.optString("area_name");
            fenceBean.area_name = area_name;
            fenceCreateBean.area_name = area_name;

            int msg_type = jsonObject.optInt("msg_type");
            fenceBean.msg_type = msg_type;
            fenceCreateBean.msg_type = msg_type;

            // distance is set only when present; otherwise both beans keep their field defaults
            // rather than receiving 0 from optInt.
            if (jsonObject.has("distance")) {
                int distance = jsonObject.optInt("distance");
                fenceBean.distance = distance;
                fenceCreateBean.distance = distance;
            }

            String type = jsonObject.optString("type");
            fenceBean.type = type;
            fenceCreateBean.type = type;

            // Each device id goes into both beans' lists in the same order, so index i refers to
            // the same device in both.
            if (jsonObject.has("devices_id")) {
                JSONArray device_ids = jsonObject.optJSONArray("devices_id");
                for (int j = 0; j < device_ids.length(); j++) {
                    String device_id = device_ids.optString(j);
                    fenceBean.devices_id.add(device_id);
                    fenceCreateBean.devices_id.add(device_id);
                }
            }

            // total_device is informational and goes only to the FenceBean; the create bean does
            // not carry it.
            if (jsonObject.has("total_device")) {
                int total_device = jsonObject.optInt("total_device");
                fenceBean.total_device = total_device;
            }

            /**
             * {"id":"5e9ad2d87b505b1c57723fa8","area_name":"a_c_s_c_g","msg_type":1,"distance":0,"type":"Round","point":{"lat":18.2433116,"lng":109.4800321},"total_device":1,"create_at":"2020-04-16T07:23:04.509Z","timestamp":1587021784}
             * {"id":"5e9ab3fe7b505b1c412273cd","area_name":"add_cstodfst_gfhsf","msg_type":2,"distance":0,"type":"Polygon","polygon":{"points":[{"lat":18.2448632,"lng":109.480159},{"lat":18.2448318,"lng":109.4801298},{"lat":18.2448246,"lng":109.4801599}]},"total_device":1,"create_at":"2020-04-16T05:23:42.753Z","timestamp":1587014622}*/
            if (fenceBean.type.equals("Round")) {
                // For a round fence the centre stays in the received WGS-84 values on
                // fenceBean.lat/lng, with no GCJ-02 conversion, unlike the polygon branch. The
                // create bean's GPS84 list holds that one {lat, lng} pair. A missing "point"
                // object makes the first optDouble call throw.
                JSONObject point = jsonObject.optJSONObject("point");
                double lat = point.optDouble("lat");
                fenceBean.lat = lat;
                double lng = point.optDouble("lng");
                fenceBean.lng = lng;

                ArrayList<double[]> gps84_points = new ArrayList<>();
                double[] lgLats = {lat, lng};
                gps84_points.add(lgLats);
                fenceCreateBean.setGPS84_Points(gps84_points);
            } else if (fenceBean.type.equals("Polygon")) {
                // For each vertex the raw WGS-84 pair goes to points_origin and the
                // Latlng84_To_Gcj02 result goes to points, so both lists grow together. For
                // example, three vertices give two lists of size 3 where entry j in each is the
                // same corner.
                JSONObject polygon = jsonObject.optJSONObject("polygon");
                JSONArray points = polygon.optJSONArray("points");
                for (int j = 0; j < points.length(); j++) {
                    JSONObject point = points.optJSONObject(j);
                    double lat = point.optDouble("lat");
                    double lng = point.optDouble("lng");
                    double[] lgLats02 = LatLngTransformUtils.Latlng84_To_Gcj02(lat, lng);
                    double[] lgLats84 = {lat, lng};
                    fenceBean.points.add(lgLats02);
                    fenceBean.points_origin.add(lgLats84);
                }

                // The create bean receives the unconverted WGS-84 vertices, matching what the
                // round branch hands it.
                fenceCreateBean.setGPS84_Points(fenceBean.points_origin);
            }

            // polygon_type overrides the create bean only when non-empty; "" (including the
            // optString result for a JSON-null value coerced to empty) leaves the create bean's
            // default in place.
            if (jsonObject.has("polygon_type")) {
                String polygon_type = jsonObject.optString("polygon_type");
                if (!polygon_type.isEmpty()) {
                    fenceCreateBean.polygon_type = polygon_type;
                }
            }

            // Attaching the create bean last means it already carries every field and point set
            // above.
            fenceBean.fenceCreateBean = fenceCreateBean;
            return fenceBean;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses one ODBA range record. Scalars are copied directly, while "index", "date" and
     * "timestamp" also produce derived fields: index 0 is remapped to -1, the date gets a
     * dateIndex from the bean, and the timestamp gets an int timeIndex from DateUtils.
     */
    public static ODBARange getODBARange(JSONObject jsonObject) {
        try {
            ODBARange range = new ODBARange();
            /**
             *     id           primitive.ObjectID
             * 	device_id  primitive.ObjectID
             * 	uuid       primitive.ObjectID
             * 	owner_id   primitive.ObjectID
             * 	mark       int
             * 	index      int
             * 	type       int
             * 	date       string
             * 	timestamp  string
             * 	odba       int
             * 	change_index
             * 	nickname   string
             * 	avatar     string
             * 	average    int
             * 	overstep   int
             */
            String id = jsonObject.optString("id");
            // Ids are kept as strings even though the record notes them as object ids.
            range.id = id;

            String device_id = jsonObject.optString("device_id");
            range.device_id = device_id;

            String uuid = jsonObject.optString("uuid");
            range.uuid = uuid;

            String owner_id = jsonObject.optString("owner_id");
            range.owner_id = owner_id;

            int mark = jsonObject.optInt("mark");
            range.mark = mark;

            int odbaIndex = jsonObject.optInt("index");
            // optInt cannot distinguish a missing key from an explicit 0, and both become -1. For
            // example, "index":0 or no index gives -1, while "index":3 stays 3.
            if (odbaIndex == 0) {
                odbaIndex = -1;
            }
            range.index = odbaIndex;

            int type = jsonObject.optInt("type");
            range.type = type;

            // date is stored on the range before getDateIndex runs on that same range, so the
            // derived dateIndex is computed after this record's date is in place; swapping the two
            // steps would change what the call sees.
            if (jsonObject.has("date")) {
                String date = jsonObject.optString("date");
                range.date = date;
                String dateIndex = range.getDateIndex();
                range.dateIndex = dateIndex;
            }

            if (jsonObject.has("timestamp")) {
                String timestamp = jsonObject.optString("timestamp");
                range.timestamp = timestamp;
                // The server timestamp string is turned into an int by DateUtils; without the key,
                // timeIndex keeps its default, and if the conversion throws the whole range
                // becomes null.
                int timeIndex = DateUtils.getServerUtc2TimeStamp(timestamp);
                range.timeIndex = timeIndex;
            }

            // odba, change_index, average and overstep are raw ints; missing ones read as 0.
            int odba = jsonObject.optInt("odba");
            range.odba = odba;

            int change_index = jsonObject.optInt("change_index");
            range.change_index = change_index;

            String nickname = jsonObject.optString("nickname");
            range.nickname = nickname;

            String avatar = jsonObject.optString("avatar");
            range.avatar = avatar;

            int average = jsonObject.optInt("average");
            range.average = average;

            int overstep = jsonObject.optInt("overstep");
            range.overstep = overstep;

            return range;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Turns an array of per-device motion summaries into AnalysisBeans. An empty array returns
     * null, not an empty list, and any element that fails makes the entire result null rather than
     * partial.
     */
    public static ArrayList<AnalysisBean> getAnalysisArrays(JSONArray dataArray) {
        try {
            // Because list starts as null and is created only for a non-empty array, a null return
            // means either "no rows" or "a row failed"; callers cannot tell these apart.
            ArrayList<AnalysisBean> list = null;
            if (dataArray.length() > 0) {
                list = new ArrayList<>();
                int len = dataArray.length();
                for (int i = 0; i < len; i++) {
                    // getJSONObject throws for a non-object element, which discards every bean
                    // already built in this call.
                    JSONObject jsonObject = dataArray.getJSONObject(i);
                    AnalysisBean bean = new AnalysisBean();

                    /**
                     * {"device_id":"5d6d17a0e5868aa0ef1de0d5","company_id":"","company_name":"示例公司","mark":0,"nickname":"示例","motion_eat_num":0,"motion_rumination_num":0,
                     * "motion_other_low_num":0,"motion_other_medium_num":0,"motion_other_hight_num":0}*/
                    String device_id = jsonObject.optString("device_id");
                    bean.device_id = device_id;
                    String company_id = jsonObject.optString("company_id");
                    bean.company_id = company_id;
                    String company_name = jsonObject.optString("company_name");
                    bean.company_name = company_name;
                    int mark = jsonObject.optInt("mark");
                    bean.mark = mark;
                    String nickname = jsonObject.optString("nickname");
                    bean.nickname = nickname;
                    // time_num is not in the sample payload above; when absent it reads as 0 and
                    // is still passed to the hour-index helper.
                    int time_num = jsonObject.optInt("time_num");
                    bean.time_num = time_num;
                    // time_index is derived from time_num by DateUtils.getAnalysisTimeIndexHours
                    // and stored next to the raw value so both are available to consumers.
                    int time_index = DateUtils.getAnalysisTimeIndexHours(time_num);
                    bean.time_index = time_index;

                    // The five motion counters are copied unchanged; each key string is matched
                    // literally against the server payload, so it must stay exactly as written.
                    int motion_eat_num = jsonObject.optInt("motion_eat_num");
                    bean.motion_eat_num = motion_eat_num;
                    int motion_rumination_num = jsonObject.optInt("motion_rumination_num");
                    bean.motion_rumination_num = motion_rumination_num;
                    int motion_other_low_num = jsonObject.optInt("motion_other_low_num");
                    bean.motion_other_low_num = motion_other_low_num;
                    int motion_other_medium_num = jsonObject.optInt("motion_other_medium_num");
                    bean.motion_other_medium_num = motion_other_medium_num;
                    int motion_other_hight_num = jsonObject.optInt("motion_other_hight_num");
                    bean.motion_other_hight_num = motion_other_hight_num;

                    list.add(bean);
                }

            }
            return list;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same null-on-empty and all-or-nothing rules as getAnalysisArrays, applied to activity rows
     * with valid and total activity counts plus survive.
     */
    public static ArrayList<AnalysisActivityBean> getAnalysisActivityArrays(JSONArray dataArray) {
        try {
            ArrayList<AnalysisActivityBean> list = null;
            if (dataArray.length() > 0) {
                list = new ArrayList<>();
                int len = dataArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = dataArray.getJSONObject(i);
                    AnalysisActivityBean bean = new AnalysisActivityBean();

                    /**
                     * {"id":"","device_id":"","mark":0,"owner_id":"","nickname":"","time_num":0,
                     * "act_valid_num":0,"act_total_num":0,"survive":0}*/
                    String id = jsonObject.optString("id");
                    bean.id = id;
                    String device_id = jsonObject.optString("device_id");
                    bean.device_id = device_id;
                    int mark = jsonObject.optInt("mark");
                    bean.mark = mark;
                    String owner_id = jsonObject.optString("owner_id");
                    bean.owner_id = owner_id;
                    String nickname = jsonObject.optString("nickname");
                    bean.nickname = nickname;
                    int time_num = jsonObject.optInt("time_num");
                    bean.time_num = time_num;
                    // This uses the same helper as getAnalysisArrays, so rows with equal time_num
                    // get equal time_index in both series.
                    int time_index = DateUtils.getAnalysisTimeIndexHours(time_num);
                    bean.time_index = time_index;

                    // act_valid_num and act_total_num are copied separately; any ratio between
                    // them is left to the consumer, and a missing total reads as 0.
                    int act_valid_num = jsonObject.optInt("act_valid_num");
                    bean.act_valid_num = act_valid_num;

                    int act_total_num = jsonObject.optInt("act_total_num");
                    bean.act_total_num = act_total_num;

                    int survive = jsonObject.optInt("survive");
                    bean.survive = survive;

                    list.add(bean);
                }

            }
            return list;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses estrus ("love") rows under the same null-on-empty and all-or-nothing rules, but
     * unlike the other two analysis parsers it derives no time_index.
     */
    public static ArrayList<AnalysisLoveBean> getAnalysisLoveArrays(JSONArray dataArray) {
        try {
            ArrayList<AnalysisLoveBean> list = null;
            if (dataArray.length() > 0) {
                list = new ArrayList<>();
                int len = dataArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = dataArray.getJSONObject(i);
                    AnalysisLoveBean bean = new AnalysisLoveBean();

                    /**
                     * {"id":"","device_id":"","mark":0,"owner_id":"","nickname":"","updated_at":"","time_num":"",
                     * "time_keep":""}*/
                    String id = jsonObject.optString("id");
                    bean.id = id;
                    String device_id = jsonObject.optString("device_id");
                    bean.device_id = device_id;
                    int mark = jsonObject.optInt("mark");
                    bean.mark = mark;
                    String owner_id = jsonObject.optString("owner_id");
                    bean.owner_id = owner_id;
                    String nickname = jsonObject.optString("nickname");
                    bean.nickname = nickname;

                    String updated_at = jsonObject.optString("updated_at");
                    bean.updated_at = updated_at;

                    // optInt converts numeric strings and yields 0 for an empty or non-numeric
                    // string, so the string-typed "" values in the sample become 0 here.
                    int time_num = jsonObject.optInt("time_num");
                    bean.time_num = time_num;

                    int time_keep = jsonObject.optInt("time_keep");
                    bean.time_keep = time_keep;

                    list.add(bean);
                }

            }
            return list;
        } catch (Exception ex) {
            return null;
        }
    }

    //逆地址解析（地址位置描述）
    public static ArrayList<CustomPoiItem> getRegeocodePoi(JSONObject jsonObject) {
        // The list is created before the try, so this method never returns null. An exception
        // mid-loop returns the POIs parsed so far: if the 4th of 7 POIs lacks "location", the
        // dereference below throws and the first 3 are returned.
        ArrayList<CustomPoiItem> customPoiItems = new ArrayList<>();
        try {
    	/*{
	            "status": 0,
	            "message": "query ok",
	            "request_id": "06dcddd5777544ab8ee064284c0c6bb4",
	            "result": {
	                "address": "北京市海淀区中关村大街18号",
	                "formatted_addresses": {
	                    "recommend": "海龙大厦(中关村大街北)",
	                    "rough": "海龙大厦(中关村大街北)"
	                },
	                "location": {
	                    "lat": 39.983937,
	                    "lng": 116.321072
	                },
	                "address_component": {
	                    "nation": "中国",
	                    "province": "北京市",
	                    "city": "北京市",
	                    "district": "海淀区",
	                    "street": "中关村大街",
	                    "street_number": "18号"
	                },
	                "ad_info": {
	                    "adcode": "110108"
	                },
	                "poi_count": 7,
	                "pois": [
	                    {
	                        "id": "9743685153966971996",
	                        "title": "海泰大厦",
	                        "address": "中关村大街21号",
	                        "category": "房地产:住宅小区",
	                        "location": {
	                            "lat": 39.98424,
	                            "lng": 116.320815
	                        },
	                        "ad_info": {
	                            "adcode": "110108",
	                            "province": "北京市",
	                            "city": "北京市",
	                            "district": "海淀区"
	                        },
	                        "_distance": 0.0,
	                        "_dir_desc": ""
	                    },
	                    {
	                        "id": "849005720806065113",
	                        "title": "海数码大厦",
	                        "address": "中关村大街18号",
	                        "category": "房地产:商务楼宇",
	                        "location": {
	                            "lat": 39.983935,
	                            "lng": 116.321349
	                        },
	                        "ad_info": {
	                            "adcode": "110108",
	                            "province": "北京市",
	                            "city": "北京市",
	                            "district": "海淀区"
	                        },
	                        "_distance": 58.1,
	                        "_dir_desc": "南"
	                    },
	                    {
	                        "id": "1817269393604100685",
	                        "title": "华尚地产",
	                        "address": "中关村大街18号海通大厦(中关村大街南)",
	                        "category": "房地产:写字楼",
	                        "location": {
	                            "lat": 39.983529,
	                            "lng": 116.321886
	                        },
	                        "ad_info": {
	                            "adcode": "110108",
	                            "province": "北京市",
	                            "city": "北京市",
	                            "district": "海淀区"
	                        },
	                        "_distance": 110,
	                        "_dir_desc": "东南"
	                    },
	                    {
	                        "id": "6644746837044960843",
	                        "title": "卓远大厦",
	                        "address": "中关村大街23号",
	                        "category": "房地产:住宅小区",
	                        "location": {
	                            "lat": 39.98485,
	                            "lng": 116.32049
	                        },
	                        "ad_info": {
	                            "adcode": "110108",
	                            "province": "北京市",
	                            "city": "北京市",
	                            "district": "海淀区"
	                        },
	                        "_distance": 141.8,
	                        "_dir_desc": "西北"
	                    },
	                    {
	                        "id": "8135809916199294581",
	                        "title": "瀚海数码",
	                        "address": "中关村大街19号(福港大楼)",
	                        "category": "房地产:写字楼",
	                        "location": {
	                            "lat": 39.983855,
	                            "lng": 116.322341
	                        },
	                        "ad_info": {
	                            "adcode": "110108",
	                            "province": "北京市",
	                            "city": "北京市",
	                            "district": "海淀区"
	                        },
	                        "_distance": 180.7,
	                        "_dir_desc": "东南"
	                    },
	                    {
	                        "id": "13006293247864033002",
	                        "title": "中关村明珠(B座)",
	                        "address": "中关村大街16号(中关村明珠B座)",
	                        "category": "房地产:住宅小区",
	                        "location": {
	                            "lat": 39.98279,
	                            "lng": 116.320158
	                        },
	                        "ad_info": {
	                            "adcode": "110108",
	                            "province": "北京市",
	                            "city": "北京市",
	                            "district": "海淀区"
	                        },
	                        "_distance": 196.6,
	                        "_dir_desc": "南"
	                    },
	                    {
	                        "id": "4860201229503327493",
	                        "title": "中关村明珠(A座)",
	                        "address": "中关村大街16号(中关村明珠A座)",
	                        "category": "房地产:写字楼",
	                        "location": {
	                            "lat": 39.982692,
	                            "lng": 116.320533
	                        },
	                        "ad_info": {
	                            "adcode": "110108",
	                            "province": "北京市",
	                            "city": "北京市",
	                            "district": "海淀区"
	                        },
	                        "_distance": 200.8,
	                        "_dir_desc": "南"
	                    }
	                ]
	            }
	    }*/
            int status = jsonObject.optInt("status");
            // Only status 0 is parsed; any other status, or a missing one (which optInt reads as 0
            // and is therefore parsed), decides whether the list stays empty.
            if (status == 0) {
                JSONObject result = jsonObject.optJSONObject("result");

                // poi_count only gates entry into the loop; the loop bound is the real length of
                // "pois", so a count that differs from the array size cannot index past the end.
                int poi_count = result.optInt("poi_count");
                if (poi_count > 0) {
                    JSONArray pois = result.optJSONArray("pois");
                    for (int i = 0; i < pois.length(); i++) {
                        CustomPoiItem customPoiItem = new CustomPoiItem();

                        // Each POI gets a fresh CustomPoiItem and is appended only after all of
                        // its fields are read, so a POI that throws partway is never added.
                        JSONObject jsonPoi = pois.getJSONObject(i);
                        String title = jsonPoi.optString("title");
                        customPoiItem.title = title;
                        String address = jsonPoi.optString("address");
                        customPoiItem.address = address;
                        String category = jsonPoi.optString("category");
                        customPoiItem.category = category;
                        JSONObject location = jsonPoi.optJSONObject("location");
                        double lat = location.optDouble("lat");
                        customPoiItem.lat = lat;
                        double lng = location.optDouble("lng");
                        customPoiItem.lng = lng;

                        // In this response the region fields are nested under each POI's ad_info;
                        // a POI without it throws, which ends parsing at that POI.
                        JSONObject ad_info = jsonPoi.optJSONObject("ad_info");
                        String adcode = ad_info.optString("adcode");
                        customPoiItem.adcode = adcode;
                        String province = ad_info.optString("province");
                        customPoiItem.province = province;
                        String city = ad_info.optString("city");
                        customPoiItem.city = city;
                        String district = ad_info.optString("district");
                        customPoiItem.district = district;

                        // A missing distance gives NaN; the sample shows it can also arrive as an
                        // integer, which optDouble accepts.
                        double _distance = jsonPoi.optDouble("_distance");
                        customPoiItem._distance = _distance;
                        String _dir_desc = jsonPoi.optString("_dir_desc");
                        customPoiItem._dir_desc = _dir_desc;

                        customPoiItems.add(customPoiItem);
                    }
                }
            }
        } catch (Exception ex) {
        }

        return customPoiItems;
    }

    public static ArrayList<CustomPoiItem> getNearPoi(JSONObject jsonObject) {
        // Parses the nearby-POI search response, whose count and "data" array sit at the top level
        // rather than under "result". Like getRegeocodePoi, it never returns null and keeps the
        // items parsed before any failure.
        ArrayList<CustomPoiItem> customPoiItems = new ArrayList<>();
        try {
           /* {
                "status": 0,
                    "message": "query ok",
                    "count": 5,
                    "data": [
                {
                    "id": "1823396346301011917",
                        "title": "玉昌科技",
                        "location": {
                    "lat": 39.975787,
                            "lng": 116.359243
                },
                    "address": "承泽园东侧",
                        "category": "房地产:产业园区",
                        "type": 1,
                        "adcode": 110108,
                        "province": "北京市",
                        "city": "北京市",
                        "district": "海淀区",
                        "_distance": 520.4,
                        "_dir_desc": "南"
                },
                {
                    "id": "10403314274616147822",
                        "title": "新图产品设计",
                        "location": {
                    "lat": 39.976379,
                            "lng": 116.357752
                },
                    "address": "北京市海淀区承泽园甲10号电奥科贸2号楼",
                        "category": "公司企业:公司:企业单位",
                        "type": 0,
                        "adcode": 110108,
                        "province": "北京市",
                        "city": "北京市",
                        "district": "海淀区",
                        "_distance": 631.3,
                        "_dir_desc": ""
                },
                {
                    "id": "7736545678113076271",
                        "title": "迪阳国际",
                        "location": {
                    "lat": 39.976601,
                            "lng": 116.358609
                },
                    "address": "北京市海淀区清河小营路8号(与树村南路交叉口东北角)",
                        "category": "公司企业:公司:企业单位",
                        "type": 0,
                        "adcode": 110108,
                        "province": "北京市",
                        "city": "北京市",
                        "district": "海淀区",
                        "_distance": 718.4,
                        "_dir_desc": ""
                },
                {
                    "id": "8815395430729797759",
                        "title": "利米益新太阳能",
                        "location": {
                    "lat": 39.978356,
                            "lng": 116.362375
                },
                    "address": "西";三环;绕城高速口的北侧,大运河东南,俏江南;建明家具城的西北,那里金宫红杉装饰(北清路)的东北,北清路;玉芳路交);口西南160米",
			"category": "商务住宅:产业园区",
			"type": 3,
			"adcode": 110108,
			"province": "北京市",
			"city": "北京市",
			"district": "海淀区",
			"_distance": 734.3,
			"_dir_desc": ""
		},
		{
			"id": "6265410360639508218",
			"title": "华源爱琴",
			"location": {
				"lat": 39.979439,
				"lng": 116.363748
			},
			"address": "海淀区花园路360号院(北知春路附近)",
			"category": "房地产:住宅小区",
			"type": 3,
			"adcode": 110108,
			"province": "北京市",
			"city": "北京市",
			"district": "海淀区",
			"_distance": 910.8,
			"_dir_desc": ""
		}
		]
	}*/
            int status = jsonObject.optInt("status");
            if (status == 0) {
                // count only gates the loop; iteration follows the actual "data" length.
                int count = jsonObject.optInt("count");
                if (count > 0) {
                    JSONArray pois = jsonObject.optJSONArray("data");
                    for (int i = 0; i < pois.length(); i++) {
                        CustomPoiItem customPoiItem = new CustomPoiItem();

                        JSONObject jsonPoi = pois.getJSONObject(i);
                        String title = jsonPoi.optString("title");
                        customPoiItem.title = title;
                        String address = jsonPoi.optString("address");
                        customPoiItem.address = address;
                        String category = jsonPoi.optString("category");
                        customPoiItem.category = category;
                        JSONObject location = jsonPoi.optJSONObject("location");
                        // location is optional per POI here. When it is absent, the item keeps the
                        // CustomPoiItem values for those fields instead of ending the loop. Region
                        // fields come from ad_info when present, otherwise from the POI itself.
                        if (location != null) {
                            double lat = location.optDouble("lat");
                            customPoiItem.lat = lat;
                            double lng = location.optDouble("lng");
                            customPoiItem.lng = lng;
                        }


                        JSONObject ad_info = jsonPoi.optJSONObject("ad_info");
                        if (ad_info == null) {
                            ad_info = jsonPoi;
                        }
                        if (ad_info != null) {
                            // In the flat form adcode arrives as a JSON number, and optString
                            // returns its decimal text, so a value such as 123 becomes "123".
                            String adcode = ad_info.optString("adcode");
                            customPoiItem.adcode = adcode;
                            String province = ad_info.optString("province");
                            customPoiItem.province = province;
                            String city = ad_info.optString("city");
                            customPoiItem.city = city;
                            String district = ad_info.optString("district");
                            customPoiItem.district = district;
                        }


                        // Distance and direction are read from the POI itself in both layouts; a
                        // missing distance is NaN and a missing direction is "".
                        double _distance = jsonPoi.optDouble("_distance");
                        customPoiItem._distance = _distance;
                        String _dir_desc = jsonPoi.optString("_dir_desc");
                        customPoiItem._dir_desc = _dir_desc;

                        customPoiItems.add(customPoiItem);
                    }
                }
            }
        } catch (Exception ex) {
        }

        return customPoiItems;
    }

    /**
     * Maps one saved address into an AddressLoveFenceBean. Missing coordinates become NaN here,
     * not 0. getUserInfoBean calls it once per location entry, and a null argument makes it throw
     * internally and return null, which that caller skips.
     */
    public static AddressLoveFenceBean getAddressPoiBean(JSONObject jsonObject) {
        try {

            AddressLoveFenceBean addressLoveFenceBean = new AddressLoveFenceBean();
		    /*
                id: primitive.ObjectID        json:"id" bson:"_id"
				name: string                   json:"name" bson:"name"
				address: string                json:"address" bson:"address"
				latitude   float64             json:"latitude" bson:"latitude"
				longitude  float64             json:"longitude" bson:"longitude"
				*/
            String id = jsonObject.optString("id");
            addressLoveFenceBean.id = id;

            String name = jsonObject.optString("name");
            addressLoveFenceBean.name = name;

            String address = jsonObject.optString("address");
            addressLoveFenceBean.address = address;

            // latitude and longitude use the full key names, unlike the "lat"/"lng" keys of the
            // POI and fence payloads.
            double latitude = jsonObject.optDouble("latitude");
            addressLoveFenceBean.latitude = latitude;

            double longitude = jsonObject.optDouble("longitude");
            addressLoveFenceBean.longitude = longitude;

            return addressLoveFenceBean;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses the user profile and its list of saved locations. Top-level address, latitude and
     * longitude are guarded with has() and default to "" and 0. Each "location" entry is delegated
     * to getAddressPoiBean and added to loves only when it parses.
     */
    public static V2UserInfoBean getUserInfoBean(JSONObject jsonObject) {
        try {

	   /* {
	    "id":"5c3d73bc8a116aa90979c89d",
	    "updated_at":"2020-03-18T09:58:45.078Z",
	    "phone":"13800000000",
	    "email":"",
	    "role":"Enterprise",
	    "creator_id":"584034006cebc5db99465aa7",
	    "company_id":"600000000000000000000000",
	    "company_name":"Global",
	    "address":"",
	    "latitude":0,
	    "longitude":0,
	    "location":[
	{
		"name":"人民广场",
		"address":"上海市人民广场(地铁站)",
		"latitude":31.231949,
		"longitude":121.461329
	},
	{
		"name":"示例地址",
		"address":"示例路1号",
		"latitude":30.94736400,
		"longitude":97.074262
	}
		]
	}*/
            V2UserInfoBean v2UserInfoBean = new V2UserInfoBean();
            String id = jsonObject.optString("id");
            v2UserInfoBean.id = id;

            String updated_at = jsonObject.optString("updated_at");
            v2UserInfoBean.updated_at = updated_at;

            String phone = jsonObject.optString("phone");
            v2UserInfoBean.phone = phone;

            String email = jsonObject.optString("email");
            v2UserInfoBean.email = email;

            String role = jsonObject.optString("role");
            v2UserInfoBean.role = role;

            String creator_id = jsonObject.optString("creator_id");
            v2UserInfoBean.creator_id = creator_id;

            String company_id = jsonObject.optString("company_id");
            v2UserInfoBean.company_id = company_id;

            String company_name = jsonObject.optString("company_name");
            v2UserInfoBean.company_name = company_name;

            String address = "";
            if (jsonObject.has("address")) {
                address = jsonObject.optString("address");
            }
            v2UserInfoBean.address = address;

            // The explicit 0 default matters because optDouble alone would give NaN for a missing
            // key. A key that is present but null or non-numeric still passes has() and yields
            // NaN.
            double latitude = 0;
            if (jsonObject.has("latitude")) {
                latitude = jsonObject.optDouble("latitude");
            }
            v2UserInfoBean.latitude = latitude;

            double longitude = 0;
            if (jsonObject.has("longitude")) {
                longitude = jsonObject.optDouble("longitude");
            }
            v2UserInfoBean.longitude = longitude;

            // has() is true for "location": null, so isNull is the check that keeps optJSONArray
            // from returning null and loves.length() from throwing, which would discard the whole
            // user.
            if (jsonObject.has("location")) {
                if (!jsonObject.isNull("location")) {
                    JSONArray loves = jsonObject.optJSONArray("location");
                    for (int i = 0; i < loves.length(); i++) {
                        // optJSONObject returns null for a non-object entry; getAddressPoiBean
                        // then returns null and the entry is dropped, so one bad location does not
                        // fail the user. Order among the kept entries is preserved.
                        JSONObject jsonObjectIndex = loves.optJSONObject(i);
                        AddressLoveFenceBean addressLoveFenceBean = getAddressPoiBean(jsonObjectIndex);
                        if (addressLoveFenceBean != null) {
                            v2UserInfoBean.loves.add(addressLoveFenceBean);
                        }
                    }
                }
            }

            return v2UserInfoBean;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses one notification. The text comes from "msg_cn", only the first "target_str" element
     * is kept, read status is stored as text, and the biological and device ids are lifted out of
     * the nested "entry" object.
     */
    public static MessageInfo getMessageInfo(JSONObject jsonObject) {
        try {
            MessageInfo messageInfo = new MessageInfo();
            /*{
                "id":"5e6065db0b2c653fb3400d2c",
			"dst":"5d8877bfbb75310017e737b1",
			"type":2,
			"level":2,
			"target":"5e24d06a1780c0bb6902b72f",
			"target_str":[
			"5e24d06a1780c0bb6902b72f"
			],
			"msg_cn":"注意：32070-0001在电子栅栏(16:33)内活动1950秒。栋舍/日常:1738。设备编号:2641047",
			"src":"2641047",
			"src_name":"2641047",
			"timestamp":1583306203,
			"entry":{
				"biological_id":"5e24d06a1780c0bb6902b72f",
				"device_id":"5e0a22675b024e0001c0ee09"
			},
			"readed_at":""
			}*/
            String id = jsonObject.optString("id");
            messageInfo.id = id;

            String dst = jsonObject.optString("dst");
            messageInfo.dst = dst;

            int type = jsonObject.optInt("type");
            messageInfo.type = type;

            int level = jsonObject.optInt("level");
            messageInfo.level = level;

            String target = jsonObject.optString("target");
            messageInfo.target = target;

            if (jsonObject.has("target_str")) {
                if (!jsonObject.isNull("target_str")) {
                    // getJSONArray throws if "target_str" is present but not an array, which turns
                    // the whole message into null.
                    JSONArray target_str = jsonObject.getJSONArray("target_str");
                    if (target_str.length() > 0) {
                        // Only element 0 is used, and the cast requires it to be a JSON string; a
                        // numeric first element throws ClassCastException and the message becomes
                        // null.
                        String target_str_value = (String) target_str.get(0);
                        messageInfo.target_str = target_str_value;
                    }
                }
            }

            // The server's "msg_cn" key fills the bean's msg field.
            String msg = jsonObject.optString("msg_cn");
            messageInfo.msg = msg;

            // msg_type is separate from type; when the payload omits it, it reads as 0.
            int msg_type = jsonObject.optInt("msg_type");
            messageInfo.msg_type = msg_type;

            String src = jsonObject.optString("src");
            messageInfo.src = src;
            // src_name is assigned only when present, so otherwise the bean keeps its field
            // default rather than "".
            if (jsonObject.has("src_name")) {
                String src_name = jsonObject.optString("src_name");
                messageInfo.src_name = src_name;
            }

            // The timestamp is kept as text; a numeric value such as 100 is stored as "100".
            String timestamp = jsonObject.optString("timestamp");
            messageInfo.timestamp = timestamp;

            // An absent read-time key yields "", the same value the sample uses for an unread
            // message.
            if (jsonObject.has("readed_at")) {
                String readed_at = jsonObject.optString("readed_at");
                messageInfo.readed_at = readed_at;
            } else {
                messageInfo.readed_at = "";
            }

            // An "entry" key that is present but not an object makes optJSONObject return null and
            // the next line throw, so the message becomes null; when the key is absent, both ids
            // keep their field defaults.
            if (jsonObject.has("entry")) {
                JSONObject jsonObjectEntry = jsonObject.optJSONObject("entry");
                String biological_id = jsonObjectEntry.optString("biological_id");
                messageInfo.biological_id = biological_id;

                String device_id = jsonObjectEntry.optString("device_id");
                messageInfo.device_id = device_id;
            }

            return messageInfo;
        } catch (Exception ex) {
            return null;
        }
    }
}
