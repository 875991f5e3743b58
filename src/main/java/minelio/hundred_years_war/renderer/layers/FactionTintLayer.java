/*
 * For BaseCombatEntity instances, and only while HotKeyManager.getTeamColorMode() is true, this
 * layer makes one more tinted pass with the entity's texture. The tint comes from the relation
 * that the ClientRelationHelper singleton reports toward the player. Every other entity type gets
 * nothing from this layer.
 */
package minelio.hundred_years_war.renderer.layers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_583;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.utils.ClientRelationHelper;
import minelio.hundred_years_war.utils.RelationSystem;

@Environment(EnvType.CLIENT)
public class FactionTintLayer<T extends class_1309, M extends class_583<T>> extends class_3887<T, M> {

    public FactionTintLayer(class_3883<T, M> parent) {
        super(parent);
    }

    /**
     * The toggle is read on every call, so switching the mode takes effect on the next frame
     * without rebuilding the layer.
     */
    @Override
    public void method_4199(class_4587 poseStack, class_4597 buffer, int packedLight,
                          T livingEntity, float limbSwing, float limbSwingAmount,
                          float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {

        // 只在开关打开时为 BaseCombatEntity 类型的实体添加染色层
        if (HotKeyManager.getTeamColorMode() && livingEntity instanceof BaseCombatEntity combatEntity) {
            // 确定染色颜色，默认为白色（无染色）
            float r = 1.0F, g = 1.0F, b = 1.0F;

            // 获取ClientRelationHelper单例
            ClientRelationHelper helper = ClientRelationHelper.getInstance();

            // 获取关系类型并设置相应颜色
            RelationSystem.RelationType relationType = helper.getRelationWithPlayer(combatEntity);
            // CONTROL gives (0.7, 1.0, 0.7) and HOSTILE gives (1.0, 0.7, 0.7). Any other value,
            // including null, falls to (1.0, 1.0, 0.7), because the middle test only excludes
            // HOSTILE.
            if (relationType == RelationSystem.RelationType.CONTROL) {
                // 友方 - 淡绿色
                r = 0.7F;
                g = 1.0F;
                b = 0.7F;
            } else if (relationType != RelationSystem.RelationType.HOSTILE) {
                // 中立 - 淡黄色
                r = 1.0F;
                g = 1.0F;
                b = 0.7F;
            } else {
                // 敌对 - 淡红色
                r = 1.0F;
                g = 0.7F;
                b = 0.7F;
            }

            // 计算覆盖层，受伤时显示受伤覆盖
            int overlay = livingEntity.field_6235 > 0
                    ? class_4608.method_23625(class_4608.method_23210(0.0F), class_4608.method_23212(true))
                    : class_4608.field_21444;

            // 获取纹理并应用到模型
            class_2960 texture = this.method_23194(livingEntity);
            // The texture from method_23194 picks the buffer. The overlay chosen above depends on
            // whether field_6235 is greater than 0, and the tinted pass that follows always uses
            // alpha 1.0.
            class_4588 consumer = buffer.getBuffer(this.method_17165().method_23500(texture));

            // 渲染模型，统一使用染色
            this.method_17165().method_2828(poseStack, consumer, packedLight, overlay, r, g, b, 1.0F);
        }
    }
}
