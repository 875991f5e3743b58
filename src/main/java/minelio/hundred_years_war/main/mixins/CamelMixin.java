/*
 * Lets a BaseCombatEntity that controls a camel steer it on the server by copying the rider's own
 * navigation onto the camel. It also re-seats riders that use a decoupled visual rotation. On each
 * server tick, after the camel's own tick, the camel is made to stand if it is sitting, and its
 * walk, path and look memories are erased. The rider's movement intent is then mirrored in
 * priority order: an in-progress GroupPath, then an in-progress target position, then a finite
 * move-control wanted position, and otherwise the camel is halted. The two unique fields link the
 * rider's GroupPath to the copy the camel follows, so later ticks sync progress instead of copying
 * again.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.GroupPath;

@Mixin(Camel.class)
public abstract class CamelMixin {
    /**
     * The rider GroupPath that was last copied, compared by identity to tell whether the rider is
     * still on the same path; null when no group path is mirrored.
     */
    @Unique
    private Path hyw$mirroredRiderGroupPath;
    /**
     * The GroupPath the camel's navigation actually runs for the mirrored rider path; set and
     * cleared together with the field above.
     */
    @Unique
    private GroupPath hyw$mirroredCamelGroupPath;

    /**
     * Injected at TAIL, so its changes land after everything the camel's own tick did this tick.
     */
    @Inject(method = "tick()V", at = @At("TAIL"))
    private void hyw$tickBaseCombatControl(CallbackInfo ci) {
        Camel camel = (Camel) (Object) this;
        // Navigation and brain memories are driven only on the server, so clients return at once.
        if (camel.level().isClientSide) {
            return;
        }

        BaseCombatEntity rider = hyw$getBaseCombatController(camel);
        if (rider == null) {
            return;
        }

        // Skipping while a pose transition runs avoids calling standUp again on every tick of an
        // ongoing transition.
        if (camel.isCamelSitting() && !camel.isInPoseTransition()) {
            camel.standUp();
            hyw$logCamelControl(camel, rider, "stand_up");
        }

        // Erasing these memories stops the camel's own brain from chasing its own walk target,
        // path or look target while it follows the rider.
        hyw$clearBaseCombatRiddenBrainTargets(camel);
        hyw$mirrorRiderNavigation(camel, rider);
    }

    /**
     * 对使用独立视觉朝向的战斗实体骑手：把原始挂载点的横向偏移按骆驼实际朝向旋转，
     * 再按座位视觉朝向反向旋转，y 保持原值。
     */
    @Inject(method = "getPassengerAttachmentPoint(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/EntityDimensions;F)Lnet/minecraft/world/phys/Vec3;", at = @At("RETURN"), cancellable = true)
    private void hyw$getPassengerAttachmentPointWithVisualYaw(Entity entity, EntityDimensions dimensions, float scale, CallbackInfoReturnable<Vec3> cir) {
        Camel camel = (Camel) (Object) this;
        if (!(entity instanceof BaseCombatEntity rider) || rider.getVehicle() != camel || !rider.usesDecoupledVisualRotation()) {
            return;
        }

        // Only the horizontal part is rotated; y is zeroed here and restored from the original
        // value when the result is built. The two rotations amount to turning the offset by camel
        // yaw minus seat visual yaw. For example, with both at 90 the offset is unchanged, while
        // camel 90 and visual 60 turn it by 30 degrees.
        Vec3 original = cir.getReturnValue();
        var source = new Vec3(original.x, 0.0, original.z);
        var horizontal = source.yRot(Mth.wrapDegrees(camel.getYRot()) * ((float) Math.PI / 180F));
        float visualYaw = hyw$getSeatVisualYaw(camel);
        Vec3 visualHorizontal = horizontal.yRot(-visualYaw * ((float) Math.PI / 180F));
        int index = camel.getPassengers().indexOf(entity);
        hyw$logCamelRidingRotation(camel, rider, entity, "attachment_override_121", index, index == 0, 0.0F, (float) original.y, visualHorizontal, original, horizontal);
        cir.setReturnValue(new Vec3(visualHorizontal.x, original.y, visualHorizontal.z));
    }

    @Unique
    private float hyw$getSeatVisualYaw(Camel camel) {
        // The seat yaw comes from the controlling rider, not from the passenger being placed, so
        // every passenger on the camel shares the controller's synced body rotation; without such
        // a controller it falls back to the camel's body rotation.
        Entity controller = camel.getControllingPassenger();
        if (controller instanceof BaseCombatEntity controllingRider
                && controllingRider.getVehicle() == camel
                && controllingRider.usesDecoupledVisualRotation()) {
            return controllingRider.getSyncedMountedVehicleVisualBodyRot();
        }
        return camel.yBodyRot;
    }

    @Unique
    private void hyw$clearBaseCombatRiddenBrainTargets(Camel camel) {
        camel.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        camel.getBrain().eraseMemory(MemoryModuleType.PATH);
        camel.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
    }

    @Unique
    private BaseCombatEntity hyw$getBaseCombatController(Camel camel) {
        LivingEntity controller = camel.getControllingPassenger();
        return controller instanceof BaseCombatEntity rider ? rider : null;
    }

    @Unique
    private void hyw$mirrorRiderNavigation(Camel camel, BaseCombatEntity rider) {
        PathNavigation riderNavigation = rider.getNavigation();
        PathNavigation camelNavigation = camel.getNavigation();
        // When either navigation is null nothing is mirrored this tick, and the camel keeps its
        // current state.
        if (riderNavigation == null || camelNavigation == null) {
            hyw$logCamelControl(camel, rider, "missing_navigation");
            return;
        }

        BlockPos explicitTarget = riderNavigation.getTargetPos();
        Path riderPath = riderNavigation.getPath();
        BlockPos pathTarget = riderPath == null ? null : riderPath.getTarget();
        // An explicit navigation target wins, and the end of the rider's current path is used only
        // when there is none.
        BlockPos targetPos = explicitTarget != null ? explicitTarget : pathTarget;
        double speedModifier = hyw$getCamelNavigationSpeed();

        // Group paths are mirrored node for node, not by target, so this case is checked before
        // the plain target case.
        if (riderNavigation.isInProgress() && riderPath instanceof GroupPath groupPath) {
            hyw$mirrorRiderGroupPath(camelNavigation, groupPath, speedModifier);
            hyw$logCamelControl(camel, rider, "mirror_group_path");
            return;
        }

        // Leaving group-path mode stops the camel only if it is still running the mirrored copy; a
        // path installed some other way is left alone.
        hyw$clearMirroredGroupPath(camelNavigation);

        if (riderNavigation.isInProgress() && targetPos != null) {
            hyw$moveCamelNavigationTo(camelNavigation, targetPos, speedModifier);
            hyw$logCamelControl(camel, rider, "mirror_navigation");
            return;
        }

        // A wanted position with any NaN or infinite coordinate is ignored, and the code falls
        // through to the idle branch.
        if (rider.getMoveControl().hasWanted()) {
            Vec3 wanted = new Vec3(rider.getMoveControl().getWantedX(), rider.getMoveControl().getWantedY(), rider.getMoveControl().getWantedZ());
            if (Double.isFinite(wanted.x) && Double.isFinite(wanted.y) && Double.isFinite(wanted.z)) {
                camel.getMoveControl().setWantedPosition(wanted.x, wanted.y, wanted.z, speedModifier);
                hyw$logCamelControl(camel, rider, "mirror_move_control");
                return;
            }
        }

        if (camelNavigation.isInProgress()) {
            camelNavigation.stop();
            hyw$logCamelControl(camel, rider, "stop_idle_navigation");
        }
        Vec3 movement = camel.getDeltaMovement();
        // Horizontal speed is cut to a quarter each idle tick, for example 0.4 to 0.1 to 0.025,
        // while vertical speed is kept so falling is unaffected.
        camel.setDeltaMovement(movement.x * 0.25D, movement.y, movement.z * 0.25D);
        hyw$logCamelControl(camel, rider, "idle");
    }

    @Unique
    private void hyw$mirrorRiderGroupPath(PathNavigation camelNavigation, GroupPath riderPath, double speedModifier) {
        Path camelPath = camelNavigation.getPath();
        // Same rider path and camel still on its copy: both are moved to the further of their two
        // next-node indices, so neither falls behind. For example, rider at 3 and camel at 5 puts
        // the rider at 5.
        if (hyw$mirroredRiderGroupPath == riderPath && hyw$mirroredCamelGroupPath != null && camelPath == hyw$mirroredCamelGroupPath) {
            int nextNodeIndex = Math.max(riderPath.getNextNodeIndex(), hyw$mirroredCamelGroupPath.getNextNodeIndex());
            if (riderPath.getNextNodeIndex() < nextNodeIndex) {
                riderPath.setNextNodeIndex(nextNodeIndex);
            }
            if (hyw$mirroredCamelGroupPath.getNextNodeIndex() < nextNodeIndex) {
                hyw$mirroredCamelGroupPath.setNextNodeIndex(nextNodeIndex);
            }
            camelNavigation.setSpeedModifier(speedModifier);
            return;
        }

        // A new or replaced rider path is copied together with its progress. The camel's current
        // navigation is stopped before the copy is installed.
        GroupPath copiedPath = riderPath.copyWithProgress();
        camelNavigation.stop();
        if (camelNavigation.moveTo(copiedPath, speedModifier)) {
            hyw$mirroredRiderGroupPath = riderPath;
            Path installedPath = camelNavigation.getPath();
            // The stored copy is the one the navigation reports if it is a GroupPath. A failed
            // moveTo clears both fields, so the next tick tries to copy again.
            hyw$mirroredCamelGroupPath = installedPath instanceof GroupPath groupPath ? groupPath : copiedPath;
        } else {
            hyw$mirroredRiderGroupPath = null;
            hyw$mirroredCamelGroupPath = null;
        }
    }

    @Unique
    private void hyw$clearMirroredGroupPath(PathNavigation camelNavigation) {
        if (hyw$mirroredCamelGroupPath != null && camelNavigation.getPath() == hyw$mirroredCamelGroupPath) {
            camelNavigation.stop();
        }
        hyw$mirroredRiderGroupPath = null;
        hyw$mirroredCamelGroupPath = null;
    }

    @Unique
    private void hyw$moveCamelNavigationTo(PathNavigation camelNavigation, BlockPos targetPos, double speedModifier) {
        BlockPos currentTarget = camelNavigation.getTargetPos();
        // Same target, still moving and not stuck: only the speed is refreshed, so the camel does
        // not repath every tick.
        if (targetPos.equals(currentTarget) && camelNavigation.isInProgress() && !camelNavigation.isStuck()) {
            camelNavigation.setSpeedModifier(speedModifier);
            return;
        }

        // The target is aimed at the centre of the block horizontally, at +0.5 on x and z.
        camelNavigation.moveTo(targetPos.getX() + 0.5D, targetPos.getY(), targetPos.getZ() + 0.5D, speedModifier);
    }

    @Unique
    private double hyw$getCamelNavigationSpeed() {
        return 1.0D;
    }

    @Unique
    private void hyw$logCamelControl(Camel camel, BaseCombatEntity rider, String mode) {
        return;
    }

    @Unique
    private void hyw$logCamelRidingRotation(Camel camel, BaseCombatEntity rider, Entity passenger, String stage, int seatIndex, boolean seatZero, float seatForward, float seatLeft, Vec3 rotatedSeatOffset, Vec3 seatOffsetBeforeRotation, Vec3 rawPassengerOffset) {
        return;
    }

    @Unique
    private String hyw$fmtVec(Vec3 vec) {
        if (vec == null) {
            return "null";
        }
        return "(" + hyw$fmt(vec.x) + "," + hyw$fmt(vec.y) + "," + hyw$fmt(vec.z) + ")";
    }

    @Unique
    private String hyw$fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Unique
    private String hyw$fmtYaw(double value) {
        return hyw$fmt(Mth.wrapDegrees(value));
    }
}
