package minelio.hundred_years_war.main.mixins;

import net.minecraft.class_11;
import net.minecraft.class_1308;
import net.minecraft.class_1408;
import net.minecraft.class_1496;
import net.minecraft.class_2338;
import net.minecraft.class_3532;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.GroupPath;

/**
 * Widens pathfinding range, disables recompute for shared group paths, and skips ahead on the path
 * while a mounted combat pair is airborne.
 */
@Mixin(class_1408.class)
public class PathNavigationMixin {
    @Final
    @Shadow
    protected class_1308 field_6684;

    @Shadow
    protected class_11 field_6681;

    @Shadow
    private boolean field_6679;

    @Shadow
    private class_2338 field_20293;

    @Unique
    private static final Logger HYW_PATH_LOGGER = LoggerFactory.getLogger(PathNavigationMixin.class);

    @Unique
    private static final int AIRBORNE_SKIP_NODES = 5;

    @Unique
    private boolean hyw$airborneSkipApplied = false;

    /**
     * The constructor floors the follow range into the pathfinder's max visited nodes; combat
     * entities and horses ridden by them use twice the configured range instead, so a range of
     * 48.0 gives 96.
     */
    @ModifyArg(method = "<init>(Lnet/minecraft/world/entity/Mob;Lnet/minecraft/world/level/Level;)V",
               at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/util/Mth;floor(D)I"),
               index = 0)
    private double modifyFollowRange(double originalValue) {
        if (this.field_6684 instanceof BaseCombatEntity ||
            (this.field_6684 instanceof class_1496 && this.field_6684.method_31483() instanceof BaseCombatEntity)) {
            return class_3532.method_15357(ServerModConfig.INSTANCE.getBaseCombatEntityPathfindingRange() * 2.0);
        }
        return originalValue;
    }

    /**
     * ordinal 0 is the first float parameter, the follow range passed to createPath.
     */
    @ModifyVariable(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;",
                    at = @At("HEAD"),
                    argsOnly = true,
                    ordinal = 0)
    private float modifyFollowRangeInPath(float followRange) {
        if (this.field_6684 instanceof BaseCombatEntity ||
            (this.field_6684 instanceof class_1496 && this.field_6684.method_31483() instanceof BaseCombatEntity)) {
            return ServerModConfig.INSTANCE.getBaseCombatEntityPathfindingRange();
        }
        return followRange;
    }

    /**
     * ordinal 1 is the second int parameter; 0 demands the path end exactly at the target rather
     * than within some distance.
     */
    @ModifyVariable(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;",
                    at = @At("HEAD"),
                    argsOnly = true,
                    ordinal = 1)
    private int modifyAccuracyInPath(int accuracy) {
        if (this.field_6684 instanceof BaseCombatEntity ||
            (this.field_6684 instanceof class_1496 && this.field_6684.method_31483() instanceof BaseCombatEntity)) {
            return 0;
        }
        return accuracy;
    }

    /**
     * A shared GroupPath must not be rebuilt per entity, so any pending recompute target is
     * dropped when one is assigned.
     */
    @Inject(method = "moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z", at = @At("HEAD"))
    private void hyw$prepareSharedGroupPath(class_11 path, double speed, CallbackInfoReturnable<Boolean> cir) {
        if (this.hyw$isSharedGroupPath(path)) {
            this.hyw$clearVanillaRecomputeTarget();
        }
    }

    /**
     * Returning false keeps block changes from triggering a recompute that would replace the
     * shared path.
     */
    @Inject(method = "shouldRecomputePath", at = @At("HEAD"), cancellable = true)
    private void hyw$skipSharedGroupPathRecompute(class_2338 blockPos, CallbackInfoReturnable<Boolean> cir) {
        if (this.hyw$isSharedGroupPath(this.field_6681)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Also clears the pending target so the recompute is not requested again on later ticks.
     */
    @Inject(method = "recomputePath", at = @At("HEAD"), cancellable = true)
    private void hyw$cancelSharedGroupPathRecompute(CallbackInfo ci) {
        if (this.hyw$isSharedGroupPath(this.field_6681)) {
            this.hyw$clearVanillaRecomputeTarget();
            ci.cancel();
        }
    }

    // While a mounted combat pair is in the air, jump ahead on the path once per airborne phase.
    @Inject(method = "tick", at = @At("HEAD"))
    private void hyw$skipAirborneNodes(CallbackInfo ci) {
        if (!this.hyw$shouldApplyAirborneSkip()) return;

        // Touching ground, water or lava ends the airborne phase and re-arms the skip for the next
        // jump.
        if (this.field_6684.method_24828() || this.field_6684.method_5816() || this.field_6684.method_5771()) {
            this.hyw$airborneSkipApplied = false;
            return;
        }

        // Only one skip per airborne phase; without this the index would advance 5 nodes every
        // tick in the air.
        if (this.hyw$airborneSkipApplied) return;

        if (this.field_6681 == null || this.field_6681.method_46()) return;

        int currentIndex = this.field_6681.method_39();
        int nodeCount = this.field_6681.method_38();
        if (nodeCount <= 0) return;

        // Clamped to the last node; at index 8 of 10 nodes the target is 9, and at the last node
        // no skip happens and the flag stays clear.
        int targetIndex = Math.min(currentIndex + AIRBORNE_SKIP_NODES, nodeCount - 1);
        if (targetIndex > currentIndex) {
            this.field_6681.method_42(targetIndex);
            this.hyw$airborneSkipApplied = true;
        }
    }

    @Unique
    private boolean hyw$shouldApplyAirborneSkip() {
        // Applies to a horse ridden by a combat entity, or a combat entity riding a horse.
        if (this.field_6684 instanceof class_1496 horse) {
            return horse.method_31483() instanceof BaseCombatEntity;
        }

        if (this.field_6684 instanceof BaseCombatEntity) {
            return this.field_6684.method_5854() instanceof class_1496;
        }

        return false;
    }

    @Unique
    private boolean hyw$isBaseCombatPathingEntity() {
        return this.field_6684 instanceof BaseCombatEntity ||
                (this.field_6684 instanceof class_1496 horse &&
                        horse.method_31483() instanceof BaseCombatEntity);
    }

    @Unique
    private boolean hyw$isSharedGroupPath(class_11 path) {
        return path instanceof GroupPath;
    }

    /**
     * Resets the vanilla pending recompute target position and the recompute-requested flag.
     */
    @Unique
    private void hyw$clearVanillaRecomputeTarget() {
        this.field_20293 = null;
        this.field_6679 = false;
    }
}
