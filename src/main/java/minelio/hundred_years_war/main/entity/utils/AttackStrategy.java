package minelio.hundred_years_war.main.entity.utils;

/**
 * How a unit fights once it has a target. DEFAULT keeps it to its orders and formation; FREE_FIGHT
 * lets it fight on its own, keeping its preferred distance (the auto-combat strategy). Ids are
 * saved and sent over the network, so they must not change.
 */
public enum AttackStrategy {
    DEFAULT("default"),
    FREE_FIGHT("free_fight");

    private final String id;

    AttackStrategy(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public String getTranslationKey() {
        // Built from the id, so renaming an id also changes the translation key it looks up.
        return "attack_strategy.hundred_years_war." + this.id;
    }

    /**
     * Unknown or null ids fall back to DEFAULT, so saved data and packets always resolve.
     */
    public static AttackStrategy fromId(String id) {
        if (id != null) {
            for (AttackStrategy strategy : values()) {
                // The match is exact and case-sensitive; an id in other case falls through to
                // DEFAULT.
                if (strategy.id.equals(id)) {
                    return strategy;
                }
            }
        }
        return DEFAULT;
    }
}
