/*
 * Defines the fixed set of formation ids and maps any input onto that set, with "tight" as the
 * fallback for null or unknown ids.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 阵型类型常量。
 */
public final class FormationTypes {

    public static final String NONE = "none";
    public static final String DEFAULT_FORMATION = "tight";
    public static final String DRAGGED = "dragged";

    /**
     * Insertion-ordered and wrapped as unmodifiable in the static block, so getAll can hand out
     * the same instance.
     */
    private static final Set<String> SUPPORTED_FORMATIONS;

    static {
        Set<String> formations = new LinkedHashSet<>();
        formations.add(NONE);
        formations.add(DEFAULT_FORMATION);
        formations.add("loose");
        formations.add("line");
        formations.add("line_loose");
        formations.add("circle");
        formations.add("wedge");
        formations.add(DRAGGED);
        SUPPORTED_FORMATIONS = Collections.unmodifiableSet(formations);
    }

    private FormationTypes() {
    }

    public static Set<String> getAll() {
        return SUPPORTED_FORMATIONS;
    }

    public static boolean isValid(String formationId) {
        return formationId != null && SUPPORTED_FORMATIONS.contains(formationId);
    }

    public static String sanitize(String formationId) {
        if (formationId == null) {
            return DEFAULT_FORMATION;
        }
        return isValid(formationId) ? formationId : DEFAULT_FORMATION;
    }

    /**
     * Like sanitize but also turns "none" into "tight": "none" gives "tight", "wedge" stays
     * "wedge", "bogus" gives "tight".
     */
    public static String sanitizeNonNone(String formationId) {
        String sanitized = sanitize(formationId);
        return NONE.equals(sanitized) ? DEFAULT_FORMATION : sanitized;
    }

    public static boolean isActive(String formationId) {
        // Only the exact id "none" is inactive; null or an unlisted id returns true.
        return !NONE.equals(formationId);
    }
}
