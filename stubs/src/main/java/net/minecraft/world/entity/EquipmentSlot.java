// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.EquipmentSlot: only what this mod calls.
package net.minecraft.world.entity;

/**
 * Lists the equipment slots, each with a type, an index within that type, a filter flag and a
 * name; byName throws on an unknown name.
 */
public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, 0, "mainhand"),
    OFFHAND(Type.HAND, 1, 5, "offhand"),
    FEET(Type.HUMANOID_ARMOR, 0, 1, "feet"),
    LEGS(Type.HUMANOID_ARMOR, 1, 2, "legs"),
    CHEST(Type.HUMANOID_ARMOR, 2, 3, "chest"),
    HEAD(Type.HUMANOID_ARMOR, 3, 4, "head"),
    BODY(Type.ANIMAL_ARMOR, 0, 6, "body");

    private final Type type;
    private final int index;
    private final int filterFlag;
    private final String name;

    EquipmentSlot(Type type, int index, int filterFlag, String name) {
        this.type = type;
        this.index = index;
        this.filterFlag = filterFlag;
        this.name = name;
    }

    public Type getType() { return this.type; }

    public int getIndex() { return this.index; }

    public int getIndex(int base) { return base + this.index; }

    public int getFilterFlag() { return this.filterFlag; }

    public String getName() { return this.name; }

    public String getSerializedName() { return this.name; }

    public boolean isArmor() { return this.type == Type.HUMANOID_ARMOR || this.type == Type.ANIMAL_ARMOR; }

    public static EquipmentSlot byName(String name) {
        for (EquipmentSlot slot : values()) {
            if (slot.name.equals(name)) {
                return slot;
            }
        }
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }

    public enum Type {
        HAND,
        HUMANOID_ARMOR,
        ANIMAL_ARMOR;
    }
}
