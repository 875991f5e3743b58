/*
 * A pathfinding combat mob that fights and heals by casting spells through the
 * IronsSpellbooksIntegration helper. On the server, each attack request enters
 * tryStartExternalCompatAttack. That method gathers spells from six equipment slots and a synced
 * spellbook accessory, removes unusable spells and those on cooldown, pairs each spell with a
 * target, picks one pair at random and starts a timed cast. tick() then counts the cast down
 * through activeSpellCast, activeSpellTarget and spellCastTicksRemaining, checks the cancel
 * conditions every tick, and finishes or cancels the cast. Cast state reaches clients as synched
 * entity data and as a visual sync packet with a rising sequence number. Once that packet arrives,
 * the client prefers it over the synced data. The spellbook exists as an intrinsic copy from level
 * data and as a visible copy that a player may replace with an external book, and both are saved
 * to NBT.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.ExternalCompatAttackMob;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.IronMageCastVisualSyncPacket;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywCompatRegistry;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class IronMageEntity extends BaseCombatEntity implements RangedAttackMob, LightUnit, RangedUnit, Mountable, ExternalCompatAttackMob {
    private static final Logger LOGGER = HywLogger.LOGGER;
    /**
     * Used two ways: as the extra-slot key read from level data, and as the slot name given to
     * spells that collectSpellPool gathers from the accessory book.
     */
    private static final String SPELLBOOK_SLOT = "spellbook";
    /**
     * The intrinsic and visible books are saved under separate keys. A player-given book and the
     * configured book can then both be restored after a reload.
     */
    private static final String INTRINSIC_SPELLBOOK_NBT = "HywIntrinsicSpellbookAccessory";
    private static final String VISIBLE_SPELLBOOK_NBT = "HywVisibleSpellbookAccessory";
    /**
     * Keys for the cast in progress. addAdditionalSaveData writes them and readSavedSpellEntry
     * rebuilds the entry from them.
     */
    private static final String ACTIVE_SPELL_ID_NBT = "IronActiveSpellId";
    private static final String ACTIVE_SPELL_LEVEL_NBT = "IronActiveSpellLevel";
    private static final String ACTIVE_SPELL_SLOT_NBT = "IronActiveSpellSlot";
    private static final String ACTIVE_SPELL_SOURCE_NBT = "IronActiveSpellSource";
    /**
     * The book clients render. It holds either a copy of the intrinsic book or an external book a
     * player handed over, and the intrinsic marker on the stack tells them apart.
     */
    private static final EntityDataAccessor<ItemStack> SPELLBOOK_ACCESSORY =
            SynchedEntityData.defineId(IronMageEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * SPELL_CASTING and the three ACTIVE_SPELL_* values mirror activeSpellCast.
     * syncCastingSpellState writes them, and they reset to false, "" and 0 when no cast runs.
     */
    private static final EntityDataAccessor<Boolean> SPELL_CASTING =
            SynchedEntityData.defineId(IronMageEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> ACTIVE_SPELL_ID =
            SynchedEntityData.defineId(IronMageEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> ACTIVE_SPELL_LEVEL =
            SynchedEntityData.defineId(IronMageEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> ACTIVE_SPELL_SLOT =
            SynchedEntityData.defineId(IronMageEntity.class, EntityDataSerializers.STRING);
    /**
     * This value and the LAST_CAST_* values are read only through their getters here. They keep
     * the 0 and "" defaults from defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> CAST_START_SEQUENCE =
            SynchedEntityData.defineId(IronMageEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> LAST_CAST_SPELL_ID =
            SynchedEntityData.defineId(IronMageEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> LAST_CAST_SPELL_LEVEL =
            SynchedEntityData.defineId(IronMageEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> LAST_CAST_SPELL_SLOT =
            SynchedEntityData.defineId(IronMageEntity.class, EntityDataSerializers.STRING);
    private static final int DEBUG_LOG_INTERVAL_TICKS = 10;
    /**
     * The idle support scan runs once every 20 ticks, offset by the entity id so mobs spread the
     * work. For example, the mob with id 45 scans on ticks where tickCount % 20 == 5.
     */
    private static final int IDLE_SUPPORT_SCAN_INTERVAL_TICKS = 20;
    /**
     * The default for the reach attribute. The cast cancel check compares squared distances
     * against it, so 32 becomes 1024.
     */
    private static final float ATTACK_REACH = 32.0F;
    private static final float MOVEMENT_SPEED = 0.3f;
    /**
     * The order matters. collectSpellPool walks these slots first and the accessory book last, and
     * on equal spell levels the first entry seen wins, so the main hand beats later slots.
     */
    private static final EquipmentSlot[] SPELL_POOL_EQUIPMENT_SLOTS = {
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };
    /**
     * A cast is running only while this is above 0 and activeSpellCast is non-null. It is saved as
     * IronSpellCastTicks.
     */
    private int spellCastTicksRemaining;
    @Nullable
    private IronsSpellbooksIntegration.SpellPoolEntry activeSpellCast;
    @Nullable
    private LivingEntity activeSpellTarget;
    /**
     * The configured book, always stored with the intrinsic marker. It is shown whenever no
     * external book is equipped.
     */
    private ItemStack intrinsicSpellbookAccessory = ItemStack.EMPTY;
    /**
     * A server-side counter that goes up by one at each cast start and is sent in every visual
     * sync packet.
     */
    private int castVisualSequence;
    /**
     * Set by the first visual packet on the client. From then on the visual getters return the
     * client* fields below instead of the synced data.
     */
    private boolean clientVisualStateInitialized;
    private boolean clientVisualCasting;
    private String clientVisualSpellId = "";
    private int clientVisualSpellLevel;
    private String clientVisualSpellSlot = "";
    private int clientVisualCastSequence;

    public IronMageEntity(EntityType<? extends PathfinderMob> pEntityType, Level world) {
        super(pEntityType, world);
    }

    /**
     * Defaults for this mob. FOLLOW_RANGE of 32 also sets how far findBestSupportTarget searches
     * for allies.
     */
    public static AttributeSupplier.Builder createIronMageAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Each value must be defined here before it is read or set. An EMPTY stack, "" and 0 mean
        // "no book" and "no spell".
        super.defineSynchedData(builder);
        builder.define(SPELLBOOK_ACCESSORY, ItemStack.EMPTY);
        builder.define(SPELL_CASTING, false);
        builder.define(ACTIVE_SPELL_ID, "");
        builder.define(ACTIVE_SPELL_LEVEL, 0);
        builder.define(ACTIVE_SPELL_SLOT, "");
        builder.define(CAST_START_SEQUENCE, 0);
        builder.define(LAST_CAST_SPELL_ID, "");
        builder.define(LAST_CAST_SPELL_LEVEL, 0);
        builder.define(LAST_CAST_SPELL_SLOT, "");
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> dataAccessor) {
        super.onSyncedDataUpdated(dataAccessor);
    }

    @Override
    public int getSkinCounts() {
        return EntitySkinCatalog.getIndexedSkinCount(this);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // Time until spell is released for animation sync.
        return 10;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 10;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 20;
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        this.setConfiguredSpellbookAccessory(ItemStack.EMPTY);
    }

    @Override
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        super.setEquipmentFromLevelData(levelData);

        // Picks one option at random from the "spellbook" extra slot. The resulting stack becomes
        // the intrinsic book and is shown unless an external book is equipped.
        EquipmentOption spellbookOption = selectRandomItem(levelData.getExtraSlotOptions(SPELLBOOK_SLOT));
        this.setConfiguredSpellbookAccessory(createItemStack(spellbookOption));
    }

    @Override
    public void tick() {
        // The server ticks the spell cooldowns before the cast logic, so a cooldown that expires
        // this tick is already free. The client instead copies the visual rotation into the live
        // rotation fields.
        super.tick();
        if (!this.level().isClientSide) {
            IronsSpellbooksIntegration.tickMobCooldowns(this);
        } else {
            syncClientVisualLookRotationForIronSpellEffects();
        }
        debugPeriodicState();
        // Runs after the cooldown update but before the cast step. It does nothing while a cast is
        // active.
        updateIdleSupportTarget();

        // Only the server advances casts. Clients follow along through synced data and packets.
        if (!this.level().isClientSide && this.activeSpellCast != null && this.spellCastTicksRemaining > 0) {
            // The cancel check comes before the countdown, so a cast whose target died, became
            // invalid or left reach stops instead of finishing.
            String cancelReason = getCurrentCastCancelReason();
            if (cancelReason != null) {
                cancelCurrentCast(cancelReason);
                return;
            }

            // The target is resolved again here. This gives the fallback target when the original
            // one is gone.
            LivingEntity target = getActiveSpellTarget();
            if (target == null) {
                cancelCurrentCast("target_missing_after_cancel_check");
                return;
            }
            // Navigation stops and the mob turns to face the target every tick, so it stands still
            // and faces its target while channeling.
            this.getNavigation().stop();
            this.getLookControl().setLookAt(target.getX(), IronsSpellbooksIntegration.getSpellAimTargetY(target), target.getZ(), 30.0F, 30.0F);
            IronsSpellbooksIntegration.faceMobSpellTarget(this, target);
            // Keep the cast effect alive until its custom timer finishes.
            IronsSpellbooksIntegration.tickMobSpellCast(this.activeSpellCast, this);
            // For example, a cast time of 3 counts 3→2→1→0. On the tick that reaches 0,
            // finishMobSpellCast runs with the current target.
            this.spellCastTicksRemaining--;
            if (this.spellCastTicksRemaining <= 0) {
                var success = IronsSpellbooksIntegration.finishMobSpellCast(this.activeSpellCast, this, target);
                HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} finish_cast spell={} target={} success={} cooldowns={}",
                        debugEntityTag(),
                        formatSpellEntry(this.activeSpellCast),
                        formatLivingEntity(target),
                        success,
                        IronsSpellbooksIntegration.describeMobCooldowns(this));
                // The finished spell is passed on so the visual packet names what ended. All cast
                // fields are cleared before the cooldown is set.
                clearCurrentCastState(this.activeSpellCast);
                // A successful cast waits the normal cooldown. A failed finish retries after only
                // 10 ticks.
                setAttackCoolDown(success ? getAttackCoolDownDuration() : 10);
            }
        }
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // pullProgress is ignored. Every ranged attack goes through the spell-cast path.
        this.tryStartExternalCompatAttack(target);
    }

    @Override
    public boolean usesExternalCompatAttack() {
        // The external attack path is reported only while the spell mod is loaded.
        return IronsSpellbooksIntegration.isModLoaded();
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        this.increaseHealthOnLevelUp();
    }

    @Override
    public boolean tryStartExternalCompatAttack(LivingEntity target) {
        // With no target, the mob waits 10 ticks before trying again.
        if (target == null) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} skip_attack reason=no_target", debugEntityTag());
            setAttackCoolDown(10);
            return true;
        }
        // While a cast runs, the cooldown is set to the ticks left, at least 1. For example, 7
        // ticks left gives a cooldown of 7, so no new attempt starts mid-cast.
        if (this.activeSpellCast != null && this.spellCastTicksRemaining > 0) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} skip_attack reason=already_casting spell={} remaining={}",
                    debugEntityTag(),
                    formatSpellEntry(this.activeSpellCast),
                    this.spellCastTicksRemaining);
            setAttackCoolDown(Math.max(1, this.spellCastTicksRemaining));
            return true;
        }

        // The raw pool is kept for the diagnostic reason and log line. Only the filtered pool is
        // used to choose a spell.
        var rawSpellPool = this.collectSpellPool();
        var spellPool = this.filterAvailableSpellPool(rawSpellPool);
        if (spellPool.isEmpty()) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} skip_attack reason={} target={} raw_pool={} available_pool={} cooldowns={} accessory={} mainhand={}",
                    debugEntityTag(),
                    getUnavailableSpellPoolReason(rawSpellPool),
                    formatLivingEntity(target),
                    formatSpellPool(rawSpellPool),
                    formatSpellPool(spellPool),
                    IronsSpellbooksIntegration.describeMobCooldowns(this),
                    formatItemStack(getSpellbookAccessoryStack()),
                    formatItemStack(getMainHandItem()));
            setAttackCoolDown(10);
            return true;
        }

        // Each ready spell gets its own target. Offensive spells need the requested target to be
        // hostile, while support spells may resolve to the mob itself or an ally.
        var spellCastCandidates = this.buildSpellCastCandidates(spellPool, target);
        if (spellCastCandidates.isEmpty()) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} skip_attack reason=no_valid_spell_targets target={} available_pool={}",
                    debugEntityTag(),
                    formatLivingEntity(target),
                    formatSpellPool(spellPool));
            setAttackCoolDown(10);
            return true;
        }
        // Chosen uniformly at random among valid pairs. Spell level plays no part.
        var selectedCandidate = spellCastCandidates.get(this.getRandom().nextInt(spellCastCandidates.size()));
        var selectedSpell = selectedCandidate.spellEntry();
        LivingEntity castTarget = selectedCandidate.target();
        this.getNavigation().stop();
        // Aims at the height the integration gives for spell aiming rather than at the target's
        // feet.
        this.getLookControl().setLookAt(castTarget.getX(), IronsSpellbooksIntegration.getSpellAimTargetY(castTarget), castTarget.getZ(), 30.0F, 30.0F);
        // Clamped to at least 1 tick so tick() runs the cast step at least once. A reported cast
        // time of 0 becomes 1.
        int castTime = Math.max(
                1,
                IronsSpellbooksIntegration.getEffectiveCastTimeTicks(selectedSpell.spellId(), selectedSpell.spellLevel(), this)
        );

        HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} attempt_cast spell={} target={} cast_time={} raw_pool={} available_pool={} cooldowns={}",
                debugEntityTag(),
                formatSpellEntry(selectedSpell),
                formatLivingEntity(castTarget),
                castTime,
                formatSpellPool(rawSpellPool),
                formatSpellPool(spellPool),
                IronsSpellbooksIntegration.describeMobCooldowns(this));
        // The local cast state is set only when the integration accepts the start. On failure only
        // a 10-tick cooldown changes.
        if (IronsSpellbooksIntegration.startMobSpellCast(selectedSpell, this, castTarget, castTime)) {
            this.activeSpellCast = selectedSpell;
            this.activeSpellTarget = castTarget;
            this.spellCastTicksRemaining = castTime;
            // The visual sync goes first and increments castVisualSequence. The synced flags then
            // follow.
            syncCastVisualState(selectedSpell, true);
            syncCastingSpellState(selectedSpell, true);
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} start_cast spell={} target={} remaining={} cooldowns={}",
                    debugEntityTag(),
                    formatSpellEntry(selectedSpell),
                    formatLivingEntity(castTarget),
                    this.spellCastTicksRemaining,
                    IronsSpellbooksIntegration.describeMobCooldowns(this));
            // The cooldown equals the cast time, so the AI does not ask for another attack before
            // this cast ends.
            setAttackCoolDown(castTime);
            return true;
        }
        HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} cast_start_failed spell={} target={} cast_time={}",
                debugEntityTag(),
                formatSpellEntry(selectedSpell),
                formatLivingEntity(castTarget),
                castTime);
        setAttackCoolDown(10);
        return true;
    }

    @Override
    public boolean tryReplaceEquipment(Player player) {
        // The spellbook handling applies only to a sneaking player who controls this mob while
        // equipment changes are allowed. Everyone else gets the base behavior.
        if (!this.canHandleSpellbookInteraction(player)) {
            return super.tryReplaceEquipment(player);
        }

        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);

        // An empty main hand takes back an external book if one is shown. Otherwise the base class
        // decides, for example for armor or held items.
        if (playerItem.isEmpty()) {
            if (this.hasExternalSpellbookAccessory()) {
                this.dropEquippedSpellbookAccessory();
                return true;
            }
            return super.tryReplaceEquipment(player);
        }
        if (playerItem.getItem() instanceof ArmorItem) {
            return super.tryReplaceEquipment(player);
        }
        // Main-hand magic items go into the managed MAINHAND slot. This check runs before the
        // spellbook check, so an item matching both is treated as a main-hand item here.
        if (this.isMainhandSpellEquipment(playerItem)) {
            return this.canUseManagedEquipmentForReplacement(playerItem)
                    && this.replaceManagedEquipmentInSlot(player, EquipmentSlot.MAINHAND, playerItem, false);
        }
        if (!IronsSpellbooksIntegration.isSpellbookItem(playerItem)) {
            return super.tryReplaceEquipment(player);
        }
        // A spellbook the managed rules reject blocks the interaction completely instead of
        // falling back to the base handler.
        if (!this.canUseManagedEquipmentForReplacement(playerItem)) {
            return false;
        }

        ItemStack visibleSpellbook = this.getSpellbookAccessoryStack();
        ItemStack droppedItem = ItemStack.EMPTY;
        // Only a previous external book is dropped. An intrinsic book stays in
        // intrinsicSpellbookAccessory and is shown again when the external one is removed.
        if (!visibleSpellbook.isEmpty() && !this.isIntrinsicEquipmentItem(visibleSpellbook)) {
            droppedItem = this.clearIntrinsicMarker(visibleSpellbook.copy());
        }

        // The whole held stack moves onto the mob as a copy marked external, and the player's hand
        // is emptied.
        this.setVisibleSpellbookAccessory(this.asExternalEquipment(playerItem.copy()));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (!droppedItem.isEmpty()) {
            this.spawnEquipmentDrop(droppedItem);
        }
        return true;
    }

    @Override
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        // Shows the hint the matching interaction would give. It returns NONE when there is no
        // player or replacement is disabled.
        if (player == null || !this.allowEquipmentReplacement()) {
            return EquipmentInteractionHintAction.NONE;
        }

        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (playerItem.isEmpty()) {
            if (this.hasExternalSpellbookAccessory()) {
                return EquipmentInteractionHintAction.DROP_EXTERNAL;
            }
            return super.getEquipmentInteractionHintAction(player);
        }
        if (playerItem.getItem() instanceof ArmorItem) {
            return super.getEquipmentInteractionHintAction(player);
        }
        // For a spellbook, GIVE means no book is shown now and REPLACE means one would be swapped
        // out. A stack the managed rules reject gives NONE.
        if (IronsSpellbooksIntegration.isSpellbookItem(playerItem)) {
            return this.canUseManagedEquipmentForReplacement(playerItem)
                    ? (this.getSpellbookAccessoryStack().isEmpty()
                            ? EquipmentInteractionHintAction.GIVE
                            : EquipmentInteractionHintAction.REPLACE)
                    : EquipmentInteractionHintAction.NONE;
        }
        // For main-hand magic, REPLACE is shown when anything already fills the managed main hand,
        // even a suspended or intrinsic item.
        if (this.isMainhandSpellEquipment(playerItem)) {
            return this.canUseManagedEquipmentForReplacement(playerItem)
                    ? (this.hasMainhandReplacementReference()
                            ? EquipmentInteractionHintAction.REPLACE
                            : EquipmentInteractionHintAction.GIVE)
                    : EquipmentInteractionHintAction.NONE;
        }
        return super.getEquipmentInteractionHintAction(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The tick count is always written. The active spell is written only when non-null, and
        // the target is never saved.
        compound.putInt("IronSpellCastTicks", this.spellCastTicksRemaining);
        // Empty books are skipped. On load, a missing key reads back as EMPTY.
        if (!this.intrinsicSpellbookAccessory.isEmpty()) {
            compound.put(INTRINSIC_SPELLBOOK_NBT, this.intrinsicSpellbookAccessory.saveOptional(this.registryAccess()));
        }
        ItemStack visibleSpellbook = this.getSpellbookAccessoryStack();
        if (!visibleSpellbook.isEmpty()) {
            compound.put(VISIBLE_SPELLBOOK_NBT, visibleSpellbook.saveOptional(this.registryAccess()));
        }
        if (this.activeSpellCast != null) {
            compound.putString(ACTIVE_SPELL_ID_NBT, this.activeSpellCast.spellId());
            compound.putInt(ACTIVE_SPELL_LEVEL_NBT, this.activeSpellCast.spellLevel());
            compound.putString(ACTIVE_SPELL_SLOT_NBT, this.activeSpellCast.equipmentSlot());
            // The source type is stored by enum name. readSavedSpellEntry falls back to SPELLBOOK
            // if the name no longer matches.
            compound.putString(ACTIVE_SPELL_SOURCE_NBT, this.activeSpellCast.sourceType().name());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.spellCastTicksRemaining = compound.getInt("IronSpellCastTicks");
        // The intrinsic book is passed through loadIntrinsicEquipment so it keeps its intrinsic
        // treatment after a reload.
        this.intrinsicSpellbookAccessory = compound.contains(INTRINSIC_SPELLBOOK_NBT)
                ? loadIntrinsicEquipment(ItemStack.parseOptional(this.registryAccess(), compound.getCompound(INTRINSIC_SPELLBOOK_NBT)))
                : ItemStack.EMPTY;

        ItemStack visibleSpellbook = compound.contains(VISIBLE_SPELLBOOK_NBT)
                ? ItemStack.parseOptional(this.registryAccess(), compound.getCompound(VISIBLE_SPELLBOOK_NBT))
                : ItemStack.EMPTY;
        // The saved visible book is restored as intrinsic or external according to its own marker.
        // With none saved, the intrinsic book is shown instead.
        if (!visibleSpellbook.isEmpty()) {
            this.setVisibleSpellbookAccessory(
                    this.isIntrinsicEquipmentItem(visibleSpellbook)
                            ? loadIntrinsicEquipment(visibleSpellbook)
                            : loadExternalEquipment(visibleSpellbook)
            );
        } else {
            this.syncSpellbookAccessoryVisibility();
        }

        if (compound.contains(ACTIVE_SPELL_ID_NBT)) {
            this.activeSpellCast = readSavedSpellEntry(compound);
        } else {
            this.activeSpellCast = null;
        }
        // The target is not persisted. A resumed cast finds its target through the getHywTarget
        // fallback.
        this.activeSpellTarget = null;

        // A saved cast without remaining ticks is not resumed.
        if (this.spellCastTicksRemaining <= 0) {
            this.activeSpellCast = null;
        }
        // Restores only the synced casting flags. No visual packet is sent here, so the client
        // visual state updates at the next cast start or end.
        syncCastingSpellState(this.activeSpellCast, this.activeSpellCast != null && this.spellCastTicksRemaining > 0);
    }

    @Override
    public Item getScrollType() {
        return HywCompatRegistry.getIronMageScroll();
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Adds idle wandering at a 0.6 speed factor, looking at players within 4 blocks, and
        // random looking around.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.6));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        // Checked first so a forced target is kept even when the base rules would reject it.
        if (this.isCurrentForcedAttackTarget(potentialTarget)) {
            return true;
        }
        if (super.isValidTarget(potentialTarget)) {
            return true;
        }
        return this.isValidSupportTargetForAnyReadySpell(potentialTarget);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource damageSource, boolean hitByPlayer) {
        // Only an external book is dropped as-is, with its intrinsic marker cleared, and the
        // visible slot is emptied. The intrinsic book goes through dropHywIntrinsicEquipment with
        // looting fixed at 0.
        super.dropCustomDeathLoot(serverLevel, damageSource, hitByPlayer);
        int looting = 0;
        if (this.hasExternalSpellbookAccessory()) {
            this.spawnEquipmentDrop(this.clearIntrinsicMarker(this.getSpellbookAccessoryStack().copy()));
            this.setVisibleSpellbookAccessory(ItemStack.EMPTY);
        }

        this.dropHywIntrinsicEquipment(this.intrinsicSpellbookAccessory, looting, hitByPlayer);
    }

    @Override
    protected void dropEquipment() {
        super.dropEquipment();
    }

    public ItemStack getSpellbookAccessoryStack() {
        return this.entityData.get(SPELLBOOK_ACCESSORY);
    }

    /**
     * These getters read the raw synced values, which are available on both sides.
     */
    public boolean isIronSpellCasting() {
        return this.entityData.get(SPELL_CASTING);
    }

    public String getActiveIronSpellId() {
        return this.entityData.get(ACTIVE_SPELL_ID);
    }

    public int getActiveIronSpellLevel() {
        return this.entityData.get(ACTIVE_SPELL_LEVEL);
    }

    public String getActiveIronSpellSlot() {
        return this.entityData.get(ACTIVE_SPELL_SLOT);
    }

    public int getIronSpellCastStartSequence() {
        return this.entityData.get(CAST_START_SEQUENCE);
    }

    public String getLastIronCastSpellId() {
        return this.entityData.get(LAST_CAST_SPELL_ID);
    }

    public int getLastIronCastSpellLevel() {
        return this.entityData.get(LAST_CAST_SPELL_LEVEL);
    }

    public String getLastIronCastSpellSlot() {
        return this.entityData.get(LAST_CAST_SPELL_SLOT);
    }

    /**
     * The visual getters use the client packet state once it has been received. Before that, and
     * always on the server, they return the synced data.
     */
    public boolean isIronSpellVisualCasting() {
        if (this.level().isClientSide && this.clientVisualStateInitialized) {
            return this.clientVisualCasting;
        }
        return this.isIronSpellCasting();
    }

    public String getIronSpellVisualSpellId() {
        if (this.level().isClientSide && this.clientVisualStateInitialized) {
            return this.clientVisualSpellId;
        }
        return this.getActiveIronSpellId();
    }

    public int getIronSpellVisualSpellLevel() {
        if (this.level().isClientSide && this.clientVisualStateInitialized) {
            return this.clientVisualSpellLevel;
        }
        return this.getActiveIronSpellLevel();
    }

    public String getIronSpellVisualSpellSlot() {
        if (this.level().isClientSide && this.clientVisualStateInitialized) {
            return this.clientVisualSpellSlot;
        }
        return this.getActiveIronSpellSlot();
    }

    /**
     * Returns 0 until the client gets its first packet. On the server it is always 0.
     */
    public int getIronSpellVisualSequence() {
        if (this.level().isClientSide && this.clientVisualStateInitialized) {
            return this.clientVisualCastSequence;
        }
        return 0;
    }

    public void applyClientIronSpellVisualSync(boolean casting, String spellId, int spellLevel, String spellSlot, int castSequence) {
        // Ignored on the server. Null strings become "" and negative numbers become 0, so the
        // renderer never sees null or negative values.
        if (!this.level().isClientSide) {
            return;
        }
        // Setting this flag first makes all visual getters switch to the packet values from now
        // on.
        this.clientVisualStateInitialized = true;
        this.clientVisualCasting = casting;
        this.clientVisualSpellId = spellId == null ? "" : spellId;
        this.clientVisualSpellLevel = Math.max(spellLevel, 0);
        this.clientVisualSpellSlot = spellSlot == null ? "" : spellSlot;
        this.clientVisualCastSequence = Math.max(castSequence, 0);
        HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_visual_sync_packet casting={} spell={} spell_level={} spell_slot={} visual_seq={} accessory={}",
                debugEntityTag(),
                this.clientVisualCasting,
                this.clientVisualSpellId,
                this.clientVisualSpellLevel,
                this.clientVisualSpellSlot,
                this.clientVisualCastSequence,
                formatItemStack(this.getSpellbookAccessoryStack()));
    }

    private boolean canHandleSpellbookInteraction(Player player) {
        return player != null
                && player.isShiftKeyDown()
                && ServerModConfig.INSTANCE.isAllowEquipmentChange()
                && ServerRelationHelper.hasControlOver(player, this)
                && this.allowEquipmentReplacement();
    }

    private boolean isMainhandSpellEquipment(ItemStack stack) {
        // Armor is excluded before the integration check, so a magic armor piece always goes to
        // the base armor handling.
        return !(stack.getItem() instanceof ArmorItem) && IronsSpellbooksIntegration.isMainhandMagicItem(stack);
    }

    private boolean hasMainhandReplacementReference() {
        // True if the main hand holds an item now, or holds a suspended external item, or has an
        // intrinsic item.
        return !this.getMainHandItem().isEmpty()
                || !this.getSuspendedExternalEquipment(EquipmentSlot.MAINHAND).isEmpty()
                || !this.getIntrinsicEquipment(EquipmentSlot.MAINHAND).isEmpty();
    }

    private void setConfiguredSpellbookAccessory(ItemStack stack) {
        // While intrinsic equipment is being captured, the stack is marked intrinsic directly.
        // Otherwise a stack that already carries the marker is reloaded and any other stack is
        // marked.
        if (this.isCapturingIntrinsicEquipment()) {
            this.intrinsicSpellbookAccessory = stack.isEmpty() ? ItemStack.EMPTY : this.asIntrinsicEquipment(stack);
            this.syncSpellbookAccessoryVisibility();
            return;
        }

        if (stack.isEmpty()) {
            this.intrinsicSpellbookAccessory = ItemStack.EMPTY;
            this.syncSpellbookAccessoryVisibility();
            return;
        }

        this.intrinsicSpellbookAccessory = this.isIntrinsicEquipmentItem(stack)
                ? loadIntrinsicEquipment(stack)
                : this.asIntrinsicEquipment(stack);
        // Every path ends by syncing visibility. An external book on display is never replaced
        // here.
        this.syncSpellbookAccessoryVisibility();
    }

    private void syncSpellbookAccessoryVisibility() {
        ItemStack visibleSpellbook = this.getSpellbookAccessoryStack();
        // An external book takes priority. The intrinsic book is shown only when nothing is
        // displayed or what is displayed is itself intrinsic.
        if (!visibleSpellbook.isEmpty() && !this.isIntrinsicEquipmentItem(visibleSpellbook)) {
            return;
        }

        if (!this.intrinsicSpellbookAccessory.isEmpty()) {
            this.setVisibleSpellbookAccessory(this.intrinsicSpellbookAccessory);
        } else {
            this.setVisibleSpellbookAccessory(ItemStack.EMPTY);
        }
    }

    private void setVisibleSpellbookAccessory(ItemStack stack) {
        // Stores a copy so later changes to the caller's stack cannot change the synced value.
        // Null becomes EMPTY.
        this.entityData.set(SPELLBOOK_ACCESSORY, stack != null && !stack.isEmpty() ? stack.copy() : ItemStack.EMPTY);
    }

    private boolean hasExternalSpellbookAccessory() {
        ItemStack visibleSpellbook = this.getSpellbookAccessoryStack();
        // External means a book is shown that lacks the intrinsic marker.
        return !visibleSpellbook.isEmpty() && !this.isIntrinsicEquipmentItem(visibleSpellbook);
    }

    private void dropEquippedSpellbookAccessory() {
        if (!this.hasExternalSpellbookAccessory()) {
            return;
        }

        // The external book drops with its marker cleared. The resync then brings back the
        // intrinsic book, if there is one.
        this.spawnEquipmentDrop(this.clearIntrinsicMarker(this.getSpellbookAccessoryStack().copy()));
        this.setVisibleSpellbookAccessory(ItemStack.EMPTY);
        this.syncSpellbookAccessoryVisibility();
    }

    private List<IronsSpellbooksIntegration.SpellPoolEntry> collectAvailableSpellPool() {
        return this.filterAvailableSpellPool(this.collectSpellPool());
    }

    private List<IronsSpellbooksIntegration.SpellPoolEntry> filterAvailableSpellPool(
            List<IronsSpellbooksIntegration.SpellPoolEntry> spellPool
    ) {
        // Works on a copy so the raw pool stays intact for logging. Spells that NPCs cannot use,
        // or that are on this mob's cooldown, are removed.
        List<IronsSpellbooksIntegration.SpellPoolEntry> availableSpellPool = new ArrayList<>(spellPool);
        availableSpellPool.removeIf(spellEntry ->
                !IronsSpellbooksIntegration.isNpcUsableMobSpell(spellEntry)
                        || IronsSpellbooksIntegration.isSpellOnCooldown(this, spellEntry)
        );
        return availableSpellPool;
    }

    private String getUnavailableSpellPoolReason(List<IronsSpellbooksIntegration.SpellPoolEntry> rawSpellPool) {
        // An empty pool means no spell was equipped. If some spells are NPC-usable but none
        // survived the filter, they must all be on cooldown. Otherwise none is usable.
        if (rawSpellPool.isEmpty()) {
            return "no_equipped_spells";
        }

        boolean hasNpcUsableSpell = rawSpellPool.stream().anyMatch(IronsSpellbooksIntegration::isNpcUsableMobSpell);
        return hasNpcUsableSpell ? "all_spells_on_cooldown" : "no_npc_usable_spells";
    }

    private List<IronsSpellbooksIntegration.SpellPoolEntry> collectSpellPool() {
        // Each slot adds its spells tagged with the slot name, and the accessory book is tagged
        // "spellbook".
        List<IronsSpellbooksIntegration.SpellPoolEntry> rawSpellPool = new ArrayList<>();
        for (EquipmentSlot slot : SPELL_POOL_EQUIPMENT_SLOTS) {
            IronsSpellbooksIntegration.appendEquippedSpells(slot.getName(), this.getItemBySlot(slot), rawSpellPool);
        }
        IronsSpellbooksIntegration.appendEquippedSpells(SPELLBOOK_SLOT, this.getSpellbookAccessoryStack(), rawSpellPool);
        // Entries are merged by spellId, keeping the highest level. On a tie the first one stays.
        // For example, a spell at level 2 from the main hand and level 3 from the book yields the
        // level-3 book entry in the main hand's list position.
        Map<String, IronsSpellbooksIntegration.SpellPoolEntry> mergedSpellPool = new LinkedHashMap<>();
        for (IronsSpellbooksIntegration.SpellPoolEntry spellEntry : rawSpellPool) {
            var existing = mergedSpellPool.get(spellEntry.spellId());
            if (existing == null || spellEntry.spellLevel() > existing.spellLevel()) {
                mergedSpellPool.put(spellEntry.spellId(), spellEntry);
            }
        }
        return new ArrayList<>(mergedSpellPool.values());
    }

    private List<SpellCastCandidate> buildSpellCastCandidates(
            List<IronsSpellbooksIntegration.SpellPoolEntry> spellPool,
            @Nullable LivingEntity requestedTarget
    ) {
        List<SpellCastCandidate> candidates = new ArrayList<>();
        // Spells that resolve to no target are left out. An empty result means nothing can be cast
        // right now.
        for (IronsSpellbooksIntegration.SpellPoolEntry spellEntry : spellPool) {
            LivingEntity spellTarget = this.resolveSpellCastTarget(spellEntry, requestedTarget);
            if (spellTarget != null) {
                candidates.add(new SpellCastCandidate(spellEntry, spellTarget));
            }
        }
        return candidates;
    }

    @Nullable
    private LivingEntity resolveSpellCastTarget(
            IronsSpellbooksIntegration.SpellPoolEntry spellEntry,
            @Nullable LivingEntity requestedTarget
    ) {
        // Non-support spells take only the requested target, and only while it is a valid
        // offensive target.
        if (!IronsSpellbooksIntegration.isSupportMobSpell(spellEntry)) {
            return this.isOffensiveTarget(requestedTarget) ? requestedTarget : null;
        }
        return this.resolveSupportSpellTarget(spellEntry, requestedTarget);
    }

    @Nullable
    private LivingEntity resolveSupportSpellTarget(
            IronsSpellbooksIntegration.SpellPoolEntry spellEntry,
            @Nullable LivingEntity combatTarget
    ) {
        // A self-heal targets the mob itself, and only while it is below max health.
        if (IronsSpellbooksIntegration.isSelfHealingSupportMobSpell(spellEntry)) {
            return isDamaged(this) ? this : null;
        }
        // Area spells are always cast on the mob itself. Area heals need someone hurt within 6
        // blocks, the mob included, while other area support spells need an ongoing fight.
        if (IronsSpellbooksIntegration.isAreaSupportMobSpell(spellEntry)) {
            if (IronsSpellbooksIntegration.isHealingSupportMobSpell(spellEntry)) {
                return this.hasDamagedSupportTargetNearSelf(6.0D) ? this : null;
            }
            return this.isOffensiveTarget(combatTarget) ? this : null;
        }
        // A targeted heal goes to the most hurt ally in range, or the nearest on a tie. A targeted
        // buff also needs a hostile combat target first.
        if (IronsSpellbooksIntegration.isTargetedSupportMobSpell(spellEntry)) {
            boolean requiresDamagedTarget = IronsSpellbooksIntegration.isHealingSupportMobSpell(spellEntry);
            if (!requiresDamagedTarget && !this.isOffensiveTarget(combatTarget)) {
                return null;
            }
            return this.findBestSupportTarget(requiresDamagedTarget);
        }
        // Any other support spell is cast on the mob itself, and only during combat.
        return this.isOffensiveTarget(combatTarget) ? this : null;
    }

    private void updateIdleSupportTarget() {
        // Skipped on clients and during a cast. It also runs only on this mob's staggered tick,
        // once every 20.
        if (this.level().isClientSide
                || this.activeSpellCast != null
                || this.tickCount % IDLE_SUPPORT_SCAN_INTERVAL_TICKS != Math.floorMod(this.getId(), IDLE_SUPPORT_SCAN_INTERVAL_TICKS)) {
            return;
        }

        LivingEntity currentTarget = this.getHywTarget();
        // A hostile target, or an ally some ready support spell can target, is kept as it is.
        if (this.isOffensiveTarget(currentTarget) || this.isValidSupportTargetForAnyReadySpell(currentTarget)) {
            return;
        }

        // The requested target is null, so offensive spells, area buffs and targeted buffs all
        // resolve to nothing. Only healing spells with a hurt recipient can produce candidates
        // here.
        List<SpellCastCandidate> supportCandidates =
                this.buildSpellCastCandidates(this.collectAvailableSpellPool(), null);
        if (supportCandidates.isEmpty()) {
            return;
        }

        SpellCastCandidate candidate =
                supportCandidates.get(this.getRandom().nextInt(supportCandidates.size()));
        // The random healing candidate becomes the mob's target, so the normal attack flow then
        // casts on it.
        this.setHywTarget(candidate.target());
    }

    private boolean isValidSupportTargetForAnyReadySpell(@Nullable LivingEntity target) {
        // Null or dead targets are rejected before the pool is collected.
        if (target == null || !target.isAlive()) {
            return false;
        }
        for (IronsSpellbooksIntegration.SpellPoolEntry spellEntry : this.collectAvailableSpellPool()) {
            if (this.isValidSupportSpellTarget(spellEntry, target)) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidCastTarget(
            @Nullable IronsSpellbooksIntegration.SpellPoolEntry spellEntry,
            @Nullable LivingEntity target
    ) {
        // Support spells are checked against the support rules. Any other spell, or a null entry,
        // needs a valid or forced attack target.
        if (spellEntry != null && IronsSpellbooksIntegration.isSupportMobSpell(spellEntry)) {
            return this.isValidSupportSpellTarget(spellEntry, target);
        }
        return this.isValidOrForcedAttackTarget(target);
    }

    private boolean isValidSupportSpellTarget(
            @Nullable IronsSpellbooksIntegration.SpellPoolEntry spellEntry,
            @Nullable LivingEntity target
    ) {
        // Mirrors resolveSupportSpellTarget, but checks a given target. This lets a cast in
        // progress be re-validated each tick.
        if (spellEntry == null || target == null || !target.isAlive() || target.isRemoved()) {
            return false;
        }
        if (IronsSpellbooksIntegration.isSelfHealingSupportMobSpell(spellEntry)) {
            return target == this && isDamaged(this);
        }
        if (IronsSpellbooksIntegration.isAreaSupportMobSpell(spellEntry)) {
            // Area spells are valid only with the mob itself as target, matching what
            // resolveSupportSpellTarget hands out.
            if (target != this) {
                return false;
            }
            return !IronsSpellbooksIntegration.isHealingSupportMobSpell(spellEntry)
                    || this.hasDamagedSupportTargetNearSelf(6.0D);
        }
        if (IronsSpellbooksIntegration.isTargetedSupportMobSpell(spellEntry)) {
            // Validation uses the entity's rider when there is one, so a cast aimed at a mount
            // checks the allied rider instead.
            LivingEntity supportTarget = this.getPreferredMountedSupportTarget(target);
            if (supportTarget == null || !this.isSupportRelationTarget(supportTarget)) {
                return false;
            }
            return !IronsSpellbooksIntegration.isHealingSupportMobSpell(spellEntry)
                    || isDamaged(supportTarget);
        }
        // An unclassified support spell is valid only on the mob itself.
        return target == this;
    }

    private boolean isOffensiveTarget(@Nullable LivingEntity target) {
        return target != null
                && target.isAlive()
                && target != this
                && !IronsSpellbooksIntegration.isSupportMobSpell(this.activeSpellCast)
                && (this.isCurrentForcedAttackTarget(target) || super.isValidTarget(target));
    }

    private boolean isSupportRelationTarget(LivingEntity target) {
        // && binds tighter than ||, so the mob itself always qualifies. Any other entity must be
        // relation-protected and not an enemy.
        return target == this
                || ServerRelationHelper.isRelationProtected(this, target)
                && !ServerRelationHelper.isEnemyRelation(this, target);
    }

    @Nullable
    private LivingEntity findBestSupportTarget(boolean requireDamaged) {
        LivingEntity best = null;
        // The mob itself is the starting candidate. Any ally found later must beat it on health
        // ratio, then distance.
        if (this.isSupportRelationTarget(this) && (!requireDamaged || isDamaged(this))) {
            best = this;
        }

        double range = Math.max(1.0D, this.getAttributeValue(Attributes.FOLLOW_RANGE));
        // The box grows by the follow range sideways and by half of it vertically, at least 4. A
        // range of 32 gives 32 sideways and 16 up and down, and a range of 6 gives 6 and 4.
        AABB searchArea = this.getBoundingBox().inflate(range, Math.max(4.0D, range * 0.5D), range);

        List<LivingEntity> candidates = this.level().getEntitiesOfClass(
                LivingEntity.class,
                searchArea,
                entity -> entity != this
                        && entity.isAlive()
                        && this.hasValidSupportTargetCandidate(entity, requireDamaged)
        );
        for (LivingEntity candidate : candidates) {
            LivingEntity supportCandidate = getPreferredMountedSupportTarget(candidate);
            // Compares the rider-preferred entity, so a mounted ally wins over its mount. The
            // lowest compare result keeps the spot.
            if (supportCandidate != null && (best == null || compareSupportTargets(supportCandidate, best) < 0)) {
                best = supportCandidate;
            }
        }
        return best;
    }

    private boolean hasDamagedSupportTargetNearSelf(double radius) {
        // The mob being hurt itself ends the search at once.
        if (isDamaged(this)) {
            return true;
        }

        AABB searchArea = this.getBoundingBox().inflate(radius);
        // The inflated box is cut down to a true radius using the squared center distance. With
        // radius 6, only entities at 36 or less pass, so box corners drop out.
        return this.level().getEntitiesOfClass(
                LivingEntity.class,
                searchArea,
                entity -> entity != this
                        && entity.isAlive()
                        && this.hasValidSupportTargetCandidate(entity, true)
                        && this.distanceToSqr(entity) <= radius * radius
        ).stream().findAny().isPresent();
    }

    private boolean hasValidSupportTargetCandidate(LivingEntity candidate, boolean requireDamaged) {
        // The rider-preferred entity must be alive, present, allied, hurt when required, and in
        // line of sight of this mob.
        LivingEntity supportCandidate = this.getPreferredMountedSupportTarget(candidate);
        return supportCandidate != null
                && supportCandidate.isAlive()
                && !supportCandidate.isRemoved()
                && this.isSupportRelationTarget(supportCandidate)
                && (!requireDamaged || isDamaged(supportCandidate))
                && this.getSensing().hasLineOfSight(supportCandidate);
    }

    @Nullable
    private LivingEntity getPreferredMountedSupportTarget(@Nullable LivingEntity target) {
        if (target == null) {
            return null;
        }
        // Combat units are returned as they are. For any other entity, the first living allied
        // combat rider actually seated on it is preferred, and with none the entity itself is
        // returned.
        if (target instanceof BaseCombatEntity) {
            return target;
        }
        for (Entity passenger : target.getPassengers()) {
            if (passenger instanceof BaseCombatEntity rider
                    && rider.isAlive()
                    && !rider.isRemoved()
                    && rider.getVehicle() == target
                    && this.isSupportRelationTarget(rider)) {
                return rider;
            }
        }
        return target;
    }

    private int compareSupportTargets(LivingEntity left, LivingEntity right) {
        // The lower health ratio sorts first, with distance breaking ties. For example, 10/20 =
        // 0.5 beats 15/20 = 0.75, and equal ratios prefer the closer entity.
        int healthCompare = Double.compare(healthRatio(left), healthRatio(right));
        if (healthCompare != 0) {
            return healthCompare;
        }
        return Double.compare(this.distanceToSqr(left), this.distanceToSqr(right));
    }

    private static boolean isDamaged(LivingEntity entity) {
        return entity.getHealth() < entity.getMaxHealth();
    }

    private static double healthRatio(LivingEntity entity) {
        float maxHealth = entity.getMaxHealth();
        // A max health of 0 or less is treated as full health, which avoids dividing by zero.
        if (maxHealth <= 0.0F) {
            return 1.0D;
        }
        return entity.getHealth() / maxHealth;
    }

    @Nullable
    private LivingEntity getActiveSpellTarget() {
        // The stored target is used while it is alive and present. Otherwise the current target,
        // which may be null, is used.
        if (this.activeSpellTarget != null && this.activeSpellTarget.isAlive() && !this.activeSpellTarget.isRemoved()) {
            return this.activeSpellTarget;
        }
        return this.getHywTarget();
    }

    @Nullable
    private String getCurrentCastCancelReason() {
        if (!IronsSpellbooksIntegration.isNpcUsableMobSpell(this.activeSpellCast)) {
            return "npc_unsafe_spell";
        }

        LivingEntity target = this.getActiveSpellTarget();
        if (target == null) {
            return "target_null";
        }
        if (!target.isAlive()) {
            return "target_dead";
        }
        if (!this.isValidCastTarget(this.activeSpellCast, target)) {
            return "target_invalid";
        }

        // Cancel if the target leaves attack reach.
        double maxDistanceSqr = this.getAttackReach() * this.getAttackReach();
        double distanceSqr = this.distanceToSqr(target);
        if (distanceSqr > maxDistanceSqr) {
            return "target_out_of_attack_reach("
                    + String.format("%.2f", Math.sqrt(distanceSqr))
                    + ">"
                    + String.format("%.2f", this.getAttackReach())
                    + ")";
        }
        // The integration gets the last say, after all local checks have passed.
        if (IronsSpellbooksIntegration.shouldMobStopCasting(this.activeSpellCast, this, target)) {
            return "spell_requested_stop";
        }
        return null;
    }

    private void cancelCurrentCast(@Nullable String reason) {
        var cancelledSpell = this.activeSpellCast;
        // The integration is told to cancel only for a cast that is really running. The local
        // state is cleared either way.
        if (this.activeSpellCast != null && this.spellCastTicksRemaining > 0) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} cancel_cast reason={} spell={} target={} remaining={}",
                    debugEntityTag(),
                    reason == null ? "unspecified" : reason,
                    formatSpellEntry(this.activeSpellCast),
                    formatLivingEntity(this.getActiveSpellTarget()),
                    this.spellCastTicksRemaining);
            IronsSpellbooksIntegration.cancelMobSpellCast(this.activeSpellCast, this);
        }
        clearCurrentCastState(cancelledSpell);
    }

    private void syncClientVisualLookRotationForIronSpellEffects() {
        // Runs only on clients during a visual cast. Each tick, it overwrites current and previous
        // yaw, body, head and pitch with the visual rotation values, and entity yaw follows head
        // yaw.
        if (!this.isIronSpellVisualCasting()) {
            return;
        }

        float bodyYaw = this.getVisualBodyRotCurrent();
        float previousBodyYaw = this.getVisualBodyRotPrevious();
        float headYaw = this.getVisualHeadRotCurrent();
        float previousHeadYaw = this.getVisualHeadRotPrevious();
        float pitch = this.getVisualPitchCurrent();
        float previousPitch = this.getVisualPitchPrevious();

        this.yRotO = previousHeadYaw;
        this.setYRot(headYaw);
        this.yBodyRotO = previousBodyYaw;
        this.yBodyRot = bodyYaw;
        this.yHeadRotO = previousHeadYaw;
        this.yHeadRot = headYaw;
        this.xRotO = previousPitch;
        this.setXRot(pitch);
    }

    private void debugPeriodicState() {
    }

    private String debugEntityTag() {
        // Log label in the form type#id, using the entity's network id.
        return this.getType().toShortString() + "#" + this.getId();
    }

    private String describeSyncedKey(EntityDataAccessor<?> dataAccessor) {
        // Turns a synced key into a readable label. Keys not listed here give "unknown".
        if (dataAccessor == SPELL_CASTING) {
            return "spell_casting";
        }
        if (dataAccessor == ACTIVE_SPELL_ID) {
            return "active_spell_id";
        }
        if (dataAccessor == ACTIVE_SPELL_LEVEL) {
            return "active_spell_level";
        }
        if (dataAccessor == ACTIVE_SPELL_SLOT) {
            return "active_spell_slot";
        }
        if (dataAccessor == CAST_START_SEQUENCE) {
            return "cast_start_sequence";
        }
        if (dataAccessor == LAST_CAST_SPELL_ID) {
            return "last_cast_spell_id";
        }
        if (dataAccessor == LAST_CAST_SPELL_LEVEL) {
            return "last_cast_spell_level";
        }
        if (dataAccessor == LAST_CAST_SPELL_SLOT) {
            return "last_cast_spell_slot";
        }
        if (dataAccessor == SPELLBOOK_ACCESSORY) {
            return "spellbook_accessory";
        }
        return "unknown";
    }

    private String formatItemStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "empty";
        }
        // Logged as descriptionId, "x", count.
        return stack.getDescriptionId() + "x" + stack.getCount();
    }

    private String formatSpellPool(List<IronsSpellbooksIntegration.SpellPoolEntry> spellPool) {
        if (spellPool == null || spellPool.isEmpty()) {
            return "[]";
        }
        List<String> entries = new ArrayList<>();
        for (IronsSpellbooksIntegration.SpellPoolEntry spellEntry : spellPool) {
            // Each entry is logged with its cooldown state in braces and printed in list form.
            entries.add(formatSpellEntry(spellEntry)
                    + "{" + IronsSpellbooksIntegration.getSpellCooldownDebugState(this, spellEntry) + "}");
        }
        return entries.toString();
    }

    private String formatSpellEntry(@Nullable IronsSpellbooksIntegration.SpellPoolEntry spellEntry) {
        if (spellEntry == null) {
            return "none";
        }
        // Logged as id@Llevel[slot/SOURCE]. The slot is the name attached by collectSpellPool.
        return spellEntry.spellId() + "@L" + spellEntry.spellLevel()
                + "[" + spellEntry.equipmentSlot() + "/" + spellEntry.sourceType().name() + "]";
    }

    private String formatLivingEntity(@Nullable LivingEntity entity) {
        if (entity == null) {
            return "null";
        }
        return entity.getType().toShortString() + "#" + entity.getId()
                + "(alive=" + entity.isAlive()
                + ",removed=" + entity.isRemoved()
                + ")";
    }

    private void clearCurrentCastState(@Nullable IronsSpellbooksIntegration.SpellPoolEntry visualSpellEntry) {
        // The ticks, spell and target are reset together so the "cast running" condition drops at
        // once. The ended spell still goes into the visual packet.
        this.spellCastTicksRemaining = 0;
        this.activeSpellCast = null;
        this.activeSpellTarget = null;
        this.syncCastVisualState(visualSpellEntry, false);
        this.syncCastingSpellState(null, false);
    }

    private void syncCastingSpellState(@Nullable IronsSpellbooksIntegration.SpellPoolEntry spellEntry, boolean casting) {
        // All four values are written every time, and a null entry resets them to "" and 0.
        this.entityData.set(SPELL_CASTING, casting);
        if (spellEntry != null) {
            this.entityData.set(ACTIVE_SPELL_ID, spellEntry.spellId());
            this.entityData.set(ACTIVE_SPELL_LEVEL, spellEntry.spellLevel());
            this.entityData.set(ACTIVE_SPELL_SLOT, spellEntry.equipmentSlot());
        } else {
            this.entityData.set(ACTIVE_SPELL_ID, "");
            this.entityData.set(ACTIVE_SPELL_LEVEL, 0);
            this.entityData.set(ACTIVE_SPELL_SLOT, "");
        }
        HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} sync_cast_state casting={} spell={} spell_level={} spell_slot={}",
                debugEntityTag(),
                casting,
                spellEntry == null ? "" : spellEntry.spellId(),
                spellEntry == null ? 0 : spellEntry.spellLevel(),
                spellEntry == null ? "" : spellEntry.equipmentSlot());
    }

    private void syncCastVisualState(@Nullable IronsSpellbooksIntegration.SpellPoolEntry spellEntry, boolean casting) {
        // Packets go out only from the server.
        if (this.level().isClientSide) {
            return;
        }
        // The sequence rises only at a start, so a stop packet carries the same number as its
        // start. For example, start 5, stop 5, next start 6.
        if (casting && spellEntry != null) {
            this.castVisualSequence++;
        }
        var packet = new IronMageCastVisualSyncPacket(
                this.getId(),
                this.castVisualSequence,
                casting,
                spellEntry == null ? "" : spellEntry.spellId(),
                spellEntry == null ? 0 : spellEntry.spellLevel(),
                spellEntry == null ? "" : spellEntry.equipmentSlot()
        );
        ServerPacketHandler.sendIronMageCastVisualSync(this, packet);
        HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} sync_cast_visual casting={} visual_seq={} spell={} spell_level={} spell_slot={}",
                debugEntityTag(),
                casting,
                this.castVisualSequence,
                packet.getSpellId(),
                packet.getSpellLevel(),
                packet.getSpellSlot());
    }

    @Nullable
    private IronsSpellbooksIntegration.SpellPoolEntry readSavedSpellEntry(CompoundTag compound) {
        if (!compound.contains(ACTIVE_SPELL_ID_NBT)) {
            return null;
        }
        String spellId = compound.getString(ACTIVE_SPELL_ID_NBT);
        // A blank id means there is no cast to resume.
        if (spellId.isBlank()) {
            return null;
        }
        // A missing or unknown source name falls back to SPELLBOOK.
        String sourceName = compound.contains(ACTIVE_SPELL_SOURCE_NBT)
                ? compound.getString(ACTIVE_SPELL_SOURCE_NBT)
                : IronsSpellbooksIntegration.SpellSourceType.SPELLBOOK.name();
        IronsSpellbooksIntegration.SpellSourceType sourceType;
        try {
            sourceType = IronsSpellbooksIntegration.SpellSourceType.valueOf(sourceName);
        } catch (IllegalArgumentException ignored) {
            sourceType = IronsSpellbooksIntegration.SpellSourceType.SPELLBOOK;
        }
        return new IronsSpellbooksIntegration.SpellPoolEntry(
                spellId,
                Math.max(compound.getInt(ACTIVE_SPELL_LEVEL_NBT), 1),
                compound.getString(ACTIVE_SPELL_SLOT_NBT),
                sourceType
        );
    }

    /**
     * Pairs a ready spell with the target it resolved to. Attack starts and the idle scan choose
     * among these.
     */
    private record SpellCastCandidate(
            IronsSpellbooksIntegration.SpellPoolEntry spellEntry,
            LivingEntity target
    ) {
    }
}
