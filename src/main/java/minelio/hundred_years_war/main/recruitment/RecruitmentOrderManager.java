/*
 * Keeps each level's recruitment orders as saved data, from the moment a player pays for units
 * until every unit has appeared beside a flag entity. createOrder checks all entries and costs
 * first. It then expands each entry into per-quantity batches, deducts items and experience, and
 * spawns the order's flag at the player's block. tick, driven by the world tick counter, shows the
 * countdown on the flag's name, then releases one unit every SPAWN_INTERVAL_TICKS near the anchor
 * and removes the order when its queue is empty. Cancelling, or losing the flag, drops the refund
 * of batches that have not started at the anchor, and every change to the shared orders list is
 * followed by setDirty so it is saved.
 */
package minelio.hundred_years_war.main.recruitment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.banner.PlayerBannerData;
import minelio.hundred_years_war.main.banner.PlayerBannerHelper;
import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.network.packets.RecruitmentFlagScreenPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.WorldTickCounter;

/**
 * 招募序列管理器：负责订单创建、排队、刷怪、取消与续建恢复。
 */
public class RecruitmentOrderManager extends SavedData {
    /**
     * Base countdown added to every non-creative order before per-unit time is added; 6000 ticks
     * is five minutes at 20 ticks per second.
     */
    public static final long BASE_RECRUIT_TICKS = 6000L;
    /**
     * Creative orders use only this fixed countdown (100 ticks, five seconds), with no per-unit
     * time added.
     */
    public static final long CREATIVE_RECRUIT_TICKS = 100L;

    /**
     * Gap between consecutive unit spawns once the countdown has ended, so units appear one per
     * second.
     */
    private static final long SPAWN_INTERVAL_TICKS = 20L;
    /**
     * Key under which DimensionDataStorage stores this data for each level.
     */
    private static final String DATA_NAME = "hundred_years_war_recruitment_orders";
    /**
     * Marker written on every saved queued unit; QueuedUnit.load uses its presence to choose
     * between the tier normalization and the legacy equipment-level normalization.
     */
    private static final String QUEUED_UNIT_EQUIPMENT_TIER_FORMAT_NBT = "EquipmentTierFormat";
    private static final int EQUIPMENT_TIER_FORMAT_VERSION = 1;

    /**
     * Orders in creation order; tick, lookup and cancellation all walk this list, and each order
     * owns its batches and its bound flag entity.
     */
    private final List<RecruitmentOrder> orders = new ArrayList<>();

    /**
     * Empty instance that computeIfAbsent uses when the level has no saved orders yet.
     */
    public RecruitmentOrderManager() {
    }

    /**
     * Loading constructor: orders that fail to parse or hold no queued units are left out, and the
     * data is marked dirty so the next save no longer contains them.
     */
    public RecruitmentOrderManager(CompoundTag tag, HolderLookup.Provider registries) {
        // Type 10 is the NBT compound type, so only compound entries of the list are read.
        ListTag listTag = tag.getList("Orders", 10);
        boolean changed = false;

        for (int i = 0; i < listTag.size(); i++) {
            try {
                // RecruitmentOrder.load throws IllegalArgumentException when a required field is
                // missing, which the catch below turns into a skipped order.
                RecruitmentOrder order = RecruitmentOrder.load(listTag.getCompound(i), registries);
                if (order.hasQueuedUnits()) {
                    this.orders.add(order);
                } else {
                    // An order with an empty queue would never spawn anything, so it is dropped
                    // instead of kept.
                    changed = true;
                }
            } catch (RuntimeException exception) {
                // One malformed order is logged and skipped; the remaining orders still load.
                changed = true;
                System.err.println("[HundredYearsWar] Failed to load recruitment order: " + exception.getMessage());
            }
        }

        if (changed) {
            this.setDirty();
        }
    }

    /**
     * 保存招募订单时写入整条订单队列，方便重启后恢复刷怪节奏。
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The whole list is rebuilt on each save, so removed orders disappear from disk on the
        // next save after setDirty.
        ListTag listTag = new ListTag();
        for (RecruitmentOrder order : this.orders) {
            listTag.add(order.save(registries));
        }
        tag.put("Orders", listTag);
        return tag;
    }

    /**
     * 获取招募订单管理器的持久化实例。
     */
    public static RecruitmentOrderManager get(ServerLevel world) {
        DimensionDataStorage storage = world.getDataStorage();
        // The factory's first constructor builds an empty manager and the second loads from the
        // saved tag; the null data-fixer type means no conversion step runs. Calls for the same
        // level get the instance cached in that level's storage.
        return storage.computeIfAbsent(
                new Factory<>(
                        RecruitmentOrderManager::new,
                        RecruitmentOrderManager::new,
                        null
                ),
                DATA_NAME
        );
    }

