/*
 * Draws the client-side container screen for the lumber workstation menu. The background is a
 * 176×190 frame made of slices of the vanilla large-chest texture above a 20-pixel grey panel. On
 * it go labels for the title, the player inventory and the work area's size, and a button that
 * replaces this screen with LumberWorkstationRangeScreen for the same block entity. The inherited
 * init centres the frame from the imageWidth and imageHeight set in the constructor, and the
 * button and labels are placed relative to that frame, so changing either size moves all of them.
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

import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationScreenHandler;

/**
 * 伐木工作站GUI界面
 * 显示在玩家打开伐木工作站时
 */
public class LumberWorkstationScreen extends AbstractContainerScreen<LumberWorkstationScreenHandler> {

    // 使用原版大箱子GUI纹理
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");

    public LumberWorkstationScreen(LumberWorkstationScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // 170 pixels of chest texture plus the 20-pixel panel; this is set here so init sees it
        // when the screen opens.
        this.imageHeight = 190;
        this.imageWidth = 176;  // 9列槽位的标准宽度
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        super.render(guiGraphics, mouseX, mouseY, delta);
        // Drawn last so hovered-slot tooltips appear over everything else.
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float delta, int mouseX, int mouseY) {
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, TEXTURE);
        
        // Same values as leftPos and topPos from the inherited init, which keeps the background
        // aligned with the slots.
        int x = (this.width - this.imageWidth) / 2;
        // Texture rows 71–124 are skipped, since only rows 0–71 and 125–224 are copied. The frame
        // therefore shows 54 pixels of container rows, and the inventory part ends at y + 170,
        // where the panel starts.
        int y = (this.height - this.imageHeight) / 2;

        // 绘制大箱子GUI背景
        // 顶部
        guiGraphics.blit(TEXTURE, x, y, 0, 0, this.imageWidth, 17);
        // 中间（容器槽位）
        guiGraphics.blit(TEXTURE, x, y + 17, 0, 17, this.imageWidth, 54);
        // 分隔线
        guiGraphics.blit(TEXTURE, x, y + 71, 0, 125, this.imageWidth, 4);
        // 底部（玩家库存）
        guiGraphics.blit(TEXTURE, x, y + 75, 0, 129, this.imageWidth, 95);
        
        // 在底部添加工作站功能面板
        int panelY = y + 170;
        
        // 绘制功能面板背景
        guiGraphics.fill(x, panelY, x + this.imageWidth, y + this.imageHeight, 0xFFC6C6C6);
        
        // 绘制面板边框
        guiGraphics.fill(x, panelY, x + this.imageWidth, panelY + 1, 0xFF373737); // 上边框
        // With the fill just above, these outline the panel from y + 170 to y + 190 with one-pixel
        // edges.
        guiGraphics.fill(x, y + this.imageHeight - 1, x + this.imageWidth, y + this.imageHeight, 0xFF373737); // 下边框
        guiGraphics.fill(x, panelY, x + 1, y + this.imageHeight, 0xFF373737); // 左边框
        guiGraphics.fill(x + this.imageWidth - 1, panelY, x + this.imageWidth, y + this.imageHeight, 0xFF373737); // 右边框
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // 绘制工作站标题（在容器上方）
        guiGraphics.drawString(this.font, this.title, 8, 6, 0x404040, false);
        
        // 绘制玩家库存标题
        guiGraphics.drawString(this.font, this.playerInventoryTitle, 8, 74, 0x404040, false);
        
        // 在功能面板区域绘制工作范围信息
        if (this.menu.getBlockEntity() != null) {
            // 工作范围总宽 = 左 + 右 + 1
            int totalWidth = this.menu.getBlockEntity().getWorkRangeLeft() + this.menu.getBlockEntity().getWorkRangeRight() + 1;
            // 工作范围总高 = 上 + 1
            int totalHeight = this.menu.getBlockEntity().getWorkRangeUp() + 1;
            // 深度固定为1
            int totalDepth = 1;
            
            // Depth is passed as a constant 1, so left 3, right 3 and up 3 give the label 7, 4 and
            // 1. The y of 175 is relative to topPos, inside the panel.
            String rangeText = Component.translatable("ui.hundred_years_war.lumber_workstation.work_range", 
                totalWidth, totalHeight, totalDepth).getString();
            
            // 在面板中绘制工作范围信息
            guiGraphics.drawString(this.font, rangeText, 8, 175, 0x404040, false);
        }
    }

    @Override
    protected void init() {
        // This must run first so leftPos and topPos exist. The button then spans 172 to 188
        // vertically inside the panel, 8 pixels from its right edge.
        super.init();
        
        // 调整范围按钮（放在右下角）
        this.addRenderableWidget(
            Button.builder(
                Component.translatable("ui.hundred_years_war.lumber_workstation.adjust_range"),
                button -> openRangeAdjustmentGUI()
            )
            .bounds(this.leftPos + this.imageWidth - 68, this.topPos + 172, 60, 16)
            .build()
        );
    }
    
    private void openRangeAdjustmentGUI() {
        // 打开范围调整GUI
        if (this.menu.getBlockEntity() != null) {
            // The range screen edits copies of this block entity's values and sends them to the
            // server only on confirm. When the menu has no block entity, the button does nothing.
            this.minecraft.setScreen(new LumberWorkstationRangeScreen(this.menu.getBlockEntity()));
        }
    }
}
