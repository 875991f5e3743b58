// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.state.properties.BlockSetType: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

/** The material set of a door or trapdoor: whether hands can open it. */
public record BlockSetType(String name, boolean canOpenByHand, boolean canOpenByWindCharge, boolean canButtonBeActivatedByArrows) {
    public static final BlockSetType IRON = new BlockSetType("iron", false, false, false);
    public static final BlockSetType OAK = new BlockSetType("oak", true, true, true);
}
