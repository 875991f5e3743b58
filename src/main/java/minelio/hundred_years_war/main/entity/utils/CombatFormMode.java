/*
 * Combat form modes, each paired with a stable numeric id and a translation key for its state
 * label. fromId maps any unknown id back to AUTO.
 */
package minelio.hundred_years_war.main.entity.utils;

public enum CombatFormMode {
    AUTO(0, "action.hundred_years_war.state.auto"),
    RANGED(1, "action.hundred_years_war.state.ranged"),
    MELEE(2, "action.hundred_years_war.state.melee");

    private final int id;
    private final String stateKey;

    CombatFormMode(int id, String stateKey) {
        this.id = id;
        this.stateKey = stateKey;
    }

    public int getId() {
        return id;
    }

    public String getStateKey() {
        return stateKey;
    }

    public CombatFormMode next() {
        CombatFormMode[] values = values();
        // This cycles by ordinal. MELEE (ordinal 2) gives (2+1)%3 = 0, which is AUTO.
        return values[(ordinal() + 1) % values.length];
    }

    public static CombatFormMode fromId(int id) {
        for (CombatFormMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return AUTO;
    }
}
