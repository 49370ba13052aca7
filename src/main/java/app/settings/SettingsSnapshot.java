/*
 * At construction, copies the five strings and the attributes reference out of a SettingsHolder.
 * Later setAttributes calls on the holder do not reach the snapshot, but changes made inside the
 * shared attributes map do.
 */
package app.settings;

import java.util.Map;

public class SettingsSnapshot {

    public SettingsSnapshot(SettingsHolder settingsHolder) {
        name = settingsHolder.getName();
        key = settingsHolder.getKey();
        value = settingsHolder.getValue();
        category = settingsHolder.getCategory();
        type = settingsHolder.getType();
        // Only the reference is taken, so a null map stays null here.
        attributes = settingsHolder.getAttributes();
    }
    private String name;
    private String key;
    private String value;
    private String category;
    private String type;

    public Map getAttributes() {
        return attributes;
    }

    private Map attributes;

    public String getType() {
        return type;
    }
    public String getName() {
        return name;
    }
    public String getKey() {
        return key;
    }
    public String getCategory() {
        return category;
    }
    public String getValue() {
        return value;
    }
}
