/*
 * Hides the tracer of each bullet whose owner is a BaseTaczCombatEntity until the bullet is 12
 * blocks from where it started, by cancelling TACZ's renderTracerAmmo at its head. The start point
 * comes from the bullet's "startPos" field, which is looked up by reflection once when the class
 * loads. If that field can't be read, the bullet's first rendered position is cached in a weak map
 * instead. TACZ's client render config is also read by reflection on each call; when its
 * first-person tracer option is off, NPC tracers are hidden at every distance. Bullets with other
 * owners are left alone.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.entity.EntityKineticBullet;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseTaczCombatEntity;

@Pseudo
@Mixin(targets = "com/tacz/guns/client/renderer/entity/EntityBulletRenderer", remap = false)
public class EntityBulletRendererMixin {

    @Unique
    private static final boolean ENABLE_TACZ_NPC_TRACER_HIDE = true;

    @Unique
    private static final double NPC_TRACER_HIDE_DISTANCE = 12.0D;

    @Unique
    private static final Field ENTITY_KINETIC_BULLET_START_POS_FIELD = hyw$resolveStartPosField();

    @Unique
    private static final Map<EntityKineticBullet, Vec3> NPC_BULLET_CLIENT_START_POSITIONS =
            new WeakHashMap<>();

    @Inject(
            method = "renderTracerAmmo(Lcom/tacz/guns/entity/EntityKineticBullet;[FFLcom/mojang/blaze3d/vertex/PoseStack;I)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            expect = 0
    )
    private void hyw$hideNpcTracerNearMuzzle(
            EntityKineticBullet bullet,
            float[] tracerColor,
            float partialTicks,
            PoseStack poseStack,
            int packedLight,
            CallbackInfo ci
    ) {
        if (!ENABLE_TACZ_NPC_TRACER_HIDE) {
            return;
        }

        // Bullets fired by players or any other owner render unchanged.
        if (!(bullet.getOwner() instanceof BaseTaczCombatEntity)) {
            return;
        }

        // When the config turns first-person tracers off, NPC tracers are cancelled outright, with
        // no distance check.
        boolean firstPersonTracerEnabled = hyw$isFirstPersonBulletTracerEnabled();
        if (!firstPersonTracerEnabled) {
            ci.cancel();
            return;
        }

        Vec3 startPos = hyw$getBulletStartPosition(bullet);
        if (startPos == null) {
            // Fall back to the first rendered position when the start field can't be read.
            startPos = NPC_BULLET_CLIENT_START_POSITIONS.computeIfAbsent(bullet, b -> b.getPosition(partialTicks));
        }

        // Worked example: start (0, 64, 0), now (0, 64, 10) gives traveled 10 < 12, so the tracer
        // is cancelled; at (0, 64, 13) it is drawn.
        Vec3 nowPos = bullet.getPosition(partialTicks);
        double traveled = nowPos.distanceTo(startPos);
        if (traveled < NPC_TRACER_HIDE_DISTANCE) {
            ci.cancel();
        }
    }

    @Unique
    private static Field hyw$resolveStartPosField() {
        try {
            // The field is looked up by this exact name; any ReflectiveOperationException leaves
            // the constant null.
            Field field = EntityKineticBullet.class.getDeclaredField("startPos");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    @Unique
    private static boolean hyw$isFirstPersonBulletTracerEnabled() {
        try {
            // Passing false skips static initialisation of the config class, and the class is
            // loaded through this mixin's class loader.
            Class<?> configClass = Class.forName(
                    "com.tacz.guns.config.client.RenderConfig",
                    false,
                    EntityBulletRendererMixin.class.getClassLoader()
            );
            Object enableSpec = configClass.getField("FIRST_PERSON_BULLET_TRACER_ENABLE").get(null);
            // A missing config spec counts as enabled, so the distance rule still applies.
            if (enableSpec == null) {
                return true;
            }
            Object valueObj = enableSpec.getClass().getMethod("get").invoke(enableSpec);
            // Only a Boolean false disables the tracer; any other kind of value counts as enabled.
            return !(valueObj instanceof Boolean bool) || bool;
        } catch (Throwable ignored) {
            // Treat the tracer as enabled if the config can't be read.
            return true;
        }
    }

    @Unique
    private static Vec3 hyw$getBulletStartPosition(EntityKineticBullet bullet) {
        if (ENTITY_KINETIC_BULLET_START_POS_FIELD == null) {
            return null;
        }
        try {
            // A null or non-Vec3 field value yields null, which sends the caller to the cached
            // position.
            Object value = ENTITY_KINETIC_BULLET_START_POS_FIELD.get(bullet);
            return value instanceof Vec3 vec ? vec : null;
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }
}
