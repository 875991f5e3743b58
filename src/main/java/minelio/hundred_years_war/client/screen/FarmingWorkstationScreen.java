/*
 * Draws the farming workstation's container screen by cutting the vanilla 54-slot chest texture
 * into a three-row container and the player inventory, then adds a 20-pixel strip below for a
 * range summary and a button. The constructor sets the panel size that renderBg and the positioned
 * widgets depend on. init places the button from leftPos and topPos. Clicking it replaces this
 * screen with FarmingWorkstationRangeScreen for the menu's block entity. renderLabels reads that
 * block entity's live ranges, and both paths do nothing when the menu has no block entity.
 */
package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationScreenHandler;

// Farming workstation GUI screen
// 耕种作坊GUI界面
public class FarmingWorkstationScreen extends AbstractContainerScreen<FarmingWorkstationScreenHandler> {

    /**
     * Only slices of this texture are drawn: the title bar, three slot rows, a separator and the
     * inventory block. Rows four to six of the chest are skipped.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");

    public FarmingWorkstationScreen(FarmingWorkstationScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // 190 is the 170 pixels of texture slices (17 + 54 + 4 + 95) plus a 20-pixel strip, which
        // renderBg fills from y + 170 to the bottom.
        this.imageHeight = 190;
        this.imageWidth = 176;  // Width for chest layout
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        // Use standard container texture
        // 使用标准容器纹理
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // Resets tint and alpha to opaque white so earlier drawing cannot tint the container
        // texture.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, TEXTURE);
        
        // Centers the panel the same way the container base class derives leftPos and topPos, so
        // slots and the button line up with the background.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        
        // Draw top part (title area)
        // 绘制顶部部分（标题区域）
        graphics.blit(TEXTURE, x, y, 0, 0, this.imageWidth, 17);
        
        // Draw 3 rows of container slots
        // 绘制3行容器槽位
        graphics.blit(TEXTURE, x, y + 17, 0, 17, this.imageWidth, 54);
        
        // Draw middle part (player inventory separator)
        // 绘制中间部分（玩家背包分隔线）
        graphics.blit(TEXTURE, x, y + 71, 0, 125, this.imageWidth, 4);
        
        // Draw player inventory slots and hotbar
        // 绘制玩家背包槽位和快捷栏
        graphics.blit(TEXTURE, x, y + 75, 0, 129, this.imageWidth, 95);
        
        // Draw bottom border for button area
        // 绘制按钮区域下方边框
        graphics.fill(x, y + 170, x + this.imageWidth, y + this.imageHeight, 0xFFC6C6C6); // 浅灰色背景
        // These four one-pixel borders are drawn after the gray fill so they stay visible on top
        // of it.
        graphics.fill(x, y + 170, x + this.imageWidth, y + 171, 0xFF373737); // 上边框
        graphics.fill(x, y + this.imageHeight - 1, x + this.imageWidth, y + this.imageHeight, 0xFF373737); // 下边框
        graphics.fill(x, y + 170, x + 1, y + this.imageHeight, 0xFF373737); // 左边框
        graphics.fill(x + this.imageWidth - 1, y + 170, x + this.imageWidth, y + this.imageHeight, 0xFF373737); // 右边框
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Draw the container title
        // 绘制容器标题
        graphics.drawString(this.font, this.title, 8, 6, 4210752, false);
        
        // Draw the player inventory title
        // 绘制玩家背包标题
        graphics.drawString(this.font, this.playerInventoryTitle, 8, 74, 4210752, false);
        
        // Draw the range information
        // 绘制范围信息
        if (menu.getBlockEntity() != null) {
            // Width counts the machine's own column, so left 3 and right 3 give 7; up 3 gives
            // height 4; the third argument is always 1.
            String rangeInfo = Component.translatable(
                "ui.hundred_years_war.farming_workstation.work_range",
                menu.getBlockEntity().getWorkRangeLeft() + menu.getBlockEntity().getWorkRangeRight() + 1,
                menu.getBlockEntity().getWorkRangeUp() + 1,
                1
            ).getString();
            // Label coordinates here are relative to the panel, so y 175 falls inside the strip
            // drawn between 170 and 190.
            graphics.drawString(this.font, rangeInfo, 8, 175, 4210752, false);
        }
    }

    @Override
    protected void init() {
        // The button comes after super.init because leftPos and topPos are only valid once the
        // base class has computed them.
        super.init();
        
        // Add range adjustment button
        // 添加范围调节按钮
        this.addRenderableWidget(Button.builder(
            Component.translatable("ui.hundred_years_war.farming_workstation.adjust_range"),
            button -> openRangeAdjustmentGUI()
        ).bounds(
            this.leftPos + this.imageWidth - 68,
            this.topPos + 172,
            60,
            16
        ).build());
    }

    /**
     * Opens the range adjustment GUI
     * 打开范围调节GUI
     */
    private void openRangeAdjustmentGUI() {
        // Without a block entity there are no values to edit, so the click is ignored.
        if (menu.getBlockEntity() != null) {
            // Open the range adjustment screen
            // 打开范围调节屏幕
            this.minecraft.setScreen(new FarmingWorkstationRangeScreen(menu.getBlockEntity()));
        }
    }
}
