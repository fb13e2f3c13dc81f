/*
 * Playlist is the in-memory track list with a current index and the shuffle and repeat rules for
 * moving through it. PlaylistBuilder gathers track arrays, blocks to fetch and expand remote m3u
 * or pls playlists into entries, and then build copies its metadata by reflection over
 * SHARED_FIELDS. PlaylistLoader writes a Playlist to the app's private files as JSON and reads it
 * back with the same field list. The SHARED_FIELDS names must exist as public fields in both
 * Playlist and PlaylistBuilder; otherwise copyShared, toJson and fromJson fail.
 */
package com.garnonia.mccaradabrazil;

import android.content.Context;
import android.content.res.Resources;

import com.garnonia.mccaradabrazil.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** An ordered list of tracks with a current index and shuffle and repeat modes */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Where a playlist came from */
	public enum PlaylistSource { AUTOMATIC }

	/** Why the playlist moves on: the user asked, or the player finished the track */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The owner activity's class name; playlists with one id are the same playlist */
	public String id;
	public String name;
	/** The asset folder that asset uris are relative to */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistSource source;
	/**
	 * Not in SHARED_FIELDS, so it is neither copied by the builder nor saved, and a loaded
	 * playlist starts Stopped.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/* Metadata that the playlist managers carry over when they expand a playlist */
	public String basePath, urlPrefix, extension, mimeType, creator, location, info, image;
	public String trackInfo, trackState, trackExtras, trackOptions, description, version, author;
	public String debugMessage, genre, artwork, baseUrl, artist, imageUrl, copyright, title;
	public String category, extras, imageName;
	/** The four source arrays of the tracks, before expansion */
	public String[] files, titles, descriptions, trackTypes;

	/** The fields that PlaylistBuilder and Playlist share under one name; also saved to the file */
	static final String[] SHARED_FIELDS = {
		"name", "shuffleMode", "repeatMode", "source", "basePath", "urlPrefix", "extension", "mimeType",
		"creator", "location", "info", "image", "trackInfo", "trackState", "trackExtras", "trackOptions",
		"description", "version", "author", "debugMessage", "genre", "artwork", "baseUrl", "artist",
		"imageUrl", "copyright", "title", "category", "extras", "imageName",
		"files", "titles", "descriptions", "trackTypes" };

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track. setCurrentIndex does not check the range, so an out-of-range
	 * index simply makes getCurrentItem return null.
	 */
	private int currentIndex = -1;

	Playlist()
	{
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	public String getUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Matches with AudioItem.isSameAs, while indexOfUri and hasSameOrder compare uris
			// exactly.
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track. A finished track repeats under ONE_TRACK; the end wraps to the start
	 * under ALL_TRACKS and otherwise stays. Returns false when there is no track to move to.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		// An invalid index, such as -1 on a fresh list, always moves to the first track, even
		// under ONE_TRACK.
		if (!isValidIndex(currentIndex))
		{
			currentIndex = 0;
		}
		else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
		{
			return true;
		}
		else if (currentIndex + 1 < items.size())
		{
			currentIndex++;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = 0;
		}
		else
		{
			// With 3 tracks, index 2 and repeat OFF, the index stays 2 and the caller sees false.
			return false;
		}
		return true;
	}

	/** Moves to the previous track; the start wraps to the end under ALL_TRACKS, otherwise stays */
	public boolean previous()
	{
		// With the index at 0 or -1, only ALL_TRACKS moves anywhere: to the last track, index 2 of
		// 3.
		if (currentIndex > 0 && isValidIndex(currentIndex))
		{
			currentIndex--;
		}
		else if (!items.isEmpty() && repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = items.size() - 1;
		}
		else
		{
			return false;
		}
		return true;
	}

	/** Reorders the tracks at random; the current track stays current */
	public void shuffle()
	{
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
		{
			// List.indexOf finds the old current item again by equals, so the current track can be
			// at any position after the shuffle.
			currentIndex = items.indexOf(current);
		}
	}

	/** Whether other is this playlist, perhaps reloaded or expanded since */
	public boolean isSamePlaylist(Playlist other)
	{
		// A null id never matches, so a playlist built without an owner class is not even the same
		// as itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** Whether other is this very instance */
	public boolean matches(Object other)
	{
		return this == other;
	}

	public boolean hasSameOrder(Playlist other)
	{
		if (other == null || other.size() != size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			// Compares uris position by position, so the same tracks in another order count as
			// different.
			if (!items.get(i).uri.equals(other.items.get(i).uri))
			{
				return false;
			}
		}
		return true;
	}

	/** Whether the track arrays hold a remote playlist, which the playlist manager must expand */
	public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesArrayRes);
		String[] files = res.getStringArray(trackFilesArrayRes);
		for (int i = 0; i < types.length; i++)
		{
			// When the types array is longer than the files array, the extra types are parsed with
			// a null file.
			if (TrackType.parse(types[i], i < files.length ? files[i] : null) == TrackType.PLAYLIST)
			{
				return true;
			}
		}
		return false;
	}

	/** Called before playlists are compared; playlists are always complete, so nothing is to do */
	public static void ensureLoaded()
	{
	}

	/** Copies the fields that both objects declare under the SHARED_FIELDS names */
	static void copyShared(Object from, Object to)
	{
		try
		{
			for (String name : SHARED_FIELDS)
			{
				// Field.get and Field.set move references, so the String[] arrays end up shared by
				// both objects. getField only sees public fields, and a missing name throws
				// NoSuchFieldException, which is rethrown as IllegalStateException.
				to.getClass().getField(name).set(to, from.getClass().getField(name).get(from));
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Builds a playlist from track arrays, expanding remote playlists into their entries */
	public static class PlaylistBuilder
	{
		/** Becomes Playlist.folder */
		public String path;
		/** Becomes Playlist.id */
		public String ownerClassName;
		public String name;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public PlaylistSource source;
		public String basePath, urlPrefix, extension, mimeType, creator, location, info, image;
		public String trackInfo, trackState, trackExtras, trackOptions, description, version, author;
		public String debugMessage, genre, artwork, baseUrl, artist, imageUrl, copyright, title;
		public String category, extras, imageName;
		public String[] files, titles, descriptions, trackTypes;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * True until addTracks starts. The flags are volatile so a thread that polls or cancels
		 * sees updates from the building thread.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;

		/**
		 * The context is ignored and ownerClassName stays null, so the built playlist's id is
		 * null.
		 */
		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String name)
		{
			this.ownerClassName = id;
			this.name = name;
		}

		/** Adds the tracks of the four resource arrays */
		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
				res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds the tracks. A remote playlist entry is fetched over HTTP and replaced by its entries,
		 * so this blocks; a failed fetch makes build return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// The state moves from pending to running for the whole call; running clears in the
			// finally block even if an exception escapes.
			pending = false;
			running = true;
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = types;
			try
			{
				// cancelled is checked before each track, so a cancel from another thread stops
				// the loop at the next track.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					// at returns "" for missing entries, so titles, descriptions or types shorter
					// than files leave empty strings.
					String description = at(descriptions, i);
					TrackType type = TrackType.parse(at(types, i), files[i]);

					if (type != TrackType.PLAYLIST)
					{
						items.add(new AudioItem(files[i], at(titles, i), description, type));
					}
					else
					{
						try
						{
							expand(files[i], description);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// The loop goes on after a failed expansion, but failed makes build
							// return null anyway.
							failed = true;
						}
					}
				}
			}
			finally
			{
				running = false;
			}
			return this;
		}

		/** The playlist, or null when the build was cancelled or an expansion failed */
		public Playlist build()
		{
			if (cancelled || failed)
			{
				return null;
			}
			Playlist playlist = new Playlist();
			// Copies the shared fields first; id and folder are set apart because the builder
			// calls them ownerClassName and path.
			copyShared(this, playlist);
			playlist.id = ownerClassName;
			playlist.folder = path;
			// The new list holds the same AudioItem objects as the builder, not copies.
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// Shuffle keeps the first track current but moves it to a random position.
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		public boolean isPending()
		{
			return pending;
		}

		private static String at(String[] values, int index)
		{
			// Gives "" for a null array or an index past its end.
			return values != null && index < values.length ? values[index] : "";
		}

		/** Fetches an m3u or pls playlist and adds its entries; a duration of -1 marks a live stream */
		private void expand(String url, String description) throws IOException
		{
			URL base = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException(url + ": HTTP " + connection.getResponseCode());
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				List<String[]> entries = new ArrayList<String[]>(); // uri, title, duration
				String title = null;
				String duration = null;
				// Switches to pls parsing once a "[playlist]" line is seen; lines before it are
				// read as m3u.
				boolean pls = false;
				String line;

				// A cancel stops reading, but the entries parsed so far are still added below.
				while ((line = reader.readLine()) != null && !cancelled)
				{
					line = line.trim();
					int eq = line.indexOf('=');
					String key = eq > 0 ? line.substring(0, eq).toLowerCase(Locale.US) : "";
					// With no '=', eq is -1 and value is the whole trimmed line; a line that
					// starts with '=' gets the empty key.
					String value = line.substring(eq + 1).trim();

					if (line.equalsIgnoreCase("[playlist]"))
					{
						pls = true;
					}
					else if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// Skips the 8 characters of "#EXTINF:", so "#EXTINF:-1,Radio" gives
						// duration "-1" and title "Radio".
						duration = line.substring(8, comma < 0 ? line.length() : comma).trim();
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					}
					else if (pls && key.matches("(file|title|length)\\d+"))
					{
						// "File2" gives key "file2" and n = 2; the list grows so entries may come
						// in any order.
						int n = Integer.parseInt(key.replaceAll("\\D", ""));
						while (entries.size() < n)
						{
							entries.add(new String[3]);
						}
						// The first letter of the key picks the slot: 'f' gives 0 (uri), 't' gives
						// 1 (title), 'l' gives 2 (length).
						entries.get(n - 1)["ftl".indexOf(key.charAt(0))] = value;
					}
					else if (!pls && line.length() > 0 && !line.startsWith("#"))
					{
						entries.add(new String[] { line, title, duration });
						// Title and duration are cleared after each uri, so an #EXTINF line only
						// applies to the next uri.
						title = null;
						duration = null;
					}
				}
				for (String[] entry : entries)
				{
					// pls slots with no File line stay null and are skipped.
					if (entry[0] != null)
					{
						String uri = new URL(base, entry[0]).toString();
						// A missing or empty title falls back to the last path segment of the
						// resolved uri.
						String entryTitle = entry[1] != null && entry[1].length() > 0
							? entry[1] : uri.substring(uri.lastIndexOf('/') + 1);
						// Only a length of exactly "-1" marks a live stream; every other or
						// missing duration makes the entry a file.
						TrackType type = "-1".equals(entry[2]) ? TrackType.STREAM : TrackType.FILE;
						items.add(new AudioItem(uri, entryTitle, description, type));
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
	}

	/** Loads and saves a playlist as JSON in the app's files */
	public static class PlaylistLoader
	{
		public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to drop a load in progress */
		public volatile LoadState state = LoadState.IDLE;
		/** When the loaded file was saved, in epoch milliseconds */
		public long timestamp;

		/**
		 * Null until a load succeeds or the constructor is given a playlist; getPlaylist returns
		 * it as is.
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads a playlist file; FileNotFoundException when there is none */
		public void load(Context context, String fileName) throws IOException
		{
			// A load that was cancelled before it began does nothing and leaves the state
			// CANCELLED.
			if (state == LoadState.CANCELLED)
			{
				return;
			}
			state = LoadState.LOADING;
			try
			{
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream, which ends the loop.
					for (int n; (n = in.read(buffer)) > 0; )
					{
						bytes.write(buffer, 0, n);
					}
				}
				finally
				{
					in.close();
				}
				Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
				// A cancel during the read drops the parsed result and keeps the previous
				// playlist.
				if (state != LoadState.CANCELLED)
				{
					playlist = loaded;
					state = LoadState.LOADED;
				}
			}
			catch (Exception e)
			{
				if (state != LoadState.CANCELLED)
				{
					state = LoadState.FAILED;
				}
				// JSON and reflection errors are wrapped, so callers only handle IOException, and
				// this happens even after a cancel.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		/** Writes the playlist with the current time as its save time */
		public void save(Context context, String fileName) throws IOException
		{
			// Overwrites any earlier state, CANCELLED included.
			state = LoadState.SAVING;
			try
			{
				// The JSON is built before openFileOutput, which truncates the file, so a
				// serialisation failure leaves the old file intact.
				byte[] data = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
				state = LoadState.SAVED;
			}
			catch (Exception e)
			{
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isLoading()
		{
			return state == LoadState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoadState.SAVING;
		}

		private static JSONObject toJson(Playlist playlist, long savedAt) throws Exception
		{
			JSONObject json = new JSONObject();
			json.put("timestamp", savedAt);
			json.put("id", playlist.id);
			json.put("folder", playlist.folder);
			for (String name : SHARED_FIELDS)
			{
				Object value = Playlist.class.getField(name).get(playlist);
				if (value instanceof String[])
				{
					value = new JSONArray(java.util.Arrays.asList((String[]) value));
				}
				// putOpt skips null values, so unset fields are left out of the file. Enums are
				// stored by name and arrays as JSON arrays.
				json.putOpt(name, value instanceof Enum ? ((Enum<?>) value).name() : value);
			}
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				// A null item field is left out by put, and optString later reads it back as "",
				// so a null title returns as "".
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.type.name())
					.put("artist", item.artist).put("album", item.album).put("year", item.year)
					.put("composer", item.composer).put("label", item.label));
			}
			json.put("items", items);
			return json;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private Playlist fromJson(JSONObject json) throws Exception
		{
			Playlist result = new Playlist();
			// A file without "timestamp" fails the whole load.
			timestamp = json.getLong("timestamp");
			result.id = json.optString("id", null);
			result.folder = json.optString("folder", null);
			for (String name : SHARED_FIELDS)
			{
				// Fields missing from the file keep Playlist's defaults, for example shuffleMode
				// SEQUENTIAL.
				if (json.has(name))
				{
					Field field = Playlist.class.getField(name);
					Class<?> type = field.getType();
					if (type == String[].class)
					{
						JSONArray array = json.getJSONArray(name);
						String[] values = new String[array.length()];
						for (int i = 0; i < values.length; i++)
						{
							values[i] = array.getString(i);
						}
						field.set(result, values);
					}
					else
					{
						String value = json.getString(name);
						// An unknown enum name makes Enum.valueOf throw, so load fails.
						field.set(result, type.isEnum() ? Enum.valueOf((Class) type, value) : value);
					}
				}
			}
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
					TrackType.valueOf(o.getString("type")));
				item.artist = o.optString("artist");
				item.album = o.optString("album");
				item.year = o.optString("year");
				item.composer = o.optString("composer");
				item.label = o.optString("label");
				result.items.add(item);
			}
			// The current index is not saved; a loaded playlist always starts at its first track,
			// or at -1 when it is empty.
			result.currentIndex = result.items.isEmpty() ? -1 : 0;
			return result;
		}
	}
}
