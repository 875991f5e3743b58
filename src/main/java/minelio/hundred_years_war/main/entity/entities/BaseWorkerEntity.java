/*
 * Base for non-combat worker units that never despawn, open doors, gates and trapdoors, follow,
 * patrol, return home and look around. On each server tick, after the inherited tick, the unit
 * goes on strike while SupplyManager reports no active supply and keeps a chunk-loading
 * registration through ChunkLoadingUtils on the chunk it stands in. The registration moves when
 * the unit changes chunk and is released when the unit is removed. Subclasses add actions through
 * initCustomActions after Hold, Cancel and Patrol.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.CancelAction;
import minelio.hundred_years_war.main.entity.action.HoldAction;
import minelio.hundred_years_war.main.entity.action.PatrolAction;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.OpenFenceGateGoal;
import minelio.hundred_years_war.main.entity.goals.OpenTrapdoorGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.utils.ChunkLoadingUtils;

public abstract class BaseWorkerEntity extends BaseCombatEntity implements NonCombatUnit {
    /**
     * Together with lastChunkPos this tracks the current chunk-loading registration; lastChunkPos
     * is the chunk last registered and is used to remove that registration later.
     */
    private boolean chunkLoadingActive = false;
    private ChunkPos lastChunkPos = null;

    /**
     * Not written to save data here; it is recomputed from the supply state on each server tick.
     */
    private boolean onStrike = false;

    public BaseWorkerEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Only resets noActionTime and skips the inherited despawn check; together with
     * removeWhenFarAway returning false, this keeps workers from despawning.
     */
    @Override
    public void checkDespawn() {
        this.noActionTime = 0;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * super.registerGoals is not called, so workers get only these goals and none of the inherited
     * ones.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        this.goalSelector.addGoal(1, new OpenFenceGateGoal(this, true));
        this.goalSelector.addGoal(1, new OpenTrapdoorGoal(this, true));
        this.goalSelector.addGoal(1, new FollowEntityGoal(this,
                1.0D,
                ServerModConfig.INSTANCE.getFollowDistanceInner(),
                ServerModConfig.INSTANCE.getFollowDistanceOuter(),
                25.0D,
                50.0D));
        this.goalSelector.addGoal(2, new PatrolGoal(this, 1.0D, 40));
        this.goalSelector.addGoal(2, new FollowEntityGoal(this,
                1.0D,
                ServerModConfig.INSTANCE.getFollowDistanceInner(),
                ServerModConfig.INSTANCE.getFollowDistanceInner(),
                Double.MAX_VALUE,
                0.0D));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0D));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void initActions() {
        this.getActions().add(new HoldAction());
        this.getActions().add(new CancelAction());
        this.getActions().add(new PatrolAction());

        // Hook for subclasses; their actions are added after the three shared ones.
        initCustomActions();
    }

    @Override
    public void tick() {
        super.tick();

        if (!this.level().isClientSide) {
            updateStrikeStatus();
            updateChunkLoading();
        }
    }

    public boolean isOnStrike() {
        return this.onStrike;
    }

    private void updateStrikeStatus() {
        // Acts only when the state changes: entering a strike stops navigation once, and leaving a
        // strike restarts nothing here.
        boolean strikeNow = !SupplyManager.hasActiveSupply(this);
        if (this.onStrike == strikeNow) {
            return;
        }

        this.onStrike = strikeNow;
        if (strikeNow) {
            this.getNavigation().stop();
        }
    }

    private void updateChunkLoading() {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockPos currentBlockPos = this.blockPosition();
        ChunkPos currentChunkPos = new ChunkPos(currentBlockPos);

        // The first server tick always registers; later ticks re-register only after the unit
        // changes chunk.
        if (!this.chunkLoadingActive) {
            ChunkLoadingUtils.addWorkerChunkLoading(serverLevel, currentBlockPos);
            this.chunkLoadingActive = true;
            this.lastChunkPos = currentChunkPos;
        } else if (this.lastChunkPos == null || !this.lastChunkPos.equals(currentChunkPos)) {
            if (this.lastChunkPos != null) {
                // The old registration is removed using the old chunk's middle column at the
                // current height; only the chunk matches the position that was originally added.
                BlockPos oldPos = new BlockPos(this.lastChunkPos.getMiddleBlockX(), currentBlockPos.getY(), this.lastChunkPos.getMiddleBlockZ());
                ChunkLoadingUtils.removeWorkerChunkLoading(serverLevel, oldPos);
            }
            ChunkLoadingUtils.addWorkerChunkLoading(serverLevel, currentBlockPos);
            this.lastChunkPos = currentChunkPos;
        }
    }

    /**
     * Does nothing if no registration is active; otherwise it removes the registration at the last
     * chunk's middle column, or at the current position if no chunk was recorded.
     */
    private void deactivateChunkLoading() {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (this.chunkLoadingActive) {
            BlockPos pos;
            if (this.lastChunkPos != null) {
                pos = new BlockPos(this.lastChunkPos.getMiddleBlockX(), this.blockPosition().getY(), this.lastChunkPos.getMiddleBlockZ());
            } else {
                pos = this.blockPosition();
            }

            ChunkLoadingUtils.removeWorkerChunkLoading(serverLevel, pos);
            this.chunkLoadingActive = false;
            this.lastChunkPos = null;
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // The chunk-loading registration is released before the inherited removal, whatever the
        // removal reason.
        deactivateChunkLoading();
        super.remove(reason);
    }
}
