/*
 * Draws the mining workstation's container screen. The 9x3 container and the player inventory are
 * built from strips of the vanilla 54-slot chest texture, with a 20-pixel text strip underneath.
 * That strip shows the block entity's work range and holds a button. The button swaps this screen
 * for MiningWorkstationRangeScreen on the same block entity, but only when the menu has one.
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

import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationScreenHandler;

public class MiningWorkstationScreen extends AbstractContainerScreen<MiningWorkstationScreenHandler> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");

    public MiningWorkstationScreen(MiningWorkstationScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // 设置GUI大小以容纳9x3网格及下方的文本区域
        this.imageHeight = 190;
        this.imageWidth = 176;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // 设置纹理
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, TEXTURE);
        
        // 计算GUI位置以居中
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        
        // 绘制GUI背景
        guiGraphics.blit(TEXTURE, x, y, 0, 0, this.imageWidth, 17);
        
        // 绘制9x3网格插槽
        guiGraphics.blit(TEXTURE, x, y + 17, 0, 17, this.imageWidth, 54);
        
        // 绘制玩家物品栏
        guiGraphics.blit(TEXTURE, x, y + 71, 0, 125, this.imageWidth, 4);
        guiGraphics.blit(TEXTURE, x, y + 75, 0, 129, this.imageWidth, 95);
        
        // 绘制文本区域背景
        guiGraphics.fill(x, y + 170, x + this.imageWidth, y + this.imageHeight, 0xFFC6C6C6);
        guiGraphics.fill(x, y + 170, x + this.imageWidth, y + 171, 0xFF373737); // 上边框
        guiGraphics.fill(x, y + this.imageHeight - 1, x + this.imageWidth, y + this.imageHeight, 0xFF373737); // 下边框
        guiGraphics.fill(x, y + 170, x + 1, y + this.imageHeight, 0xFF373737); // 左边框
        guiGraphics.fill(x + this.imageWidth - 1, y + 170, x + this.imageWidth, y + this.imageHeight, 0xFF373737); // 右边框
    }
    
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // 绘制标题
        guiGraphics.drawString(this.font, this.title, 8, 6, 0x404040, false);
        
        // 绘制玩家物品栏标签
        guiGraphics.drawString(this.font, this.playerInventoryTitle, 8, 74, 0x404040, false);
        
        // 绘制工作范围信息
        if (this.menu.getBlockEntity() != null) {
            // Coordinates here are relative to the GUI origin. Example: left 3, right 3, up 3,
            // down -1 shows 7, 4 and 2. Depth uses the absolute value, so -1 and 1 show the same
            // size.
            int width = this.menu.getBlockEntity().getWorkRangeLeft() + this.menu.getBlockEntity().getWorkRangeRight() + 1;
            int height = this.menu.getBlockEntity().getWorkRangeUp() + 1;
            int depth = Math.abs(this.menu.getBlockEntity().getWorkRangeDown()) + 1;
            String rangeText = Component.translatable("ui.hundred_years_war.mining_workstation.work_range", width, height, depth).getString();
            guiGraphics.drawString(this.font, rangeText, 8, 175, 0x404040, false);
        }
    }

    @Override
    protected void init() {
        super.init();
        
        // 添加调整范围按钮
        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.mining_workstation.adjust_range"), (button) -> {
            openRangeAdjustmentGUI();
        }).bounds(this.leftPos + this.imageWidth - 68, this.topPos + 172, 60, 16).build());
    }
    
    private void openRangeAdjustmentGUI() {
        // 打开范围调整GUI
        if (this.menu.getBlockEntity() != null) {
            // The new screen takes its starting values from the block entity at the moment of the
            // click.
            this.minecraft.setScreen(new MiningWorkstationRangeScreen(this.menu.getBlockEntity()));
        }
    }
}
