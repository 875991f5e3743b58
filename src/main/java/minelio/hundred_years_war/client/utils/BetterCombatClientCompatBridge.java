/*
 * Client-side receivers that replay server-sent combat effects from Better Combat on the local
 * level. Each handler first needs a loaded ClientLevel and resolves the entity by network id,
 * returning silently when either is missing. Attack animations go to entities implementing
 * PlayerAttackAnimatable, and swing sounds are scaled by the Better Combat volume setting. Combo
 * counts and slash particles apply only to BaseCombatEntity. The particle path reaches an optional
 * particle mod purely by reflection on the class names below: it reads per-animation settings,
 * builds a slash effect for each and places it in front of the entity, and any reflective or
 * linkage failure drops the effect.
 */
package minelio.hundred_years_war.client.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.bettercombat.client.BetterCombatClientMod;
import net.bettercombat.client.animation.PlayerAttackAnimatable;
import net.bettercombat.logic.AnimatedHand;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class BetterCombatClientCompatBridge {
    /**
     * Looked up with Class.forName on every particle call, so the particle mod is never a
     * compile-time dependency; when it is absent, the resulting ClassNotFoundException is
     * swallowed by handleAttackParticle.
     */
    private static final String BC_PARTICLE_SETTINGS_LOADER_CLASS = "malfu.bc_particle.config.ParticleSettingsLoader";
    private static final String BC_PARTICLE_MOD_PARTICLES_CLASS = "malfu.bc_particle.particle.ModParticles";
    private static final String BC_PARTICLE_SLASH_EFFECT_CLASS = "malfu.bc_particle.particle.parameters.SlashParticleEffect";

    private BetterCombatClientCompatBridge() {
    }

    /**
     * When stop is true only length is used; animationName, animatedHandId and upswing matter only
     * for playback, where the hand id is mapped through resolveAnimatedHand.
     */
    public static void handleAttackAnimation(
            int entityId,
            boolean stop,
            int animatedHandId,
            String animationName,
            float length,
            float upswing
    ) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }

        Entity entity = level.getEntity(entityId);
        if (!(entity instanceof PlayerAttackAnimatable animatable)) {
            return;
        }

        if (stop) {
            animatable.stopAttackAnimation(length);
        } else {
            animatable.playAttackAnimation(
                    animationName,
                    resolveAnimatedHand(animatedHandId),
                    length,
                    upswing
            );
        }
    }

    public static void handleAttackSound(
            int entityId,
            double x,
            double y,
            double z,
            String soundId,
            float volume,
            float pitch,
            long seed
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // A configured volume of exactly 0 skips the sound entirely, before any entity or registry
        // lookup.
        if (level == null || BetterCombatClientMod.config.weaponSwingSoundVolume == 0) {
            return;
        }

        Entity entity = level.getEntity(entityId);
        if (entity == null) {
            return;
        }

        // tryParse yields null for a malformed id instead of throwing, so a bad id just plays
        // nothing.
        ResourceLocation soundLocation = ResourceLocation.tryParse(soundId);
        if (soundLocation == null) {
            return;
        }

        SoundEvent soundEvent = BuiltInRegistries.SOUND_EVENT.get(soundLocation);
        if (soundEvent == null) {
            return;
        }
        int configVolume = BetterCombatClientMod.config.weaponSwingSoundVolume;
        // The config value is clamped to 0..100 and turned into a fraction: volume 0.8 with config
        // 50 gives 0.8 * 0.5 = 0.4, while config 150 is clamped to 100 and the sent volume is
        // kept.
        float finalVolume = volume * (Math.min(Math.max(configVolume, 0), 100) / 100.0F);
        // Plays at the sent coordinates rather than at the entity, using the entity's sound
        // source; the final true is the distance-delay flag of playLocalSound.
        level.playLocalSound(
                x,
                y,
                z,
                soundEvent,
                entity.getSoundSource(),
                finalVolume,
                pitch,
                true
        );
    }

    /**
     * Only BaseCombatEntity keeps a combo count here; ids of other entities are ignored.
     */
    public static void handleComboSync(int entityId, int comboCount) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }

        Entity entity = level.getEntity(entityId);
        if (entity instanceof BaseCombatEntity baseCombatEntity) {
            baseCombatEntity.setComboCount(comboCount);
        }
    }

    public static void handleAttackParticle(
            int entityId,
            int animatedHandId,
            String animationName,
            float weaponRange,
            boolean light,
            String colorHex,
            String colorHexSec
    ) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }

        Entity entity = level.getEntity(entityId);
        if (!(entity instanceof BaseCombatEntity baseCombatEntity)) {
            return;
        }

        try {
            List<?> settings = getParticleSettings(animationName);
            if (settings == null || settings.isEmpty()) {
                return;
            }

            // applyVisualRotationForRender receives the current partial tick, and the yaw and
            // pitch read in spawnAttackParticle are taken between it and
            // restoreVisualRotationAfterRender.
            float deltaPartialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            baseCombatEntity.applyVisualRotationForRender(deltaPartialTick);
            try {
                // One exception aborts the remaining settings, since the catch sits outside the
                // loop. Hand id 1 marks the off hand, matching resolveAnimatedHand.
                for (Object setting : settings) {
                    spawnAttackParticle(
                            level,
                            baseCombatEntity,
                            setting,
                            animatedHandId == 1,
                            weaponRange,
                            light,
                            colorHex,
                            colorHexSec
                    );
                }
            } finally {
                // The finally block keeps the restore paired with the apply call even when a
                // reflective step throws mid-loop.
                baseCombatEntity.restoreVisualRotationAfterRender();
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Visual-only compatibility path; failures in BC Particle are ignored.
        }
    }

    /**
     * Ids other than 1 and 2, including 0 and negatives, fall back to MAIN_HAND.
     */
    private static AnimatedHand resolveAnimatedHand(int animatedHandId) {
        return switch (animatedHandId) {
            case 1 -> AnimatedHand.OFF_HAND;
            case 2 -> AnimatedHand.TWO_HANDED;
            default -> AnimatedHand.MAIN_HAND;
        };
    }

    /**
     * Reads the loader's static INSTANCE and calls getSettings(String) on it. A result that is not
     * a List becomes null, which the caller treats the same as an empty list.
     */
    private static List<?> getParticleSettings(String animationName) throws ReflectiveOperationException {
        Class<?> loaderClass = Class.forName(BC_PARTICLE_SETTINGS_LOADER_CLASS);
        Field instanceField = loaderClass.getDeclaredField("INSTANCE");
        instanceField.setAccessible(true);
        Object loader = instanceField.get(null);
        Method getSettings = loaderClass.getDeclaredMethod("getSettings", String.class);
        getSettings.setAccessible(true);
        Object settings = getSettings.invoke(loader, animationName);
        return settings instanceof List<?> list ? list : null;
    }

    private static void spawnAttackParticle(
            ClientLevel level,
            BaseCombatEntity entity,
            Object setting,
            boolean offhand,
            float weaponRange,
            boolean light,
            String colorHex,
            String colorHexSec
    ) throws ReflectiveOperationException {
        // A missing particleType reads as an empty string, which getParticleType turns into null,
        // so the setting is skipped.
        String particleName = getString(setting, "particleType");
        ParticleType<?> particleType = getParticleType(particleName);
        if (particleType == null) {
            return;
        }

        // Offsets and angles whose values are not numbers default to 0.
        float zAddition = getFloat(setting, "zAddition");
        float xAddition = getFloat(setting, "xAddition");
        float yAddition = getFloat(setting, "yAddition");
        float localYaw = getFloat(setting, "localYaw");
        float pitchAddition = getFloat(setting, "pitchAddition");
        float rollSet = getFloat(setting, "rollSet");

        float visualYaw = entity.getYRot();
        float visualPitch = entity.getXRot();
        // forwardFromYaw gives a horizontal unit vector: yaw 0 gives (0, 0, 1) and yaw 90 gives
        // (-1, 0, ~0).
        Vec3 forward = forwardFromYaw(visualYaw);
        if (forward.lengthSqr() < 1.0E-4) {
            forward = new Vec3(0.0, 0.0, 1.0);
        }

        Vec3 horizontalForward = new Vec3(forward.x, 0.0, forward.z).normalize();
        if (horizontalForward.lengthSqr() < 1.0E-4) {
            horizontalForward = new Vec3(0.0, 0.0, 1.0);
        }

        // A quarter turn of forward: forward (0, 0, 1) gives right (-1, 0, 0). The off hand
        // mirrors it, so xAddition pushes to the other side.
        Vec3 right = new Vec3(-horizontalForward.z, 0.0, horizontalForward.x);
        if (offhand) {
            right = right.scale(-1.0);
        }

        // The spawn point sits ahead by half the weapon range, but never less than 0.35 blocks,
        // plus zAddition: range 3 gives 1.5 and range 0.5 gives 0.35. Height is getY(0.6), 60% up
        // the bounding box, plus yAddition.
        double forwardDistance = Math.max(0.35F, weaponRange * 0.5F) + zAddition;
        double x = entity.getX() + horizontalForward.x * forwardDistance + right.x * xAddition;
        double y = entity.getY(0.6) + yAddition;
        double z = entity.getZ() + horizontalForward.z * forwardDistance + right.z * xAddition;

        Class<?> effectClass = Class.forName(BC_PARTICLE_SLASH_EFFECT_CLASS);
        Constructor<?> constructor = effectClass.getConstructor(
                ParticleType.class,
                float.class,
                float.class,
                float.class,
                float.class,
                float.class,
                boolean.class,
                String.class
        );
        // Particle names starting with bot, in any letter case, take the secondary colour; all
        // others take the primary.
        String color = particleName.toLowerCase(Locale.ROOT).startsWith("bot")
                ? colorHexSec
                : colorHex;
        // The argument order must match the eight-parameter constructor looked up above. The size
        // argument never drops below 0.5.
        Object effect = constructor.newInstance(
                particleType,
                visualPitch + pitchAddition,
                visualYaw,
                localYaw,
                rollSet,
                Math.max(0.5F, weaponRange),
                light,
                color
        );

        // If the effect is not a ParticleOptions, the cast throws ClassCastException, which the
        // caller's catch absorbs.
        level.addParticle((ParticleOptions) effect, x, y, z, 0.0, 0.0, 0.0);
    }

    private static Vec3 forwardFromYaw(float yaw) {
        double yawRadians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
    }

    /**
     * Turns the name into a static field name on the particle class by dropping spaces,
     * underscores and hyphens and upper-casing, so "slash top" and "slash_top" both become
     * SLASHTOP. A missing field throws NoSuchFieldException rather than returning null.
     */
    private static ParticleType<?> getParticleType(String particleName) throws ReflectiveOperationException {
        if (particleName == null || particleName.isBlank()) {
            return null;
        }

        String fieldName = particleName
                .replace(" ", "")
                .replace("_", "")
                .replace("-", "")
                .toUpperCase(Locale.ROOT);
        Field field = Class.forName(BC_PARTICLE_MOD_PARTICLES_CLASS).getDeclaredField(fieldName);
        field.setAccessible(true);
        Object value = field.get(null);
        return value instanceof ParticleType<?> particleType ? particleType : null;
    }

    /**
     * Only methods declared on the setting's own class are found, not inherited ones. A result
     * that is not a String becomes an empty string.
     */
    private static String getString(Object target, String methodName) throws ReflectiveOperationException {
        Method method = target.getClass().getDeclaredMethod(methodName);
        method.setAccessible(true);
        Object value = method.invoke(target);
        return value instanceof String string ? string : "";
    }

    /**
     * Same lookup as getString; any result that is not a Number, including null, reads as 0.
     */
    private static float getFloat(Object target, String methodName) throws ReflectiveOperationException {
        Method method = target.getClass().getDeclaredMethod(methodName);
        method.setAccessible(true);
        Object value = method.invoke(target);
        return value instanceof Number number ? number.floatValue() : 0.0F;
    }

}
