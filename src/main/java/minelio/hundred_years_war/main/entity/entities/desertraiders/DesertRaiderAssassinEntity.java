/*
 * Implements a melee unit that becomes stealthed after standing still, hits harder on its first
 * stealthed strike, and follows each main-hand hit with a delayed off-hand strike. On the server,
 * tick drives tickStealthState and tickOffhandStrike. doHurtTarget starts the reveal countdown,
 * spends the stealth bonus and schedules the off-hand strike. Both hits go through
 * performScaledAttack, which scales damage with a temporary attribute modifier. The stealth flag
 * lives in synced entity data, so the client reads it to spawn particles and to report stealth for
 * rendering.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import java.util.UUID;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.StealthRenderableEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;

public class DesertRaiderAssassinEntity extends BaseCombatEntity implements LightUnit, CounterRanged, StealthRenderableEntity {
    /**
     * Stealth state is kept in synced entity data so client and server agree on it; in this class
     * only setAssassinStealthed writes it.
     */
    private static final EntityDataAccessor<Boolean> STEALTHED = SynchedEntityData.defineId(
        DesertRaiderAssassinEntity.class, EntityDataSerializers.BOOLEAN);
    private static final float ATTACK_REACH = 2.4f;
    private static final float MOVEMENT_SPEED = 0.34f;
    /**
     * A fixed id for the damage-scaling modifier, so the exact modifier added before an attack can
     * be removed right after it.
     */
    private static final UUID DAMAGE_SCALE_MODIFIER = UUID.fromString("bb16451c-2d4b-4058-bcf8-f9d3d6d9f38a");
    /**
     * Ticks of standing still needed before stealth begins, which is 5 seconds at 20 ticks per
     * second.
     */
    private static final int STATIONARY_INVISIBILITY_THRESHOLD = 100;
    /**
     * Ticks between the first move or strike while stealthed and the actual reveal, which is 3
     * seconds.
     */
    private static final int REVEAL_COUNTDOWN_TICKS = 60;
    /**
     * Lower bound for the off-hand strike delay; here it beats half the attack animation time (see
     * scheduleOffhandStrike).
     */
    private static final int MIN_OFFHAND_ATTACK_DELAY = 6;
    private static final double INVISIBILITY_PARTICLE_COLOR = (double) 0xF6 / 255.0D;

    /**
     * Ticks left before the off-hand strike; -1 means no strike is pending.
     */
    private int offhandAttackDelay = -1;
    /**
     * The target captured when the off-hand strike is scheduled; it is not written to NBT.
     */
    private LivingEntity offhandAttackTarget;
    /**
     * Counts consecutive stationary ticks while visible. It is capped at the threshold once
     * stealth starts and reset to 0 on movement or reveal.
     */
    private int stationaryTicks = 0;
    /**
     * -1 means no reveal is pending. A positive value counts down to the reveal, and the unit
     * stays stealthed until then.
     */
    private int revealCountdown = -1;
    /**
     * True from entering stealth until the first strike or the reveal, whichever comes first; it
     * gates the double-damage strike.
     */
    private boolean invisibleAttackAvailable = false;

    public DesertRaiderAssassinEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
        // A step height of 1.0 lets it walk up full blocks without jumping.
        this.setAttributeBaseValue(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default is false, so a fresh assassin starts visible; the id must be defined here
        // before entityData can read or write it.
        builder.define(STEALTHED, false);
    }

    public static AttributeSupplier.Builder createDesertRaiderAssassinAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.FOLLOW_RANGE, 20.0D)
            .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
            .add(Attributes.ATTACK_DAMAGE, 1.2D)
            .add(Attributes.ARMOR, 0.0D)
            .add(Attributes.MAX_HEALTH, 24.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
            .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    public double getLightDamageModifier() { return 1.25D; }
    public double getHeavyDamageModifier() { return 0.85D; }
    @Override
    public double getRangedDamageModifier() { return 1.15D; }

    @Override
    public double getDodgeChance() {
        double baseDodge = super.getDodgeChance();
        return baseDodge > 0.0D ? baseDodge : 0.30D;
    }

    @Override
    public int getBaseAttackAnimationTime() { return 9; }
    @Override
    public int getAttackDamageTickDelay() { return 4; }
    @Override
    public int getEntityAttackCoolDownDuration() { return 10; }

    @Override
    protected void setDefaultEquipment() {
        // Both hands hold a rapier; the off-hand one is swung by the delayed off-hand strike.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.ASSASSIN_RAPIER.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(HywItemRegistry.ASSASSIN_RAPIER.get()));
    }

    @Override
    protected void registerGoals() {
        // Idle goals at priorities 5 to 7 are added before the parent's goals; in the vanilla goal
        // selector a lower number takes precedence.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public void tick() {
        // Stealth and off-hand timers run only on the server; the client only reads the synced
        // flag to show particles.
        super.tick();

        if (!this.level().isClientSide) {
            this.tickStealthState();
            this.tickOffhandStrike();
        } else if (this.isAssassinStealthed()) {
            this.tickStealthParticles();
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // In this mode the parent's attack runs unchanged: no stealth bonus, no reveal countdown
        // and no off-hand strike. tickOffhandStrike also clears any pending off-hand state in this
        // mode.
        if (this.usingBetterCombat()) {
            return super.doHurtTarget(target);
        }

        if (target instanceof LivingEntity livingTarget) {
            // The first strike out of stealth deals double damage
            boolean invisibleFirstStrike = this.isAssassinStealthed() && this.invisibleAttackAvailable;
            // A strike while stealthed starts the reveal only if none is already counting, so
            // follow-up hits during the countdown don't extend it. The bonus flag is read before
            // this step, so the opening hit still gets double damage.
            if (this.isAssassinStealthed() && this.revealCountdown < 0) {
                this.revealCountdown = REVEAL_COUNTDOWN_TICKS;
            }

            boolean success = performScaledAttack(livingTarget, invisibleFirstStrike ? 2.0f : 1.0f);
            // Once the bonus is spent, later hits during the countdown use 1.0 even though the
            // unit is still stealthed.
            if (invisibleFirstStrike) {
                this.invisibleAttackAvailable = false;
            }
            // No follow-up is queued for a target the main-hand hit killed. A new main-hand hit
            // replaces any pending target and restarts the delay.
            if (livingTarget.isAlive()) {
                this.scheduleOffhandStrike(livingTarget);
            }
            return success;
        }

        return super.doHurtTarget(target);
    }

    /**
     * Checks three phases in order: a reveal countdown in progress, stealthed and waiting, and
     * visible. Example: 100 stationary ticks enter stealth. A single moving tick then starts a
     * 60-tick countdown, and on its last tick stealth, the bonus and the stationary count are all
     * cleared.
     */
    private void tickStealthState() {
        if (this.revealCountdown > 0) {
            this.revealCountdown--;
            if (this.revealCountdown == 0) {
                this.setAssassinStealthed(false);
                this.invisibleAttackAvailable = false;
                this.stationaryTicks = 0;
                this.revealCountdown = -1;
            }
            // While the countdown runs nothing else here runs, so standing still cannot re-arm
            // stealth until the reveal is done.
            return;
        }

        if (this.isAssassinStealthed() && this.revealCountdown < 0) {
            if (this.isStationary()) {
                // Standing still while stealthed keeps the count at 0, and stealth holds for as
                // long as the unit neither moves nor attacks.
                this.stationaryTicks = 0;
            } else {
                this.revealCountdown = REVEAL_COUNTDOWN_TICKS;
            }
            return;
        }

        if (this.isStationary()) {
            this.stationaryTicks++;
            if (this.stationaryTicks >= STATIONARY_INVISIBILITY_THRESHOLD) {
                this.setAssassinStealthed(true);
                this.invisibleAttackAvailable = true;
                // Clamping keeps the counter from growing while stealth lasts.
                this.stationaryTicks = STATIONARY_INVISIBILITY_THRESHOLD;
            }
        } else {
            this.stationaryTicks = 0;
        }
    }

    private boolean isStationary() {
        // Stationary means on the ground with a horizontal speed under 0.01 blocks per tick
        // (0.0001 when squared). Vertical motion is ignored, and being airborne always counts as
        // moving.
        return this.onGround() && this.getDeltaMovement().horizontalDistanceSqr() < 0.0001D;
    }

    private void tickStealthParticles() {
        // About one tick in 15 spawns a single motionless particle at a random point on the body,
        // with equal red, green and blue components.
        if (this.getRandom().nextInt(15) == 0) {
            this.level().addParticle(
                ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT,
                    (float) INVISIBILITY_PARTICLE_COLOR,
                    (float) INVISIBILITY_PARTICLE_COLOR,
                    (float) INVISIBILITY_PARTICLE_COLOR),
                this.getRandomX(0.5D),
                this.getRandomY(),
                this.getRandomZ(0.5D),
                0.0D, 0.0D, 0.0D
            );
        }
    }

    public boolean isAssassinStealthed() {
        return this.entityData.get(STEALTHED);
    }

    private void setAssassinStealthed(boolean stealthed) {
        this.entityData.set(STEALTHED, stealthed);
        // Every stealth change also clears the vanilla invisibility flag, so stealth is carried
        // only by STEALTHED.
        this.setInvisible(false);
    }

    @Override
    public boolean isStealthedForRendering() {
        return this.isAssassinStealthed();
    }

    private void tickOffhandStrike() {
        // Off-hand strikes don't run in this mode, and clearing here drops any strike scheduled
        // earlier.
        if (this.usingBetterCombat()) {
            this.offhandAttackDelay = -1;
            this.offhandAttackTarget = null;
            return;
        }

        if (this.offhandAttackDelay > 0) {
            this.offhandAttackDelay--;
            // The strike fires on the tick the delay reaches 0, and only if the target is still
            // alive. It calls performScaledAttack directly, so it doesn't spend the stealth bonus,
            // start a reveal or schedule another off-hand strike.
            if (this.offhandAttackDelay == 0 && this.offhandAttackTarget != null && this.offhandAttackTarget.isAlive()) {
                this.swing(InteractionHand.OFF_HAND, true);
                performScaledAttack(this.offhandAttackTarget, 1.0f);
            }
            // Reaching 0 always ends the cycle, whether or not the strike fired.
            if (this.offhandAttackDelay == 0) {
                this.offhandAttackDelay = -1;
                this.offhandAttackTarget = null;
            }
        } else if (this.offhandAttackTarget != null && !this.offhandAttackTarget.isAlive()) {
            this.offhandAttackDelay = -1;
            this.offhandAttackTarget = null;
        }
    }

    private void scheduleOffhandStrike(LivingEntity target) {
        this.offhandAttackTarget = target;
        // Half the animation time, rounded up, but never under 6: with the 9-tick animation that
        // is max(6, 5) = 6 ticks.
        this.offhandAttackDelay = Math.max(MIN_OFFHAND_ATTACK_DELAY, (this.getBaseAttackAnimationTime() + 1) / 2);
    }

    private boolean performScaledAttack(LivingEntity target, float multiplier) {
        AttributeInstance attributeInstance = this.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeModifier modifier = null;
        if (attributeInstance != null) {
            // ADD_MULTIPLIED_TOTAL with amount multiplier - 1 scales the final value by
            // multiplier. A multiplier of 2.0 gives +1.0 and turns a lone 1.2 base into 2.4; a
            // multiplier of 1.0 gives 0 and leaves damage unchanged.
            modifier = new AttributeModifier(
                AttributeModifierIdUtil.id(DAMAGE_SCALE_MODIFIER),
                multiplier - 1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            );
            // The modifier is transient, so it is never saved with the entity.
            attributeInstance.addTransientModifier(modifier);
        }

        boolean success = super.doHurtTarget(target);

        // It is removed right after the hit, so the scaling applies to this one attack only;
        // without the attribute the attack runs unscaled.
        if (attributeInstance != null && modifier != null) {
            attributeInstance.removeModifier(modifier);
        }

        return success;
    }

    @Override
    protected boolean allowBetterCombatAttack() {
        return true;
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
        return HywItemRegistry.SCROLL_DESERT_RAIDER_ASSASSIN.get();
    }

    @Override
    public int getSkinCounts() {
        return 2;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("AssassinStationaryTicks", this.stationaryTicks);
        compound.putInt("AssassinRevealCountdown", this.revealCountdown);
        compound.putBoolean("AssassinInvisibleAttackAvailable", this.invisibleAttackAvailable);
        compound.putInt("AssassinOffhandAttackDelay", this.offhandAttackDelay);
        // The same flag is written under two keys; readAdditionalSaveData prefers
        // AssassinStealthed and falls back to AssassinInvisible.
        compound.putBoolean("AssassinStealthed", this.isAssassinStealthed());
        compound.putBoolean("AssassinInvisible", this.isAssassinStealthed());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // getInt and getBoolean return 0 and false for missing keys.
        this.stationaryTicks = compound.getInt("AssassinStationaryTicks");
        this.revealCountdown = compound.getInt("AssassinRevealCountdown");
        this.invisibleAttackAvailable = compound.getBoolean("AssassinInvisibleAttackAvailable");
        this.offhandAttackDelay = compound.getInt("AssassinOffhandAttackDelay");
        boolean stealthed = compound.contains("AssassinStealthed")
            ? compound.getBoolean("AssassinStealthed")
            : compound.getBoolean("AssassinInvisible");
        // This goes through setAssassinStealthed, so the synced flag reaches clients and vanilla
        // invisibility is cleared.
        this.setAssassinStealthed(stealthed);
    }
}
