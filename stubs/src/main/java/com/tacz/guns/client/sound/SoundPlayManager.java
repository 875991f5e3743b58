// Stand-in for the TACZ mod com.tacz.guns.client.sound.SoundPlayManager: only what this mod calls.
package com.tacz.guns.client.sound;

import com.tacz.guns.client.resource.GunDisplayInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Plays no sound here. */
public class SoundPlayManager {
    public static void stopPlayGunSound() {
    }

    public static void playClientSound(LivingEntity entity, ResourceLocation sound, float volume, float pitch, int distance) {
    }

    public static void playClientSound(LivingEntity entity, ResourceLocation sound, float volume, float pitch, int distance, boolean mono) {
    }

    public static void playReloadSound(LivingEntity entity, GunDisplayInstance display, boolean noAmmo) {
    }
}
