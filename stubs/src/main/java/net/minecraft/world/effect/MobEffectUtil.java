// Stand-in for Minecraft 1.21.1 net.minecraft.world.effect.MobEffectUtil: only what this mod calls.
package net.minecraft.world.effect;

public class MobEffectUtil {
}
