/*
 * Adjusts vanilla mob navigation for combat entities, horses ridden by them, and shared group
 * paths. For those mobs it widens the pathfinder's search budget, swaps the follow range passed to
 * createPath for the configured value and sets its second int argument to zero. When the current
 * path is a GroupPath, hooks on moveTo, shouldRecomputePath and recomputePath stop the navigation
 * from replanning on its own. During tick, a mounted pair that leaves the ground jumps ahead along
 * its path once per airborne phase.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.pathfinder.Path;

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
import minelio.hundred_years_war.main.entity.utils.PathNavigationAccessor;

@Mixin(PathNavigation.class)
public abstract class PathNavigationMixin implements PathNavigationAccessor {
    @Final
    @Shadow
    protected Mob mob;

    @Shadow
    protected Path path;

    @Shadow
    private boolean hasDelayedRecomputation;

    @Shadow
    private BlockPos targetPos;

    /**
     * Writes the shadowed field directly instead of going through moveTo, so the moveTo hook does
     * not run and the pending recompute target and flag are left as they are.
     */
    @Override
    public void setPath(Path path) {
        this.path = path;
    }

    @Unique
    private static final Logger HYW_PATH_LOGGER = LoggerFactory.getLogger(PathNavigationMixin.class);

    /**
     * Upper bound on how far the next node index moves forward in one airborne jump; the end of
     * the path caps it.
     */
    @Unique
    private static final int AIRBORNE_SKIP_NODES = 5;

    /**
     * Per-navigation latch so the skip happens once per airborne phase rather than every tick in
     * the air; landing, water or lava clears it.
     */
    @Unique
    private boolean hyw$airborneSkipApplied = false;

    /**
     * The constructor floors the follow range into the pathfinder's max visited nodes; combat
     * entities and horses ridden by them use sixteen times the configured range instead, so a
     * range of 48.0 gives 768.
     */
    @ModifyArg(method = "<init>(Lnet/minecraft/world/entity/Mob;Lnet/minecraft/world/level/Level;)V",
               at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/util/Mth;floor(D)I"),
               index = 0)
    private double modifyFollowRange(double originalValue) {
        if (this.mob instanceof BaseCombatEntity ||
            (this.mob instanceof AbstractHorse && this.mob.getFirstPassenger() instanceof BaseCombatEntity)) {
            // The floored result returns as a double and is floored again by the vanilla call,
            // which leaves it unchanged.
            return Mth.floor(ServerModConfig.INSTANCE.getBaseCombatEntityPathfindingRange() * 16.0);
        }
        return originalValue;
    }

    @ModifyVariable(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;",
                    at = @At("HEAD"),
                    argsOnly = true,
                    ordinal = 0)
    private float modifyFollowRangeInPath(float followRange) {
        if (this.mob instanceof BaseCombatEntity ||
            (this.mob instanceof AbstractHorse && this.mob.getFirstPassenger() instanceof BaseCombatEntity)) {
            return ServerModConfig.INSTANCE.getBaseCombatEntityPathfindingRange();
        }
        return followRange;
    }

    @ModifyVariable(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;",
                    at = @At("HEAD"),
                    argsOnly = true,
                    ordinal = 1)
    private int modifyAccuracyInPath(int accuracy) {
        if (this.mob instanceof BaseCombatEntity ||
            (this.mob instanceof AbstractHorse && this.mob.getFirstPassenger() instanceof BaseCombatEntity)) {
            return 0;
        }
        return accuracy;
    }

    @Inject(method = "moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z", at = @At("HEAD"))
    private void hyw$prepareSharedGroupPath(Path path, double speed, CallbackInfoReturnable<Boolean> cir) {
        if (this.hyw$isSharedGroupPath(path)) {
            this.hyw$clearVanillaRecomputeTarget();
        }
    }

    @Inject(method = "shouldRecomputePath", at = @At("HEAD"), cancellable = true)
    private void hyw$skipSharedGroupPathRecompute(BlockPos blockPos, CallbackInfoReturnable<Boolean> cir) {
        if (this.hyw$isSharedGroupPath(this.path)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "recomputePath", at = @At("HEAD"), cancellable = true)
    private void hyw$cancelSharedGroupPathRecompute(CallbackInfo ci) {
        if (this.hyw$isSharedGroupPath(this.path)) {
            this.hyw$clearVanillaRecomputeTarget();
            ci.cancel();
        }
    }

    // While a mounted combat pair is in the air, jump ahead on the path once per airborne phase.
    @Inject(method = "tick", at = @At("HEAD"))
    private void hyw$skipAirborneNodes(CallbackInfo ci) {
        if (!this.hyw$shouldApplyAirborneSkip()) return;

        // Resetting here, before the latch check, makes each new departure from the ground
        // eligible for one more skip.
        if (this.mob.onGround() || this.mob.isInWaterOrBubble() || this.mob.isInLava()) {
            this.hyw$airborneSkipApplied = false;
            return;
        }

        if (this.hyw$airborneSkipApplied) return;

        if (this.path == null || this.path.isDone()) return;

        int currentIndex = this.path.getNextNodeIndex();
        int nodeCount = this.path.getNodeCount();
        if (nodeCount <= 0) return;

        // Clamped to the last node: with the next index at 3 of 6 nodes, min(8, 5) gives 5. At
        // index 5 the target equals the current index, nothing moves and the latch stays clear, so
        // the check repeats next tick.
        int targetIndex = Math.min(currentIndex + AIRBORNE_SKIP_NODES, nodeCount - 1);
        if (targetIndex > currentIndex) {
            this.path.setNextNodeIndex(targetIndex);
            this.hyw$airborneSkipApplied = true;
        }
    }

    @Unique
    private boolean hyw$shouldApplyAirborneSkip() {
        // The horse case comes first, so a horse counts only if its first passenger is a combat
        // entity; a combat entity counts only while riding a horse.
        if (this.mob instanceof AbstractHorse horse) {
            return horse.getFirstPassenger() instanceof BaseCombatEntity;
        }

        if (this.mob instanceof BaseCombatEntity) {
            return this.mob.getVehicle() instanceof AbstractHorse;
        }

        return false;
    }

    @Unique
    private boolean hyw$isBaseCombatPathingEntity() {
        return this.mob instanceof BaseCombatEntity ||
                (this.mob instanceof AbstractHorse horse &&
                        horse.getFirstPassenger() instanceof BaseCombatEntity);
    }

    @Unique
    private boolean hyw$isSharedGroupPath(Path path) {
        return path instanceof GroupPath;
    }

    @Unique
    private void hyw$clearVanillaRecomputeTarget() {
        this.targetPos = null;
        this.hasDelayedRecomputation = false;
    }
}
