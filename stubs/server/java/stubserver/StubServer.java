// Stand-in for the app's backend server, which can't be had: serves every path the app calls, from
// in-memory state seeded by stubs/server/seed.json, on 127.0.0.1. Run alone: StubServer <port>.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taltalia.crypto.AesCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {
  static final String DIR = System.getProperty("stubserver.dir", "stubs/server");
  static final List<String> OPEN = Arrays.asList("/users/coachLogin", "/shortmsgs/authcode", "/shortmsgs/verify", "/upload",
      "/foodsportDbs/getNewDb");
  static final int DAY = 86400;

  private final HttpServer http;
  private final JSONObject seed;
  private final JSONObject coach;
  private final int coachId;
  private final Map<String, Boolean> sessions = new HashMap<>(); // cookie -> logged in by SMS
  private final JSONObject sms = new JSONObject(); // phone -> {code, time, count}
  private final Map<String, byte[]> files = new HashMap<>();
  private final Map<String, String> uploads = new HashMap<>(); // key -> "token lessonId"
  private final Random random = new Random();
  private final Calendar weekStart = Calendar.getInstance();
  private int fails;
  private int nextId = 1000;

  static class Status extends RuntimeException {
    final int code;

    Status(int code) {
      super("HTTP " + code, null, false, false);
      this.code = code;
    }
  }

  private StubServer(int port) throws Exception {
    seed = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "seed.json")), UTF_8));
    coach = seed.getJSONObject("coach");
    coachId = coach.getInt("cid");
    weekStart.set(Calendar.HOUR_OF_DAY, 0);
    weekStart.clear(Calendar.MINUTE);
    weekStart.clear(Calendar.SECOND);
    weekStart.clear(Calendar.MILLISECOND);
    weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
    // Seeded times are days (d) from the first day of this week, hours (h) and minutes (len).
    for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
      JSONArray list = seed.optJSONArray(it.next());
      for (int i = 0; list != null && i < list.length(); i++) {
        JSONObject o = list.getJSONObject(i);
        if (o.has("d")) {
          o.put("t", at(o.getInt("d"), o.optDouble("h", 0)));
          o.put("end", o.getLong("t") + o.optInt("len") * 60);
        }
      }
    }
    JSONObject images = seed.getJSONObject("images");
    for (Iterator<String> it = images.keys(); it.hasNext(); ) {
      String key = it.next();
      files.put(key, Base64.getDecoder().decode(images.getString(key)));
    }
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this);
    http.start();
  }

  public static StubServer start(int port) {
    try {
      return new StubServer(port);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static void main(String[] args) {
    StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("[stubserver] listening at " + server.url());
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  public synchronized String lastSmsCode(String phone) {
    JSONObject s = sms.optJSONObject(phone);
    return s == null ? null : s.optString("code", null);
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    int status = 200;
    byte[] out;
    try {
      synchronized (this) {
        out = answer(ex.getRequestURI().getPath(), ex);
      }
    } catch (Status s) {
      status = s.code;
      out = ("{\"status\":" + status + "}").getBytes(UTF_8);
    } catch (Exception e) {
      e.printStackTrace();
      status = 500;
      out = new byte[0];
    }
    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  private byte[] answer(String path, HttpExchange ex) throws Exception {
    byte[] body = readAll(ex.getRequestBody());
    if (path.startsWith("/files/")) {
      byte[] file = files.get(path.substring(7));
      if (file == null) throw new Status(404);
      return file;
    }
    if (path.equals("/foodsportDbs/db")) {
      // What DownloadReceiver reads back: Base64 of the database under AesCipher's own AES/CBC.
      Method encrypt = AesCipher.class.getDeclaredMethod("encrypt", byte[].class, String.class, String.class);
      encrypt.setAccessible(true);
      return Base64.getEncoder().encode((byte[]) encrypt.invoke(null, Files.readAllBytes(Paths.get(DIR, "foodsport.db")), "YOUR_AES_KEY", "YOUR_AES_IV"));
    }
    String cookie = ex.getRequestHeaders().getFirst("Cookie");
    Matcher m = Pattern.compile("(?:^|;\\s*)sid=([^;]+)").matcher(cookie == null ? "" : cookie);
    String sid = m.find() ? m.group(1) : null;
    if (!OPEN.contains(path) && !sessions.containsKey(sid)) throw new Status(401);
    Map<String, String> p = params(ex, body);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    return o("result", o("data", route(path, p, ex, sid))).toString().getBytes(UTF_8);
  }

  private Object route(String path, Map<String, String> p, HttpExchange ex, String sid) throws Exception {
    long now = System.currentTimeMillis() / 1000;
    switch (path) {
      case "/users/coachLogin": {
        String password = decrypt(str(p, "password"));
        if (!coach.getString("phone").equals(phone(p, "name"))) throw new Status(403);
        if (fails >= 5) throw new Status(410);
        if (!coach.getString("password").equals(password)) {
          fails++;
          throw new Status(403);
        }
        fails = 0;
        login(ex, false);
        return coachJson();
      }
      case "/coachProfiles/view":
        return coachJson();
      case "/shortmsgs/authcode": {
        String phone = phone(p, "phone");
        if (!coach.getString("phone").equals(phone)) throw new Status(409);
        JSONObject s = sms.optJSONObject(phone);
        if (s == null) sms.put(phone, s = new JSONObject());
        if (s.optInt("count") >= 5) throw new Status(410);
        String code = String.format("%04d", random.nextInt(10000));
        s.put("code", code).put("time", now).put("count", s.optInt("count") + 1);
        System.out.println("[stubserver] SMS code for " + phone + ": " + code);
        return o("phone", phone);
      }
      case "/shortmsgs/verify": {
        JSONObject s = sms.optJSONObject(phone(p, "phone"));
        String code = str(p, "authCode");
        if (s == null || !s.has("code") || now - s.getLong("time") > 300) throw new Status(410);
        if (!s.getString("code").equals(code)) throw new Status(409);
        s.remove("code");
        login(ex, true);
        return o("uid", coachId);
      }
      case "/users/PasswordReset": {
        String password = newPassword(p);
        if (!sessions.get(sid)) throw new Status(409);
        coach.put("password", password);
        sessions.put(sid, false);
        fails = 0;
        return o();
      }
      case "/users/passwordModify": {
        String old = decrypt(str(p, "old")), password = newPassword(p);
        if (fails >= 5) throw new Status(410);
        if (!coach.getString("password").equals(old)) {
          fails++;
          throw new Status(403);
        }
        coach.put("password", password);
        return o();
      }
      case "/users/logout":
        sessions.remove(sid);
        ex.getResponseHeaders().add("Set-Cookie", "sid=; Max-Age=0; Path=/");
        return o();
      case "/gyms/view": {
        JSONObject g = find("gyms", "id", num(p, "gid"));
        if (g == null) throw new Status(409);
        return new JSONObject(g.toString()).put("logo", url(g.getString("logo"))).put("img", url(g.getString("img")))
            .put("open_time", at(0, g.getInt("open_h"))).put("close_time", at(0, g.getInt("close_h")));
      }
      case "/remotePushes/uploadInfo": {
        String cid = str(p, "cid");
        if (num(p, "type") != 1) throw new Status(403);
        coach.put("push_cid", cid);
        return o();
      }
      case "/foodsportDbs/getNewDb": {
        byte[] head = Arrays.copyOf(Files.readAllBytes(Paths.get(DIR, "foodsport.db")), 64);
        int version = (head[60] & 0xff) << 24 | (head[61] & 0xff) << 16 | (head[62] & 0xff) << 8 | head[63] & 0xff; // user_version
        if (num(p, "version") >= version) throw new Status(409);
        return o("version", version, "url", url() + "/foodsportDbs/db");
      }
      case "/students/getAllRelated": {
        JSONArray list = new JSONArray();
        for (JSONObject s : each("students")) if (s.getBoolean("added")) list.put(userJson(s));
        return list;
      }
      case "/students/filterStudents": {
        String filter = str(p, "filter");
        JSONArray list = new JSONArray();
        for (JSONObject s : each("students")) {
          if (s.getString("nickname").contains(filter) || s.getString("phone").contains(filter)) list.put(userJson(s));
        }
        if (list.length() == 0) throw new Status(409);
        return list;
      }
      case "/students/updateTarget": {
        int target = num(p, "target");
        if (target < 1 || target > 5) throw new Status(400);
        return userJson(student(p, 409).put("target", target));
      }
      case "/students/addStudentWithUid": {
        JSONObject s = find("students", "uid", num(p, "uid"));
        if (s == null) throw new Status(410);
        if (s.getBoolean("added")) throw new Status(409);
        return userJson(s.put("added", true));
      }
      case "/students/delete": {
        JSONObject s = find("students", "uid", num(p, "uid"));
        if (s == null || !s.getBoolean("added")) throw new Status(409);
        s.put("added", false);
        return o("uid", s.getInt("uid"));
      }
      case "/healthRecords/get": {
        JSONArray records = new JSONArray();
        // span counts records here: the app asks from 0, or from just after its latest record
        for (JSONObject h : window("health", student(p, 409), lnum(p, "start"), 1 << 20)) {
          if (records.length() == num(p, "span")) break;
          JSONArray items = new JSONArray();
          JSONObject values = h.getJSONObject("items");
          for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String type = it.next();
            items.put(o("type", type, "value", values.get(type)));
          }
          records.put(o("dev_mac", h.getString("dev_mac"), "timestamp", h.getLong("t"), "items", items));
        }
        return o("records", records);
      }
      case "/steps/get": {
        JSONArray list = new JSONArray();
        for (JSONObject s : window("steps", student(p, 403), 0, 1 << 20)) {
          list.put(o("id", s.getInt("id"), "uid", s.getInt("uid"), "start_time", s.getLong("t"), "seconds", s.getInt("seconds"),
              "count", s.getInt("count")));
        }
        return list;
      }
      case "/workoutPlanTemplates/get": {
        JSONArray list = new JSONArray();
        for (JSONObject t : each("templates")) {
          JSONObject o = o("id", t.getInt("id"), "cid", coachId, "name", t.getString("name"), "focus", t.getString("focus"),
              "timestamp", t.getLong("t"));
          for (int i = 0; i < t.getJSONArray("items").length(); i++) o.put("item" + i, t.getJSONArray("items").get(i));
          list.put(o);
        }
        return list;
      }
      case "/dietRecords/get": {
        JSONArray records = new JSONArray();
        for (JSONObject r : window("diet", student(p, 409), lnum(p, "start_time"), num(p, "span"))) {
          JSONArray photos = new JSONArray();
          for (int i = 0; i < r.getJSONArray("photos").length(); i++) photos.put(o("img", url(r.getJSONArray("photos").getString(i))));
          records.put(o("uid", r.getInt("uid"), "tid", r.getInt("tid"), "timestamp", r.getLong("t"), "items", r.getJSONArray("items"),
              "photos", photos));
        }
        return o("records", records);
      }
      case "/workoutRecords/get": {
        JSONArray records = new JSONArray();
        for (JSONObject r : window("workouts", student(p, 409), lnum(p, "start_time"), num(p, "span"))) {
          records.put(o("id", r.getInt("id"), "timestamp", r.getLong("t"), "items", r.getJSONArray("items")));
        }
        return o("records", records);
      }
      case "/lessons/get": {
        int gid = num(p, "gid"), start = num(p, "start"), span = num(p, "span");
        JSONObject s = student(p, 400);
        JSONArray records = new JSONArray();
        for (JSONObject l : each("lessons")) {
          if (l.getInt("uid") == s.getInt("uid") && l.getInt("gid") == gid && l.getInt("id") >= start && records.length() < span) {
            records.put(lessonJson(l));
          }
        }
        return o("total", s.getInt("lesson_total"), "learnt", learnt(s), "remain", remain(s), "remain_money", s.getInt("remain_money"),
            "records", records);
      }
      case "/imgs/applyUpload": {
        JSONObject l = find("lessons", "id", num(p, "target_id"));
        if (num(p, "type") != 9 || l == null) throw new Status(400);
        if (l.getBoolean("confirmed")) throw new Status(410);
        String key = "l" + l.getInt("id") + "_" + Long.toHexString(random.nextLong() >>> 1) + ".jpg";
        String token = Long.toHexString(random.nextLong() >>> 1);
        uploads.put(key, token + " " + l.getInt("id"));
        return o("key", key, "token", token, "uploadBase", url() + "/upload", "imageBase", url() + "/files/");
      }
      case "/upload": {
        String key = str(p, "key"), upload = uploads.get(key);
        if (upload == null || !upload.startsWith(str(p, "token") + " ")) throw new Status(403);
        uploads.remove(key);
        files.put(key, str(p, "file").getBytes(ISO_8859_1));
        find("lessons", "id", Integer.parseInt(upload.split(" ")[1])).getJSONArray("imgs").put(key);
        return o("key", key);
      }
      case "/lessons/deleteImage": {
        JSONObject l = find("lessons", "id", num(p, "lid"));
        String img = str(p, "img").replaceAll("\\?.*", "");
        if (l == null) throw new Status(400);
        if (l.getBoolean("confirmed")) throw new Status(410);
        JSONArray imgs = l.getJSONArray("imgs");
        for (int i = 0; i < imgs.length(); i++) {
          if (img.endsWith("/files/" + imgs.getString(i))) return o("img", imgs.remove(i));
        }
        throw new Status(400);
      }
      case "/coachTimes/coachReserveWithGid": {
        int gid = num(p, "gid"), type = num(p, "lesson_type");
        long start = lnum(p, "start_time"), end = lnum(p, "end_time");
        if (end <= start || find("gyms", "id", gid) == null) throw new Status(400);
        if (num(p, "cid") != coachId) throw new Status(413);
        JSONObject b = o("uid", coachId, "gid", gid, "t", start, "end", end, "lesson_type", type, "booked", now);
        if (p.containsKey("uid")) {
          JSONObject s = student(p, 400);
          if (!s.getBoolean("is_valid")) throw new Status(414);
          if (remain(s) <= 0) throw new Status(402);
          if (end - start > 7200) throw new Status(403);
          if (upcoming(s.getInt("uid"), now) >= 3) throw new Status(406);
          b.put("uid", s.getInt("uid"));
        }
        if (type != 0 && !isType(type, gid)) throw new Status(415);
        checkTime(b, 0, 410, now);
        if (p.containsKey("supplement") && b.getInt("uid") != coachId) addLesson(b, p.get("supplement"));
        seed.getJSONArray("bookings").put(b.put("id", ++nextId));
        return bookJson(b);
      }
      case "/coachTimes/newUpdate": {
        JSONObject b = find("bookings", "id", num(p, "id"));
        int type = num(p, "lesson_type");
        long start = lnum(p, "start_time"), end = lnum(p, "end_time");
        if (b == null || end <= start || type != 0 && !isType(type, b.getInt("gid"))) throw new Status(400);
        JSONObject l = find("lessons", "id", b.optInt("lid"));
        if (l != null && l.getBoolean("confirmed")) throw new Status(410);
        if (b.getLong("end") < now) throw new Status(407);
        checkTime(o("t", start, "end", end), b.getInt("id"), 407, now);
        b.put("t", start).put("end", end).put("lesson_type", type);
        String supplement = p.get("supplement");
        if (l != null) {
          l.put("t", start).put("end", end);
          if (supplement != null) l.put("message", supplement);
        } else if (supplement != null && b.getInt("uid") != coachId && !b.has("glid")) {
          addLesson(b, supplement);
        }
        return bookJson(b);
      }
      case "/coachTimes/newUnreserve": {
        JSONArray list = seed.getJSONArray("bookings");
        int id = num(p, "id");
        for (int i = 0; i < list.length(); i++) {
          JSONObject b = list.getJSONObject(i);
          if (b.getInt("id") != id) continue;
          if (b.optInt("lid") > 0 || b.has("glid") && find("group_lessons", "id", b.getInt("glid")).getInt("is_add_lesson") > 0) {
            throw new Status(406);
          }
          if (b.getLong("t") < now) throw new Status(412);
          list.remove(i);
          return o("id", id);
        }
        throw new Status(409);
      }
      case "/coachTimes/coachGetWeekWithGid": {
        int gid = num(p, "gid");
        long start = lnum(p, "start_time");
        if (num(p, "cid") != coachId) throw new Status(403);
        JSONArray list = new JSONArray();
        int[] count = new int[7];
        for (JSONObject b : each("bookings")) {
          long day = Math.floorDiv(b.getLong("t") - start, DAY);
          if (day < 0 || day > 6) continue;
          list.put(bookJson(b));
          if (b.getInt("gid") == gid && b.getInt("uid") != coachId) count[(int) day]++;
        }
        return o("bookRecord", list, "count", new JSONArray(count));
      }
      case "/coachTimes/getLessonTypesWithGid": {
        int gid = num(p, "gid");
        JSONArray list = new JSONArray();
        for (JSONObject t : each("lesson_types")) {
          if (t.getInt("gid") == gid) list.put(o("id", t.getInt("id"), "online_name", t.getString("online_name")));
        }
        return list;
      }
      case "/coachTimes/coachGetMonthCount": {
        long start = lnum(p, "start_time");
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(start * 1000);
        end.add(Calendar.MONTH, 1);
        int count = 0;
        for (JSONObject b : each("bookings")) {
          if (b.getInt("uid") != coachId && b.getLong("t") >= start && b.getLong("t") < end.getTimeInMillis() / 1000) count++;
        }
        return count;
      }
      case "/coachTimes/coachGetLessonListWithGid": {
        int gid = num(p, "gid");
        long start = lnum(p, "start_time"), end = lnum(p, "end_time");
        JSONArray list = new JSONArray();
        for (JSONObject b : each("bookings")) {
          long t = b.getLong("t");
          if (b.getInt("gid") != gid || b.getInt("uid") == coachId || t < start || t >= end) continue;
          JSONObject row = bookJson(b), s = find("students", "uid", b.getInt("uid"));
          list.put(o("id", b.getInt("id"), "start_time", t, "end_time", b.getLong("end"), "name", row.getString("name"),
              "img", url(s == null ? coach.getString("head") : s.getString("img")),
              "typename", row.has("lesson_type") ? row.getJSONObject("lesson_type").getString("online_name") : ""));
        }
        return list;
      }
      case "/groupLessons/addStudent": {
        JSONObject b = groupBooking(p), g = find("group_lessons", "id", b.getInt("glid"));
        JSONObject s = find("students", "uid", num(p, "uid"));
        if (s == null) throw new Status(404);
        if (indexOf(g.getJSONArray("stus"), s.getInt("uid")) >= 0) throw new Status(410);
        if (b.getLong("t") < now) throw new Status(407);
        if (!s.getBoolean("is_valid") || s.getInt("gid") != b.getInt("gid")) throw new Status(402);
        if (g.getJSONArray("stus").length() >= g.getInt("max_book")) throw new Status(409);
        if (upcoming(s.getInt("uid"), now) >= 3) throw new Status(408);
        g.getJSONArray("stus").put(s.getInt("uid"));
        return o("stus", groupJson(b).getJSONArray("stus"));
      }
      case "/groupLessons/deleteStudent": {
        JSONObject b = groupBooking(p), g = find("group_lessons", "id", b.getInt("glid"));
        int i = indexOf(g.getJSONArray("stus"), num(p, "uid"));
        if (i < 0) throw new Status(403);
        if (b.getLong("t") < now) throw new Status(407);
        g.getJSONArray("stus").remove(i);
        return o("stus", groupJson(b).getJSONArray("stus"));
      }
      case "/groupLessons/addLesson": {
        JSONObject b = groupBooking(p), g = find("group_lessons", "id", b.getInt("glid"));
        JSONArray stus = g.getJSONArray("stus");
        if (g.getInt("is_add_lesson") > 0) throw new Status(402);
        if (stus.length() == 0) throw new Status(404);
        if (b.getLong("t") > now) throw new Status(405);
        if (stus.length() < g.getInt("min_book")) throw new Status(412);
        for (int i = 0; i < stus.length(); i++) if (remain(find("students", "uid", stus.getInt(i))) <= 0) throw new Status(403);
        g.put("is_add_lesson", 1);
        return o("item_id", g.getInt("id"));
      }
      case "/groupLessons/deleteLesson": {
        JSONObject g = find("group_lessons", "id", groupBooking(p).getInt("glid"));
        if (g.getInt("is_add_lesson") == 0) throw new Status(402);
        g.put("is_add_lesson", 0);
        return o("item_id", g.getInt("id"));
      }
      default:
        throw new Status(404);
    }
  }

  private void login(HttpExchange ex, boolean bySms) {
    String sid = Long.toHexString(random.nextLong() >>> 1) + Long.toHexString(random.nextLong() >>> 1);
    sessions.put(sid, bySms);
    ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
  }

  private long at(int day, double hour) {
    Calendar c = (Calendar) weekStart.clone();
    c.add(Calendar.DAY_OF_MONTH, day);
    c.add(Calendar.MINUTE, (int) Math.round(hour * 60));
    return c.getTimeInMillis() / 1000;
  }

  private String url(String key) {
    return key.isEmpty() ? "" : url() + "/files/" + key;
  }

  private static JSONObject o(Object... keysAndValues) throws Exception {
    JSONObject o = new JSONObject();
    for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return o;
  }

  private JSONObject coachJson() throws Exception {
    JSONArray gyms = new JSONArray();
    for (JSONObject g : each("gyms")) gyms.put(o("cid", coachId, "gid", g.getInt("id"), "name", g.getString("name"), "name_en", g.getString("name_en")));
    return o("cid", coachId, "gid", coach.getInt("gid"), "name", coach.getString("name"), "phone", coach.getString("phone"),
        "title", coach.getString("title"), "info", coach.getString("info"), "img", url(coach.getString("img")),
        "head", url(coach.getString("head")), "gyms", gyms);
  }

  private JSONObject userJson(JSONObject s) throws Exception {
    return new JSONObject(s.toString()).put("id", s.getInt("uid")).put("cid", coachId).put("coach_name", coach.getString("name"))
        .put("last_arrive", s.getLong("t")).put("img", url(s.getString("img")));
  }

  private JSONObject lessonJson(JSONObject l) throws Exception {
    JSONArray imgs = new JSONArray();
    for (int i = 0; i < l.getJSONArray("imgs").length(); i++) imgs.put(url(l.getJSONArray("imgs").getString(i)));
    return o("id", l.getInt("id"), "uid", l.getInt("uid"), "gid", l.getInt("gid"), "cid", coachId, "record_time", l.getLong("t"),
        "start_time", l.getLong("t"), "end_time", l.getLong("end"), "confirm_time", l.getBoolean("confirmed") ? l.getLong("end") : 0,
        "message", l.getString("message"), "imgs", imgs);
  }

  /** What BookRecord reads: the lesson record under "record", a group lesson under "group_lesson". */
  private JSONObject bookJson(JSONObject b) throws Exception {
    int uid = b.getInt("uid");
    JSONObject s = find("students", "uid", uid), type = find("lesson_types", "id", b.optInt("lesson_type"));
    JSONObject o = o("id", b.getInt("id"), "uid", uid, "cid", coachId, "gid", b.getInt("gid"), "start_time", b.getLong("t"),
        "end_time", b.getLong("end"), "book_time", b.optLong("booked", b.getLong("t") - 2 * DAY), "status", uid == coachId ? 0 : 1,
        "name", s != null ? s.getString("nickname") : coach.getString("name"), "remark_name", s != null ? s.optString("remark_name") : "");
    if (type != null) o.put("lesson_type", o("id", type.getInt("id"), "online_name", type.getString("online_name")));
    if (b.optInt("lid") > 0) o.put("lid", b.getInt("lid")).put("record", lessonJson(find("lessons", "id", b.getInt("lid"))));
    if (b.has("glid")) {
      JSONObject g = groupJson(b);
      o.put("glid", g.getInt("id")).put("add_lesson", g.getInt("is_add_lesson")).put("group_lesson", g).put("name", g.getString("lesson_type_online_name"));
    }
    return o;
  }

  private JSONObject groupJson(JSONObject b) throws Exception {
    JSONObject g = find("group_lessons", "id", b.getInt("glid")), type = find("lesson_types", "id", b.getInt("lesson_type"));
    JSONArray stus = new JSONArray();
    for (int i = 0; i < g.getJSONArray("stus").length(); i++) stus.put(userJson(find("students", "uid", g.getJSONArray("stus").getInt(i))));
    return o("id", g.getInt("id"), "gid", b.getInt("gid"), "ltid", type.getInt("id"), "ctid", type.getInt("id"), "cid", coachId,
        "coach_name", coach.getString("name"), "chead", url(coach.getString("head")), "lesson_type_name", type.getString("online_name"),
        "lesson_type_online_name", type.getString("online_name"), "max_book", g.getInt("max_book"), "min_book", g.getInt("min_book"),
        "start_time", b.getLong("t"), "end_time", b.getLong("end"), "is_add_lesson", g.getInt("is_add_lesson"),
        "is_booked", stus.length() > 0 ? 1 : 0, "stu_count", stus.length(), "stus", stus);
  }

  private void addLesson(JSONObject b, String message) throws Exception {
    int id = 0;
    for (JSONObject l : each("lessons")) id = Math.max(id, l.getInt("id"));
    seed.getJSONArray("lessons").put(o("id", id + 1, "uid", b.getInt("uid"), "gid", b.getInt("gid"), "t", b.getLong("t"),
        "end", b.getLong("end"), "confirmed", false, "message", message, "imgs", new JSONArray()));
    b.put("lid", id + 1);
  }

  /** The time must not have passed, lie within 14 days and not overlap another booking of the coach. */
  private void checkTime(JSONObject b, int exceptId, int passed, long now) throws Exception {
    if (b.getLong("end") < now) throw new Status(passed);
    if (b.getLong("t") > now + 14 * DAY) throw new Status(411);
    for (JSONObject o : each("bookings")) {
      if (o.getInt("id") != exceptId && o.getLong("t") < b.getLong("end") && o.getLong("end") > b.getLong("t")) throw new Status(412);
    }
  }

  private boolean isType(int type, int gid) throws Exception {
    JSONObject t = find("lesson_types", "id", type);
    return t != null && t.getInt("gid") == gid;
  }

  private int upcoming(int uid, long now) throws Exception {
    int n = 0;
    for (JSONObject b : each("bookings")) if (b.getInt("uid") == uid && b.getLong("end") > now) n++;
    return n;
  }

  private int learnt(JSONObject s) throws Exception {
    int n = 0;
    for (JSONObject l : each("lessons")) if (l.getInt("uid") == s.getInt("uid") && l.getBoolean("confirmed")) n++;
    return n;
  }

  private int remain(JSONObject s) throws Exception {
    return s.getInt("lesson_total") - learnt(s);
  }

  private JSONObject groupBooking(Map<String, String> p) throws Exception {
    num(p, "gid");
    for (JSONObject b : each("bookings")) if (b.optInt("glid", -1) == num(p, "item_id")) return b;
    throw new Status(400);
  }

  private static int indexOf(JSONArray ids, int id) throws Exception {
    for (int i = 0; i < ids.length(); i++) if (ids.getInt(i) == id) return i;
    return -1;
  }

  /** The coach's own student named by uid; an unknown uid gives the status given. */
  private JSONObject student(Map<String, String> p, int unknown) throws Exception {
    JSONObject s = find("students", "uid", num(p, "uid"));
    if (s == null) throw new Status(unknown);
    if (!s.getBoolean("added")) throw new Status(403);
    return s;
  }

  private List<JSONObject> window(String name, JSONObject s, long start, int days) throws Exception {
    List<JSONObject> list = each(name);
    for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
      JSONObject o = it.next();
      if (o.getInt("uid") != s.getInt("uid") || o.getLong("t") < start || o.getLong("t") >= start + (long) days * DAY) it.remove();
    }
    return list;
  }

  private List<JSONObject> each(String name) throws Exception {
    JSONArray array = seed.getJSONArray(name);
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
    return list;
  }

  private JSONObject find(String name, String key, int id) throws Exception {
    for (JSONObject o : each(name)) if (o.optInt(key, -1) == id) return o;
    return null;
  }

  private static String str(Map<String, String> p, String name) {
    String v = p.get(name);
    if (v == null || v.isEmpty()) throw new Status(400);
    return v;
  }

  private static String phone(Map<String, String> p, String name) {
    String v = str(p, name);
    if (!v.matches("1\\d{10}")) throw new Status(400);
    return v;
  }

  private static long lnum(Map<String, String> p, String name) {
    try {
      return Long.parseLong(str(p, name));
    } catch (NumberFormatException e) {
      throw new Status(400);
    }
  }

  private static int num(Map<String, String> p, String name) {
    return (int) lnum(p, name);
  }

  private static String decrypt(String text) {
    byte[] plain = AesCipher.decodeAndDecrypt(text.getBytes(ISO_8859_1));
    if (plain == null) throw new Status(400);
    return new String(plain, UTF_8);
  }

  private static String newPassword(Map<String, String> p) {
    String password = decrypt(str(p, "new"));
    if (password.length() < 6) throw new Status(400);
    return password;
  }

  /** Query and form or multipart body; multipart values are kept byte for byte (ISO-8859-1). */
  private static Map<String, String> params(HttpExchange ex, byte[] body) throws IOException {
    Map<String, String> p = new HashMap<>();
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("multipart/")) {
      String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
      for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
        int split = part.indexOf("\r\n\r\n");
        Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
        if (split > 0 && m.find() && m.start() < split) p.put(m.group(1), part.substring(split + 4, part.length() - 2));
      }
      return p;
    }
    String query = ex.getRequestURI().getRawQuery();
    for (String pair : ((query == null ? "" : query) + "&" + new String(body, UTF_8)).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return p;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }
}
