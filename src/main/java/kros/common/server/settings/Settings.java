/*
 * Settings are stored as properties files in one folder and reached through the single shared
 * instance. A key names its file before the first ':' and its property after it. Each file is
 * loaded on first use and cached; put and clear change the cached copy and mark its file, and
 * saveSettingsSignal writes the marked files back. Every public method is synchronized, so the
 * plain HashMap and HashSet are only touched under the instance lock.
 */
package kros.common.server.settings;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

// settings: a key "file:key" is the key in <file>.properties of the settings folder
public class Settings {
	private static final Settings instance = new Settings();

	private final Map<String, Properties> files = new HashMap<String, Properties>();
	/**
	 * Names of files with changes not yet written; saving empties it.
	 */
	private final Set<String> changed = new HashSet<String>();

	public static Settings getInstance() {
		return instance;
	}

	/**
	 * The folder comes from the system property kros.conf, else "conf"; for "kros" this gives
	 * conf/kros.properties.
	 */
	private static Path path(String file) {
		return Paths.get(System.getProperty("kros.conf", "conf"), file + ".properties");
	}

	// the file named before ':'
	private static String fileName(String key) {
		// Every key needs a ':'; without one indexOf gives -1 and substring throws. Example:
		// "kros:web.port" gives "kros".
		return key.substring(0, key.indexOf(':'));
	}

	// properties of the key's file, read on first use
	private Properties file(String key) {
		return files.computeIfAbsent(fileName(key), name -> {
			Properties p = new Properties();
			// A missing file yields empty properties, so each get returns its default until a put.
			// A read error escapes as UncheckedIOException, and computeIfAbsent then caches
			// nothing for that file.
			if (Files.exists(path(name))) {
				try (Reader r = Files.newBufferedReader(path(name), StandardCharsets.UTF_8)) {
					p.load(r);
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}
			return p;
		});
	}

	/**
	 * "kros:web.port" gives "web.port"; a key without ':' gives the whole key.
	 */
	private static String name(String key) {
		return key.substring(key.indexOf(':') + 1);
	}

	public synchronized String get(String key, String def) {
		return file(key).getProperty(name(key), def);
	}

	/**
	 * Only text equal to "true", ignoring case, reads as true; anything else gives false.
	 */
	public synchronized boolean get(String key, boolean def) {
		return Boolean.parseBoolean(get(key, String.valueOf(def)));
	}

	public synchronized void put(String key, Object value) {
		file(key).setProperty(name(key), String.valueOf(value));
		// Marks the whole file for rewriting on the next save.
		changed.add(fileName(key));
	}

	public synchronized void clear(String key) {
		file(key).remove(name(key));
		changed.add(fileName(key));
	}

	// writes the files changed since the last save
	public synchronized void saveSettingsSignal() throws IOException {
		for (String name : changed) {
			try (Writer w = Files.newBufferedWriter(path(name), StandardCharsets.UTF_8)) {
				// store rewrites the entire file from the cached properties, with a time header
				// and no comment text.
				files.get(name).store(w, null);
			}
		}
		changed.clear();
	}

	// wakes whatever waits on the settings
	public synchronized void signalUpdate() {
		// notifyAll needs the monitor, which the synchronized method holds; it wakes the threads
		// waiting on this instance.
		notifyAll();
	}
}
