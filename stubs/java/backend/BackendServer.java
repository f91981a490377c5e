// Replacement for the app's backend (the www.*.example hosts) and for the OSS object storage: an HTTP
// server on 127.0.0.1 that the JVM reaches through -Dhttp.proxyHost/-Dhttp.proxyPort. It keeps its
// data in memory, seeded from the files in stubs/data, and answers by the request's host and path.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer implements HttpHandler {
    private static HttpServer server;
    /** The data, as loaded from stubs/data and changed by the requests since. */
    public static JsonObject data;
    /** The day the data was loaded: the calendar's dates are relative to it. */
    private static Calendar started;
    /** Object storage: "bucket/key" to the stored bytes. */
    public static final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    /** Starts the server on the proxy port once, and (re)loads its data. */
    public static synchronized void start() throws IOException {
        JsonObject loaded = new JsonObject();
        File[] files = new File("stubs/data").listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".json")) {
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(reader).getAsJsonObject().entrySet()) {
                        loaded.add(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        data = loaded;
        started = Calendar.getInstance();
        objects.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
            server.createContext("/", new BackendServer());
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            if (request.host.endsWith(".aliyuncs.com") && request.host.indexOf('.') == request.host.indexOf(".oss-")) {
                object(request, exchange);
                return;
            }
            if (request.path.startsWith("/upload/images/")) {
                imageFile(request, exchange);
                return;
            }
            JsonObject answer;
            synchronized (BackendServer.class) {
                answer = api(request);
            }
            if (answer == null) {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "application/json;charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The app's API, by path: null where there is none. */
    private static JsonObject api(Request request) {
        switch (request.path) {
            case "/api/v1/common/oss/accessKey.json":
                return ossToken(request);
            case "/rest/api/calendar/competitionCalendar/getAllCompetitionCalendars.jhtml":
                return competitionCalendars();
            case "/rest/api/app/post/singleUploadPicture.jhtml":
                return topicPicture(request);
            case "/rest/api/app/post/singlePost.jhtml":
                return topicPost(request);
            case "/api/v2/image/detail.json":
                return imageDetail(request);
            case "/api/v1/image/praise.json":
                return imageToggle(request, "imagePraises", "点赞成功", "取消点赞");
            case "/api/v1/image/collect.json":
                return imageToggle(request, "imageCollects", "收藏成功", "取消收藏");
            case "/api/v1/comment/imageCollection/add.json":
                return imageComment(request);
            case "/api/v2/image/recommend.json":
                return imageRecommend(request);
            case "/api/v1/common/sysParameter.json":
                return sysParameter(request);
            case "/api/v1/informationGroup/list.json":
                return circleList(request);
            case "/api/v1/information/add.json":
                return addPost(request);
            default:
                return null;
        }
    }

    private static JsonObject ossToken(Request request) {
        JsonObject account = data.getAsJsonObject("ossAccount");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject dataSet = new JsonObject();
        dataSet.addProperty("accessKeyId", account.get("accessKeyId").getAsString());
        dataSet.addProperty("accessKeySecret", account.get("accessKeySecret").getAsString());
        dataSet.addProperty("securityToken", "sts-" + request.form.get("userId") + "-" + System.currentTimeMillis());
        dataSet.addProperty("expireDate", iso.format(new Date(System.currentTimeMillis()
                + account.get("tokenMinutes").getAsLong() * 60 * 1000)));
        return ok(dataSet);
    }

    /**
     * The competition calendar: each competition's date is the start day's day of month moved by
     * dayOffset within the month monthOffset months from it (wrapping inside that month). Answers the dates in
     * order ("yyyy-MM-dd") and, at the same index, the list of that date's competitions.
     */
    private static JsonObject competitionCalendars() {
        Map<String, JsonArray> byDate = new TreeMap<>();
        for (JsonElement element : data.getAsJsonArray("competitionCalendar")) {
            JsonObject competition = element.getAsJsonObject().deepCopy();
            Calendar date = (Calendar) started.clone();
            int day = date.get(Calendar.DAY_OF_MONTH) - 1;
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.add(Calendar.MONTH, competition.remove("monthOffset").getAsInt());
            int length = date.getActualMaximum(Calendar.DAY_OF_MONTH);
            int offset = competition.remove("dayOffset").getAsInt();
            date.set(Calendar.DAY_OF_MONTH, ((Math.min(day, length - 1) + offset) % length + length) % length + 1);
            String key = new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
            if (!byDate.containsKey(key)) {
                byDate.put(key, new JsonArray());
            }
            byDate.get(key).add(competition);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("retCode", "0000");
        answer.addProperty("retMessage", "success");
        JsonArray dates = new JsonArray();
        JsonArray competitions = new JsonArray();
        for (Map.Entry<String, JsonArray> entry : byDate.entrySet()) {
            dates.add(entry.getKey());
            competitions.add(entry.getValue());
        }
        answer.add("competitionDateList", dates);
        answer.add("competitionsList", competitions);
        return answer;
    }

    /** Stores the uploaded picture and answers its record (url, picIndex). */
    private static JsonObject topicPicture(Request request) {
        byte[] file = request.files.get("file");
        if (file == null || request.form.get("userId") == null) {
            return null;
        }
        JsonArray pictures = data.getAsJsonArray("topicPictures");
        String key = "upload/" + request.form.get("userId") + "/" + (pictures.size() + 1) + "-" + request.form.get("file");
        objects.put(request.host + "/" + key, file);
        JsonObject picture = new JsonObject();
        picture.addProperty("url", "http://" + request.host + "/" + key);
        picture.addProperty("picIndex", Integer.parseInt(request.form.get("picIndex")));
        pictures.add(picture);
        return picture;
    }

    /** Stores the post with its topic, user, content and pictures (the records the uploads answered). */
    private static JsonObject topicPost(Request request) {
        if (request.form.get("topicId") == null || request.form.get("userId") == null) {
            return null;
        }
        JsonArray posts = data.getAsJsonArray("topicPosts");
        JsonObject post = new JsonObject();
        post.addProperty("id", posts.size() + 1);
        post.addProperty("topicId", request.form.get("topicId"));
        post.addProperty("userId", request.form.get("userId"));
        post.addProperty("content", request.form.get("content"));
        post.add("pictures", new JsonParser().parse(request.form.get("pictures")));
        posts.add(post);
        return ok(post);
    }

    /** The image collection of that id, or null. */
    private static JsonObject imageCollection(String id) {
        for (JsonElement collection : data.getAsJsonArray("imageCollections")) {
            if (collection.getAsJsonObject().get("id").getAsString().equals(id)) {
                return collection.getAsJsonObject();
            }
        }
        return null;
    }

    /** The users that praised (or collected) that collection, added to the data when first asked. */
    private static JsonArray imageUsers(String table, String id) {
        JsonObject users = data.getAsJsonObject(table);
        if (!users.has(id)) {
            users.add(id, new JsonArray());
        }
        return users.getAsJsonArray(id);
    }

    private static int imageCommentCount(String id) {
        int count = 0;
        for (JsonElement comment : data.getAsJsonArray("imageComments")) {
            if (comment.getAsJsonObject().get("id").getAsString().equals(id)) {
                count++;
            }
        }
        return count;
    }

    /** A collection as the app reads it: its images' URLs and its counts. */
    private static JsonObject imageCollectionAnswer(JsonObject collection) {
        String id = collection.get("id").getAsString();
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"id", "title", "descrpition", "source", "createDate", "isHot", "viewTimes"}) {
            answer.add(key, collection.get(key));
        }
        JsonArray images = new JsonArray();
        for (JsonElement file : collection.getAsJsonArray("images")) {
            JsonObject image = new JsonObject();
            image.addProperty("url", data.get("imageHost").getAsString() + file.getAsString());
            images.add(image);
        }
        answer.add("imagePojos", images);
        answer.addProperty("praise", imageUsers("imagePraises", id).size());
        answer.addProperty("collectNumber", imageUsers("imageCollects", id).size());
        answer.addProperty("comment", imageCommentCount(id));
        return answer;
    }

    private static JsonObject imageAnswer(String retCode, String retCnMessage, JsonElement dataSet) {
        JsonObject answer = ok(dataSet);
        answer.addProperty("retCode", retCode);
        answer.addProperty("retCnMessage", retCnMessage);
        return answer;
    }

    private static JsonObject imageDetail(Request request) {
        JsonObject collection = imageCollection(request.form.get("id"));
        if (collection == null) {
            return imageAnswer("1002", "图集不存在", new JsonObject());
        }
        JsonObject imageCollection = imageCollectionAnswer(collection);
        JsonPrimitive user = new JsonPrimitive(String.valueOf(request.form.get("userId")));
        imageCollection.addProperty("hasPraised", imageUsers("imagePraises", request.form.get("id")).contains(user));
        imageCollection.addProperty("hasCollected", imageUsers("imageCollects", request.form.get("id")).contains(user));
        JsonObject dataSet = new JsonObject();
        dataSet.add("imageCollection", imageCollection);
        return imageAnswer("0000", "成功", dataSet);
    }

    /** Praise or collect: toggles the user's entry and says which way it went. */
    private static JsonObject imageToggle(Request request, String table, String added, String removed) {
        String id = request.form.get("id");
        String userId = request.form.get("userId");
        if (imageCollection(id) == null) {
            return imageAnswer("1002", "图集不存在", new JsonObject());
        }
        if (userId == null || userId.isEmpty()) {
            return imageAnswer("1001", "请先登录", new JsonObject());
        }
        JsonArray users = imageUsers(table, id);
        if (users.remove(new JsonPrimitive(userId))) {
            return imageAnswer("0000", removed, new JsonObject());
        }
        users.add(userId);
        return imageAnswer("0000", added, new JsonObject());
    }

    private static JsonObject imageComment(Request request) {
        String content = request.form.get("content");
        if (imageCollection(request.form.get("id")) == null || content == null || content.trim().isEmpty()) {
            return imageAnswer("1003", "评论失败", new JsonObject());
        }
        JsonObject comment = new JsonObject();
        for (String key : new String[]{"id", "userId", "parentId", "content"}) {
            comment.addProperty(key, request.form.get(key));
        }
        data.getAsJsonArray("imageComments").add(comment);
        return imageAnswer("0000", "评论成功", new JsonObject());
    }

    /** The other collections, as many as asked for. */
    private static JsonObject imageRecommend(Request request) {
        String id = request.form.get("imageCollectionId");
        int count = Integer.parseInt(request.form.get("count"));
        JsonArray list = new JsonArray();
        for (JsonElement collection : data.getAsJsonArray("imageCollections")) {
            if (list.size() < count && !collection.getAsJsonObject().get("id").getAsString().equals(id)) {
                list.add(imageCollectionAnswer(collection.getAsJsonObject()));
            }
        }
        JsonObject dataSet = new JsonObject();
        dataSet.add("list", list);
        return imageAnswer("0000", "成功", dataSet);
    }

    /** The image files of stubs/data/images, by name. */
    private static void imageFile(Request request, HttpExchange exchange) throws IOException {
        File file = new File("stubs/data/images", request.path.substring(request.path.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            reply(exchange, 200, "image/png", Request.readAll(in));
        }
    }

    /** A system parameter: the stored value of the key, else the default the request names. */
    private static JsonObject sysParameter(Request request) {
        JsonObject params = data.getAsJsonObject("sysParameters");
        String key = request.form.get("key");
        JsonObject dataSet = new JsonObject();
        dataSet.addProperty("key", key);
        dataSet.addProperty("value", params.has(key) ? params.get(key).getAsString() : request.form.get("defaultValue"));
        return ok(dataSet);
    }

    /** The circles whose name contains searchContent, one page of pageSize from pageNumber (1-based). */
    private static JsonObject circleList(Request request) {
        String search = request.form.containsKey("searchContent") ? request.form.get("searchContent") : "";
        JsonArray found = new JsonArray();
        for (JsonElement circle : data.getAsJsonArray("circles")) {
            if (circle.getAsJsonObject().get("name").getAsString().contains(search)) {
                found.add(circle);
            }
        }
        int pageSize = Integer.parseInt(request.form.containsKey("pageSize") ? request.form.get("pageSize") : "20");
        int pageNumber = Integer.parseInt(request.form.containsKey("pageNumber") ? request.form.get("pageNumber") : "1");
        JsonArray page = new JsonArray();
        for (int i = (pageNumber - 1) * pageSize; i < found.size() && i < pageNumber * pageSize; i++) {
            page.add(found.get(i));
        }
        JsonObject dataSet = new JsonObject();
        dataSet.add("list", page);
        JsonObject answer = ok(dataSet);
        answer.addProperty("total", found.size());
        return answer;
    }

    /** Stores a post (moment, picture set, video or article) with every form field it was sent. */
    private static JsonObject addPost(Request request) {
        JsonArray posts = data.getAsJsonArray("posts");
        JsonObject post = new JsonObject();
        post.addProperty("id", posts.size() + 1);
        for (Map.Entry<String, String> field : request.form.entrySet()) {
            post.addProperty(field.getKey(), field.getValue());
        }
        posts.add(post);
        JsonObject dataSet = new JsonObject();
        dataSet.addProperty("id", posts.size());
        return ok(dataSet);
    }

    /** An answer with retCode 0000 and the given dataSet. */
    static JsonObject ok(JsonElement dataSet) {
        JsonObject answer = new JsonObject();
        answer.addProperty("retCode", "0000");
        answer.addProperty("retMessage", "success");
        answer.add("dataSet", dataSet);
        return answer;
    }

    /** Object storage: PUT stores the body under bucket and key, GET serves it back. */
    private static void object(Request request, HttpExchange exchange) throws IOException {
        String name = request.host.substring(0, request.host.indexOf('.')) + request.path;
        // PUT is stored without looking at the request's signature or authorization header. OSS
        // itself refuses an unsigned PUT to a bucket that is not public-read-write.
        if ("PUT".equals(request.method)) {
            objects.put(name, request.body);
            // For a simple PUT, OSS sends the MD5 of the body as ETag. This stub sends the hex of
            // Arrays.hashCode instead, so the value never equals a real OSS ETag.
            exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(request.body)) + "\"");
            exchange.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
            reply(exchange, 200, "text/plain", new byte[0]);
        } else if (objects.containsKey(name)) {
            // This always answers application/octet-stream. OSS serves back the Content-Type
            // stored with the object at upload, which this stub does not keep.
            reply(exchange, 200, "application/octet-stream", objects.get(name));
        } else {
            reply(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** A request: its host, path, method, body, and its query and form fields (urlencoded or multipart). */
    static class Request {
        final String host, path, method;
        final byte[] body;
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(HttpExchange exchange) throws IOException {
            String hostHeader = exchange.getRequestURI().getHost() != null ? exchange.getRequestURI().getHost()
                    : exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader.split(":")[0];
            path = exchange.getRequestURI().getPath();
            method = exchange.getRequestMethod();
            body = readAll(exchange.getRequestBody());
            parseUrlEncoded(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9));
            }
        }

        private void parseUrlEncoded(String text) throws IOException {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void parseMultipart(String boundary) {
            // ISO-8859-1 keeps one char per byte, so the parts' bytes come back unchanged
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4, part.length() - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                    form.put(name, fileName);
                } else {
                    form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        private static String attribute(String headers, String name) {
            int at = headers.indexOf(" " + name + "=\"");
            if (at < 0) {
                at = headers.indexOf(";" + name + "=\"");
            }
            if (at < 0) {
                return null;
            }
            int start = at + name.length() + 3;
            return headers.substring(start, headers.indexOf('"', start));
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