    /**
     * 创建新的招募订单并扣除资源，同时在世界中生成对应旗帜。
     */
    public CreationResult createOrder(ServerPlayer player, List<RecruitmentOrderPacket.RecruitmentEntry> entries) {
        // An empty request fails before anything is checked or charged.
        if (entries.isEmpty()) {
            return CreationResult.fail(Component.translatable("message.hundred_years_war.recruitment_order_empty"));
        }

        // Creative players skip condition checks, experience and item costs, and per-unit time,
        // and they get the short countdown.
        boolean creativeUnlimited = player.isCreative();
        List<QueuedBatch> queuedBatches = new ArrayList<>();
        // 先把所有条目解析并校验完，避免出现“已经扣了资源但订单没建成”的中间状态。
        Map<String, Integer> itemCosts = new LinkedHashMap<>();
        // The countdown starts at the base value and grows per entry; for example, a survival
        // entry of quantity 3 with 10 seconds per unit gives 6000 + 3 * 10 * 20 = 6600 ticks.
        long totalTicks = creativeUnlimited ? CREATIVE_RECRUIT_TICKS : BASE_RECRUIT_TICKS;
        int totalExpCost = 0;
        int totalQueuedUnits = 0;

        // Parallel lists: index i in both refers to the same accepted entry, which the second pass
        // relies on.
        List<RecruitmentOrderPacket.RecruitmentEntry> acceptedEntries = new ArrayList<>();
        List<RecruitmentConfig.ArmyLevelConfig> acceptedConfigs = new ArrayList<>();

        for (RecruitmentOrderPacket.RecruitmentEntry entry : entries) {
            // Entries with zero or negative quantity are skipped without failing the order.
            if (entry.quantity() <= 0) {
                continue;
            }

            RecruitmentConfig.ArmyLevelConfig levelConfig = RecruitmentConfigManager.getArmyLevelConfig(entry.categoryId(), entry.unitTypeId(), entry.level());
            // An unknown category, unit or level (null config), or unmet conditions for a
            // non-creative player, rejects the whole order, naming the unit.
            if (levelConfig == null || (!creativeUnlimited && !RecruitmentConditionChecker.checkConditions(player, levelConfig))) {
                return CreationResult.fail(Component.translatable(
                        "message.hundred_years_war.recruitment_order_invalid",
                        Component.translatable("recruitment.hundred_years_war.unit." + entry.unitTypeId())
                ));
            }
            // The access check applies in creative mode as well.
            if (!RecruitmentConfigManager.canPlayerAccessUnit(player, entry.categoryId(), entry.unitTypeId())) {
                return CreationResult.fail(Component.translatable(
                        "message.hundred_years_war.recruitment_order_invalid",
                        Component.translatable("recruitment.hundred_years_war.unit." + entry.unitTypeId())
                ));
            }
            // A level with no unit list cannot produce any batch, so the order is rejected.
            if (levelConfig.getUnits() == null || levelConfig.getUnits().isEmpty()) {
                return CreationResult.fail(Component.translatable("message.hundred_years_war.army_config_not_found"));
            }

            if (!creativeUnlimited) {
                // Negative time costs count as zero; for example, quantity 2 at 30 seconds adds 2
                // * 30 * 20 = 1200 ticks.
                totalTicks += (long) entry.quantity() * Math.max(0, levelConfig.getTimeCostSeconds()) * 20L;
                // The sum is taken in long and capped at Integer.MAX_VALUE, so large quantities
                // saturate instead of wrapping negative; quantity 3 at 50 experience adds 150.
                totalExpCost = (int) Math.min(Integer.MAX_VALUE,
                        totalExpCost + (long) entry.quantity() * Math.max(0, levelConfig.getExpCost()));
                // Adds this entry's material costs, multiplied by quantity, to the order-wide
                // totals used by the inventory check.
                mergeItemCosts(itemCosts, levelConfig.getItemCosts(), entry.quantity());
            }

            acceptedEntries.add(entry);
            acceptedConfigs.add(levelConfig);
        }

        if (acceptedEntries.isEmpty()) {
            return CreationResult.fail(Component.translatable("message.hundred_years_war.recruitment_order_empty"));
        }

        if (!creativeUnlimited) {
            // The comparison uses total experience points, not levels, so partial progress toward
            // the next level counts.
            int playerExp = getTotalExperience(player);
            if (playerExp < totalExpCost) {
                return CreationResult.fail(Component.translatable(
                        "message.hundred_years_war.not_enough_exp_detail",
                        totalExpCost,
                        playerExp
                ));
            }

            // Only the first missing material is reported; nothing has been deducted yet.
            Component missingItemMessage = findMissingItemMessage(player, itemCosts);
            if (missingItemMessage != null) {
                return CreationResult.fail(missingItemMessage);
            }
        }

        // Second pass, reached only once every entry and the combined costs have passed, so
        // resources are deducted only for an order that will be created.
        for (int entryIndex = 0; entryIndex < acceptedEntries.size(); entryIndex++) {
            RecruitmentOrderPacket.RecruitmentEntry entry = acceptedEntries.get(entryIndex);
            RecruitmentConfig.ArmyLevelConfig levelConfig = acceptedConfigs.get(entryIndex);

            // Each unit of quantity becomes its own batch; for example, quantity 3 of a level with
            // two unit entries that each roll a count of 2 gives three batches of four units.
            for (int index = 0; index < entry.quantity(); index++) {
                // 一次创建数量级订单时，会把每个数量级展开成独立批次，
                // 这样可以在订单界面里区分展示，也便于取消时精确退款。
                List<QueuedUnit> batchUnits = new ArrayList<>();

                for (RecruitmentConfig.UnitEntry unitEntry : levelConfig.getUnits()) {
                    int count = 1; // 默认数量为1
                    if (unitEntry.getCountRange() != null) { // 默认是不一定有的，避免空指针就判定了
                        count = unitEntry.getCountRange().getRandomCount();
                    }
                    // Math.max(1, count) queues at least one unit even when the count range yields
                    // zero or less.
                    for (int spawned = 0; spawned < Math.max(1, count); spawned++) {
                        // Newly queued units are normalized in the current tier format, matching
                        // the marker QueuedUnit.save writes.
                        int queuedEquipmentTier = normalizeQueuedEquipmentLevel(
                                unitEntry.getEntityType(),
                                unitEntry.getEquipmentLevel(),
                                true
                        );
                        batchUnits.add(new QueuedUnit(unitEntry.getEntityType(), queuedEquipmentTier));
                    }
                }

                if (batchUnits.isEmpty()) {
                    continue;
                }
                // Creative batches carry no cost tracking, so cancelling them refunds nothing.
                queuedBatches.add(QueuedBatch.create(levelConfig, batchUnits, !creativeUnlimited));
                totalQueuedUnits += batchUnits.size();
            }
        }

        if (queuedBatches.isEmpty()) {
            return CreationResult.fail(Component.translatable("message.hundred_years_war.recruitment_order_empty"));
        }

        if (!creativeUnlimited) {
            // Items are taken batch by batch, so each batch records exactly which items it
            // consumed for a later refund; experience is then removed as one total.
            consumeBatchCosts(player, queuedBatches);
            removeExperience(player, totalExpCost);
        }

        // The global multiplier scales the whole sum, base included; 6600 ticks at 0.5 becomes
        // 3300.
        totalTicks = applyRecruitmentTimeMultiplier(totalTicks);
        // The world tick counter is the clock that readyTick is measured against, and tick() must
        // be given the same counter.
        long currentTick = WorldTickCounter.get(player.serverLevel()).getTotalWorldTicks();
        // The anchor is the player's current block position, and the flag shows the player's saved
        // banner.
        RecruitmentOrder order = RecruitmentOrder.create(player, queuedBatches, player.blockPosition(), currentTick, totalTicks,
                PlayerBannerData.get(player.serverLevel()).getBanner(player.getUUID()));
        // The flag is created at once, and the forced display write gives it its countdown name in
        // the same tick.
        order.ensureFlagEntity(player.serverLevel());
        order.updateDisplay(player.serverLevel(), currentTick, true);
        this.orders.add(order);
        this.setDirty();
        return CreationResult.success(Component.translatable(
                "message.hundred_years_war.recruitment_order_created",
                totalQueuedUnits,
                formatDuration(totalTicks)
        ));
    }

