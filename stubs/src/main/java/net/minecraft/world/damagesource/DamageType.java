// Stand-in for Minecraft 1.21.1 net.minecraft.world.damagesource.DamageType: only what this mod calls.
package net.minecraft.world.damagesource;

/**
 * The game's record also holds scaling, effects and death-message type.
 */
public record DamageType(String msgId, float exhaustion) {
}
