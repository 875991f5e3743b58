/*
 * Fixed list of recruitment categories, each pairing the id used in config file names and
 * selection data with its display translation key. fromId maps an id back to its constant.
 */
package minelio.hundred_years_war.main.recruitment;

public enum RecruitmentCategory {
    MELEE_INFANTRY("melee_infantry", "recruitment.hundred_years_war.category.melee_infantry"),
    MELEE_CAVALRY("melee_cavalry", "recruitment.hundred_years_war.category.melee_cavalry"),
    RANGED_INFANTRY("ranged_infantry", "recruitment.hundred_years_war.category.ranged_infantry"),
    RANGED_CAVALRY("ranged_cavalry", "recruitment.hundred_years_war.category.ranged_cavalry"),
    SIEGE("siege", "recruitment.hundred_years_war.category.siege"),
    WORKER("worker", "recruitment.hundred_years_war.category.worker"),
    SPECIAL("special", "recruitment.hundred_years_war.category.special"),
    /**
     * GENERIC is part of values(), so it is loaded like every other category.
     */
    GENERIC("generic", "recruitment.hundred_years_war.category.generic");

    private final String id;
    private final String translationKey;

    RecruitmentCategory(String id, String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public static RecruitmentCategory fromId(String id) {
        // The lookup is a linear scan, which is fine for eight constants.
        for (RecruitmentCategory category : values()) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        // Unknown ids return null, and so does a null id, because equals never matches it; callers
        // must check for null.
        return null;
    }
}
