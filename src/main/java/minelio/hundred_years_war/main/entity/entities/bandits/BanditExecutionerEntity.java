/*
 * An axe-wielding bandit that alternates ordinary melee with a whirlwind spin. When its cooldown
 * is zero, it has a target, and any enemy is within 3 blocks of its hitbox, startWhirlwind cancels
 * the current attack, sets 80 spin ticks and a 200-tick cooldown, and raises the synced SPINNING
 * flag. During the spin, each server tick turns it 18 degrees and emits a sweep particle, and
 * every 12th tick damages nearby enemies, while doHurtTarget and Better Combat attacks are
 * blocked. Clients read SPINNING to advance their own spin yaw for rendering. Cooldown and
 * remaining spin ticks are saved and restored.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.BetterCombatIntegration;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class BanditExecutionerEntity extends BaseCombatEntity implements LightUnit, CounterHeavy {

    /**
     * 80 ticks at 18 degrees per tick is 1440 degrees, four full turns.
     */
    private static final int WHIRLWIND_DURATION = 80;
    /**
     * The cooldown starts with the spin and counts down during it, so 120 ticks remain once the
     * spin ends.
     */
    private static final int WHIRLWIND_COOLDOWN = 200;
    private static final EntityDataAccessor<Boolean> SPINNING = SynchedEntityData.defineId(
        BanditExecutionerEntity.class,
        EntityDataSerializers.BOOLEAN
    );

    private int spinningTicks = 0;
    private int spinCooldown = 0;
    /**
     * Counts ticks into the current spin. With an interval of 12, hits land on ticks 12, 24 … 72:
     * six hits per 80-tick spin.
     */
    private int damageTicker = 0;
    private static final int DAMAGE_INTERVAL_TICKS = 12;
    /**
     * Used as the inflation of the hitbox for damage and as the disc radius for particles.
     */
    private static final double SPIN_DAMAGE_RADIUS = 1.45D;
    /**
     * Accumulated rotation for rendering. The server adds to it in applySpinRotation and the
     * client adds to it in tick, and both reset it to 0 when the spin stops.
     */
    private float clientSpinYaw = 0.0f;

    public BanditExecutionerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SPINNING, false);
    }

    public static AttributeSupplier.Builder createBanditExecutionerAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.FOLLOW_RANGE, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.28)
            .add(Attributes.ATTACK_DAMAGE, 1.0)
            .add(Attributes.ARMOR, 8.0)
            .add(Attributes.MAX_HEALTH, 40.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
            .add(HywAttributes.ATTACK_REACH, 2.5D);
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
        return 20;
    }

    @Override
    public double getLightDamageModifier() {
        return 1.5;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.8;
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        // Blocks ordinary melee while spinning, so only spin hits deal damage.
        if (isSpinning()) {
            return false;
        }
        return super.doHurtTarget(entity);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            // Cancels on every spinning tick, not only at the start, so attacks started in between
            // are dropped.
            if (isSpinning()) {
                cancelAttackCycle();
                BetterCombatIntegration.cancelCurrentAttack(this);
            }
            handleSpinLogic();
        } else {
            if (isSpinning()) {
                clientSpinYaw += 18.0f;
            } else {
                clientSpinYaw = 0.0f;
            }
        }
    }

    private void handleSpinLogic() {
        // The cooldown ticks down every server tick, spinning or not.
        if (spinCooldown > 0) {
            spinCooldown--;
        }

        if (spinningTicks > 0) {
            spinningTicks--;
            damageTicker++;
            applySpinRotation();
            if (damageTicker % DAMAGE_INTERVAL_TICKS == 0) {
                applySpinDamage();
            }
            if (level() instanceof ServerLevel serverLevel) {
                spawnSpinParticles(serverLevel);
            }
            // On the last spin tick the flag drops. The next spin must wait for the remaining
            // cooldown.
            if (spinningTicks == 0) {
                damageTicker = 0;
                setSpinning(false);
                clientSpinYaw = 0.0f;
            }
            // Returning here keeps a spin from restarting in the same tick it ends.
            return;
        }

        if (spinCooldown == 0 && hasSpinOpportunity()) {
            startWhirlwind();
        }
    }

    private void applySpinRotation() {
        if (!level().isClientSide) {
            float yawAdd = 18.0f;
            float yaw = this.getYRot() + yawAdd;
            // Feeds the new yaw to both rotation arguments of the parent's
            // setImmediateVisualRotation and keeps the current pitch.
            this.setImmediateVisualRotation(yaw, yaw, this.getXRot());
            clientSpinYaw += yawAdd;
        }
    }

    @Override
    protected float getDecoupledVisualBodyTurnSpeed() {
        // A 360-degree turn speed lets the visual body follow each 18-degree step with no lag.
        return isSpinning() ? 360.0F : super.getDecoupledVisualBodyTurnSpeed();
    }

    @Override
    protected float getDecoupledVisualHeadTurnSpeed() {
        return isSpinning() ? 360.0F : super.getDecoupledVisualHeadTurnSpeed();
    }

    @Override
    public boolean shouldSkipBaseRotation() {
        return isSpinning();
    }

    @Override
    protected float tickHeadTurn(float bodyRot, float headRot) {
        // While spinning, head and body are pinned to the entity yaw instead of being eased toward
        // it.
        if (isSpinning()) {
            float yaw = this.getYRot();
            this.yHeadRot = yaw;
            this.yBodyRot = yaw;
            return yaw;
        }
        return super.tickHeadTurn(bodyRot, headRot);
    }

    private boolean hasSpinOpportunity() {
        if (getHywTarget() == null) {
            return false;
        }
        // A target must exist, but any enemy within 3 blocks of the hitbox counts, not only that
        // target.
        AABB area = this.getBoundingBox().inflate(3.0D);
        long enemyCount = level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> target != this && ServerRelationHelper.isEnemyRelation(this, target)
        ).size();
        return enemyCount >= 1L;
    }

    private void startWhirlwind() {
        cancelAttackCycle();
        BetterCombatIntegration.cancelCurrentAttack(this);
        spinningTicks = WHIRLWIND_DURATION;
        spinCooldown = WHIRLWIND_COOLDOWN;
        setSpinning(true);
    }

    private void applySpinDamage() {
        AABB area = this.getBoundingBox().inflate(SPIN_DAMAGE_RADIUS);
        for (LivingEntity living : level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> target != this && ServerRelationHelper.isEnemyRelation(this, target)
        )) {
            // Resetting the hurt cooldown keeps a recent hit from swallowing the spin damage.
            living.invulnerableTime = 0;
            // Each hit deals 0.6 times the attack attribute; at the base value of 1.0 that is 0.6,
            // or 3.6 over six hits.
            living.hurt(this.damageSources().mobAttack(this), (float)(this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.6F));
        }
    }

    private void spawnSpinParticles(ServerLevel serverLevel) {
        RandomSource random = serverLevel.random;
        for (int i = 0; i < 1; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Taking the square root of the uniform value spreads points evenly over the disc area
            // instead of bunching them near the centre.
            double radius = Math.sqrt(random.nextDouble()) * SPIN_DAMAGE_RADIUS;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            serverLevel.sendParticles(
                    ParticleTypes.SWEEP_ATTACK,
                    this.getX() + offsetX,
                    this.getY() + 1.0D,
                    this.getZ() + offsetZ,
                    1,
                    0.05D,
                    0.02D,
                    0.05D,
                    0.0D
            );
        }
    }

    public float getClientSpinYaw() {
        return clientSpinYaw;
    }

    public boolean isSpinning() {
        return entityData.get(SPINNING);
    }

    private void setSpinning(boolean spinning) {
        entityData.set(SPINNING, spinning);
    }

    @Override
    protected void setDefaultEquipment() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 5.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    protected boolean allowBetterCombatAttack() {
        // Better Combat attacks are allowed only outside a spin.
        return !isSpinning();
    }

    @Override
    protected boolean allowEpicFightAttack() {
        return false;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_EXECUTIONER_2.get();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compoundTag) {
        super.addAdditionalSaveData(compoundTag);
        compoundTag.putInt("SpinCooldown", spinCooldown);
        compoundTag.putInt("SpinTicks", spinningTicks);
        compoundTag.putBoolean("Spinning", isSpinning());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compoundTag) {
        super.readAdditionalSaveData(compoundTag);
        spinCooldown = compoundTag.getInt("SpinCooldown");
        spinningTicks = compoundTag.getInt("SpinTicks");
        // Spinning is restored only when ticks remain. Otherwise a saved flag with zero ticks
        // would never be cleared, because handleSpinLogic clears it only while counting down.
        setSpinning(compoundTag.getBoolean("Spinning") && spinningTicks > 0);
    }

    @Override
    public int getSkinCounts() {
        return 3;
    }
}
