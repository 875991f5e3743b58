/*
 * Temporarily replaces a ridden horse's yaw fields with the decoupled visual body yaw tracked by
 * its BaseCombatEntity rider, then undoes the change. applyMountedHorseVisualRotation saves the
 * real rotations in a static map keyed by entity id and overwrites them.
 * restoreMountedHorseVisualRotation puts them back and removes the entry.
 * applyPassengerHorseRenderOffset likewise pushes a translation that
 * restorePassengerHorseRenderOffset later reverses. Each apply needs its restore: an entry left in
 * either map would make the next apply return early or skew the next frame.
 */
package minelio.hundred_years_war.client.utils;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class MountedHorseVisualRotationHelper {
    /**
     * Real horse rotations by entity id. An entry exists only between apply and restore, and while
     * it exists the horse's fields hold the visual values.
     */
    private static final Map<Integer, SavedRotationState> SAVED_ROTATIONS = new HashMap<>();
    /**
     * The translation pushed for each passenger id, kept so the restore can apply its exact
     * inverse.
     */
    private static final Map<Integer, Vec3> PASSENGER_RENDER_TRANSLATIONS = new HashMap<>();
    private static final Map<String, Integer> LAST_CAMEL_RENDER_LOG_TICKS = new HashMap<>();

    private MountedHorseVisualRotationHelper() {
    }

    public static void applyMountedHorseVisualRotation(AbstractHorse horse) {
        // A horse that is already overridden is left alone, so a second apply before restore
        // cannot save the visual values as if they were the originals.
        if (SAVED_ROTATIONS.containsKey(horse.getId())) {
            return;
        }

        LivingEntity rider = horse.getControllingPassenger();
        // Only a rider that uses decoupled visual rotation and is still seated on this horse
        // drives the override; otherwise the horse keeps its own yaw.
        if (!(rider instanceof BaseCombatEntity combatEntity)
            || !combatEntity.usesDecoupledVisualRotation()
            || combatEntity.getVehicle() != horse) {
            return;
        }

        // A camel in a pose transition keeps its own rotation. Nothing is saved, so the matching
        // restore finds no entry and does nothing.
        if (horse instanceof Camel camel && camel.isInPoseTransition()) {
            logCamelRenderRotation(
                camel,
                combatEntity,
                "render_skip_pose_transition",
                horse.getYRot(),
                horse.yRotO,
                horse.yBodyRot,
                horse.yBodyRotO,
                horse.yHeadRot,
                horse.yHeadRotO,
                Float.NaN,
                Float.NaN
            );
            return;
        }

        SAVED_ROTATIONS.put(horse.getId(), new SavedRotationState(
            horse.getYRot(),
            horse.yRotO,
            horse.yBodyRot,
            horse.yBodyRotO,
            horse.yHeadRot,
            horse.yHeadRotO
        ));

        float bodyRotCurrent = combatEntity.getMountedVehicleVisualBodyRotCurrent();
        float bodyRotPrevious = combatEntity.getMountedVehicleVisualBodyRotPrevious();
        logCamelRenderRotation(
            horse,
            combatEntity,
            "render_apply",
            horse.getYRot(),
            horse.yRotO,
            horse.yBodyRot,
            horse.yBodyRotO,
            horse.yHeadRot,
            horse.yHeadRotO,
            bodyRotCurrent,
            bodyRotPrevious
        );

        // Overall, body and head yaw all take the rider's visual body yaw, previous and current,
        // so interpolating between them by partial tick yields the visual yaw for the frame.
        horse.yRotO = bodyRotPrevious;
        horse.setYRot(bodyRotCurrent);
        horse.yBodyRotO = bodyRotPrevious;
        horse.yBodyRot = bodyRotCurrent;
        horse.yHeadRotO = bodyRotPrevious;
        horse.yHeadRot = bodyRotCurrent;
    }

    public static void restoreMountedHorseVisualRotation(AbstractHorse horse) {
        SavedRotationState state = SAVED_ROTATIONS.remove(horse.getId());
        if (state == null) {
            return;
        }

        horse.yRotO = state.yRotO();
        horse.setYRot(state.yRot());
        horse.yBodyRotO = state.yBodyRotO();
        horse.yBodyRot = state.yBodyRot();
        horse.yHeadRotO = state.yHeadRotO();
        horse.yHeadRot = state.yHeadRot();
    }

    /**
     * Matters only while the horse rears. standAnim scales a point at radius 0.7 along each yaw,
     * and the difference between the two points moves the passenger from where the real yaw would
     * place it to where the visual yaw does.
     */
    public static void applyPassengerHorseRenderOffset(LivingEntity passenger, PoseStack poseStack, float partialTick) {
        if (!(passenger.getVehicle() instanceof AbstractHorse horse)) {
            return;
        }

        // Uses the saved real yaw while the horse is overridden, so the comparison is made against
        // the true body yaw, not the visual one.
        float originalBodyYaw = getOriginalHorseBodyYaw(horse, partialTick);
        float renderedBodyYaw = originalBodyYaw;
        if (passenger instanceof BaseCombatEntity combatEntity
            && combatEntity.usesDecoupledVisualRotation()
            && combatEntity.getVehicle() == horse) {
            renderedBodyYaw = Mth.rotLerp(
                partialTick,
                combatEntity.getMountedVehicleVisualBodyRotPrevious(),
                combatEntity.getMountedVehicleVisualBodyRotCurrent()
            );
        }

        // Yaws within 0.001 degrees of each other, after wrapping, need no correction; no
        // translation is stored, so the restore does nothing.
        if (Math.abs(Mth.wrapDegrees(renderedBodyYaw - originalBodyYaw)) < 0.001F) {
            return;
        }

        float standAnim = horse.getStandAnim(partialTick);
        // With no rearing the offset would be close to zero, so very small stand amounts are
        // skipped.
        if (standAnim < 1.0E-4F) {
            return;
        }

        // 0.017453292 converts degrees to radians.
        float renderedBodyYawRad = renderedBodyYaw * 0.017453292F;
        float originalBodyYawRad = originalBodyYaw * 0.017453292F;
        // Example: standAnim 1, original yaw 0 and rendered yaw 90 give offsetX = 0.7*(1-0) = 0.7
        // and offsetZ = -0.7*(0-1) = 0.7.
        double offsetX = 0.7F * standAnim * (Mth.sin(renderedBodyYawRad) - Mth.sin(originalBodyYawRad));
        double offsetY = 0.0D;
        double offsetZ = -0.7F * standAnim * (Mth.cos(renderedBodyYawRad) - Mth.cos(originalBodyYawRad));
        Vec3 offset = new Vec3(offsetX, offsetY, offsetZ);
        // The offset is stored so restorePassengerHorseRenderOffset can subtract exactly this
        // vector.
        PASSENGER_RENDER_TRANSLATIONS.put(passenger.getId(), offset);
        poseStack.translate(offset.x, offset.y, offset.z);
    }

    public static void restorePassengerHorseRenderOffset(LivingEntity passenger, PoseStack poseStack) {
        Vec3 offset = PASSENGER_RENDER_TRANSLATIONS.remove(passenger.getId());
        if (offset == null) {
            return;
        }

        // Applies the negated offset, which cancels the earlier translation when it is used on the
        // same pose stack.
        poseStack.translate(-offset.x, -offset.y, -offset.z);
    }

    private static float getOriginalHorseBodyYaw(AbstractHorse horse, float partialTick) {
        SavedRotationState saved = SAVED_ROTATIONS.get(horse.getId());
        if (saved != null) {
            return Mth.rotLerp(partialTick, saved.yBodyRotO(), saved.yBodyRot());
        }
        return Mth.rotLerp(partialTick, horse.yBodyRotO, horse.yBodyRot);
    }

    private static void logCamelRenderRotation(
        AbstractHorse horse,
        BaseCombatEntity combatEntity,
        String stage,
        float yRot,
        float yRotO,
        float yBodyRot,
        float yBodyRotO,
        float yHeadRot,
        float yHeadRotO,
        float visualBodyRotCurrent,
        float visualBodyRotPrevious
    ) {
    }

    /**
     * Finite values become two-decimal text in the root locale, so the decimal separator does not
     * depend on the system locale; NaN and infinities keep their Java string form.
     */
    private static String fmt(double value) {
        if (!Double.isFinite(value)) {
            return String.valueOf(value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String fmtYaw(double yaw) {
        return fmt(Mth.wrapDegrees(yaw));
    }

    private static boolean isGamePaused() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.isPaused();
    }

    /**
     * Snapshot of the six yaw fields the horse had before the override.
     */
    private record SavedRotationState(
            float yRot,
            float yRotO,
            float yBodyRot,
            float yBodyRotO,
            float yHeadRot,
            float yHeadRotO
    ) {
    }
}
