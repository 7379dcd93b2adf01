/*
 * Replacement back end written for this project (stubs/server): the app's own server can't be had,
 * so this small program stands in for it on this machine. Not the product's server code.
 *
 * The data the server holds in memory. It is read once from one data file (stubs/server/seed.json, or
 * the file a test gives) and only changed by the endpoints; nothing is written back.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Data {

	/* ****** */
	/* MODEL  */
	/* ****** */

	public static class User {
		public int id;
		public String username, password, firstName, lastName, email, photo;
		public List<Attr> attributes = new ArrayList<>();
		public List<Social> social = new ArrayList<>();
		public double lat, lng;
	}

	public static class Attr {
		public int id;
		public String type, value;
	}

	public static class Social {
		public String service, token;
	}

	public static class Session {
		public String token;
		public int userID;
	}

	public static class MapAttr {
		public String type, value;
	}

	public static class Event {
		public int id, version, userID, mapPointID;
		public String shortName;
		public boolean published, requireValidation, validated, meetings, outdoorIndoor;
		public String category, categoryFilter, title, description, tags, image, clientKey;
		@JsonAdapter(SeedDate.class) public long startDate, endDate, creationTime;
		public double latitude, longitude;
		public long expireTime;
		public float rating, price;
		public int evaluations;
		public List<Integer> attendees = new ArrayList<>();
		public List<MapAttr> atributes = new ArrayList<>();
	}

	public static class Speaker {
		public String name;
		public boolean keynote;
		public String image;
	}

	/** A talk of an event's program (an "event point" on one map point of the event). */
	public static class Talk {
		public int id, mapID, mapPointID, userID;
		public String label, title, description, location, presentationURL, articleURL;
		@JsonAdapter(SeedDate.class) public long start, end, date;
		public List<Speaker> speakers = new ArrayList<>();
		public List<String> tags = new ArrayList<>();
	}

	public static class MapPoint {
		public int id, mapID, vertexID;
		public String title, description, label;
		public double lat, lng;
		public boolean isPointOfInterest;
	}

	public static class Role {
		public int id, mapID, userID;
		public String role;
	}

	/** userID follows friendID within event mapID. */
	public static class Contact {
		public int userID, friendID, mapID;
	}

	public static class ChatMessage {
		public int id, from, to;
		public String message;
		@JsonAdapter(SeedDate.class) public long date;
		public boolean read;
	}

	public static class Note {
		public int id, userID, mapID;
		public String title, note;
		@JsonAdapter(SeedDate.class) public long lastEditionTimestamp;
	}

	public static class PollAnswer {
		public int id;
		public String answer;
		public int order;
	}

	public static class Vote {
		public int id, userID, answerID;
	}

	public static class Poll {
		public int id, mapID, userID;
		public String question;
		@JsonAdapter(SeedDate.class) public long startDate, endDate;
		public List<PollAnswer> answers = new ArrayList<>();
		public List<Vote> votes = new ArrayList<>();
	}

	public static class Table {
		public int id, mapID, slot;
		public String name, start, end;
	}

	public static class Meeting {
		public int id, mapID, user1ID, user2ID, status, placeID;
		public String message, place;
		/** epoch seconds */
		@JsonAdapter(SeedSeconds.class) public long start, end;
	}

	public static class ScheduleEntry {
		public int id, userID, mapPointID;
		public boolean visibility;
	}

	public static class Proceeding {
		public int id, mapID;
		public String name, url;
	}

	public static class Tweet {
		public String id;
		public int mapID;
		public String username, name, photo, text;
		@JsonAdapter(SeedDate.class) public long date;
		public int favouriteCount, retweetCount;
	}

	public static class Picture {
		public int id, mapID, mapPointID, userID, orientation;
		public String description, url;
		@JsonAdapter(SeedDate.class) public long date;
		public List<Integer> likes = new ArrayList<>();
	}

	public static class Comment {
		public int id, pictureID, userID;
		public String comment;
		@JsonAdapter(SeedDate.class) public long date;
	}

	public static class Broadcast {
		public int id, mapID, userID;
		public String messageText, mapName, mapImage;
		@JsonAdapter(SeedDate.class) public long date;
	}

	public static class Place {
		public String name, formatted_address;
		public double lat, lng;
		/** Half the side of its viewport, in degrees (a city's is wide); 0 for a venue's small one. */
		public double span;
	}

	/** A validation code that unlocks (pays) one event. The seed holds none; only a test's data file can. */
	public static class Code {
		public int mapID;
		public String code;
	}

	public static class Purchase {
		public int id, mapID, userID;
		public String code;
		@JsonAdapter(SeedDate.class) public long date;
	}

	public static class Notification {
		public int id, userID, mapID, counter;
		public String type;
		public List<NotificationDetail> details = new ArrayList<>();
	}

	public static class NotificationDetail {
		public long date;
		public int eventID;
	}

	public static class ImageSpec {
		public String url, color, label;
		public int width, height;
	}

	public static class FileSpec {
		public String url, contentType, text;
	}

	/** Things the server only records: complaints, crash reports, invitations, code requests, analytics. */
	public static class Logged {
		public String kind;
		public long date;
		public java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
	}

	/* ******** */
	/* THE DATA */
	/* ******** */

	public String about;
	public List<User> users = new ArrayList<>();
	public List<Session> sessions = new ArrayList<>();
	public List<Event> events = new ArrayList<>();
	public List<Talk> talks = new ArrayList<>();
	public List<MapPoint> points = new ArrayList<>();
	public List<Role> roles = new ArrayList<>();
	public List<Contact> contacts = new ArrayList<>();
	public List<ChatMessage> chat = new ArrayList<>();
	public List<Note> notes = new ArrayList<>();
	public List<Poll> polls = new ArrayList<>();
	public List<Table> tables = new ArrayList<>();
	public List<Meeting> meetings = new ArrayList<>();
	public List<ScheduleEntry> schedule = new ArrayList<>();
	public List<Proceeding> proceedings = new ArrayList<>();
	public List<Tweet> tweets = new ArrayList<>();
	public List<Picture> pictures = new ArrayList<>();
	public List<Comment> comments = new ArrayList<>();
	public List<Broadcast> broadcasts = new ArrayList<>();
	public List<Place> places = new ArrayList<>();
	public List<Code> codes = new ArrayList<>();
	public List<Purchase> purchases = new ArrayList<>();
	public List<Notification> notifications = new ArrayList<>();
	public List<ImageSpec> images = new ArrayList<>();
	public List<FileSpec> files = new ArrayList<>();
	public transient List<Logged> records = new ArrayList<>();
	/** userID -> events the user opened (analytics mapEnter) */
	public transient java.util.Map<Integer, Set<Integer>> opened = new java.util.HashMap<>();

	private transient int nextId;

	public static Data load(Path file) throws IOException {
		Gson gson = new GsonBuilder().create();
		Data d;
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			d = gson.fromJson(r, Data.class);
		}
		d.afterLoad();
		return d;
	}

	/** Fills what the file may leave out (empty lists, map points of events and talks) and finds the next free id. */
	private void afterLoad() {
		if (records == null) records = new ArrayList<>();
		if (opened == null) opened = new java.util.HashMap<>();
		for (java.lang.reflect.Field f : Data.class.getFields()) {
			try {
				if (f.getType() == List.class && f.get(this) == null)
					f.set(this, new ArrayList<>());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		int max = 0;
		for (User u : users) {
			max = Math.max(max, u.id);
			if (u.attributes == null) u.attributes = new ArrayList<>();
			if (u.social == null) u.social = new ArrayList<>();
			for (Attr a : u.attributes) max = Math.max(max, a.id);
		}
		for (Event e : events) {
			max = Math.max(max, Math.max(e.id, e.mapPointID));
			if (e.attendees == null) e.attendees = new ArrayList<>();
			if (e.atributes == null) e.atributes = new ArrayList<>();
		}
		for (Talk t : talks) {
			max = Math.max(max, Math.max(t.id, t.mapPointID));
			if (t.speakers == null) t.speakers = new ArrayList<>();
			if (t.tags == null) t.tags = new ArrayList<>();
			if (t.date == 0) t.date = t.start;
		}
		for (MapPoint p : points) max = Math.max(max, p.id);
		for (Role x : roles) max = Math.max(max, x.id);
		for (ChatMessage x : chat) max = Math.max(max, x.id);
		for (Note x : notes) max = Math.max(max, x.id);
		for (Poll p : polls) {
			max = Math.max(max, p.id);
			if (p.answers == null) p.answers = new ArrayList<>();
			if (p.votes == null) p.votes = new ArrayList<>();
			for (PollAnswer a : p.answers) max = Math.max(max, a.id);
			for (Vote v : p.votes) max = Math.max(max, v.id);
		}
		for (Table x : tables) max = Math.max(max, x.id);
		for (Meeting x : meetings) max = Math.max(max, x.id);
		for (ScheduleEntry x : schedule) max = Math.max(max, x.id);
		for (Proceeding x : proceedings) max = Math.max(max, x.id);
		for (Picture x : pictures) {
			max = Math.max(max, x.id);
			if (x.likes == null) x.likes = new ArrayList<>();
			if (x.orientation == 0) x.orientation = 1;
		}
		for (Comment x : comments) max = Math.max(max, x.id);
		for (Broadcast x : broadcasts) max = Math.max(max, x.id);
		for (Purchase x : purchases) max = Math.max(max, x.id);
		for (Notification x : notifications) {
			max = Math.max(max, x.id);
			if (x.details == null) x.details = new ArrayList<>();
		}
		nextId = max + 1;
		for (User u : users)
			for (Attr a : u.attributes)
				if (a.id == 0) a.id = newId();
		for (Meeting m : meetings)
			if (m.place == null && m.placeID > 0)
				for (Table t : tables)
					if (t.id == m.placeID) m.place = t.name;

		// every event and every talk stands on a map point
		for (Event e : events) {
			if (e.mapPointID <= 0) e.mapPointID = newId();
			if (point(e.mapPointID) == null) {
				MapPoint p = new MapPoint();
				p.id = e.mapPointID;
				p.mapID = e.id;
				p.title = e.title;
				p.lat = e.latitude;
				p.lng = e.longitude;
				points.add(p);
			}
		}
		for (Talk t : talks) {
			if (t.mapPointID <= 0) t.mapPointID = newId();
			if (point(t.mapPointID) == null) {
				Event e = event(t.mapID);
				MapPoint p = new MapPoint();
				p.id = t.mapPointID;
				p.mapID = t.mapID;
				p.title = t.title;
				p.label = t.label;
				p.isPointOfInterest = true;
				if (e != null) {
					p.lat = e.latitude;
					p.lng = e.longitude;
				}
				points.add(p);
			}
		}
	}

	public int newId() {
		return nextId++;
	}

	/* ******* */
	/* LOOKUPS */
	/* ******* */

	public User user(int id) {
		for (User u : users) if (u.id == id) return u;
		return null;
	}

	public User userByName(String username) {
		if (username == null) return null;
		for (User u : users) if (username.equalsIgnoreCase(u.username)) return u;
		return null;
	}

	public User userByEmail(String email) {
		if (email == null || email.isEmpty()) return null;
		for (User u : users) if (email.equalsIgnoreCase(u.email)) return u;
		return null;
	}

	public Event event(int id) {
		for (Event e : events) if (e.id == id) return e;
		return null;
	}

	public Talk talk(int id) {
		for (Talk t : talks) if (t.id == id) return t;
		return null;
	}

	public Talk talkByPoint(int mapPointID) {
		for (Talk t : talks) if (t.mapPointID == mapPointID) return t;
		return null;
	}

	public MapPoint point(int id) {
		for (MapPoint p : points) if (p.id == id) return p;
		return null;
	}

	public Poll poll(int id) {
		for (Poll p : polls) if (p.id == id) return p;
		return null;
	}

	public Picture picture(int id) {
		for (Picture p : pictures) if (p.id == id) return p;
		return null;
	}

	/** The event a map point belongs to (-mapID stands for the event itself), or -1. */
	public int mapOfPoint(int mapPointID) {
		if (mapPointID < 0) return event(-mapPointID) != null ? -mapPointID : -1;
		MapPoint p = point(mapPointID);
		return p != null ? p.mapID : -1;
	}

	/** "owner", "admin" or null. The event's creator is its owner. */
	public String roleOf(int userID, int mapID) {
		Event e = event(mapID);
		if (e != null && e.userID == userID) return "owner";
		String best = null;
		for (Role r : roles)
			if (r.mapID == mapID && r.userID == userID) {
				if ("owner".equals(r.role)) return "owner";
				best = r.role;
			}
		return best;
	}

	public boolean canAdmin(int userID, int mapID) {
		return roleOf(userID, mapID) != null;
	}

	public boolean bought(int userID, int mapID) {
		for (Purchase p : purchases) if (p.userID == userID && p.mapID == mapID) return true;
		return false;
	}

	/** The people of an event: attendees, owner, roles, buyers and whoever opened it. */
	public Set<Integer> eventUsers(int mapID) {
		Set<Integer> ids = new LinkedHashSet<>();
		Event e = event(mapID);
		if (e == null) return ids;
		ids.add(e.userID);
		ids.addAll(e.attendees);
		for (Role r : roles) if (r.mapID == mapID) ids.add(r.userID);
		for (Purchase p : purchases) if (p.mapID == mapID) ids.add(p.userID);
		for (java.util.Map.Entry<Integer, Set<Integer>> o : opened.entrySet())
			if (o.getValue().contains(mapID)) ids.add(o.getKey());
		ids.removeIf(id -> user(id) == null);
		return ids;
	}

	public String attr(User u, String type) {
		for (Attr a : u.attributes) if (a.type != null && a.type.equalsIgnoreCase(type)) return a.value;
		return null;
	}

	public String mapAttr(Event e, String type) {
		for (MapAttr a : e.atributes) if (type.equals(a.type)) return a.value;
		return null;
	}

	/* ***** */
	/* DATES */
	/* ***** */

	static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** Relative dates of the data file are counted from the day the server started. */
	static final LocalDate TODAY = LocalDate.now();
	private static final Pattern RELATIVE = Pattern.compile("today\\s*([+-]\\s*\\d+)?(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");

	/** A date of the data file, in the server's time zone, as epoch milliseconds. */
	static long parseSeedDate(String s) {
		s = s.trim();
		Matcher m = RELATIVE.matcher(s);
		if (m.matches()) {
			LocalDate day = TODAY;
			if (m.group(1) != null) day = day.plusDays(Integer.parseInt(m.group(1).replace(" ", "")));
			LocalTime time = LocalTime.MIDNIGHT;
			if (m.group(2) != null)
				time = LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4) != null ? Integer.parseInt(m.group(4)) : 0);
			return LocalDateTime.of(day, time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		}
		if (s.matches("-?\\d+")) return Long.parseLong(s);
		if (s.length() == 10) s += " 00:00:00";
		return LocalDateTime.parse(s, FULL).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Reads a date of the data file (text or number of milliseconds) as epoch milliseconds. */
	public static class SeedDate extends TypeAdapter<Long> {
		@Override
		public void write(JsonWriter out, Long value) throws IOException {
			out.value(value);
		}

		@Override
		public Long read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return 0L;
			}
			if (in.peek() == JsonToken.NUMBER) return in.nextLong();
			return parseSeedDate(in.nextString());
		}
	}

	/** Like SeedDate, in epoch seconds (meetings). */
	public static class SeedSeconds extends TypeAdapter<Long> {
		@Override
		public void write(JsonWriter out, Long value) throws IOException {
			out.value(value);
		}

		@Override
		public Long read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return 0L;
			}
			if (in.peek() == JsonToken.NUMBER) return in.nextLong();
			return parseSeedDate(in.nextString()) / 1000L;
		}
	}
}
