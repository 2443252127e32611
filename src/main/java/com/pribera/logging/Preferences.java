package com.pribera.logging;

import com.sybase.util.Platform;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * The profiler's settings, shared by all windows and kept in one file (".Profiler17") in the
 * user's configuration directory. The file is read once, by the first window; every window saves
 * it when it closes. Every setter that changes a value tells the registered listeners.
 */
class Preferences {

    private static final String FILE_NAME = ".Profiler" + 17;

    /**
     * Values used when the file holds none. Keys without a default read as -1, false or null.
     */
    private static final Properties _defaults = new Properties();
    static {
        _defaults.setProperty("windowState", Integer.toString(Frame.NORMAL));
        _defaults.setProperty("stopProfilingBeforeDisconnecting", "true");
    }

    private static final Properties _properties = new Properties(_defaults);
    private static boolean _loaded;
    private static final HashMap<String, MRUList> _mruLists = new HashMap<String, MRUList>();
    private static final ArrayList<PreferenceChangeListener> _listeners = new ArrayList<PreferenceChangeListener>();

    private Preferences() {
    }

    private static File getFile() {
        return new File(Platform.getUserConfigurationDirectory(null) + FILE_NAME);
    }

    /**
     * Reads the file on the first call only, so later windows keep the values, and the MRU lists,
     * that earlier windows hold. A missing file leaves the defaults.
     */
    static void load() throws IOException {
        if (_loaded)
            return;
        _loaded = true;

        File file = getFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                _properties.load(in);
            }
        }
    }

    static void save() throws IOException {
        try (OutputStream out = new FileOutputStream(getFile())) {
            _properties.store(out, null);
        }
    }

    static void addPreferenceChangeListener(PreferenceChangeListener listener) {
        _listeners.add(listener);
    }

    static void removePreferenceChangeListener(PreferenceChangeListener listener) {
        _listeners.remove(listener);
    }

    /**
     * A null text removes the key, so the default applies again.
     */
    private static void set(String key, String text, Object oldValue, Object newValue) {
        if (text == null)
            _properties.remove(key);
        else
            _properties.setProperty(key, text);

        if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
            for (PreferenceChangeListener listener : new ArrayList<PreferenceChangeListener>(_listeners)) {
                listener.preferenceChange(key, oldValue, newValue);
            }
        }
    }

    /**
     * Returns -1 when no value is stored or the stored value is not a number.
     */
    static int getInteger(String key) {
        try {
            return Integer.parseInt(_properties.getProperty(key, "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static void setInteger(String key, int value) {
        set(key, Integer.toString(value), getInteger(key), value);
    }

    static boolean getBoolean(String key) {
        return Boolean.parseBoolean(_properties.getProperty(key));
    }

    static void setBoolean(String key, boolean value) {
        set(key, Boolean.toString(value), getBoolean(key), value);
    }

    /**
     * Returns null when no value is stored.
     */
    static String getString(String key) {
        return _properties.getProperty(key);
    }

    static void setString(String key, String value) {
        set(key, value, getString(key), value);
    }

    /**
     * Stored as "x,y,width,height". Returns null when no value is stored or it cannot be read.
     */
    static Rectangle getRectangle(String key) {
        String text = _properties.getProperty(key);
        if (text == null)
            return null;
        String[] parts = text.split(",");
        try {
            return new Rectangle(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                                 Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void setRectangle(String key, Rectangle r) {
        set(key, (r == null) ? null : r.x + "," + r.y + "," + r.width + "," + r.height, getRectangle(key), r);
    }

    /**
     * Returns null when no folder is stored. The folder may no longer exist.
     */
    static File getFolder(String key) {
        String path = _properties.getProperty(key);
        return (path == null) ? null : new File(path);
    }

    static void setFolder(String key, File folder) {
        set(key, (folder == null) ? null : folder.getAbsolutePath(), getFolder(key), folder);
    }

    /**
     * Always returns the same list for a key, so every window sees the others' additions.
     */
    static MRUList getMRUList(String key) {
        MRUList list = _mruLists.get(key);
        if (list == null) {
            list = new MRUList(key);
            _mruLists.put(key, list);
        }
        return list;
    }

    static MRUFileList getMRUFileList(String key) {
        MRUList list = _mruLists.get(key);
        if (list == null) {
            list = new MRUFileList(key);
            _mruLists.put(key, list);
        }
        return (MRUFileList) list;
    }

    /**
     * Most recently used strings, newest first, without repeats and at most MAX_ITEMS of them.
     * Stored as key.0, key.1, ...; every change is written into the settings at once.
     */
    static class MRUList {
        private static final int MAX_ITEMS = 10;

        private final String _key;
        private final Vector<String> _items = new Vector<String>();

        private MRUList(String key) {
            _key = key;
            String item;
            while ((item = _properties.getProperty(key + "." + _items.size())) != null) {
                _items.add(item);
            }
        }

        /**
         * Returns a copy, which later additions do not change.
         */
        Vector<String> getItemVector() {
            return new Vector<String>(_items);
        }

        /**
         * Moves the item to the front; empty strings are not recorded.
         */
        void addItem(String item) {
            if (item == null || item.isEmpty())
                return;
            _items.remove(item);
            _items.add(0, item);
            if (_items.size() > MAX_ITEMS)
                _items.setSize(MAX_ITEMS);
            for (int i = 0; i < _items.size(); i++) {
                _properties.setProperty(_key + "." + i, _items.get(i));
            }
        }
    }

    /**
     * The recently opened or saved files, newest first, by path.
     */
    static class MRUFileList extends MRUList {
        private MRUFileList(String key) {
            super(key);
        }

        int getCount() {
            return super._items.size();
        }

        String getFile(int index) {
            return super._items.get(index);
        }

        void addFile(File file) {
            addItem(file.getAbsolutePath());
        }
    }
}
