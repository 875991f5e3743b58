// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.animal.horse.Variant: only what this mod calls.
package net.minecraft.world.entity.animal.horse;

public enum Variant {
    WHITE(0, "white"),
    CREAMY(1, "creamy"),
    CHESTNUT(2, "chestnut"),
    BROWN(3, "brown"),
    BLACK(4, "black"),
    GRAY(5, "gray"),
    DARK_BROWN(6, "dark_brown");

    private final int id;
    private final String name;

    Variant(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return this.id; }

    public String getSerializedName() { return this.name; }

    /**
     * Unknown ids give WHITE here, whereas the game wraps them around the list.
     */
    public static Variant byId(int id) {
        for (Variant variant : values()) {
            if (variant.id == id) {
                return variant;
            }
        }
        return WHITE;
    }
}
