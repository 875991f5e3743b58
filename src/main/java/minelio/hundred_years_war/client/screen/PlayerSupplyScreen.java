/*
 * Shows a player's supply container. renderBg paints the frame, the slot outlines and the supply
 * figures read from the menu; renderLabels adds the title and a caption; a convert button sends a
 * packet. The figures are read from PlayerSupplyScreenHandler on every frame, so the screen keeps
 * no copy of them. Labels wider than 90 pixels are cut and given an ellipsis so they end before
 * the value column.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.supply.PlayerSupplyScreenHandler;

public class PlayerSupplyScreen extends AbstractContainerScreen<PlayerSupplyScreenHandler> {
    private static final int LABEL_COLOR = 0x404040;
    private static final int VALUE_COLOR = 0x404040;
    private static final int WARNING_COLOR = 0x804040;
    /**
     * Labels start at x 10 and may reach x 100, which leaves 10 pixels before the values at x 110.
     */
    private static final int LABEL_MAX_PIXEL_WIDTH = 90;
    private static final int LABEL_X_OFFSET = 10;
    private static final int VALUE_X_OFFSET = 110;

    private Button convertButton;

    public PlayerSupplyScreen(PlayerSupplyScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 202;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        // The click sends a packet with no arguments and changes nothing on the client.
        this.convertButton = Button.builder(Component.translatable("gui.hundred_years_war.supply.convert"), btn -> {
            ClientPacketHandler.sendPlayerSupplyConvertPacket();
        }).pos(this.leftPos + 62, this.topPos + 56).size(52, 20).build();
        this.addRenderableWidget(this.convertButton);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // The frame is drawn first and the figures second, so the text lands on the painted
        // panels. Both use screen coordinates offset by leftPos and topPos.
        drawGuiFrame(guiGraphics);
        drawSupplyInfo(guiGraphics);
    }

    private void drawGuiFrame(GuiGraphics guiGraphics) {
        // A gray fill, four one-pixel dark borders, then a lighter fill inset by one pixel, which
        // leaves the borders showing.
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFFC6C6C6);
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 1, 0xFF373737);
        guiGraphics.fill(this.leftPos, this.topPos + this.imageHeight - 1, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF373737);
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + 1, this.topPos + this.imageHeight, 0xFF373737);
        guiGraphics.fill(this.leftPos + this.imageWidth - 1, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF373737);
        guiGraphics.fill(this.leftPos + 1, this.topPos + 1, this.leftPos + this.imageWidth - 1, this.topPos + this.imageHeight - 1, 0xFFE0E0E0);

        guiGraphics.fill(this.leftPos + 7, this.topPos + 30, this.leftPos + 7 + 18 * 9, this.topPos + 30 + 18 + 6, 0xFFF0F0F0);
        // Each slot is an 18x18 light outline around a 16x16 dark square. Slots are 18 pixels
        // apart, so neighboring outlines touch.
        for (int i = 0; i < 9; i++) {
            int slotX = this.leftPos + 8 + i * 18;
            int slotY = this.topPos + 35;
            guiGraphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFF8B8B8B);
            guiGraphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF373737);
        }

        // The info panel spans y 80..118 and holds up to four text rows, 9 pixels apart, at 83,
        // 92, 101 and 110.
        guiGraphics.fill(this.leftPos + 7, this.topPos + 80, this.leftPos + 7 + 18 * 9, this.topPos + 80 + 38, 0xFFF0F0F0);
        int invY = this.topPos + 120;
        // Three rows start at 120, 138 and 156 and end at 174; the hotbar row at 178 leaves a
        // 4-pixel gap.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int slotX = this.leftPos + 8 + col * 18;
                int slotY = invY + row * 18;
                guiGraphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFF8B8B8B);
                guiGraphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF373737);
            }
        }
        for (int col = 0; col < 9; col++) {
            int slotX = this.leftPos + 8 + col * 18;
            int slotY = this.topPos + 178;
            guiGraphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFF8B8B8B);
            guiGraphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF373737);
        }
    }

    private void drawSupplyInfo(GuiGraphics guiGraphics) {
        int infoX = this.leftPos + LABEL_X_OFFSET;
        int valueX = this.leftPos + VALUE_X_OFFSET;

        String label1 = getClampedLabel("gui.hundred_years_war.supply.stored");
        // %.0f rounds both amounts to whole numbers, and String.format uses the default locale.
        String value1 = String.format("%.0f / %.0f", this.menu.getStoredSupply(), this.menu.getMaxStoredSupply());
        guiGraphics.drawString(this.font, label1, infoX, this.topPos + 83, LABEL_COLOR, false);
        guiGraphics.drawString(this.font, value1, valueX, this.topPos + 83, VALUE_COLOR, false);

        String label2 = getClampedLabel("gui.hundred_years_war.supply.supplied_units");
        String value2 = String.valueOf(this.menu.getSuppliedEntityCount());
        guiGraphics.drawString(this.font, label2, infoX, this.topPos + 92, LABEL_COLOR, false);
        guiGraphics.drawString(this.font, value2, valueX, this.topPos + 92, VALUE_COLOR, false);

        String label3 = getClampedLabel("gui.hundred_years_war.supply.daily_consumption");
        double consumption = this.menu.getDailyConsumption();
        boolean clamped = this.menu.isDailyConsumptionClamped();
        // When the menu reports clamping, its display cap is shown with a leading ">" instead of
        // the actual rate.
        String value3 = clamped
            ? ">" + String.format("%.1f", this.menu.getDailyConsumptionDisplayCap())
            : String.format("%.1f", consumption);
        guiGraphics.drawString(this.font, label3, infoX, this.topPos + 101, LABEL_COLOR, false);
        guiGraphics.drawString(this.font, value3, valueX, this.topPos + 101, VALUE_COLOR, false);

        // Days remaining appear only when the rate is unclamped and both the rate and the stock
        // are positive, which also keeps the division off zero. Example: 120 stored at 8.0 a day
        // shows 15.0.
        if (!clamped && consumption > 0 && this.menu.getStoredSupply() > 0) {
            String label4 = getClampedLabel("gui.hundred_years_war.supply.days_remaining");
            double days = this.menu.getStoredSupply() / consumption;
            String value4 = String.format("%.1f", days);
            guiGraphics.drawString(this.font, label4, infoX, this.topPos + 110, LABEL_COLOR, false);
            guiGraphics.drawString(this.font, value4, valueX, this.topPos + 110, WARNING_COLOR, false);
        }
    }

    private String getClampedLabel(String translationKey) {
        String text = Component.translatable(translationKey).getString();
        // A label that already fits is returned unchanged.
        if (this.font.width(text) <= LABEL_MAX_PIXEL_WIDTH) {
            return text;
        }
        String ellipsis = "...";
        int ellipsisWidth = this.font.width(ellipsis);
        String trimmed = text;
        // Drops one trailing character per pass and measures again until the text plus "..." fits
        // in 90 pixels. If not even one character fits, only "..." is returned.
        while (!trimmed.isEmpty() && this.font.width(trimmed) + ellipsisWidth > LABEL_MAX_PIXEL_WIDTH) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.isEmpty() ? ellipsis : trimmed + ellipsis;
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the GUI origin; the caption at y 20 sits just above the
        // slot strip panel at 30.
        guiGraphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0x404040, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.hundred_years_war.supply.food_to_convert"), 8, 20, 0x404040, false);
    }
}
