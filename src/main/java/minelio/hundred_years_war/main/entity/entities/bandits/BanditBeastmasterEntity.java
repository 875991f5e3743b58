/*
 * Defines a bandit leader that drops the inherited melee attack goal. Instead it holds a set
 * distance from its target and summons packs of eight temporary war hounds around itself. On each
 * server tick the summon cooldown counts down, hounds that are gone or dead are pruned from the
 * tracked UUID set, and the summon sequence then advances. That sequence spawns one hound every 9
 * ticks. The synced SUMMONING flag is true while hounds are still pending, so clients can read it
 * through isSummoning.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditBeastmasterEntity extends BaseCombatEntity implements LightUnit {
    /**
     * This cooldown is set when a sequence starts, so its 300 ticks overlap the roughly 64 ticks
     * spent spawning the pack.
     */
    private static final int SUMMON_COOLDOWN_TICKS = 300;
    private static final int HOUND_LIFETIME_TICKS = 1200;
    private static final int PACK_SIZE = 8;
    /**
     * After each spawn the counter is reset to 8 and counts down to 0 before the next spawn fires,
     * so hounds appear 9 ticks apart.
     */
    private static final int SUMMON_INTERVAL_TICKS = 8;
    private static final double SUMMON_RADIUS = 2.5;
    private int summonCooldown = 0;
    /**
     * Holds UUIDs rather than entity references; cleanupSummons resolves each one through the
     * server level every tick.
     */
    private final Set<UUID> activeHounds = new HashSet<>();
    /**
     * Hounds still to spawn in the current sequence; 0 means no sequence is running.
     */
    private int pendingSummons = 0;
    private int summonInterval = 0;
    private static final EntityDataAccessor<Boolean> SUMMONING = SynchedEntityData.defineId(BanditBeastmasterEntity.class, EntityDataSerializers.BOOLEAN);

    public BanditBeastmasterEntity(EntityType<? extends PathfinderMob> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // SUMMONING must be defined here with a default before entityData is read or written.
        builder.define(SUMMONING, false);
    }

    public static AttributeSupplier.Builder createBanditBeastmasterAttributes() {
        // Much tougher than the other bandits, with 50 health and 20 armour, but its melee reach
        // is only 2.2.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 2.2F);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 12;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 6;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // A fixed cooldown, not a random one.
        return 18;
    }

    @Override
    protected void registerGoals() {
        // The order matters: the inherited goals must be registered before removeAttackGoal can
        // find and drop the melee attack goal. ObserveTargetGoal then takes priority 2 and keeps
        // to the auto-combat distance band.
        super.registerGoals();
        this.removeAttackGoal();
        this.goalSelector.addGoal(2, new ObserveTargetGoal(this, 1.0, getAutoCombatMinDistance(), getAutoCombatMaxDistance()));
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.8d));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        // Summoning runs only on the server; the client sees only the synced flag.
        if (!this.level().isClientSide) {
            if (this.summonCooldown > 0) {
                this.summonCooldown--;
            }
            // Pruning runs before the sequence step, so the set never holds stale entries when
            // hounds are added.
            this.cleanupSummons();
            this.handleSummonSequence();
        }
    }

    private void cleanupSummons() {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        Iterator<UUID> iterator = this.activeHounds.iterator();
        while (iterator.hasNext()) {
            UUID id = iterator.next();
            Entity entity = serverLevel.getEntity(id);
            // getEntity returns null for an unknown or unloaded UUID, which fails the instanceof
            // check. Those UUIDs are then removed through the iterator, which avoids a concurrent
            // modification error.
            if (!(entity instanceof BanditWarHoundEntity hound) || !hound.isAlive()) {
                iterator.remove();
            }
        }
    }

    private boolean shouldSummonPack() {
        return this.getValidSummonTarget() != null;
    }

    private void handleSummonSequence() {
        // Once a sequence has started it runs to the end: the target is not checked again, and no
        // new sequence can begin until pendingSummons reaches 0.
        if (this.pendingSummons > 0) {
            if (this.summonInterval <= 0) {
                // With 8 pending, the index passed is 7, which summonOne turns into slot 0. The
                // last hound passes 0 and takes slot 7.
                this.summonOne(this.pendingSummons - 1);
                this.pendingSummons--;
                this.summonInterval = SUMMON_INTERVAL_TICKS;
                // The flag is cleared on the same tick the final hound spawns.
                if (this.pendingSummons == 0) {
                    this.entityData.set(SUMMONING, false);
                }
            } else {
                this.summonInterval--;
            }
            return;
        }
        // The interval is set to 0, so the first hound appears on the next tick's call.
        if (this.summonCooldown == 0 && this.shouldSummonPack()) {
            this.pendingSummons = PACK_SIZE;
            this.summonInterval = 0;
            this.summonCooldown = SUMMON_COOLDOWN_TICKS;
            this.entityData.set(SUMMONING, true);
        }
    }

    private void summonOne(int indexFromEnd) {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        LivingEntity target = this.getHywTarget();
        BlockPos origin = this.blockPosition();
        RandomSource random = this.getRandom();
        // Turns the countdown index back into a 0-to-7 slot around the circle.
        int sequenceIndex = PACK_SIZE - indexFromEnd - 1;
        // 创建狼
        BanditWarHoundEntity hound = HywEntityRegistry.BANDIT_WAR_HOUND.get().create(this.level());
        // create may return null; that slot is then skipped, but the count still goes down.
        if (hound == null) {
            return;
        }
        // Slots sit 45 degrees apart, with a jitter of plus or minus 11.25 degrees and a radius
        // between 1.5 and 2.5. For example, slot 2 is π/2, so cos is 0 and sin is 1, and the hound
        // lands about 2 blocks along +Z from the block centre.
        double angle = (Math.PI * 2.0 / (double)PACK_SIZE) * (double)sequenceIndex;
        angle += Mth.nextDouble(random, -0.0625 * Math.PI, 0.0625 * Math.PI);
        double radius = Mth.nextDouble(random, 1.5, SUMMON_RADIUS);
        double offsetX = Math.cos(angle) * radius;
        double offsetZ = Math.sin(angle) * radius;
        hound.moveTo(origin.getX() + 0.5 + offsetX, origin.getY(), origin.getZ() + 0.5 + offsetZ, this.getYRot(), 0.0F);
        // Each hound inherits the owner, treats the summon spot as home, needs no supply, uses
        // equipment level 1 and despawns after 1200 ticks.
        hound.setOwnerUUID(this.getOwnerUUID());
        hound.setHomePosition(origin);
        hound.setRequiresSupply(false);
        hound.setEquipment(1);
        hound.setTemporaryLifetime(HOUND_LIFETIME_TICKS);
        if (target != null) {
            hound.setHywTarget(target);
        }
        // The hound is tracked only after it has been added to the world.
        serverLevel.addFreshEntity(hound);
        this.activeHounds.add(hound.getUUID());
        // 添加一个简单的烟雾特效，由服务器端发送
        serverLevel.sendParticles(ParticleTypes.CLOUD, hound.getX(), hound.getY() + 0.2, hound.getZ(), 8, 0.15, 0.0, 0.15, 0.01);
    }

    public boolean isSummoning() {
        return this.entityData.get(SUMMONING);
    }

    private void removeAttackGoal() {
        // Matching goals are gathered into a list before removal, so the goal selector is not
        // changed while the stream is running over it.
        this.goalSelector.getAvailableGoals().stream()
                // 筛选出WrappedGoal实例并取其持有的Goal
                .filter(wrapped -> wrapped.getGoal() instanceof BaseCombatEntityAttackGoal)
                .map(WrappedGoal::getGoal)
                .toList().forEach(this.goalSelector::removeGoal);
    }

    private LivingEntity getValidSummonTarget() {
        LivingEntity target = this.getHywTarget();
        // Removed or dead targets are rejected first; otherwise the result depends on
        // isValidTarget.
        if (target == null || target.isRemoved() || !target.isAlive()) {
            return null;
        }
        return this.isValidTarget(target) ? target : null;
    }

    /**
     * Keeps the beastmaster inside a distance band around its target. When too close it steps 2
     * blocks straight away on the XZ plane, when too far it paths toward the target, and inside
     * the band it stands still. Squared distances avoid a square root on every tick.
     */
    private static class ObserveTargetGoal extends Goal {
        private final BanditBeastmasterEntity beastmaster;
        private final double speed;
        private final double minDistanceSq;
        private final double maxDistanceSq;

        private ObserveTargetGoal(BanditBeastmasterEntity beastmaster,
                                  double speed,
                                  double minDistance,
                                  double maxDistance) {
            this.beastmaster = beastmaster;
            this.speed = speed;
            // The limits are squared once here to compare directly with distanceToSqr.
            this.minDistanceSq = minDistance * minDistance;
            this.maxDistanceSq = maxDistance * maxDistance;
            // Claiming MOVE and LOOK keeps other goals that use those controls from running at the
            // same time.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Manual strategy or a hold order ends the goal, and so does the loss of a live
            // pursuit target; canContinueToUse applies the same checks.
            if (!beastmaster.isAutoCombatStrategy()) return false;
            if (beastmaster.commandHold() || beastmaster.isHolding()) {
                return false;
            }
            LivingEntity target = beastmaster.getHywTargetForPursuitMovement();
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            if (!beastmaster.isAutoCombatStrategy()) return false;
            if (beastmaster.commandHold() || beastmaster.isHolding()) {
                return false;
            }
            LivingEntity target = beastmaster.getHywTargetForPursuitMovement();
            return target != null && target.isAlive();
        }

        @Override
        public void stop() {
            // Stopping the path here means the beastmaster does not keep walking toward its last
            // destination.
            beastmaster.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity target = beastmaster.getHywTargetForPursuitMovement();
            if (target == null) {
                return;
            }
            if (beastmaster.shouldFaceCombatTarget(target)) {
                beastmaster.getLookControl().setLookAt(target, 30.0F, 30.0F);
            }
            double distanceSq = beastmaster.distanceToSqr(target);
            if (distanceSq < minDistanceSq) {
                double dx = beastmaster.getX() - target.getX();
                double dz = beastmaster.getZ() - target.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                // A near-zero length means the target is almost directly above or below, so no
                // direction can be found and the retreat is skipped. For example, beastmaster x 3
                // and target x 0 gives the unit vector (1,0) and a destination x of 5.
                if (len > 1.0E-4) {
                    dx /= len;
                    dz /= len;
                    double retreatDistance = 2.0;
                    double destX = beastmaster.getX() + dx * retreatDistance;
                    double destZ = beastmaster.getZ() + dz * retreatDistance;
                    beastmaster.getNavigation().moveTo(destX, beastmaster.getY(), destZ, speed);
                }
            } else if (distanceSq > maxDistanceSq) {
                // The navigation write is logged before the move toward the target.
                beastmaster.logMoveAttackNavigationWrite("BanditBeastmaster.ObserveTargetGoal.advance", target.blockPosition(), speed);
                beastmaster.getNavigation().moveTo(target, speed);
            } else {
                beastmaster.getNavigation().stop();
            }
        }
    }

    @Override
    public Item getScrollType() {
        // Always returns the level-3 scroll.
        return HywItemRegistry.SCROLL_BANDIT_BEASTMASTER_3.get();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("SummonCooldown", this.summonCooldown);
        // Only the hound count is written. The UUIDs and pendingSummons are not saved, so after a
        // reload no hounds are tracked and no sequence is in progress, though the cooldown is
        // restored.
        compound.putInt("ActiveHounds", this.activeHounds.size());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.summonCooldown = compound.getInt("SummonCooldown");
        this.activeHounds.clear();
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    public int getSkinCounts(){return 1;}
}
