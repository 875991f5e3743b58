// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.alchemy.Potion: only what this mod calls.
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
