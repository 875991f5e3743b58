/*
 * Defines a melee skeleton soldier that keeps its main-hand weapon in one of three places: the
 * visible main-hand slot, a synced back slot, or the intrinsic main-hand equipment held by the
 * base class. On the server, tick stows the weapon on the back after enough ticks without a target
 * and draws it again once a target appears. setWeaponOnBack moves the stack between places, and
 * syncMainhandWeaponVisibility then settles which copy is shown. Wear, repair, player swaps, death
 * drops and save loading all change these places and finish through evaluateWeaponRepairState or
 * syncMainhandWeaponVisibility, so a worn weapon is set aside and the hand and back stay
 * consistent.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.BackItemHolder;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class HywSkeletonEntity extends BaseCombatEntity implements BackItemHolder, LightUnit, CounterLight , Mountable {

    private static final float ATTACK_REACH = 2.5f;
    private static final float MOVEMENT_SPEED = 0.28f;
    /**
     * Counts consecutive server ticks without a target. It resets to zero as soon as a target
     * exists, and it is not saved, so a reloaded skeleton starts counting from zero again.
     */
    private int noTargetTicks = 0;
    /**
     * At the standard 20 ticks per second, 100 ticks is about five seconds without a target before
     * the weapon goes on the back.
     */
    private static final int WEAPON_CHANGE_THRESHOLD = 100; //骷髅武器状态改变的阈值
    /**
     * Synced entity data, so clients see the stowed state that shouldRenderBackItem reads.
     */
    private static final EntityDataAccessor<Boolean> WEAPON_ON_BACK = SynchedEntityData.defineId(HywSkeletonEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds the stowed weapon. It can also hold an external weapon set aside as repair-stowed
     * while the skeleton is not stowed; getBackItem hides that case.
     */
    private static final EntityDataAccessor<ItemStack> BACK_ITEM = SynchedEntityData.defineId(HywSkeletonEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Every save writes this as true. A compound without it reads as false, and
     * readAdditionalSaveData then treats the back data as the other format and converts it to
     * intrinsic equipment.
     */
    private static final String BACK_ITEM_STATE_NBT = "HywSkeletonBackItemState";

    public HywSkeletonEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Both back entries default to the drawn state with nothing stowed.
        builder.define(WEAPON_ON_BACK, false);
        builder.define(BACK_ITEM, ItemStack.EMPTY);
    }

    public static AttributeSupplier.Builder createHywSkeletonAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1)
                .add(Attributes.ARMOR, 0)
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public int getBaseAttackAnimationTime(){
        return 6;
    }
    @Override
    public int getAttackDamageTickDelay(){
        return 5;
    }
    @Override
    public int getEntityAttackCoolDownDuration(){
        Random random = new Random();
        // A fresh Random is created on each call. nextInt(5) yields 0 to 4, so the cooldown is 1
        // to 5 inclusive.
        return (1 + random.nextInt(5));
    }
    @Override
    public double getLightDamageModifier(){
        return 1.5;
    }
    @Override
    public double getHeavyDamageModifier(){
        return 0.8;
    }

    public boolean isWeaponOnBack() {
        return this.entityData.get(WEAPON_ON_BACK);
    }

    public void setWeaponOnBack(boolean weaponOnBack) {
        // Writes the new flag first, then moves stacks only when the value actually changed. A
        // repeated call with the same value only rewrites the flag.
        boolean wasWeaponOnBack = isWeaponOnBack();
        this.entityData.set(WEAPON_ON_BACK, weaponOnBack);
        if (wasWeaponOnBack != weaponOnBack) {
            ItemStack mainHandItem = this.getItemBySlot(EquipmentSlot.MAINHAND);
            // Stowing: a held weapon moves to the back, normalised by its marker, and the hand is
            // emptied. With an empty hand, a copy of the intrinsic weapon goes on the back
            // instead, if it is enabled and not repair-stowed.
            if (weaponOnBack) {
                if (!mainHandItem.isEmpty()) {
                    this.setStoredBackItem(loadManagedWeaponStack(mainHandItem));
                    super.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                } else if (isIntrinsicEquipmentEnabled()
                        && !this.getIntrinsicEquipment(EquipmentSlot.MAINHAND).isEmpty()
                        && !isRepairStowedEquipment(this.getIntrinsicEquipment(EquipmentSlot.MAINHAND))) {
                    this.setStoredBackItem(loadIntrinsicEquipment(this.getIntrinsicEquipment(EquipmentSlot.MAINHAND).copy()));
                }
            } else {
                // Drawing: when the back is empty, a copy of a usable intrinsic weapon is used as
                // the stack to draw.
                ItemStack backItem = this.getStoredBackItem();
                if (backItem.isEmpty() && isIntrinsicEquipmentEnabled()
                        && !this.getIntrinsicEquipment(EquipmentSlot.MAINHAND).isEmpty()
                        && !isRepairStowedEquipment(this.getIntrinsicEquipment(EquipmentSlot.MAINHAND))) {
                    backItem = loadIntrinsicEquipment(this.getIntrinsicEquipment(EquipmentSlot.MAINHAND).copy());
                }
                if (!backItem.isEmpty()) {
                    // A repair-stowed stack, or an intrinsic one while intrinsic equipment is
                    // disabled, is not drawn. The hand is emptied and the stack stays on the back.
                    if (!isRepairStowedEquipment(backItem)
                            && (isIntrinsicEquipmentEnabled() || !isIntrinsicEquipmentItem(backItem))) {
                        this.setItemSlot(EquipmentSlot.MAINHAND, backItem.copy());
                        this.setStoredBackItem(ItemStack.EMPTY);
                    } else {
                        super.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    }
                }
            }
            // Runs after either move so the hand and back agree with the new flag.
            syncMainhandWeaponVisibility();
        }
    }

    @Override
    public ItemStack getBackItem() {
        // Reads the raw stored stack, then hides repair-stowed stacks, and intrinsic ones when
        // intrinsic equipment is disabled. For those cases shouldRenderBackItem sees an empty
        // back.
        ItemStack backItem = getStoredBackItem();
        if (isRepairStowedEquipment(backItem)) {
            return ItemStack.EMPTY;
        }
        if (!isIntrinsicEquipmentEnabled() && isIntrinsicEquipmentItem(backItem)) {
            return ItemStack.EMPTY;
        }
        return backItem;
    }

    @Override
    public void setBackItem(ItemStack itemStack) {
        // Normalises the incoming stack through the loader that matches its intrinsic marker.
        this.setStoredBackItem(loadManagedWeaponStack(itemStack));
    }

    @Override
    public boolean shouldRenderBackItem() {
        return isWeaponOnBack() && !getBackItem().isEmpty();
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server changes weapon state, and clients follow through the synced entries.
        // Example: after 100 targetless ticks in a row, noTargetTicks reaches 100 on that tick and
        // the weapon is stowed. A single tick with a target resets the count and draws it.
        if (!this.level().isClientSide()) {
            if (this.getHywTarget() == null) {
                noTargetTicks++;
                if (noTargetTicks >= WEAPON_CHANGE_THRESHOLD && !isWeaponOnBack()) {
                    setWeaponOnBack(true);
                }
            } else {
                noTargetTicks = 0;
                if (isWeaponOnBack()) {
                    setWeaponOnBack(false);
                }
            }
        }
    }

    @Override
    protected void setDefaultEquipment() {
        // Gives an iron sword, helmet and chestplate. Legs and feet stay empty, which matches
        // tryReplaceEquipment refusing leg and foot armour.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        this.setItemSlot(EquipmentSlot.HEAD,new ItemStack(Items.IRON_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST,new ItemStack(Items.IRON_CHESTPLATE));
    }

    @Override
    public void setEquipment(int level) {
        super.setEquipment(level);
        // Re-syncs after the base equips a level, so a skeleton with its weapon on its back does
        // not show the new weapon in hand.
        syncMainhandWeaponVisibility();
    }

    @Override
    protected boolean usesCustomManagedMainhand() {
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("WeaponOnBack", isWeaponOnBack());
        // Saves the raw back stack, markers included. saveOptional also writes an empty stack, so
        // an empty back round-trips.
        compound.put("BackItem", getStoredBackItem().saveOptional(this.registryAccess()));
        compound.putBoolean(BACK_ITEM_STATE_NBT, true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);

        // When the key is missing, the back keeps its synced default of empty.
        if (compound.contains("BackItem")) {
            ItemStack backItem = ItemStack.parseOptional(this.registryAccess(), compound.getCompound("BackItem"));
            this.setStoredBackItem(loadManagedWeaponStack(backItem));
        }
        // Without the format flag, a stored back weapon is converted to intrinsic equipment. It
        // also fills the intrinsic main-hand slot if that slot is empty.
        if (!compound.getBoolean(BACK_ITEM_STATE_NBT) && !getStoredBackItem().isEmpty()) {
            ItemStack migratedBackItem = asIntrinsicEquipment(getStoredBackItem());
            setStoredBackItem(migratedBackItem);
            if (getIntrinsicEquipment(EquipmentSlot.MAINHAND).isEmpty()) {
                setIntrinsicEquipment(EquipmentSlot.MAINHAND, migratedBackItem);
            }
        }

        if (compound.contains("WeaponOnBack")) {
            // Sets the entry directly instead of calling setWeaponOnBack, so loading moves no
            // stacks between hand and back. If the back is empty and the intrinsic weapon is
            // usable, a copy is placed on the back.
            this.entityData.set(WEAPON_ON_BACK, compound.getBoolean("WeaponOnBack"));
            if (isWeaponOnBack() && getStoredBackItem().isEmpty() && isIntrinsicEquipmentEnabled()
                    && !getIntrinsicEquipment(EquipmentSlot.MAINHAND).isEmpty()
                    && !isRepairStowedEquipment(getIntrinsicEquipment(EquipmentSlot.MAINHAND))) {
                setStoredBackItem(loadIntrinsicEquipment(getIntrinsicEquipment(EquipmentSlot.MAINHAND).copy()));
            }
        }
        // Sets aside any weapon that loaded below the low-durability threshold, then re-syncs the
        // hand.
        evaluateWeaponRepairState();
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Lower numbers take precedence, so strolling outranks watching players, which outranks
        // idle looking around.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }
    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.SKELETON_HURT;
    }
    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SKELETON_DEATH;
    }
    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SKELETON_AMBIENT;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
       return super.hurt(source, amount);
    }

    @Override
    public boolean tryReplaceEquipment(Player player){
        // Sneaking, the server config switch, control over this entity and
        // allowEquipmentReplacement must all hold. Otherwise nothing changes and the method
        // returns false.
        if (player != null && player.isShiftKeyDown() && ServerModConfig.INSTANCE.isAllowEquipmentChange() && ServerRelationHelper.hasControlOver(player, this) && allowEquipmentReplacement()) {
            ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
            if (playerItem.getItem() instanceof ArmorItem) {
                ArmorItem armorItem = (ArmorItem) playerItem.getItem();
                EquipmentSlot slot = armorItem.getEquipmentSlot();
                // Leg and foot armour is refused outright, here and in the interaction hint.
                if (slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET) {
                    return false;
                }
            }
            // With an empty hand, an external back weapon is handed back first: it drops with its
            // intrinsic marker cleared. The back then refills from the intrinsic weapon when that
            // is enabled.
            if (playerItem.isEmpty()) {
                ItemStack backItem = getStoredBackItem();
                if (!backItem.isEmpty() && !isIntrinsicEquipmentItem(backItem)) {
                    spawnEquipmentDrop(clearIntrinsicMarker(backItem.copy()));
                    if (isIntrinsicEquipmentEnabled() && !getIntrinsicEquipment(EquipmentSlot.MAINHAND).isEmpty()) {
                        setStoredBackItem(loadIntrinsicEquipment(getIntrinsicEquipment(EquipmentSlot.MAINHAND).copy()));
                    } else {
                        setStoredBackItem(ItemStack.EMPTY);
                    }
                    syncMainhandWeaponVisibility();
                    return true;
                }
                // Otherwise the base swap runs. If it succeeded while the weapon is stowed and the
                // back is empty, a copy of the usable intrinsic weapon returns to the back.
                boolean replaced = super.tryReplaceEquipment(player);
                if (replaced && isWeaponOnBack() && getStoredBackItem().isEmpty() && isIntrinsicEquipmentEnabled()
                        && !getIntrinsicEquipment(EquipmentSlot.MAINHAND).isEmpty()
                        && !isRepairStowedEquipment(getIntrinsicEquipment(EquipmentSlot.MAINHAND))) {
                    setStoredBackItem(loadIntrinsicEquipment(getIntrinsicEquipment(EquipmentSlot.MAINHAND).copy()));
                }
                return replaced;
            }
            // Swords and axes replace the managed main-hand weapon, but only after
            // canUseManagedEquipmentForReplacement accepts them.
            if (playerItem.getItem() instanceof SwordItem || playerItem.getItem() instanceof AxeItem) {
                if (!canUseManagedEquipmentForReplacement(playerItem)) {
                    return false;
                }
                // When stowed, the new weapon takes the back slot as external equipment and the
                // player's hand is emptied. The previous weapon drops only if it was external; an
                // intrinsic one is not dropped here.
                if (isWeaponOnBack()) {
                    ItemStack currentWeapon = getStoredBackItem();
                    if (currentWeapon.isEmpty()) {
                        currentWeapon = getIntrinsicEquipment(EquipmentSlot.MAINHAND);
                    }
                    ItemStack droppedWeapon = ItemStack.EMPTY;
                    if (!currentWeapon.isEmpty() && !isIntrinsicEquipmentItem(currentWeapon)) {
                        droppedWeapon = clearIntrinsicMarker(currentWeapon.copy());
                    }
                    setStoredBackItem(asExternalEquipment(playerItem.copy()));
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    if (!droppedWeapon.isEmpty()) {
                        spawnEquipmentDrop(droppedWeapon);
                    }
                    evaluateWeaponRepairState();
                    return true;
                } else {
                    // When drawn with an external stack on the back, such as a worn weapon set
                    // aside, that stack drops and the new weapon goes straight to the hand.
                    ItemStack backItem = getStoredBackItem();
                    if (!backItem.isEmpty() && !isIntrinsicEquipmentItem(backItem)) {
                        spawnEquipmentDrop(clearIntrinsicMarker(backItem.copy()));
                        setStoredBackItem(ItemStack.EMPTY);
                        setItemSlot(EquipmentSlot.MAINHAND, asExternalEquipment(playerItem.copy()));
                        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                        evaluateWeaponRepairState();
                        return true;
                    }
                }
            }
            // Any other item, including a sword or axe while the back holds no external stack,
            // goes to the base replacement.
            return super.tryReplaceEquipment(player);
        }
        return false;
    }

    @Override
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        // Mirrors the branches of tryReplaceEquipment so the hint matches the swap that would
        // happen. It does not check sneaking, the config switch or control.
        if (player == null || !allowEquipmentReplacement()) {
            return EquipmentInteractionHintAction.NONE;
        }
        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (playerItem.isEmpty()) {
            if (hasExternalBackItemForHint()) {
                return EquipmentInteractionHintAction.DROP_EXTERNAL;
            }
            return super.getEquipmentInteractionHintAction(player);
        }
        if (playerItem.getItem() instanceof ArmorItem) {
            ArmorItem armorItem = (ArmorItem) playerItem.getItem();
            EquipmentSlot slot = armorItem.getEquipmentSlot();
            if (slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET) {
                return EquipmentInteractionHintAction.NONE;
            }
        }
        if (playerItem.getItem() instanceof SwordItem || playerItem.getItem() instanceof AxeItem) {
            if (!canUseManagedEquipmentForReplacement(playerItem)) {
                return EquipmentInteractionHintAction.NONE;
            }
            if (isWeaponOnBack()) {
                return EquipmentInteractionHintAction.REPLACE;
            }
            ItemStack backItem = getStoredBackItem();
            if (!backItem.isEmpty() && !isIntrinsicEquipmentItem(backItem)) {
                return EquipmentInteractionHintAction.REPLACE;
            }
        }
        return super.getEquipmentInteractionHintAction(player);
    }

    @Override
    protected void applyAttackEquipmentWear() {
        // Each attack costs the weapon one durability point. An intrinsic weapon in hand is worn
        // through its stored intrinsic copy, and an external one is worn in place. The result is
        // then checked against the threshold right away.
        ItemStack visibleWeapon = getItemBySlot(EquipmentSlot.MAINHAND);
        if (visibleWeapon.isEmpty()) {
            return;
        }
        if (isIntrinsicEquipmentItem(visibleWeapon)) {
            setIntrinsicEquipment(EquipmentSlot.MAINHAND, damageManagedEquipment(getIntrinsicEquipment(EquipmentSlot.MAINHAND), 1));
        } else {
            super.setItemSlot(EquipmentSlot.MAINHAND, damageManagedEquipment(visibleWeapon, 1));
        }
        evaluateWeaponRepairState();
    }

    @Override
    protected void recoverCustomManagedEquipmentDurability(long cycles) {
        // Repairs by cycles each place that holds a managed weapon: an external weapon in hand,
        // the intrinsic weapon, and an external back weapon.
        ItemStack visibleWeapon = getItemBySlot(EquipmentSlot.MAINHAND);
        if (!visibleWeapon.isEmpty() && !isIntrinsicEquipmentItem(visibleWeapon)) {
            super.setItemSlot(EquipmentSlot.MAINHAND, repairManagedEquipment(visibleWeapon, cycles));
        }
        setIntrinsicEquipment(EquipmentSlot.MAINHAND, repairManagedEquipment(getIntrinsicEquipment(EquipmentSlot.MAINHAND), cycles));
        if (!getStoredBackItem().isEmpty() && !isIntrinsicEquipmentItem(getStoredBackItem())) {
            setStoredBackItem(repairManagedEquipment(getStoredBackItem(), cycles));
        } else if (isWeaponOnBack() && !getIntrinsicEquipment(EquipmentSlot.MAINHAND).isEmpty()) {
            setStoredBackItem(loadIntrinsicEquipment(getIntrinsicEquipment(EquipmentSlot.MAINHAND).copy()));
        }
        // Re-evaluates wear and then syncs the hand to whatever the repair left.
        evaluateWeaponRepairState();
    }

    @Override
    protected void dropEquipment() {
        super.dropEquipment();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource damageSource, boolean hitByPlayer) {
        // Runs after the base loot. Only an external back weapon drops, with its intrinsic marker
        // cleared, and the back is then emptied.
        super.dropCustomDeathLoot(serverLevel, damageSource, hitByPlayer);
        ItemStack backItem = getStoredBackItem();
        if (!backItem.isEmpty() && !isIntrinsicEquipmentItem(backItem)) {
            spawnEquipmentDrop(clearIntrinsicMarker(backItem.copy()));
            setStoredBackItem(ItemStack.EMPTY);
        }
    }

    private ItemStack getStoredBackItem() {
        return this.entityData.get(BACK_ITEM);
    }

    /**
     * Same test as the empty-hand branch of tryReplaceEquipment; the interaction hint uses it.
     */
    private boolean hasExternalBackItemForHint() {
        ItemStack backItem = getStoredBackItem();
        return !backItem.isEmpty() && !isIntrinsicEquipmentItem(backItem);
    }

    private void setStoredBackItem(ItemStack itemStack) {
        // Null becomes EMPTY, so readers can call isEmpty on the result without a null check.
        this.entityData.set(BACK_ITEM, itemStack == null ? ItemStack.EMPTY : itemStack);
    }

    /**
     * Sets aside managed weapons below the low-durability threshold. A worn intrinsic weapon is
     * marked repair-stowed in its intrinsic slot and leaves the hand. A worn external weapon in
     * hand moves to the back, marked.
     */
    private void evaluateWeaponRepairState() {
        ItemStack visibleWeapon = getItemBySlot(EquipmentSlot.MAINHAND);
        if (!visibleWeapon.isEmpty()) {
            if (isIntrinsicEquipmentItem(visibleWeapon)) {
                ItemStack intrinsicWeapon = getIntrinsicEquipment(EquipmentSlot.MAINHAND);
                if (!intrinsicWeapon.isEmpty() && isBelowLowDurabilityThreshold(intrinsicWeapon)) {
                    setIntrinsicEquipment(EquipmentSlot.MAINHAND, markRepairStowed(loadIntrinsicEquipment(intrinsicWeapon)));
                    super.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                }
            } else if (isBelowLowDurabilityThreshold(visibleWeapon)) {
                setStoredBackItem(markRepairStowed(loadExternalEquipment(visibleWeapon)));
                super.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            }
        }
        // Checked again outside the hand branch, so a worn intrinsic weapon is marked even when it
        // is not in hand.
        ItemStack intrinsicWeapon = getIntrinsicEquipment(EquipmentSlot.MAINHAND);
        if (!intrinsicWeapon.isEmpty() && isBelowLowDurabilityThreshold(intrinsicWeapon)) {
            setIntrinsicEquipment(EquipmentSlot.MAINHAND, markRepairStowed(loadIntrinsicEquipment(intrinsicWeapon)));
            if (isIntrinsicEquipmentItem(getItemBySlot(EquipmentSlot.MAINHAND))) {
                super.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            }
        }
        ItemStack backItem = getStoredBackItem();
        // A worn external back weapon is marked where it is.
        if (!backItem.isEmpty() && !isIntrinsicEquipmentItem(backItem) && isBelowLowDurabilityThreshold(backItem)) {
            setStoredBackItem(markRepairStowed(loadExternalEquipment(backItem)));
        }
        // Re-syncs last; the sync skips every marked stack.
        syncMainhandWeaponVisibility();
    }

    private void syncMainhandWeaponVisibility() {
        // Priority when stowed: the hand is emptied and the back is filled from a usable intrinsic
        // weapon if it is empty. Every path ends with syncSpecialMainhandItemState.
        if (isWeaponOnBack()) {
            super.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            if (getStoredBackItem().isEmpty() && isIntrinsicEquipmentEnabled()
                    && !getIntrinsicEquipment(EquipmentSlot.MAINHAND).isEmpty()
                    && !isRepairStowedEquipment(getIntrinsicEquipment(EquipmentSlot.MAINHAND))) {
                setStoredBackItem(loadIntrinsicEquipment(getIntrinsicEquipment(EquipmentSlot.MAINHAND).copy()));
            }
            syncSpecialMainhandItemState();
            return;
        }
        // When drawn, the order is: a usable external weapon stays in hand; otherwise a usable
        // back stack moves to the hand; otherwise the usable intrinsic weapon; otherwise nothing.
        // Example: an external sword set aside for repair fails the back check, so a usable
        // intrinsic weapon is shown in hand.
        ItemStack visibleWeapon = getItemBySlot(EquipmentSlot.MAINHAND);
        if (!visibleWeapon.isEmpty() && !isIntrinsicEquipmentItem(visibleWeapon) && !isRepairStowedEquipment(visibleWeapon)) {
            syncSpecialMainhandItemState();
            return;
        }
        ItemStack backItem = getStoredBackItem();
        if (!backItem.isEmpty() && !isRepairStowedEquipment(backItem)
                && (isIntrinsicEquipmentEnabled() || !isIntrinsicEquipmentItem(backItem))) {
            super.setItemSlot(EquipmentSlot.MAINHAND, backItem.copy());
            setStoredBackItem(ItemStack.EMPTY);
            syncSpecialMainhandItemState();
            return;
        }
        ItemStack intrinsicWeapon = getIntrinsicEquipment(EquipmentSlot.MAINHAND);
        if (isIntrinsicEquipmentEnabled() && !intrinsicWeapon.isEmpty() && !isRepairStowedEquipment(intrinsicWeapon)) {
            super.setItemSlot(EquipmentSlot.MAINHAND, intrinsicWeapon);
        } else {
            super.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        syncSpecialMainhandItemState();
    }

    private ItemStack loadManagedWeaponStack(ItemStack stack) {
        // Chooses the intrinsic or external loader from the stack's own marker.
        return isIntrinsicEquipmentItem(stack) ? loadIntrinsicEquipment(stack) : loadExternalEquipment(stack);
    }

    @Override
    public Item getScrollType(){
        // Maps equipment levels 0 to 3 to their scroll items. Any other level yields null, so
        // callers must handle null.
        return switch(this.getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SKELETON.get();
            case 1 -> HywItemRegistry.SCROLL_SKELETON_1.get();
            case 2 -> HywItemRegistry.SCROLL_SKELETON_2.get();
            case 3 -> HywItemRegistry.SCROLL_SKELETON_3.get();
            default -> null;
        };
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Returning true reverses healing and harming effects on this entity, as for vanilla
        // undead mobs.
        return true;
    }
}
