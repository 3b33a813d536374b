/*
 * Stand-in for the app's data server (the real one is not available). It answers the requests
 * of CommonUtils (config, poke counts, pokes, gyms) over HTTP on 127.0.0.1, computing every
 * answer from the data file it is given at start.
 *
 * Data file (JSON, UTF-8); times are minutes relative to the server's start, fractions allowed:
 * {"showads":1,"showiv":1,"rarelist":[131,143],
 *  "pokes":[{"number":143,"latitude":22.3531,"longitude":114.1281,"minutes_left":25,
 *            "is_wild":1,"att":15,"def":14,"st":15,"m1":13,"m2":14}, ...],
 *  "gyms":[{"gym_id":"g1","name":"Clock Tower","team_id":1,"latitude":22.35,"longitude":114.12,
 *           "raid":{"level":5,"pokemon_id":150,"cp":41000,"start_minutes":-10,"end_minutes":35},
 *           "pokemon":[{"pokemon_id":143,"pokemon_cp":2900,"trainer_level":35}, ...]}, ...]}
 * att, def, st, m1, m2 are optional (unknown). A raid without "pokemon_id" (and "cp") is an egg.
 * A poke is sent while minutes_left lies ahead; a gym while its raid's end_minutes lies ahead
 * (gyms without a raid are never sent). Gyms go out as given, with str_start/str_end in the raid.
 *
 * Use: DataServer server = DataServer.start(DataServer.readDataFile(path), 0);
 * server.getConfigUrl() ... server.stop(); or run main with a data file and a port.
 */
