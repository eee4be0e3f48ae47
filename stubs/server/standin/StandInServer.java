/*
 * A plain stand-in for the service's server (the one that commands the watches), for the tests
 * and for trying the app by hand. It is NOT the real server: it holds one account from a data file
 * in memory and answers the app's protocol (the requests that com.hi.abd.utils.JsonUtils builds).
 * Beside its HTTP port it runs an MQTT broker (Moquette) and pushes to the account's topic, as
 * com.hi.abd.http.PushService reads it; POST /watch/voice and /watch/configs play a watch's part.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StandInServer {
	public static final String DEFAULT_DATA = "stubs/server/data.json";
	private static final int PAGE_SIZE = 10;
	/** The push action of each settings group, then the group's keys in the settings. */
	private static final String[][] GROUPS = { { "sos", "familyInfo", "sosnumber" }, { "allow", "allowcalls" },
			{ "alarm", "alarms" }, { "rest_time", "sleeps" }, { "report", "reports" },
			{ "saving_power", "customsms" } };

	private static class Terminal {
		String phonenum, nickName, picture, version;
		boolean offline;
		JsonObject configs;
		List<Msg> messages = new ArrayList<Msg>();
		boolean settingPending, syncPending;
	}

	private static class Msg {
		String filename, time, type;
		int readflag, msglen;
		byte[] data;
	}

	private final Gson gson = new Gson();
	private final Map<String, Terminal> terminals = new LinkedHashMap<String, Terminal>();
	private final List<String> feedbacks = new ArrayList<String>();
	private String accountNum, password;
	private int uploadCount;
	private HttpServer http;
	private Server mqtt;
	/** The pushes that the request being answered makes, sent after its answer. */
	private final List<JsonObject> pushes = new ArrayList<JsonObject>();
	private final Set<String> subscribed = ConcurrentHashMap.newKeySet();

	public static StandInServer start(int port, int mqttPort, String dataFile) throws IOException {
		StandInServer s = new StandInServer();
		s.load(dataFile == null ? DEFAULT_DATA : dataFile);
		Properties mqttConfig = new Properties();
		mqttConfig.setProperty("port", String.valueOf(mqttPort));
		mqttConfig.setProperty("host", "127.0.0.1");
		mqttConfig.setProperty("allow_anonymous", "true");
		mqttConfig.setProperty("persistence_enabled", "false");
		s.mqtt = new Server();
		s.mqtt.startServer(new MemoryConfig(mqttConfig), List.of(new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "standin";
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage msg) {
				s.subscribed.add(msg.getTopicFilter());
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		}));
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
		int mqttPort = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
		StandInServer s = start(port, mqttPort, args.length > 2 ? args[2] : null);
		System.out.println("Stand-in server: " + s.getBaseUrl() + ", push: " + s.getPushUrl());
		System.out.println("账号 " + s.accountNum + " 密码 " + s.password);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://localhost:" + getPort() + "/";
	}

	public String getPushUrl() {
		return "tcp://localhost:" + mqtt.getPort();
	}

	public void stop() {
		http.stop(0);
		new Thread(mqtt::stopServer).start(); // the broker's shutdown waits a quiet period
	}

	// ---- getters for tests ----

	/** The terminal's current settings in the app's JSON shape, or null for an unknown terminal. */
	public synchronized String getSettingsJson(String phonenum) {
		Terminal t = terminals.get(phonenum);
		return t == null ? null : t.configs.toString();
	}

	/** {phonenum, nickName, picture, version} of the terminal, or null. */
	public synchronized String getTerminalJson(String phonenum) {
		Terminal t = terminals.get(phonenum);
		return t == null ? null : terminalJson(t).toString();
	}

	/** Whether a client has subscribed to the topic. */
	public boolean isSubscribed(String topic) {
		return subscribed.contains(topic);
	}

	/** The feedback texts received so far. */
	public synchronized List<String> getFeedbacks() {
		return new ArrayList<String>(feedbacks);
	}

	/** The terminal's voice messages, oldest first, as a JSON array of {filename,time,type,readflag,msglen}. */
	public synchronized String getMessagesJson(String phonenum) {
		Terminal t = terminals.get(phonenum);
		return t == null ? null : msgArray(sorted(t)).toString();
	}

	// ---- data ----

	private void load(String dataFile) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		JsonObject root = JsonParser.parseString(text).getAsJsonObject();
		JsonObject account = root.getAsJsonObject("account");
		accountNum = account.get("num").getAsString();
		password = account.get("password").getAsString();
		for (JsonElement e : root.getAsJsonArray("terminals")) {
			JsonObject o = e.getAsJsonObject();
			Terminal t = new Terminal();
			t.phonenum = o.get("phonenum").getAsString();
			t.nickName = o.get("nickName").getAsString();
			t.picture = o.get("picture").getAsString();
			t.version = o.get("version").getAsString();
			t.offline = o.has("offline") && o.get("offline").getAsBoolean();
			t.configs = o.getAsJsonObject("configs");
			if (o.has("messages")) {
				for (JsonElement me : o.getAsJsonArray("messages")) {
					Msg m = gson.fromJson(me, Msg.class);
					m.data = silentAmr(m.msglen);
					t.messages.add(m);
				}
			}
			terminals.put(t.phonenum, t);
		}
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if ("POST".equals(method) && ("/".equals(path) || path.startsWith("/watch/"))) {
				JsonObject req;
				try {
					req = JsonParser.parseString(readBody(ex)).getAsJsonObject();
				} catch (RuntimeException e) {
					send(ex, 400, "text/plain", "bad json".getBytes(StandardCharsets.UTF_8));
					return;
				}
				sendJson(ex, "/".equals(path) ? command(req) : watch(path.substring(7), req));
			} else if ("POST".equals(method) && "/ppt/ngxupload".equals(path)) {
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				Map<String, byte[]> form = Multipart.parse(type, ex.getRequestBody().readAllBytes());
				if (form == null) {
					send(ex, 400, "text/plain", "bad form".getBytes(StandardCharsets.UTF_8));
					return;
				}
				sendJson(ex, upload(form));
			} else if ("GET".equals(method) && "/ppt/download".equals(path)) {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				Msg m = findMsg(q.get("terminal_num"), q.get("type"), q.get("filename"));
				if (m == null) {
					send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
					return;
				}
				if ("baby".equals(m.type)) {
					m.readflag = 1;
				}
				send(ex, 200, "audio/amr", m.data);
			} else if ("GET".equals(method) && path.startsWith("/image/") && path.endsWith(".png")
					&& path.length() > "/image/.png".length()) {
				send(ex, 200, "image/png", png(path.substring(7, path.length() - 4)));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
			for (JsonObject push : pushes) {
				mqtt.internalPublish(MqttMessageBuilders.publish().topicName(accountNum).qos(MqttQoS.AT_MOST_ONCE)
						.payload(Unpooled.copiedBuffer(push.toString().getBytes(StandardCharsets.UTF_8))).build(),
						"standin");
			}
			pushes.clear();
		}
	}

	private static String readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void sendJson(HttpExchange ex, JsonObject rsp) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", rsp.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	// ---- commands ----

	private JsonObject command(JsonObject req) {
		String cmd = str(req, "command");
		JsonObject rsp = rsp(cmd == null ? "" : cmd);
		if (cmd == null) {
			return fail(rsp, "缺少命令");
		}
		Terminal t = terminals.get(str(req, "terminal_num"));
		switch (cmd) {
			case "Login":
				return login(req, rsp);
			case "Setting":
				if (t == null) {
					return fail(rsp, "终端不存在");
				}
				if (!req.has("configs") || !req.get("configs").isJsonObject()) {
					return fail(rsp, "缺少设置内容");
				}
				t.configs = req.getAsJsonObject("configs").deepCopy();
				t.settingPending = true;
				rsp.addProperty("period", 1);
				return offlineSms(rsp, t, settingSms(t.configs));
			case "GetSetting":
				if (t == null) {
					return fail(rsp, "终端不存在");
				}
				rsp.addProperty("status", t.settingPending ? "2" : "0");
				rsp.addProperty("period", 1);
				if (t.settingPending) {
					push("setting", t, null); // the watch takes them now
				}
				t.settingPending = false;
				return rsp;
			case "Sync":
				if (t == null) {
					return fail(rsp, "终端不存在");
				}
				t.syncPending = true;
				rsp.addProperty("period", 1);
				return offlineSms(rsp, t, "SYNC#" + accountNum + "#");
			case "GetSync":
				if (t == null) {
					return fail(rsp, "终端不存在");
				}
				rsp.addProperty("status", t.syncPending ? "2" : "0");
				rsp.addProperty("period", 1);
				if (t.syncPending) {
					push("sync", t, null);
				}
				t.syncPending = false;
				return rsp;
			case "ModifyPassword":
				if (!accountNum.equals(str(req, "master_num"))) {
					return fail(rsp, "账号不存在");
				}
				if (!password.equals(str(req, "old_password"))) {
					return fail(rsp, "原密码错误");
				}
				if (str(req, "new_password") == null) {
					return fail(rsp, "缺少新密码");
				}
				password = str(req, "new_password");
				return rsp;
			case "SetNickNamePreImage": {
				Terminal nt = terminals.get(str(req, "phonenum"));
				if (nt == null) {
					return fail(rsp, "终端不存在");
				}
				nt.nickName = str(req, "nickname");
				nt.picture = str(req, "picture");
				return rsp;
			}
			case "GetPPTLists":
				if (t == null) {
					return fail(rsp, "终端不存在");
				}
				rsp.add("lists", msgArray(page(sorted(t), str(req, "time"))));
				return rsp;
			case "Feedback": {
				String content = str(req, "content");
				if (content == null || content.trim().isEmpty()) {
					return fail(rsp, "反馈内容为空");
				}
				feedbacks.add(content);
				return rsp;
			}
			default:
				return fail(rsp, "未知命令");
		}
	}

	/**
	 * A watch's own doings: "voice" sends a message of msglen seconds, "configs" changes its
	 * settings (one push for each group that changed).
	 */
	private JsonObject watch(String what, JsonObject req) {
		JsonObject rsp = rsp("Watch");
		Terminal t = terminals.get(str(req, "terminal_num"));
		if (t == null) {
			return fail(rsp, "终端不存在");
		}
		if ("voice".equals(what)) {
			Msg m = new Msg();
			m.filename = "baby_" + System.currentTimeMillis() + ".amr";
			m.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			m.type = "baby";
			m.msglen = req.has("msglen") ? req.get("msglen").getAsInt() : 1;
			m.data = silentAmr(m.msglen);
			t.messages.add(m);
			push("RECORD", t, null);
		} else if ("configs".equals(what) && req.has("configs") && req.get("configs").isJsonObject()) {
			JsonObject configs = req.getAsJsonObject("configs");
			for (String[] group : GROUPS) {
				JsonObject changed = new JsonObject();
				for (int i = 1; i < group.length; i++) {
					JsonElement value = configs.get(group[i]);
					if (value != null && !value.equals(t.configs.get(group[i]))) {
						t.configs.add(group[i], value.deepCopy());
						changed.add(group[i], value);
					}
				}
				if (changed.size() > 0) {
					push(group[0], t, changed);
				}
			}
		} else {
			return fail(rsp, "未知请求");
		}
		return rsp;
	}

	private void push(String action, Terminal t, JsonObject configs) {
		JsonObject push = new JsonObject();
		push.addProperty("action", action);
		push.addProperty("number", t.phonenum);
		if (configs != null) {
			push.add("configs", configs);
		}
		pushes.add(push);
	}

	private JsonObject login(JsonObject req, JsonObject rsp) {
		if (!accountNum.equals(str(req, "num"))) {
			return fail(rsp, "账号不存在");
		}
		if (!password.equals(str(req, "password"))) {
			return fail(rsp, "密码错误");
		}
		JsonArray list = new JsonArray();
		for (Terminal t : terminals.values()) {
			list.add(terminalJson(t));
		}
		rsp.add("terminals", list);
		Terminal cur = terminals.get(str(req, "terminal_num"));
		if (cur == null && !terminals.isEmpty()) {
			cur = terminals.values().iterator().next();
		}
		JsonObject configs = cur == null ? new JsonObject() : cur.configs.deepCopy();
		JsonObject ppt = new JsonObject();
		ppt.addProperty("url", getBaseUrl() + "ppt/");
		configs.add("ppt", ppt);
		rsp.add("configs", configs);
		return rsp;
	}

	private JsonObject upload(Map<String, byte[]> form) {
		JsonObject rsp = rsp("Upload");
		Terminal t = terminals.get(field(form, "terminal_num"));
		byte[] file = form.get("file1");
		if (t == null) {
			return fail(rsp, "终端不存在");
		}
		if (file == null) {
			return fail(rsp, "缺少语音文件");
		}
		if (!String.valueOf(file.length).equals(field(form, "msg_size"))) {
			return fail(rsp, "文件大小不符");
		}
		if (!md5(file).equals(field(form, "msg_md5"))) {
			return fail(rsp, "文件校验失败");
		}
		Msg m = new Msg();
		do {
			uploadCount++;
			m.filename = "app_" + uploadCount + ".amr";
		} while (findMsg(t.phonenum, "app", m.filename) != null);
		m.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		m.type = "app";
		m.readflag = 1;
		try {
			m.msglen = Integer.parseInt(field(form, "msg_len"));
		} catch (NumberFormatException e) {
			m.msglen = 0;
		}
		m.data = file;
		t.messages.add(m);
		return offlineSms(rsp, t, "PPT#" + m.filename + "#" + m.msglen + "#");
	}

	/** The watch's SMS for new settings: SOS number, family numbers, call rule and switches. */
	private static String settingSms(JsonObject c) {
		StringBuilder family = new StringBuilder();
		if (c.has("familyInfo") && c.get("familyInfo").isJsonArray()) {
			for (JsonElement e : c.getAsJsonArray("familyInfo")) {
				if (family.length() > 0) {
					family.append(',');
				}
				family.append(str(e.getAsJsonObject(), "number"));
			}
		}
		JsonObject calls = c.has("allowcalls") ? c.getAsJsonObject("allowcalls") : new JsonObject();
		JsonObject sms = c.has("customsms") ? c.getAsJsonObject("customsms") : new JsonObject();
		return "SET#SOS=" + str(c, "sosnumber") + "#FAMILY=" + family + "#CALLS=" + str(calls, "type")
				+ "#SAVE=" + str(sms, "energysaving") + "#LOW=" + str(sms, "lowpower")
				+ "#ONOFF=" + str(sms, "poweronoff") + "#";
	}

	private JsonObject offlineSms(JsonObject rsp, Terminal t, String sms) {
		if (t.offline) {
			rsp.addProperty("sendsms", 1);
			rsp.addProperty("content", sms);
		}
		return rsp;
	}

	// ---- messages ----

	private Msg findMsg(String phonenum, String type, String filename) {
		Terminal t = terminals.get(phonenum);
		if (t != null) {
			for (Msg m : t.messages) {
				if (m.filename.equals(filename) && m.type.equals(type)) {
					return m;
				}
			}
		}
		return null;
	}

	private static List<Msg> sorted(Terminal t) {
		List<Msg> list = new ArrayList<Msg>(t.messages);
		list.sort(Comparator.comparing((Msg m) -> m.time));
		return list;
	}

	/** No time: the newest page; a time: the page before it and everything from it on (empty if nothing is older). */
	private static List<Msg> page(List<Msg> all, String time) {
		if (time == null || time.isEmpty()) {
			return all.subList(Math.max(0, all.size() - PAGE_SIZE), all.size());
		}
		int from = 0;
		while (from < all.size() && all.get(from).time.compareTo(time) < 0) {
			from++;
		}
		if (from == 0) {
			return new ArrayList<Msg>();
		}
		return all.subList(Math.max(0, from - PAGE_SIZE), all.size());
	}

	private static JsonArray msgArray(List<Msg> list) {
		JsonArray a = new JsonArray();
		for (Msg m : list) {
			JsonObject o = new JsonObject();
			o.addProperty("filename", m.filename);
			o.addProperty("time", m.time);
			o.addProperty("type", m.type);
			o.addProperty("readflag", m.readflag);
			o.addProperty("msglen", m.msglen);
			a.add(o);
		}
		return a;
	}

	// ---- helpers ----

	private static JsonObject rsp(String cmd) {
		JsonObject rsp = new JsonObject();
		rsp.addProperty("command", cmd + "Rsp");
		rsp.addProperty("status", "0");
		rsp.addProperty("cause", "");
		rsp.addProperty("content", "");
		rsp.addProperty("period", 0);
		rsp.addProperty("sendsms", 0);
		return rsp;
	}

	private static JsonObject fail(JsonObject rsp, String cause) {
		rsp.addProperty("status", "1");
		rsp.addProperty("cause", cause);
		return rsp;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	private static String field(Map<String, byte[]> form, String name) {
		byte[] b = form.get(name);
		return b == null ? null : new String(b, StandardCharsets.UTF_8).trim();
	}

	private static JsonObject terminalJson(Terminal t) {
		JsonObject o = new JsonObject();
		o.addProperty("phonenum", t.phonenum);
		o.addProperty("nickName", t.nickName);
		o.addProperty("picture", t.picture);
		o.addProperty("version", t.version);
		return o;
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An AMR-NB file of the given seconds: the header, then 50 NO_DATA frames (one byte each) a second. */
	private static byte[] silentAmr(int seconds) {
		byte[] head = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
		byte[] b = new byte[head.length + Math.max(1, seconds) * 50];
		System.arraycopy(head, 0, b, 0, head.length);
		for (int i = head.length; i < b.length; i++) {
			b[i] = 0x7C;
		}
		return b;
	}

	/** A 48x48 PNG of one colour taken from the name. */
	private static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Color c = new Color(0x404040 | (name.hashCode() & 0xBFBFBF));
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				img.setRGB(x, y, c.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
