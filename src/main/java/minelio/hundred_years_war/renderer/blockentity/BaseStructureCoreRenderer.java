/*
 * A block-entity renderer that does nothing unless Freecam.isEnabled(). When freecam is on, it
 * passes the block entity's bounding-box corners and a selection-dependent colour to
 * class_761.method_22981, and records every visited block entity in a static list. Other code
 * reads that list through getRenderedEntities and empties it with clearRenderedEntities; this
 * class only appends, so without a clear between frames the same entity is listed again on each
 * call.
 */
package minelio.hundred_years_war.renderer.blockentity;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_761;
import net.minecraft.class_827;

import minelio.hundred_years_war.blocks.BaseStructureCoreBlockEntity;
import minelio.hundred_years_war.freecam.Freecam;

@Environment(EnvType.CLIENT)
public class BaseStructureCoreRenderer implements class_827<BaseStructureCoreBlockEntity> {

    /**
     * Static, so it is shared by all renderer instances and across frames; an ArrayList keeps
     * duplicates and insertion order.
     */
    private static final List<BaseStructureCoreBlockEntity> renderedEntities = new ArrayList<>();

    /**
     * The context is not used.
     */
    public BaseStructureCoreRenderer(class_5614.class_5615 context) {
    }

    /**
     * partialTick, packedLight and packedOverlay are not read; only the bounds and selection state
     * shape the output.
     */
    @Override
    public void method_3569(BaseStructureCoreBlockEntity blockEntity, float partialTick, class_4587 poseStack,
                          class_4597 bufferSource, int packedLight, int packedOverlay) {

        // Returning here also skips the list add, so entities are only collected while freecam is
        // on.
        if (!Freecam.isEnabled()) {
            // 不在自由视角模式下，不渲染
            return;
        }

        class_238 bounds = blockEntity.getBoundingBox();
        // With no bounds, the entity is still recorded but gets no outline.
        if (bounds == null) {
            // 添加到渲染列表以便后续处理文本渲染
            renderedEntities.add(blockEntity);
            return;
        }

        boolean isSelected = blockEntity.isSelected();

        // 设置框线颜色 - 选中时使用亮绿色，未选中时使用灰色
        float r = isSelected ? 0.56f : 0.3f;
        float g = isSelected ? 0.93f : 0.5f;
        // Two calls follow with alpha 1.0: one with the box as is, and one with minY raised by 1,
        // so bounds spanning 64 to 70 give a second span from 65 to 70.
        float b = isSelected ? 0.56f : 0.3f;

        // 渲染边界框 - 使用多条线段表示框线
        class_761.method_22981(
            poseStack,
            bufferSource.getBuffer(class_1921.method_23594()), // 使用线段渲染类型

            // 计算边界框坐标
            (double)bounds.field_1323, // minX
            (double)bounds.field_1322, // minY
            (double)bounds.field_1321, // minZ
            (double)bounds.field_1320, // maxX
            (double)bounds.field_1325, // maxY
            (double)bounds.field_1324, // maxZ

            r, g, b, 1.0f, // 框线颜色和透明度
            r, g, b        // 轴线颜色
        );

        // 渲染顶部框线
        class_761.method_22981(
            poseStack,
            bufferSource.getBuffer(class_1921.method_23594()),

            (double)bounds.field_1323, // minX
            (double)bounds.field_1322 + 1, // minY
            (double)bounds.field_1321, // minZ
            (double)bounds.field_1320, // maxX
            (double)bounds.field_1325, // maxY
            (double)bounds.field_1324, // maxZ

            r, g, b, 1.0f, // 框线颜色和透明度
            r, g, b        // 轴线颜色
        );

        // 添加到渲染列表以便后续处理文本渲染
        renderedEntities.add(blockEntity);
    }

    /**
     * A constant 256, whatever the block entity.
     */
    @Override
    public int method_33893() {
        // 确保实体带有渲染距离
        return 256;
    }

    /**
     * True for every block entity, with no state checked.
     */
    @Override
    public boolean method_3563(BaseStructureCoreBlockEntity blockEntity) {
        // 总是显示，不管距离有多远
        return true;
    }

    /**
     * 获取已经渲染过的实体列表，供外部处理文本渲染
     */
    public static List<BaseStructureCoreBlockEntity> getRenderedEntities() {
        // Returns the live list rather than a copy, so callers see later additions, and a clear
        // empties what they hold.
        return renderedEntities;
    }

    /**
     * 清空渲染列表，准备下一帧渲染
     */
    public static void clearRenderedEntities() {
        renderedEntities.clear();
    }

}
