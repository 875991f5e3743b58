/*
 * Shows a supply point's container screen, drawing the frame, slot backgrounds and an info block
 * with plain fills and text. The owner, stock, unit count and consumption are read from the menu
 * on every frame. A transfer amount box feeds the deposit and withdraw buttons, which send a
 * transfer packet with the menu's block position, a positive amount and a direction flag. The
 * range button opens SupplyPointRangeScreen with the menu's current range and marker setting, and
 * passes this screen as its parent so closing it comes back here.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.supply.SupplyPointScreenHandler;

public class SupplyPointScreen extends AbstractContainerScreen<SupplyPointScreenHandler> {
    private static final int LABEL_COLOR = 0x404040;
    private static final int VALUE_COLOR = 0x404040;
    private static final int WARNING_COLOR = 0x804040;
    /**
     * Labels wider than this many font pixels are cut by getClampedLabel, so a label ends at x 100
     * at most (10 + 90) and clears the values drawn at VALUE_X_OFFSET 110.
     */
    private static final int LABEL_MAX_PIXEL_WIDTH = 90;
    private static final int LABEL_X_OFFSET = 10;
    private static final int VALUE_X_OFFSET = 110;

    private EditBox transferAmountBox;
    private Button depositButton;
    private Button withdrawButton;
    private Button rangeButton;

    public SupplyPointScreen(SupplyPointScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 227;
        // 227 - 94 = 133, just above the player inventory grid that drawGuiFrame places from y
        // 145.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        
        this.transferAmountBox = new EditBox(this.font, this.leftPos + 8, this.topPos + 70, 60, 16,
            Component.literal(""));
        this.transferAmountBox.setMaxLength(10);
        this.transferAmountBox.setValue("10");
        // Accepts empty text or any number Double parses within 0 to 9999, so decimals such as 2.5
        // are allowed; an edit that fails the check is discarded.
        this.transferAmountBox.setFilter(text -> {
            if (text.isEmpty()) return true;
            try {
                double val = Double.parseDouble(text);
                return val >= 0 && val <= 9999;
            } catch (NumberFormatException ignored) {
                return false;
            }
        });
        this.transferAmountBox.setBordered(true);
        this.transferAmountBox.setTextColor(0xFFFFFF);
        this.addRenderableWidget(transferAmountBox);

        this.depositButton = Button.builder(Component.translatable("gui.hundred_years_war.supply.deposit"),
                button -> {
                    try {
                        // Empty text fails to parse and the exception is swallowed, and the amount
                        // must be above zero, so empty or zero input sends nothing. The true flag
                        // marks a deposit; withdraw sends the same packet with false.
                        double amount = Double.parseDouble(transferAmountBox.getValue());
                        if (amount > 0) {
                            ClientPacketHandler.sendSupplyTransferPacket(
                                    this.menu.getBlockPos(), amount, true);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                })
            .pos(this.leftPos + 72, this.topPos + 68).size(48, 20).build();
        this.addRenderableWidget(depositButton);

        this.withdrawButton = Button.builder(Component.translatable("gui.hundred_years_war.supply.withdraw"),
                button -> {
                    try {
                        double amount = Double.parseDouble(transferAmountBox.getValue());
                        if (amount > 0) {
                            ClientPacketHandler.sendSupplyTransferPacket(
                                    this.menu.getBlockPos(), amount, false);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                })
            .pos(this.leftPos + 124, this.topPos + 68).size(48, 20).build();
        this.addRenderableWidget(withdrawButton);

        // Range editing opens a separate panel.
        this.rangeButton = Button.builder(Component.translatable("gui.hundred_years_war.supply.configure_range"),
                button -> {
                    if (this.minecraft != null) {
                        // The position, range and marker flag are read from the menu at click
                        // time, and this screen becomes the parent the range screen returns to.
                        this.minecraft.setScreen(new SupplyPointRangeScreen(
                                this,
                                this.menu.getBlockPos(),
                                this.menu.getSupplyRange(),
                                this.menu.isShowRange()));
                    }
                })
            .pos(this.leftPos + this.imageWidth - 70, this.topPos + 4).size(65, 14).build();
        this.addRenderableWidget(rangeButton);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        // Drawn after everything else so the tooltip of a hovered slot appears on top.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        // The frame is drawn first and the info text second, so the text sits over the panels.
        drawGuiFrame(graphics);
        drawSupplyInfo(graphics);
    }

    private void drawGuiFrame(GuiGraphics graphics) {
        // The GUI is drawn directly with fills.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, 
            this.topPos + this.imageHeight, 0xFFC6C6C6);

        // A one-pixel dark border on all four edges over the base fill; the lighter inner fill
        // then covers everything except that border.
        graphics.fill(this.leftPos, this.topPos, 
            this.leftPos + this.imageWidth, this.topPos + 1, 0xFF373737);
        graphics.fill(this.leftPos, this.topPos + this.imageHeight - 1, 
            this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF373737);
        graphics.fill(this.leftPos, this.topPos, 
            this.leftPos + 1, this.topPos + this.imageHeight, 0xFF373737);
        graphics.fill(this.leftPos + this.imageWidth - 1, this.topPos, 
            this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF373737);

        graphics.fill(this.leftPos + 1, this.topPos + 1, 
            this.leftPos + this.imageWidth - 1, this.topPos + this.imageHeight - 1, 0xFFE0E0E0);

        // Strip behind the row of nine food slots. Each slot is a 16 pixel dark square inside an
        // 18 pixel grey outline, placed 18 pixels apart, so the ninth starts at leftPos + 8 + 8 *
        // 18 = leftPos + 152 and ends at 168, inside the strip's right edge at 169.
        graphics.fill(this.leftPos + 7, this.topPos + 30, 
            this.leftPos + 169, this.topPos + 54, 0xFFF0F0F0);

        for (int i = 0; i < 9; i++) {
            int slotX = this.leftPos + 8 + i * 18;
            int slotY = this.topPos + 35;
            graphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFF8B8B8B);
            graphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF373737);
        }

        // Panel behind the transfer box and buttons (y 60 to 92), followed by the info panel (95
        // to 142) that drawSupplyInfo writes into.
        graphics.fill(this.leftPos + 7, this.topPos + 60, 
            this.leftPos + 169, this.topPos + 92, 0xFFF0F0F0);

        graphics.fill(this.leftPos + 7, this.topPos + 95, 
            this.leftPos + 169, this.topPos + 142, 0xFFF0F0F0);

        // Three player inventory rows at y 145, 163 and 181; the last ends at 199, and the hotbar
        // row starts at 203 after a 4 pixel gap.
        int invY = this.topPos + 145;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int slotX = this.leftPos + 8 + col * 18;
                int slotY = invY + row * 18;
                graphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFF8B8B8B);
                graphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF373737);
            }
        }

        for (int col = 0; col < 9; col++) {
            int slotX = this.leftPos + 8 + col * 18;
            int slotY = this.topPos + 203;
            graphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFF8B8B8B);
            graphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF373737);
        }
    }

    private void drawSupplyInfo(GuiGraphics graphics) {
        int labelX = this.leftPos + LABEL_X_OFFSET;
        int valueX = this.leftPos + VALUE_X_OFFSET;

        String key = "gui.hundred_years_war.supply.owner";
        String operationName = getClampedLabel(key);
        // An empty owner name shows the translated unassigned text instead.
        String ownerText = this.menu.getOwnerName().isEmpty() 
            ? Component.translatable("gui.hundred_years_war.supply.owner.unassigned").getString() 
            : this.menu.getOwnerName();
        graphics.drawString(this.font, operationName, labelX, this.topPos + 98, VALUE_COLOR, false);
        graphics.drawString(this.font, ownerText, valueX, this.topPos + 98, VALUE_COLOR, false);

        key = "gui.hundred_years_war.supply.stored";
        String stockRemainText = getClampedLabel(key);
        // %.0f rounds both stock figures to whole units, so 12.6 of 100 shows as 13 / 100.
        String stockRemainValue = String.format("%.0f / %.0f", 
            this.menu.getStoredSupply(), this.menu.getMaxStoredSupply());
        graphics.drawString(this.font, stockRemainText, labelX, this.topPos + 107, VALUE_COLOR, false);
        graphics.drawString(this.font, stockRemainValue, valueX, this.topPos + 107, VALUE_COLOR, false);

        key = "gui.hundred_years_war.supply.supplied_units";
        String entitiesText = getClampedLabel(key);
        String entitiesValue = String.valueOf(this.menu.getSuppliedEntityCount());
        graphics.drawString(this.font, entitiesText, labelX, this.topPos + 116, VALUE_COLOR, false);
        graphics.drawString(this.font, entitiesValue, valueX, this.topPos + 116, VALUE_COLOR, false);

        key = "gui.hundred_years_war.supply.daily_consumption";
        String consumptionText = getClampedLabel(key);
        double realConsumption = this.menu.getDailyConsumption();
        boolean clamped = this.menu.isDailyConsumptionClamped();
        String consumptionValue;
        // When the menu marks consumption as clamped, the display cap is shown with a leading >
        // and the real value is not printed; a cap of 50 gives >50.0.
        if (clamped) {
            consumptionValue = ">" + String.format("%.1f", this.menu.getDailyConsumptionDisplayCap());
        } else {
            consumptionValue = String.format("%.1f", realConsumption);
        }
        graphics.drawString(this.font, consumptionText, labelX, this.topPos + 125, VALUE_COLOR, false);
        graphics.drawString(this.font, consumptionValue, valueX, this.topPos + 125, VALUE_COLOR, false);

        // Days remaining appear only when consumption is unclamped and positive and stock is
        // positive, which also keeps the division from dividing by zero. For example, 45 stored at
        // 6 per day gives 7.5, drawn in the warning colour.
        if (!clamped && realConsumption > 0 && this.menu.getStoredSupply() > 0) {
            key = "gui.hundred_years_war.supply.days_remaining";
            String daysText = getClampedLabel(key);
            double daysLeft = this.menu.getStoredSupply() / realConsumption;
            String daysValue = String.format("%.1f", daysLeft);
            graphics.drawString(this.font, daysText, labelX, this.topPos + 134, VALUE_COLOR, false);
            graphics.drawString(this.font, daysValue, valueX, this.topPos + 134, WARNING_COLOR, false);
        }
    }

    /**
     * 将指定翻译的标签缩短至最大像素宽度，超过时追加省略号以避免界面溢出。
     *
     * @param key 待裁剪的翻译 key
     * @return 不超过 90 像素宽度的标签文字，必要时带有省略号
     */
    private String getClampedLabel(String key) {
        String full = Component.translatable(key).getString();
        if (this.font.width(full) <= LABEL_MAX_PIXEL_WIDTH) return full;
        int ellipsisWidth = this.font.width("...");
        String text = full;
        // Removes one trailing character per pass until the text plus the ellipsis fits; if not
        // even one character fits, only the ellipsis is returned.
        while (!text.isEmpty() && this.font.width(text) + ellipsisWidth > LABEL_MAX_PIXEL_WIDTH) {
            text = text.substring(0, text.length() - 1);
        }
        return text.isEmpty() ? "..." : text + "...";
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the GUI's top-left corner. This override draws only the
        // title and the food slot caption at (8, 20), just above the food strip that starts at y
        // 30.
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, LABEL_COLOR, false);

        Component foodLabel = Component.translatable("gui.hundred_years_war.supply.food_slots");
        graphics.drawString(this.font, foodLabel, 8, 20, LABEL_COLOR, false);
    }
}
