// Stand-in for Minecraft 1.21.1 net.minecraft.world.scores.PlayerTeam: only what this mod calls.
package net.minecraft.world.scores;

public class PlayerTeam {
}