    /**
     * Non-finite multipliers count as 1 and negative ones as 0; the result is rounded and kept at
     * least 1 tick, so a multiplier of 0 still gives 1 tick.
     */
    private static long applyRecruitmentTimeMultiplier(long ticks) {
        double multiplier = HywGlobalModifierConfig.INSTANCE.getRecruitmentTimeMultiplier();
        if (!Double.isFinite(multiplier)) {
            multiplier = 1.0D;
        }

        double scaledTicks = Math.max(0, ticks) * Math.max(0.0D, multiplier);
        // A product at or beyond the long range is capped instead of being passed to Math.round.
        if (scaledTicks >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.max(1L, Math.round(scaledTicks));
    }

    /**
     * 每个服务器 tick 推进所有招募订单的刷怪与旗帜显示。
     */
    public void tick(ServerLevel world, long currentTick) {
        boolean changed = false;
        Iterator<RecruitmentOrder> iterator = this.orders.iterator();

        while (iterator.hasNext()) {
            RecruitmentOrder order = iterator.next();
            // A true result means the order has finished or lost its flag; it is removed through
            // the iterator so the list can change during the walk.
            if (order.tick(world, currentTick)) {
                iterator.remove();
                changed = true;
                continue;
            }
            // consumeDirty also clears the order's flag, so each internal change causes exactly
            // one setDirty here.
            if (order.consumeDirty()) {
                changed = true;
            }
        }

        if (changed) {
            this.setDirty();
        }
    }

    /**
     * 为招募旗帜交互生成界面同步包。
     */
    @Nullable
    public RecruitmentFlagScreenPacket createFlagScreenPacket(ServerPlayer player, RecruitmentFlagEntity flagEntity) {
        // The flag entity stores its order id; a null or unknown id finds no order.
        RecruitmentOrder order = this.findOrderById(flagEntity.getRecruitmentOrderId());
        // A null return means no screen is opened; only the recorded owner passes, so orders with
        // a null owner can be opened by no one.
        if (order == null || !order.canPlayerAccess(player)) {
            return null;
        }

        long currentTick = WorldTickCounter.get(player.serverLevel()).getTotalWorldTicks();
        // The packet carries the flag's network entity id alongside the order data and refund
        // preview.
        return order.createScreenPacket(flagEntity.getId(), currentTick);
    }

    /**
     * 取消招募订单并按剩余队列返还资源。
     */
    public CancellationResult cancelOrder(ServerPlayer player, UUID orderId) {
        Iterator<RecruitmentOrder> iterator = this.orders.iterator();
        while (iterator.hasNext()) {
            RecruitmentOrder order = iterator.next();
            // Orders are matched by id only; the first match decides the outcome.
            if (!order.matchesOrder(orderId)) {
                continue;
            }
            // A player who is not the owner gets a failure and the order is left untouched.
            if (!order.canPlayerAccess(player)) {
                return CancellationResult.fail(Component.translatable("message.hundred_years_war.recruitment_flag.no_access"));
            }

            // The refund is dropped into the world at the anchor, not placed in the canceller's
            // inventory.
            order.cancelAndRefund(player.serverLevel());
            iterator.remove();
            this.setDirty();
            return CancellationResult.success(Component.translatable("message.hundred_years_war.recruitment_flag.canceled"));
        }

        // No order with this id exists, for example because it already finished.
        return CancellationResult.fail(Component.translatable("message.hundred_years_war.recruitment_flag.not_found"));
    }

    /**
     * 旗帜被直接破坏时，同步从内存和数据中移除对应订单。
     */
    public void destroyOrderFromFlag(ServerLevel world, RecruitmentFlagEntity flagEntity) {
        UUID orderId = flagEntity.getRecruitmentOrderId();
        // A flag that was never bound to an order has nothing to remove.
        if (orderId == null) {
            return;
        }

        Iterator<RecruitmentOrder> iterator = this.orders.iterator();
        while (iterator.hasNext()) {
            RecruitmentOrder order = iterator.next();
            if (!order.matchesOrder(orderId)) {
                continue;
            }

            // No ownership check here: whoever breaks the flag causes the refund to drop at the
            // anchor before the order and any remaining flags are removed.
            order.dropRefund(world);
            order.removeFlag(world);
            iterator.remove();
            this.setDirty();
            return;
        }
    }

    /**
     * Folds one entry's material costs into the order totals; ids are normalized first, and
     * materials that are not supported are skipped, as buildRequestedItemCosts also does, so the
     * check and the deduction cover the same materials.
     */
    private static void mergeItemCosts(Map<String, Integer> totalCosts, @Nullable List<RecruitmentConfig.ItemCost> itemCosts, int quantity) {
        if (itemCosts == null) {
            return;
        }
        for (RecruitmentConfig.ItemCost itemCost : itemCosts) {
            String itemId = RecruitmentMaterialHelper.normalizeCostId(itemCost.getItemId());
            if (!RecruitmentMaterialHelper.isSupportedRecruitmentMaterial(itemId)) {
                continue;
            }
            // Per-entry cost equals count times quantity, with negative counts counted as zero and
            // the product capped at Integer.MAX_VALUE; for example, 4 per unit at quantity 3 gives
            // 12.
            int cost = (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, itemCost.getCount()) * quantity);
            // Repeated ids are added together with the same cap.
            totalCosts.merge(itemId, cost, (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
        }
    }

    /**
     * 创建招募订单时估算所需资源，并在缺材料时直接给出提示。
     */
    @Nullable
    private static Component findMissingItemMessage(Player player, Map<String, Integer> itemCosts) {
        // Returns the first material whose owned count is below the required total, with required
        // and owned amounts for the message; null means every material is covered.
        for (Map.Entry<String, Integer> entry : itemCosts.entrySet()) {
            int owned = countItem(player, entry.getKey());
            if (owned < entry.getValue()) {
                return Component.translatable(
                        "message.hundred_years_war.recruitment_missing_item",
                        RecruitmentMaterialHelper.getDisplayName(entry.getKey()),
                        entry.getValue(),
                        owned
                );
            }
        }
        return null;
    }

    /**
     * Stacks are edited directly, so broadcastChanges is needed to send the new inventory contents
     * to the client.
     */
    private static void consumeBatchCosts(Player player, List<QueuedBatch> queuedBatches) {
        for (QueuedBatch batch : queuedBatches) {
            batch.consumeCosts(player);
        }
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * With a limit of 0, clearOrCountMatchingItems only counts matching items and removes none;
     * the crafting grid slots are passed so items held there count too.
     */
    private static int countItem(Player player, String itemId) {
        return player.getInventory().clearOrCountMatchingItems(
                stack -> RecruitmentMaterialHelper.matchesCost(stack, itemId),
                0,
                player.inventoryMenu.getCraftSlots()
        );
    }

    /**
     * 将玩家经验条换算为总经验，避免处于小数百分比时被错误扣除。
     */
    private static int getTotalExperience(Player player) {
        // The progress fraction times the points needed for the next level is truncated and added
        // to the cumulative points for the current level; at level 5 with half the bar (17
        // needed), that is 8 + 55 = 63.
        return (int) (player.experienceProgress * player.getXpNeededForNextLevel())
                + getTotalExperienceForLevel(player.experienceLevel);
    }

    /**
     * 按 Minecraft 当前经验曲线累计到指定等级所需的总经验值。
     */
    private static int getTotalExperienceForLevel(int level) {
        // Negative levels are treated as having no experience.
        if (level < 0) {
            return 0;
        }
        // Up to level 16, total = level squared + 6 * level; level 16 gives 256 + 96 = 352.
        if (level <= 16) {
            return level * level + 6 * level;
        }
        if (level <= 31) {
            // Levels 17 to 31 use the middle curve; level 20 gives 1000 - 810 + 360 = 550.
            return (int) (2.5D * level * level - 40.5D * level + 360.0D);
        }
        // Level 32 and above; level 32 gives 4608 - 5200 + 2220 = 1628.
        return (int) (4.5D * level * level - 162.5D * level + 2220.0D);
    }

    /**
     * Clears level and progress, then grants the remaining points so the game rebuilds level and
     * bar from scratch; 63 - 50 leaves 13 points, which is level 1 with 6 of 9 points.
     */
    private static void removeExperience(Player player, int amount) {
        int currentExp = getTotalExperience(player);
        // Clamped at zero, so an amount larger than the player's total leaves them with no
        // experience.
        int newExp = Math.max(0, currentExp - amount);
        player.experienceLevel = 0;
        player.experienceProgress = 0.0F;
        player.giveExperiencePoints(newExp);
    }

    /**
     * Walks the slots in order until the debt is paid, recording taken amounts under each stack's
     * real registry id because one cost id can match more than one item; it returns the amount
     * still owed.
     */
    private static int consumeFromContainer(Container container, String costId, int remaining, Map<String, Integer> consumedItems) {
        for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty() || !RecruitmentMaterialHelper.matchesCost(stack, costId)) {
                continue;
            }
            int taken = Math.min(remaining, stack.getCount());
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (itemId != null) {
                consumedItems.merge(itemId.toString(), taken, Integer::sum);
            }
            stack.shrink(taken);
            if (stack.isEmpty()) {
                // A slot that has been emptied is set to EMPTY explicitly instead of keeping a
                // zero-count stack.
                container.setItem(slot, ItemStack.EMPTY);
            }
            remaining -= taken;
        }
        return remaining;
    }

    /**
     * Draws from the stack held on the cursor of the open menu, the last source tried.
     */
    private static int consumeFromCarried(Player player, String costId, int remaining, Map<String, Integer> consumedItems) {
        if (remaining <= 0) {
            return 0;
        }

        ItemStack carried = player.containerMenu.getCarried();
        if (carried.isEmpty() || !RecruitmentMaterialHelper.matchesCost(carried, costId)) {
            return remaining;
        }

        int taken = Math.min(remaining, carried.getCount());
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(carried.getItem());
        if (itemId != null) {
            consumedItems.merge(itemId.toString(), taken, Integer::sum);
        }
        carried.shrink(taken);
        if (carried.isEmpty()) {
            // An emptied cursor stack is replaced with EMPTY so the menu no longer reports a held
            // item.
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        return remaining - taken;
    }

    /**
     * 订单批次结算后，统一记录“消耗材料 -> 实际显示材料”，供旗帜返还展示使用。
     */
    private static Map<String, Integer> consumeActualItems(Player player, String costId, int amount) {
        // Sources are drained in a fixed order: main inventory, then the crafting grid, then the
        // cursor stack.
        Map<String, Integer> consumedItems = new LinkedHashMap<>();
        int remaining = amount;
        remaining = consumeFromContainer(player.getInventory(), costId, remaining, consumedItems);
        remaining = consumeFromContainer(player.inventoryMenu.getCraftSlots(), costId, remaining, consumedItems);
        remaining = consumeFromCarried(player, costId, remaining, consumedItems);
        if (remaining > 0) {
            // Any shortfall throws instead of leaving the batch partly paid without notice.
            throw new IllegalStateException("Failed to consume recruitment material: " + costId + " x" + amount);
        }
        return consumedItems;
    }

    @Nullable
    private RecruitmentOrder findOrderById(@Nullable UUID orderId) {
        // Flags without an order id match nothing.
        if (orderId == null) {
            return null;
        }
        for (RecruitmentOrder order : this.orders) {
            if (order.matchesOrder(orderId)) {
                return order;
            }
        }
        return null;
    }

    /**
     * 把游戏刻形式的剩余时间格式化成分秒字符串，供旗帜名称与界面展示统一复用。
     */
    private static String formatDuration(long ticks) {
        // Rounds up to whole seconds before splitting; 1201 ticks becomes 61 seconds, shown as
        // "01:01". Minutes are not wrapped into hours, so 72000 ticks shows "60:00".
        long totalSeconds = (ticks + 19L) / 20L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Outcome of createOrder: a success flag plus a translatable message for both outcomes.
     */
    public record CreationResult(boolean success, Component message) {
        public static CreationResult success(Component message) {
            return new CreationResult(true, message);
        }

        public static CreationResult fail(Component message) {
            return new CreationResult(false, message);
        }
    }

    /**
     * Outcome of cancelOrder, built the same way as CreationResult.
     */
    public record CancellationResult(boolean success, Component message) {
        public static CancellationResult success(Component message) {
            return new CancellationResult(true, message);
        }

        public static CancellationResult fail(Component message) {
            return new CancellationResult(false, message);
        }
    }

    /**
     * One order: a fixed anchor, an optional owner, an absolute ready tick, batches drained in
     * order, and the UUID of the flag entity that currently represents it.
     */
    private static class RecruitmentOrder {
        private final UUID orderId;
        private final BlockPos anchorPos;
        /**
         * Null for orders placed in creative mode without friendly summoning; such units get no
         * owner and no player can access the order.
         */
        @Nullable private final UUID ownerUuid;
        /**
         * Passed to every spawned unit.
         */
        private final boolean requiresSupply;
        private final ItemStack bannerStack;
        /**
         * Absolute world tick at which spawning may start.
         */
        private long readyTick;
        /**
         * Zero means spawning has not started; once set it is the earliest tick for the next unit.
         */
        private long nextSpawnTick;
        /**
         * Cached flag UUID; lookups go through world.getEntity, and the order can re-find or
         * recreate the flag when this is null or stale.
         */
        @Nullable private UUID flagUuid;
        private final List<QueuedBatch> queuedBatches;
        /**
         * Starts at a value no real countdown reaches, so the first countdown comparison always
         * differs.
         */
        private int displaySeconds = Integer.MIN_VALUE;
        /**
         * Set on any change that should be saved, and read and cleared by the manager through
         * consumeDirty.
         */
        private boolean dirty;

        private RecruitmentOrder(UUID orderId, BlockPos anchorPos, @Nullable UUID ownerUuid, boolean requiresSupply, ItemStack bannerStack,
                                 long readyTick, long nextSpawnTick, @Nullable UUID flagUuid, List<QueuedBatch> queuedBatches) {
            this.orderId = orderId;
            this.anchorPos = anchorPos;
            this.ownerUuid = ownerUuid;
            this.requiresSupply = requiresSupply;
            // The banner is passed through PlayerBannerHelper.sanitizeBanner before being stored.
            this.bannerStack = PlayerBannerHelper.sanitizeBanner(bannerStack);
            this.readyTick = readyTick;
            this.nextSpawnTick = nextSpawnTick;
            this.flagUuid = flagUuid;
            this.queuedBatches = queuedBatches;
        }

        public static RecruitmentOrder create(ServerPlayer player, List<QueuedBatch> queuedBatches, BlockPos anchorPos,
                                              long currentTick, long totalTicks, ItemStack bannerStack) {
            // Ownership is dropped only for creative players who do not have friendly summoning
            // enabled.
            UUID ownerUuid = player.isCreative() && !CreativeModeSettings.isSummonFriendly(player) ? null : player.getUUID();
            // Only survival mode sets requiresSupply; creative, adventure and spectator orders do
            // not.
            boolean requiresSupply = player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL; // 如果是生存模式生成的单位，则需要补给
            // readyTick is the current tick plus the scaled duration; nextSpawnTick 0 marks
            // spawning as not started, and the batch list is copied.
            return new RecruitmentOrder(UUID.randomUUID(), anchorPos.immutable(), ownerUuid, requiresSupply, bannerStack, currentTick + totalTicks, 0L, null, new ArrayList<>(queuedBatches));
        }

        public static RecruitmentOrder load(CompoundTag tag, HolderLookup.Provider registries) {
            // Missing required fields throw, and the manager constructor catches this and drops
            // the order.
            if (!tag.hasUUID("OrderId")) {
                throw new IllegalArgumentException("missing order id");
            }
            // Type 3 is the NBT int type; each anchor coordinate must be present as an int.
            if (!tag.contains("AnchorX", 3) || !tag.contains("AnchorY", 3) || !tag.contains("AnchorZ", 3)) {
                throw new IllegalArgumentException("missing anchor position");
            }
            // Type 4 is the NBT long type.
            if (!tag.contains("ReadyTick", 4)) {
                throw new IllegalArgumentException("missing ready tick");
            }

            List<QueuedBatch> queuedBatches = new ArrayList<>();
            // Type 9 is the NBT list type; when batches are present, each is loaded and batches
            // with an empty queue are dropped.
            if (tag.contains("QueuedBatches", 9)) {
                ListTag batchesTag = tag.getList("QueuedBatches", 10);
                for (int i = 0; i < batchesTag.size(); i++) {
                    QueuedBatch queuedBatch = QueuedBatch.load(batchesTag.getCompound(i));
                    if (queuedBatch.hasAnyUnits()) {
                        queuedBatches.add(queuedBatch);
                    }
                }
            } else {
                // Without a batch list, a flat unit list is read instead, entries whose entity
                // type is not registered are dropped, and the rest become one batch with no
                // refund.
                ListTag queueTag = tag.getList("QueuedUnits", 10);
                List<QueuedUnit> queuedUnits = new ArrayList<>();
                for (int i = 0; i < queueTag.size(); i++) {
                    QueuedUnit queuedUnit = QueuedUnit.load(queueTag.getCompound(i));
                    if (queuedUnit.isValid()) {
                        queuedUnits.add(queuedUnit);
                    }
                }
                if (!queuedUnits.isEmpty()) {
                    queuedBatches.add(QueuedBatch.legacy(queuedUnits));
                }
            }

            UUID ownerUuid = tag.hasUUID("OwnerUuid") ? tag.getUUID("OwnerUuid") : null;
            UUID flagUuid = tag.hasUUID("FlagUuid") ? tag.getUUID("FlagUuid") : null;
            // Without a saved banner, the default banner is used.
            ItemStack bannerStack = tag.contains("BannerStack", 10)
                    ? ItemStack.parseOptional(registries, tag.getCompound("BannerStack"))
                    : PlayerBannerHelper.createDefaultBanner();
            // RequiresSupply defaults to false and NextSpawnTick to 0 when absent, so an order
            // without them restarts its spawn cadence.
            return new RecruitmentOrder(
                    tag.getUUID("OrderId"),
                    new BlockPos(tag.getInt("AnchorX"), tag.getInt("AnchorY"), tag.getInt("AnchorZ")),
                    ownerUuid,
                    tag.getBoolean("RequiresSupply"),
                    bannerStack,
                    tag.getLong("ReadyTick"),
                    tag.getLong("NextSpawnTick"),
                    flagUuid,
                    queuedBatches
            );
        }

        /**
         * 持久化单个订单的批次队列、锚点和旗帜信息，保证重启后订单能继续结算。
         */
        public CompoundTag save(HolderLookup.Provider registries) {
            // Always writes the batch list and never the flat unit list, so a reload takes the
            // batch path.
            CompoundTag tag = new CompoundTag();
            tag.putUUID("OrderId", this.orderId);
            tag.putInt("AnchorX", this.anchorPos.getX());
            tag.putInt("AnchorY", this.anchorPos.getY());
            tag.putInt("AnchorZ", this.anchorPos.getZ());
            if (this.ownerUuid != null) {
                tag.putUUID("OwnerUuid", this.ownerUuid);
            }
            if (this.flagUuid != null) {
                tag.putUUID("FlagUuid", this.flagUuid);
            }
            tag.putBoolean("RequiresSupply", this.requiresSupply);
            tag.put("BannerStack", this.bannerStack.saveOptional(registries));
            tag.putLong("ReadyTick", this.readyTick);
            tag.putLong("NextSpawnTick", this.nextSpawnTick);

            ListTag batchesTag = new ListTag();
            for (QueuedBatch queuedBatch : this.queuedBatches) {
                batchesTag.add(queuedBatch.save());
            }
            tag.put("QueuedBatches", batchesTag);
            return tag;
        }

        public boolean tick(ServerLevel world, long currentTick) {
            Entity flagEntity = this.getFlagEntity(world);
            // A bound flag that is dead or removed counts as destroyed: the refund drops and the
            // order ends.
            if (flagEntity != null && (!flagEntity.isAlive() || flagEntity.isRemoved())) {
                this.dropRefund(world);
                this.removeFlag(world);
                return true;
            }

            // If no flag can be found or created, such as when the flag type is not registered,
            // the order waits without advancing.
            if (!this.ensureFlagEntity(world)) {
                return false;
            }

            // Updated every tick; updateDisplay itself skips countdown name writes when the shown
            // second has not changed.
            this.updateDisplay(world, currentTick, false);

            // 倒计时未结束时只刷新显示，不开始刷兵。
            if (currentTick < this.readyTick) {
                return false;
            }

            // The first tick after the countdown starts the spawn cadence right away, and the
            // change is marked for saving.
            if (this.nextSpawnTick == 0L) {
                this.nextSpawnTick = currentTick;
                this.dirty = true;
            }

            // Checked before spawning, so an order that reaches its ready tick with nothing left
            // is closed without spawning.
            if (this.isFinished()) {
                this.removeFlag(world);
                return true;
            }

            // Between spawns the order only waits.
            if (currentTick < this.nextSpawnTick) {
                return false;
            }

            // 每到一个刷新节点只释放一个单位。
            QueuedBatch nextBatch = this.getNextActiveBatch();
            if (nextBatch == null) {
                this.removeFlag(world);
                return true;
            }

            // Fetched again after the checks above; a missing flag only delays spawning, and
            // ensureFlagEntity can rebind or recreate it on a later tick.
            Entity activeFlag = this.getFlagEntity(world);
            if (activeFlag == null) { // 旗帜丢了可以续建
                return false;
            }

            nextBatch.spawnNextUnit(world, this.anchorPos, activeFlag, this.ownerUuid, this.requiresSupply);
            // With ready tick 1000, units appear at 1000, 1020, 1040 and so on.
            this.nextSpawnTick = currentTick + SPAWN_INTERVAL_TICKS;
            this.dirty = true;
            // Closing right after the last unit removes the flag in the same tick.
            if (this.isFinished()) {
                this.removeFlag(world);
                return true;
            }
            return false;
        }

        /**
         * 在锚点附近确保招募旗帜实体存在，并与当前订单重新绑定。
         */
        public boolean ensureFlagEntity(ServerLevel world) {
            // Loads the anchor's chunk before the flag lookups and spawn below.
            world.getChunkAt(this.anchorPos);
            // The flag type is looked up by registry id each call; if it is missing the order
            // cannot show a flag.
            EntityType<?> flagType = BuiltInRegistries.ENTITY_TYPE
                    .getOptional(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "recruitment_flag"))
                    .orElse(null);
            if (flagType == null) {
                return false;
            }

            Entity existingFlag = this.getFlagEntity(world);
            if (existingFlag != null) {
                // A stale entity of another type, or a dead one, is discarded and the cached UUID
                // cleared, so a new flag is searched for or created.
                if (existingFlag.getType() != flagType || !existingFlag.isAlive() || existingFlag.isRemoved()) {
                    existingFlag.discard();
                    this.clearFlagUuid();
                } else {
                    this.bindFlagEntity(world, existingFlag);
                    return true;
                }
            }

            // Falls back to any live flag near the anchor that already carries this order id,
            // which covers a cleared or lost UUID.
            RecruitmentFlagEntity matchingFlag = this.findFlagEntityByOrderId(world);
            if (matchingFlag != null) {
                this.bindFlagEntity(world, matchingFlag);
                return true;
            }

            // Creation can return null, in which case the order reports no flag and tries again
            // next tick.
            Entity flagEntity = flagType.create(world);
            if (flagEntity == null) {
                return false;
            }

            // 对于有方块轮廓的目标点，让旗帜放在方块顶面，而不是执着于原始格子底部坐标。
            flagEntity.moveTo(this.anchorPos.getX() + 0.5D, this.getFlagBaseY(world), this.anchorPos.getZ() + 0.5D, 0.0F, 0.0F);
            // The fresh flag is added before binding; binding then stamps the order id, owner and
            // banner on it and records its UUID.
            world.addFreshEntity(flagEntity);
            this.bindFlagEntity(world, flagEntity);
            return true;
        }

        /**
         * Before the ready tick, the name shows the remaining time, rewritten only when the
         * whole-second value changes or force is set; afterwards it shows the remaining unit count
         * and is rewritten on every call.
         */
        public void updateDisplay(ServerLevel world, long currentTick, boolean force) {
            Entity flagEntity = this.getFlagEntity(world);
            if (flagEntity == null) {
                return;
            }

            if (currentTick < this.readyTick) {
                // Ceiling division to seconds; 21 ticks left gives (21 + 19) / 20 = 2.
                int remainingSeconds = (int) ((this.readyTick - currentTick + 19L) / 20L);
                if (force || this.displaySeconds != remainingSeconds) {
                    this.displaySeconds = remainingSeconds;
                    flagEntity.setCustomName(Component.translatable(
                            "entity.hundred_years_war.recruitment_flag.remaining",
                            formatDuration(this.readyTick - currentTick)
                    ));
                }
                return;
            }

            flagEntity.setCustomName(Component.translatable(
                    "entity.hundred_years_war.recruitment_flag.deploying",
                    this.getRemainingUnitCount()
            ));
        }

        /**
         * Returns whether anything changed since the last call and resets the flag.
         */
        public boolean consumeDirty() {
            boolean current = this.dirty;
            this.dirty = false;
            return current;
        }

        public boolean matchesOrder(UUID orderId) {
            return this.orderId.equals(orderId);
        }

        /**
         * A null owner matches no player.
         */
        public boolean canPlayerAccess(Player player) {
            return this.ownerUuid != null && this.ownerUuid.equals(player.getUUID());
        }

        /**
         * Remaining time is clamped at zero, and the ready flag uses the same clock comparison as
         * tick.
         */
        public RecruitmentFlagScreenPacket createScreenPacket(int flagEntityId, long currentTick) {
            return new RecruitmentFlagScreenPacket(
                    this.orderId,
                    flagEntityId,
                    this.anchorPos,
                    Math.max(0L, this.readyTick - currentTick),
                    currentTick >= this.readyTick,
                    this.getRemainingUnitCount(),
                    this.collectRemainingUnits(),
                    this.collectRefundItems(),
                    this.collectRefundExperience()
            );
        }

        /**
         * 取消订单时移除旗帜，并把尚未生成的材料和经验退回锚点。
         */
        public void cancelAndRefund(ServerLevel world) {
            this.dropRefund(world);
            this.removeFlag(world);
        }

        /**
         * Discards the bound flag, then every live flag near the anchor that carries this order
         * id, and clears the cached UUID.
         */
        private void removeFlag(ServerLevel world) {
            Entity flagEntity = this.getFlagEntity(world);
            if (flagEntity != null) {
                flagEntity.discard();
            }

            // 订单结束时顺手把同一 orderId 的旗帜实体全扫一遍，避免旧实例重启后重新挂回订单。
            List<RecruitmentFlagEntity> flags = world.getEntitiesOfClass(
                    RecruitmentFlagEntity.class,
                    this.createFlagSearchBox(),
                    flag -> this.orderId.equals(flag.getRecruitmentOrderId()) && flag.isAlive() && !flag.isRemoved()
            );
            for (RecruitmentFlagEntity matchingFlag : flags) {
                matchingFlag.discard();
            }
            this.flagUuid = null;
        }

        @Nullable
        private Entity getFlagEntity(ServerLevel world) {
            // Without a cached UUID there is nothing to look up, and callers treat the flag as
            // absent.
            if (this.flagUuid == null) {
                return null;
            }
            return world.getEntity(this.flagUuid);
        }

        /**
         * Reapplies position and order data on every bind; the order is marked dirty only when the
         * bound UUID actually changes, and duplicates are then discarded.
         */
        private void bindFlagEntity(ServerLevel world, Entity flagEntity) {
            this.applyFlagEntityState(flagEntity);

            UUID entityUuid = flagEntity.getUUID();
            if (!entityUuid.equals(this.flagUuid)) {
                this.flagUuid = entityUuid;
                this.dirty = true;
            }

            this.discardDuplicateFlagEntities(world, flagEntity);
        }

        private void clearFlagUuid() {
            // Marks dirty only when there was a UUID to clear.
            if (this.flagUuid != null) {
                this.flagUuid = null;
                this.dirty = true;
            }
        }

        @Nullable
        private RecruitmentFlagEntity findFlagEntityByOrderId(ServerLevel world) {
            List<RecruitmentFlagEntity> flags = world.getEntitiesOfClass(
                    RecruitmentFlagEntity.class,
                    this.createFlagSearchBox(),
                    flag -> this.orderId.equals(flag.getRecruitmentOrderId()) && flag.isAlive() && !flag.isRemoved()
            );
            return flags.isEmpty() ? null : flags.get(0);
        }

        /**
         * 同一个招募订单可能出现多个旗帜实体，
         * 刷怪、界面和退款都认定“唯一旗帜”，因此需要在这里收敛成单实例。
         */
        private void discardDuplicateFlagEntities(ServerLevel world, Entity selectedFlag) {
            // Every other live flag with this order id near the anchor is discarded, leaving
            // selectedFlag as the only one.
            List<RecruitmentFlagEntity> flags = world.getEntitiesOfClass(
                    RecruitmentFlagEntity.class,
                    this.createFlagSearchBox(),
                    flag -> flag != selectedFlag && this.orderId.equals(flag.getRecruitmentOrderId()) && flag.isAlive() && !flag.isRemoved()
            );

            for (RecruitmentFlagEntity duplicateFlag : flags) {
                duplicateFlag.discard();
            }
        }

        /**
         * The anchor block's box grown by 2 in every direction, a 5x5x5 block region, is the only
         * place flags are searched for.
         */
        private AABB createFlagSearchBox() {
            return new AABB(this.anchorPos).inflate(2.0D);
        }

        /**
         * An order is finished once every batch's cursor has reached the end of its queue.
         */
        private boolean isFinished() {
            return this.getRemainingUnitCount() <= 0;
        }

        /**
         * Counts all queued units, including ones already spawned; used only when loading, so a
         * partly spawned order still loads and tick closes it if nothing remains.
         */
        private boolean hasQueuedUnits() {
            for (QueuedBatch queuedBatch : this.queuedBatches) {
                if (queuedBatch.hasAnyUnits()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Batches drain strictly in list order; the first batch that still has units supplies the
         * next unit.
         */
        @Nullable
        private QueuedBatch getNextActiveBatch() {
            for (QueuedBatch queuedBatch : this.queuedBatches) {
                if (queuedBatch.hasRemainingUnits()) {
                    return queuedBatch;
                }
            }
            return null;
        }

        /**
         * Sum of unspawned units across batches, shown on the flag and in the screen packet.
         */
        private int getRemainingUnitCount() {
            int total = 0;
            for (QueuedBatch queuedBatch : this.queuedBatches) {
                total += queuedBatch.getRemainingUnitCount();
            }
            return total;
        }

        /**
         * 把所有未出生的兵种汇总成界面展示列表。
         */
        private List<RecruitmentFlagScreenPacket.UnitCountEntry> collectRemainingUnits() {
            // Insertion order keeps unit types in the order they first appear in the queue.
            Map<String, Integer> unitCounts = new LinkedHashMap<>();
            for (QueuedBatch queuedBatch : this.queuedBatches) {
                queuedBatch.mergeRemainingUnits(unitCounts);
            }

            List<RecruitmentFlagScreenPacket.UnitCountEntry> entries = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : unitCounts.entrySet()) {
                entries.add(new RecruitmentFlagScreenPacket.UnitCountEntry(entry.getKey(), entry.getValue()));
            }
            return entries;
        }

        /**
         * Only batches that have not released a unit yet contribute, using the real item ids
         * recorded at consumption.
         */
        private List<RecruitmentFlagScreenPacket.ItemCostEntry> collectRefundItems() {
            Map<String, Integer> refundItems = new LinkedHashMap<>();
            for (QueuedBatch queuedBatch : this.queuedBatches) {
                if (!queuedBatch.canRefund()) {
                    continue;
                }
                queuedBatch.mergeRefundItems(refundItems);
            }

            List<RecruitmentFlagScreenPacket.ItemCostEntry> entries = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : refundItems.entrySet()) {
                entries.add(new RecruitmentFlagScreenPacket.ItemCostEntry(entry.getKey(), entry.getValue()));
            }
            return entries;
        }

        /**
         * Experience refund follows the same rule as items: only batches whose cursor is still at
         * 0.
         */
        private int collectRefundExperience() {
            int total = 0;
            for (QueuedBatch queuedBatch : this.queuedBatches) {
                if (!queuedBatch.canRefund()) {
                    continue;
                }
                total += queuedBatch.getExpCost();
            }
            return total;
        }

        /**
         * 取消订单时，把所有尚未开始结算的批次资源退回世界中。
         */
        private void dropRefund(ServerLevel world) {
            // Both items and experience appear at the center of the anchor block.
            Vec3 dropPos = Vec3.atCenterOf(this.anchorPos);
            for (RecruitmentFlagScreenPacket.ItemCostEntry entry : this.collectRefundItems()) {
                // Ids that cannot be parsed are skipped.
                ResourceLocation itemId = ResourceLocation.tryParse(entry.itemId());
                if (itemId == null) {
                    continue;
                }

                // Unknown ids fall back to air in the item registry, which gives an empty stack
                // that is skipped.
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(itemId), entry.count());
                if (stack.isEmpty()) {
                    continue;
                }

                // Splits the count into stacks of at most the item's max stack size; 100 of a
                // 64-stack item drops as 64 and 36.
                while (!stack.isEmpty()) {
                    int dropCount = Math.min(stack.getCount(), stack.getMaxStackSize());
                    ItemStack dropStack = stack.copyWithCount(dropCount);
                    Containers.dropItemStack(world, dropPos.x, dropPos.y, dropPos.z, dropStack);
                    stack.shrink(dropCount);
                }
            }

            int refundExperience = this.collectRefundExperience();
            if (refundExperience > 0) {
                // ExperienceOrb.award splits the total into orbs at the drop point.
                ExperienceOrb.award(world, dropPos, refundExperience);
            }
        }

        /**
         * Every bind moves the flag back to the anchor's center and surface and makes it silent
         * with a visible name; RecruitmentFlagEntity instances also get the order id, owner and
         * banner, which later lookups and the screen rely on.
         */
        private void applyFlagEntityState(Entity flagEntity) {
            flagEntity.moveTo(this.anchorPos.getX() + 0.5D, this.getFlagBaseY(flagEntity.level()), this.anchorPos.getZ() + 0.5D, 0.0F, 0.0F);
            flagEntity.setNoGravity(false);
            flagEntity.setSilent(true);
            flagEntity.setCustomNameVisible(true);
            // The scoreboard tag is added on each bind to mark the entity as a recruitment flag.
            flagEntity.addTag("hyw_recruitment_flag");

            if (flagEntity instanceof RecruitmentFlagEntity recruitmentFlagEntity) {
                recruitmentFlagEntity.setRecruitmentOrderId(this.orderId);
                recruitmentFlagEntity.setOwnerUUID(this.ownerUuid);
                recruitmentFlagEntity.setBannerStack(this.bannerStack);
            }
        }

        /**
         * 对于半砖、楼梯这类不完整方块，旗帜应踩在实际碰撞面上。
         * 这里直接读取锚点方块自己的碰撞包围盒。
         */
        private double getFlagBaseY(net.minecraft.world.level.Level world) {
            // Reads the anchor block's collision shape: a bottom slab at y places the flag at y +
            // 0.5, a full block at y + 1, and a block with no collision at y.
            BlockState blockState = world.getBlockState(this.anchorPos);
            VoxelShape collisionShape = blockState.getCollisionShape(world, this.anchorPos);
            if (!collisionShape.isEmpty()) {
                return this.anchorPos.getY() + collisionShape.max(Direction.Axis.Y);
            }
            return this.anchorPos.getY();
        }
    }

    /**
     * A batch holds one unit of quantity: its units, a cursor to the next unspawned one, and the
     * experience and items that can be refunded while the cursor is still at 0.
     */
    private static class QueuedBatch {
        private final List<QueuedUnit> queuedUnits;
        /**
         * Cursor into queuedUnits; only moves forward, in spawnNextUnit.
         */
        private int nextUnitIndex;
        private final int expCost;
        /**
         * Filled only when a batch is created and read by consumeCosts; load passes an empty map
         * because costs have already been paid by then.
         */
        private final Map<String, Integer> requestedItemCosts;
        /**
         * Items actually taken, keyed by real registry id; this map is saved and drives refunds.
         */
        private final Map<String, Integer> consumedItemCosts;

        private QueuedBatch(
                List<QueuedUnit> queuedUnits,
                int nextUnitIndex,
                int expCost,
                Map<String, Integer> requestedItemCosts,
                Map<String, Integer> consumedItemCosts
        ) {
            // Inputs are copied so the batch's lists and maps can be changed without touching the
            // caller's collections.
            this.queuedUnits = new ArrayList<>(queuedUnits);
            this.nextUnitIndex = Math.max(0, nextUnitIndex);
            this.expCost = Math.max(0, expCost);
            this.requestedItemCosts = new LinkedHashMap<>(requestedItemCosts);
            this.consumedItemCosts = new LinkedHashMap<>(consumedItemCosts);
        }

        /**
         * trackCosts false, used for creative orders, leaves experience at 0 and no requested
         * items, so the batch has nothing to refund.
         */
        public static QueuedBatch create(RecruitmentConfig.ArmyLevelConfig levelConfig, List<QueuedUnit> queuedUnits, boolean trackCosts) {
            return new QueuedBatch(
                    queuedUnits,
                    0,
                    trackCosts ? Math.max(0, levelConfig.getExpCost()) : 0,
                    trackCosts ? buildRequestedItemCosts(levelConfig.getItemCosts()) : Map.of(),
                    Map.of()
            );
        }

        /**
         * 兼容不携带批次信息的旧订单：整条剩余队列视为一个无退款批次。
         */
        public static QueuedBatch legacy(List<QueuedUnit> queuedUnits) {
            // No experience or consumed items are recorded, so this batch never refunds anything.
            return new QueuedBatch(queuedUnits, 0, 0, Map.of(), Map.of());
        }

        /**
         * A missing NextUnitIndex or ExpCost reads as 0; units whose entity type is not registered
         * are dropped.
         */
        public static QueuedBatch load(CompoundTag tag) {
            ListTag queueTag = tag.getList("QueuedUnits", 10);
            List<QueuedUnit> queuedUnits = new ArrayList<>();
            for (int i = 0; i < queueTag.size(); i++) {
                QueuedUnit queuedUnit = QueuedUnit.load(queueTag.getCompound(i));
                if (queuedUnit.isValid()) {
                    queuedUnits.add(queuedUnit);
                }
            }

            Map<String, Integer> consumedItems = new LinkedHashMap<>();
            ListTag refundItemTag = tag.getList("ConsumedItems", 10);
            for (int i = 0; i < refundItemTag.size(); i++) {
                CompoundTag itemTag = refundItemTag.getCompound(i);
                // Consumed items are restored as saved, without normalization.
                consumedItems.put(itemTag.getString("ItemId"), itemTag.getInt("Count"));
            }

            return new QueuedBatch(queuedUnits, tag.getInt("NextUnitIndex"), tag.getInt("ExpCost"), Map.of(), consumedItems);
        }

        /**
         * Requested costs are not saved; only the cursor, experience, units and consumed items
         * are.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("NextUnitIndex", this.nextUnitIndex);
            tag.putInt("ExpCost", this.expCost);

            ListTag queueTag = new ListTag();
            for (QueuedUnit queuedUnit : this.queuedUnits) {
                queueTag.add(queuedUnit.save());
            }
            tag.put("QueuedUnits", queueTag);

            ListTag consumedTag = new ListTag();
            for (Map.Entry<String, Integer> entry : this.consumedItemCosts.entrySet()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putString("ItemId", entry.getKey());
                itemTag.putInt("Count", entry.getValue());
                consumedTag.add(itemTag);
            }
            tag.put("ConsumedItems", consumedTag);
            return tag;
        }

        /**
         * Costs for a single batch, using the same normalization and supported-material filter as
         * mergeItemCosts; a material listed twice is summed, with negative counts treated as zero.
         */
        private static Map<String, Integer> buildRequestedItemCosts(@Nullable List<RecruitmentConfig.ItemCost> itemCosts) {
            Map<String, Integer> requestedCosts = new LinkedHashMap<>();
            if (itemCosts == null) {
                return requestedCosts;
            }

            for (RecruitmentConfig.ItemCost itemCost : itemCosts) {
                String itemId = RecruitmentMaterialHelper.normalizeCostId(itemCost.getItemId());
                if (!RecruitmentMaterialHelper.isSupportedRecruitmentMaterial(itemId)) {
                    continue;
                }
                requestedCosts.merge(itemId, Math.max(0, itemCost.getCount()), Integer::sum);
            }
            return requestedCosts;
        }

        /**
         * Takes each requested material from the player and records the real items under their
         * registry ids; zero amounts are skipped.
         */
        public void consumeCosts(Player player) {
            for (Map.Entry<String, Integer> entry : this.requestedItemCosts.entrySet()) {
                if (entry.getValue() <= 0) {
                    continue;
                }
                Map<String, Integer> consumed = consumeActualItems(player, entry.getKey(), entry.getValue());
                for (Map.Entry<String, Integer> consumedEntry : consumed.entrySet()) {
                    this.consumedItemCosts.merge(consumedEntry.getKey(), consumedEntry.getValue(), Integer::sum);
                }
            }
        }

        public boolean hasRemainingUnits() {
            return this.nextUnitIndex < this.queuedUnits.size();
        }

        public boolean hasAnyUnits() {
            return !this.queuedUnits.isEmpty();
        }

        /**
         * Once the first unit of a batch has spawned, the batch refunds nothing, even if units
         * remain.
         */
        public boolean canRefund() {
            return this.nextUnitIndex == 0;
        }

        public int getRemainingUnitCount() {
            return Math.max(0, this.queuedUnits.size() - this.nextUnitIndex);
        }

        public int getExpCost() {
            return this.expCost;
        }

        public void mergeRefundItems(Map<String, Integer> refundItems) {
            for (Map.Entry<String, Integer> entry : this.consumedItemCosts.entrySet()) {
                refundItems.merge(entry.getKey(), entry.getValue(), Integer::sum);
            }
        }

        /**
         * Counts unspawned units by entity type id, starting at the cursor.
         */
        public void mergeRemainingUnits(Map<String, Integer> unitCounts) {
            for (int i = this.nextUnitIndex; i < this.queuedUnits.size(); i++) {
                unitCounts.merge(this.queuedUnits.get(i).entityTypeId(), 1, Integer::sum);
            }
        }

        /**
         * The cursor advances before the spawn attempt, so a unit that fails to spawn still counts
         * as released.
         */
        public void spawnNextUnit(ServerLevel world, BlockPos anchorPos, Entity flagEntity, @Nullable UUID ownerUuid, boolean requiresSupply) {
            if (!this.hasRemainingUnits()) {
                return;
            }

            QueuedUnit queuedUnit = this.queuedUnits.get(this.nextUnitIndex++);
            spawnQueuedUnit(world, anchorPos, flagEntity, queuedUnit, ownerUuid, requiresSupply);
        }
    }

    /**
     * Entity type id as text plus the equipment level given to the unit when it spawns.
     */
    private record QueuedUnit(String entityTypeId, int equipmentLevel) {
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("EntityType", this.entityTypeId);
            tag.putInt("EquipmentLevel", this.equipmentLevel);
            // The format marker is always written, so a saved unit reloads through the
            // current-format normalization.
            tag.putInt(QUEUED_UNIT_EQUIPMENT_TIER_FORMAT_NBT, EQUIPMENT_TIER_FORMAT_VERSION);
            return tag;
        }

        public static QueuedUnit load(CompoundTag tag) {
            String entityTypeId = tag.getString("EntityType");
            // The marker's presence, not its value, selects the normalization path.
            int equipmentLevel = normalizeQueuedEquipmentLevel(
                    entityTypeId,
                    tag.getInt("EquipmentLevel"),
                    tag.contains(QUEUED_UNIT_EQUIPMENT_TIER_FORMAT_NBT)
            );
            return new QueuedUnit(entityTypeId, equipmentLevel);
        }

        /**
         * Valid only when the id parses and names a registered entity type.
         */
        public boolean isValid() {
            ResourceLocation entityId = ResourceLocation.tryParse(this.entityTypeId);
            return entityId != null && BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).isPresent();
        }
    }

