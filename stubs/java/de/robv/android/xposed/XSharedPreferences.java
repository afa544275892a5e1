// Stand-in for the Xposed framework's XSharedPreferences (host framework): reads, read-only, the
// default shared preferences XML file of another package from its data directory. When the file
// is missing or unreadable, every getter returns its default.
package de.robv.android.xposed;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public final class XSharedPreferences {
	private static final String TAG = "XSharedPreferences";

	private final File mFile;
	private Map<String, Object> mMap = new HashMap<String, Object>();

	public XSharedPreferences(String packageName) {
		mFile = new File(Environment.getDataDirectory(), "data/" + packageName + "/shared_prefs/"
				+ packageName + "_preferences.xml");
		reload();
	}

	public boolean makeWorldReadable() {
		return mFile.exists() && mFile.setReadable(true, false);
	}

	/** Reads the file again; a file that is missing or fails to parse leaves an empty map. */
	public synchronized void reload() {
		final Map<String, Object> map = new HashMap<String, Object>();
		if (mFile.canRead()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(mFile);
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) continue;
					final String tag = parser.getName();
					final String name = parser.getAttributeValue(null, "name");
					final String value = parser.getAttributeValue(null, "value");
					if (name == null) continue;
					// Only boolean, int and string entries are kept here; long, float and
					// string-set entries are dropped, whereas the framework loads every
					// shared-preferences type.
					if ("boolean".equals(tag)) map.put(name, Boolean.valueOf(value));
					else if ("int".equals(tag)) map.put(name, Integer.valueOf(value));
					else if ("string".equals(tag)) map.put(name, parser.nextText());
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot read " + mFile, e);
				map.clear();
			} finally {
				try {
					if (in != null) in.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}
		mMap = map;
	}

	public synchronized boolean getBoolean(String key, boolean defValue) {
		final Object value = mMap.get(key);
		// A stored value of another type gives the default here; the framework casts it and throws
		// ClassCastException.
		return value instanceof Boolean ? (Boolean) value : defValue;
	}

	public synchronized String getString(String key, String defValue) {
		final Object value = mMap.get(key);
		return value instanceof String ? (String) value : defValue;
	}

	public synchronized int getInt(String key, int defValue) {
		final Object value = mMap.get(key);
		return value instanceof Integer ? (Integer) value : defValue;
	}
}
