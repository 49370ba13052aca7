/*
 * Carries one setting's name, key, type text, value and category, all fixed at construction. An
 * attributes map can be set later through its setter. The constructor's typeAttributesText
 * argument is what getType returns.
 */
package app.settings;

import java.util.Map;

public class SettingsHolder {

    public SettingsHolder(String name, String key, String typeAttributesText, String value, String category) {
        this.name = name;
        this.key = key;
        this.type = typeAttributesText;
        this.value = value;
        this.category = category;
    }

    private String name;
    private String key;
    private String type;
    private String value;
    private String category;

    public Map getAttributes() {
        return attributes;
    }

    public void setAttributes(Map attributes) {
        this.attributes = attributes;
    }

    /**
     * This stays null until setAttributes is called, and the map is stored and returned as given,
     * without a copy.
     */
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
