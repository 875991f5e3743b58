/*
 * Holds the fixed set of template tags in a read-only, insertion-ordered registry and answers
 * lookups by id case-insensitively by lowercasing the input. TemplateAttributes uses isKnownTag to
 * filter TAGS values, and the per-tag helpers return a tag's attribute keys or a map of their
 * defaults.
 */
package minelio.hundred_years_war.main.template.attribute;

import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class TemplateTags {

    private static final Map<String, TemplateTagDefinition> DEFINITIONS;

    static {
        // Each map key repeats its definition's id in lowercase; get lowercases its input, so a
        // key containing uppercase letters could never be found.
        Map<String, TemplateTagDefinition> definitions = new LinkedHashMap<>();
        definitions.put("economic_building", new TemplateTagDefinition(
                "economic_building",
                "template_tag.economic_building",
                List.of("economic_points")
        ));
        definitions.put("technology_building", new TemplateTagDefinition(
                "technology_building",
                "template_tag.technology_building",
                List.of("technology_points")
        ));
        definitions.put("military_building", new TemplateTagDefinition(
                "military_building",
                "template_tag.military_building",
                List.of("military_points")
        ));
        definitions.put("settlement", new TemplateTagDefinition(
                "settlement",
                "template_tag.settlement",
                List.of(
                        "race",
                        "settlement_type",
                        "settlement_weight",
                        "point_requirement",
                        "development_requirement"
                )
        ));
        DEFINITIONS = Collections.unmodifiableMap(definitions);
    }

    private TemplateTags() {
    }

    public static Collection<TemplateTagDefinition> all() {
        return DEFINITIONS.values();
    }

    /**
     * A null id returns null instead of throwing from toLowerCase.
     */
    public static TemplateTagDefinition get(String id) {
        if (id == null) {
            return null;
        }
        return DEFINITIONS.get(id.toLowerCase(Locale.ROOT));
    }

    public static Optional<TemplateTagDefinition> find(String id) {
        return Optional.ofNullable(get(id));
    }

    public static boolean isKnownTag(String id) {
        return get(id) != null;
    }

    public static Map<String, JsonElement> createAttributeValues(String id) {
        TemplateTagDefinition definition = get(id);
        if (definition == null) {
            // Unknown ids get an immutable empty map, whereas known ids get a fresh mutable
            // LinkedHashMap.
            return Map.of();
        }
        return definition.createAttributeValues();
    }

    public static Set<String> getAttributeKeys(String id) {
        TemplateTagDefinition definition = get(id);
        // Returns the definition's own read-only set, or an immutable empty set for unknown or
        // null ids.
        return definition == null ? Set.of() : definition.getAttributeKeys();
    }
}
