package com.pribera.logging;

/**
 * Told by Preferences whenever a setter changes a value. The values are those of the setter's
 * type (Integer, Boolean, String, Rectangle or File); null means none was stored.
 */
interface PreferenceChangeListener {

    void preferenceChange(String key, Object oldValue, Object newValue);

}
