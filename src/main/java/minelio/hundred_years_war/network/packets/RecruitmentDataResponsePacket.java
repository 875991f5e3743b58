/*
 * Serializes the server's unit-type configuration for one recruitment category into a nested,
 * count-prefixed byte layout and rebuilds it on the other side. The tree runs from the category id
 * to unit types, each holding levels, and each level holds unit entries and unlock conditions.
 * Every list is written as an int count followed by its elements. decode reads fields in exactly
 * the order encode writes them, so a field added to one must be added at the same position in the
 * other, or every later read shifts.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

import minelio.hundred_years_war.recruitment.data.RecruitmentConfig;

public class RecruitmentDataResponsePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "recruitment_data_response");
    
    // 客户端需要接收的数据
    private final String categoryId;
    private final List<RecruitmentConfig.UnitTypeConfig> unitTypes;
    
    /**
     * The given list reference is stored as is, and getUnitTypes returns that same list.
     */
    public RecruitmentDataResponsePacket(String categoryId, List<RecruitmentConfig.UnitTypeConfig> unitTypes) {
        this.categoryId = categoryId;
        this.unitTypes = unitTypes;
    }
    
    // 编码到网络包
    public void encode(class_2540 buf) {
        // categoryId is written unconditionally, so it must be non-null here, unlike the optional
        // id in the request packet.
        buf.method_10814(categoryId);
        
        // 写入兵种数量
        buf.writeInt(unitTypes.size());
        
        // 写入每个兵种的数据
        for (RecruitmentConfig.UnitTypeConfig unitType : unitTypes) {
            buf.method_10814(unitType.getId());
            buf.method_10814(unitType.getTranslationKey());
            
            // 写入该兵种的所有等级
            buf.writeInt(unitType.getLevels().size());
            for (RecruitmentConfig.ArmyLevelConfig level : unitType.getLevels()) {
                // 写入等级基本信息
                buf.writeInt(level.getLevel());
                buf.method_10814(level.getTranslationKey());
                buf.writeInt(level.getExpCost());
                
                // 写入等级中的单位信息
                buf.writeInt(level.getUnits().size());
                for (RecruitmentConfig.UnitEntry unit : level.getUnits()) {
                    buf.method_10814(unit.getEntityType());
                    // The count range travels as its min and then its max, both as ints.
                    buf.writeInt(unit.getCountRange().getMin());
                    buf.writeInt(unit.getCountRange().getMax());
                    buf.writeInt(unit.getEquipmentLevel());
                }
                
                // 写入等级的解锁条件
                List<String> conditions = level.getConditions();
                // A null condition list is sent as a count of zero, the same bytes an empty list
                // produces.
                if (conditions != null) {
                    buf.writeInt(conditions.size());
                    for (String condition : conditions) {
                        buf.method_10814(condition);
                    }
                } else {
                    buf.writeInt(0); // 没有条件
                }
            }
        }
    }
    
    // 从网络包解码
    public static RecruitmentDataResponsePacket decode(class_2540 buf) {
        String categoryId = buf.method_19772();
        
        // 读取兵种数量
        int unitTypesSize = buf.readInt();
        List<RecruitmentConfig.UnitTypeConfig> unitTypes = new ArrayList<>();
        
        // 读取每个兵种的数据
        for (int i = 0; i < unitTypesSize; i++) {
            RecruitmentConfig.UnitTypeConfig unitType = new RecruitmentConfig.UnitTypeConfig();
            unitType.setId(buf.method_19772());
            unitType.setTranslationKey(buf.method_19772());
            
            // 读取该兵种的所有等级
            int levelsSize = buf.readInt();
            List<RecruitmentConfig.ArmyLevelConfig> levels = new ArrayList<>();
            
            for (int j = 0; j < levelsSize; j++) {
                RecruitmentConfig.ArmyLevelConfig level = new RecruitmentConfig.ArmyLevelConfig();
                level.setLevel(buf.readInt());
                level.setTranslationKey(buf.method_19772());
                level.setExpCost(buf.readInt());
                
                // 读取等级中的单位信息
                int unitsSize = buf.readInt();
                List<RecruitmentConfig.UnitEntry> units = new ArrayList<>();
                for (int k = 0; k < unitsSize; k++) {
                    RecruitmentConfig.UnitEntry unit = new RecruitmentConfig.UnitEntry();
                    unit.setEntityType(buf.method_19772());
                    
                    // A fresh CountRange is built for each entry from the two ints, min before
                    // max, matching the order encode writes them.
                    RecruitmentConfig.CountRange countRange = new RecruitmentConfig.CountRange();
                    countRange.setMin(buf.readInt());
                    countRange.setMax(buf.readInt());
                    unit.setCountRange(countRange);
                    
                    unit.setEquipmentLevel(buf.readInt());
                    units.add(unit);
                }
                level.setUnits(units);
                
                // 读取等级的解锁条件
                int conditionsSize = buf.readInt();
                // With a count of zero, setConditions is never called. A null and an empty
                // condition list on the server therefore both arrive as whatever a new
                // ArmyLevelConfig holds by default.
                if (conditionsSize > 0) {
                    List<String> conditions = new ArrayList<>();
                    for (int k = 0; k < conditionsSize; k++) {
                        conditions.add(buf.method_19772());
                    }
                    level.setConditions(conditions);
                }
                
                levels.add(level);
            }
            
            // Levels are attached after the loop, so the unit type receives the full list in wire
            // order.
            unitType.setLevels(levels);
            unitTypes.add(unitType);
        }
        
        return new RecruitmentDataResponsePacket(categoryId, unitTypes);
    }
    
    /**
     * 获取招募类别ID
     * @return 类别ID
     */
    public String getCategoryId() {
        return categoryId;
    }
    
    /**
     * 获取服务器上的兵种数据
     * @return 兵种配置列表
     */
    public List<RecruitmentConfig.UnitTypeConfig> getUnitTypes() {
        return unitTypes;
    }
}
