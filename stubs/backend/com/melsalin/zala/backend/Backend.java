/*
 * A small working replacement for the app's backend, which can't be had.
 *
 * It listens on 127.0.0.1 (port 8765 unless given) and serves what the app's code calls under
 * "api/": the three request forms of helpers/ZDBHelper (form POST, gzip JSON, multipart upload),
 * the reply envelope (status, code, message, time) and the reply shapes the app reads. All state
 * is kept in memory and every reply is computed from what earlier requests made; uploaded files
 * are kept in a temporary folder of its own and served back under "files/".
 *
 * Sign-up, which the app's code leaves open, is two calls: "users/requestCode" (countryCode,
 * number) writes "Zala verification code: NNNN" to the output as the SMS gateway would send it,
 * and "users/verify" (countryCode, number, code, optional name) returns the user with a token
 * and an onlineRequestToken, and isDeveloper: 1 for the developer accounts, the E.164 numbers
 * listed (comma-separated) in the system property zala.developers when it starts, else 0.
 * Billing always answers unpaid, unless a test's own call (setPaidPlan) gives a user a plan.
 */
package com.melsalin.zala.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Backend {
    private static final Map<Integer, Backend> RUNNING = new HashMap<>();
    private static final int ONLINE_SECONDS = 60;

    /** Starts the backend on 127.0.0.1:port, or returns the one already running there. */
    public static synchronized Backend start(int port) throws IOException {
        if (!RUNNING.containsKey(port)) {
            RUNNING.put(port, new Backend(port));
        }
        return RUNNING.get(port);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    /** A thread (conversation) and its members. */
    private static class Room {
        final int id;
        final long created = now();
        boolean group;
        String name = "", picture = "";
        long updated = now();
        final Map<Integer, Member> members = new LinkedHashMap<>();

        Room(int id) {
            this.id = id;
        }
    }

    private static class Member {
        String admin = "0";
        int archived, muted, left, lastRead;
        long pinned, updated = now();
    }

    private static class Upload {
        String name;
        byte[] bytes;
    }

    private static class Failure extends RuntimeException {
        final JsonObject reply = new JsonObject();

        Failure(String code, String message) {
            super(message);
            reply.addProperty("status", "error");
            reply.addProperty("code", code);
            reply.addProperty("message", message);
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final File folder;
    private final String base;
    private int lastId;
    private final Map<Integer, JsonObject> users = new HashMap<>();
    private final Map<String, Integer> userIds = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private String lastSms;
    private final Map<Integer, String> onlineKeys = new HashMap<>();
    private final Map<Integer, Long> lastActive = new HashMap<>();
    private final Set<String> blocks = new HashSet<>();
    private final Map<Integer, String> paidPlans = new HashMap<>();
    private final Set<String> developers = new HashSet<>(Arrays.asList(System.getProperty("zala.developers", "").split("[,\\s]+")));
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> chats = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> lists = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> tasks = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> entries = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> logs = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> attachments = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> files = new LinkedHashMap<>();

    private Backend(int port) throws IOException {
        folder = Files.createTempDirectory("zala-backend").toFile();
        base = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::exchange);
        server.start();
        System.out.println("Backend on " + base + ", files in " + folder);
    }

    /** Gives a user a paid plan, which threads/get's billing then names. No request can; only a test's own call. */
    public synchronized void setPaidPlan(String phoneNumber, String plan) {
        paidPlans.put(userIds.get(phoneNumber), plan);
    }

    /** The last SMS text sent to a phone number (E.164), as the phone would receive it. */
    public synchronized String sentSms(String phoneNumber) {
        return sms.get(phoneNumber);
    }

    /** The last SMS text sent to any phone, as the one phone of the start command receives it. */
    public synchronized String sentSms() {
        return lastSms;
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = new File(folder, new File(path).getName());
        String type = "application/json; charset=utf-8";
        byte[] out;
        if (path.startsWith("/files/") && file.isFile()) {
            out = Files.readAllBytes(file.toPath());
            type = "application/octet-stream";
        } else if (path.startsWith("/billing/")) {
            out = planPage(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            Object reply;
            try {
                if (!path.startsWith("/api/")) {
                    throw new Failure("0404", "Not found");
                }
                Map<String, String> p = new HashMap<>();
                Upload upload = read(ex, p);
                reply = handle(path.substring(5), p, upload);
            } catch (Failure f) {
                reply = f.reply;
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new Failure("0500", "Bad request: " + e).reply;
            }
            if (reply instanceof JsonObject) {
                JsonObject o = (JsonObject) reply;
                if (!o.has("status")) {
                    o.addProperty("status", "success");
                }
                o.addProperty("time", now());
                out = o.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // ---- Requests: form POST, gzip JSON, multipart ----

    private Upload read(HttpExchange ex, Map<String, String> p) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
        if (gzip) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        form(ex.getRequestURI().getRawQuery(), p);
        if (type.startsWith("multipart/")) {
            return multipart(body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p);
        }
        if (gzip || type.startsWith("application/json")) {
            JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                JsonElement v = e.getValue();
                if (!v.isJsonNull()) {
                    p.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        } else {
            form(new String(body, StandardCharsets.UTF_8), p);
        }
        return null;
    }

    private static void form(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static Upload multipart(byte[] body, String boundary, Map<String, String> p) {
        byte[] separator = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\""), fileName = Pattern.compile("filename=\"([^\"]*)\"");
        Upload upload = null;
        int at = indexOf(body, separator, 0);
        while (at >= 0 && at + separator.length + 2 <= body.length && body[at + separator.length] != '-') {
            int head = at + separator.length + 2;
            int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
            int next = indexOf(body, separator, content);
            String headers = new String(body, head, content - head, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, content, next - 2);
            Matcher n = name.matcher(headers), f = fileName.matcher(headers);
            if (f.find()) {
                upload = new Upload();
                upload.name = f.group(1);
                upload.bytes = value;
            } else if (n.find()) {
                p.put(n.group(1), new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return upload;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- Endpoints ----

    private synchronized Object handle(String endpoint, Map<String, String> p, Upload upload) throws IOException {
        if (endpoint.equals("users/requestCode")) {
            return requestCode(p);
        }
        if (endpoint.equals("users/verify")) {
            return verify(p);
        }
        Integer me = tokens.get(p.get("token"));
        if (me == null) {
            throw new Failure("0002", "Your session has ended, please sign in again");
        }
        int uid = me;
        lastActive.put(uid, now());
        if (endpoint.startsWith("tasks/") && !endpoint.matches("tasks/(get|info|create|log|comment|comments|export|search)")) {
            return changeTask(endpoint, p, uid);
        }
        JsonObject reply = new JsonObject(), data = new JsonObject();
        reply.add("data", data);
        Room room;
        Member member;
        JsonObject task;
        switch (endpoint) {
            case "threads/get":
                JsonArray threads = new JsonArray();
                boolean archived = p.containsKey("isArchived");
                for (Room r : rooms.values()) {
                    Member m = r.members.get(uid);
                    if (m != null && (archived ? m.archived == 1 : p.containsKey("after")
                            ? Math.max(r.updated, m.updated) >= num(p.get("after")) : m.archived == 0)) {
                        threads.add(summary(r, uid));
                    }
                }
                JsonObject billing = new JsonObject();
                billing.addProperty("plan", paidPlans.containsKey(uid) ? paidPlans.get(uid) : "");
                billing.addProperty("isCustomer", paidPlans.containsKey(uid) ? "yes" : "no");
                data.add("threads", threads);
                data.add("billing", billing);
                return reply;
            case "threads/info":
                room = room(p, uid, false);
                JsonObject counts = summary(room, uid);
                data.addProperty("completedTasks", num(counts, "completed"));
                data.addProperty("openTasks", num(counts, "total") - num(counts, "completed"));
                data.addProperty("chatEmail", "");
                data.add("users", counts.get("users"));
                return reply;
            case "threads/create":
                List<Integer> peers = people(p.get("numbers"), p.get("contacts"), uid);
                if (peers.size() == 1 && blocks.contains(uid + ">" + peers.get(0))) {
                    Failure blocked = new Failure("0133", "You have blocked " + s(users.get(peers.get(0)), "fullName") + ". Unblock to chat.");
                    JsonObject request = new JsonObject();
                    request.addProperty("offender", String.valueOf(peers.get(0)));
                    blocked.reply.add("request", request);
                    throw blocked;
                }
                String groupName = p.containsKey("name") ? p.get("name").trim() : "";
                room = peers.size() == 1 && groupName.isEmpty() ? direct(uid, peers.get(0)) : newRoom(uid, peers);
                room.name = groupName;
                room.group = room.group || !groupName.isEmpty();
                reply.add("data", summary(room, uid));
                return reply;
            case "threads/addUsers":
                room = room(p, uid, true);
                List<String> added = new ArrayList<>();
                for (int peer : people(p.get("numbers"), p.get("names"), uid)) {
                    Member m = room.members.get(peer);
                    if (m == null || m.left == 1) {
                        room.members.put(peer, new Member());
                        added.add(s(users.get(peer), "fullName"));
                    }
                }
                room.group = room.group || room.members.size() > 2;
                if (!added.isEmpty()) {
                    chat(room, uid, s(users.get(uid), "fullName") + " added " + String.join(", ", added), 2, null);
                }
                reply.add("data", summary(room, uid));
                reply.add("z", summary(room, uid));
                return reply;
            case "threads/pin":
            case "threads/unpin":
            case "threads/archive":
            case "threads/unarchive":
            case "threads/pushNotification":
                room = room(p, uid, false);
                member = room.members.get(uid);
                member.pinned = endpoint.equals("threads/pin") ? now() : endpoint.equals("threads/unpin") ? 0 : member.pinned;
                member.archived = endpoint.equals("threads/archive") ? 1 : endpoint.equals("threads/unarchive") ? 0 : member.archived;
                member.muted = endpoint.equals("threads/pushNotification") ? (int) num(p.get("disable")) : member.muted;
                member.updated = now();
                return z(reply, room, uid, null);
            case "threads/updatePicture":
                room = room(p, uid, true);
                room.picture = p.get("picture");
                room.updated = now();
                return z(reply, room, uid, null);
            case "threads/leave":
                room = room(p, uid, true);
                JsonObject left = chat(room, uid, s(users.get(uid), "fullName") + " left", 3, null);
                room.members.get(uid).left = 1;
                data.addProperty("chatId", num(left, "id"));
                data.addProperty("time", num(left, "time"));
                return z(reply, room, uid, null);
            case "threads/addAdmin":
            case "threads/removeAdmin":
            case "threads/removeUser":
            case "threads/delete":
                room = room(p, uid, true);
                member = room.members.get((int) num(p.get("uid")));
                if (!room.members.get(uid).admin.equals("1") || (member == null && !endpoint.equals("threads/delete"))) {
                    throw new Failure("0131", "Only an administrator can change this project");
                }
                if (endpoint.equals("threads/delete")) {
                    rooms.remove(room.id);
                    return reply;
                }
                member.admin = endpoint.equals("threads/addAdmin") ? "1" : "0";
                member.left = endpoint.equals("threads/removeUser") ? 1 : member.left;
                room.updated = now();
                return z(reply, room, uid, null);
            case "chat/get":
                room = room(p, uid, false);
                member = room.members.get(uid);
                long id = num(p.get("id")), before = num(p.get("before")), after = num(p.get("after"));
                List<JsonObject> picked = new ArrayList<>();
                for (JsonObject c : of(chats, "tid", room.id)) {
                    long cid = num(c, "id");
                    if (id > 0 ? cid == id : before > 0 ? cid < before : cid > after || cid == after && p.containsKey("includeAfter")) {
                        picked.add(c);
                    }
                }
                int limit = p.containsKey("limit") ? (int) num(p.get("limit")) : 50;
                picked = before == 0 && after > 0 ? picked.subList(0, Math.min(limit, picked.size()))
                        : picked.subList(Math.max(0, picked.size() - limit), picked.size());
                if (member.left == 0 && !picked.isEmpty()) {
                    member.lastRead = Math.max(member.lastRead, (int) num(picked.get(picked.size() - 1), "id"));
                }
                JsonArray sent = new JsonArray();
                for (JsonObject c : picked) {
                    sent.add(chatJson(c));
                }
                data.add("chats", page(sent));
                return reply;
            case "chat/create":
            case "chat/copy":
                room = room(p, uid, true);
                JsonObject source = endpoint.equals("chat/copy") ? chats.get((int) num(p.get("mid"))) : null;
                if (source != null && !rooms.get((int) num(source, "tid")).members.containsKey(uid)) {
                    source = null;
                }
                if (endpoint.equals("chat/copy") && source == null) {
                    throw new Failure("0142", "Message not found");
                }
                JsonObject message = chat(room, uid, source != null ? s(source, "message") : p.get("message"), 0, null);
                if (source != null && source.has("attachment")) {
                    message.add("attachment", source.get("attachment"));
                }
                JsonObject replyTo = chats.get((int) num(p.get("replyTo")));
                if (replyTo != null && num(replyTo, "tid") == room.id) {
                    message.addProperty("replyTo", num(replyTo, "id"));
                }
                data.addProperty("chatId", num(message, "id"));
                data.addProperty("time", num(message, "time"));
                return z(reply, room, uid, null);
            case "chat/typing":
                return z(reply, room(p, uid, true), uid, null);
            case "chat/action":
                room(p, uid, false);
                return reply;
            case "chat/export":
                room = room(p, uid, false);
                StringBuilder text = new StringBuilder("Conversation: " + summary(room, uid).get("name").getAsString() + "\n\n");
                for (JsonObject c : of(chats, "tid", room.id)) {
                    JsonObject shown = chatJson(c);
                    text.append(date(num(c, "time"), "yyyy-MM-dd HH:mm")).append(' ').append(s(shown, "name")).append(": ")
                            .append(c.has("attachment") && s(c, "message").isEmpty() ? s(c.getAsJsonObject("attachment"), "url") : s(c, "message")).append('\n');
                }
                return text.toString();
            case "lists/create":
                room = room(p, uid, true);
                JsonObject list = record(lists);
                list.addProperty("tid", room.id);
                list.addProperty("name", p.get("name"));
                list.addProperty("position", of(lists, "tid", room.id).size() - 1);
                list.addProperty("listEmail", "");
                list.addProperty("archived", 0);
                return z(reply, changed(room, list), uid, listJson(list));
            case "lists/update":
            case "lists/archive":
            case "lists/reorder":
                list = lists.get((int) num(p.get(endpoint.equals("lists/reorder") ? "lid" : "id")));
                if (list == null) {
                    throw new Failure("0142", "List not found");
                }
                p.put("tid", s(list, "tid"));
                room = room(p, uid, true);
                if (endpoint.equals("lists/update")) {
                    list.addProperty("name", p.get("name"));
                } else if (endpoint.equals("lists/archive")) {
                    list.addProperty("archived", 1);
                } else {
                    List<JsonObject> order = sorted(of(lists, "tid", room.id));
                    order.remove(list);
                    order.add(Math.max(0, Math.min((int) num(p.get("position")), order.size())), list);
                    reposition(order);
                }
                return z(reply, changed(room, list), uid, listJson(list));
            case "tasks/get":
                room = room(p, uid, false);
                JsonArray listData = new JsonArray(), taskData = new JsonArray();
                for (JsonObject l : sorted(of(lists, "tid", room.id))) {
                    listData.add(listJson(l));
                }
                for (JsonObject t : sorted(of(tasks, "tid", room.id))) {
                    boolean closed = num(t, "isClosed") == 1;
                    if ((p.containsKey("after") ? num(t, "time") >= num(p.get("after")) : num(t, "archived") == 0)
                            && !(p.containsKey("isOpen") && closed) && !(p.containsKey("isClosed") && !closed)) {
                        taskData.add(taskJson(t));
                    }
                }
                data.add("lists", page(listData));
                data.add("tasks", page(taskData));
                return reply;
            case "tasks/info":
                task = task(p.get("taskId"), uid, false);
                reply.add("data", data = taskJson(task));
                JsonArray taskLists = new JsonArray(), logData = new JsonArray();
                for (JsonObject l : sorted(of(lists, "tid", (int) num(task, "tid")))) {
                    taskLists.add(listJson(l));
                }
                for (JsonObject l : of(logs, "taskId", (int) num(task, "id"))) {
                    JsonObject shown = l.deepCopy();
                    shown.add("creator", users.get((int) num(l, "creator")));
                    logData.add(shown);
                }
                JsonObject comments = new JsonObject();
                comments.addProperty("count", num(data, "comments"));
                data.add("comments", comments);
                data.add("lists", page(taskLists));
                data.add("logs", logData);
                return reply;
            case "tasks/create":
                room = room(p, uid, true);
                list = lists.get((int) num(p.get("lid")));
                if (list == null || num(list, "tid") != room.id) {
                    throw new Failure("0142", "List not found");
                }
                task = record(tasks);
                int position = 0;
                for (JsonObject t : of(tasks, "lid", (int) num(list, "id"))) {
                    position = Math.max(position, (int) num(t, "position") + 1);
                }
                for (String key : new String[]{"closedOn", "closedByName", "emailFid", "emailFrom", "emailUrl",
                        "isRecurring", "parentTask", "recurrencePattern", "recurrenceFrom", "recurrenceEndType",
                        "recurrenceEndValue", "recurrenceDays", "repeatsEvery", "recurrenceCount"}) {
                    task.addProperty(key, "");
                }
                task.addProperty("tid", room.id);
                task.addProperty("lid", num(list, "id"));
                task.addProperty("name", p.get("name"));
                task.addProperty("description", p.containsKey("description") ? p.get("description") : "");
                task.addProperty("position", position);
                task.addProperty("due", epoch(p.get("due")));
                task.addProperty("priority", p.containsKey("priority") ? p.get("priority") : "2");
                task.addProperty("isClosed", 0);
                task.addProperty("closedBy", 0);
                task.addProperty("creator", uid);
                task.addProperty("creatorName", s(users.get(uid), "fullName"));
                task.addProperty("created", now());
                task.addProperty("archived", 0);
                task.addProperty("status", 0);
                assign(task, p.get("assignedTo"), true);
                event(task, uid, "added", 14);
                JsonObject created = taskJson(task);
                created.addProperty("attachments", created.getAsJsonObject("attachments").get("count").getAsInt());
                return z(reply, changed(room, task), uid, created);
            case "tasks/log":
                task = task(p.get("taskId"), uid, true);
                JsonObject log = record(logs);
                log.addProperty("tid", num(task, "tid"));
                log.addProperty("taskId", num(task, "id"));
                log.addProperty("log", num(p.get("log")));
                log.addProperty("comment", p.containsKey("comment") ? p.get("comment") : "");
                log.addProperty("creator", uid);
                log.addProperty("created", now());
                data.addProperty("id", num(log, "id"));
                return z(reply, changed(rooms.get((int) num(task, "tid")), task), uid, null);
            case "tasks/comment":
                task = task(p.get("taskId"), uid, true);
                reply.add("data", comment(task, uid, p.get("comment"), new JsonObject()));
                return z(reply, changed(rooms.get((int) num(task, "tid")), task), uid, null);
            case "tasks/comments":
            case "activity/index":
                boolean onlyComments = endpoint.equals("tasks/comments");
                long below = onlyComments ? num(p.get("after")) : 0, skip = num(p.get("offset"));
                limit = p.containsKey("limit") ? (int) num(p.get("limit")) : 50;
                JsonArray found = new JsonArray();
                List<JsonObject> newest = new ArrayList<>(entries.values());
                Collections.reverse(newest);
                for (JsonObject e : newest) {
                    if (rooms.get((int) num(e, "tid")).members.containsKey(uid) && found.size() < limit
                            && (!p.containsKey("tid") || num(e, "tid") == num(p.get("tid")))
                            && (!p.containsKey("taskId") || num(e, "taskId") == num(p.get("taskId")))
                            && (!p.containsKey("creator") || num(e, "creator") == num(p.get("creator")))
                            && (!onlyComments || num(e, "isComment") == 1 && num(e, "archived") == 0)
                            && (below == 0 || num(e, "id") < below) && skip-- <= 0) {
                        found.add(entryJson(e));
                    }
                }
                reply.addProperty("count", found.size());
                reply.add("data", found);
                return reply;
            case "tasks/export":
                room = room(p, uid, false);
                StringBuilder csv = new StringBuilder("List,Item,Status,Due,Created by\n");
                long status = num(p.get("status"));
                for (JsonObject t : sorted(of(tasks, "tid", room.id))) {
                    boolean closed = num(t, "isClosed") == 1;
                    if (num(t, "archived") == 0 && (status == 0 || status == 2 == closed)) {
                        String[] cells = {s(lists.get((int) num(t, "lid")), "name"), s(t, "name"), closed ? "Completed" : "Open",
                                s(t, "due").isEmpty() ? "" : date(num(t, "due"), "yyyy-MM-dd HH:mm"), s(t, "creatorName")};
                        for (int i = 0; i < cells.length; i++) {
                            csv.append('"').append(cells[i].replace("\"", "\"\"")).append(i < cells.length - 1 ? "\"," : "\"\n");
                        }
                    }
                }
                return csv.toString();
            case "tasks/search":
                String words = p.containsKey("search") ? p.get("search").trim().toLowerCase(Locale.ROOT) : "";
                long from = num(p.get("offset")), pageSize = p.containsKey("limit") ? num(p.get("limit")) : 20;
                JsonArray matches = new JsonArray();
                for (JsonObject t : tasks.values()) {
                    if (!words.isEmpty() && num(t, "archived") == 0
                            && rooms.get((int) num(t, "tid")).members.containsKey(uid)
                            && (s(t, "name") + "\n" + s(t, "description")).toLowerCase(Locale.ROOT).contains(words)
                            && matches.size() < pageSize && from-- <= 0) {
                        JsonObject shown = taskJson(t);
                        JsonArray assignedUsers = new JsonArray();
                        for (String assignee : s(t, "assignedTo").split("\\|")) {
                            if (!assignee.isEmpty()) {
                                assignedUsers.add(users.get((int) num(assignee)));
                            }
                        }
                        shown.add("assignedToUsers", assignedUsers);
                        matches.add(shown);
                    }
                }
                data.add("tasks", page(matches));
                return reply;
            case "uploads":
                return upload(p, upload, uid);
            case "uploadsCheck":
                if (stored(p) == null) {
                    throw new Failure("0404", "File not uploaded yet");
                }
                return reply;
            case "files/get":
                room = room(p, uid, false);
                JsonArray items = new JsonArray();
                for (JsonObject a : of(attachments, "tid", room.id)) {
                    if (num(a, "chatId") > 0 && num(a, "id") > num(p.get("after"))) {
                        JsonObject item = a.deepCopy();
                        item.addProperty("filesConnectId", num(a, "id"));
                        item.addProperty("path", s(a, "fullPath"));
                        item.addProperty("params", "");
                        item.addProperty("width", "");
                        item.addProperty("height", "");
                        items.add(item);
                    }
                }
                reply.addProperty("count", items.size());
                reply.add("data", items);
                return reply;
            case "contacts/sync":
                JsonArray synced = new JsonArray();
                for (JsonElement e : JsonParser.parseString(p.get("contacts")).getAsJsonArray()) {
                    JsonObject contact = e.getAsJsonObject(), result = new JsonObject();
                    Integer known = userIds.get(phone(s(contact, "number"), s(users.get(uid), "countryCode")));
                    result.add("id", contact.get("id"));
                    result.addProperty("isZala", known != null && s(users.get(known), "zala").equals("1") ? 1 : 0);
                    synced.add(result);
                }
                reply.add("data", synced);
                return reply;
            case "users/blocked":
                JsonArray blockedUsers = new JsonArray();
                for (JsonObject u : users.values()) {
                    if (blocks.contains(uid + ">" + s(u, "id"))) {
                        blockedUsers.add(u);
                    }
                }
                data.add("contacts", blockedUsers);
                return reply;
            case "users/block":
            case "users/unblock":
                JsonObject offender = users.get((int) num(p.get("offender")));
                if (offender == null) {
                    throw new Failure("0142", "User not found");
                }
                if (endpoint.equals("users/block")) {
                    blocks.add(uid + ">" + s(offender, "id"));
                } else {
                    blocks.remove(uid + ">" + s(offender, "id"));
                }
                room = direct(uid, (int) num(offender, "id"));
                room.updated = now();
                return z(reply, room, uid, null);
            case "online":
                if (!String.valueOf(p.get("key")).equals(onlineKeys.get(uid))) {
                    throw new Failure("0004", "Wrong online request key");
                }
                JsonObject times = new JsonObject();
                for (String other : String.valueOf(p.get("uids")).split("_")) {
                    Long active = lastActive.get((int) num(other));
                    data.addProperty("u" + num(other), active != null && now() - active <= ONLINE_SECONDS ? 1 : 0);
                    times.addProperty("u" + num(other), active == null ? 0 : active);
                }
                data.add("lastActive", times);
                return reply;
            case "users/tokens/subscribe":
                data.addProperty("pubnubAuthKey", key());
                data.addProperty("pubnubTokenValidity", now() + 24 * 3600);
                data.addProperty("expiresIn", 24 * 60);
                return reply;
            default:
                throw new Failure("0404", "Unknown endpoint " + endpoint);
        }
    }

    /** The queued task changes: each updates the task, notes it as activity and replies z.d. */
    private JsonObject changeTask(String endpoint, Map<String, String> p, int uid) {
        JsonObject task = task(p.containsKey("taskId") ? p.get("taskId") : p.get("id"), uid, true);
        Room room = rooms.get((int) num(task, "tid"));
        String verb = "updated";
        switch (endpoint) {
            case "tasks/complete":
                task.addProperty("isClosed", 1);
                task.addProperty("closedBy", uid);
                task.addProperty("closedByName", s(users.get(uid), "fullName"));
                task.addProperty("closedOn", now());
                event(task, uid, "completed", 21);
                verb = null;
                break;
            case "tasks/reopen":
                task.addProperty("isClosed", 0);
                task.addProperty("closedBy", 0);
                task.addProperty("closedByName", "");
                task.addProperty("closedOn", "");
                verb = "reopened";
                break;
            case "tasks/update":
            case "tasks/description":
                for (String key : new String[]{"name", "description"}) {
                    if (p.containsKey(key)) {
                        task.addProperty(key, p.get(key));
                    }
                }
                if (p.containsKey("removeDescription")) {
                    task.addProperty("description", "");
                }
                break;
            case "tasks/archive":
                task.addProperty("archived", p.containsKey("archived") ? num(p.get("archived")) : 1);
                verb = "deleted";
                break;
            case "tasks/priority":
                task.addProperty("priority", p.get("priority"));
                break;
            case "tasks/dueDate":
                task.addProperty("due", p.containsKey("remove") ? "" : epoch(p.get("due")));
                break;
            case "tasks/assignTo":
            case "tasks/removeUsers":
                assign(task, p.get("uids"), endpoint.equals("tasks/assignTo"));
                break;
            case "tasks/move":
            case "tasks/reorder":
                JsonObject list = lists.get((int) num(p.get(endpoint.equals("tasks/move") ? "toList" : "targetListId")));
                if (list == null || num(list, "tid") != room.id) {
                    throw new Failure("0142", "List not found");
                }
                task.addProperty("lid", num(list, "id"));
                List<JsonObject> order = new ArrayList<>();
                for (JsonObject t : sorted(of(tasks, "lid", (int) num(list, "id")))) {
                    if (t != task && num(t, "isClosed") == 0) {
                        order.add(t);
                    }
                }
                order.add(Math.max(0, Math.min((int) num(p.get("position")), order.size())), task);
                reposition(order);
                for (String key : new String[]{"sourceTaskOrder", "targetTaskOrder"}) {
                    int at = 0;
                    for (String id : String.valueOf(p.get(key)).split("_")) {
                        JsonObject t = tasks.get((int) num(id));
                        if (t != null && num(t, "tid") == room.id) {
                            t.addProperty("position", at++);
                            t.addProperty("time", now());
                        }
                    }
                }
                verb = "moved";
                break;
            case "tasks/recurrence":
                boolean remove = p.containsKey("isArchive");
                task.addProperty("isRecurring", remove ? "" : "1");
                for (String key : new String[]{"recurrencePattern", "recurrenceFrom", "recurrenceEndType", "recurrenceEndValue",
                        "recurrenceDays", "repeatsEvery", "recurrenceCount"}) {
                    // An end date (end type 2) comes as the app's shown date; it is served as epoch seconds.
                    task.addProperty(key, remove || !p.containsKey(key) ? "" : key.equals("recurrenceEndValue")
                            && num(p.get("recurrenceEndType")) == 2 ? epoch(p.get(key)) : p.get(key));
                }
                break;
            case "tasks/removeAttachment":
                JsonObject attachment = attachments.get((int) num(p.get("attachmentId")));
                if (attachment != null && num(attachment, "taskId") == num(task, "id")) {
                    attachment.addProperty("archived", 1);
                }
                break;
            default:
                throw new Failure("0404", "Unknown endpoint " + endpoint);
        }
        if (verb != null) {
            entry(task, uid, verb + " " + s(task, "name"), 0, null);
        }
        return z(new JsonObject(), changed(room, task), uid, taskJson(task));
    }

    /** api/uploads: with a file, stores it; without one, finds it by md5, extension and size. */
    private JsonObject upload(Map<String, String> p, Upload upload, int uid) throws IOException {
        JsonObject file = upload == null ? stored(p) : null;
        if (upload != null) {
            file = record(files);
            String extension = p.containsKey("extension") ? p.get("extension") : upload.name.replaceAll("^[^.]*\\.?", "");
            File target = new File(folder, s(file, "id") + (extension.isEmpty() ? "" : "." + extension));
            Files.write(target.toPath(), upload.bytes);
            file.addProperty("md5", md5(upload.bytes));
            file.addProperty("extension", extension);
            file.addProperty("size", upload.bytes.length);
            file.addProperty("name", upload.name);
            file.addProperty("fullPath", base + "files/" + target.getName());
        } else if (file == null) {
            throw new Failure("0404", "File not uploaded yet");
        }
        JsonObject task = p.containsKey("taskId") ? task(p.get("taskId"), uid, true) : null;
        Room room = task != null ? rooms.get((int) num(task, "tid")) : p.containsKey("tid") ? room(p, uid, true) : null;
        String extension = s(file, "extension").toLowerCase();
        // The app's attachment types (CommonHelper.getAttachmentType): a photo 1, a video 2, audio 4, any other file 3.
        int type = extension.matches("jpe?g|png|gif|bmp|webp") ? 1 : extension.matches("mp4|3gp|mkv|mov|avi|webm|m4v") ? 2
                : extension.matches("mp3|m4a|aac|wav|amr|ogg|flac") ? 4 : 3;
        JsonObject a = record(attachments);
        a.addProperty("fullPath", s(file, "fullPath"));
        a.addProperty("url", s(file, "fullPath"));
        for (String thumb : new String[]{"thumb", "thumb_m", "thumb_l"}) {
            a.addProperty(thumb, type == 1 ? s(file, "fullPath") : "");
        }
        a.addProperty("name", p.containsKey("name") ? p.get("name") : s(file, "name"));
        a.addProperty("extension", s(file, "extension"));
        a.addProperty("size", num(file, "size"));
        a.addProperty("isPhoto", type);
        a.addProperty("type", type);
        a.addProperty("caption", "");
        a.addProperty("creator", uid);
        a.addProperty("uploadedBy", s(users.get(uid), "fullName"));
        a.addProperty("time", now());
        a.addProperty("tid", room == null ? 0 : room.id);
        a.addProperty("taskId", task != null && !p.containsKey("isComment") ? num(task, "id") : 0);
        a.addProperty("archived", 0);
        JsonObject reply = new JsonObject(), data = a.deepCopy(), d = null;
        reply.add("data", data);
        if (task != null && p.containsKey("isComment")) {
            data.add("d", comment(task, uid, "", a));
            data.addProperty("taskId", num(task, "id"));
            changed(room, task);
        } else if (task != null) {
            entry(task, uid, "attached " + s(a, "name") + " to " + s(task, "name"), 0, null);
            changed(room, task);
        } else if (room != null && p.containsKey("isChat")) {
            JsonObject message = chat(room, uid, "", 0, null);
            JsonObject attachment = new JsonObject();
            for (String key : new String[]{"type", "url", "thumb", "thumb_m", "thumb_l", "name", "extension", "size", "caption"}) {
                attachment.add(key, a.get(key));
            }
            attachment.addProperty("attachmentId", num(a, "id"));
            // A chat's attachment size is text: ChatRecyclerAdapter parses it as a decimal string.
            attachment.addProperty("size", s(a, "size"));
            message.add("attachment", attachment);
            JsonObject replyTo = chats.get((int) num(p.get("replyTo")));
            if (replyTo != null && num(replyTo, "tid") == room.id) {
                message.addProperty("replyTo", num(replyTo, "id"));
            }
            a.addProperty("chatId", num(message, "id"));
            d = chatJson(message);
            d.addProperty("chatId", num(message, "id"));
            d.addProperty("attachmentId", num(a, "id"));
        }
        return room == null ? reply : z(reply, room, uid, d);
    }

    private JsonObject stored(Map<String, String> p) {
        for (JsonObject f : files.values()) {
            if (s(f, "md5").equalsIgnoreCase(String.valueOf(p.get("md5"))) && s(f, "extension").equals(p.get("extension"))
                    && num(f, "size") == num(p.get("size"))) {
                return f;
            }
        }
        return null;
    }

    // ---- Sign-up ----

    private JsonObject requestCode(Map<String, String> p) {
        String phone = signUpPhone(p);
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        sms.put(phone, "Zala verification code: " + code);
        lastSms = sms.get(phone);
        System.out.println("SMS to " + phone + ": " + sms.get(phone));
        JsonObject reply = new JsonObject(), data = new JsonObject();
        data.addProperty("phoneNumber", phone);
        reply.add("data", data);
        return reply;
    }

    private JsonObject verify(Map<String, String> p) {
        String phone = signUpPhone(p);
        if (!String.valueOf(p.get("code")).equals(codes.get(phone))) {
            throw new Failure("0010", "The verification code is not right");
        }
        codes.remove(phone);
        JsonObject u = user(phone, "");
        String countryCode = digits(p.get("countryCode"));
        u.addProperty("zala", "1");
        u.addProperty("countryCode", "+" + countryCode);
        u.addProperty("number", phone.substring(1 + countryCode.length()));
        if (p.containsKey("name") && !p.get("name").trim().isEmpty()) {
            rename(u, p.get("name"));
        }
        int uid = (int) num(u, "id");
        String token = key();
        tokens.put(token, uid);
        onlineKeys.put(uid, key());
        JsonObject reply = new JsonObject(), data = u.deepCopy();
        data.addProperty("token", token);
        data.addProperty("onlineRequestToken", onlineKeys.get(uid));
        data.addProperty("isDeveloper", developers.contains(phone) ? 1 : 0);
        reply.add("data", data);
        return reply;
    }

    /**
     * Stand-in for the billing site's plan page (billing/..., which CCUpdate opens with ?uid=&key=):
     * billing is not rebuilt, so it only says the account's plan from the billing data above
     * (unpaid unless setPaidPlan gave one) and grants nothing.
     */
    private synchronized String planPage(String query) throws UnsupportedEncodingException {
        Map<String, String> p = new HashMap<>();
        form(query, p);
        String plan = paidPlans.get((int) num(p.get("uid")));
        return "<!-- Stand-in plan page: billing is not rebuilt; nothing can be bought or granted here. -->\n"
                + "<html><head><title>Zala Pro</title></head><body><h1>Zala Pro</h1><p>Your plan: "
                + (plan == null ? "Free (unpaid)" : plan + " (paid)") + "</p><p>Plans can't be bought here.</p></body></html>\n";
    }

    /** A phone number in E.164 form; a number without "+" or "00" is taken as national. */
    private static String phone(String number, String countryCode) {
        String raw = String.valueOf(number).trim(), digits = digits(raw);
        return raw.startsWith("+") ? "+" + digits : raw.startsWith("00") ? "+" + digits.substring(2)
                : "+" + digits(countryCode) + digits.replaceFirst("^0+", "");
    }

    /** The phone number of a sign-up call, which needs both parts. */
    private static String signUpPhone(Map<String, String> p) {
        if (digits(p.get("countryCode")).isEmpty() || digits(p.get("number")).isEmpty()) {
            throw new Failure("0011", "Enter a country code and a phone number");
        }
        return phone(p.get("number"), p.get("countryCode"));
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private String key() {
        return new BigInteger(130, random).toString(32);
    }

    // ---- State helpers ----

    private JsonObject record(Map<Integer, JsonObject> table) {
        JsonObject o = new JsonObject();
        o.addProperty("id", ++lastId);
        o.addProperty("time", now());
        table.put(lastId, o);
        return o;
    }

    private JsonObject user(String phone, String name) {
        if (userIds.containsKey(phone)) {
            return users.get(userIds.get(phone));
        }
        JsonObject u = record(users);
        u.remove("time");
        userIds.put(phone, lastId);
        rename(u, name.trim().isEmpty() ? phone : name);
        u.addProperty("nameMid", "");
        u.addProperty("picture", "");
        u.addProperty("zala", "0");
        u.addProperty("countryCode", "");
        u.addProperty("number", phone.substring(1));
        u.addProperty("phoneNumber", phone);
        u.addProperty("admin", "0");
        u.addProperty("archived", "0");
        return u;
    }

    private static void rename(JsonObject u, String name) {
        String[] parts = name.trim().split("\\s+", 2);
        String last = parts.length > 1 ? parts[1] : "";
        u.addProperty("firstName", parts[0]);
        u.addProperty("lastName", last);
        u.addProperty("fullName", name.trim());
        u.addProperty("initials", (parts[0].substring(0, 1) + (last.isEmpty() ? "" : last.substring(0, 1))).toUpperCase());
    }

    /** The users named by the JSON-array texts of numbers and names, made on first sight. */
    private List<Integer> people(String numbers, String names, int uid) {
        JsonArray numberList = JsonParser.parseString(numbers).getAsJsonArray();
        JsonArray nameList = names == null ? new JsonArray() : JsonParser.parseString(names).getAsJsonArray();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < numberList.size(); i++) {
            String name = i < nameList.size() ? nameList.get(i).getAsString() : "";
            int id = (int) num(user(phone(numberList.get(i).getAsString(), s(users.get(uid), "countryCode")), name), "id");
            if (id != uid && !ids.contains(id)) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            throw new Failure("0142", "Choose someone other than yourself");
        }
        return ids;
    }

    private Room newRoom(int uid, List<Integer> peers) {
        Room room = new Room(++lastId);
        room.members.put(uid, new Member());
        room.members.get(uid).admin = "1";
        for (int peer : peers) {
            room.members.put(peer, new Member());
        }
        room.group = peers.size() > 1;
        rooms.put(room.id, room);
        return room;
    }

    /** The one-to-one thread of two users, made when they have none. */
    private Room direct(int uid, int peer) {
        for (Room room : rooms.values()) {
            if (!room.group && room.members.containsKey(uid) && room.members.containsKey(peer)) {
                return room;
            }
        }
        return newRoom(uid, Collections.singletonList(peer));
    }

    /** The thread named by p's tid, if uid is in it; for a write, also not left or blocked. */
    private Room room(Map<String, String> p, int uid, boolean write) {
        Room room = rooms.get((int) num(p.get("tid")));
        if (room == null || !room.members.containsKey(uid)) {
            throw new Failure("0024", "Conversation not found");
        }
        if (write && (room.members.get(uid).left == 1 || blockedIn(room, uid))) {
            throw new Failure("0130", "You can't send to this conversation");
        }
        return room;
    }

    private boolean blockedIn(Room room, int uid) {
        for (int other : room.members.keySet()) {
            if (!room.group && blocks.contains(other + ">" + uid)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject task(String id, int uid, boolean write) {
        JsonObject task = tasks.get((int) num(id));
        if (task == null) {
            throw new Failure("0023", "Item not found");
        }
        Map<String, String> tid = new HashMap<>();
        tid.put("tid", s(task, "tid"));
        room(tid, uid, write);
        return task;
    }

    private Room changed(Room room, JsonObject o) {
        o.addProperty("time", now());
        room.updated = now();
        return room;
    }

    private JsonObject chat(Room room, int uid, String message, int type, JsonObject task) {
        JsonObject c = record(chats);
        c.addProperty("tid", room.id);
        c.addProperty("creator", uid);
        c.addProperty("message", message == null ? "" : message);
        c.addProperty("type", type);
        c.addProperty("taskId", task == null ? 0 : num(task, "id"));
        c.addProperty("task", task == null ? "" : s(task, "name"));
        room.updated = now();
        return c;
    }

    /** A task event: an activity entry and a chat card of the given type. */
    private void event(JsonObject task, int uid, String verb, int type) {
        entry(task, uid, verb + " " + s(task, "name"), 0, null);
        chat(rooms.get((int) num(task, "tid")), uid, s(task, "name"), type, task);
    }

    private JsonObject entry(JsonObject task, int uid, String message, int isComment, JsonObject info) {
        JsonObject e = record(entries);
        e.addProperty("tid", num(task, "tid"));
        e.addProperty("taskId", num(task, "id"));
        e.addProperty("creator", uid);
        e.addProperty("message", message);
        e.addProperty("isComment", isComment);
        e.addProperty("pos", "");
        e.addProperty("archived", 0);
        if (info == null) {
            info = new JsonObject();
            info.addProperty("name", s(task, "name"));
        }
        e.add("info", info);
        return e;
    }

    private JsonObject comment(JsonObject task, int uid, String text, JsonObject info) {
        JsonObject e = entry(task, uid, text, 1, info);
        chat(rooms.get((int) num(task, "tid")), uid, text.isEmpty() ? s(info, "name") : text, 31, task);
        return entryJson(e);
    }

    private void assign(JsonObject task, String uids, boolean add) {
        Set<String> assigned = new LinkedHashSet<>(Arrays.asList(s(task, "assignedTo").replaceAll("^\\||\\|$", "").split("\\|")));
        for (String id : String.valueOf(uids).split("_")) {
            if (add && users.containsKey((int) num(id))) {
                assigned.add(String.valueOf(num(id)));
            } else if (!add) {
                assigned.remove(String.valueOf(num(id)));
            }
        }
        assigned.remove("");
        task.addProperty("assignedTo", assigned.isEmpty() ? "" : "|" + String.join("|", assigned) + "|");
        task.addProperty("assigned", assigned.size());
    }

    private static void reposition(List<JsonObject> order) {
        for (int i = 0; i < order.size(); i++) {
            order.get(i).addProperty("position", i);
            order.get(i).addProperty("time", now());
        }
    }

    // ---- Reply shapes ----

    /** Adds the thread summary z (with d when given) to a reply. */
    private JsonObject z(JsonObject reply, Room room, int uid, JsonObject d) {
        JsonObject z = summary(room, uid);
        if (d != null) {
            z.add("d", d);
        }
        reply.add("z", z);
        return reply;
    }

    /** A thread as uid sees it: the threads/get entry, which is also the summary z. */
    private JsonObject summary(Room room, int uid) {
        Member me = room.members.get(uid);
        JsonObject peer = null, last = null, o = new JsonObject();
        List<String> names = new ArrayList<>();
        JsonArray members = new JsonArray();
        for (Map.Entry<Integer, Member> m : room.members.entrySet()) {
            JsonObject u = users.get(m.getKey());
            if (m.getKey() != uid) {
                peer = u;
            }
            if (m.getKey() != uid && m.getValue().left == 0) {
                names.add(s(u, "firstName"));
            }
            if (m.getValue().left == 0) {
                JsonObject member = u.deepCopy();
                member.addProperty("admin", m.getValue().admin);
                member.addProperty("archived", String.valueOf(m.getValue().archived));
                members.add(member);
            }
        }
        int unread = 0, total = 0, completed = 0;
        for (JsonObject c : of(chats, "tid", room.id)) {
            last = c;
            unread += num(c, "creator") != uid && num(c, "id") > me.lastRead ? 1 : 0;
        }
        for (JsonObject t : of(tasks, "tid", room.id)) {
            total += num(t, "archived") == 0 ? 1 : 0;
            completed += num(t, "archived") == 0 && num(t, "isClosed") == 1 ? 1 : 0;
        }
        o.addProperty("id", room.id);
        o.addProperty("tid", room.id);
        o.addProperty("name", !room.name.isEmpty() ? room.name : room.group ? String.join(", ", names) : s(peer, "fullName"));
        o.addProperty("picture", room.group ? room.picture : s(peer, "picture"));
        o.addProperty("isGroup", room.group ? "1" : s(peer, "phoneNumber").substring(1));
        o.addProperty("message", last == null ? "" : s(last, "message").isEmpty() && last.has("attachment")
                ? s(last.getAsJsonObject("attachment"), "name") : s(last, "message"));
        o.addProperty("messageUid", last == null ? 0 : num(last, "creator"));
        o.addProperty("time", last == null ? room.created : num(last, "time"));
        o.addProperty("status", last == null ? 0 : status(last));
        o.addProperty("unread", unread);
        o.addProperty("total", total);
        o.addProperty("completed", completed);
        o.addProperty("pinned", me.pinned);
        o.addProperty("archived", me.archived);
        o.addProperty("isMuted", me.muted);
        o.addProperty("isLeft", String.valueOf(me.left));
        o.addProperty("blocked", blockedIn(room, uid) ? 1 : 0);
        o.addProperty("color", "");
        o.addProperty("chatEmail", "");
        o.add("users", page(members));
        return o;
    }

    /** 1 sent, 5 fetched by some of the other members, 6 fetched by all of them. */
    private int status(JsonObject chat) {
        int others = 0, read = 0;
        for (Map.Entry<Integer, Member> m : rooms.get((int) num(chat, "tid")).members.entrySet()) {
            if (m.getKey() != num(chat, "creator") && m.getValue().left == 0) {
                others++;
                read += m.getValue().lastRead >= num(chat, "id") ? 1 : 0;
            }
        }
        return read == 0 ? 1 : read < others ? 5 : 6;
    }

    private JsonObject chatJson(JsonObject c) {
        JsonObject o = c.deepCopy(), creator = users.get((int) num(c, "creator"));
        o.addProperty("number", s(creator, "phoneNumber"));
        o.addProperty("name", s(creator, "fullName"));
        o.addProperty("formattedMessage", s(c, "message"));
        o.addProperty("status", status(c));
        JsonObject replyTo = chats.get((int) num(c, "replyTo"));
        o.remove("replyTo");
        if (replyTo != null) {
            JsonObject r = new JsonObject(), by = users.get((int) num(replyTo, "creator"));
            r.addProperty("id", num(replyTo, "id"));
            r.addProperty("message", s(replyTo, "message"));
            r.addProperty("name", s(by, "fullName"));
            r.addProperty("number", s(by, "phoneNumber"));
            if (replyTo.has("attachment")) {
                for (String key : new String[]{"url", "thumb", "caption"}) {
                    r.add(key, replyTo.getAsJsonObject("attachment").get(key));
                }
            }
            o.add("replyTo", r);
        }
        return o;
    }

    private JsonObject listJson(JsonObject l) {
        JsonObject o = l.deepCopy();
        int open = 0, closed = 0;
        for (JsonObject t : of(tasks, "lid", (int) num(l, "id"))) {
            open += num(t, "archived") == 0 && num(t, "isClosed") == 0 ? 1 : 0;
            closed += num(t, "archived") == 0 && num(t, "isClosed") == 1 ? 1 : 0;
        }
        o.addProperty("open", open);
        o.addProperty("closed", closed);
        return o;
    }

    private JsonObject taskJson(JsonObject t) {
        JsonObject o = t.deepCopy();
        JsonArray files = new JsonArray();
        for (JsonObject a : of(attachments, "taskId", (int) num(t, "id"))) {
            if (num(a, "archived") == 0) {
                files.add(a);
            }
        }
        int comments = 0, logged = 0;
        for (JsonObject e : of(entries, "taskId", (int) num(t, "id"))) {
            comments += num(e, "isComment") == 1 && num(e, "archived") == 0 ? 1 : 0;
        }
        for (JsonObject l : of(logs, "taskId", (int) num(t, "id"))) {
            logged += num(l, "log");
        }
        o.add("attachments", page(files));
        o.addProperty("comments", comments);
        o.addProperty("loggedTime", logged);
        return o;
    }

    private JsonObject entryJson(JsonObject e) {
        JsonObject o = e.deepCopy();
        o.add("creator", users.get((int) num(e, "creator")));
        return o;
    }

    private static JsonObject page(JsonArray data) {
        JsonObject o = new JsonObject();
        o.addProperty("count", data.size());
        o.add("data", data);
        return o;
    }

    // ---- Small helpers ----

    private static List<JsonObject> of(Map<Integer, JsonObject> table, String key, int value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : table.values()) {
            if (num(o, key) == value) {
                found.add(o);
            }
        }
        return found;
    }

    private static List<JsonObject> sorted(List<JsonObject> items) {
        items.sort((a, b) -> Long.compare(num(a, "position"), num(b, "position")));
        return items;
    }

    private static String s(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static long num(JsonObject o, String key) {
        return num(s(o, key));
    }

    private static long num(String v) {
        try {
            return v == null ? 0 : (long) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Epoch seconds as text from epoch seconds or milliseconds or a UTC date ("Jan 5, 2030" too), or "" for none. */
    private static String epoch(String v) {
        String value = v == null ? "" : v.trim();
        if (value.matches("\\d+")) {
            long t = Long.parseLong(value);
            return String.valueOf(t > 99999999999L ? t / 1000 : t);
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MMM d, yyyy"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return String.valueOf(format.parse(value).getTime() / 1000);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return "";
    }

    private static String date(long seconds, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
