/*
 * Describes one template tag as a lowercase id, a translation key and an ordered, read-only set of
 * attribute keys, from which it builds a map of those attributes' default values.
 */
package minelio.hundred_years_war.main.template.attribute;

import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TemplateTagDefinition {

    private final String id;
    private final String translationKey;
    private final Set<String> attributeKeys;

    public TemplateTagDefinition(String id, String translationKey, Collection<String> attributeKeys) {
        // Lowercased with Locale.ROOT to match the lowercasing done by TemplateTags lookups; a
        // null id throws.
        this.id = id.toLowerCase(Locale.ROOT);
        this.translationKey = translationKey;
        // The copy drops duplicate keys, keeps first-seen order and turns a null collection into
        // an empty set.
        Set<String> backing = new LinkedHashSet<>();
        if (attributeKeys != null) {
            backing.addAll(attributeKeys);
        }
        this.attributeKeys = Collections.unmodifiableSet(backing);
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public Set<String> getAttributeKeys() {
        return attributeKeys;
    }

    public Map<String, JsonElement> createAttributeValues() {
        Map<String, JsonElement> values = new LinkedHashMap<>();
        for (String key : attributeKeys) {
            // Keys that have no attribute definition get JsonNull.
            values.put(key, TemplateAttributes.createDefaultValue(key));
        }
        return values;
    }
}
