package minelio.hundred_years_war.main.entity.utils;

/**
 * How an archer aims: AUTO picks per shot, LOB arcs over obstacles, FLAT shoots straight. Ids
 * match the state order of ArcherAttackModeAction (0 auto, 1 lob, 2 flat) and are saved as ints.
 */
public enum RangedAttackMode {
    AUTO(0, "action.hundred_years_war.state.auto"),
    LOB(1, "action.hundred_years_war.state.lob"),
    FLAT(2, "action.hundred_years_war.state.flat");

    private final int id;
    private final String stateKey;

    RangedAttackMode(int id, String stateKey) {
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
    public RangedAttackMode next() {
        // With three modes, FLAT (2) gives (2 + 1) % 3 = 0, which is AUTO. This relies on the ids
        // running 0..n-1 without gaps.
        return fromId((this.id + 1) % values().length);
    }

    /** Out-of-range ids fall back to AUTO. */
    public static RangedAttackMode fromId(int id) {
        for (RangedAttackMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        // An unknown saved int loads as AUTO instead of failing.
        return AUTO;
    }
}
