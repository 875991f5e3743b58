/*
 * Connects this mod's NPCs to an optional gun mod through reflection, resolving every needed
 * class, method and field once in ensureInitialized and gating all later use on apiAvailable. It
 * builds gun stacks from weighted equipment pools with fixed and random attachments, and gives NPC
 * guns dummy ammo. It also derives reach, spread and cooldowns from the gun's data.
 * performNpcGunAttack is the main combat path: it waits out any draw, reload or bolt in progress,
 * turns the shooter toward the target, scales the cached inaccuracy for one shot, fires, and turns
 * the shot result into an AttackResult whose cooldown is in ticks. When the gun mod is absent or
 * any lookup fails, the entry points return neutral values such as empty stacks, empty lists, zero
 * or a default reach.
 */
package minelio.hundred_years_war.main.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.BaseTaczCombatEntity;
import minelio.hundred_years_war.main.entity.utils.ExternalCompatAttackMob;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentTaczGunData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentWeightedAttachmentData;

/**
 * Static-only bridge: every reflective handle below is filled by ensureInitialized and read by the
 * helper methods, so no instance state exists.
 */
public final class TaczIntegration {
    private static final String MOD_ID = "tacz";
    /**
     * Fixed factor multiplied with the caller's unit multiplier in performNpcGunAttack; a unit
     * multiplier of 1.0 scales every cached inaccuracy value by 1.35.
     */
    private static final float GLOBAL_NPC_SPREAD_MULTIPLIER = 1.35F;
    /**
     * Maximum gap in degrees between the shooter's body yaw and the aim yaw before a shot is
     * allowed; the gap is measured with wrap-around in isNpcFacingReadyToFire.
     */
    private static final float NPC_FIRE_ALIGNMENT_YAW_TOLERANCE = 5.0F;
    /**
     * Ticks to wait before retrying when the body has not yet turned within tolerance of the aim
     * yaw.
     */
    private static final int NPC_ALIGNMENT_RETRY_TICKS = 1;
    /**
     * Ticks to wait before retrying when the shooter reports its line to the target as obstructed.
     */
    private static final int NPC_OBSTRUCTED_RETRY_TICKS = 2;
    /**
     * Minimum muzzle offsets in blocks from the eye position along the shot's forward, right and
     * up axes; the forward and side minimums grow with the shooter's bounding-box width in
     * adjustNpcBulletSpawn.
     */
    private static final double NPC_MUZZLE_FORWARD_OFFSET = 0.65;
    private static final double NPC_MUZZLE_SIDE_OFFSET = 0.22;
    private static final double NPC_MUZZLE_VERTICAL_OFFSET = -0.16;
    /**
     * Applied only to BaseTaczCombatEntity shooters in sendThirdPersonGunSound: quieter by this
     * factor but heard over a larger radius.
     */
    private static final float NPC_GUN_SOUND_VOLUME_MULTIPLIER = 0.8F;
    private static final float NPC_GUN_SOUND_DISTANCE_MULTIPLIER = 1.5F;
    /**
     * Read from a JVM system property when the class loads; -1 when the property is not set.
     */
    private static final int DEBUG_ENTITY_ID = Integer.getInteger("hundredyearswar.debugTaczNpcAnimationEntityId", -1);
    /**
     * Per-thread flag set while getOrRepairNpcReloadScriptData restarts a reload, so a nested call
     * on the same thread during that restart returns null instead of repairing again.
     */
    private static final ThreadLocal<Boolean> NPC_RELOAD_SCRIPT_REPAIR_ACTIVE = ThreadLocal.withInitial(() -> false);
    // Tags that change during use and must not affect the tracking key of a gun
    private static final String[] GUN_TRACKING_VOLATILE_TAGS = new String[]{
            "GunCurrentAmmoCount",
            "HasBulletInBarrel",
            "DummyAmmo",
            "MaxDummyAmmo",
            "HeatAmount",
            "OverHeated",
            "Damage",
            "Durability",
            "Jammed",
            "RepairCost",
            "HywIntrinsicItem",
            "HywRepairTargetDamage",
            "HywRepairStowed"
    };
    /**
     * Set true on the first ensureInitialized call, before the lookups run, so a failed lookup is
     * not retried.
     */
    private static boolean initialized;
    private static boolean modLoaded;
    /**
     * True only once every class, method and field lookup in ensureInitialized has succeeded;
     * every reflective call in this class is behind a check of this flag.
     */
    private static boolean apiAvailable;
    /**
     * Reflective handles into the gun mod's API; all are static and filled by ensureInitialized.
     */
    private static Method gunOperatorFromLivingEntityMethod;
    private static Method gunOperatorDrawMethod;
    private static Method gunOperatorShootMethod;
    private static Method gunOperatorReloadMethod;
    private static Method gunOperatorBoltMethod;
    private static Method gunOperatorAimMethod;
    private static Method gunOperatorGetDataHolderMethod;
    private static Method gunOperatorGetSynShootCoolDownMethod;
    private static Method gunOperatorGetCachePropertyMethod;
    private static Class<?> iGunClass;
    private static Method iGunGetGunIdMethod;
    private static Method iGunGetAttachmentIdMethod;
    private static Method iGunAllowAttachmentMethod;
    private static Method iGunInstallAttachmentMethod;
    private static Method iGunGetFireModeMethod;
    private static Method iGunSetDummyAmmoAmountMethod;
    private static Method iGunSetMaxDummyAmmoAmountMethod;
    private static Class<?> fireModeClass;
    private static Class<?> attachmentTypeClass;
    private static Method gunItemBuilderCreateMethod;
    private static Method gunItemBuilderSetCountMethod;
    private static Method gunItemBuilderSetAmmoCountMethod;
    private static Method gunItemBuilderSetIdMethod;
    private static Method gunItemBuilderSetFireModeMethod;
    private static Method gunItemBuilderSetAmmoInBarrelMethod;
    private static Method gunItemBuilderPutAttachmentMethod;
    private static Method gunItemBuilderBuildMethod;
    private static Method attachmentItemBuilderCreateMethod;
    private static Method attachmentItemBuilderSetIdMethod;
    private static Method attachmentItemBuilderBuildMethod;
    private static Method timelessApiGetCommonGunIndexMethod;
    private static Method commonGunIndexGetGunDataMethod;
    private static Method commonGunIndexGetScriptMethod;
    private static Method gunDataGetShootIntervalMethod;
    private static Method gunDataGetBulletDataMethod;
    private static Method gunDataGetReloadDataMethod;
    private static Method gunDataGetAmmoIdMethod;
    private static Method gunDataGetDrawTimeMethod;
    private static Method gunDataGetBoltActionTimeMethod;
    private static Method gunDataGetBoltFeedTimeMethod;
    private static Method attachmentCachePropertyGetCacheMethod;
    private static Method bulletDataGetSpeedMethod;
    private static Method bulletDataGetLifeSecondMethod;
    private static Method bulletDataGetExtraDamageMethod;
    private static Method bulletDataGetBulletAmountMethod;
    private static Method extraDamageGetDamageAdjustMethod;
    private static Method distanceDamagePairGetDistanceMethod;
    private static Method gunReloadDataGetFeedMethod;
    private static Method gunReloadDataGetCooldownMethod;
    private static Method gunReloadTimeGetEmptyTimeMethod;
    private static Method gunReloadTimeGetTacticalTimeMethod;
    private static Method soundManagerSendSoundToNearbyMethod;

    /**
     * Public fields of the shooter's data holder object, read and written directly for timestamps,
     * the reload state and the held-gun supplier.
     */
    private static Field dataHolderBaseTimestampField;
    private static Field dataHolderCurrentGunItemField;
    private static Field dataHolderDrawTimestampField;
    private static Field dataHolderShootTimestampField;
    private static Field dataHolderReloadTimestampField;
    private static Field dataHolderReloadStateTypeField;
    private static Field dataHolderScriptDataField;
    private static Field dataHolderBoltTimestampField;
    private static Field dataHolderIsBoltingField;
    private static Method gunOperatorGetSynReloadStateMethod;
    private static Method reloadStateTypeIsReloadingMethod;
    private static Method reloadStateTypeIsReloadingEmptyMethod;
    private static Method reloadStateTypeIsReloadingTacticalMethod;
    private static Method reloadStateGetCountDownMethod;
    /**
     * The NOT_RELOADING enum constant, cached so resetReloadState can put the data holder back
     * into its idle reload state.
     */
    private static Object reloadStateTypeNotReloadingValue;
    private static Method luaValueGetMethod;
    private static Method luaValueIsFunctionMethod;

    /**
     * The kinetic bullet entity class and its non-public startPos field, opened with setAccessible
     * so adjustNpcBulletSpawn can keep the bullet's start point in line with its moved spawn
     * position.
     */
    private static Class<?> entityKineticBulletClass;
    private static Field entityKineticBulletStartPosField;

    /**
     * Not instantiable; all access is through static methods.
     */
    private TaczIntegration() {
    }

    /**
     * Asks the mod list on every call, whereas the other methods rely on the value cached by
     * ensureInitialized.
     */
    public static boolean isModLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /**
     * True only for a non-null, non-empty stack whose item implements the gun interface found by
     * reflection; false whenever the API could not be loaded.
     */
    public static boolean isGunItem(ItemStack stack) {
        ensureInitialized();
        return apiAvailable && stack != null && !stack.isEmpty() && iGunClass.isInstance(stack.getItem());
    }

    /**
     * Holds only for shooters that implement ExternalCompatAttackMob, report that they use the
     * external compat attack, and hold a gun in the main hand.
     */
    public static boolean shouldBypassReserveAmmoChecks(LivingEntity shooter) {
        return shooter instanceof ExternalCompatAttackMob compatAttackMob
                && compatAttackMob.usesExternalCompatAttack()
                && isGunItem(shooter.getMainHandItem());
    }