package com.seltetix.dataserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataServer implements HttpHandler {

    public static final int HIGH_IV = 90;
    public static final double CELL_SIZE = 0.02;
    private static final String[] POKE_STATS = {"att", "def", "st", "m1", "m2"};

    private final JSONObject data;
    private final long startMillis;
    private HttpServer httpServer;

    private DataServer(String dataJson) {
        this.data = JSON.parseObject(dataJson, Feature.OrderedField);
        this.startMillis = System.currentTimeMillis();
    }

    public static DataServer start(String dataJson, int port) throws IOException {
        DataServer server = new DataServer(dataJson);
        server.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.httpServer.createContext("/", server);
        server.httpServer.start();
        return server;
    }

    public static String readDataFile(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public String getConfigUrl() {
        return "http://127.0.0.1:" + getPort() + "/config.json";
    }

    public void stop() {
        httpServer.stop(0);
    }

    // args: data file, port (0 or absent = free port)
    public static void main(String[] args) throws IOException {
        DataServer server = start(readDataFile(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Data server config: " + server.getConfigUrl());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        long now = System.currentTimeMillis();
        int status = 200;
        Object body = null;
        try {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            if ("/config.json".equals(path)) {
                body = config(exchange.getRequestHeaders().getFirst("Host"));
            } else if ("/poke_num".equals(path)) {
                body = pokeNum(now);
            } else if ("/poke_region_count".equals(path)) {
                body = pokeRegionCount(now);
            } else if ("/poke_count_in_region".equals(path)) {
                JSONObject count = new JSONObject();
                count.put("count", pokes(now, params, false, false, null).size());
                body = count;
            } else if ("/poke_in_region".equals(path)) {
                boolean filterRubbish = Integer.parseInt(params.get("filter_rubbish")) == 1;
                body = pokes(now, params, filterRubbish, false, null);
            } else if ("/high_iv_poke_in_region".equals(path)) {
                body = pokes(now, params, false, true, null);
            } else if ("/rare_poke".equals(path)) {
                body = pokes(now, null, false, false, data.getJSONArray("rarelist"));
            } else if ("/high_iv_poke".equals(path)) {
                body = pokes(now, null, false, true, null);
            } else if ("/notification_poke".equals(path)) {
                JSONArray numbers = new JSONArray();
                String numbersStr = params.get("numbers");
                if (numbersStr != null && !numbersStr.isEmpty()) {
                    for (String number : numbersStr.split(",")) {
                        numbers.add(Integer.valueOf(number.trim()));
                    }
                }
                body = pokes(now, null, false, false, numbers);
            } else if ("/gym_info".equals(path)) {
                body = gyms(now);
            } else {
                status = 404;
            }
        } catch (IllegalArgumentException | NullPointerException ex) {
            // a missing or malformed parameter (NumberFormatException is an IllegalArgumentException)
            status = 400;
        }
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int idx = pair.indexOf('=');
                String key = idx < 0 ? pair : pair.substring(0, idx);
                String value = idx < 0 ? "" : pair.substring(idx + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private JSONObject config(String host) {
        JSONObject config = new JSONObject(true);
        config.put("showads", data.getInteger("showads"));
        config.put("showiv", data.getInteger("showiv"));
        config.put("server", new JSONArray(Collections.<Object>singletonList("http://" + host)));
        config.put("rarelist", data.getJSONArray("rarelist"));
        return config;
    }

    private String formatDate(double minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date(startMillis + (long) (minutes * 60000)));
    }

    private List<JSONObject> livePokes(long now) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray pokes = data.getJSONArray("pokes");
        for (int i = 0; pokes != null && i < pokes.size(); i++) {
            JSONObject poke = pokes.getJSONObject(i);
            if (startMillis + (long) (poke.getDoubleValue("minutes_left") * 60000) > now) {
                list.add(poke);
            }
        }
        return list;
    }

    private static int iv(JSONObject poke) {
        return (poke.getIntValue("att") + poke.getIntValue("def") + poke.getIntValue("st")) * 100 / 45;
    }

    // bounds from params (null = everywhere); numbers restricts to those numbers (null = all)
    private List<JSONObject> pokes(long now, Map<String, String> params, boolean filterRubbish,
                                   boolean highIvOnly, JSONArray numbers) {
        double swlat = 0, swlng = 0, nelat = 0, nelng = 0;
        if (params != null) {
            swlat = Double.parseDouble(params.get("swlat"));
            swlng = Double.parseDouble(params.get("swlng"));
            nelat = Double.parseDouble(params.get("nelat"));
            nelng = Double.parseDouble(params.get("nelng"));
        }
        JSONArray rarelist = data.getJSONArray("rarelist");
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject poke : livePokes(now)) {
            double lat = poke.getDoubleValue("latitude");
            double lng = poke.getDoubleValue("longitude");
            Integer number = poke.getInteger("number");
            boolean highIv = iv(poke) >= HIGH_IV;
            if (params != null && (lat < swlat || lat > nelat || lng < swlng || lng > nelng)) {
                continue;
            }
            if ((filterRubbish && !highIv && !rarelist.contains(number)) || (highIvOnly && !highIv)
                    || (numbers != null && !numbers.contains(number))) {
                continue;
            }
            JSONObject out = new JSONObject(true);
            out.put("latitude", lat);
            out.put("longitude", lng);
            out.put("number", number);
            out.put("exprieDate", formatDate(poke.getDoubleValue("minutes_left")));
            out.put("isWild", poke.getInteger("is_wild"));
            for (String stat : POKE_STATS) {
                if (poke.containsKey(stat)) {
                    out.put(stat, poke.getInteger(stat));
                }
            }
            result.add(out);
        }
        return result;
    }

    private JSONObject pokeNum(long now) {
        JSONObject counts = new JSONObject(true);
        for (JSONObject poke : livePokes(now)) {
            String number = poke.getInteger("number").toString();
            counts.put(number, counts.getIntValue(number) + 1);
        }
        return counts;
    }

    private List<JSONObject> pokeRegionCount(long now) {
        Map<String, JSONObject> cells = new LinkedHashMap<String, JSONObject>();
        for (JSONObject poke : livePokes(now)) {
            long latCell = (long) Math.floor(poke.getDoubleValue("latitude") / CELL_SIZE);
            long lngCell = (long) Math.floor(poke.getDoubleValue("longitude") / CELL_SIZE);
            String key = latCell + "," + lngCell;
            JSONObject cell = cells.get(key);
            if (cell == null) {
                cell = new JSONObject(true);
                cell.put("latitude", (latCell + 0.5) * CELL_SIZE);
                cell.put("longitude", (lngCell + 0.5) * CELL_SIZE);
                cell.put("count", 0);
                cells.put(key, cell);
            }
            cell.put("count", cell.getIntValue("count") + 1);
        }
        return new ArrayList<JSONObject>(cells.values());
    }

    private List<JSONObject> gyms(long now) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray gyms = data.getJSONArray("gyms");
        for (int i = 0; gyms != null && i < gyms.size(); i++) {
            JSONObject gym = gyms.getJSONObject(i);
            JSONObject raid = gym.getJSONObject("raid");
            if (raid == null || startMillis + (long) (raid.getDoubleValue("end_minutes") * 60000) <= now) {
                continue;
            }
            JSONObject outRaid = raid.clone();
            outRaid.remove("start_minutes");
            outRaid.remove("end_minutes");
            outRaid.put("str_start", formatDate(raid.getDoubleValue("start_minutes")));
            outRaid.put("str_end", formatDate(raid.getDoubleValue("end_minutes")));
            JSONObject out = gym.clone();
            out.put("raid", outRaid);
            result.add(out);
        }
        return result;
    }
}
