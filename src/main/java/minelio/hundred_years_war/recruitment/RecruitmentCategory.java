/*
 * Lists the recruitment categories, pairing each id string (used in selections and config file
 * names) with its display translation key; fromId maps an id back to its constant.
 */
package minelio.hundred_years_war.recruitment;

public enum RecruitmentCategory {
    MELEE_INFANTRY("melee_infantry", "recruitment.hundred_years_war.category.melee_infantry"),
    MELEE_CAVALRY("melee_cavalry", "recruitment.hundred_years_war.category.melee_cavalry"),
    RANGED_INFANTRY("ranged_infantry", "recruitment.hundred_years_war.category.ranged_infantry"),
    RANGED_CAVALRY("ranged_cavalry", "recruitment.hundred_years_war.category.ranged_cavalry"),
    SIEGE("siege", "recruitment.hundred_years_war.category.siege"),
    SPECIAL("special", "recruitment.hundred_years_war.category.special"),
    PRESETS("presets", "recruitment.hundred_years_war.category.presets");

    private final String id;
    private final String translationKey;

    RecruitmentCategory(String id, String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    public String getId() { return id; }
    public String getTranslationKey() { return translationKey; }

    /**
     * Linear scan over the constants; an unknown or null id yields null instead of an exception,
     * so callers must check the result.
     */
    public static RecruitmentCategory fromId(String id) {
        for (RecruitmentCategory category : values()) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        return null;
    }
}
