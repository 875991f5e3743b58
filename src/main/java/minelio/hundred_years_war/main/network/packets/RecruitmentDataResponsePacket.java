/*
 * Carries one category's unit-type recruitment configuration, flattened field by field into a
 * FriendlyByteBuf and rebuilt on receipt as fresh RecruitmentConfig objects. encode and decode
 * must walk the same sequence: category id, unit-type count, then per unit type its id, normalized
 * race id, translation key and level list, and per level its number, key, exp cost, time cost,
 * item costs, units and conditions, with every list prefixed by an int count. handle queues
 * handlePacket, which passes the rebuilt packet to ClientPacketHandler.onRecruitmentDataResponse.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public class RecruitmentDataResponsePacket {
    private final String categoryId;
    private final List<RecruitmentConfig.UnitTypeConfig> unitTypes;

    public RecruitmentDataResponsePacket(String categoryId, List<RecruitmentConfig.UnitTypeConfig> unitTypes) {
        this.categoryId = categoryId;
        // The list is stored by reference without copying, so later changes made by the caller to
        // that list are seen by encode and getUnitTypes.
        this.unitTypes = unitTypes;
    }

    public static void encode(RecruitmentDataResponsePacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.categoryId); // 兵种ID
        buf.writeInt(packet.unitTypes.size()); // 兵种类型数量

        for (RecruitmentConfig.UnitTypeConfig unitType : packet.unitTypes) {
            buf.writeUtf(unitType.getId());
            // The race id is normalized before it is written, so the receiver gets the normalized
            // form; decode stores it as read and does not normalize again.
            buf.writeUtf(RecruitmentConfigManager.normalizeRaceId(unitType.getRaceId()));
            buf.writeUtf(unitType.getTranslationKey());
            buf.writeInt(unitType.getLevels().size()); // 等级数量

            for (RecruitmentConfig.ArmyLevelConfig level : unitType.getLevels()) {
                buf.writeInt(level.getLevel());
                buf.writeUtf(level.getTranslationKey());

                buf.writeInt(level.getExpCost());
                buf.writeInt(level.getTimeCostSeconds());

                // 物品消耗
                List<RecruitmentConfig.ItemCost> itemCosts = level.getItemCosts();
                // A null item-cost list is written as a count of 0, which decode cannot tell apart
                // from an empty list.
                if (itemCosts != null) {
                    buf.writeInt(itemCosts.size());
                    for (RecruitmentConfig.ItemCost itemCost : itemCosts) {
                        buf.writeUtf(itemCost.getItemId());
                        buf.writeInt(itemCost.getCount());
                    }
                } else {
                    buf.writeInt(0); // 无物品消耗
                }

                // 单位列表
                buf.writeInt(level.getUnits().size());
                for (RecruitmentConfig.UnitEntry unit : level.getUnits()) {
                    buf.writeUtf(unit.getEntityType());
                    // Min is written before max, and decode fills the CountRange in the same
                    // order.
                    buf.writeInt(unit.getCountRange().getMin());
                    buf.writeInt(unit.getCountRange().getMax());
                    buf.writeInt(unit.getEquipmentLevel());
                }

                // 条件列表
                List<String> conditions = level.getConditions();
                // Null conditions go out as a count of 0, like null item costs above.
                if (conditions != null) {
                    buf.writeInt(conditions.size());
                    for (String condition : conditions) {
                        buf.writeUtf(condition);
                    }
                } else {
                    buf.writeInt(0); // 无条件
                }
            }
        }
    }

    public static RecruitmentDataResponsePacket decode(FriendlyByteBuf buf) {
        String categoryId = buf.readUtf();

        // The count is read as a raw int and used as a loop bound, so a zero or negative value
        // yields an empty list.
        int unitTypesSize = buf.readInt();
        List<RecruitmentConfig.UnitTypeConfig> unitTypes = new ArrayList<>();

        for (int i = 0; i < unitTypesSize; i++) {
            RecruitmentConfig.UnitTypeConfig unitType = new RecruitmentConfig.UnitTypeConfig();
            unitType.setId(buf.readUtf());
            // Stored as received; the value was already normalized by encode.
            unitType.setRaceId(buf.readUtf());
            unitType.setTranslationKey(buf.readUtf());

            int levelsSize = buf.readInt();
            List<RecruitmentConfig.ArmyLevelConfig> levels = new ArrayList<>();

            for (int j = 0; j < levelsSize; j++) {
                RecruitmentConfig.ArmyLevelConfig level = new RecruitmentConfig.ArmyLevelConfig();
                level.setLevel(buf.readInt());
                level.setTranslationKey(buf.readUtf());

                level.setExpCost(buf.readInt());
                level.setTimeCostSeconds(buf.readInt());

                // 物品消耗
                int itemCostSize = buf.readInt();
                // setItemCosts is only called for a positive count, so for 0 the level keeps
                // whatever item-cost value its no-arg constructor leaves.
                if (itemCostSize > 0) {
                    List<RecruitmentConfig.ItemCost> itemCosts = new ArrayList<>();
                    for (int k = 0; k < itemCostSize; k++) {
                        RecruitmentConfig.ItemCost itemCost = new RecruitmentConfig.ItemCost();
                        itemCost.setItemId(buf.readUtf());
                        itemCost.setCount(buf.readInt());
                        itemCosts.add(itemCost);
                    }
                    level.setItemCosts(itemCosts);
                }

                // 单位列表
                int unitsSize = buf.readInt();
                List<RecruitmentConfig.UnitEntry> units = new ArrayList<>();
                for (int k = 0; k < unitsSize; k++) {
                    RecruitmentConfig.UnitEntry unit = new RecruitmentConfig.UnitEntry();
                    unit.setEntityType(buf.readUtf());

                    // Each unit gets its own CountRange, filled min then max to mirror encode.
                    RecruitmentConfig.CountRange countRange = new RecruitmentConfig.CountRange();
                    countRange.setMin(buf.readInt());
                    countRange.setMax(buf.readInt());
                    unit.setCountRange(countRange);

                    unit.setEquipmentLevel(buf.readInt());
                    units.add(unit);
                }
                level.setUnits(units);

                // 条件列表
                int conditionsSize = buf.readInt();
                // As with item costs, conditions stay at the constructor's default when the count
                // is 0.
                if (conditionsSize > 0) {
                    List<String> conditions = new ArrayList<>();
                    for (int k = 0; k < conditionsSize; k++) {
                        conditions.add(buf.readUtf());
                    }
                    level.setConditions(conditions);
                }

                levels.add(level);
            }
            unitType.setLevels(levels);
            unitTypes.add(unitType);
        }

        return new RecruitmentDataResponsePacket(categoryId, unitTypes);
    }

    public static void handlePacket(RecruitmentDataResponsePacket packet) {
        // 调用客户端数据包处理器
        ClientPacketHandler.onRecruitmentDataResponse(packet);
    }

    public static void handle(RecruitmentDataResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The handler runs later on the context's work queue, while the packet is marked handled
        // right away, before that work runs.
        context.enqueueWork(() -> handlePacket(packet));
        context.setPacketHandled(true);
    }

    public String getCategoryId() {
        return categoryId;
    }

    /**
     * Returns the internal list itself, so callers can modify the packet's contents.
     */
    public List<RecruitmentConfig.UnitTypeConfig> getUnitTypes() {
        return unitTypes;
    }
}
