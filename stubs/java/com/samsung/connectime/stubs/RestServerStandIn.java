/*
 * Stand-in for the app's REST server (the endpoints RetrofitService declares), which can't be had
 * here. An HTTP server on a loopback port that keeps everything in memory: REST tokens issued for
 * the account app's access tokens, accounts per service, push registrations per device, synced
 * phone books, notifications, meetings and replies. Its peer methods (startCall, hangUp, ...) act as
 * the app's users' peers would, and its pushes go to the registered devices' push keys.
 */
package com.samsung.connectime.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestServerStandIn {
    /** Where a push for a device goes: its push key and the data map. */
    public interface PushSink {
        void push(String pushKey, Map<String, String> data);
    }

    /** A user of the service: account fields as the server sends them in profiles and notifications. */
    public static class User {
        public final String userId, givenName, familyName, phoneNumber;
        final Set<String> services = new HashSet<>();
        final Map<String, String> devices = new LinkedHashMap<>(); // deviceId -> push key
        final List<String> phoneBook = new ArrayList<>();

        User(String userId, String givenName, String familyName, String phoneNumber) {
            this.userId = userId;
            this.givenName = givenName;
            this.familyName = familyName;
            this.phoneNumber = phoneNumber;
        }
    }

    private final HttpServer server;
    private final Function<String, String> accessTokenOwner;
    private final PushSink pushSink;
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String[]> restTokens = new HashMap<>(); // token -> {userId, serviceId}
    private final Set<String> expiredTokens = new HashSet<>();
    private final Map<String, JSONObject> notifications = new HashMap<>();
    private final Map<String, String> notificationOwners = new HashMap<>();
    private final Map<String, String> meetingStatus = new HashMap<>();
    private final Map<String, List<String>> attendees = new HashMap<>(); // meetingId -> users invited to it
    /** Every request the server answered, as "METHOD path", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Every reply received, as JSON. */
    public final List<JSONObject> replies = Collections.synchronizedList(new ArrayList<>());

    /**
     * @param accessTokenOwner the account id the account app issued an access token for, or null
     * @param pushSink         delivers pushes to devices
     */
    public RestServerStandIn(Function<String, String> accessTokenOwner, PushSink pushSink) throws IOException {
        this.accessTokenOwner = accessTokenOwner;
        this.pushSink = pushSink;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // ---- the server's own records -------------------------------------------------------------

    /** Adds a user signed up for the given services (for example "togetherness", "devicehome"). */
    public synchronized User addUser(String userId, String givenName, String familyName, String phoneNumber, String... services) {
        User user = new User(userId, givenName, familyName, phoneNumber);
        Collections.addAll(user.services, services);
        users.put(userId, user);
        return user;
    }

    public synchronized boolean isSignedUp(String userId, String serviceId) {
        User user = users.get(userId);
        return user != null && user.services.contains(serviceId);
    }

    /** The push keys of a user's registered devices, by device id. */
    public synchronized Map<String, String> devices(String userId) {
        return new LinkedHashMap<>(users.get(userId).devices);
    }

    public synchronized List<String> phoneBook(String userId) {
        return new ArrayList<>(users.get(userId).phoneBook);
    }

    public synchronized String meetingStatus(String meetingId) {
        return meetingStatus.get(meetingId);
    }

    /** Every REST token issued so far counts as expired from now on. */
    public synchronized void expireTokens() {
        expiredTokens.addAll(restTokens.keySet());
    }

    // ---- what the users' peers do --------------------------------------------------------------

    /** The caller calls the callee: a meeting and a join request pushed to the callee's devices. Returns {notificationId, meetingId}. */
    public String[] startCall(String callerId, String calleeId) {
        return startCall(callerId, calleeId, null);
    }

    /** The caller calls the callee into meeting meetingId (a new one when null). */
    public String[] startCall(String callerId, String calleeId, String meetingId) {
        return request("REQUEST_JOIN_MEETING", callerId, calleeId, meetingId);
    }

    /** The caller asks the callee to share the screen in meeting meetingId (a new one when null). */
    public String[] requestScreenShare(String callerId, String calleeId, String meetingId) {
        return request("REQUEST_MEDIA_SHARING", callerId, calleeId, meetingId);
    }

    /** The caller hangs up: the meeting ends and the callee's devices are told. */
    public void hangUp(String[] call) {
        JSONObject request = notifications.get(call[0]);
        synchronized (this) {
            meetingStatus.put(call[1], "Ended");
        }
        notifyUser(request.optJSONObject("recipient").optString("userId"), notification("Ended",
                request.optJSONObject("sender").optString("userId"), request.optJSONObject("recipient").optString("userId"), call[1]));
    }

    /** A user's other device replies to a notification, as the reply endpoint records it. */
    public void replyFromOtherDevice(String notificationId, String userId, String reply) {
        onReply(new JSONObject(Map.of("id", notificationId, "userId", userId, "deviceId", "other-device", "reply", reply)));
    }

    /** The user's contacts changed on the server. */
    public void updateContacts(String userId, JSONArray contacts) {
        JSONObject n = new JSONObject(Map.of("notification", "CONTACT_UPDATED"));
        put(n, "extra", new JSONObject(Map.of("contacts", contacts)));
        notifyUser(userId, n);
    }

    /** A mail arrives for the user. */
    public void sendMail(String fromId, String toId, String subject) {
        JSONObject n = new JSONObject(Map.of("notification", "MAIL_RECEIVED", "subject", subject));
        put(n, "sender", new JSONObject(Map.of("userId", fromId)));
        notifyUser(toId, n);
    }

    /** The user's account is deleted on the server; the devices get USER_DELETED directly in the push. */
    public void deleteAccount(String userId) {
        Map<String, String> devices;
        synchronized (this) {
            devices = users.remove(userId).devices;
        }
        for (String pushKey : devices.values()) {
            pushSink.push(pushKey, Map.of("message", new JSONObject(Map.of("id", String.valueOf(ids.incrementAndGet()),
                    "notification", "USER_DELETED")).toString()));
        }
    }

    private String[] request(String type, String callerId, String calleeId, String meetingId) {
        String meeting = meetingId != null ? meetingId : "meeting-" + ids.incrementAndGet();
        synchronized (this) {
            meetingStatus.putIfAbsent(meeting, "Calling");
            List<String> invited = attendees.computeIfAbsent(meeting, k -> new ArrayList<>());
            if (!invited.contains(calleeId)) {
                invited.add(calleeId);
            }
        }
        return new String[] {notifyUser(calleeId, notification(type, callerId, calleeId, meeting)), meeting};
    }

    private JSONObject notification(String type, String senderId, String recipientId, String meetingId) {
        JSONObject n = new JSONObject(Map.of("notification", type, "timestamp", String.valueOf(System.currentTimeMillis())));
        JSONObject sender = userJson(senderId);
        put(n, "sender", sender);
        put(n, "recipient", userJson(recipientId));
        put(n, "meeting", new JSONObject(Map.of("meetingId", meetingId,
                "metadata", new JSONObject(Map.of("isDeviceCall", false, "deviceId", "")))));
        // a group meeting's attendees: the users invited to it so far (the caller is the sender);
        // a one-to-one call's notification has no attendees array
        JSONArray list = new JSONArray();
        for (String userId : attendeesOf(meetingId)) {
            list.put(userJson(userId));
        }
        if (list.length() > 1) {
            put(n, "attendees", list);
        }
        return n;
    }

    private synchronized List<String> attendeesOf(String meetingId) {
        return new ArrayList<>(attendees.getOrDefault(meetingId, List.of()));
    }

    private synchronized JSONObject userJson(String userId) {
        User user = users.get(userId);
        JSONObject account = new JSONObject(Map.of("givenName", user.givenName, "familyName", user.familyName,
                "username", user.userId, "picture", baseUrl() + "avatars/" + user.userId + ".png"));
        return new JSONObject(Map.of("userId", userId, "profile", new JSONObject(Map.of("account", account))));
    }

    /** Stores the notification under a new id and pushes that id to every device of the user. */
    private String notifyUser(String userId, JSONObject notification) {
        String id = String.valueOf(ids.incrementAndGet());
        put(notification, "id", id);
        List<String> pushKeys;
        synchronized (this) {
            notifications.put(id, notification);
            notificationOwners.put(id, userId);
            pushKeys = new ArrayList<>(users.get(userId).devices.values());
        }
        push(pushKeys, id, notification.optString("notification"));
        return id;
    }

    private void push(List<String> pushKeys, String id, String type) {
        String message = new JSONObject(Map.of("id", id, "notification", type)).toString();
        for (String pushKey : pushKeys) {
            pushSink.push(pushKey, Map.of("message", message));
        }
    }

    /** A reply is recorded; an Accept from one device tells the user's other devices the call was answered. */
    private int onReply(JSONObject reply) {
        String id = reply.optString("id");
        JSONObject request;
        List<String> others = new ArrayList<>();
        synchronized (this) {
            request = notifications.get(id);
            if (request == null) {
                return 404;
            }
            replies.add(reply);
            if ("Accept".equals(reply.optString("reply"))) {
                String meetingId = request.optJSONObject("meeting").optString("meetingId");
                meetingStatus.put(meetingId, "InProgress");
                User user = users.get(notificationOwners.get(id));
                user.devices.forEach((deviceId, pushKey) -> {
                    if (!deviceId.equals(reply.optString("deviceId"))) {
                        others.add(pushKey);
                    }
                });
            }
        }
        if (!others.isEmpty()) {
            JSONObject answered = new JSONObject(Map.of("notification", "ANSWERED_ON_OTHER_DEVICE"));
            put(answered, "extra", new JSONObject(Map.of("notificationId", id)));
            put(answered, "sender", request.optJSONObject("sender"));
            put(answered, "recipient", request.optJSONObject("recipient"));
            put(answered, "meeting", request.optJSONObject("meeting"));
            String answeredId = String.valueOf(ids.incrementAndGet());
            put(answered, "id", answeredId);
            synchronized (this) {
                notifications.put(answeredId, answered);
                notificationOwners.put(answeredId, notificationOwners.get(id));
            }
            push(others, answeredId, "ANSWERED_ON_OTHER_DEVICE");
        }
        return 200;
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        String[] parts = path.substring(1).split("/");
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/avatars/")) {
                BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor(new Color(path.hashCode() | 0x404040));
                g.fillRect(0, 0, 120, 120);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (path.equals("/api/account/restapitoken")) {
                JSONObject request = new JSONObject(body);
                String userId = accessTokenOwner.apply(request.optString("accessToken"));
                String serviceId = request.optString("serviceId");
                if (userId == null || !userId.equals(request.optString("accountId"))) {
                    text(exchange, 401, "INVALID_ACCESS_TOKEN");
                } else if (!isSignedUp(userId, serviceId)) {
                    text(exchange, 404, "NOT_FOUND");
                } else {
                    String token = "rt-" + UUID.randomUUID();
                    synchronized (this) {
                        restTokens.put(token, new String[] {userId, serviceId});
                    }
                    send(exchange, 200, "application/json", JSONObject.quote(token).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/api/account/status/")) {
                boolean found = parts.length == 5 && isSignedUp(parts[4], parts[3]);
                if (found) {
                    json(exchange, new JSONObject(Map.of("accountId", parts[4], "status", "ACTIVE")));
                } else {
                    text(exchange, 404, "NOT_FOUND");
                }
            } else {
                authorized(exchange, method, path, parts, body);
            }
        } catch (JSONException | RuntimeException e) {
            text(exchange, 400, "BAD_REQUEST " + e.getMessage());
        }
    }

    /** The endpoints that need the RestApiToken header. */
    private void authorized(HttpExchange exchange, String method, String path, String[] parts, String body) throws IOException, JSONException {
        String token = exchange.getRequestHeaders().getFirst("RestApiToken");
        String[] owner;
        synchronized (this) {
            owner = restTokens.get(token);
            if (owner != null && expiredTokens.contains(token)) {
                text(exchange, 400, "TOKEN_EXPIRED");
                return;
            }
        }
        User user = owner == null ? null : users.get(owner[0]);
        if (user == null) {
            text(exchange, 401, "INVALID_TOKEN");
            return;
        }
        if (method.equals("DELETE") && path.equals("/api/users")) {
            synchronized (this) {
                user.services.remove(owner[1]);
            }
            text(exchange, 200, "DELETED");
        } else if (path.equals("/api/profiles/me")) {
            json(exchange, userJson(user.userId));
        } else if (path.startsWith("/api/contact/")) {
            User contact = users.get(parts[2]);
            boolean known;
            synchronized (this) {
                known = contact != null && user.phoneBook.contains(contact.phoneNumber);
            }
            if (known) {
                json(exchange, userJson(contact.userId));
            } else {
                text(exchange, 404, "NOT_FOUND");
            }
        } else if (path.equals("/api/phonebooks")) {
            JSONArray books = new JSONObject(body).getJSONArray("phonebooks");
            synchronized (this) {
                for (int i = 0; i < books.length(); i++) {
                    JSONArray numbers = books.getJSONObject(i).optJSONArray("phoneNumbers");
                    for (int j = 0; numbers != null && j < numbers.length(); j++) {
                        user.phoneBook.add(numbers.getString(j));
                    }
                }
            }
            text(exchange, 200, "OK");
        } else if (path.equals("/api/push/registration")) {
            JSONObject request = new JSONObject(body);
            synchronized (this) {
                user.devices.put(request.getString("deviceId"), request.getString("pushKey"));
            }
            text(exchange, 200, "OK");
        } else if (path.equals("/api/push/unregistration")) {
            boolean removed;
            synchronized (this) {
                removed = user.devices.remove(new JSONObject(body).getString("deviceId")) != null;
            }
            text(exchange, removed ? 200 : 404, removed ? "OK" : "NOT_FOUND");
        } else if (path.equals("/api/push/reply")) {
            int code = onReply(new JSONObject(body));
            text(exchange, code, code == 200 ? "OK" : "NOT_FOUND");
        } else if (path.startsWith("/api/push/")) {
            JSONObject notification;
            synchronized (this) {
                notification = user.userId.equals(notificationOwners.get(parts[2])) ? notifications.get(parts[2]) : null;
            }
            if (notification != null) {
                json(exchange, notification);
            } else {
                text(exchange, 404, "NOT_FOUND");
            }
        } else if (path.startsWith("/api/meeting/")) {
            String status = meetingStatus(parts[2]);
            if (status != null) {
                json(exchange, new JSONObject(Map.of("meetingId", parts[2], "status", status)));
            } else {
                text(exchange, 404, "NOT_FOUND");
            }
        } else {
            text(exchange, 404, "NOT_FOUND");
        }
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void json(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
