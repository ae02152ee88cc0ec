/*
 * A small working replacement of the Google Tasks server, which cannot be reached here: the JDK's
 * HttpServer on 127.0.0.1, keeping task lists and tasks in memory. It answers the calls the app's
 * sync makes (task lists list and insert; tasks list, insert, update and delete) in the Tasks v1
 * JSON shape, a page of maxResults (20 unless asked) at a time. Point the app at it with the system
 * property planning.tasks.rootUrl = rootUrl().
 */
package tasksserver;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class TasksServer {
    private static final String Prefix = "/tasks/v1/";

    private final HttpServer server;
    private final Map<String, JsonObject> lists = new LinkedHashMap<String, JsonObject>();
    private final Map<String, Map<String, JsonObject>> tasks = new LinkedHashMap<String, Map<String, JsonObject>>();
    private int nextId = 1;
    private long lastUpdate;

    public TasksServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(Prefix, this::handle);
        server.start();
        insertList("My Tasks");
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The tasks of the list with this title, the default list first in line. */
    public synchronized List<JsonObject> tasks(String listTitle) {
        return new ArrayList<JsonObject>(tasks.get(listId(listTitle)).values());
    }

    /** Adds a task as another client would; the stored task is returned for more fields. */
    public synchronized JsonObject addTask(String listTitle, String title) {
        JsonObject task = new JsonObject();
        task.addProperty("title", title);
        return insertTask(listId(listTitle), task);
    }

    public synchronized void deleteTask(String listTitle, String title) {
        tasks.get(listId(listTitle)).values().removeIf(task -> title.equals(task.get("title").getAsString()));
    }

    public synchronized boolean hasList(String title) {
        return listId(title) != null;
    }

    private String listId(String title) {
        for (JsonObject list : lists.values()) {
            if (title.equals(list.get("title").getAsString())) {
                return list.get("id").getAsString();
            }
        }
        return null;
    }

    /** Update times only grow, so each change is seen as newer than the last. */
    private String stamp() {
        lastUpdate = Math.max(System.currentTimeMillis(), lastUpdate + 1);
        return new DateTime(lastUpdate).toStringRfc3339();
    }

    private JsonObject insertList(String title) {
        JsonObject list = new JsonObject();
        list.addProperty("kind", "tasks#taskList");
        list.addProperty("id", "list" + nextId++);
        list.addProperty("title", title);
        list.addProperty("updated", stamp());
        lists.put(list.get("id").getAsString(), list);
        tasks.put(list.get("id").getAsString(), new LinkedHashMap<String, JsonObject>());
        return list;
    }

    private JsonObject insertTask(String listId, JsonObject task) {
        task.addProperty("kind", "tasks#task");
        task.addProperty("id", "task" + nextId++);
        task.addProperty("updated", stamp());
        if (!task.has("status")) {
            task.addProperty("status", "needsAction");
        }
        tasks.get(listId).put(task.get("id").getAsString(), task);
        return task;
    }

    /** One page of the items; the page token is the index of the page's first item. */
    private static JsonObject collection(String kind, Iterable<JsonObject> items, HttpExchange exchange) {
        String pageToken = parameter(exchange, "pageToken");
        String maxResults = parameter(exchange, "maxResults");
        // The page token here is just the index of the page's first item, while the real service
        // hands out opaque tokens. Filters such as updatedMin, showDeleted or showCompleted are
        // ignored, so a listing never leaves anything out.
        int first = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int end = first + (maxResults == null ? 20 : Integer.parseInt(maxResults));
        JsonObject result = new JsonObject();
        result.addProperty("kind", kind);
        JsonArray array = new JsonArray();
        int index = 0;
        for (JsonObject item : items) {
            if (index >= end) {
                result.addProperty("nextPageToken", String.valueOf(end));
                break;
            }
            if (index++ >= first) {
                array.add(item);
            }
        }
        // Like the real service, an empty collection has no items at all.
        if (array.size() > 0) {
            result.add("items", array);
        }
        return result;
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * No authorization header is checked here, while the real service refuses calls without a
     * valid OAuth token.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(Prefix.length()).split("/");
        String method = exchange.getRequestMethod();
        JsonObject answer = null;
        int status = 200;

        if (path.length == 3 && path[0].equals("users") && path[2].equals("lists")) {
            answer = method.equals("POST") ? insertList(body(exchange).get("title").getAsString())
                    : collection("tasks#taskLists", lists.values(), exchange);
        } else if (path.length >= 3 && path[0].equals("lists") && path[2].equals("tasks")) {
            String listId = path[1].equals("@default") ? lists.keySet().iterator().next() : path[1];
            Map<String, JsonObject> listTasks = tasks.get(listId);
            String taskId = path.length == 4 ? path[3] : null;
            if (listTasks == null || (taskId != null && !listTasks.containsKey(taskId))) {
                status = 404;
            } else if (taskId == null) {
                // The parent and previous query parameters are ignored, so a new task always goes
                // at the end of its list. Any method other than POST on the collection path lists
                // the tasks.
                answer = method.equals("POST") ? insertTask(listId, body(exchange))
                        : collection("tasks#tasks", listTasks.values(), exchange);
            } else if (method.equals("DELETE")) {
                // The task is removed outright, while the real service keeps it marked deleted and
                // shows it again with showDeleted.
                listTasks.remove(taskId);
                status = 204;
            } else if (method.equals("PUT")) {
                // The body is stored exactly as sent, with no kind or default status added as on
                // insert.
                JsonObject task = body(exchange);
                task.addProperty("id", taskId);
                task.addProperty("updated", stamp());
                listTasks.put(taskId, task);
                answer = task;
            } else {
                answer = listTasks.get(taskId);
            }
        } else {
            // Errors come back with an empty body, while the real service sends a JSON error
            // object.
            status = 404;
        }

        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
