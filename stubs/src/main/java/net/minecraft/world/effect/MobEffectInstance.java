// Stand-in for Minecraft 1.21.1 net.minecraft.world.effect.MobEffectInstance: only what this mod calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
