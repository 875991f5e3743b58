// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.LivingEntity: only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableMultimap;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps health, absorption, effects, equipment, item use and swing state in plain fields. tick
 * counts the timers down, expires effects, moves the entity through aiStep and, at zero health,
 * removes it after 20 ticks through tickDeath. Damage runs through hurt, actuallyHurt and die, and
 * die reaches only empty loot hooks.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private int arrowCount;
    private final net.minecraft.world.entity.ai.Brain<? extends LivingEntity> brain = new net.minecraft.world.entity.ai.Brain<>();

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public boolean swinging;
    public int swingTime;
    @Nullable public InteractionHand swingingArm;
    public float attackAnim;
    public float oAttackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;
    protected int noActionTime;
    protected boolean dead;
    protected int lastHurtByPlayerTime;
    @Nullable protected Player lastHurtByPlayer;
    protected float lastHurt;
    private float speed;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private boolean discardFriction;

    protected LivingEntity(EntityType<? extends LivingEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = this.getMaxHealth();
        this.yHeadRot = this.getYRot();
        this.yBodyRot = this.getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.GRAVITY)
                .add(Attributes.JUMP_STRENGTH);
    }

    /**
     * Nothing is registered here. The game keeps health, arrow count and effect state in synched
     * data, while this stub holds them in plain fields.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        compound.putFloat("Health", this.getHealth());
        compound.putShort("HurtTime", (short) this.hurtTime);
        compound.putShort("DeathTime", (short) this.deathTime);
        compound.putFloat("AbsorptionAmount", this.absorptionAmount);
        net.minecraft.nbt.ListTag effects = new net.minecraft.nbt.ListTag();
        for (MobEffectInstance instance : this.activeEffects.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", instance.getDescriptionId());
            tag.putInt("duration", instance.getDuration());
            tag.putInt("amplifier", instance.getAmplifier());
            effects.add(tag);
        }
        if (!effects.isEmpty()) {
            compound.put("active_effects", effects);
        }
    }

    /**
     * Only absorption, health and the hurt and death timers come back from the tag; the game also
     * restores active effects and attributes.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        if (compound.contains("AbsorptionAmount", 99)) {
            this.absorptionAmount = compound.getFloat("AbsorptionAmount");
        }
        if (compound.contains("Health", 99)) {
            this.setHealth(compound.getFloat("Health"));
        }
        this.hurtTime = compound.getShort("HurtTime");
        this.deathTime = compound.getShort("DeathTime");
    }

    public net.minecraft.world.entity.ai.Brain<? extends LivingEntity> getBrain() { return this.brain; }

    // Attributes
    public AttributeMap getAttributes() { return this.attributes; }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return this.attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return this.attributes.getValue(attribute); }

    public double getAttributeBaseValue(Holder<Attribute> attribute) { return this.attributes.getBaseValue(attribute); }

    public int getArmorValue() { return (int) Math.floor(this.getAttributeValue(Attributes.ARMOR)); }

    public float getScale() { return (float) this.getAttributeValue(Attributes.SCALE); }

    public float getSpeed() { return this.speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    @Override
    public float maxUpStep() { return (float) this.getAttributeValue(Attributes.STEP_HEIGHT); }

    // Health
    public float getHealth() { return this.health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, this.getMaxHealth())); }

    public final float getMaxHealth() { return (float) this.getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        float current = this.getHealth();
        if (current > 0.0F) {
            this.setHealth(current + amount);
        }
    }

    public float getAbsorptionAmount() { return this.absorptionAmount; }

    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    public boolean isDeadOrDying() { return this.getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !this.isRemoved() && this.getHealth() > 0.0F; }

    public int getArrowCount() { return this.arrowCount; }

    public void setArrowCount(int count) { this.arrowCount = count; }

    public boolean isInvertedHealAndHarm() { return false; }

    public boolean isBaby() { return false; }

    public boolean isSleeping() { return false; }

    /** In a climbable block (a ladder, a vine, ...). */
    public boolean onClimbable() { return !this.isSpectator() && this.getInBlockState().is(net.minecraft.tags.BlockTags.CLIMBABLE); }

    /**
     * Fixed at false here, as are auto spin, blocking and sleeping. The game reads these from
     * entity flags, the item in use and the sleeping position.
     */
    public boolean isFallFlying() { return false; }

    public boolean isAutoSpinAttack() { return false; }

    public boolean isBlocking() { return false; }

    public boolean canBreatheUnderwater() { return false; }

    public boolean isSensitiveToWater() { return false; }

    public boolean isAffectedByPotions() { return true; }

    public boolean attackable() { return true; }

    public boolean canAttack(LivingEntity target) { return !(target instanceof Player player && player.getAbilities().invulnerable) && target.canBeSeenAsEnemy(); }

    public boolean canBeSeenAsEnemy() { return !this.isInvulnerable() && this.canBeSeenByAnyone(); }

    public boolean canBeSeenByAnyone() { return !this.isSpectator() && this.isAlive(); }

    /**
     * Only checks that both are in the same level; the game also traces a ray and fails when a
     * block is in the way.
     */
    public boolean hasLineOfSight(Entity entity) { return entity.level() == this.level(); }

    public boolean isPickable() { return !this.isRemoved(); }

    @Override
    public boolean isPushable() { return this.isAlive() && !this.isSpectator() && !this.onClimbable(); }

    // Damage
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Much less than the game's damage: no armor or effect reduction, no cooldown bypass, and
        // no shield, knockback or sound. Example: a hit of 6 and then a hit of 8 within the window
        // deal 6, then 2.
        if (this.isInvulnerableTo(source) || this.level().isClientSide() || this.isDeadOrDying()) {
            return false;
        }
        this.noActionTime = 0;
        if ((float) this.invulnerableTime > 10.0F) {
            if (amount <= this.lastHurt) {
                return false;
            }
            this.actuallyHurt(source, amount - this.lastHurt);
            this.lastHurt = amount;
        } else {
            this.lastHurt = amount;
            this.invulnerableTime = 20;
            this.actuallyHurt(source, amount);
            this.hurtDuration = 10;
            this.hurtTime = this.hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            this.setLastHurtByMob(living);
        }
        if (attacker instanceof Player player) {
            this.lastHurtByPlayerTime = 100;
            this.lastHurtByPlayer = player;
        }
        if (this.isDeadOrDying()) {
            this.die(source);
        }
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (!this.isInvulnerableTo(source)) {
            float absorbed = Math.min(amount, this.absorptionAmount);
            this.setAbsorptionAmount(this.absorptionAmount - absorbed);
            float remaining = amount - absorbed;
            if (remaining != 0.0F) {
                this.setHealth(this.getHealth() - remaining);
            }
        }
    }

    /**
     * Only marks the entity dead and drops loot; the game also credits the killer and sets the
     * dying pose.
     */
    public void die(DamageSource source) {
        if (!this.isRemoved() && !this.dead) {
            this.dead = true;
            if (this.level() instanceof ServerLevel serverLevel) {
                this.dropAllDeathLoot(serverLevel, source);
            }
        }
    }

    /**
     * The game also drops from the loot table and drops experience; here only the two hooks below
     * run, and both are empty.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        this.dropCustomDeathLoot(level, source, this.lastHurtByPlayerTime > 0);
        this.dropEquipment();
    }

    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable() {
        return this.getType().getDefaultLootTable();
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    /**
     * Removes the entity at once. The game's living entity instead hurts itself with a generic
     * kill for the largest float, so death and loot handling run.
     */
    public void kill() {
        this.remove(RemovalReason.KILLED);
    }

    /** The attacker whose hit this entity's shield stopped is pushed back. */
    protected void blockedByShield(LivingEntity defender) {
        defender.knockback(0.5D, defender.getX() - this.getX(), defender.getZ() - this.getZ());
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0D - this.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength > 0.0D) {
            this.hasImpulse = true;
            Vec3 movement = this.getDeltaMovement();
            double length = Math.sqrt(x * x + z * z);
            // A direction shorter than 1.0E-4 gives no push here; the game picks a small random
            // direction instead.
            if (length < 1.0E-4D) {
                return;
            }
            double nx = x / length * strength;
            double nz = z / length * strength;
            this.setDeltaMovement(movement.x / 2.0D - nx, this.onGround() ? Math.min(0.4D, movement.y / 2.0D + strength) : movement.y, movement.z / 2.0D - nz);
        }
    }

    @Nullable
    public LivingEntity getLastHurtByMob() { return this.lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return this.lastHurtByMobTimestamp; }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = this.tickCount;
    }

    public void setLastHurtByPlayer(@Nullable Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTime = this.tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtMob() { return this.lastHurtMob; }

    public int getLastHurtMobTimestamp() { return this.lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
        } else {
            this.lastHurtMob = null;
        }
        this.lastHurtMobTimestamp = this.tickCount;
    }

    @Nullable
    public LivingEntity getKillCredit() {
        if (this.lastHurtByPlayer != null) {
            return this.lastHurtByPlayer;
        }
        return this.lastHurtByMob;
    }

    public int getNoActionTime() { return this.noActionTime; }

    public void setNoActionTime(int ticks) { this.noActionTime = ticks; }

    /**
     * Null here, so playHurtSound plays nothing; the game gives the generic hurt and death sounds.
     */
    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    @Nullable
    protected SoundEvent getDeathSound() { return null; }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = this.getHurtSound(source);
        if (sound != null) {
            this.playSound(sound, this.getSoundVolume(), this.getVoicePitch());
        }
    }

    protected float getSoundVolume() { return 1.0F; }

    /**
     * Fixed here; the game's pitch is random around 1.0, or around 1.5 for a baby.
     */
    public float getVoicePitch() { return 1.0F; }

    // Effects
    public boolean addEffect(MobEffectInstance instance) { return this.addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (!this.canBeAffected(instance)) {
            return false;
        }
        MobEffectInstance current = this.activeEffects.get(instance.getEffect());
        if (current == null) {
            this.activeEffects.put(instance.getEffect(), instance);
            return true;
        }
        return current.update(instance);
    }

    public void forceAddEffect(MobEffectInstance instance, @Nullable Entity source) {
        this.activeEffects.put(instance.getEffect(), instance);
    }

    public boolean canBeAffected(MobEffectInstance instance) { return this.isAffectedByPotions(); }

    public boolean hasEffect(Holder<MobEffect> effect) { return this.getEffect(effect) != null; }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        MobEffectInstance instance = this.activeEffects.get(effect);
        if (instance == null) {
            for (Map.Entry<Holder<MobEffect>, MobEffectInstance> e : this.activeEffects.entrySet()) {
                if (e.getKey().value() == effect.value()) {
                    return e.getValue();
                }
            }
        }
        return instance;
    }

    @Nullable
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        MobEffectInstance removed = this.activeEffects.remove(effect);
        if (removed == null) {
            MobEffectInstance found = this.getEffect(effect);
            if (found != null) {
                this.activeEffects.remove(found.getEffect());
                return found;
            }
        }
        return removed;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return this.removeEffectNoUpdate(effect) != null; }

    public boolean removeAllEffects() {
        boolean any = !this.activeEffects.isEmpty();
        this.activeEffects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() { return this.activeEffects.values(); }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return this.activeEffects; }

    /**
     * Only counts down and drops ended effects; the game also applies each effect's per-tick
     * action.
     */
    protected void tickEffects() {
        this.activeEffects.values().removeIf(instance -> !instance.tick());
    }

    // Equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        ItemStack stack = this.equipment.get(slot);
        return stack != null ? stack : ItemStack.EMPTY;
    }

    /** Puts the stack in the slot: the attribute modifiers of the stack it replaces go, the new stack's for that slot apply. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Abstract in the game's living entity, where equipment modifiers are swapped during the
        // tick. This stub swaps them at once and never calls onEquipItem.
        ItemStack old = this.equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
        if (old != null) {
            old.forEachModifier(slot, (attribute, modifier) -> this.getAttributes().removeAttributeModifiers(ImmutableMultimap.of(attribute, modifier)));
        }
        this.getItemBySlot(slot).forEachModifier(slot, (attribute, modifier) -> this.getAttributes().addTransientAttributeModifiers(ImmutableMultimap.of(attribute, modifier)));
    }

    protected void onEquipItem(EquipmentSlot slot, ItemStack oldItem, ItemStack newItem) {
    }

    public ItemStack getMainHandItem() { return this.getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return this.getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? this.getMainHandItem() : this.getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        this.setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public boolean hasItemInSlot(EquipmentSlot slot) { return !this.getItemBySlot(slot).isEmpty(); }

    public boolean isHolding(Item item) { return this.isHolding(stack -> stack.is(item)); }

    public boolean isHolding(Predicate<ItemStack> predicate) {
        return predicate.test(this.getMainHandItem()) || predicate.test(this.getOffhandItem());
    }

    public Iterable<ItemStack> getHandSlots() { return List.of(this.getMainHandItem(), this.getOffhandItem()); }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(this.getItemBySlot(EquipmentSlot.FEET), this.getItemBySlot(EquipmentSlot.LEGS),
                this.getItemBySlot(EquipmentSlot.CHEST), this.getItemBySlot(EquipmentSlot.HEAD));
    }

    public Iterable<ItemStack> getAllSlots() {
        List<ItemStack> all = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            all.add(this.getItemBySlot(slot));
        }
        return all;
    }

    /**
     * Always the main hand; the game picks the slot from the item, such as armor going to its
     * armor slot.
     */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) { return EquipmentSlot.MAINHAND; }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean canTakeItem(ItemStack stack) { return false; }

    // Using items
    public boolean isUsingItem() { return !this.useItem.isEmpty() && this.usedHand != null; }

    public ItemStack getUseItem() { return this.useItem; }

    public int getUseItemRemainingTicks() { return this.useItemRemaining; }

    public int getTicksUsingItem() { return this.isUsingItem() ? this.useItem.getUseDuration(this) - this.useItemRemaining : 0; }

    public InteractionHand getUsedItemHand() { return this.usedHand == null ? InteractionHand.MAIN_HAND : this.usedHand; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = this.getItemInHand(hand);
        if (!stack.isEmpty() && !this.isUsingItem()) {
            this.useItem = stack;
            this.useItemRemaining = stack.getUseDuration(this);
            this.usedHand = hand;
        }
    }

    public void releaseUsingItem() {
        if (!this.useItem.isEmpty()) {
            this.useItem.releaseUsing(this.level(), this, this.getUseItemRemainingTicks());
        }
        this.stopUsingItem();
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
        this.usedHand = null;
    }

    // Swinging
    public void swing(InteractionHand hand) { this.swing(hand, false); }

    /**
     * updateSelf is ignored, and no swing is sent to watching clients, unlike the game on a
     * server.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        if (!this.swinging || this.swingTime >= this.getCurrentSwingDuration() / 2 || this.swingTime < 0) {
            this.swingTime = -1;
            this.swinging = true;
            this.swingingArm = hand;
        }
    }

    /**
     * Fixed at 6 ticks; the game shortens it with haste and lengthens it with mining fatigue.
     */
    protected int getCurrentSwingDuration() { return 6; }

    protected void updateSwingTime() {
        int duration = this.getCurrentSwingDuration();
        if (this.swinging) {
            this.swingTime++;
            if (this.swingTime >= duration) {
                this.swingTime = 0;
                this.swinging = false;
            }
        } else {
            this.swingTime = 0;
        }
        this.attackAnim = (float) this.swingTime / (float) duration;
    }

    public float getAttackAnim(float partialTick) {
        float delta = this.attackAnim - this.oAttackAnim;
        if (delta < 0.0F) {
            delta++;
        }
        return this.oAttackAnim + delta * partialTick;
    }

    // Rotation
    @Override
    public float getYHeadRot() { return this.yHeadRot; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    @Override
    public float getVisualRotationYInDegrees() { return this.yBodyRot; }

    protected float tickHeadTurn(float bodyRot, float headRot) {
        float delta = wrapDegrees(bodyRot - this.yBodyRot);
        this.yBodyRot += delta * 0.3F;
        float headDelta = wrapDegrees(this.getYRot() - this.yBodyRot);
        if (Math.abs(headDelta) > 50.0F) {
            this.yBodyRot += headDelta - (float) (Math.signum(headDelta) * 50.0F);
        }
        return headRot;
    }

    private static float wrapDegrees(float value) {
        float f = value % 360.0F;
        if (f >= 180.0F) {
            f -= 360.0F;
        }
        if (f < -180.0F) {
            f += 360.0F;
        }
        return f;
    }

    // Movement
    public void setJumping(boolean jumping) { this.jumping = jumping; }

    public boolean isJumping() { return this.jumping; }

    protected float getJumpPower() { return (float) this.getAttributeValue(Attributes.JUMP_STRENGTH); }

    public void jumpFromGround() {
        Vec3 movement = this.getDeltaMovement();
        this.setDeltaMovement(movement.x, Math.max(this.getJumpPower(), movement.y), movement.z);
        this.hasImpulse = true;
    }

    public void setDiscardFriction(boolean discardFriction) { this.discardFriction = discardFriction; }

    /**
     * Walks by the speed along the input (forward and sideways, turned by the facing), adds the
     * motion it was given for this tick, and falls by gravity; on a climbable block it falls no
     * faster than 0.15 a tick, and climbs at 0.2 when it walks into something or jumps.
     */
    public void travel(Vec3 input) {
        // Far simpler than the game: no friction, fluids or gliding, and horizontal motion is
        // zeroed after each move. Example: yaw 0, speed 0.1 and input (0, 0, 1) give sin 0 and cos
        // 1, so the entity moves 0.1 along z.
        double length = Math.sqrt(input.x * input.x + input.z * input.z);
        double side = length > 1.0E-7D ? input.x / length * this.speed : 0.0D;
        double forward = length > 1.0E-7D ? input.z / length * this.speed : 0.0D;
        double sin = Math.sin(this.getYRot() * (Math.PI / 180.0D));
        double cos = Math.cos(this.getYRot() * (Math.PI / 180.0D));
        Vec3 motion = this.getDeltaMovement();
        double fall = motion.y - this.getGravity();
        if (this.onClimbable()) {
            fall = Math.max(fall, -0.15D);
        }
        this.move(MoverType.SELF, new Vec3(motion.x + side * cos - forward * sin, fall, motion.z + forward * cos + side * sin));
        if ((this.horizontalCollision || this.jumping) && this.onClimbable()) {
            fall = 0.2D;
        }
        this.setDeltaMovement(0.0D, this.verticalCollision ? 0.0D : fall, 0.0D);
    }

    @Override
    protected double getDefaultGravity() { return this.getAttributeValue(Attributes.GRAVITY); }

    protected float getWaterSlowDown() { return 0.8F; }

    public void setZza(float zza) { this.zza = zza; }

    public void setXxa(float xxa) { this.xxa = xxa; }

    public void setYya(float yya) { this.yya = yya; }

    /** Moves by the inputs, then pushes the pushable entities its box overlaps; a passenger goes where its vehicle puts it. */
    public void aiStep() {
        if (!this.isPassenger()) {
            this.travel(new Vec3(this.xxa, this.yya, this.zza));
            if (this.isPushable()) {
                this.level().getEntities(this, this.getBoundingBox(), e -> e.isPushable() && !e.isPassenger()).forEach(e -> e.push(this));
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (this.health > this.getMaxHealth()) {
            this.setHealth(this.getMaxHealth());
        }
        this.yBodyRotO = this.yBodyRot;
        this.yHeadRotO = this.yHeadRot;
        this.oAttackAnim = this.attackAnim;
        if (this.hurtTime > 0) {
            this.hurtTime--;
        }
        if (this.invulnerableTime > 0) {
            this.invulnerableTime--;
        }
        if (this.isUsingItem() && --this.useItemRemaining <= 0) {
            this.stopUsingItem();
        }
        this.tickEffects();
        this.updateSwingTime();
        if (!this.isRemoved()) {
            this.aiStep();
        }
        if (this.isDeadOrDying()) {
            this.tickDeath();
        }
    }

    protected void tickDeath() {
        this.deathTime++;
        if (this.deathTime >= 20 && !this.level().isClientSide() && !this.isRemoved()) {
            this.remove(RemovalReason.KILLED);
        }
    }

}
