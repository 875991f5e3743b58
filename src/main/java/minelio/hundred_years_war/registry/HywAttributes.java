/*
 * Defines two custom attribute objects for the hundred_years_war namespace, registers them by id,
 * and offers two ways to add both to an attribute builder. The two fields are built when the class
 * loads. initialize then places them in the class_7923.field_41190 registry.
 * createAttributeBuilder adds them to a caller's builder, and addCustomAttributesToEntity does the
 * same and then hands that builder to FabricDefaultAttributeRegistry for one entity type.
 */
package minelio.hundred_years_war.registry;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1329;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5132;
import net.minecraft.class_7923;

public class HywAttributes {
    // 自定义属性
    
    // 进攻距离
    public static final class_1320 ATTACK_REACH = new class_1329(
            "attribute.hundred_years_war.attack_reach", 
            3.0, 0.0, 300.0).method_26829(false);
            
    // 远程攻击伤害
    public static final class_1320 RANGED_ATTACK_DAMAGE = new class_1329(
            "attribute.hundred_years_war.ranged_attack_damage", 
            5.0, 0.0, 500.0).method_26829(false);

    /**
     * 注册自定义属性
     */
    public static void initialize() {
        // Both ids use the hundred_years_war namespace, which HywEntityRegistry also uses, so the
        // attributes are found under hundred_years_war:attack_reach and
        // hundred_years_war:ranged_attack_damage.
        class_2378.method_10230(class_7923.field_41190, 
                new class_2960("hundred_years_war", "attack_reach"), 
                ATTACK_REACH);
        
        class_2378.method_10230(class_7923.field_41190, 
                new class_2960("hundred_years_war", "ranged_attack_damage"), 
                RANGED_ATTACK_DAMAGE);
        
        System.out.println("已注册自定义属性: ATTACK_REACH, RANGED_ATTACK_DAMAGE");
    }
    
    /**
     * 创建包含自定义属性的属性构建器
     * @param builder 原始属性构建器
     * @return 添加了自定义属性的构建器
     */
    public static class_5132.class_5133 createAttributeBuilder(class_5132.class_5133 builder) {
        // Appends both attributes to the builder it was given and returns that chained result, so
        // the caller can keep chaining before building.
        return builder
                .method_26867(ATTACK_REACH)
                .method_26867(RANGED_ATTACK_DAMAGE);
    }
    
    /**
     * 为实体类型添加自定义属性
     * @param entityType 实体类型
     * @param builder 属性构建器
     */
    public static void addCustomAttributesToEntity(class_1299<? extends class_1309> entityType, 
                                                  class_5132.class_5133 builder) {
        // 添加自定义属性到构建器
        builder.method_26867(ATTACK_REACH);
        // Both attributes are added before the builder reaches FabricDefaultAttributeRegistry, so
        // the set registered for entityType holds them together with whatever the builder already
        // contained.
        builder.method_26867(RANGED_ATTACK_DAMAGE);
        
        // 注册到属性注册表
        FabricDefaultAttributeRegistry.register(entityType, builder);
    }
}
