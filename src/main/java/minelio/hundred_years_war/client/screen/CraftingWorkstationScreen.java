/*
 * Edits a crafting workstation recipe as ghost items held only in this screen: a 3x3 template and
 * an expected output, read from the menu when it has a block entity. Clicks on the grid or the
 * output set those ghosts from the cursor stack and consume the click, so neither the cursor nor
 * the menu slots change. Other clicks go to the normal container handling. Save copies the
 * template into the menu and sends it with the output to the server, and the storage button asks
 * the server to switch screens.
 */
package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;

/**
 * The crafting workstation's recipe: a 3x3 template grid and the expected output, set as ghost
 * items (clicking a cell with an item on the cursor puts one of it there, clicking with an empty
 * cursor clears the cell; the cursor keeps its items). Save sends the recipe to the server; the
 * storage button switches to {@link CraftingWorkstationInventoryScreen}.
 */
public class CraftingWorkstationScreen extends AbstractContainerScreen<CraftingWorkstationScreenHandler> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/crafting_table.png");
    /**
     * These positions match the slots drawn in the vanilla crafting table background; cells are 18
     * pixels apart, each with a 16 pixel item area.
     */
    private static final int GRID_X = 30;
    private static final int GRID_Y = 17;
    private static final int OUTPUT_X = 124;
    private static final int OUTPUT_Y = 35;
    private static final int CELL = 18;

    /**
     * Every entry is set in the constructor and later replaced only with a stack or EMPTY, so
     * within this class no entry is null.
     */
    private final ItemStack[] recipeTemplate = new ItemStack[9];
    private ItemStack expectedOutput = ItemStack.EMPTY;

    public CraftingWorkstationScreen(CraftingWorkstationScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        ItemStack[] current = handler.getBlockEntity() != null ? handler.getRecipeTemplate() : null;
        for (int i = 0; i < 9; i++) {
            // Missing, null or out-of-range entries of the menu's template become EMPTY, and
            // present ones are copied so edits here leave the menu's stacks alone.
            this.recipeTemplate[i] = current != null && i < current.length && current[i] != null ? current[i].copy() : ItemStack.EMPTY;
        }
        if (handler.getBlockEntity() != null && handler.getExpectedOutput() != null) {
            this.expectedOutput = handler.getExpectedOutput().copy();
        }
    }

    @Override
    protected void init() {
        super.init();
        this.addRenderableWidget(Button.builder(
                Component.translatable("ui.hundred_years_war.crafting_workstation.save"),
                button -> this.saveRecipe()
        ).bounds(this.leftPos + OUTPUT_X - 8, this.topPos + OUTPUT_Y + 22, 40, 14).build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("ui.hundred_years_war.crafting_workstation.storage"),
                button -> this.openStorage()
        ).bounds(this.leftPos + this.imageWidth - 58, this.topPos + 4, 52, 12).build());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int cell = this.getGridCell(mouseX, mouseY);
        if (cell >= 0) {
            // A grid cell takes one item of the carried stack, or is cleared by an empty cursor.
            // Returning true keeps the click from reaching the container.
            this.recipeTemplate[cell] = this.ghostOfCarried();
            return true;
        }
        if (this.isHovering(OUTPUT_X, OUTPUT_Y, 16, 16, mouseX, mouseY)) {
            ItemStack carried = this.menu.getCarried();
            // The output keeps the carried stack's count, so a recipe can yield several items.
            this.expectedOutput = carried.isEmpty() ? ItemStack.EMPTY : carried.copy();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The template cell (0 to 8) under the mouse, or -1.
     */
    private int getGridCell(double mouseX, double mouseY) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // isHovering works in window coordinates, so the 2 pixel gaps between cells match
                // no cell. For example, row 1, column 2 is tested at x 66, y 35 and gives index 5.
                if (this.isHovering(GRID_X + col * CELL, GRID_Y + row * CELL, 16, 16, mouseX, mouseY)) {
                    return row * 3 + col;
                }
            }
        }
        return -1;
    }

    private ItemStack ghostOfCarried() {
        ItemStack carried = this.menu.getCarried();
        return carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1);
    }

    private void saveRecipe() {
        if (this.menu.getBlockPos() == null) {
            return;
        }
        // Each cell is copied once, and that copy is both written into the menu and sent, so the
        // client menu and the packet carry equal templates.
        ItemStack[] template = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            template[i] = this.recipeTemplate[i].copy();
            this.menu.setRecipeTemplateSlot(i, template[i]);
        }
        ClientPacketHandler.sendCraftingRecipeUpdate(this.menu.getBlockPos(), template, this.expectedOutput.copy());
    }

    private void openStorage() {
        if (this.menu.getBlockPos() != null) {
            ClientPacketHandler.sendOpenCraftingInventory(this.menu.getBlockPos());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.blit(TEXTURE, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        for (int i = 0; i < 9; i++) {
            if (!this.recipeTemplate[i].isEmpty()) {
                // Index i maps to column i % 3 and row i / 3, the inverse of getGridCell.
                graphics.renderItem(this.recipeTemplate[i], this.leftPos + GRID_X + (i % 3) * CELL, this.topPos + GRID_Y + (i / 3) * CELL);
            }
        }
        if (!this.expectedOutput.isEmpty()) {
            graphics.renderItem(this.expectedOutput, this.leftPos + OUTPUT_X, this.topPos + OUTPUT_Y);
            // Decorations draw the output's count, since the output keeps the carried stack's
            // size.
            graphics.renderItemDecorations(this.font, this.expectedOutput, this.leftPos + OUTPUT_X, this.topPos + OUTPUT_Y);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 4210752, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 4210752, false);
    }

    /**
     * Returns the screen's own array, not a copy.
     */
    public ItemStack[] getRecipeTemplate() {
        return this.recipeTemplate;
    }

    public ItemStack getExpectedOutput() {
        return this.expectedOutput;
    }
}
