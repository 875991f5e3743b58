package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Shared layout of the workstation screens whose menu is a 3x9 storage (slots from y 18) over the
 * player inventory (from y 86, hotbar at y 144): the vanilla chest background with a two pixel
 * taller gap before the player inventory.
 */
public abstract class AbstractStorageWorkstationScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    /**
     * Only the top three storage rows and the player inventory part of this chest texture are
     * used.
     */
    protected static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");
    /**
     * 71 px of title and storage, 2 px of filler, 95 px of player inventory and hotbar: 71 + 2 +
     * 95 = 168.
     */
    protected static final int STORAGE_HEIGHT = 168;

    protected AbstractStorageWorkstationScreen(T handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = STORAGE_HEIGHT;
        // The player inventory label sits just above its slots (y 86).
        this.inventoryLabelY = 74;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        // After super.render, so the tooltip is drawn over slots and widgets.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        // Resets any tint left by earlier drawing before the background is blitted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        int x = this.leftPos;
        int y = this.topPos;
        // Title strip and the three storage rows.
        graphics.blit(TEXTURE, x, y, 0, 0, this.imageWidth, 71);
        // Two pixels of plain background, then the player inventory and hotbar.
        graphics.blit(TEXTURE, x, y + 71, 0, 125, this.imageWidth, 2);
        // Texture rows 126 to 220 hold the player inventory and hotbar; 73 + 95 = 168 fills the
        // screen height.
        graphics.blit(TEXTURE, x, y + 73, 0, 126, this.imageWidth, 95);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // 4210752 is 0x404040, drawn without shadow, the same grey the breeding panel uses.
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 4210752, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 4210752, false);
    }
}
