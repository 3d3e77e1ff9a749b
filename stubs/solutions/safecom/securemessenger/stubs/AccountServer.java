/*
 * STAND-IN for the account service at AppConfiguration.STHITHIAPI, the product's sign-in and
 * billing service, which is not rebuilt. A plain HTTP server on the JDK's com.sun.net.httpserver,
 * on a free loopback port, that keeps users, devices, messenger ids and subscriptions in memory and
 * answers the calls of sthithi.connection.AccountHandler, SubscriptionHandler and the screens from
 * them. Every answer is a JSON object whose integer "status" is 0 on success.
 * Billing: every subscription is an unpaid trial, and an activation key is always refused. A promo
 * code at sign-up is refused unless a test's own call added it (addPromoCode).
 */
package solutions.safecom.securemessenger.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountServer implements HttpHandler {

    static final int OK = 0, BAD_REQUEST = 10001, NO_USER = 10101, EMAIL_TAKEN = 10102, WRONG_PASSWORD = 10103,
            BAD_EMAIL = 10104, NOT_ACTIVATED = 10204, NO_DEVICE = 20101, DEVICE_EXISTS = 20102, NO_SUCH_ID = 30002,
            ID_TAKEN = 30103, BAD_PROMO_CODE = 80101, KEY_REFUSED = 80201;
    static final long TRIAL_DAYS = 30;

    static class User {
        String email, name, password, mobile, countryAbbr, userId;
        boolean activated = true;
        Date registered = new Date();
        // device identifier -> {device_id, device name}
        Map<String, String[]> devices = new LinkedHashMap<String, String[]>();
        // messenger id -> identifier of the device it was added on
        Map<String, String> ids = new LinkedHashMap<String, String>();
    }

    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, String> owners = new HashMap<String, String>();
    private final Set<String> promoCodes = new HashSet<String>();
    private int lastId;
    private HttpServer server;

    public AccountServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addPromoCode(String code) {
        promoCodes.add(code);
    }

    public synchronized void setActivated(String email, boolean activated) {
        users.get(email.toLowerCase()).activated = activated;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> p = new HashMap<String, String>();
            readForm(exchange.getRequestURI().getRawQuery(), p);
            readForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), p);
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            answer = answer(exchange.getRequestMethod(), path, p);
        } catch (Exception e) {
            e.printStackTrace();
            answer = status(BAD_REQUEST);
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String method, String path, Map<String, String> p) throws Exception {
        if (path.equals("user/register")) {
            return register(p, false);
        }
        if (path.equals("user/register/safecom")) {
            return register(p, true);
        }
        String[] seg = path.split("/");
        if (seg.length < 3 || !seg[0].equals("user")) {
            return status(BAD_REQUEST);
        }
        User u = users.get(seg[1].toLowerCase());
        if (u == null) {
            return status(NO_USER);
        }
        String rest = path.substring(seg[0].length() + seg[1].length() + 2);
        String password = p.get("password");
        String identifier = identifier(p);
        boolean post = method.equals("POST");

        if (post && rest.equals("authenticate")) {
            if (!u.password.equals(password)) {
                return status(WRONG_PASSWORD);
            }
            if (!u.activated) {
                return status(NOT_ACTIVATED);
            }
            return status(OK).put("name", u.name).put("country", u.countryAbbr).put("userid", u.userId)
                    .put("primary_mobile_number", u.mobile);
        }
        if (post && rest.matches("otheruser/cashewnut/[^/]+/getprofile")) {
            if (!u.password.equals(password)) {
                return status(WRONG_PASSWORD);
            }
            String owner = owners.get(seg[4].toLowerCase());
            if (owner == null) {
                return status(NO_SUCH_ID);
            }
            User o = users.get(owner);
            return status(OK).put("name", o.name).put("phone", o.mobile).put("email", o.email);
        }
        if (post && rest.equals("device/new")) {
            if (u.devices.containsKey(identifier)) {
                return status(DEVICE_EXISTS);
            }
            String[] device = addDevice(u, identifier);
            return status(OK).put("device_id", device[0]).put("device_name", device[1]);
        }
        if (!post && rest.matches("device/[^/]+")) {
            String[] device = u.devices.get(seg[3]);
            if (device == null) {
                return status(NO_DEVICE);
            }
            return status(OK).put("devices", new JSONArray().put(new JSONObject().put("device_id", device[0]).put("name", device[1])));
        }
        if (post && rest.matches("product/cashewnut/device/[^/]+/accounts/new")) {
            String id = p.get("cashewnut_username").toLowerCase();
            String owner = owners.get(id);
            if (owner != null && !owner.equals(u.email.toLowerCase())) {
                return status(ID_TAKEN);
            }
            owners.put(id, u.email.toLowerCase());
            if (!u.ids.containsKey(id)) {
                u.ids.put(id, seg[5]);
            }
            return status(OK);
        }
        if (!post && rest.matches("product/cashewnut/device/[^/]+/accounts/all")) {
            JSONArray self = new JSONArray(), other = new JSONArray();
            for (Map.Entry<String, String> id : u.ids.entrySet()) {
                (id.getValue().equals(seg[5]) ? self : other).put(new JSONObject().put("username", id.getKey()));
            }
            return status(OK).put("device_accounts", self).put("other_accounts", other);
        }
        if (!post && rest.equals("account/recovery")) {
            return status(OK);
        }
        if (post && rest.equals("password/change")) {
            u.password = p.get("password");
            return status(OK);
        }
        if (post && rest.equals("account")) {
            if (p.containsKey("name")) {
                u.name = p.get("name");
            }
            if (p.containsKey("primary_mobile_number")) {
                u.mobile = p.get("primary_mobile_number");
                if (p.get("country_abbrev").length() > 0) {
                    u.countryAbbr = p.get("country_abbrev");
                }
            }
            return status(OK).put("user_details", new JSONObject().put("name", u.name)
                    .put("primary_mobile_number", u.mobile).put("country_abbrev", u.countryAbbr));
        }
        if (post && rest.equals("contact/cashew/search")) {
            if (!u.password.equals(password)) {
                return status(WRONG_PASSWORD);
            }
            return status(OK).put("contacts", search(u, new JSONObject(p.get("contact"))));
        }
        if (!post && rest.equals("subscription")) {
            Date end = new Date(u.registered.getTime() + TRIAL_DAYS * 24 * 3600 * 1000);
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
            return status(OK).put("subscription_id", "s" + u.userId).put("subscription_type", "T")
                    .put("subscription_status", end.after(new Date()) ? "Active" : "Expired")
                    .put("start_date", day.format(u.registered)).put("end_date", day.format(end));
        }
        if (post && rest.equals("subscription/activate")) {
            return status(KEY_REFUSED).put("message", "Invalid activation key");
        }
        return status(BAD_REQUEST);
    }

    /**
     * The old sign-up registers the user only; the new one (safecom) also needs a promo code a test
     * added, and registers the device and the messenger id.
     */
    private JSONObject register(Map<String, String> p, boolean safecom) throws Exception {
        String email = p.get("primary_email");
        String id = safecom ? p.get("cashew_id").toLowerCase() : null;
        if (safecom && !promoCodes.contains(p.get("promo_code"))) {
            return status(BAD_PROMO_CODE);
        }
        if (email == null || !email.matches("[^@\\s/]+@[^@\\s/]+\\.[^@\\s/]+")) {
            return status(BAD_EMAIL);
        }
        if (users.containsKey(email.toLowerCase())) {
            return status(EMAIL_TAKEN);
        }
        if (safecom && owners.containsKey(id)) {
            return status(ID_TAKEN);
        }
        User u = new User();
        u.email = email;
        u.name = p.get("name");
        u.password = p.get("password");
        u.mobile = p.get("primary_mobile_number");
        u.countryAbbr = p.get("country_abbrev");
        u.userId = String.valueOf(++lastId);
        users.put(email.toLowerCase(), u);
        if (!safecom) {
            return status(OK);
        }
        String[] device = addDevice(u, identifier(p));
        owners.put(id, email.toLowerCase());
        u.ids.put(id, identifier(p));
        return status(OK).put("device_data", new JSONObject().put("device_id", device[0]).put("device_name", device[1]));
    }

    /**
     * A device without an identifier sends it empty in a form, and as "null" in a path.
     */
    private static String identifier(Map<String, String> p) {
        String identifier = p.get("device_identifier");
        return identifier == null || identifier.length() == 0 ? "null" : identifier;
    }

    private String[] addDevice(User u, String identifier) {
        String[] device = {"d" + (++lastId), "Android " + (u.devices.size() + 1)};
        u.devices.put(identifier, device);
        return device;
    }

    /**
     * Finds the other users by phone number (digits; the stored number may carry a country code the
     * sent one lacks) and by e-mail, each key echoed as sent, mapping their messenger ids to names.
     */
    private JSONObject search(User self, JSONObject contact) throws Exception {
        JSONObject phones = new JSONObject(), emails = new JSONObject();
        JSONArray sentPhones = contact.optJSONArray("phone"), sentEmails = contact.optJSONArray("email");
        for (User o : users.values()) {
            if (o == self || o.ids.isEmpty()) {
                continue;
            }
            JSONObject ids = new JSONObject();
            for (String id : o.ids.keySet()) {
                ids.put(id, o.name);
            }
            String mobile = o.mobile.replaceAll("\\D", "");
            for (int i = 0; sentPhones != null && i < sentPhones.length(); i++) {
                String digits = sentPhones.getString(i).replaceAll("\\D", "");
                if (digits.length() > 0 && mobile.endsWith(digits)) {
                    phones.put(sentPhones.getString(i), ids);
                }
            }
            for (int i = 0; sentEmails != null && i < sentEmails.length(); i++) {
                if (sentEmails.getString(i).equalsIgnoreCase(o.email)) {
                    emails.put(sentEmails.getString(i), ids);
                }
            }
        }
        // Both keys even when empty: InviteEmailFragment offers no address when "email" is absent.
        return new JSONObject().put("phone", phones).put("email", emails);
    }

    private static JSONObject status(int status) {
        try {
            return new JSONObject().put("status", status);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void readForm(String form, Map<String, String> p) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            p.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
