package com.zenlatia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

/**
 * Stand-in for the app's own servers: the REST API on api.hotelapp.example (Api.LuApi: devices,
 * sites, stays, search, booking, map, membership; /feedback/push/track), the portal API on
 * portal.hotelapp.example (Api.PortalApi: sessions, portal, home, weather, free pages, kiosk,
 * conversations, orders, identification, /social/..., /analytics/track, OAuth pages) and the
 * files on static.hotelapp.example. Hotels, accounts, bookings and portal content come from the
 * seed; devices, stays, sessions, conversations, carts, orders and tracked events are kept in
 * memory and changed by the calls.
 */
class AppApiStub {
    static final Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
    static final String SESSION = "X-ZENLATIA-SESSION";
    private final SecureRandom random = new SecureRandom();
    final JsonObject seed, portal;
    final Map<Integer, JsonObject> sites = new LinkedHashMap<>();
    final List<JsonObject> accounts = new ArrayList<>();
    final List<JsonObject> tracked = new ArrayList<>();
    final Map<String, Device> devices = new HashMap<>();
    final List<Stay> stays = new ArrayList<>();
    final List<Conversation> conversations = new ArrayList<>();
    final List<JsonObject> orders = new ArrayList<>();
    private int nextDevice = 1000, nextConversation = 1, nextMessage = 1, nextLine = 1;

    static class Device {
        String id, secret, app, iv, rawKey, fcm, facebook, membershipId;
        Stay current;
        Integer onsite;
        final List<Integer> visited = new ArrayList<>();
    }

    static class Stay {
        String token, session, guestId = UUID.randomUUID().toString(), lang = "en";
        int siteId;
        Device device;
        boolean open = true, visible, celsius = true;
        long ends;
        JsonObject identity = new JsonObject();
        final Map<Integer, List<JsonObject>> carts = new HashMap<>();
    }

    static class Conversation {
        int id, siteId;
        String title, guest, peer;
        boolean closed;
        final List<JsonObject> messages = new ArrayList<>();
        final Set<String> readBy = new HashSet<>();
    }