    /**
     * Unparsable ids only clamp the level at zero; otherwise the resolved type, null if
     * unregistered, goes to UnitTierRegistry with the path chosen by currentFormat.
     */
    private static int normalizeQueuedEquipmentLevel(String entityTypeId, int equipmentLevel, boolean currentFormat) {
        ResourceLocation entityId = ResourceLocation.tryParse(entityTypeId);
        if (entityId == null) {
            return Math.max(0, equipmentLevel);
        }

        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).orElse(null);
        return currentFormat
                ? UnitTierRegistry.normalizeTier(entityType, equipmentLevel)
                : UnitTierRegistry.normalizeLegacyEquipmentLevel(entityType, equipmentLevel);
    }

    private static void spawnQueuedUnit(
            ServerLevel world,
            BlockPos anchorPos,
            Entity flagEntity,
            QueuedUnit queuedUnit,
            @Nullable UUID ownerUuid,
            boolean requiresSupply
    ) {
        // Units with an id that cannot be parsed or is not registered are dropped without
        // spawning.
        ResourceLocation entityId = ResourceLocation.tryParse(queuedUnit.entityTypeId());
        if (entityId == null) {
            return;
        }

        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).orElse(null);
        if (entityType == null) {
            return;
        }

        Entity entity = entityType.create(world);
        // Only entities implementing BaseCombatSupport are spawned; anything else is skipped.
        if (!(entity instanceof BaseCombatSupport support)) {
            return;
        }

        LivingEntity livingEntity = support.asLivingEntity();
        // Looks up to 5 blocks out horizontally and 5 up or down; if nothing qualifies, the unit
        // appears at the flag's position.
        Vec3 spawnPos = findSafeSpawnPosition(world, anchorPos, livingEntity, flagEntity, 5, 5);
        if (spawnPos == null) {
            spawnPos = flagEntity.position();
        }

        // Owner, supply flag, equipment and home are set before the entity is added to the world.
        support.setOwnerUUID(ownerUuid);
        support.setRequiresSupply(requiresSupply);
        support.setEquipment(queuedUnit.equipmentLevel());
        // Home is the block containing the chosen spawn point.
        support.setHomePosition(BlockPos.containing(spawnPos));
        if (livingEntity instanceof BaseCombatEntity combatEntity) {
            // Combat entities always start with the default attack strategy.
            combatEntity.setAttackStrategy(AttackStrategy.DEFAULT);
        }

        livingEntity.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        world.addFreshEntity(livingEntity);
        spawnParticles(world, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ());
    }

    @Nullable
    private static Vec3 findSafeSpawnPosition(Level world, BlockPos centerPos, LivingEntity livingEntity, Entity flagEntity, int range, int heightLimit) {
        // Builds (2 * range + 1) squared columns, 121 for range 5, then shuffles them so units
        // spread randomly.
        List<BlockPos> horizontalCandidates = new ArrayList<>((range * 2 + 1) * (range * 2 + 1));
        for (int offsetX = -range; offsetX <= range; offsetX++) {
            for (int offsetZ = -range; offsetZ <= range; offsetZ++) {
                horizontalCandidates.add(centerPos.offset(offsetX, 0, offsetZ));
            }
        }
        Collections.shuffle(horizontalCandidates);

        for (BlockPos horizontalPos : horizontalCandidates) {
            int newX = horizontalPos.getX();
            int newZ = horizontalPos.getZ();

            // In each column the search tries above the anchor first, from y + 1 to y +
            // heightLimit, then from y down to y - heightLimit; with anchor y 64 that is 65 to 69,
            // then 64 down to 59.
            for (int yOffset = 1; yOffset <= heightLimit; yOffset++) {
                BlockPos pos = new BlockPos(newX, centerPos.getY() + yOffset, newZ);
                Vec3 spawnPos = new Vec3(newX + 0.5D, pos.getY(), newZ + 0.5D);
                // A spot needs both open space and a clear line of sight to the flag; the first
                // such spot found is returned.
                if (isSafeSpawnLocation(world, pos) && hasUnobstructedLineToFlag(world, livingEntity, spawnPos, flagEntity)) {
                    return spawnPos;
                }
            }

            for (int yOffset = 0; yOffset <= heightLimit; yOffset++) {
                BlockPos pos = new BlockPos(newX, centerPos.getY() - yOffset, newZ);
                Vec3 spawnPos = new Vec3(newX + 0.5D, pos.getY(), newZ + 0.5D);
                if (isSafeSpawnLocation(world, pos) && hasUnobstructedLineToFlag(world, livingEntity, spawnPos, flagEntity)) {
                    return spawnPos;
                }
            }
        }

        return null;
    }

    /**
     * 只做一条从兵眼位置到旗帜实体眼位置的简单遮挡检测，排除中间被方块挡住的落点。
     */
    private static boolean hasUnobstructedLineToFlag(Level world, LivingEntity livingEntity, Vec3 spawnPos, Entity flagEntity) {
        // Casts from the unit's eye height at the spawn point to the flag's eye position against
        // block collision shapes, ignoring fluids; only a miss counts as clear.
        Vec3 spawnEyePos = spawnPos.add(0.0D, livingEntity.getEyeHeight(), 0.0D);
        return world.clip(new ClipContext(
                spawnEyePos,
                flagEntity.getEyePosition(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                livingEntity
        )).getType() == HitResult.Type.MISS;
    }

    /**
     * Requires a solid block below and passable blocks at the feet and head, a two-block space.
     */
    private static boolean isSafeSpawnLocation(Level world, BlockPos pos) {
        BlockState blockStateBelow = world.getBlockState(pos.below());
        if (!blockStateBelow.isSolid()) {
            return false;
        }

        BlockState blockStateAtPos = world.getBlockState(pos);
        BlockState blockStateAbove = world.getBlockState(pos.above());
        return canPassThroughBlock(blockStateAtPos) && canPassThroughBlock(blockStateAbove);
    }

    /**
     * Air passes, and so does a non-solid block whose string form contains "snow"; every other
     * block, including non-solid plants, is treated as blocking.
     */
    private static boolean canPassThroughBlock(BlockState blockState) {
        if (blockState.isAir()) {
            return true;
        }

        String blockName = blockState.getBlock().toString();
        return blockName.contains("snow") && !blockState.isSolid();
    }

    private static void spawnParticles(ServerLevel world, double x, double y, double z) {
        // Sends 40 single cloud particles half a block above the unit's feet, each with its own
        // random spread: up to ±0.5 horizontally and 0.5 to 1.0 vertically.
        for (int i = 0; i < 40; i++) {
            double offsetX = (world.random.nextDouble() - 0.5D) * 1.0D;
            double offsetY = world.random.nextDouble() * 0.5D + 0.5D;
            double offsetZ = (world.random.nextDouble() - 0.5D) * 1.0D;
            world.sendParticles(ParticleTypes.CLOUD, x, y + 0.5D, z, 1, offsetX, offsetY, offsetZ, 0.0D);
        }
    }
}
