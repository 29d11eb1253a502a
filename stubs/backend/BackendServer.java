// Stands in for the app's server: every path of net.dortenex.myfamily.model.network.Api, the push
// queue the Firebase Messaging stand-in polls (GET push/poll?token=) and the uploaded avatars
// (GET photo/N). All data is kept in memory and every answer is computed from what the devices
// sent. Listens on the loopback address only.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Usage: BackendServer PORT (0 picks a free port). Devices are known by the UID they send; other
 * users are named by their public id (UserId).
 */
public class BackendServer implements HttpHandler {

    static class User {
        long id;
        JsonObject profile = new JsonObject();
        JsonObject position;
        List<JsonObject> history = new ArrayList<>();
        Set<Long> hiddenFrom = new HashSet<>();
        boolean alarm;
        String sipPassword;
        long registrations;
    }

    static class Family {
        long id;
        String name;
        int icon;
        long author;
        List<Long> members = new ArrayList<>();
        Map<Long, JsonArray> places = new HashMap<>();  // by the member who sent them
    }

    /** An error answer: HTTP status and text. */
    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // the user fields a device may set; the ones of RUser go back to the other devices
    private static final String[] PROFILE = {"Name", "Avatar", "AvatarImg", "IsChild", "IsHistory", "IsLocation",
            "Battary", "Language", "os", "PushToken", "PasswordChild", "EmailRestoreChild"};
    private static final String[] PUBLIC = {"Name", "Avatar", "AvatarImg", "IsChild", "IsHistory", "Battary", "os"};

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, User> devices = new HashMap<>();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<Long, Family> families = new LinkedHashMap<>();
    private final Map<Integer, Long> invites = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, JsonArray> pushQueues = new HashMap<>();
    private final List<byte[]> photos = new ArrayList<>();
    private final List<String> photoTypes = new ArrayList<>();
    private int currentVersion;
    private long lastUserId, lastFamilyId, lastMessageId;
    private HttpServer server;
    /** How long a call waits for the member's phone: the caller's own timeout. */
    public long callTimeout = 60000;

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(Integer.parseInt(args[0]));
        System.out.println("backend listening on http://127.0.0.1:" + backend.port());
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.server.createContext("/", backend);
        backend.server.setExecutor(Executors.newCachedThreadPool());
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            synchronized (this) {
                String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
                byte[] body = exchange.getRequestBody().readAllBytes();
                Object reply = route(path, exchange, body);
                if (reply instanceof byte[]) {
                    out = (byte[]) reply;
                    type = photoTypes.get(Integer.parseInt(path.substring("photo/".length())));
                } else {
                    out = gson.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Failure f) {
            status = f.status;
            type = "text/plain";
            out = f.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            type = "text/plain";
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Object route(String path, HttpExchange exchange, byte[] body) {
        Map<String, String> query = query(exchange);
        if (path.equals("push/poll")) {
            JsonArray queue = pushQueues.remove(query.get("token"));
            return queue != null ? queue : new JsonArray();
        }
        if (path.startsWith("photo/")) {
            int index = Integer.parseInt(path.substring("photo/".length()));
            if (index >= photos.size())
                throw new Failure(404, "no photo " + index);
            return photos.get(index);
        }
        if (path.equals("user/photo")) {
            User user = device(query.get("UID"));
            photos.add(body);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            photoTypes.add(contentType != null ? contentType : "application/octet-stream");
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/photo/" + (photos.size() - 1);
            user.profile.addProperty("AvatarImg", url);
            JsonObject result = result(0);
            result.addProperty("AvatarImg", url);
            return result;
        }
        JsonObject in = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        if (in == null)
            throw new Failure(400, "no body");
        if (path.equals("user/create"))
            return createUser(in);
        User user = device(str(in, "UID"));
        switch (path) {
            case "sync":
                return sync(user, in);
            case "location":
                return location(user, in);
            case "user/get":
                return userJson(visible(user, num(in, "UserId")), user);
            case "user/edit":
                setProfile(user, in);
                return result(0);
            case "version":
                currentVersion = Math.max(currentVersion, (int) num(in, "VersionCode"));
                JsonObject version = result(0);
                version.addProperty("CurrentVersion", currentVersion);
                return version;
            case "family/create":
                return createFamily(user, in);
            case "family/delete":
                return deleteFamily(user, in);
            case "family/exit":
                return exitMember(user, in);
            case "invite/create":
                return createInvite(user, in);
            case "invite/accept":
                return acceptInvite(user, in);
            case "user/deny":
                if (num(in, "IsLocation") == 0)
                    user.hiddenFrom.add(num(in, "UserId"));
                else
                    user.hiddenFrom.remove(num(in, "UserId"));
                return result(0);
            case "message/create":
                return createMessage(user, in);
            case "message/delete":
                return deleteMessage(user, in);
            case "message/list":
                return listMessages(user, in);
            case "history":
                return history(user, in);
            case "subs/check":
                // no purchase is ever verified here
                JsonObject subs = result(0);
                subs.addProperty("IsPremium", 0);
                return subs;
            case "user/restore":
                return restoreEmail(user);
            case "voip/register":
                return voipRegister(user, exchange);
            case "voip/call":
                return voipCall(user, in);
            default:
                throw new Failure(404, "no path " + path);
        }
    }

    private JsonObject createUser(JsonObject in) {
        String uid = str(in, "UID");
        if (uid.isEmpty())
            throw new Failure(400, "no UID");
        User user = devices.get(uid);
        if (user == null) {
            user = new User();
            user.id = ++lastUserId;
            user.profile.addProperty("Name", "");
            user.profile.addProperty("AvatarImg", "");
            user.profile.addProperty("IsHistory", 1);
            user.position = zeroPosition(0);
            devices.put(uid, user);
            users.put(user.id, user);
        }
        setProfile(user, in);
        return userJson(user, user);
    }

    private JsonObject sync(User user, JsonObject in) {
        setProfile(user, in);
        if (in.has("Places")) {
            for (Family family : families.values())
                family.places.remove(user.id);
            for (JsonElement element : in.getAsJsonArray("Places")) {
                Family family = families.get(num(element.getAsJsonObject(), "FamilyId"));
                if (family != null && family.members.contains(user.id)) {
                    if (!family.places.containsKey(user.id))
                        family.places.put(user.id, new JsonArray());
                    family.places.get(user.id).add(element);
                }
            }
        }
        JsonArray familyList = new JsonArray();
        Set<Long> members = new LinkedHashSet<>();
        for (Family family : families.values()) {
            if (family.members.contains(user.id)) {
                familyList.add(familyJson(family));
                members.addAll(family.members);
            }
        }
        JsonArray userList = new JsonArray();
        for (long id : members)
            userList.add(userJson(users.get(id), user));
        JsonObject result = new JsonObject();
        result.add("Families", familyList);
        result.add("Users", userList);
        return result;
    }

    /**
     * The sender's position, battery and SOS state; an SOS that starts is pushed to the family.
     */
    private JsonArray location(User user, JsonObject in) {
        Family family = family(user, in);
        if (in.has("Position"))
            setPosition(user, in.getAsJsonObject("Position"));
        if (in.has("Battary"))
            user.profile.add("Battary", in.get("Battary"));
        boolean alarm = num(in, "IsAlarm") == 1;
        if (alarm && !user.alarm)
            push(family, user, "alarm", str(user.profile, "Name"), 0);
        user.alarm = alarm;
        JsonArray result = new JsonArray();
        for (long id : family.members)
            result.add(userJson(users.get(id), user));
        return result;
    }

    private JsonObject createFamily(User user, JsonObject in) {
        Family family = new Family();
        family.id = ++lastFamilyId;
        family.name = str(in, "Name");
        family.icon = (int) num(in, "Icon");
        family.author = user.id;
        family.members.add(user.id);
        families.put(family.id, family);
        return familyJson(family);
    }

    /**
     * Only the author or the last member may delete a family.
     */
    private JsonObject deleteFamily(User user, JsonObject in) {
        Family family = family(user, in);
        if (family.author != user.id && family.members.size() > 1)
            return result(1);
        removeFamily(family);
        return result(0);
    }

    /**
     * A member may leave; the author may also take out another member.
     */
    private JsonObject exitMember(User user, JsonObject in) {
        Family family = family(user, in);
        long id = num(in, "UserId");
        if (!family.members.contains(id) || (id != user.id && family.author != user.id))
            return result(1);
        family.members.remove(id);
        family.places.remove(id);
        if (family.members.isEmpty())
            removeFamily(family);
        else if (family.author == id)
            family.author = family.members.get(0);
        return result(0);
    }

    private JsonObject createInvite(User user, JsonObject in) {
        Family family = family(user, in);
        int code;
        do {
            code = 100000 + random.nextInt(900000);
        } while (invites.containsKey(code));
        invites.put(code, family.id);
        JsonObject result = result(0);
        result.addProperty("Code", code);
        return result;
    }

    /**
     * ErrorCode 1: no family has the code; 2: already a member; 0: joined, which is pushed to the
     * family.
     */
    private JsonObject acceptInvite(User user, JsonObject in) {
        Long familyId = invites.get((int) num(in, "Code"));
        Family family = familyId == null ? null : families.get(familyId);
        JsonObject result = result(family == null ? 1 : family.members.contains(user.id) ? 2 : 0);
        result.addProperty("FamilyId", family == null ? 0 : family.id);
        if (family != null && !family.members.contains(user.id)) {
            family.members.add(user.id);
            push(family, user, "member", str(user.profile, "Name"), 0);
        }
        return result;
    }

    private JsonObject createMessage(User user, JsonObject in) {
        Family family = family(user, in);
        JsonObject message = new JsonObject();
        message.addProperty("FamilyMessageId", ++lastMessageId);
        message.addProperty("FamilyId", family.id);
        message.addProperty("AuthorId", user.id);
        message.addProperty("Text", str(in, "Text"));
        message.addProperty("Date", num(in, "Date"));
        message.addProperty("To", num(in, "To"));
        messages.add(message);
        push(family, user, "message", str(in, "Text"), lastMessageId);
        return message;
    }

    /**
     * Any member of the message's family may delete it.
     */
    private JsonObject deleteMessage(User user, JsonObject in) {
        Iterator<JsonObject> iterator = messages.iterator();
        while (iterator.hasNext()) {
            JsonObject message = iterator.next();
            Family family = families.get(num(message, "FamilyId"));
            if (num(message, "FamilyMessageId") == num(in, "FamilyMessageId") && family != null && family.members.contains(user.id)) {
                iterator.remove();
                return result(0);
            }
        }
        return result(1);
    }

    /**
     * The family's messages from id LastId on, oldest first.
     */
    private JsonArray listMessages(User user, JsonObject in) {
        Family family = family(user, in);
        JsonArray result = new JsonArray();
        for (JsonObject message : messages) {
            if (num(message, "FamilyId") == family.id && num(message, "FamilyMessageId") >= num(in, "LastId"))
                result.add(message);
        }
        return result;
    }

    /**
     * The points a user sent with From <= Time < To, oldest first; none while the user hides
     * from the asker.
     */
    private JsonArray history(User user, JsonObject in) {
        User target = visible(user, num(in, "UserId"));
        JsonArray result = new JsonArray();
        if (target.hiddenFrom.contains(user.id))
            return result;
        for (JsonObject point : target.history) {
            if (num(point, "Time") >= num(in, "From") && num(point, "Time") < num(in, "To"))
                result.add(point);
        }
        return result;
    }

    /**
     * "Mails" the kid-mode password to the restore address the user set (printed here).
     */
    private JsonObject restoreEmail(User user) {
        String email = str(user.profile, "EmailRestoreChild");
        if (email.isEmpty())
            return result(1);
        System.out.println("mail to " + email + ": password " + str(user.profile, "PasswordChild"));
        return result(0);
    }

    private JsonObject voipRegister(User user, HttpExchange exchange) {
        if (user.sipPassword == null)
            user.sipPassword = Long.toHexString(random.nextLong());
        JsonObject result = result(0);
        result.addProperty("SipLogin", String.valueOf(user.id));
        result.addProperty("SipPassword", user.sipPassword);
        result.addProperty("SipDomain", exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", ""));
        user.registrations++;
        notifyAll();
        return result;
    }

    /**
     * Pushes the call to the member, who must share a family with the caller, and answers 0 once
     * the member's phone has registered for it through voip/register, or 1 when it has not within
     * callTimeout. Other requests are served while the call waits.
     */
    private JsonObject voipCall(User user, JsonObject in) {
        User target = visible(user, num(in, "UserId"));
        if (target == user)
            return result(1);
        long registrations = target.registrations;
        push(shared(user, target.id), user, target, "call", str(user.profile, "Name"), 0);
        long deadline = System.currentTimeMillis() + callTimeout;
        try {
            while (target.registrations == registrations && System.currentTimeMillis() < deadline)
                wait(Math.max(1, deadline - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result(target.registrations > registrations ? 0 : 1);
    }

    // ---- helpers

    private User device(String uid) {
        User user = devices.get(uid);
        if (user == null)
            throw new Failure(403, "unknown device " + uid);
        return user;
    }

    /** The family named by FamilyId, of which the user must be a member. */
    private Family family(User user, JsonObject in) {
        Family family = families.get(num(in, "FamilyId"));
        if (family == null || !family.members.contains(user.id))
            throw new Failure(403, "not a member of family " + num(in, "FamilyId"));
        return family;
    }

    /** The user with this id, who must be the asker or share a family with the asker. */
    private User visible(User asker, long id) {
        User target = users.get(id);
        if (target != null && target != asker && shared(asker, id) == null)
            target = null;
        if (target == null)
            throw new Failure(404, "no user " + id);
        return target;
    }

    /** A family of both the asker and the user with this id, or null. */
    private Family shared(User asker, long id) {
        for (Family family : families.values()) {
            if (family.members.contains(asker.id) && family.members.contains(id))
                return family;
        }
        return null;
    }

    private void removeFamily(Family family) {
        families.remove(family.id);
        invites.values().removeIf(id -> id == family.id);
        messages.removeIf(message -> num(message, "FamilyId") == family.id);
    }

    private void setProfile(User user, JsonObject in) {
        for (String key : PROFILE) {
            if (in.has(key) && !in.get(key).isJsonNull())
                user.profile.add(key, in.get(key));
        }
        if (in.has("Position"))
            setPosition(user, in.getAsJsonObject("Position"));
    }

    /** History keeps each new fix (not 0,0) while the user has history on. */
    private void setPosition(User user, JsonObject position) {
        user.position = position;
        boolean fix = dbl(position, "Lat") != 0 || dbl(position, "Lng") != 0;
        List<JsonObject> history = user.history;
        if (fix && num(user.profile, "IsHistory") != 0
                && (history.isEmpty() || num(history.get(history.size() - 1), "Time") != num(position, "Time")))
            history.add(position);
    }

    /** Queues a data message for every other member of the family. */
    private void push(Family family, User from, String type, String message, long messageId) {
        for (long id : family.members) {
            if (id != from.id)
                push(family, from, users.get(id), type, message, messageId);
        }
    }

    /** Queues a data message for the user, when the user has a push token. */
    private void push(Family family, User from, User to, String type, String message, long messageId) {
        String token = str(to.profile, "PushToken");
        if (!token.isEmpty()) {
            JsonObject data = new JsonObject();
            data.addProperty("type", type);
            data.addProperty("FamilyId", String.valueOf(family.id));
            data.addProperty("UserId", String.valueOf(from.id));
            data.addProperty("Message", message);
            data.addProperty("MessageId", String.valueOf(messageId));
            if (!pushQueues.containsKey(token))
                pushQueues.put(token, new JsonArray());
            pushQueues.get(token).add(data);
        }
    }

    /** The user as the viewer may see it: RUser's fields; no position while hidden from the viewer. */
    private JsonObject userJson(User user, User viewer) {
        JsonObject json = new JsonObject();
        json.addProperty("PublicID", user.id);
        for (String key : PUBLIC) {
            if (user.profile.has(key))
                json.add(key, user.profile.get(key));
        }
        json.add("Position", user.hiddenFrom.contains(viewer.id) ? zeroPosition(num(user.position, "Time")) : user.position);
        return json;
    }

    private static JsonObject familyJson(Family family) {
        JsonObject json = new JsonObject();
        json.addProperty("FamilyId", family.id);
        json.addProperty("Name", family.name);
        json.addProperty("Icon", family.icon);
        json.addProperty("AuthorId", family.author);
        JsonArray members = new JsonArray();
        for (long id : family.members) {
            JsonObject member = new JsonObject();
            member.addProperty("PublicID", id);
            members.add(member);
        }
        json.add("Members", members);
        return json;
    }

    private static JsonObject zeroPosition(long time) {
        JsonObject position = new JsonObject();
        position.addProperty("Lat", 0);
        position.addProperty("Lng", 0);
        position.addProperty("Accuracy", 0);
        position.addProperty("Provider", "");
        position.addProperty("Satellites", 0);
        position.addProperty("Time", time);
        return position;
    }

    private static JsonObject result(int errorCode) {
        JsonObject result = new JsonObject();
        result.addProperty("ErrorCode", errorCode);
        return result;
    }

    private static long num(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsLong() : 0;
    }

    private static double dbl(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsDouble() : 0;
    }

    private static String str(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null)
            return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }
}
