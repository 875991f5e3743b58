package minelio.hundred_years_war.main.entity.utils;

/**
 * When a shield user raises its shield: AUTO when threatened, ON always, OFF never. Ids match the
 * state order of ShieldModeAction (0 auto, 1 on, 2 off) and are saved as ints.
 */
public enum ShieldUseMode {
    AUTO(0, "action.hundred_years_war.state.auto"),
    ON(1, "action.hundred_years_war.state.on"),
    OFF(2, "action.hundred_years_war.state.off");

    private final int id;
    private final String stateKey;

    ShieldUseMode(int id, String stateKey) {
        this.id = id;
        this.stateKey = stateKey;
    }

    public int getId() {
        return this.id;
    }

    public String getStateKey() {
        return this.stateKey;
    }

    /** The mode after this one, wrapping from the last to the first. */
    public ShieldUseMode next() {
        // OFF (2) wraps to AUTO: (2 + 1) % 3 = 0. A new mode needs the next id in sequence, or
        // next() lands on the fallback.
        return fromId((this.id + 1) % values().length);
    }

    /** Out-of-range ids fall back to AUTO. */
    public static ShieldUseMode fromId(int id) {
        for (ShieldUseMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        // An unknown saved int loads as AUTO instead of failing.
        return AUTO;
    }
}
