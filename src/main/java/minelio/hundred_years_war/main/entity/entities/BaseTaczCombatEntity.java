/*
 * Gives combat units gun attacks through TaczIntegration in place of melee or vanilla ranged
 * attacks. On each server tick it prepares the main-hand gun stack, counts down the pause between
 * bursts, sends the aiming state and resets the shot state when the gun's tracking key changes. An
 * attack goes from performRangedAttack to tryStartExternalCompatAttack, which fires through
 * TaczIntegration and then sets the attack cooldown from the returned cooldown plus a random burst
 * length and pause. The burst counters, setup flag and tracked key are written to NBT. After
 * loading or equipment setup, an empty main hand is refilled from intrinsic or fallback equipment.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.ExternalCompatAttackMob;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.TaczIntegration;

public abstract class BaseTaczCombatEntity extends BaseCombatEntity
        implements RangedAttackMob, ExternalCompatAttackMob {
    /**
     * Ticks left before another shot may be tried after a burst ends; tick lowers it by one per
     * server tick until it reaches zero.
     */
    private int burstPauseTicks;
    /**
     * Shots left in the current burst; at zero, a new burst length is drawn the next time a shot
     * is fired.
     */
    private int burstShotsRemaining;
    /**
     * Passed to performNpcGunAttack so the first attack after a reset or gun change gets setup;
     * cleared once an attack is handled.
     */
    private boolean needsGunSetup = true;
    /**
     * Key from getGunTrackingKey seen on the last tick; a different key on a later tick resets the
     * burst state.
     */
    private String trackedGunKey = "";

    protected BaseTaczCombatEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public boolean usesDecoupledVisualRotation() {
        return true;
    }

    @Override
    protected float getDecoupledVisualHeadTurnSpeed() {
        return 14.0F;
    }

    @Override
    protected float getDecoupledVisualPitchTurnSpeed() {
        return 10.0F;
    }

    @Override
    protected float getDecoupledVisualHeadYawLimit() {
        return 85.0F;
    }

    @Nullable
    @Override
    protected Vec3 getDecoupledVisualTargetPosition() {
        LivingEntity target = this.getHywTarget();
        if (target == null || !target.isAlive() || target.isRemoved() || !shouldFaceCombatTarget(target)) {
            return null;
        }
        return new Vec3(target.getX(), target.getEyeY(), target.getZ());
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 8;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 4;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 10;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();

        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public float getAttackReach() {
        return TaczIntegration.isGunItem(this.getMainHandItem())
                ? TaczIntegration.getAttackReach(this.getMainHandItem())
                : super.getAttackReach();
    }

    @Override
    public void tick() {
        // The main-hand gun stack is prepared before the inherited tick runs, and only on the
        // server.
        if (!this.level().isClientSide) {
            TaczIntegration.prepareNpcGunStack(this.getMainHandItem());
        }

        super.tick();
        // The client stops after the inherited tick, because the burst timer, aiming and gun
        // tracking only run on the server.
        if (this.level().isClientSide) {
            return;
        }

        if (this.burstPauseTicks > 0) {
            this.burstPauseTicks--;
        }

        TaczIntegration.setNpcAiming(this, this.shouldAimGun());
        // Comparing the gun key every tick resets the counters after any main-hand change,
        // including ones that bypass tryReplaceEquipment.
        this.refreshTrackedGunState();
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // pullProgress is ignored; every ranged attack goes through the gun path.
        this.tryStartExternalCompatAttack(target);
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (potentialTarget == null) {
            return false;
        }
        // Blocked targets are rejected before the inherited checks run.
        if (this.isObstructed(potentialTarget)) {
            return false;
        }
        return super.isValidTarget(potentialTarget);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        if (target == null) {
            return false;
        }
        if (this.isObstructed(target)) {
            return false;
        }
        return super.canFireAtTarget(target);
    }

    @Override
    public boolean usesExternalCompatAttack() {
        return TaczIntegration.isModLoaded();
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        this.increaseHealthOnLevelUp();
    }

    @Override
    public void setEquipment(int level) {
        super.setEquipment(level);
        // Runs after the inherited equipment setup so a main hand it left empty is refilled.
        this.restoreVisibleTaczMainhandIfMissing();
    }

    @Override
    public boolean tryStartExternalCompatAttack(LivingEntity target) {
        // Each branch returns true, so callers treat the attack as started even when nothing
        // fired; a null target only sets a cooldown of 10.
        if (target == null) {
            this.setAttackCoolDown(10);
            return true;
        }

        // During a pause no shot is tried, and the cooldown is set to the remaining pause: 12
        // pause ticks give a cooldown of 12, and it is never less than 1.
        if (this.burstPauseTicks > 0) {
            this.setAttackCoolDown(Math.max(1, this.burstPauseTicks));
            return true;
        }

        TaczIntegration.AttackResult result = TaczIntegration.performNpcGunAttack(
                this,
                target,
                this.getCurrentGunSpreadMultiplier(),
                this.needsGunSetup
        );

        // An unhandled result leaves the cooldown and setup flag unchanged, so setup is requested
        // again on the next try.
        if (result.handled()) {
            this.needsGunSetup = false;
            this.setAttackCoolDown(Math.max(1, result.cooldownTicks()));

            if (result.shotFired()) {
                // Example: with the counter at 0, a burst of 4 is drawn and lowered to 3; three
                // more fired shots bring it to 0, so the burst is 4 shots, and then a pause such
                // as 20 ticks is drawn.
                if (this.burstShotsRemaining <= 0) {
                    this.burstShotsRemaining = this.sampleBurstShots();
                }

                this.burstShotsRemaining--;
                if (this.burstShotsRemaining <= 0) {
                    this.burstPauseTicks = this.sampleBurstPauseTicks();
                    // Math.max keeps the gun's own cooldown when it is longer than the pause.
                    this.setAttackCoolDown(Math.max(this.getAttackCoolDown(), this.burstPauseTicks));
                }
            }
        }

        return true;
    }

    @Override
    public boolean tryReplaceEquipment(Player player) {
        // Any failed check returns false without touching the equipment: the player must be
        // sneaking, the config must allow changes, the player must control this unit and the unit
        // must allow replacement.
        if (player == null
                || !player.isShiftKeyDown()
                || !ServerModConfig.INSTANCE.isAllowEquipmentChange()
                || !ServerRelationHelper.hasControlOver(player, this)
                || !this.allowEquipmentReplacement()) {
            return false;
        }

        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (playerItem.isEmpty()) {
            return super.tryReplaceEquipment(player);
        }
        // A gun goes into the main hand through managed replacement; on success the state is reset
        // so the new gun gets setup and starts a fresh burst.
        if (TaczIntegration.isGunItem(playerItem)) {
            boolean replaced = this.replaceManagedEquipmentInSlot(player, EquipmentSlot.MAINHAND, playerItem, false);
            if (replaced) {
                this.resetTaczAttackState();
            }
            return replaced;
        }
        return super.tryReplaceEquipment(player);
    }

    @Override
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        // Unlike tryReplaceEquipment, this hint does not check sneaking, the config switch or
        // control over the unit.
        if (player == null || !this.allowEquipmentReplacement()) {
            return EquipmentInteractionHintAction.NONE;
        }

        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (playerItem.isEmpty()) {
            return super.getEquipmentInteractionHintAction(player);
        }
        if (TaczIntegration.isGunItem(playerItem)) {
            return this.canUseManagedEquipmentForReplacement(playerItem)
                    ? EquipmentInteractionHintAction.REPLACE
                    : EquipmentInteractionHintAction.NONE;
        }
        return super.getEquipmentInteractionHintAction(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("TaczBurstPauseTicks", this.burstPauseTicks);
        compound.putInt("TaczBurstShotsRemaining", this.burstShotsRemaining);
        compound.putBoolean("TaczNeedsGunSetup", this.needsGunSetup);
        compound.putString("TaczTrackedGunKey", this.trackedGunKey);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.burstPauseTicks = compound.getInt("TaczBurstPauseTicks");
        this.burstShotsRemaining = compound.getInt("TaczBurstShotsRemaining");
        // A missing key counts as true, so saved data without it gets gun setup on the first
        // attack.
        this.needsGunSetup = !compound.contains("TaczNeedsGunSetup") || compound.getBoolean("TaczNeedsGunSetup");
        this.trackedGunKey = compound.getString("TaczTrackedGunKey");
        // When the loaded main hand is empty, the refill also resets the burst counters that were
        // just read.
        this.restoreVisibleTaczMainhandIfMissing();
    }

    /**
     * Subclasses override this to supply a gun when both the main hand and the intrinsic equipment
     * are empty; the empty default means no refill.
     */
    protected ItemStack createFallbackTaczMainhand() {
        return ItemStack.EMPTY;
    }

    /**
     * Order: keep a non-empty main hand; otherwise use the intrinsic main hand; if that is empty
     * too, store the fallback as intrinsic and read it back; whatever is found is equipped and the
     * attack state is reset.
     */
    private void restoreVisibleTaczMainhandIfMissing() {
        if (!this.getMainHandItem().isEmpty()) {
            return;
        }

        ItemStack intrinsicMainhand = this.getIntrinsicEquipment(EquipmentSlot.MAINHAND);
        if (intrinsicMainhand.isEmpty()) {
            ItemStack fallbackMainhand = this.createFallbackTaczMainhand();
            if (!fallbackMainhand.isEmpty()) {
                this.setIntrinsicEquipment(EquipmentSlot.MAINHAND, fallbackMainhand);
                intrinsicMainhand = this.getIntrinsicEquipment(EquipmentSlot.MAINHAND);
            }
        }

        if (!intrinsicMainhand.isEmpty()) {
            this.setItemSlot(EquipmentSlot.MAINHAND, intrinsicMainhand);
            this.resetTaczAttackState();
        }
    }

    /**
     * Burst bounds are inclusive, so with the defaults a burst is 2 to 6 shots; overrides must
     * keep max at least min, or nextInt gets a non-positive bound and throws.
     */
    protected int getMinBurstShots() {
        return 2;
    }

    protected int getMaxBurstShots() {
        return 6;
    }

    /**
     * Pause bounds are inclusive in ticks, 5 to 30 with the defaults, under the same rule that max
     * must be at least min.
     */
    protected int getMinBurstPauseTicks() {
        return 5;
    }

    protected int getMaxBurstPauseTicks() {
        return 30;
    }

    /**
     * Both values are passed with the main-hand item to resolveNpcSpreadMultiplier, which decides
     * which of them applies.
     */
    protected float getUnitSpreadMultiplier() {
        return 15F;
    }

    protected float getShotgunSpreadMultiplier() {
        return 1F;
    }

    /**
     * Clears everything, so the next attack does gun setup and starts a new burst with no pause.
     */
    protected void resetTaczAttackState() {
        this.needsGunSetup = true;
        this.trackedGunKey = "";
        this.burstPauseTicks = 0;
        this.burstShotsRemaining = 0;
    }

    /**
     * Aim only while holding a gun with a live target; tick sends this result to setNpcAiming on
     * every server tick.
     */
    protected boolean shouldAimGun() {
        if (!TaczIntegration.isGunItem(this.getMainHandItem())) {
            return false;
        }
        LivingEntity target = this.getHywTarget();
        return target != null && target.isAlive();
    }

    private int sampleBurstShots() {
        // Example with the defaults: nextInt(6 - 2 + 1) gives 0 to 4, and adding 2 gives 2 to 6.
        return this.getRandom().nextInt(this.getMaxBurstShots() - this.getMinBurstShots() + 1)
                + this.getMinBurstShots();
    }

    private int sampleBurstPauseTicks() {
        return this.getRandom().nextInt(this.getMaxBurstPauseTicks() - this.getMinBurstPauseTicks() + 1)
                + this.getMinBurstPauseTicks();
    }

    private float getCurrentGunSpreadMultiplier() {
        return TaczIntegration.resolveNpcSpreadMultiplier(
                this.getMainHandItem(),
                this.getUnitSpreadMultiplier(),
                this.getShotgunSpreadMultiplier()
        );
    }

    /**
     * Same reset as resetTaczAttackState, except that it stores the new key rather than clearing
     * it; after a full reset the next tick stores the current key here.
     */
    private void refreshTrackedGunState() {
        String currentGunKey = TaczIntegration.getGunTrackingKey(this.getMainHandItem());
        if (!currentGunKey.equals(this.trackedGunKey)) {
            this.needsGunSetup = true;
            this.burstPauseTicks = 0;
            this.burstShotsRemaining = 0;
            this.trackedGunKey = currentGunKey;
        }
    }
}