    /**
     * Builds a key that stays the same while a gun is used: item registry key, gun id and the item
     * tag with the volatile entries removed, joined by "|". Two stacks of the same gun that differ
     * only in ammo count, heat or durability give the same key. Non-guns and reflective failures
     * give an empty string.
     */
    public static String getGunTrackingKey(ItemStack stack) {
        if (!isGunItem(stack)) {
            return "";
        }
        try {
            Object gunId = iGunGetGunIdMethod.invoke(stack.getItem(), stack);
            String registryKey = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String tagKey = "";
            if (ItemStackNbtCompat.getTag(stack) != null) {
                // The tag is copied before removing keys so that the live stack keeps its ammo,
                // heat and repair data.
                CompoundTag stableTag = ItemStackNbtCompat.getTag(stack).copy();
                removeGunTrackingVolatileTags(stableTag);
                tagKey = stableTag.toString();
            }
            return registryKey + "|" + gunId + "|" + tagKey;
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void removeGunTrackingVolatileTags(CompoundTag tag) {
        for (String key : GUN_TRACKING_VOLATILE_TAGS) {
            tag.remove(key);
        }
    }

    /**
     * Picks one gun from the option's weighted gun pool, or uses the option's own id when no gun
     * is picked. Each setting comes from the picked gun when that value is present, and from the
     * option otherwise. The stack is built, then fixed attachments, then one random attachment per
     * pool are installed, and finally dummy ammo is added. Any reflective or parse failure is
     * logged and yields an empty stack.
     */
    public static ItemStack createGunItemStack(EquipmentOption option) {
        ensureInitialized();
        if (!apiAvailable || option == null) {
            return ItemStack.EMPTY;
        }

        EquipmentTaczGunData selectedGun = selectWeightedGun(option.getGunPool());
        String gunId = selectedGun != null ? selectedGun.getId() : option.getId();
        if (gunId == null || gunId.isBlank()) {
            return ItemStack.EMPTY;
        }
        // A picked gun's count is raised to at least 1 and its ammo count to at least 0, so a
        // count of 0 becomes 1 and an ammo count of -3 becomes 0.
        int count = selectedGun != null && selectedGun.getCount() != null
                ? Math.max(selectedGun.getCount(), 1)
                : option.getCount();
        int ammoCount = selectedGun != null && selectedGun.getAmmoCount() != null
                ? Math.max(selectedGun.getAmmoCount(), 0)
                : option.getAmmoCount();
        boolean ammoInBarrel = selectedGun != null && selectedGun.getAmmoInBarrel() != null
                ? selectedGun.getAmmoInBarrel()
                : option.isAmmoInBarrel();
        // A blank fire mode on the picked gun counts as absent and falls back to the option's fire
        // mode.
        String fireMode = selectedGun != null && selectedGun.getFireMode() != null && !selectedGun.getFireMode().isBlank()
                ? selectedGun.getFireMode()
                : option.getFireMode();
        // The attachment maps are taken whole from one source: a non-null map on the picked gun
        // replaces the option's map rather than being merged with it.
        Map<String, String> fixedAttachments = selectedGun != null && selectedGun.getAttachments() != null
                ? selectedGun.getAttachments()
                : option.getAttachments();
        Map<String, List<EquipmentWeightedAttachmentData>> attachmentPools = selectedGun != null && selectedGun.getAttachmentPools() != null
                ? selectedGun.getAttachmentPools()
                : option.getAttachmentPools();
        try {
            ItemStack itemStack = buildGunItemStack(gunId, count, ammoCount, ammoInBarrel, fireMode);
            // Fixed attachments go in before random ones, so the allowAttachment checks made while
            // choosing random attachments see the gun with its fixed attachments already
            // installed.
            applyFixedAttachments(itemStack, fixedAttachments);
            applyRandomAttachments(itemStack, attachmentPools);
            prepareNpcGunStack(itemStack);
            return itemStack;
        } catch (Exception e) {
            System.err.println("[HundredYearsWar] Failed to build TACZ gun stack: " + e.getMessage());
            return ItemStack.EMPTY;
        }
    }

    /**
     * Simpler path for a single gun with the builder's default fire mode and no attachments, still
     * given NPC dummy ammo.
     */
    public static ItemStack createGunItemStack(String gunId, int ammoCount, boolean ammoInBarrel) {
        ensureInitialized();
        if (!apiAvailable || gunId == null || gunId.isBlank()) {
            return ItemStack.EMPTY;
        }

        try {
            ItemStack itemStack = buildGunItemStack(gunId, 1, ammoCount, ammoInBarrel, null);
            prepareNpcGunStack(itemStack);
            return itemStack;
        } catch (Exception e) {
            System.err.println("[HundredYearsWar] Failed to build TACZ gun stack: " + e.getMessage());
            return ItemStack.EMPTY;
        }
    }

    /**
     * Builds tooltip lines from saved entity data by reading the first entry of its hand items as
     * a stack. It shows a gold title with the gun's translated name, then either an attachment
     * header followed by one indented line per installed attachment, or a grey header with a "no
     * attachments" note. Returns an empty list when the data is missing, the item is not a gun, or
     * the gun id cannot be read.
     */
    public static List<Component> buildRecalledScrollGunTooltipLines(CompoundTag entityData) {
        ensureInitialized();
        if (!apiAvailable || entityData == null || entityData.isEmpty()) {
            return List.of();
        }

        ItemStack gunStack = readSavedHandItem(entityData, 0);
        if (!isGunItem(gunStack)) {
            return List.of();
        }

        ResourceLocation gunId = getGunId(gunStack);
        if (gunId == null) {
            return List.of();
        }

        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("tooltip.hundred_years_war.scroll.tacz_weapon")
                .withStyle(ChatFormatting.GOLD)
                .append(getTranslatedGunName(gunId).copy().withStyle(ChatFormatting.AQUA)));

        List<ResourceLocation> attachmentIds = getInstalledAttachmentIds(gunStack);
        if (attachmentIds.isEmpty()) {
            lines.add(Component.translatable("tooltip.hundred_years_war.scroll.tacz_attachments")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.translatable("tooltip.hundred_years_war.scroll.tacz_no_attachments")
                            .withStyle(ChatFormatting.DARK_GRAY)));
            return lines;
        }

        lines.add(Component.translatable("tooltip.hundred_years_war.scroll.tacz_attachments")
                .withStyle(ChatFormatting.GOLD));
        for (ResourceLocation attachmentId : attachmentIds) {
            lines.add(Component.literal("  - ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(getTranslatedAttachmentName(attachmentId).copy().withStyle(ChatFormatting.AQUA)));
        }
        return lines;
    }

    /**
     * Reach is the farthest finite distance in the bullet's damage-adjust pairs plus 4, clamped to
     * 16..96. Distances of 30, 60 and infinity give 60 + 4 = 64. With no finite distance above
     * zero it falls back to speed times life in seconds, clamped to 16..96, so 5 and 10 give 50.
     * It returns 24 for non-guns, missing gun data or any reflective error.
     */
    public static float getAttackReach(ItemStack stack) {
        ensureInitialized();
        if (!apiAvailable || !isGunItem(stack)) {
            return 24.0F;
        }

        try {
            Object gunData = getGunData(stack);
            if (gunData == null) {
                return 24.0F;
            }

            Object bulletData = gunDataGetBulletDataMethod.invoke(gunData);
            float maxFiniteDistance = 0.0F;
            Object extraDamage = bulletDataGetExtraDamageMethod.invoke(bulletData);
            if (extraDamage != null) {
                Object damageAdjust = extraDamageGetDamageAdjustMethod.invoke(extraDamage);
                if (damageAdjust instanceof List<?> list) {
                    for (Object pair : list) {
                        float distance = ((Number) distanceDamagePairGetDistanceMethod.invoke(pair)).floatValue();
                        // Infinite or NaN distances are skipped so they cannot push the reach to
                        // the clamp ceiling.
                        if (Float.isFinite(distance)) {
                            maxFiniteDistance = Math.max(maxFiniteDistance, distance);
                        }
                    }
                }
            }

            if (maxFiniteDistance > 0.0F) {
                return Mth.clamp(maxFiniteDistance + 4.0F, 16.0F, 96.0F);
            }

            float speed = ((Number) bulletDataGetSpeedMethod.invoke(bulletData)).floatValue();
            float lifeSecond = ((Number) bulletDataGetLifeSecondMethod.invoke(bulletData)).floatValue();
            return Mth.clamp(speed * lifeSecond, 16.0F, 96.0F);
        } catch (Exception ignored) {
            return 24.0F;
        }
    }

    /**
     * Always returns handled=true; shotFired is true only when the shoot call reports SUCCESS. A
     * tick returns early for a draw needed or pending, a reload or bolt pending, a body not yet
     * turned, or an obstructed line. Otherwise it fires and converts the result name into a
     * cooldown: shot interval, reload or bolt time, or draw time, each turned from milliseconds
     * into ticks. A non-gun main hand waits 20 ticks and any exception waits 10.
     */
    public static AttackResult performNpcGunAttack(LivingEntity shooter, LivingEntity target, float unitSpreadMultiplier, boolean forceDraw) {
        ensureInitialized();
        ItemStack gunStack = shooter.getMainHandItem();
        if (!apiAvailable || !isGunItem(gunStack)) {
            return new AttackResult(true, false, 20);
        }

        try {
            // Refills dummy ammo before every attack, so a gun that came to the NPC by another
            // route is also prepared.
            prepareNpcGunStack(gunStack);
            Object operator = gunOperatorFromLivingEntityMethod.invoke(null, shooter);
            Object dataHolder = gunOperatorGetDataHolderMethod.invoke(operator);
            Supplier<ItemStack> currentGunSupplier = (Supplier<ItemStack>) dataHolderCurrentGunItemField.get(dataHolder);

            // With no current gun supplier on the data holder, or when the caller forces it, the
            // gun is drawn first and this call only waits for the draw time without shooting.
            if (forceDraw || currentGunSupplier == null) {
                gunOperatorDrawMethod.invoke(operator, (Supplier<ItemStack>) shooter::getMainHandItem);
                return new AttackResult(true, false, msToTicks(getDrawTimeMs(gunStack)));
            }

            // Pending states are checked in the order draw, reload, bolt; the first one with time
            // left sets the wait and no shot is attempted.
            long drawCooldownMs = getDrawCooldownMs(gunStack, dataHolder);
            if (drawCooldownMs > 0L) {
                return new AttackResult(true, false, msToTicks(drawCooldownMs));
            }
            long reloadCooldownMs = getReloadCooldownMs(operator, gunStack, dataHolder);
            if (reloadCooldownMs > 0L) {
                return new AttackResult(true, false, msToTicks(reloadCooldownMs));
            }
            long boltCooldownMs = getBoltCooldownMs(gunStack, dataHolder);
            if (boltCooldownMs > 0L) {
                return new AttackResult(true, false, msToTicks(boltCooldownMs));
            }

            float yaw = computeYaw(shooter, target);
            float pitch = computePitch(shooter, target);
            // The facing is set first and only then compared, since entities whose visual rotation
            // is decoupled may turn their body over several ticks and need the retry path.
            applyFacing(shooter, yaw, pitch);
            if (!isNpcFacingReadyToFire(shooter, yaw)) {
                return new AttackResult(true, false, NPC_ALIGNMENT_RETRY_TICKS);
            }
            if (isNpcShotObstructed(shooter, target)) {
                return new AttackResult(true, false, NPC_OBSTRUCTED_RETRY_TICKS);
            }
            // Temporarily scale the cached inaccuracy for this shot, restored afterwards
            Object cacheProperty = gunOperatorGetCachePropertyMethod.invoke(operator);
            Map<Object, Float> originalInaccuracy = cloneCachedInaccuracyMap(cacheProperty);
            if (!originalInaccuracy.isEmpty()) {
                Map<Object, Float> scaled = new HashMap<>();
                // The combined factor has a floor of 0.01 so that a zero or negative unit
                // multiplier cannot wipe out the spread; a unit multiplier of 0.8 gives 1.35 × 0.8
                // = 1.08, so a cached 2.0 becomes 2.16.
                float finalMultiplier = Math.max(0.01F, GLOBAL_NPC_SPREAD_MULTIPLIER * unitSpreadMultiplier);
                for (Map.Entry<Object, Float> entry : originalInaccuracy.entrySet()) {
                    scaled.put(entry.getKey(), Math.max(0.0F, entry.getValue() * finalMultiplier));
                }
                applyCachedInaccuracyMap(cacheProperty, scaled);
            }

            Object shootResult;
            // The finally block puts the original inaccuracy values back even when shoot throws,
            // so the scaled spread applies to this single call only.
            try {
                // The suppliers return the pitch and yaw computed above rather than the entity's
                // current rotation, so the shot follows the aim even when the body rotation
                // differs.
                shootResult = gunOperatorShootMethod.invoke(operator, (Supplier<Float>) () -> pitch, (Supplier<Float>) () -> yaw);
            } finally {
                if (!originalInaccuracy.isEmpty()) {
                    applyCachedInaccuracyMap(cacheProperty, originalInaccuracy);
                }
            }
            // The result enum is compared by constant name, so its class never has to be
            // referenced directly.
            String resultName = ((Enum<?>) shootResult).name();
            return switch (resultName) {
                case "SUCCESS" -> {
                    yield new AttackResult(true, true, msToTicks(getShootCooldownMs(shooter, gunStack, dataHolder)));
                }
                case "COOL_DOWN" -> new AttackResult(true, false, msToTicks(getShootCooldownMs(shooter, gunStack, dataHolder)));
                // Out of ammo starts a reload; when the synced or timestamp-based countdown is
                // still zero right after, the gun's configured empty-reload cooldown time is used
                // as the wait.
                case "NO_AMMO" -> {
                    gunOperatorReloadMethod.invoke(operator);
                    long reloadMs = getReloadCooldownMs(operator, gunStack, dataHolder);
                    if (reloadMs <= 0L) {
                        reloadMs = getConfiguredReloadDurationMs(gunStack, true);
                    }
                    yield new AttackResult(true, false, msToTicks(reloadMs));
                }
                // A gun that needs its bolt cycled starts the bolt; when no bolt time is measured
                // yet, the configured bolt action time is used.
                case "NEED_BOLT" -> {
                    gunOperatorBoltMethod.invoke(operator);
                    long boltMs = getBoltCooldownMs(gunStack, dataHolder);
                    if (boltMs <= 0L) {
                        boltMs = getConfiguredBoltDurationMs(gunStack);
                    }
                    yield new AttackResult(true, false, msToTicks(boltMs));
                }
                case "NOT_DRAW" -> {
                    gunOperatorDrawMethod.invoke(operator, (Supplier<ItemStack>) shooter::getMainHandItem);
                    yield new AttackResult(true, false, msToTicks(getDrawTimeMs(gunStack)));
                }
                // In-progress states wait at least 1 ms, which msToTicks turns into at least one
                // tick.
                case "IS_RELOADING" -> new AttackResult(true, false, msToTicks(Math.max(1L, getReloadCooldownMs(operator, gunStack, dataHolder))));
                case "IS_DRAWING" -> new AttackResult(true, false, msToTicks(Math.max(1L, getDrawCooldownMs(gunStack, dataHolder))));
                case "IS_BOLTING" -> new AttackResult(true, false, msToTicks(Math.max(1L, getBoltCooldownMs(gunStack, dataHolder))));
                // Any result name not listed above waits 5 ticks.
                default -> new AttackResult(true, false, 5);
            };
        } catch (Exception e) {
            System.err.println("[HundredYearsWar] TACZ npc attack failed: " + e.getMessage());
            return new AttackResult(true, false, 10);
        }
    }

    // NPC guns get effectively unlimited dummy ammo
    public static void prepareNpcGunStack(ItemStack stack) {
        ensureInitialized();
        if (!apiAvailable || !isGunItem(stack)) {
            return;
        }

        try {
            // Dummy ammo and its maximum are both set to Integer.MAX_VALUE; a failure is logged
            // and the stack is left as it was.
            iGunSetDummyAmmoAmountMethod.invoke(stack.getItem(), stack, Integer.MAX_VALUE);
            iGunSetMaxDummyAmmoAmountMethod.invoke(stack.getItem(), stack, Integer.MAX_VALUE);
        } catch (Exception e) {
            System.err.println("[HundredYearsWar] Failed to prepare TACZ gun stack: " + e.getMessage());
        }
    }

    /**
     * Reverses prepareNpcGunStack on a stack leaving an NPC: both dummy ammo amounts are set to 0.
     * If the reflective call throws, the two NBT keys are removed directly instead. The same stack
     * instance is returned in every case.
     */
    public static ItemStack prepareDroppedGunStack(ItemStack stack) {
        ensureInitialized();
        if (!apiAvailable || !isGunItem(stack)) {
            return stack;
        }

        try {
            iGunSetDummyAmmoAmountMethod.invoke(stack.getItem(), stack, 0);
            iGunSetMaxDummyAmmoAmountMethod.invoke(stack.getItem(), stack, 0);
        } catch (Exception ignored) {
            CompoundTag tag = ItemStackNbtCompat.getTag(stack);
            if (tag != null) {
                tag.remove("DummyAmmo");
                tag.remove("MaxDummyAmmo");
            }
        }
        return stack;
    }

    /**
     * A null shooter passes an empty stack, and getOrRepairNpcReloadScriptData returns null for it
     * at the type check.
     */
    public static void repairNpcReloadState(LivingEntity shooter) {
        getOrRepairNpcReloadScriptData(shooter, shooter != null ? shooter.getMainHandItem() : ItemStack.EMPTY);
    }

    /**
     * Works only for BaseTaczCombatEntity shooters whose held gun reloads through a script. While
     * a reload with a valid timestamp is running it returns the data holder's script data if
     * present. If the script data is missing, it resets the reload state and calls reload again so
     * that fresh script data is created, then returns whatever script data the holder has
     * afterwards. It returns null in every other case and on errors.
     */
    public static Object getOrRepairNpcReloadScriptData(LivingEntity shooter, ItemStack stack) {
        ensureInitialized();
        if (!apiAvailable || !(shooter instanceof BaseTaczCombatEntity) || !usesScriptedReload(stack)) {
            return null;
        }

        boolean activatedRepair = false;
        try {
            // A call made while this thread is already repairing returns null at once rather than
            // starting a second reset and reload.
            if (NPC_RELOAD_SCRIPT_REPAIR_ACTIVE.get()) {
                return null;
            }

            Object operator = gunOperatorFromLivingEntityMethod.invoke(null, shooter);
            Object dataHolder = gunOperatorGetDataHolderMethod.invoke(operator);
            Object reloadStateType = dataHolderReloadStateTypeField.get(dataHolder);
            if (reloadStateType == null || !(boolean) reloadStateTypeIsReloadingMethod.invoke(reloadStateType)) {
                return null;
            }

            long reloadTimestamp = ((Number) dataHolderReloadTimestampField.get(dataHolder)).longValue();
            // A negative reload timestamp means no reload is running, so nothing needs repairing.
            if (reloadTimestamp < 0L) {
                return null;
            }

            Object scriptData = dataHolderScriptDataField == null ? null : dataHolderScriptDataField.get(dataHolder);
            if (scriptData != null) {
                return scriptData;
            }

            // Reloading without script data: reset and restart the reload so the script state is rebuilt
            NPC_RELOAD_SCRIPT_REPAIR_ACTIVE.set(true);
            // Tracks whether this call set the thread-local flag, so that only the call that set
            // it clears it in finally; a nested call that returned early leaves the outer call's
            // flag untouched.
            activatedRepair = true;
            resetReloadState(dataHolder);
            gunOperatorReloadMethod.invoke(operator);
            return dataHolderScriptDataField == null ? null : dataHolderScriptDataField.get(dataHolder);
        } catch (Exception e) {
            System.err.println("[HundredYearsWar] Failed to repair TACZ npc reload state: " + e.getMessage());
            return null;
        } finally {
            if (activatedRepair) {
                NPC_RELOAD_SCRIPT_REPAIR_ACTIVE.set(false);
            }
        }
    }

    /**
     * Chooses the shotgun or the regular multiplier, multiplies it by the global config value and
     * applies a floor of 0.01; a regular multiplier of 1.2 with config 0.5 gives 0.6.
     */
    public static float resolveNpcSpreadMultiplier(ItemStack stack, float regularMultiplier, float shotgunMultiplier) {
        double configuredMultiplier = HywGlobalModifierConfig.INSTANCE.getTaczSpreadMultiplier();
        return Math.max(0.01F, (float) ((isShotgunItem(stack) ? shotgunMultiplier : regularMultiplier) * configuredMultiplier));
    }

    /**
     * A gun counts as a shotgun when one shot fires more than one bullet, or else when its ammo id
     * path contains "12g". Non-guns, missing gun data and reflective errors give false.
     */
    public static boolean isShotgunItem(ItemStack stack) {
        ensureInitialized();
        if (!apiAvailable || !isGunItem(stack)) {
            return false;
        }

        try {
            Object gunData = getGunData(stack);
            if (gunData == null) {
                return false;
            }

            Object bulletData = gunDataGetBulletDataMethod.invoke(gunData);
            // The bullet amount handle is checked for null even though ensureInitialized sets it
            // before apiAvailable becomes true.
            if (bulletData != null && bulletDataGetBulletAmountMethod != null) {
                int bulletAmount = ((Number) bulletDataGetBulletAmountMethod.invoke(bulletData)).intValue();
                if (bulletAmount > 1) {
                    return true;
                }
            }

            Object ammoIdObject = gunDataGetAmmoIdMethod.invoke(gunData);
            if (!(ammoIdObject instanceof ResourceLocation ammoId)) {
                return false;
            }
            return ammoId.getPath().contains("12g");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A gun reloads through a script only when its gun index has a script in which both
     * start_reload and tick_reload are Lua functions.
     */
    public static boolean usesScriptedReload(ItemStack stack) {
        ensureInitialized();
        if (!apiAvailable || !isGunItem(stack)) {
            return false;
        }

        try {
            Object gunIndex = getCommonGunIndex(stack);
            if (gunIndex == null || commonGunIndexGetScriptMethod == null) {
                return false;
            }
            Object script = commonGunIndexGetScriptMethod.invoke(gunIndex);
            return isLuaFunction(script, "start_reload") && isLuaFunction(script, "tick_reload");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Passes the aiming flag to the operator obtained from the shooter; failures are only logged.
     */
    public static void setNpcAiming(LivingEntity shooter, boolean aiming) {
        ensureInitialized();
        if (!apiAvailable || shooter == null) {
            return;
        }
        try {
            Object operator = gunOperatorFromLivingEntityMethod.invoke(null, shooter);
            gunOperatorAimMethod.invoke(operator, aiming);
        } catch (Exception e) {
            System.err.println("[HundredYearsWar] Failed to update TACZ aiming state: " + e.getMessage());
        }
    }

    /**
     * For BaseTaczCombatEntity shooters the radius is multiplied by 1.5, rounded, with a minimum
     * of 1, and the volume is multiplied by 0.8. A radius of 64 at volume 1.0 becomes 96 at 0.8.
     * Other shooters pass through unchanged, and a radius of zero or less plays nothing.
     */
    public static void sendThirdPersonGunSound(LivingEntity shooter, int distance, ResourceLocation gunId, ResourceLocation gunDisplayId, String soundName, float volume, float pitch) {
        ensureInitialized();
        if (!apiAvailable || soundManagerSendSoundToNearbyMethod == null || shooter == null || distance <= 0) {
            return;
        }
        int adjustedDistance = distance;
        float adjustedVolume = volume;
        if (shooter instanceof BaseTaczCombatEntity) {
            adjustedDistance = Math.max(1, Math.round(distance * NPC_GUN_SOUND_DISTANCE_MULTIPLIER));
            adjustedVolume = volume * NPC_GUN_SOUND_VOLUME_MULTIPLIER;
        }
        try {
            soundManagerSendSoundToNearbyMethod.invoke(null, shooter, adjustedDistance, gunId, gunDisplayId, soundName, adjustedVolume, pitch);
        } catch (Exception e) {
            System.err.println("[HundredYearsWar] Failed to play TACZ third-person gun sound: " + e.getMessage());
        }
    }

    /**
     * Returns the operator's synced shoot cooldown in milliseconds, or 0 when the API is missing,
     * the shooter is null or the call fails.
     */
    public static long getSynShootCooldownMs(LivingEntity shooter) {
        ensureInitialized();
        if (!apiAvailable || shooter == null) {
            return 0L;
        }
        try {
            Object operator = gunOperatorFromLivingEntityMethod.invoke(null, shooter);
            return ((Number) gunOperatorGetSynShootCoolDownMethod.invoke(operator)).longValue();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * On the server side, for BaseCombatEntity shooters holding a gun, moves a freshly created
     * projectile from the eye position to a muzzle point. The point lies along the projectile's
     * direction of travel, to the main-hand side and slightly down. The point is pulled back if a
     * block lies between the eye and it, and the bullet's recorded start position is updated to
     * match. Other projectiles are returned untouched.
     */
    public static Entity adjustNpcBulletSpawn(Entity projectile, LivingEntity shooter, ItemStack gunStack) {
        ensureInitialized();
        if (!apiAvailable || projectile == null || shooter == null || projectile.level().isClientSide) {
            return projectile;
        }
        if (!(shooter instanceof BaseCombatEntity) || !isGunItem(gunStack)) {
            return projectile;
        }

        Vec3 forward = projectile.getDeltaMovement();
        // Without usable velocity there is no forward direction to build the muzzle frame from, so
        // the spawn is left as is.
        if (forward.lengthSqr() <= 1.0E-6D) {
            return projectile;
        }
        forward = forward.normalize();

        Vec3 eyePos = shooter.getEyePosition();
        Vec3 right = resolveNpcMuzzleRightVector(shooter, forward);
        // right × forward yields the upward axis of the shot frame; for a level shot toward +Z,
        // right is (-1, 0, 0) and up is (0, 1, 0).
        Vec3 up = right.cross(forward).normalize();
        // Offsets grow for wide shooters: a bounding-box width of 0.6 gives forward max(0.65, 0.51
        // + 0.18) = 0.69 and side max(0.22, 0.228) = 0.228.
        double forwardOffset = Math.max(NPC_MUZZLE_FORWARD_OFFSET, shooter.getBbWidth() * 0.85D + 0.18D);
        double sideOffset = Math.max(NPC_MUZZLE_SIDE_OFFSET, shooter.getBbWidth() * 0.38D);
        // Left-handed shooters mirror the side offset to the left of the shot direction.
        if (shooter.getMainArm() == HumanoidArm.LEFT) {
            sideOffset = -sideOffset;
        }
        // Riding shooters use a lower offset of -0.24 instead of -0.16.
        double verticalOffset = shooter.isPassenger() ? -0.24D : NPC_MUZZLE_VERTICAL_OFFSET;
        Vec3 desiredPos = eyePos.add(forward.scale(forwardOffset))
                .add(right.scale(sideOffset))
                .add(up.scale(verticalOffset));
        Vec3 clampedPos = clampNpcBulletSpawnToVisiblePath(shooter, eyePos, desiredPos, forward);

        projectile.setPos(clampedPos);
        // Previous-position fields are set to the new position so the first rendered frame does
        // not interpolate from the old spawn point.
        projectile.setOldPosAndRot();
        updateBulletStartPos(projectile, clampedPos);
        return projectile;
    }

    /**
     * Runs the lookups only once. A missing mod leaves apiAvailable false without logging. Any
     * missing class, method or field throws, is logged, and leaves apiAvailable false, so callers
     * never receive a partly resolved API. Handles found before the failure stay assigned, but
     * apiAvailable keeps them from being used.
     */
    private static void ensureInitialized() {
        if (initialized) {
            return;
        }
        initialized = true;
        modLoaded = ModList.get().isLoaded(MOD_ID);
        apiAvailable = false;

        if (!modLoaded) {
            return;
        }

        try {
            Class<?> gunOperatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            gunOperatorFromLivingEntityMethod = gunOperatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            gunOperatorDrawMethod = gunOperatorClass.getMethod("draw", Supplier.class);
            gunOperatorShootMethod = gunOperatorClass.getMethod("shoot", Supplier.class, Supplier.class);
            gunOperatorReloadMethod = gunOperatorClass.getMethod("reload");
            gunOperatorBoltMethod = gunOperatorClass.getMethod("bolt");
            gunOperatorAimMethod = gunOperatorClass.getMethod("aim", boolean.class);
            gunOperatorGetDataHolderMethod = gunOperatorClass.getMethod("getDataHolder");
            gunOperatorGetSynShootCoolDownMethod = gunOperatorClass.getMethod("getSynShootCoolDown");
            gunOperatorGetCachePropertyMethod = gunOperatorClass.getMethod("getCacheProperty");

            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            iGunGetGunIdMethod = iGunClass.getMethod("getGunId", ItemStack.class);
            iGunGetFireModeMethod = iGunClass.getMethod("getFireMode", ItemStack.class);
            iGunSetDummyAmmoAmountMethod = iGunClass.getMethod("setDummyAmmoAmount", ItemStack.class, int.class);
            iGunSetMaxDummyAmmoAmountMethod = iGunClass.getMethod("setMaxDummyAmmoAmount", ItemStack.class, int.class);
            fireModeClass = Class.forName("com.tacz.guns.api.item.gun.FireMode");
            attachmentTypeClass = Class.forName("com.tacz.guns.api.item.attachment.AttachmentType");
            // Attachment install and gun build both take a holder lookup provider; callers later
            // pass RegistryAccess.EMPTY for it.
            Class<?> holderLookupProviderClass = HolderLookup.Provider.class;
            iGunGetAttachmentIdMethod = iGunClass.getMethod("getAttachmentId", ItemStack.class, attachmentTypeClass);
            iGunAllowAttachmentMethod = iGunClass.getMethod("allowAttachment", ItemStack.class, ItemStack.class);
            iGunInstallAttachmentMethod = iGunClass.getMethod("installAttachment", holderLookupProviderClass, ItemStack.class, ItemStack.class);

            Class<?> gunItemBuilderClass = Class.forName("com.tacz.guns.api.item.builder.GunItemBuilder");
            gunItemBuilderCreateMethod = gunItemBuilderClass.getMethod("create");
            gunItemBuilderSetCountMethod = gunItemBuilderClass.getMethod("setCount", int.class);
            gunItemBuilderSetAmmoCountMethod = gunItemBuilderClass.getMethod("setAmmoCount", int.class);
            gunItemBuilderSetIdMethod = gunItemBuilderClass.getMethod("setId", ResourceLocation.class);
            gunItemBuilderSetFireModeMethod = gunItemBuilderClass.getMethod("setFireMode", fireModeClass);
            gunItemBuilderSetAmmoInBarrelMethod = gunItemBuilderClass.getMethod("setAmmoInBarrel", boolean.class);
            gunItemBuilderPutAttachmentMethod = gunItemBuilderClass.getMethod("putAttachment", attachmentTypeClass, ResourceLocation.class);
            gunItemBuilderBuildMethod = gunItemBuilderClass.getMethod("build", holderLookupProviderClass);

            Class<?> attachmentItemBuilderClass = Class.forName("com.tacz.guns.api.item.builder.AttachmentItemBuilder");
            attachmentItemBuilderCreateMethod = attachmentItemBuilderClass.getMethod("create");
            attachmentItemBuilderSetIdMethod = attachmentItemBuilderClass.getMethod("setId", ResourceLocation.class);
            attachmentItemBuilderBuildMethod = attachmentItemBuilderClass.getMethod("build");

            Class<?> timelessApiClass = Class.forName("com.tacz.guns.api.TimelessAPI");
            timelessApiGetCommonGunIndexMethod = timelessApiClass.getMethod("getCommonGunIndex", ResourceLocation.class);

            Class<?> commonGunIndexClass = Class.forName("com.tacz.guns.resource.index.CommonGunIndex");
            commonGunIndexGetGunDataMethod = commonGunIndexClass.getMethod("getGunData");
            commonGunIndexGetScriptMethod = commonGunIndexClass.getMethod("getScript");

            Class<?> gunDataClass = Class.forName("com.tacz.guns.resource.pojo.data.gun.GunData");
            gunDataGetShootIntervalMethod = gunDataClass.getMethod("getShootInterval", LivingEntity.class, fireModeClass, ItemStack.class);
            gunDataGetBulletDataMethod = gunDataClass.getMethod("getBulletData");
            gunDataGetReloadDataMethod = gunDataClass.getMethod("getReloadData");
            gunDataGetAmmoIdMethod = gunDataClass.getMethod("getAmmoId");
            gunDataGetDrawTimeMethod = gunDataClass.getMethod("getDrawTime");
            gunDataGetBoltActionTimeMethod = gunDataClass.getMethod("getBoltActionTime");
            gunDataGetBoltFeedTimeMethod = gunDataClass.getMethod("getBoltFeedTime");

            Class<?> attachmentCachePropertyClass = Class.forName("com.tacz.guns.resource.modifier.AttachmentCacheProperty");
            attachmentCachePropertyGetCacheMethod = attachmentCachePropertyClass.getMethod("getCache", String.class);

            Class<?> bulletDataClass = Class.forName("com.tacz.guns.resource.pojo.data.gun.BulletData");
            bulletDataGetSpeedMethod = bulletDataClass.getMethod("getSpeed");
            bulletDataGetLifeSecondMethod = bulletDataClass.getMethod("getLifeSecond");
            bulletDataGetExtraDamageMethod = bulletDataClass.getMethod("getExtraDamage");
            bulletDataGetBulletAmountMethod = bulletDataClass.getMethod("getBulletAmount");

            Class<?> extraDamageClass = Class.forName("com.tacz.guns.resource.pojo.data.gun.ExtraDamage");
            extraDamageGetDamageAdjustMethod = extraDamageClass.getMethod("getDamageAdjust");

            Class<?> distanceDamagePairClass = Class.forName("com.tacz.guns.resource.pojo.data.gun.ExtraDamage$DistanceDamagePair");
            distanceDamagePairGetDistanceMethod = distanceDamagePairClass.getMethod("getDistance");

            Class<?> gunReloadDataClass = Class.forName("com.tacz.guns.resource.pojo.data.gun.GunReloadData");
            gunReloadDataGetFeedMethod = gunReloadDataClass.getMethod("getFeed");
            gunReloadDataGetCooldownMethod = gunReloadDataClass.getMethod("getCooldown");

            Class<?> gunReloadTimeClass = Class.forName("com.tacz.guns.resource.pojo.data.gun.GunReloadTime");
            gunReloadTimeGetEmptyTimeMethod = gunReloadTimeClass.getMethod("getEmptyTime");
            gunReloadTimeGetTacticalTimeMethod = gunReloadTimeClass.getMethod("getTacticalTime");

            Class<?> soundManagerClass = Class.forName("com.tacz.guns.sound.SoundManager");
            soundManagerSendSoundToNearbyMethod = soundManagerClass.getMethod("sendSoundToNearby", LivingEntity.class, int.class, ResourceLocation.class, ResourceLocation.class, String.class, float.class, float.class);

            Class<?> shooterDataHolderClass = Class.forName("com.tacz.guns.entity.shooter.ShooterDataHolder");
            dataHolderBaseTimestampField = shooterDataHolderClass.getField("baseTimestamp");
            dataHolderCurrentGunItemField = shooterDataHolderClass.getField("currentGunItem");
            dataHolderDrawTimestampField = shooterDataHolderClass.getField("drawTimestamp");
            dataHolderShootTimestampField = shooterDataHolderClass.getField("shootTimestamp");
            dataHolderReloadTimestampField = shooterDataHolderClass.getField("reloadTimestamp");
            dataHolderReloadStateTypeField = shooterDataHolderClass.getField("reloadStateType");
            dataHolderScriptDataField = shooterDataHolderClass.getField("scriptData");
            dataHolderBoltTimestampField = shooterDataHolderClass.getField("boltTimestamp");
            dataHolderIsBoltingField = shooterDataHolderClass.getField("isBolting");

            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            Class<?> reloadStateTypeClass = Class.forName("com.tacz.guns.api.entity.ReloadState$StateType");
            Class<?> luaValueClass = Class.forName("org.luaj.vm2.LuaValue");
            gunOperatorGetSynReloadStateMethod = gunOperatorClass.getMethod("getSynReloadState");
            reloadStateGetCountDownMethod = reloadStateClass.getMethod("getCountDown");
            reloadStateTypeIsReloadingMethod = reloadStateTypeClass.getMethod("isReloading");
            reloadStateTypeIsReloadingEmptyMethod = reloadStateTypeClass.getMethod("isReloadingEmpty");
            reloadStateTypeIsReloadingTacticalMethod = reloadStateTypeClass.getMethod("isReloadingTactical");
            // NOT_RELOADING is read once here for resetReloadState.
            reloadStateTypeNotReloadingValue = Enum.valueOf((Class<Enum>) reloadStateTypeClass, "NOT_RELOADING");
            luaValueGetMethod = luaValueClass.getMethod("get", String.class);
            luaValueIsFunctionMethod = luaValueClass.getMethod("isfunction");

            entityKineticBulletClass = Class.forName("com.tacz.guns.entity.EntityKineticBullet");
            // startPos is not public, so it is found as a declared field and made accessible for
            // updateBulletStartPos.
            entityKineticBulletStartPosField = entityKineticBulletClass.getDeclaredField("startPos");
            entityKineticBulletStartPosField.setAccessible(true);

            apiAvailable = true;
        } catch (Exception e) {
            apiAvailable = false;
            System.err.println("[HundredYearsWar] Failed to initialize TACZ integration: " + e.getMessage());
        }
    }

    /**
     * Resolves the stack's gun id to its common gun index through the API's Optional; an absent
     * index gives null. Reflective exceptions propagate to the calling method, which catches them.
     */
    private static Object getCommonGunIndex(ItemStack stack) throws Exception {
        Object gunId = iGunGetGunIdMethod.invoke(stack.getItem(), stack);
        Optional<?> optional = (Optional<?>) timelessApiGetCommonGunIndexMethod.invoke(null, gunId);
        return optional.orElse(null);
    }

    /**
     * Null when the gun id has no registered index, which callers treat as "no data" and turn into
     * their default values.
     */
    private static Object getGunData(ItemStack stack) throws Exception {
        Object gunIndex = getCommonGunIndex(stack);
        return gunIndex == null ? null : commonGunIndexGetGunDataMethod.invoke(gunIndex);
    }

    /**
     * Fills the builder with id, count (at least 1), ammo (at least 0) and barrel flag, and sets
     * the fire mode by upper-cased enum name, so "auto" becomes AUTO. A blank name keeps the
     * builder's default mode. An unknown mode name or a malformed id throws to the caller, which
     * logs and returns an empty stack.
     */
    private static ItemStack buildGunItemStack(String gunId, int count, int ammoCount, boolean ammoInBarrel, String fireModeName) throws Exception {
        Object builder = gunItemBuilderCreateMethod.invoke(null);
        gunItemBuilderSetIdMethod.invoke(builder, ResourceLocation.parse(gunId));
        gunItemBuilderSetCountMethod.invoke(builder, Math.max(count, 1));
        gunItemBuilderSetAmmoCountMethod.invoke(builder, Math.max(ammoCount, 0));
        gunItemBuilderSetAmmoInBarrelMethod.invoke(builder, ammoInBarrel);
        if (fireModeName != null && !fireModeName.isBlank()) {
            Enum<?> fireMode = Enum.valueOf((Class<Enum>) fireModeClass, fireModeName.toUpperCase(Locale.ROOT));
            gunItemBuilderSetFireModeMethod.invoke(builder, fireMode);
        }
        Object built = gunItemBuilderBuildMethod.invoke(builder, RegistryAccess.EMPTY);
        return built instanceof ItemStack itemStack ? itemStack : ItemStack.EMPTY;
    }

    /**
     * Weighted pick over entries with a non-blank id; other entries take no part in either the
     * total or the walk. Negative weights count as 0. For weights 1 and 3 the total is 4, and a
     * roll of 2.5 passes the first entry (cumulative 1) and stops at the second (cumulative 4).
     * Returns null for a null or empty pool, or when the total weight is not positive.
     */
    @Nullable
    private static EquipmentTaczGunData selectWeightedGun(@Nullable List<EquipmentTaczGunData> gunPool) {
        if (gunPool == null || gunPool.isEmpty()) {
            return null;
        }
        double totalWeight = 0.0D;
        for (EquipmentTaczGunData entry : gunPool) {
            if (entry != null && entry.getId() != null && !entry.getId().isBlank()) {
                totalWeight += Math.max(0.0D, entry.getWeight());
            }
        }
        if (totalWeight <= 0.0D) {
            return null;
        }

        double randomValue = ThreadLocalRandom.current().nextDouble(totalWeight);
        double cumulativeWeight = 0.0D;
        for (EquipmentTaczGunData entry : gunPool) {
            if (entry == null || entry.getId() == null || entry.getId().isBlank()) {
                continue;
            }
            cumulativeWeight += Math.max(0.0D, entry.getWeight());
            if (randomValue <= cumulativeWeight) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Only the map's values are used; each non-blank attachment id is installed if the gun allows
     * it, and the keys are ignored.
     */
    private static void applyFixedAttachments(ItemStack gunStack, @Nullable Map<String, String> attachments) {
        if (!isGunItem(gunStack) || attachments == null || attachments.isEmpty()) {
            return;
        }
        for (String attachmentId : attachments.values()) {
            if (attachmentId == null || attachmentId.isBlank()) {
                continue;
            }
            installAttachmentIfAllowed(gunStack, attachmentId);
        }
    }

    /**
     * Each pool whose key names an attachment type constant, matched case-insensitively, gives at
     * most one randomly chosen attachment; pools with unknown keys are skipped.
     */
    private static void applyRandomAttachments(ItemStack gunStack, @Nullable Map<String, List<EquipmentWeightedAttachmentData>> attachmentPools) {
        if (!isGunItem(gunStack) || attachmentPools == null || attachmentPools.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<EquipmentWeightedAttachmentData>> entry : attachmentPools.entrySet()) {
            if (!isValidAttachmentType(entry.getKey())) {
                continue;
            }
            EquipmentWeightedAttachmentData selected = selectWeightedAttachment(gunStack, entry.getValue());
            if (selected == null || selected.getId() == null || selected.getId().isBlank()) {
                continue;
            }
            installAttachmentIfAllowed(gunStack, selected.getId());
        }
    }

    /**
     * Candidates are entries with a positive weight that are either id-less or allowed on the gun
     * as it stands. The pick is weighted the same way as selectWeightedGun: weights 2 and 2 give a
     * total of 4, and a roll of 1.5 returns the first entry. If rounding lets the roll pass every
     * cumulative weight, the last candidate is returned.
     */
    @Nullable
    private static EquipmentWeightedAttachmentData selectWeightedAttachment(ItemStack gunStack, @Nullable List<EquipmentWeightedAttachmentData> pool) {
        if (pool == null || pool.isEmpty()) {
            return null;
        }
        List<EquipmentWeightedAttachmentData> candidates = new ArrayList<>();
        for (EquipmentWeightedAttachmentData entry : pool) {
            if (entry == null || entry.getWeight() <= 0.0D) {
                continue;
            }
            String id = entry.getId();
            // Entries without an id stay as candidates (selecting one installs nothing)
            if (id == null || id.isBlank()) {
                candidates.add(entry);
                continue;
            }
            if (isAttachmentAllowed(gunStack, id)) {
                candidates.add(entry);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }

        double totalWeight = 0.0D;
        for (EquipmentWeightedAttachmentData entry : candidates) {
            totalWeight += Math.max(0.0D, entry.getWeight());
        }
        if (totalWeight <= 0.0D) {
            return null;
        }

        double randomValue = ThreadLocalRandom.current().nextDouble(totalWeight);
        double cumulativeWeight = 0.0D;
        for (EquipmentWeightedAttachmentData entry : candidates) {
            cumulativeWeight += Math.max(0.0D, entry.getWeight());
            if (randomValue <= cumulativeWeight) {
                return entry;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Checks compatibility and then builds a separate attachment stack for the install, so a
     * permitted attachment is built twice. A disallowed or unbuildable attachment returns false;
     * install errors are logged and return false.
     */
    private static boolean installAttachmentIfAllowed(ItemStack gunStack, String attachmentId) {
        if (!isAttachmentAllowed(gunStack, attachmentId)) {
            return false;
        }
        try {
            ItemStack attachmentStack = createAttachmentStack(attachmentId);
            if (attachmentStack.isEmpty()) {
                return false;
            }
            iGunInstallAttachmentMethod.invoke(gunStack.getItem(), RegistryAccess.EMPTY, gunStack, attachmentStack);
            return true;
        } catch (Exception e) {
            System.err.println("[HundredYearsWar] Failed to install TACZ attachment " + attachmentId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * False for non-guns, blank ids, ids that build an empty stack, and any reflective error;
     * otherwise the gun's own allowAttachment answer.
     */
    private static boolean isAttachmentAllowed(ItemStack gunStack, String attachmentId) {
        if (!isGunItem(gunStack) || attachmentId == null || attachmentId.isBlank()) {
            return false;
        }
        try {
            ItemStack attachmentStack = createAttachmentStack(attachmentId);
            return !attachmentStack.isEmpty()
                    && Boolean.TRUE.equals(iGunAllowAttachmentMethod.invoke(gunStack.getItem(), gunStack, attachmentStack));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds the attachment stack from the parsed id; a malformed id throws, and a non-stack build
     * result becomes an empty stack.
     */
    private static ItemStack createAttachmentStack(String attachmentId) throws Exception {
        Object builder = attachmentItemBuilderCreateMethod.invoke(null);
        attachmentItemBuilderSetIdMethod.invoke(builder, ResourceLocation.parse(attachmentId));
        Object built = attachmentItemBuilderBuildMethod.invoke(builder);
        return built instanceof ItemStack itemStack ? itemStack : ItemStack.EMPTY;
    }

    /**
     * Valid only when the upper-cased name matches an attachment type enum constant; blank or
     * unknown names give false.
     */
    private static boolean isValidAttachmentType(@Nullable String attachmentType) {
        if (attachmentType == null || attachmentType.isBlank()) {
            return false;
        }
        try {
            Enum.valueOf((Class<Enum>) attachmentTypeClass, attachmentType.toUpperCase(Locale.ROOT));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null for non-guns, for ids that are not ResourceLocations and for reflective errors.
     */
    @Nullable
    private static ResourceLocation getGunId(ItemStack gunStack) {
        if (!isGunItem(gunStack)) {
            return null;
        }
        try {
            Object gunId = iGunGetGunIdMethod.invoke(gunStack.getItem(), gunStack);
            return gunId instanceof ResourceLocation resourceLocation ? resourceLocation : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Asks the gun for its attachment in every attachment type except NONE, in enum declaration
     * order. Empty placeholders are dropped and ids are deduplicated by their string form, keeping
     * the first one found. A failing type is skipped without affecting the others.
     */
    private static List<ResourceLocation> getInstalledAttachmentIds(ItemStack gunStack) {
        if (!isGunItem(gunStack) || attachmentTypeClass == null || iGunGetAttachmentIdMethod == null) {
            return List.of();
        }
        Map<String, ResourceLocation> attachments = new LinkedHashMap<>();
        Object[] attachmentTypes = attachmentTypeClass.getEnumConstants();
        if (attachmentTypes == null) {
            return List.of();
        }
        for (Object attachmentType : attachmentTypes) {
            if (!(attachmentType instanceof Enum<?> attachmentEnum) || "NONE".equals(attachmentEnum.name())) {
                continue;
            }
            try {
                Object attachmentId = iGunGetAttachmentIdMethod.invoke(gunStack.getItem(), gunStack, attachmentType);
                if (attachmentId instanceof ResourceLocation resourceLocation
                        && !isEmptyAttachmentId(resourceLocation)) {
                    attachments.putIfAbsent(resourceLocation.toString(), resourceLocation);
                }
            } catch (Exception ignored) {
            }
        }
        return new ArrayList<>(attachments.values());
    }

    /**
     * The gun mod's "empty" id in its own namespace marks an empty slot and is treated like a
     * missing attachment.
     */
    private static boolean isEmptyAttachmentId(ResourceLocation attachmentId) {
        return attachmentId == null || (MOD_ID.equals(attachmentId.getNamespace()) && "empty".equals(attachmentId.getPath()));
    }

    /**
     * Reads the saved hand items as a list tag (NBT type 9) of compounds (type 10); a missing list
     * or an out-of-range index gives an empty stack, and parseOptional turns an unreadable entry
     * into an empty stack as well.
     */
    private static ItemStack readSavedHandItem(CompoundTag entityData, int index) {
        if (!entityData.contains("HandItems", 9)) {
            return ItemStack.EMPTY;
        }
        ListTag handItems = entityData.getList("HandItems", 10);
        if (index < 0 || index >= handItems.size()) {
            return ItemStack.EMPTY;
        }
        return ItemStack.parseOptional(RegistryAccess.EMPTY, handItems.getCompound(index));
    }

    /**
     * Builds the key namespace.gun.path.name, so namespace "a" and path "b" give "a.gun.b.name".
     */
    private static Component getTranslatedGunName(ResourceLocation gunId) {
        return Component.translatable(gunId.getNamespace() + ".gun." + gunId.getPath() + ".name");
    }

    private static Component getTranslatedAttachmentName(ResourceLocation attachmentId) {
        return Component.translatable(attachmentId.getNamespace() + ".attachment." + attachmentId.getPath() + ".name");
    }

    /**
     * Looks up the named field on the Lua value and checks that it is a function; a null script or
     * missing handles give false.
     */
    private static boolean isLuaFunction(Object luaValue, String fieldName) throws Exception {
        if (luaValue == null || luaValueGetMethod == null || luaValueIsFunctionMethod == null) {
            return false;
        }
        Object fieldValue = luaValueGetMethod.invoke(luaValue, fieldName);
        return fieldValue != null && Boolean.TRUE.equals(luaValueIsFunctionMethod.invoke(fieldValue));
    }

    /**
     * Draw time is given in seconds and is converted to milliseconds, so 0.5 becomes 500; missing
     * data gives 0.
     */
    private static long getDrawTimeMs(ItemStack stack) throws Exception {
        Object gunData = getGunData(stack);
        if (gunData == null) {
            return 0L;
        }
        return Math.max(0L, (long) (((Number) gunDataGetDrawTimeMethod.invoke(gunData)).floatValue() * 1000.0F));
    }

    /**
     * The draw timestamp is compared with wall-clock milliseconds. Remaining time is the draw time
     * minus the elapsed time minus a 5 ms margin, floored at 0. A 500 ms draw started 200 ms ago
     * gives 295. A negative timestamp means no draw is in progress.
     */
    private static long getDrawCooldownMs(ItemStack stack, Object dataHolder) throws Exception {
        long drawTimestamp = ((Number) dataHolderDrawTimestampField.get(dataHolder)).longValue();
        if (drawTimestamp < 0L) {
            return 0L;
        }
        long drawTimeMs = getDrawTimeMs(stack);
        return Math.max(drawTimeMs - (System.currentTimeMillis() - drawTimestamp) - 5L, 0L);
    }

    /**
     * The shoot timestamp is relative to the holder's base timestamp, so the current time is made
     * relative the same way before subtracting. With an interval of 100, base 1000, shot at 5000
     * and now 6050, the elapsed time is 50 and the result is 100 - 50 - 5 = 45. The interval
     * depends on the shooter and the gun's current fire mode.
     */
    private static long getShootCooldownMs(LivingEntity shooter, ItemStack stack, Object dataHolder) throws Exception {
        long baseTimestamp = ((Number) dataHolderBaseTimestampField.get(dataHolder)).longValue();
        long shootTimestamp = ((Number) dataHolderShootTimestampField.get(dataHolder)).longValue();
        if (shootTimestamp < 0L) {
            return 0L;
        }
        Object gunData = getGunData(stack);
        if (gunData == null) {
            return 0L;
        }
        Object fireMode = iGunGetFireModeMethod.invoke(stack.getItem(), stack);
        long intervalMs = ((Number) gunDataGetShootIntervalMethod.invoke(gunData, shooter, fireMode, stack)).longValue();
        long relativeNow = System.currentTimeMillis() - baseTimestamp;
        return Math.max(intervalMs - (relativeNow - shootTimestamp) - 5L, 0L);
    }

    /**
     * Returns 0 unless reloading. A positive synced countdown from the operator wins. Otherwise
     * the time left is computed from the reload timestamp: for an empty or tactical reload, it
     * counts down to the feed time first and then to the cooldown time. For an empty reload with
     * feed 2.0 s and cooldown 2.5 s, 2200 ms in gives 300 ms left. Other reload states give 0.
     */
    private static long getReloadCooldownMs(Object operator, ItemStack stack, Object dataHolder) throws Exception {
        Object reloadStateType = dataHolderReloadStateTypeField.get(dataHolder);
        if (reloadStateType == null || !(boolean) reloadStateTypeIsReloadingMethod.invoke(reloadStateType)) {
            return 0L;
        }
        long syncedCountDown = getSyncedReloadCountDown(operator);
        if (syncedCountDown > 0L) {
            return syncedCountDown;
        }
        long reloadTimestamp = ((Number) dataHolderReloadTimestampField.get(dataHolder)).longValue();
        if (reloadTimestamp < 0L) {
            return 0L;
        }
        Object gunData = getGunData(stack);
        if (gunData == null) {
            return 0L;
        }
        Object reloadData = gunDataGetReloadDataMethod.invoke(gunData);
        Object feedTime = gunReloadDataGetFeedMethod.invoke(reloadData);
        Object cooldownTime = gunReloadDataGetCooldownMethod.invoke(reloadData);
        long progressTime = System.currentTimeMillis() - reloadTimestamp;
        if ((boolean) reloadStateTypeIsReloadingEmptyMethod.invoke(reloadStateType)) {
            long feedMs = (long) (((Number) gunReloadTimeGetEmptyTimeMethod.invoke(feedTime)).floatValue() * 1000.0F);
            long finishMs = (long) (((Number) gunReloadTimeGetEmptyTimeMethod.invoke(cooldownTime)).floatValue() * 1000.0F);
            if (progressTime < feedMs) {
                return feedMs - progressTime;
            }
            if (progressTime < finishMs) {
                return finishMs - progressTime;
            }
            return 0L;
        }
        if ((boolean) reloadStateTypeIsReloadingTacticalMethod.invoke(reloadStateType)) {
            long feedMs = (long) (((Number) gunReloadTimeGetTacticalTimeMethod.invoke(feedTime)).floatValue() * 1000.0F);
            long finishMs = (long) (((Number) gunReloadTimeGetTacticalTimeMethod.invoke(cooldownTime)).floatValue() * 1000.0F);
            if (progressTime < feedMs) {
                return feedMs - progressTime;
            }
            if (progressTime < finishMs) {
                return finishMs - progressTime;
            }
        }
        return 0L;
    }

    /**
     * A negative synced countdown is clamped to 0, so the timestamp-based calculation is used
     * instead.
     */
    private static long getSyncedReloadCountDown(Object operator) throws Exception {
        if (operator == null || gunOperatorGetSynReloadStateMethod == null || reloadStateGetCountDownMethod == null) {
            return 0L;
        }
        Object reloadState = gunOperatorGetSynReloadStateMethod.invoke(operator);
        if (reloadState == null) {
            return 0L;
        }
        long countDown = ((Number) reloadStateGetCountDownMethod.invoke(reloadState)).longValue();
        return Math.max(countDown, 0L);
    }

    /**
     * The full reload length taken from the reload cooldown times, in milliseconds: the empty time
     * for an empty reload, the tactical time otherwise.
     */
    private static long getConfiguredReloadDurationMs(ItemStack stack, boolean emptyReload) throws Exception {
        Object gunData = getGunData(stack);
        if (gunData == null) {
            return 0L;
        }
        Object reloadData = gunDataGetReloadDataMethod.invoke(gunData);
        Object cooldownTime = gunReloadDataGetCooldownMethod.invoke(reloadData);
        if (emptyReload) {
            return (long) (((Number) gunReloadTimeGetEmptyTimeMethod.invoke(cooldownTime)).floatValue() * 1000.0F);
        }
        return (long) (((Number) gunReloadTimeGetTacticalTimeMethod.invoke(cooldownTime)).floatValue() * 1000.0F);
    }

    /**
     * Time left is the configured bolt action time minus the time since the bolt started, floored
     * at 0; 0 when no bolt is in progress or its timestamp is negative.
     */
    private static long getBoltCooldownMs(ItemStack stack, Object dataHolder) throws Exception {
        boolean isBolting = (boolean) dataHolderIsBoltingField.get(dataHolder);
        if (!isBolting) {
            return 0L;
        }
        long boltTimestamp = ((Number) dataHolderBoltTimestampField.get(dataHolder)).longValue();
        if (boltTimestamp < 0L) {
            return 0L;
        }
        long total = getConfiguredBoltDurationMs(stack);
        return Math.max(total - (System.currentTimeMillis() - boltTimestamp), 0L);
    }

    /**
     * Bolt action time is in seconds and becomes milliseconds, so 1.2 gives 1200; negative values
     * give 0.
     */
    private static long getConfiguredBoltDurationMs(ItemStack stack) throws Exception {
        Object gunData = getGunData(stack);
        if (gunData == null) {
            return 0L;
        }
        float boltActionTime = ((Number) gunDataGetBoltActionTimeMethod.invoke(gunData)).floatValue();
        return Math.max(0L, (long) (boltActionTime * 1000.0F));
    }

    /**
     * Copies the live "inaccuracy" cache map into a separate map with float values, so
     * performNpcGunAttack can overwrite the live map and later restore these values. Entries whose
     * values are not numbers are left out of the copy, and a missing or empty cache gives an empty
     * immutable map.
     */
    private static Map<Object, Float> cloneCachedInaccuracyMap(Object cacheProperty) throws Exception {
        if (cacheProperty == null) {
            return Map.of();
        }
        Object inaccuracyObj = attachmentCachePropertyGetCacheMethod.invoke(cacheProperty, "inaccuracy");
        if (!(inaccuracyObj instanceof Map<?, ?> map) || map.isEmpty()) {
            return Map.of();
        }
        Map<Object, Float> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof Number number) {
                copy.put(entry.getKey(), number.floatValue());
            }
        }
        return copy;
    }

    /**
     * Writes the values into the same map object the cache property returns, clearing it first, so
     * the operator keeps using its own map instance with the new contents.
     */
    private static void applyCachedInaccuracyMap(Object cacheProperty, Map<Object, Float> values) throws Exception {
        if (cacheProperty == null) {
            return;
        }
        Object inaccuracyObj = attachmentCachePropertyGetCacheMethod.invoke(cacheProperty, "inaccuracy");
        if (!(inaccuracyObj instanceof Map<?, ?> map)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<Object, Object> mutableMap = (Map<Object, Object>) map;
        mutableMap.clear();
        for (Map.Entry<Object, Float> entry : values.entrySet()) {
            mutableMap.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * One tick is 50 ms and partial ticks round up, with a minimum of one: 45 ms gives 1, 120 ms
     * gives 3, 0 ms gives 1.
     */
    private static int msToTicks(long milliseconds) {
        return Math.max(1, (int) Math.ceil(milliseconds / 50.0D));
    }

    /**
     * atan2 measures the angle from +X, and 90 degrees is subtracted to match Minecraft yaw, where
     * 0 faces +Z: a target straight along +Z gives 90 - 90 = 0, and one along +X gives -90.
     */
    private static float computeYaw(LivingEntity shooter, LivingEntity target) {
        double dx = target.getX() - shooter.getX();
        double dz = target.getZ() - shooter.getZ();
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
    }

    /**
     * Eye heights set the vertical gap; a higher target gives a negative pitch, which in Minecraft
     * means looking up. A target 3 blocks higher at 3 blocks' horizontal distance gives -45.
     */
    private static float computePitch(LivingEntity shooter, LivingEntity target) {
        double dx = target.getX() - shooter.getX();
        double dz = target.getZ() - shooter.getZ();
        double dy = target.getEyeY() - shooter.getEyeY();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        return (float) -Math.toDegrees(Math.atan2(dy, horizontal));
    }

    /**
     * Entities with decoupled visual rotation receive the angles through their own sync method and
     * keep their real rotation fields untouched; all others have body, head and pitch set
     * directly. In both cases a Mob's look control is pointed at a spot 4 blocks along the aim
     * direction, using -sin(yaw) for x and cos(yaw) for z to follow Minecraft's yaw convention.
     */
    private static void applyFacing(LivingEntity shooter, float yaw, float pitch) {
        logNpcFacing(shooter, yaw, pitch);
        if (shooter instanceof BaseCombatEntity combatEntity && combatEntity.usesDecoupledVisualRotation()) {
            combatEntity.syncDecoupledVisualRotation(yaw, yaw, pitch);
            if (shooter instanceof Mob mob) {
                mob.getLookControl().setLookAt(shooter.getX() - Math.sin(Math.toRadians(yaw)) * 4.0D, shooter.getEyeY() - Math.sin(Math.toRadians(pitch)) * 4.0D, shooter.getZ() + Math.cos(Math.toRadians(yaw)) * 4.0D, 30.0F, 30.0F);
            }
            return;
        }
        shooter.setYRot(yaw);
        shooter.setYBodyRot(yaw);
        shooter.setYHeadRot(yaw);
        // Previous-tick rotations are set too so the turn takes effect at once instead of being
        // interpolated from the old angle.
        shooter.yRotO = yaw;
        shooter.setXRot(pitch);
        shooter.xRotO = pitch;
        if (shooter instanceof Mob mob) {
            mob.getLookControl().setLookAt(shooter.getX() - Math.sin(Math.toRadians(yaw)) * 4.0D, shooter.getEyeY() - Math.sin(Math.toRadians(pitch)) * 4.0D, shooter.getZ() + Math.cos(Math.toRadians(yaw)) * 4.0D, 30.0F, 30.0F);
        }
    }

    /**
     * For decoupled entities the true body yaw is compared rather than the visual one.
     * Mth.degreesDifferenceAbs wraps around, so 358 against 2 is a 4-degree gap and passes the
     * 5-degree tolerance.
     */
    private static boolean isNpcFacingReadyToFire(LivingEntity shooter, float desiredYaw) {
        float currentYaw = shooter instanceof BaseCombatEntity combatEntity && combatEntity.usesDecoupledVisualRotation()
                ? combatEntity.getTrueYBodyRot()
                : shooter.yBodyRot;
        return Mth.degreesDifferenceAbs(currentYaw, desiredYaw) <= NPC_FIRE_ALIGNMENT_YAW_TOLERANCE;
    }

    /**
     * Only BaseCombatEntity shooters can report obstruction; every other shooter is treated as
     * having a clear line.
     */
    private static boolean isNpcShotObstructed(LivingEntity shooter, LivingEntity target) {
        return shooter instanceof BaseCombatEntity combatEntity && combatEntity.isObstructed(target);
    }

    /**
     * right is forward × world up, which is horizontal and to the shooter's right. For a vertical
     * shot that product vanishes, so the body yaw gives (-cos, 0, -sin), which is (-1, 0, 0) at
     * yaw 0, matching the normal case for a level shot toward +Z.
     */
    private static Vec3 resolveNpcMuzzleRightVector(LivingEntity shooter, Vec3 forward) {
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // Shooting straight up or down: fall back to the body yaw
        if (right.lengthSqr() <= 1.0E-6D) {
            float bodyYaw = shooter.yBodyRot;
            float yawRad = bodyYaw * Mth.DEG_TO_RAD;
            right = new Vec3(-Mth.cos(yawRad), 0.0D, -Mth.sin(yawRad));
        }
        return right.normalize();
    }

    /**
     * Traces from the eye to the wanted muzzle point against block colliders, ignoring fluids. On
     * a miss the point is kept. On a hit, the spawn moves to 0.05 blocks short of the hit along
     * the shot direction; if that lands on the eye position, the eye position is used instead.
     */
    private static Vec3 clampNpcBulletSpawnToVisiblePath(LivingEntity shooter, Vec3 eyePos, Vec3 desiredPos, Vec3 forward) {
        BlockHitResult hitResult = shooter.level().clip(new ClipContext(
                eyePos,
                desiredPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                shooter
        ));
        if (hitResult.getType() == HitResult.Type.MISS) {
            return desiredPos;
        }

        Vec3 safePos = hitResult.getLocation().subtract(forward.scale(0.05D));
        return safePos.distanceToSqr(eyePos) > 1.0E-6D ? safePos : eyePos;
    }

    /**
     * Only kinetic bullet entities have the field; others are left alone, and an access failure is
     * ignored, leaving the old start position.
     */
    private static void updateBulletStartPos(Entity projectile, Vec3 startPos) {
        if (entityKineticBulletClass == null || entityKineticBulletStartPosField == null || !entityKineticBulletClass.isInstance(projectile)) {
            return;
        }
        try {
            entityKineticBulletStartPosField.set(projectile, startPos);
        } catch (IllegalAccessException ignored) {
        }
    }

    private static void logNpcFacing(LivingEntity shooter, float yaw, float pitch) {
    }

    private static String fmt(float value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Puts the holder back into the idle reload state: a timestamp of -1, which the cooldown and
     * repair code read as "no reload", the NOT_RELOADING state, and no script data.
     */
    private static void resetReloadState(Object dataHolder) throws IllegalAccessException {
        dataHolderReloadTimestampField.set(dataHolder, -1L);
        dataHolderReloadStateTypeField.set(dataHolder, reloadStateTypeNotReloadingValue);
        if (dataHolderScriptDataField != null) {
            dataHolderScriptDataField.set(dataHolder, null);
        }
    }

    /**
     * Every result built in this class has handled set to true and a cooldown of at least one
     * tick; shotFired is true only after a successful shot.
     */
    public record AttackResult(boolean handled, boolean shotFired, int cooldownTicks) {
    }
}
