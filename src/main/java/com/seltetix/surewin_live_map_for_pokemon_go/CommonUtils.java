/*
 * Static helpers for the app: name lookups from a bundled JSON asset, settings in
 * SharedPreferences, a remote config, data-server requests and notifications. init should run
 * first: it loads the asset and fetches the config on a background thread, and every data-server
 * request picks a random server from that config, failing until it is loaded. Requests run on a
 * cached thread pool, sit in a shared pending set so all of them can be aborted at once, and hand
 * their results to callers on the main thread through HANDLER. Notifications are tagged poke or
 * gym, and their ids are kept per tag so each group can be cancelled.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.seltetix.surewin_live_map_for_pokemon_go.module.GymInfo;
import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeData;
import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeRegionCount;
import com.seltetix.surewin_live_map_for_pokemon_go.module.SurewinConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CommonUtils {

    /**
     * Bound to the main looper; every callback from init and the load methods runs through it.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static final String[] REQUIRED_PERMISSION = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Asset holding a poke object and a skill object, each mapping numbers written as string keys
     * to names.
     */
    private static final String DATA_FILE_NAME = "poke_data.json";
    private static final String POKE_EXPIRE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // Settings
    private static final String PREFS_NAME = "setting";
    private static final String KEY_CONFIG_URL = "config_url";
    private static final String KEY_POKE_FILTER_LIST = "poke_filter_list";
    private static final String KEY_POKE_NOTIFICATION_LIST = "poke_notification_list";
    private static final String KEY_POKE_NOTIFICATION_FLAG = "poke_notification_flag";
    private static final String KEY_POKE_NOTIFICATION_DISTANCE = "poke_notification_distance";
    private static final String KEY_POKE_NOTIFICATION_IV = "poke_notification_iv";
    private static final String KEY_MAP_POKE_DISPLAY_IV = "map_poke_display_iv";
    private static final String KEY_POKE_DATA_RELOAD_TIME = "poke_data_reload_time";
    private static final String KEY_SHOW_GYM_FLAG = "show_gym_flag";
    private static final String KEY_SHOW_POKE_REMAIN_TIME_AND_DISTANCE_FLAG = "show_poke_remain_time_and_distance_flag";
    private static final String KEY_HIGH_IV_ONLY_FLAG = "high_iv_only_flag";
    private static final String KEY_FILTER_RUBBISH_FLAG = "filter_rubbish_flag";

    // Notifications
    private static final String NOTIFICATION_CHANNEL_ID = "poke_notification";
    private static final String NOTIFICATION_TAG_POKE = "poke";
    private static final String NOTIFICATION_TAG_GYM = "gym";
    /**
     * Ids posted under each tag, so cancelNotification can clear exactly those; each list is
     * guarded by synchronizing on itself.
     */
    private static final ArrayList<Integer> POKE_NOTIFICATION_ID_LIST = new ArrayList<Integer>();
    private static final ArrayList<Integer> GYM_NOTIFICATION_ID_LIST = new ArrayList<Integer>();
    /**
     * Shared by both tags and changed only through the synchronized nextNotificationId, so ids
     * start at 1 and do not repeat while the process lives.
     */
    private static int notificationId = 0;

    /**
     * A cached pool starts threads as needed, so init and each request run at once rather than
     * queueing behind one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Requests queued and not yet delivered; sendRequest, cancelAllHttpRequest and the main-thread
     * delivery all lock on the set itself.
     */
    private static final HashSet<HttpRequest<?>> PENDING_REQUEST_SET = new HashSet<HttpRequest<?>>();
    private static final Random RANDOM = new Random();

    /**
     * Both maps are replaced together by loadDataFile and read after ensureDataFileLoaded;
     * pokeNameMap keeps the file's key order.
     */
    private static LinkedHashMap<String, String> pokeNameMap;
    private static HashMap<String, String> pokeSkillNameMap;
    /**
     * Written by the init thread and read from any thread; volatile so readers see the parsed
     * object, and each reader copies it to a local before testing it.
     */
    private static volatile SurewinConfig config;

    /**
     * Each argument is null when its step succeeded; both steps always run, so a failed data file
     * does not stop the config fetch.
     */
    public interface InitCallback {
        void onFinish(Exception loadDataFileException, Exception loadConfigException);
    }

    public interface LoadPokeNumCallback {
        void success(HashMap<String, Integer> pokeNumMap);

        void fail(Exception ex);
    }

    public interface LoadPokeRegionCountCallback {
        void success(ArrayList<PokeRegionCount> pokeRegionCountList);

        void fail(Exception ex);
    }

    public interface LoadPokeCountInRegionCallback {
        void success(Integer pokeCountInRegion);

        void fail(Exception ex);
    }

    public interface LoadPokeDataCallback {
        void success(ArrayList<PokeData> pokeDataList);

        void fail(Exception ex);
    }

    public interface LoadRarePokeCallback {
        void success(ArrayList<PokeData> rarePokeList);

        void fail(Exception ex);
    }

    public interface LoadHighIVPokeCallback {
        void success(ArrayList<PokeData> highIVPokeList);

        void fail(Exception ex);
    }

    public interface LoadNotificationPokeCallback {
        void success(ArrayList<PokeData> pokeNotificationList);

        void fail(Exception ex);
    }

    public interface LoadGymInfoCallback {
        void success(ArrayList<GymInfo> gymInfoList);

        void fail(Exception ex);
    }

    /*
     * Loads the data file and the config in the background, then reports on HANDLER.
     */
    public static void init(final Context context, final InitCallback callback) {
        // Only the application context goes to the worker, so the background task keeps no
        // reference to the calling context.
        final Context appContext = context.getApplicationContext();
        final String configUrl = getConfigUrl(appContext);
        EXECUTOR.execute(new Runnable() {
            public void run() {
                Exception loadDataFileException = null;
                try {
                    loadDataFile(appContext);
                } catch (Exception ex) {
                    loadDataFileException = ex;
                }

                Exception loadConfigException = null;
                try {
                    // No request object is passed, so this fetch is not in the pending set and
                    // cancelAllHttpRequest cannot abort it.
                    String body = httpGet(configUrl, null);
                    // On failure config keeps its previous value, which is null on first start,
                    // and the config getters then report off or empty.
                    config = JSON.parseObject(body, SurewinConfig.class);
                } catch (Exception ex) {
                    loadConfigException = ex;
                }

                final Exception dataFileEx = loadDataFileException;
                final Exception configEx = loadConfigException;
                // The callback always runs on the main thread, even when both steps failed.
                HANDLER.post(new Runnable() {
                    public void run() {
                        callback.onFinish(dataFileEx, configEx);
                    }
                });
            }
        });
    }

    /**
     * Synchronized on the class, like ensureDataFileLoaded, so the init thread and a main-thread
     * lookup never load at once; both maps are assigned only after both are built, so a parse
     * failure leaves the previous ones.
     */
    private static synchronized void loadDataFile(Context context) throws Exception {
        InputStream in = context.getAssets().open(DATA_FILE_NAME);
        String text;
        try {
            text = readAll(in);
        } finally {
            in.close();
        }
        // OrderedField keeps the file's order of the numbers.
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);

        LinkedHashMap<String, String> nameMap = new LinkedHashMap<String, String>();
        // A missing poke or skill object ends the load with an exception, which init reports and
        // ensureDataFileLoaded swallows.
        JSONObject pokeObj = data.getJSONObject("poke");
        for (String key : pokeObj.keySet()) {
            nameMap.put(key, pokeObj.getString(key));
        }

        HashMap<String, String> skillMap = new HashMap<String, String>();
        JSONObject skillObj = data.getJSONObject("skill");
        for (String key : skillObj.keySet()) {
            skillMap.put(key, skillObj.getString(key));
        }

        pokeNameMap = nameMap;
        pokeSkillNameMap = skillMap;
    }

    /**
     * Covers lookups made before init finished or after it failed; on error it installs empty
     * maps, so every name falls back to a # form and the load is not tried again.
     */
    private static synchronized void ensureDataFileLoaded(Context context) {
        if (pokeNameMap == null) {
            try {
                loadDataFile(context);
            } catch (Exception ex) {
                ex.printStackTrace();
                pokeNameMap = new LinkedHashMap<String, String>();
                pokeSkillNameMap = new HashMap<String, String>();
            }
        }
    }

    public static LinkedHashMap<String, String> getPokeNameMap(Context context) {
        ensureDataFileLoaded(context);
        return pokeNameMap;
    }

    /**
     * Keys are decimal strings, e.g. 25 looks up "25"; an unknown number yields "#25".
     */
    public static String getPokeName(Context context, int pokeNo) {
        String name = getPokeNameMap(context).get(String.valueOf(pokeNo));
        if (name == null) {
            name = "#" + pokeNo;
        }
        return name;
    }

    public static String getPokeSkillName(Context context, int skillId) {
        ensureDataFileLoaded(context);
        String name = pokeSkillNameMap.get(String.valueOf(skillId));
        if (name == null) {
            name = "#" + skillId;
        }
        return name;
    }

    public static String getPokeIconName(int pokeNo) {
        // Pads to three digits: 7 gives poke_007, 151 gives poke_151; numbers above 999 keep every
        // digit.
        return String.format(Locale.US, "poke_%03d", pokeNo);
    }

    public static SimpleDateFormat getPokeExpireDateFormat() {
        // SimpleDateFormat keeps mutable state while formatting, so each caller gets its own
        // instance.
        return new SimpleDateFormat(POKE_EXPIRE_DATE_FORMAT, Locale.US);
    }

    public static float pxFromDp(Context context, float dp) {
        // Example: 8 dp at density 2.0 gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Destroys the ad views that the list rows hold in their ad_container. */
    public static void destroyRowAds(Collection<View> rows) {
        // Each row must contain an ad_container whose children are all AdView; otherwise the
        // lookup gives null or the cast throws.
        for (View row : rows) {
            ViewGroup rowAdContainer = (ViewGroup) row.findViewById(R.id.ad_container);
            for (int i = 0; i < rowAdContainer.getChildCount(); i++) {
                ((AdView) rowAdContainer.getChildAt(i)).destroy();
            }
        }
    }

    /**
     * Bands are checked from the top: 90 or more red, 80 to 89 orange, 60 to 79 blue, lower dark
     * gray; e.g. 85 is orange.
     */
    public static int getIVTextColor(int iv) {
        int color;
        if (iv >= 90) {
            color = Color.RED;
        } else if (iv >= 80) {
            color = Color.rgb(255, 128, 0);
        } else if (iv >= 60) {
            color = Color.BLUE;
        } else {
            color = Color.DKGRAY;
        }
        return color;
    }

    /**
     * Same colors as getIVTextColor with lower bands: 15 or more red, 13 to 14 orange, 10 to 12
     * blue, lower dark gray.
     */
    public static int getStatusTextColor(int value) {
        int color;
        if (value >= 15) {
            color = Color.RED;
        } else if (value >= 13) {
            color = Color.rgb(255, 128, 0);
        } else if (value >= 10) {
            color = Color.BLUE;
        } else {
            color = Color.DKGRAY;
        }
        return color;
    }

    /*
     * Config
     */
    public static boolean getShowIVFlag() {
        // Each config getter reads the volatile field once, so a concurrent init cannot swap it
        // between the null check and the use.
        SurewinConfig currConfig = config;
        return currConfig != null && currConfig.isShowIV();
    }

    public static boolean getShowRowAdFlag() {
        SurewinConfig currConfig = config;
        return currConfig != null && currConfig.isShowAds();
    }

    public static ArrayList<Integer> getPokeRareList() {
        SurewinConfig currConfig = config;
        if (currConfig == null || currConfig.getRarelist() == null) {
            return new ArrayList<Integer>();
        }
        return currConfig.getRarelist();
    }

    /*
     * Settings
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getConfigUrl(Context context) {
        // Falls back to the bundled config_url string when nothing is saved.
        return getPrefs(context).getString(KEY_CONFIG_URL, context.getString(R.string.config_url));
    }

    private static ArrayList<Integer> getIntegerList(Context context, String key) {
        // null means the key was never saved, which differs from a saved empty list "[]";
        // getPokeFilterList treats the two cases differently.
        String str = getPrefs(context).getString(key, null);
        if (str == null) {
            return null;
        }
        return new ArrayList<Integer>(JSON.parseArray(str, Integer.class));
    }

    private static void setIntegerList(Context context, String key, ArrayList<Integer> list) {
        // Stored as a JSON array string such as [1,4,7]; apply writes to disk in the background.
        getPrefs(context).edit().putString(key, JSON.toJSONString(list)).apply();
    }

    public static ArrayList<Integer> getPokeFilterList(Context context) {
        ArrayList<Integer> list = getIntegerList(context, KEY_POKE_FILTER_LIST);
        if (list == null) {
            // Every number is shown until the filter is first saved.
            list = new ArrayList<Integer>();
            // The default is every key of the name map in file order; if the data file failed to
            // load it is empty.
            for (String pokeNoStr : getPokeNameMap(context).keySet()) {
                list.add(Integer.parseInt(pokeNoStr));
            }
        }
        return list;
    }

    public static void setPokeFilterList(Context context, ArrayList<Integer> list) {
        setIntegerList(context, KEY_POKE_FILTER_LIST, list);
    }

    public static ArrayList<Integer> getPokeNotificationList(Context context) {
        ArrayList<Integer> list = getIntegerList(context, KEY_POKE_NOTIFICATION_LIST);
        if (list == null) {
            // Unlike the filter list, an unsaved notification list means no numbers at all.
            list = new ArrayList<Integer>();
        }
        return list;
    }

    public static void setPokeNotificationList(Context context, ArrayList<Integer> list) {
        setIntegerList(context, KEY_POKE_NOTIFICATION_LIST, list);
    }

    public static boolean getPokeNotificationFlag(Context context) {
        return getPrefs(context).getBoolean(KEY_POKE_NOTIFICATION_FLAG, true);
    }

    public static void setPokeNotificationFlag(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean(KEY_POKE_NOTIFICATION_FLAG, flag).apply();
    }

    public static float getPokeNotificationDistance(Context context) {
        return getPrefs(context).getFloat(KEY_POKE_NOTIFICATION_DISTANCE, 1f);
    }

    public static void setPokeNotificationDistance(Context context, float distance) {
        getPrefs(context).edit().putFloat(KEY_POKE_NOTIFICATION_DISTANCE, distance).apply();
    }

    public static int getPokeNotificationIV(Context context) {
        return getPrefs(context).getInt(KEY_POKE_NOTIFICATION_IV, 0);
    }

    public static void setPokeNotificationIV(Context context, int iv) {
        getPrefs(context).edit().putInt(KEY_POKE_NOTIFICATION_IV, iv).apply();
    }

    public static int getMapPokeDisplayIV(Context context) {
        return getPrefs(context).getInt(KEY_MAP_POKE_DISPLAY_IV, 0);
    }

    public static void setMapPokeDisplayIV(Context context, int iv) {
        getPrefs(context).edit().putInt(KEY_MAP_POKE_DISPLAY_IV, iv).apply();
    }

    /*
     * In seconds.
     */
    public static int getPokeDataReloadTime(Context context) {
        // Defaults to 60 when never set.
        return getPrefs(context).getInt(KEY_POKE_DATA_RELOAD_TIME, 60);
    }

    public static void setPokeDataReloadTime(Context context, int reloadTime) {
        getPrefs(context).edit().putInt(KEY_POKE_DATA_RELOAD_TIME, reloadTime).apply();
    }

    public static boolean getShowGymFlag(Context context) {
        return getPrefs(context).getBoolean(KEY_SHOW_GYM_FLAG, true);
    }

    public static void setShowGymFlag(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean(KEY_SHOW_GYM_FLAG, flag).apply();
    }

    public static boolean getShowPokeRemainTimeAndDistanceFlag(Context context) {
        return getPrefs(context).getBoolean(KEY_SHOW_POKE_REMAIN_TIME_AND_DISTANCE_FLAG, true);
    }

    public static void setShowPokeRemainTimeAndDistanceFlag(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean(KEY_SHOW_POKE_REMAIN_TIME_AND_DISTANCE_FLAG, flag).apply();
    }

    public static boolean getHighIvOnlyFlag(Context context) {
        return getPrefs(context).getBoolean(KEY_HIGH_IV_ONLY_FLAG, false);
    }

    public static void setHighIvOnlyFlag(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean(KEY_HIGH_IV_ONLY_FLAG, flag).apply();
    }

    public static boolean getFilerRubbishFlag(Context context) {
        return getPrefs(context).getBoolean(KEY_FILTER_RUBBISH_FLAG, false);
    }

    public static void setFilterRubbishFlag(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean(KEY_FILTER_RUBBISH_FLAG, flag).apply();
    }

    /*
     * Loads from the data server
     */
    public static void loadPokeNum(final LoadPokeNumCallback callback) {
        // The body must be a JSON object of string keys to integer values.
        sendRequest(new HttpRequest<HashMap<String, Integer>>("/poke_num") {
            HashMap<String, Integer> parse(String body) {
                return JSON.parseObject(body, new TypeReference<HashMap<String, Integer>>() {});
            }

            void success(HashMap<String, Integer> result) {
                callback.success(result);
            }

            void fail(Exception ex) {
                callback.fail(ex);
            }
        });
    }

    public static void loadPokeRegionCount(final LoadPokeRegionCountCallback callback) {
        sendRequest(new HttpRequest<ArrayList<PokeRegionCount>>("/poke_region_count") {
            ArrayList<PokeRegionCount> parse(String body) {
                return new ArrayList<PokeRegionCount>(JSON.parseArray(body, PokeRegionCount.class));
            }

            void success(ArrayList<PokeRegionCount> result) {
                callback.success(result);
            }

            void fail(Exception ex) {
                callback.fail(ex);
            }
        });
    }

    public static void loadPokeCountInRegion(LatLngBounds latLngBounds, final LoadPokeCountInRegionCallback callback) {
        String path = "/poke_count_in_region?" + getBoundsQuery(latLngBounds);
        sendRequest(new HttpRequest<Integer>(path) {
            Integer parse(String body) {
                // Reads only the count field; a missing field gives null, which is passed to
                // success unchanged.
                return JSON.parseObject(body).getInteger("count");
            }

            void success(Integer result) {
                callback.success(result);
            }

            void fail(Exception ex) {
                callback.fail(ex);
            }
        });
    }

    public static void loadPokeInRegion(LatLngBounds latLngBounds, boolean filterRubbish, final LoadPokeDataCallback callback) {
        // filter_rubbish is sent as 1 or 0.
        String path = "/poke_in_region?" + getBoundsQuery(latLngBounds) + "&filter_rubbish=" + (filterRubbish ? 1 : 0);
        sendRequest(new PokeDataListRequest(path) {
            void success(ArrayList<PokeData> result) {
                callback.success(result);
            }

            void fail(Exception ex) {
                callback.fail(ex);
            }
        });
    }

    public static void loadHighIvPokeOnly(LatLngBounds latLngBounds, final LoadPokeDataCallback callback) {
        String path = "/high_iv_poke_in_region?" + getBoundsQuery(latLngBounds);
        sendRequest(new PokeDataListRequest(path) {
            void success(ArrayList<PokeData> result) {
                callback.success(result);
            }

            void fail(Exception ex) {
                callback.fail(ex);
            }
        });
    }

    public static void loadRarePoke(final LoadRarePokeCallback callback) {
        sendRequest(new PokeDataListRequest("/rare_poke") {
            void success(ArrayList<PokeData> result) {
                callback.success(result);
            }

            void fail(Exception ex) {
                callback.fail(ex);
            }
        });
    }

    public static void loadHighIVPoke(final LoadHighIVPokeCallback callback) {
        sendRequest(new PokeDataListRequest("/high_iv_poke") {
            void success(ArrayList<PokeData> result) {
                callback.success(result);
            }

            void fail(Exception ex) {
                callback.fail(ex);
            }
        });
    }

    public static void loadNotificationPoke(Context context, final LoadNotificationPokeCallback callback) {
        StringBuilder numbers = new StringBuilder();
        // Joins saved numbers with commas, e.g. [1, 25] gives numbers=1,25; with none saved the
        // parameter is still sent, empty.
        for (Integer pokeNo : getPokeNotificationList(context)) {
            if (numbers.length() > 0) {
                numbers.append(",");
            }
            numbers.append(pokeNo);
        }
        sendRequest(new PokeDataListRequest("/notification_poke?numbers=" + numbers) {
            void success(ArrayList<PokeData> result) {
                callback.success(result);
            }

            void fail(Exception ex) {
                callback.fail(ex);
            }
        });
    }

    public static void loadGymInfo(final LoadGymInfoCallback callback) {
        sendRequest(new HttpRequest<ArrayList<GymInfo>>("/gym_info") {
            ArrayList<GymInfo> parse(String body) {
                return new ArrayList<GymInfo>(JSON.parseArray(body, GymInfo.class));
            }

            void success(ArrayList<GymInfo> result) {
                callback.success(result);
            }

            void fail(Exception ex) {
                callback.fail(ex);
            }
        });
    }

    /*
     * Aborts every request still pending; their callbacks are not called.
     */
    public static void cancelAllHttpRequest() {
        // Holding the set lock here means a delivery already posted to the main thread either
        // finds cancelled set and drops its callback, or has already removed itself. cancel also
        // disconnects an open connection, so the worker's read ends with an exception whose fail
        // callback is dropped the same way.
        synchronized (PENDING_REQUEST_SET) {
            for (HttpRequest<?> request : PENDING_REQUEST_SET) {
                request.cancel();
            }
            PENDING_REQUEST_SET.clear();
        }
    }

    private static String getBoundsQuery(LatLngBounds latLngBounds) {
        // Corners of the visible area, e.g. swlat=1.0&swlng=2.0&nelat=3.0&nelng=4.0, written with
        // Java's default double formatting.
        return "swlat=" + latLngBounds.southwest.latitude
                + "&swlng=" + latLngBounds.southwest.longitude
                + "&nelat=" + latLngBounds.northeast.latitude
                + "&nelng=" + latLngBounds.northeast.longitude;
    }

    /**
     * Picks uniformly from the config's server list; a missing or empty list throws, which
     * HttpRequest.run turns into a fail callback.
     */
    private static String getRandomServer() {
        SurewinConfig currConfig = config;
        if (currConfig == null || currConfig.getServer() == null || currConfig.getServer().isEmpty()) {
            throw new IllegalStateException("config is not loaded");
        }
        ArrayList<String> serverList = currConfig.getServer();
        return serverList.get(RANDOM.nextInt(serverList.size()));
    }

    private static void sendRequest(HttpRequest<?> request) {
        // The request is added before it is queued, so cancelAllHttpRequest reaches it even before
        // its thread starts.
        synchronized (PENDING_REQUEST_SET) {
            PENDING_REQUEST_SET.add(request);
        }
        EXECUTOR.execute(request);
    }

    /*
     * One GET to a data server. The result is handed over on HANDLER, unless the request was
     * cancelled before that.
     */
    private static abstract class HttpRequest<T> implements Runnable {
        private final String path;
        /**
         * Written by the worker thread and read by the cancelling thread, and the reverse for
         * cancelled, hence volatile.
         */
        private volatile HttpURLConnection connection;
        private volatile boolean cancelled = false;

        HttpRequest(String path) {
            this.path = path;
        }

        abstract T parse(String body) throws Exception;

        abstract void success(T result);

        abstract void fail(Exception ex);

        /**
         * Called by httpGet right after the connection is opened and before it connects.
         */
        void setConnection(HttpURLConnection connection) {
            this.connection = connection;
            // A cancel that came before the connection existed still aborts it.
            if (cancelled) {
                connection.disconnect();
            }
        }

        /**
         * Sets cancelled before reading connection, while setConnection writes connection before
         * reading cancelled, so at least one of the two sees the other and disconnects.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        /**
         * Runs on an executor thread: server choice, network and parsing happen here, and any
         * exception from them, including one caused by cancel's disconnect, becomes a fail result.
         */
        public void run() {
            Runnable resultRunnable;
            try {
                String body = httpGet(getRandomServer() + path, this);
                final T result = parse(body);
                resultRunnable = new Runnable() {
                    public void run() {
                        success(result);
                    }
                };
            } catch (final Exception ex) {
                resultRunnable = new Runnable() {
                    public void run() {
                        fail(ex);
                    }
                };
            }

            final Runnable callbackRunnable = resultRunnable;
            // Checked on the main thread under the set lock, so either cancelAllHttpRequest
            // already ran and the callback is dropped, or the request removes itself and its
            // callback runs after the lock is released.
            HANDLER.post(new Runnable() {
                public void run() {
                    synchronized (PENDING_REQUEST_SET) {
                        if (cancelled) {
                            return;
                        }
                        PENDING_REQUEST_SET.remove(HttpRequest.this);
                    }
                    callbackRunnable.run();
                }
            });
        }
    }

    /**
     * Shared parser for the endpoints whose body is a JSON array of PokeData.
     */
    private static abstract class PokeDataListRequest extends HttpRequest<ArrayList<PokeData>> {
        PokeDataListRequest(String path) {
            super(path);
        }

        ArrayList<PokeData> parse(String body) {
            return new ArrayList<PokeData>(JSON.parseArray(body, PokeData.class));
        }
    }

    /**
     * Used for both the config and data-server reads. Any code but 200 throws, e.g. "HTTP 404
     * from" followed by the URL; both timeouts are 15 s, and the connection is disconnected in
     * finally even when cancel already did so.
     */
    private static String httpGet(String urlStr, HttpRequest<?> request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        if (request != null) {
            request.setConnection(conn);
        }
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " from " + urlStr);
            }
            InputStream in = conn.getInputStream();
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Decodes only after every byte is read, so a multibyte UTF-8 character split across two
        // 4096-byte reads stays intact.
        return new String(out.toByteArray(), "UTF-8");
    }

    /*
     * Notifications
     */
    private static NotificationManager getNotificationManager(Context context) {
        // From API 26 a channel must exist before notify; creating it again with the same id on
        // every call leaves the existing channel in place.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        return notificationManager;
    }

    private static synchronized int nextNotificationId() {
        notificationId++;
        return notificationId;
    }

    private static void postNotification(Context context, String tag, ArrayList<Integer> idList,
                               String extraName, Serializable extra, String title, String text) {
        NotificationManager notificationManager = getNotificationManager(context);
        int id = nextNotificationId();

        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward, delivering the extra
        // to it rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(extraName, extra);
        // The id as request code keeps each notification's extra apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setAutoCancel removes the notification when tapped, but its id stays in idList until
        // cancelNotification clears the list.
        builder.setSmallIcon(R.drawable.btn_alert_0)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        notificationManager.notify(tag, id, builder.build());
        // Locks the list itself, as cancelNotification does.
        synchronized (idList) {
            idList.add(id);
        }
    }

    private static String getDistanceAndRemainTimeText(float distanceKm, Date expireDate) {
        // Splits the time left into minutes and seconds, e.g. 125000 ms gives "0.35 km, 2:05 left"
        // at 0.35 km; after expiry the difference is negative and negative numbers are shown.
        long remainTime = expireDate.getTime() - new Date().getTime();
        long remainSecond = TimeUnit.MILLISECONDS.toSeconds(remainTime) % 60;
        long remainMin = TimeUnit.MILLISECONDS.toMinutes(remainTime);
        return String.format(Locale.US, "%.2f km, %d:%02d left", distanceKm, remainMin, remainSecond);
    }

    public static void notifyPokeAppear(Context context, PokeData pokeData, float distanceKm) {
        String title = getPokeName(context, pokeData.getNumber());
        String text = getDistanceAndRemainTimeText(distanceKm, pokeData.getExpireDate());
        postNotification(context, NOTIFICATION_TAG_POKE, POKE_NOTIFICATION_ID_LIST, "poke_data", pokeData, title, text);
    }

    public static void notifyGymAppear(Context context, GymInfo gymInfo, float distanceKm) {
        GymInfo.Raid raid = gymInfo.getRaid();
        String title;
        // A raid with a known pokemon_id is titled by name; otherwise by level, e.g. "Level 5
        // egg".
        if (raid.getPokemon_id() != null) {
            title = getPokeName(context, raid.getPokemon_id());
        } else {
            title = "Level " + raid.getLevel() + " egg";
        }
        String text = gymInfo.getName() + ": " + getDistanceAndRemainTimeText(distanceKm, raid.getEndDate());
        postNotification(context, NOTIFICATION_TAG_GYM, GYM_NOTIFICATION_ID_LIST, "gym_info", gymInfo, title, text);
    }

    private static void cancelNotification(Context context, String tag, ArrayList<Integer> idList) {
        // Cancels only ids recorded in this process's lists; notifications posted before the
        // process started are not touched.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        synchronized (idList) {
            for (Integer id : idList) {
                notificationManager.cancel(tag, id);
            }
            idList.clear();
        }
    }

    public static void cancelAllPokeNotification(Context context) {
        cancelNotification(context, NOTIFICATION_TAG_POKE, POKE_NOTIFICATION_ID_LIST);
    }

    public static void cancelAllGymNotification(Context context) {
        cancelNotification(context, NOTIFICATION_TAG_GYM, GYM_NOTIFICATION_ID_LIST);
    }

    /**
     * Clears both tags, each under its own list lock.
     */
    public static void cancelAllNotification(Context context) {
        cancelAllPokeNotification(context);
        cancelAllGymNotification(context);
    }
}
