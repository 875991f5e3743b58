// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.animal.horse.Markings: only what this mod calls.
package net.minecraft.world.entity.animal.horse;

public enum Markings {
    NONE(0),
    WHITE(1),
    WHITE_FIELD(2),
    WHITE_DOTS(3),
    BLACK_DOTS(4);

    private final int id;

    Markings(int id) {
        this.id = id;
    }

    public int getId() { return this.id; }

    /**
     * Unknown ids give NONE, whereas the game wraps them.
     */
    public static Markings byId(int id) {
        for (Markings markings : values()) {
            if (markings.id == id) {
                return markings;
            }
        }
        return NONE;
    }
}