    AppApiStub(JsonObject seed) {
        this.seed = seed;
        this.portal = seed.getAsJsonObject("portal");
        for (JsonElement e : seed.getAsJsonArray("sites")) sites.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("accounts")) accounts.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : seed.getAsJsonArray("guests")) {
            JsonObject g = e.getAsJsonObject();
            Stay s = openStay(null, g.get("site").getAsInt(), g.getAsJsonObject("identity"));
            s.visible = g.get("visible").getAsBoolean();
        }
    }

    synchronized MockResponse dispatch(String host, StubServers.HttpCall r) {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        if (host.equals(StubServers.STATIC)) return staticFile(path);
        JsonObject body = jsonBody(r);
        if (host.equals(StubServers.API)) {
            String[] m;
            if ((m = match(path, "/membership/account/(.+)")) != null) return accountPage(m[0]);
            if ((m = match(path, "/booking/(.+)")) != null) return bookingPage(m[0]);
            if ((m = match(path, "/v3/kiosk/download/(\\d+)")) != null) return kioskPdf(m[0]);
            if ((m = match(path, "/book/(\\d+)")) != null) return bookPage(Integer.parseInt(m[0]), url);
            if (path.equals("/v3/device/register")) return register(body);
            if (path.equals("/stand-in/state")) return state();
            Device d = auth(body);
            if (d == null) return json(403, o("error", "unknown device"));
            switch (path) {
                case "/v3/device/user": return deviceUser(d);
                case "/v3/device/update": return deviceUpdate(d, body);
                case "/v3/device/clearUser": return clearUser(d);
                case "/v3/device/beacons": return beacons(d, body);
                case "/v3/sites/welcome": return welcome(d);
                case "/v3/sites/search/text": return searchText(body);
                case "/v3/sites/search/geo": return searchGeo(body);
                case "/v3/sites/search/tree": return searchTree(body);
                case "/v3/sites/login": return siteLogin(d, body);
                case "/v3/sites/logout": return closeStay(d);
                case "/v3/events/login": return eventLogin(body);
                case "/v3/user/login": return userLogin(body);
                case "/v3/map/data": return mapData(d);
                case "/v3/map/paths": return mapPaths(d);
                case "/v3/map/georeverse": return geoReverse(body);
                case "/v3/booking/availableAround": return available(body);
                case "/v3/membership/login": return membershipLogin(d, body);
                case "/v3/membership/create": return membershipCreate(d, body);
                case "/v3/membership/forgotPassword": return forgotPassword(body);
                case "/v3/membership/webviewUrl": return webviewUrl(d);
                case "/feedback/push/track": return track("push", body, d, null);
            }
            return json(404, o("error", "no route " + path));
        }
        String[] m;
        if ((m = match(path, "/api/v1.1/auth/([^/]+)")) != null) return session(m[0]);
        if ((m = match(path, "/oauth/([^/]+)/callback")) != null) return oauthCallback(m[0], url);
        if ((m = match(path, "/oauth/([^/]+)")) != null) return oauthPage(m[0], url);
        Stay s = stayOf(r);
        if (path.equals("/analytics/track")) {
            return track(url.queryParameter("event"), o("data", parse(url.queryParameter("data")),
                    "info", parse(url.queryParameter("info"))), s == null ? null : s.device, s);
        }
        if (path.equals("/") && s == null) s = stayByToken(url.queryParameter("session"));
        if (s == null) return json(401, o("error", "no session"));
        if (path.equals("/")) return html("<h1>" + site(s).get("name").getAsString() + "</h1><p>Welcome</p>").setHeader("Set-Cookie", "ZenlaTiaSession=" + webSession(s) + "; Path=/");
        if (path.equals("/api/v1.1/portal")) {
            String lang = url.queryParameter("_lang");
            if (lang != null && language(lang) == null) return json(400, o("error", "unknown language " + lang));
            if (lang != null) s.lang = lang;
            return portalInfos(s);
        }
        if (path.equals("/api/v1.1/welcome")) return home(s);
        if ((m = match(path, "/api/v1.1/weather/saveUnits/(\\d+)")) != null) {
            s.celsius = !m[0].equals("0");
            return weather(s);
        }
        if (match(path, "/api/v1.1/weather/(\\d+)") != null) return weather(s);
        if ((m = match(path, "/api/v1.1/free/(\\d+)/(\\d+)")) != null) return freePage(s, m[0], m[1]);
        if (path.equals("/api/v1.1/conversations")) return conversations(s, url);
        if (path.equals("/api/v1.1/conversation")) return conversation(s, intParam(url, "idconversation"));
        if (path.equals("/api/v1.1/conversation/add")) return addMessage(s, url);
        if (path.equals("/api/v1.1/orderable/add")) return addToCart(s, url);
        if (path.equals("/api/v1.1/orderable/clear")) return removeFromCart(s, url);
        if (path.equals("/api/v1.1/orderable/confirmation")) return confirmOrder(s, url);
        if ((m = match(path, "/api/v1.1/orderable/(cart|slots|clearAll)/(\\d+)")) != null) return cartCall(s, m[0], Integer.parseInt(m[1]));
        if ((m = match(path, "/api/v1.1/orderable/(\\d+)")) != null) return orderable(Integer.parseInt(m[0]));
        if ((m = match(path, "/api/v1.1/kiosk/(\\d+)/(\\d+)/token")) != null) return kioskToken(m[0], m[1]);
        if ((m = match(path, "/api/v1.1/kiosk/(\\d+)")) != null) return kioskList(Integer.parseInt(m[0]));
        if (path.equals("/api/v1.1/identification/editIdentificationInfos")) return identify(s, r.getHeader("X-ZenlaTia-Id"));
        if (path.equals("/social/people")) return people(s);
        if (path.equals("/social/changeSocialVisibility")) {
            s.visible = Boolean.parseBoolean(url.queryParameter("visible"));
            return json(200, o("visible", s.visible));
        }
        return json(404, o("error", "no route " + path));
    }

    // ---- devices ----

    private MockResponse register(JsonObject b) {
        if (str(b, "appid") == null || str(b, "rawKey") == null || str(b, "iv") == null)
            return json(400, o("error", "appid, iv and rawKey are required"));
        Device d = new Device();
        d.id = String.valueOf(nextDevice++);
        d.secret = hex(16);
        d.app = str(b, "app");
        d.iv = str(b, "iv");
        d.rawKey = str(b, "rawKey");
        devices.put(d.id, d);
        return json(200, o("id", d.id, "secret", d.secret));
    }

    private Device auth(JsonObject b) {
        JsonObject a = b.has("auth") && b.get("auth").isJsonObject() ? b.getAsJsonObject("auth") : null;
        Device d = a == null ? null : devices.get(str(a, "id"));
        return d != null && d.secret.equals(str(a, "secret")) ? d : null;
    }

    private JsonObject account(Device d) {
        for (JsonObject a : accounts) if (str(a, "membership_id").equals(d.membershipId)) return a;
        return null;
    }

    private MockResponse deviceUser(Device d) {
        JsonObject a = account(d);
        return json(200, o("id", d.id, "rawKey", d.rawKey, "iv", d.iv, "anonymous", a == null,
                "username", a == null ? null : name(a)));
    }

    private MockResponse deviceUpdate(Device d, JsonObject b) {
        if (b.has("c2dmid")) d.fcm = str(b, "c2dmid");
        if (b.has("facebook")) d.facebook = str(b, "facebook");
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(GSON.toJson("updated " + d.id));
    }

    /** Forgets the user of the device (account link, stays, places), not the device itself. */
    private MockResponse clearUser(Device d) {
        if (d.current != null) d.current.open = false;
        d.current = null;
        d.visited.clear();
        d.membershipId = null;
        d.onsite = null;
        return json(200, new JsonObject());
    }

    private MockResponse beacons(Device d, JsonObject b) {
        boolean newStay = false;
        for (JsonElement e : array(b, "out")) if (d.onsite != null && d.onsite.equals(siteOfBeacon(e.getAsString()))) d.onsite = null;
        for (JsonElement e : array(b, "in")) {
            Integer site = siteOfBeacon(e.getAsString());
            if (site == null) continue;
            d.onsite = site;
            if (d.current == null || d.current.siteId != site) {
                enter(d, site, null);
                newStay = true;
            }
        }
        tracked.add(o("type", "beacons", "device", d.id, "report", b.deepCopy(), "time", now()));
        return json(200, o("new_stay", newStay, "onsite", d.onsite));
    }

    private Integer siteOfBeacon(String beacon) {
        for (JsonObject s : sites.values()) for (JsonElement e : array(s, "beacons")) if (e.getAsString().equals(beacon)) return s.get("id").getAsInt();
        return null;
    }

    // ---- sites ----

    JsonObject site(Stay s) {
        return sites.get(s.siteId);
    }

    /** The site as the lists show it (the fields UserSiteParser reads). */
    private JsonObject publicSite(JsonObject s) {
        JsonObject p = new JsonObject();
        for (String k : new String[]{"id", "name", "address", "image", "key", "banner", "telephone", "theme", "api_url_booking", "api_url_web"})
            if (s.has(k)) p.add(k, s.get(k));
        p.addProperty("api_low_price", String.valueOf(Math.round(lowestRate(s, 1))));
        return p;
    }

    private JsonArray publicSites(Iterable<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject s : list) a.add(publicSite(s));
        return a;
    }

    private MockResponse welcome(Device d) {
        JsonObject f = seed.getAsJsonObject("features");
        List<JsonObject> visited = new ArrayList<>(), list = new ArrayList<>();
        for (Integer id : d.visited) visited.add(sites.get(id));
        for (JsonObject s : sites.values()) if (d.app == null || d.app.equals(str(s, "app"))) list.add(s);
        JsonObject login = o("key", f.get("key"), "password", f.get("password"), "lost_password_url", f.get("lost_password_url"),
                "search_geo", f.get("search_geo"), "search_text", f.get("search_text"), "search_tree", tree(),
                "visited", publicSites(visited), "visited+key", f.get("visited+key"), "list", publicSites(list), "bw", false);
        JsonObject a = account(d), current = d.current == null ? null : publicSite(site(d.current));
        if (current != null) current.addProperty("pass", str(site(d.current), "key")); // the key that opens the hotel on another device
        return json(200, o("login", login,
                "current", current,
                "onsite", d.onsite == null ? null : publicSite(sites.get(d.onsite)),
                "promotions", seed.get("promotions"),
                "user", o("anonymous", a == null, "name", a == null ? null : name(a), "avatar", a == null ? null : str(a, "avatar"))));
    }

    /** {"France": {"Lyon": "france-lyon"}, …} from each site's "tree" path; leaves are tree ids. */
    private JsonObject tree() {
        JsonObject root = new JsonObject();
        for (JsonObject s : sites.values()) {
            JsonArray path = array(s, "tree");
            JsonObject level = root;
            for (int i = 0; i < path.size() - 1; i++) {
                String k = path.get(i).getAsString();
                if (!level.has(k)) level.add(k, new JsonObject());
                level = level.getAsJsonObject(k);
            }
            level.addProperty(path.get(path.size() - 1).getAsString(), treeId(path));
        }
        return root;
    }

    private static String treeId(JsonArray path) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : path) b.append(b.length() > 0 ? "-" : "").append(e.getAsString().toLowerCase(Locale.ROOT));
        return b.toString();
    }

    private MockResponse searchText(JsonObject b) {
        String q = fold(str(b, "query"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : sites.values()) {
            String text = fold(str(s, "name") + " " + str(s, "address") + " " + str(s, "key") + " " + array(s, "tree"));
            boolean all = true;
            for (String w : q.split("\\s+")) all &= text.contains(w);
            if (all) found.add(s);
        }
        return json(200, o("results", publicSites(found)));
    }

    private MockResponse searchGeo(JsonObject b) {
        double lat = b.get("lat").getAsDouble(), lng = b.get("lng").getAsDouble();
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject s : sites.values()) if (km(lat, lng, s) <= seed.get("geoRadiusKm").getAsDouble()) near.add(s);
        near.sort((x, y) -> Double.compare(km(lat, lng, x), km(lat, lng, y)));
        return json(200, o("results", publicSites(near)));
    }

    private MockResponse searchTree(JsonObject b) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : sites.values()) if (treeId(array(s, "tree")).equals(str(b, "tree"))) found.add(s);
        return json(200, o("results", publicSites(found)));
    }

    // ---- stays ----

    private Stay openStay(Device d, int siteId, JsonObject identity) {
        Stay s = new Stay();
        s.token = hex(12);
        s.siteId = siteId;
        s.device = d;
        s.ends = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seed.get("staySeconds").getAsLong());
        if (identity != null) s.identity = identity.deepCopy();
        stays.add(s);
        JsonObject w = portal.getAsJsonObject("welcomeConversation");
        Conversation c = newConversation(siteId, s.guestId, str(w, "from"), str(w, "title"));
        for (JsonElement e : array(w, "messages")) addMessage(c, str(w, "from"), e.getAsJsonObject().deepCopy());
        return s;
    }

    /** The device's stay at the site: the open one kept, or a new one that closes the previous. */
    private Stay enter(Device d, int siteId, JsonObject identity) {
        if (d.current != null && d.current.siteId == siteId && d.current.open) {
            if (identity != null) for (Map.Entry<String, JsonElement> e : identity.entrySet()) d.current.identity.add(e.getKey(), e.getValue());
            return d.current;
        }
        if (d.current != null) leave(d);
        d.current = openStay(d, siteId, identity);
        return d.current;
    }

    private void leave(Device d) {
        d.current.open = false;
        d.visited.remove((Integer) d.current.siteId);
        d.visited.add(0, d.current.siteId);
        d.current = null;
    }

    private MockResponse siteLogin(Device d, JsonObject b) {
        String location = str(b, "location"), name = str(b, "name");
        JsonObject identity = b.has("identity") ? b.getAsJsonObject("identity") : null;
        Integer siteId = null;
        if (location == null) {
            if (d.current != null) siteId = d.current.siteId;
        } else {
            for (JsonObject s : sites.values()) if (location.equalsIgnoreCase(str(s, "key"))) siteId = s.get("id").getAsInt();
            for (JsonElement e : seed.getAsJsonArray("events")) {
                JsonObject ev = e.getAsJsonObject();
                if (location.equalsIgnoreCase(str(ev, "key"))) siteId = ev.get("site").getAsInt();
            }
            for (JsonElement e : seed.getAsJsonArray("bookings")) {
                JsonObject bk = e.getAsJsonObject();
                if (location.equalsIgnoreCase(str(bk, "idresa"))) {
                    siteId = bk.get("site").getAsInt();
                    if (identity == null) identity = o("lastname", bk.get("lastname"));
                    if (bk.has("roomnumber") && !identity.has("roomnumber")) identity.add("roomnumber", bk.get("roomnumber"));
                }
            }
            for (JsonElement e : seed.getAsJsonArray("guestLogins")) {
                JsonObject g = e.getAsJsonObject();
                if (location.equals(str(g, "password")) && str(g, "login").equalsIgnoreCase(name)) {
                    siteId = g.get("site").getAsInt();
                    if (identity == null) identity = g.getAsJsonObject("identity");
                }
            }
        }
        if (siteId == null) return json(403, o("error", "invalid key"));
        Stay s = enter(d, siteId, identity);
        JsonObject site = site(s);
        String[] box = {str(site.getAsJsonObject("map"), "SW"), str(site.getAsJsonObject("map"), "NE")};
        JsonObject oauth = new JsonObject();
        for (JsonElement e : array(site, "oauth")) {
            String p = e.getAsString();
            oauth.addProperty(p, "https://" + StubServers.PORTAL + "/oauth/" + p + "?session=" + s.token + "&callback_uri=https://" + StubServers.PORTAL + "/oauth/" + p + "/callback");
        }
        return json(200, o("id", String.valueOf(s.siteId), "name", site.get("name"), "address", site.get("address"),
                "currency", site.get("currency"), "timezone", o("name", site.get("timezone")), "image", site.get("image"),
                "coord", site.get("coord"), "beacons", array(site, "beacons").size() > 0, "maskLocation", false,
                "url", "https://" + StubServers.PORTAL + "/?session=" + s.token, "theme", site.get("portalTheme"), "start", true,
                "api", "https://" + StubServers.PORTAL + "/api/v1.1/auth/" + s.token,
                "map", o("boundaries", o("SW", box[0], "NE", box[1])), "oauth", oauth,
                "expires", Math.max(0, (s.ends - System.currentTimeMillis()) / 1000)));
    }

    private MockResponse closeStay(Device d) {
        if (d.current == null) return json(200, o("error", "no stay"));
        leave(d);
        return json(200, o("logout", true));
    }

    private MockResponse eventLogin(JsonObject b) {
        for (JsonElement e : seed.getAsJsonArray("events")) {
            JsonObject ev = e.getAsJsonObject();
            if (str(ev, "key").equalsIgnoreCase(str(b, "key")))
                return json(200, o("event", o("name", ev.get("name"), "site", ev.get("site")), "identity", ev.get("identity")));
        }
        return json(403, o("error", "invalid key"));
    }

    private MockResponse userLogin(JsonObject b) {
        JsonObject bk = booking(str(b.getAsJsonObject("booking"), "idresa"), str(b.getAsJsonObject("booking"), "lastname"));
        if (bk == null) return json(409, o("error", "booking not found"));
        return json(200, o("user_account", "https://" + StubServers.API + "/booking/" + str(bk, "idresa")));
    }

    private JsonObject booking(String idresa, String lastname) {
        for (JsonElement e : seed.getAsJsonArray("bookings")) {
            JsonObject bk = e.getAsJsonObject();
            if (str(bk, "idresa").equalsIgnoreCase(idresa) && str(bk, "lastname").equalsIgnoreCase(lastname)) return bk;
        }
        return null;
    }

    // ---- map ----

    private MockResponse mapData(Device d) {
        if (d.current == null) return json(404, o("error", "no stay"));
        return json(200, site(d.current).getAsJsonObject("map").get("categories"));
    }

    private MockResponse mapPaths(Device d) {
        if (d.current == null) return json(404, o("error", "no stay"));
        JsonObject out = new JsonObject();
        for (JsonElement e : array(site(d.current).getAsJsonObject("map"), "paths")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            Matcher m = Pattern.compile("\\(([-\\d.]+),([-\\d.]+)\\)").matcher(str(p, "points"));
            double length = 0, lat = Double.NaN, lng = 0;
            while (m.find()) {
                double a = Double.parseDouble(m.group(1)), b = Double.parseDouble(m.group(2));
                if (!Double.isNaN(lat)) length += km(lat, lng, a, b);
                lat = a;
                lng = b;
            }
            p.addProperty("distance", String.format(Locale.US, "%.1f km", length));
            out.add(str(p, "id"), p);
        }
        return json(200, out);
    }

    private MockResponse geoReverse(JsonObject b) {
        double lat = b.get("latitude").getAsDouble(), lng = b.get("longitude").getAsDouble();
        String best = "";
        double bestKm = seed.get("geoRadiusKm").getAsDouble();
        for (JsonElement e : seed.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double k = km(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            if (k < bestKm) {
                bestKm = k;
                best = str(p, "description");
            }
        }
        return json(200, o("reverse", best, "latitude", lat, "longitude", lng));
    }

    // ---- booking ----

    private double lowestRate(JsonObject s, int guests) {
        double low = Double.NaN;
        for (JsonElement e : array(s, "rates")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("capacity").getAsInt() >= guests && !(r.get("price").getAsDouble() >= low)) low = r.get("price").getAsDouble();
        }
        return low;
    }

    private MockResponse available(JsonObject b) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date start, end;
        try {
            start = f.parse(str(b, "start_date"));
            end = f.parse(str(b, "end_date"));
        } catch (Exception e) {
            return json(400, o("error", "start_date and end_date are yyyy-MM-dd"));
        }
        if (!end.after(start)) return json(400, o("error", "end_date must follow start_date"));
        int guests = b.get("adults").getAsInt() + array(b, "children").size();
        JsonObject coupons = seed.getAsJsonObject("coupons");
        String coupon = str(b, "coupon") == null ? "" : str(b, "coupon").toUpperCase(Locale.ROOT);
        double discount = coupons.has(coupon) ? coupons.get(coupon).getAsDouble() / 100 : 0;
        double lat = b.get("latitude").getAsDouble(), lng = b.get("longitude").getAsDouble();
        JsonArray list = new JsonArray();
        Set<String> amenities = new java.util.TreeSet<>(), districts = new java.util.TreeSet<>(), categories = new java.util.TreeSet<>();
        double low = Double.MAX_VALUE, high = 0;
        String symbol = null;
        for (JsonObject s : sites.values()) {
            double rate = lowestRate(s, guests), distance = km(lat, lng, s);
            if (Double.isNaN(rate) || distance > seed.get("bookingRadiusKm").getAsDouble() || closed(s, start, end, f)) continue;
            double price = Math.round(rate * (1 - discount) * 100) / 100.0;
            low = Math.min(low, price);
            high = Math.max(high, price);
            symbol = str(s, "currency");
            for (JsonElement e : array(s, "amenities")) amenities.add(e.getAsString());
            for (JsonElement e : array(s, "districts")) districts.add(e.getAsString());
            for (JsonElement e : array(s, "categories")) categories.add(e.getAsString());
            list.add(o("id_zenlatia", s.get("id"), "name_formatted", s.get("name"), "address", s.get("address"), "image", s.get("image"),
                    "tripadvisor_average", s.get("rating"), "tripadvisor_count", s.get("ratingCount"),
                    "distance", Math.round(distance * 10) / 10.0, "low_price", price, "currency_symbol", s.get("currency"),
                    "resa_url", str(s, "api_url_booking") + "?from=" + str(b, "start_date") + "&to=" + str(b, "end_date") + "&guests=" + guests,
                    "amenities", s.get("amenities"), "districts", s.get("districts"), "categories", s.get("categories")));
        }
        if (list.size() == 0) return json(200, o("availabilities", list));
        return json(200, o("availabilities", list, "low_price", low, "high_price", high, "currency_symbol", symbol,
                "amenities", amenities, "districts", districts, "categories", categories));
    }

    private static boolean closed(JsonObject s, Date start, Date end, SimpleDateFormat f) {
        Calendar c = Calendar.getInstance();
        for (c.setTime(start); c.getTime().before(end); c.add(Calendar.DATE, 1))
            for (JsonElement e : array(s, "closed")) // a date, or a day of the week closed every week
                if (e.getAsString().equals(f.format(c.getTime())) || e.getAsString().equals(new SimpleDateFormat("EEEE", Locale.US).format(c.getTime()))) return true;
        return false;
    }

    // ---- membership ----

    private static String name(JsonObject a) {
        return str(a, "firstname") + " " + str(a, "lastname");
    }

    private String accountUrl(JsonObject a) {
        return "https://" + StubServers.API + "/membership/account/" + str(a, "membership_id");
    }

    private MockResponse linked(Device d, JsonObject a) {
        d.membershipId = str(a, "membership_id");
        return json(200, o("status", "Success", "user", o("id", d.id, "username", name(a), "avatar", a.get("avatar")),
                "membership_id", a.get("membership_id"), "membership_url", accountUrl(a)));
    }

    private MockResponse membershipLogin(Device d, JsonObject b) {
        for (JsonObject a : accounts)
            if ((str(a, "email").equalsIgnoreCase(str(b, "login")) || str(a, "membership_id").equals(str(b, "login")))
                    && str(a, "password").equals(str(b, "password"))) return linked(d, a);
        return json(403, o("error", "wrong login or password"));
    }

    private MockResponse membershipCreate(Device d, JsonObject b) {
        for (String k : new String[]{"firstname", "lastname", "email", "password"})
            if (str(b, k) == null || str(b, k).trim().isEmpty()) return json(400, o("status", "Error", "message", k + " is required"));
        if (!str(b, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return json(400, o("status", "Error", "message", "email is not valid"));
        String birthdate = str(b, "birthdate");
        if (birthdate != null && !birthdate.matches("(\\d{4}-\\d{2}-\\d{2})?")) return json(400, o("status", "Error", "message", "birthdate is not valid"));
        for (JsonObject a : accounts)
            if (str(a, "email").equalsIgnoreCase(str(b, "email"))) return json(400, o("status", "Error", "message", "an account exists for this email"));
        JsonObject a = b.deepCopy();
        a.remove("auth");
        a.addProperty("membership_id", String.valueOf(70000001 + accounts.size()));
        a.addProperty("avatar", "https://" + StubServers.STATIC + "/img/avatar-" + accounts.size() + ".png");
        accounts.add(a);
        return linked(d, a);
    }

    private MockResponse forgotPassword(JsonObject b) {
        for (JsonObject a : accounts)
            if (str(a, "membership_id").equals(str(b, "membership_id")) || str(a, "email").equalsIgnoreCase(str(b, "membership_id"))) {
                tracked.add(o("type", "password-reset", "membership_id", a.get("membership_id"), "email", a.get("email"), "time", now()));
                return json(200, o("status", true));
            }
        return json(400, o("status", false, "message", "unknown member"));
    }

    private MockResponse webviewUrl(Device d) {
        JsonObject a = account(d);
        if (a == null) return json(403, o("error", "no membership"));
        return json(200, o("membership_url", accountUrl(a), "membership_id", a.get("membership_id")));
    }

    private MockResponse accountPage(String id) {
        for (JsonObject a : accounts)
            if (str(a, "membership_id").equals(id)) return html("<h1>" + name(a) + "</h1><p>Member " + id + "</p><p>" + str(a, "email") + "</p>");
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse bookingPage(String idresa) {
        for (JsonElement e : seed.getAsJsonArray("bookings")) {
            JsonObject bk = e.getAsJsonObject();
            if (str(bk, "idresa").equalsIgnoreCase(idresa))
                return html("<h1>" + str(bk, "idresa") + "</h1><p>" + str(bk, "lastname") + ", " + str(sites.get(bk.get("site").getAsInt()), "name")
                        + ", " + str(bk, "start") + " - " + str(bk, "end") + "</p>");
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse bookPage(int siteId, HttpUrl url) {
        JsonObject s = sites.get(siteId);
        if (s == null) return new MockResponse().setResponseCode(404);
        StringBuilder h = new StringBuilder("<h1>" + str(s, "name") + "</h1><ul>");
        for (JsonElement e : array(s, "rates"))
            h.append("<li>").append(e.getAsJsonObject().get("capacity")).append(" guests: ").append(e.getAsJsonObject().get("price")).append(str(s, "currency")).append("</li>");
        return html(h.append("</ul><p>").append(url.query() == null ? "" : url.query()).append("</p>").toString());
    }

    // ---- portal ----

    private Stay stayOf(StubServers.HttpCall r) {
        String id = r.getHeader(SESSION);
        for (Stay s : stays) if (s.open && s.session != null && s.session.equals(id) && System.currentTimeMillis() < s.ends) return s;
        return null;
    }

    private Stay stayByToken(String token) {
        for (Stay s : stays) if (s.open && s.token.equals(token)) return s;
        return null;
    }

    private MockResponse session(String token) {
        Stay s = stayByToken(token);
        if (s == null) return json(403, o("error", "unknown or closed stay"));
        s.session = hex(16);
        return json(200, o("session", s.session));
    }

    private static String loc(JsonObject o, String field, String lang) {
        return o.has(field + "_" + lang) ? str(o, field + "_" + lang) : str(o, field);
    }

    private MockResponse portalInfos(Stay s) {
        JsonObject site = site(s);
        JsonArray modules = new JsonArray();
        for (JsonElement e : array(portal, "modules")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("title", loc(m, "title", s.lang));
            if (str(m, "name").equals("map"))
                m.addProperty("link", "/module/map/(" + str(site, "coord") + "):" + str(site, "name").replace(' ', '+') + ":" + str(site, "address").replace(' ', '+'));
            modules.add(m);
        }
        return json(200, o("modules", modules, "tabOpacity", portal.get("tabOpacity"), "_session", o("user", o("lang", s.lang, "firstname", str(s.identity, "firstname"), "lastname", str(s.identity, "lastname"), "email", str(s.identity, "email"), "phone", str(s.identity, "phone")),
                "visit", o("id", s.siteId, "roomnumber", str(s.identity, "roomnumber"))),
                "search", true, "social", o("facebook", o("userIsVisible", s.visible)), "rewardsLink", portal.get("rewardsLink"),
                "canWriteMessage", true, "devices", portal.get("devices"), "backgroundUrl", site.get("image"),
                "blurredBackgroundUrl", site.get("banner"), "logoutAllowed", true, "logoutInMenu", true,
                "idMethods", portal.get("idMethods"))).setHeader("X-ZenlaTia-Release", str(portal, "release")).setHeader("X-ZenlaTia-TTL", "0");
    }

    private MockResponse home(Stay s) {
        JsonObject lang = language(s.lang);
        JsonArray promotions = new JsonArray();
        for (JsonElement e : array(portal, "promotions")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("title", loc(p, "title", s.lang));
            p.addProperty("description", loc(p, "description", s.lang));
            promotions.add(p);
        }
        return json(200, o("date", now(), "promotions", promotions, "lang", lang, "languages", portal.get("languages"),
                "weatherAPI", "/api/v1.1/weather/" + s.siteId)).setHeader("X-ZenlaTia-TTL", "0");
    }

    private JsonObject language(String code) {
        for (JsonElement e : array(portal, "languages")) if (str(e.getAsJsonObject(), "code").equals(code)) return e.getAsJsonObject();
        return null;
    }

    private MockResponse weather(Stay s) {
        JsonObject w = site(s).getAsJsonObject("weather");
        double c = w.get("tempC").getAsDouble();
        return json(200, o("current", o("tempC", String.valueOf(Math.round(s.celsius ? c : c * 9 / 5 + 32)),
                "tunit", s.celsius ? "C" : "F", "icon", w.get("icon")))).setHeader("X-ZenlaTia-TTL", "0");
    }

    private MockResponse freePage(Stay s, String linkId, String pageId) {
        JsonObject pages = portal.getAsJsonObject("pages").getAsJsonObject(linkId);
        if (pages == null || !pages.has(pageId)) return json(404, o("error", "no page"));
        JsonObject p = pages.getAsJsonObject(pageId).deepCopy();
        JsonArray images = new JsonArray(), api = new JsonArray();
        Matcher m = Pattern.compile("src=['\"]([^'\"]+)['\"]").matcher(str(p, "html"));
        while (m.find()) images.add(m.group(1));
        if (pageId.equals("0"))
            for (String k : pages.keySet()) if (!k.equals("0")) api.add("https://" + StubServers.PORTAL + "/api/v1.1/free/" + linkId + "/" + k);
        p.addProperty("id", linkId + "-" + pageId);
        p.addProperty("title", loc(p, "title", s.lang));
        p.add("offline", o("images", images, "api", api));
        if (!p.has("galleries")) p.add("galleries", new JsonArray());
        if (!p.has("list_view")) p.addProperty("list_view", false);
        return json(200, p);
    }

    // ---- conversations ----

    private String nameOf(String who) {
        for (JsonElement e : array(portal, "devices")) if (str(e.getAsJsonObject(), "id").equals(who)) return str(e.getAsJsonObject(), "name");
        for (Stay s : stays) {
            if (!s.guestId.equals(who)) continue;
            String n = (str(s.identity, "firstname") == null ? "" : str(s.identity, "firstname")) + " " + (str(s.identity, "lastname") == null ? "" : str(s.identity, "lastname"));
            return n.trim().isEmpty() ? "Guest" : n.trim();
        }
        return who;
    }

    private String avatarOf(String who) {
        return "https://" + StubServers.STATIC + "/img/avatar-" + Math.abs(who.hashCode() % 1000) + ".png";
    }

    private Conversation newConversation(int siteId, String guest, String peer, String title) {
        Conversation c = new Conversation();
        c.id = nextConversation++;
        c.siteId = siteId;
        c.guest = guest;
        c.peer = peer;
        c.title = title;
        conversations.add(c);
        return c;
    }

    private void addMessage(Conversation c, String from, JsonObject m) {
        long ts = System.currentTimeMillis() / 1000;
        m.addProperty("id", String.valueOf(nextMessage++));
        m.addProperty("from", nameOf(from));
        m.addProperty("fromId", from);
        m.addProperty("avatar", avatarOf(from));
        m.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ts * 1000)));
        m.addProperty("ts", ts);
        m.addProperty("issurvey", m.has("survey") ? 1 : 0);
        if (!m.has("surveyanswered")) m.addProperty("surveyanswered", "null");
        c.messages.add(m);
        c.readBy.clear();
        c.readBy.add(from);
    }

    private List<Conversation> conversationsOf(Stay s) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : conversations) if (c.siteId == s.siteId && (c.guest.equals(s.guestId) || c.peer.equals(s.guestId))) list.add(0, c);
        return list;
    }

    private JsonObject summary(Conversation c, Stay s) {
        JsonObject last = c.messages.get(c.messages.size() - 1);
        String other = c.guest.equals(s.guestId) ? c.peer : c.guest;
        return o("id", String.valueOf(c.id), "title", c.title, "date", last.get("date"), "read", c.readBy.contains(s.guestId),
                "avatar", avatarOf(other), "closed", c.closed, "id_client_active", true, "ts", last.get("ts"));
    }

    private MockResponse conversations(Stay s, HttpUrl url) {
        boolean unreadOnly = "1".equals(url.queryParameter("unread"));
        int offset = intParam(url, "offset"), limit = url.queryParameter("limit") == null ? Integer.MAX_VALUE : intParam(url, "limit");
        List<Conversation> all = conversationsOf(s);
        JsonArray out = new JsonArray();
        int unread = 0, i = 0;
        for (Conversation c : all) {
            boolean read = c.readBy.contains(s.guestId);
            if (!read) unread++;
            if ((unreadOnly && read) || i++ < offset || out.size() >= limit) continue;
            out.add(summary(c, s));
        }
        return json(200, o("conversations", out, "total_user", all.size(), "unread_user", unread));
    }

    private Conversation conversationOf(Stay s, int id) {
        for (Conversation c : conversationsOf(s)) if (c.id == id) return c;
        return null;
    }

    private MockResponse conversation(Stay s, int id) {
        Conversation c = conversationOf(s, id);
        if (c == null) return json(404, o("error", "no conversation"));
        c.readBy.add(s.guestId);
        JsonArray messages = new JsonArray();
        for (JsonObject m : c.messages) messages.add(m);
        return json(200, o("conversation", summary(c, s), "messages", messages));
    }

    private MockResponse addMessage(Stay s, HttpUrl url) {
        String body = url.queryParameter("body");
        if (body == null || body.trim().isEmpty()) return json(400, o("error", "empty message"));
        Conversation c;
        if (url.queryParameter("idconversation") != null) {
            c = conversationOf(s, intParam(url, "idconversation"));
            if (c == null || c.closed) return json(404, o("error", "no open conversation"));
            if (url.queryParameter("id_msg") != null) {
                for (JsonObject m : c.messages)
                    if (str(m, "id").equals(url.queryParameter("id_msg"))) m.addProperty("surveyanswered", url.queryParameter("survey_answer"));
            }
        } else {
            String to = url.queryParameter("to");
            if (!nameKnown(to, s)) return json(404, o("error", "unknown recipient"));
            c = newConversation(s.siteId, s.guestId, to, body.length() > 40 ? body.substring(0, 40) + "…" : body);
        }
        addMessage(c, s.guestId, o("body", body));
        return json(200, o("conversation", o("id", c.id, "title", c.title)));
    }

    private boolean nameKnown(String to, Stay s) {
        for (JsonElement e : array(portal, "devices")) if (str(e.getAsJsonObject(), "id").equals(to)) return true;
        for (Stay o : stays) if (o.open && o.siteId == s.siteId && o.guestId.equals(to)) return true;
        return false;
    }

    private MockResponse people(Stay s) {
        JsonArray connections = new JsonArray(), others = new JsonArray();
        for (Stay o : stays) {
            if (!o.open || !o.visible || o.siteId != s.siteId || o == s) continue;
            Conversation last = null;
            for (Conversation c : conversationsOf(s)) if (last == null && (c.guest.equals(o.guestId) || c.peer.equals(o.guestId))) last = c;
            JsonObject p = o("id", o.guestId, "name", nameOf(o.guestId), "avatar", avatarOf(o.guestId),
                    "lastconv", last == null ? null : o("id", last.id, "title", last.title));
            (last == null ? others : connections).add(p);
        }
        return json(200, o("connections", connections, "others", others));
    }

    private MockResponse identify(Stay s, String header) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : (header == null ? "" : header).split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && eq < part.length() - 1) fields.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        String method = fields.remove("idmethod");
        if (method == null || !str(portal, "idMethods").contains(method))
            return json(200, o("identity", s.identity)).setHeader("X-ZenlaTia-AuthLastResult", "false;unknown identification method");
        if (method.equals("facebook") && fields.remove("authtoken") != null) fields.put("firstname", "Facebook guest");
        for (Map.Entry<String, String> e : fields.entrySet()) s.identity.addProperty(e.getKey(), e.getValue());
        String missing = missingIdentity(s);
        return json(200, o("identity", s.identity)).setHeader("X-ZenlaTia-AuthLastResult", missing.isEmpty() ? "true" : "false;missing " + missing);
    }

    private String missingIdentity(Stay s) {
        StringBuilder missing = new StringBuilder();
        for (JsonElement e : array(portal, "orderIdentity"))
            if (str(s.identity, e.getAsString()) == null || str(s.identity, e.getAsString()).isEmpty())
                missing.append(missing.length() > 0 ? "," : "").append(e.getAsString());
        return missing.toString();
    }

    // ---- orders ----

    private JsonObject orderableOf(int linkId) {
        return portal.getAsJsonObject("orderables").getAsJsonObject(String.valueOf(linkId));
    }

    private MockResponse orderable(int linkId) {
        JsonObject ord = orderableOf(linkId);
        if (ord == null) return json(404, o("error", "no orderable"));
        JsonObject out = ord.deepCopy();
        String base = "/api/v1.1/orderable/";
        out.addProperty("slotsAPI", base + "slots/" + linkId);
        out.addProperty("addToCartUrl", base + "add");
        out.addProperty("clearCartUrl", base + "clearAll/" + linkId);
        out.addProperty("getCartUrl", base + "cart/" + linkId);
        out.addProperty("confirmUrl", base + "confirmation");
        JsonArray images = new JsonArray();
        for (Map.Entry<String, JsonElement> list : ord.getAsJsonObject("elements").entrySet())
            for (JsonElement e : list.getValue().getAsJsonArray()) if (str(e.getAsJsonObject(), "icon") != null) images.add(str(e.getAsJsonObject(), "icon"));
        out.add("offline", o("images", images));
        return json(200, out);
    }

    private JsonObject element(JsonObject ord, String id) {
        for (Map.Entry<String, JsonElement> e : ord.getAsJsonObject("elements").entrySet())
            if (!e.getKey().startsWith("sub:"))
                for (JsonElement item : e.getValue().getAsJsonArray()) if (str(item.getAsJsonObject(), "id").equals(id)) return item.getAsJsonObject();
        return null;
    }

    private MockResponse cartState(Stay s, int linkId, String key, Object changed) {
        double total = 0;
        int count = 0;
        JsonArray items = new JsonArray();
        for (JsonObject l : s.carts.computeIfAbsent(linkId, k -> new ArrayList<>())) {
            total += l.get("price").getAsDouble();
            count += l.get("quantity").getAsInt();
            items.add(l);
        }
        return json(200, o("items", items, "total", String.format(Locale.US, "%.2f", total), "totalItems", count, key, changed)).setHeader("X-ZenlaTia-TTL", "0");
    }

    private MockResponse addToCart(Stay s, HttpUrl url) {
        int linkId = intParam(url, "linkid"), quantity = intParam(url, "quantity");
        JsonObject ord = orderableOf(linkId);
        JsonObject el = ord == null ? null : element(ord, url.queryParameter("id"));
        if (el == null || quantity <= 0 || ord.getAsJsonObject("elements").has(str(el, "id"))) return json(400, o("error", "not an orderable item"));
        String sub = url.queryParameter("sub") == null ? "" : url.queryParameter("sub");
        StringBuilder extras = new StringBuilder();
        double unit = Double.parseDouble(str(el, "price"));
        if (!sub.isEmpty()) {
            JsonObject chosen = new JsonParser().parse(sub).getAsJsonObject();
            for (JsonElement g : array(ord.getAsJsonObject("elements"), "sub:" + str(el, "id"))) {
                JsonObject group = g.getAsJsonObject();
                String picks = str(chosen, str(group, "id"));
                if (picks == null || picks.isEmpty()) continue;
                for (String v : picks.split("\\+")) {
                    JsonObject value = group.getAsJsonObject("values").getAsJsonObject(v);
                    if (value == null) return json(400, o("error", "unknown choice " + v));
                    extras.append(extras.length() > 0 ? ", " : "").append(str(value, "name"));
                    unit += value.get("extra").getAsDouble();
                }
            }
        }
        List<JsonObject> cart = s.carts.computeIfAbsent(linkId, k -> new ArrayList<>());
        JsonObject line = null;
        for (JsonObject l : cart) if (str(l, "itemId").equals(str(el, "id")) && str(l, "sub").equals(sub)) line = l;
        // one more from the cart names the item only: the item's line (with its choices) grows
        if (line == null && sub.isEmpty()) for (JsonObject l : cart) if (line == null && str(l, "itemId").equals(str(el, "id"))) line = l;
        if (line == null) {
            line = o("id", "L" + nextLine++, "itemId", str(el, "id"), "name", el.get("name"), "extras", extras.toString(),
                    "sub", sub, "unit", unit, "quantity", 0, "deletable", true);
            cart.add(line);
        }
        setQuantity(line, line.get("quantity").getAsInt() + quantity);
        JsonArray changed = new JsonArray();
        changed.add(line);
        return cartState(s, linkId, "newItems", changed);
    }

    private static void setQuantity(JsonObject line, int q) {
        line.addProperty("quantity", q);
        line.addProperty("price", String.format(Locale.US, "%.2f", q * line.get("unit").getAsDouble()));
    }

    /** One less of a cart line (the line goes at zero). */
    private MockResponse removeFromCart(Stay s, HttpUrl url) {
        int linkId = intParam(url, "linkid");
        List<JsonObject> cart = s.carts.computeIfAbsent(linkId, k -> new ArrayList<>());
        for (JsonObject l : cart) {
            if (!str(l, "id").equals(url.queryParameter("id"))) continue;
            setQuantity(l, l.get("quantity").getAsInt() - 1);
            if (l.get("quantity").getAsInt() <= 0) {
                cart.remove(l);
                return cartState(s, linkId, "removed", l.get("id"));
            }
            return cartState(s, linkId, "item", l);
        }
        return json(404, o("error", "no such cart line"));
    }

    private MockResponse cartCall(Stay s, String what, int linkId) {
        if (what.equals("clearAll")) s.carts.remove(linkId);
        if (!what.equals("slots")) return cartState(s, linkId, "cleared", what.equals("clearAll"));
        JsonObject ord = orderableOf(linkId);
        if (ord == null) return json(404, o("error", "no orderable"));
        JsonObject checkout = ord.getAsJsonObject("checkout"), out = new JsonObject();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US), day = new SimpleDateFormat("EEE d MMM", Locale.US);
        String nowTime = new SimpleDateFormat("HH:mm", Locale.US).format(c.getTime());
        if (checkout.get("deliveryTimeSelector").getAsBoolean()) {
            JsonArray days = new JsonArray();
            for (int i = 0; i < 3; i++, c.add(Calendar.DATE, 1)) {
                JsonArray slots = new JsonArray();
                for (JsonElement e : array(ord, "slots")) if (i > 0 || e.getAsString().compareTo(nowTime) > 0) slots.add(e);
                if (slots.size() > 0) days.add(o("name", day.format(c.getTime()), "iso", iso.format(c.getTime()), "slots", slots));
            }
            out.add("deliveryTimeSelector", days);
        }
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 30);
        if (checkout.get("deliveryTimeInput").getAsBoolean())
            out.add("deliveryTimeInput", o("hour", String.format("%02d", soon.get(Calendar.HOUR_OF_DAY)), "minute", String.format("%02d", soon.get(Calendar.MINUTE))));
        if (checkout.get("deliveryPlace").getAsBoolean()) out.add("deliveryPlaces", ord.get("deliveryPlaces"));
        if (checkout.get("additionalInstructions").getAsBoolean()) out.addProperty("additionalInstructions", true);
        return json(200, out).setHeader("X-ZenlaTia-TTL", "0");
    }

    private MockResponse confirmOrder(Stay s, HttpUrl url) {
        int linkId = intParam(url, "linkid");
        JsonObject ord = orderableOf(linkId);
        List<JsonObject> cart = s.carts.get(linkId);
        if (ord == null || cart == null || cart.isEmpty()) return json(400, o("error", "the cart is empty"));
        String missing = missingIdentity(s);
        if (!missing.isEmpty()) return json(200, new JsonObject()).setHeader("X-ZenlaTia-Auth", missing);
        JsonObject checkout = ord.getAsJsonObject("checkout");
        if (checkout.get("deliveryTimeSelector").getAsBoolean() && (url.queryParameter("halfday1") == null || url.queryParameter("halfday2") == null))
            return json(400, o("error", "choose a delivery day and time"));
        StringBuilder text = new StringBuilder("Order #" + (orders.size() + 1) + ": ");
        double total = 0;
        for (JsonObject l : cart) {
            text.append(l.get("quantity").getAsInt()).append(" x ").append(str(l, "name"))
                    .append(str(l, "extras").isEmpty() ? "" : " (" + str(l, "extras") + ")").append("; ");
            total += l.get("price").getAsDouble();
        }
        text.append(String.format(Locale.US, "total %.2f%s", total, str(site(s), "currency")));
        for (String k : new String[]{"halfday1", "halfday2", "deliveryplace", "deliveryhour", "additional"})
            if (url.queryParameter(k) != null) text.append("; ").append(k).append(": ").append(url.queryParameter(k));
        Conversation c = newConversation(s.siteId, s.guestId, str(ord, "recipient"), str(ord, "name") + " #" + (orders.size() + 1));
        addMessage(c, s.guestId, o("body", text.toString()));
        JsonArray lines = new JsonArray();
        for (JsonObject l : cart) lines.add(l);
        orders.add(o("id", orders.size() + 1, "site", s.siteId, "guest", s.guestId, "linkid", linkId, "lines", lines, "total", total, "conv", c.id, "text", text.toString()));
        s.carts.remove(linkId);
        return json(200, o("conv", String.valueOf(c.id), "order", orders.size()));
    }

    /** What the stand-in holds of devices and tracked events, read by the tests (GET /stand-in/state). */
    private MockResponse state() {
        JsonObject ds = new JsonObject();
        for (Device d : devices.values())
            ds.add(d.id, o("fcm", d.fcm, "facebook", d.facebook, "onsite", d.onsite, "current", d.current == null ? null : d.current.siteId, "visited", d.visited));
        JsonArray t = new JsonArray();
        for (JsonObject e : tracked) t.add(e);
        return json(200, o("devices", ds, "tracked", t));
    }

    // ---- tracking, OAuth, files ----

    private MockResponse track(String event, JsonObject data, Device d, Stay s) {
        if (event == null) return json(400, o("error", "event is required"));
        JsonObject t = data.deepCopy();
        t.remove("auth");
        t.addProperty("type", event);
        t.addProperty("time", now());
        if (d != null) t.addProperty("device", d.id);
        if (s != null) t.addProperty("site", s.siteId);
        tracked.add(t);
        return json(200, new JsonObject());
    }

    private MockResponse oauthPage(String provider, HttpUrl url) {
        Stay s = stayByToken(url.queryParameter("session"));
        if (s == null) return new MockResponse().setResponseCode(403);
        return html("<h1>Sign in with " + provider + "</h1><a href='" + url.queryParameter("callback_uri") + "?session=" + s.token + "&code=" + hex(8) + "'>Allow</a>");
    }

    private MockResponse oauthCallback(String provider, HttpUrl url) {
        Stay s = stayByToken(url.queryParameter("session"));
        if (s == null || url.queryParameter("code") == null) return new MockResponse().setResponseCode(403);
        s.identity.addProperty("oauth", provider);
        String token = hex(16);
        tracked.add(o("type", "oauth", "provider", provider, "site", s.siteId, "token", token, "time", now()));
        return html("<p>Signed in</p>").setHeader("X-ZenlaTia-OAuth", token);
    }

    /** The web portal's session of the stay (its cookie), the one the portal API takes in its session header. */
    private String webSession(Stay s) {
        if (s.session == null) s.session = hex(16);
        return s.session;
    }

    /** The kiosk module's list: the seed's kiosk documents by category, each with its id and cover. */
    private MockResponse kioskList(int linkId) {
        JsonObject titles = new JsonObject();
        for (JsonElement e : array(seed, "kiosk")) {
            JsonObject k = e.getAsJsonObject();
            if (!titles.has(str(k, "category"))) titles.add(str(k, "category"), new JsonArray());
            titles.getAsJsonArray(str(k, "category")).add(o("id", k.get("id").getAsInt(), "title", str(k, "title"), "cover", str(k, "cover")));
        }
        return json(200, o("linkid", linkId, "titles", titles));
    }

    /** One kiosk document of the module: its cover and the address of its PDF. */
    private MockResponse kioskToken(String linkId, String id) {
        for (JsonElement e : array(seed, "kiosk")) {
            JsonObject k = e.getAsJsonObject();
            if (str(k, "id").equals(id))
                return json(200, o("linkid", Integer.parseInt(linkId), "id", k.get("id").getAsInt(), "title", str(k, "title"), "cover", str(k, "cover"),
                        "url", "https://" + StubServers.API + "/v3/kiosk/download/" + id));
        }
        return json(404, o("error", "no kiosk document " + id));
    }

    /** A kiosk document of the seed as a PDF: one page per text of its "pages". */
    private MockResponse kioskPdf(String id) {
        for (JsonElement e : array(seed, "kiosk")) {
            JsonObject k = e.getAsJsonObject();
            if (!str(k, "id").equals(id)) continue;
            List<String> objects = new ArrayList<>();
            JsonArray pages = array(k, "pages");
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pages.size(); i++) kids.append(3 + 2 * i).append(" 0 R ");
            objects.add("<< /Type /Catalog /Pages 2 0 R /Info << /Title (" + str(k, "title") + ") >> >>");
            objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
            for (int i = 0; i < pages.size(); i++) {
                String text = "BT /F1 18 Tf 72 720 Td (" + pages.get(i).getAsString().replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
                objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents " + (4 + 2 * i)
                        + " 0 R /Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >>");
                objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
            }
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            List<Integer> offsets = new ArrayList<>();
            for (int i = 0; i < objects.size(); i++) {
                offsets.add(pdf.length());
                pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
            }
            int xref = pdf.length();
            pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
            for (int o : offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", o));
            pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            return new MockResponse().setHeader("Content-Type", "application/pdf").setBody(pdf.toString());
        }
        return json(404, o("error", "no kiosk document " + id));
    }

    private MockResponse staticFile(String path) {
        if (path.endsWith(".css")) return new MockResponse().setHeader("Content-Type", "text/css").setBody("body{font-family:sans-serif}");
        if (path.matches(".*\\.(png|jpe?g)$")) return TileStub.png(path.hashCode(), 320, 200);
        for (JsonObject s : sites.values()) {
            if (path.equals("/sites/" + s.get("id") + ".html"))
                return html("<h1>" + str(s, "name") + "</h1><p>" + str(s, "address") + "</p><p>" + str(s, "telephone") + "</p>");
            for (Map.Entry<String, JsonElement> c : s.getAsJsonObject("map").getAsJsonObject("categories").entrySet())
                for (JsonElement e : c.getValue().getAsJsonArray())
                    if (str(e.getAsJsonObject(), "link").endsWith(path))
                        return html("<h1>" + str(e.getAsJsonObject(), "title") + "</h1><p>" + c.getKey() + ", " + str(e.getAsJsonObject(), "location") + "</p>");
        }
        return new MockResponse().setResponseCode(404);
    }

    // ---- helpers ----

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) j.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return j;
    }

    static String str(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonArray array(JsonObject j, String k) {
        return j != null && j.has(k) && j.get(k).isJsonArray() ? j.getAsJsonArray(k) : new JsonArray();
    }

    static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
    }

    static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body>" + body + "</body></html>");
    }

    private static JsonObject jsonBody(StubServers.HttpCall r) {
        JsonElement e = parse(r.getBody().readUtf8());
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonElement parse(String s) {
        try {
            JsonElement e = s == null || s.isEmpty() ? null : new JsonParser().parse(s);
            return e == null ? new JsonObject() : e;
        } catch (RuntimeException ex) {
            return new JsonObject();
        }
    }

    private static String[] match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount()];
        for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
        return g;
    }

    private static int intParam(HttpUrl url, String name) {
        String v = url.queryParameter(name);
        try {
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
    }

    static String fold(String s) {
        return java.text.Normalizer.normalize(s == null ? "" : s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static double km(double lat, double lng, JsonObject site) {
        String[] c = str(site, "coord").split(",");
        return km(lat, lng, Double.parseDouble(c[0]), Double.parseDouble(c[1]));
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
