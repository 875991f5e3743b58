/*
 * Builds the client window for one recruitment order: a preview of the flag entity, four status
 * lines, two scrollable lists of units still to come and refundable items, and a two-step cancel
 * button. All order data is read once from a RecruitmentFlagScreenPacket in the constructor.
 * Afterwards only the countdown, the deploying flag, the cancel flags and the scroll positions
 * change locally. Layout rectangles are recomputed from the screen size on every call, so drawing
 * and mouse hit-testing use the same fixed offsets. Each tick also checks that the flag entity
 * still exists in the client level, and the screen closes itself once it does not.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.RecruitmentFlagScreenPacket;
import minelio.hundred_years_war.main.recruitment.RecruitmentMaterialHelper;

public class RecruitmentFlagScreen extends Screen {
    private static final int WINDOW_WIDTH = 352;
    private static final int WINDOW_HEIGHT = 228;
    private static final int LIST_VISIBLE_LINES = 4;
    private static final int LIST_LINE_HEIGHT = 12;
    private static final int SCROLLBAR_WIDTH = 5;
    private static final int SCROLLBAR_SIDE_PADDING = 4;
    private static final int SCROLLBAR_VERTICAL_PADDING = 5;
    private static final int SCROLLBAR_MIN_THUMB_HEIGHT = 12;

    /**
     * Sent back to the server with the cancel request.
     */
    private final UUID orderId;
    /**
     * Looked up in the client level on every tick and every render, rather than holding a
     * reference to the entity.
     */
    private final int flagEntityId;
    private final BlockPos anchorPos;
    /**
     * Local copy of the countdown; tick lowers it by one each client tick while preparing.
     */
    private long remainingTicks;
    private boolean deploying;
    /**
     * Shown exactly as received; it is not recomputed from remainingUnits.
     */
    private final int initialRemainingUnitCount;
    private final List<RecruitmentFlagScreenPacket.UnitCountEntry> remainingUnits;
    private final List<RecruitmentFlagScreenPacket.ItemCostEntry> refundableItems;
    private final int refundableExperience;
    private EntityControlUiHelper.CompactButton cancelButton;
    private EntityControlUiHelper.CompactButton doneButton;
    /**
     * confirmCancel is set by the first press; pendingCancelRequest is set by the second press and
     * disables the button. Neither is cleared anywhere in this class.
     */
    private boolean confirmCancel;
    private boolean pendingCancelRequest;
    /**
     * Index of the first visible row in each list, kept between 0 and size minus
     * LIST_VISIBLE_LINES.
     */
    private int unitScroll;
    private int refundScroll;
    /**
     * Which list's thumb the left button is holding; NONE when no drag is active.
     */
    private ScrollbarTarget draggingScrollbar = ScrollbarTarget.NONE;
    /**
     * Pixel distance from the thumb's top to the cursor at grab time, so the thumb does not jump
     * under the cursor while dragged.
     */
    private int scrollbarDragOffset;

    public RecruitmentFlagScreen(RecruitmentFlagScreenPacket packet) {
        super(Component.translatable("gui.hundred_years_war.recruitment_flag.title"));
        this.orderId = packet.getOrderId();
        this.flagEntityId = packet.getFlagEntityId();
        this.anchorPos = packet.getAnchorPos();
        this.remainingTicks = packet.getRemainingTicks();
        this.deploying = packet.isDeploying();
        this.initialRemainingUnitCount = packet.getRemainingUnitCount();
        this.remainingUnits = packet.getRemainingUnits();
        this.refundableItems = packet.getRefundableItems();
        this.refundableExperience = packet.getRefundableExperience();
    }

    @Override
    protected void init() {
        super.init();
        // Centres the window, e.g. a screen 854 wide gives left = (854 - 352) / 2 = 251.
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        // Cancel sits bottom-left with a fixed light-red text colour. Its label comes from the
        // current cancel state.
        this.cancelButton = new EntityControlUiHelper.CompactButton(left + 18, top + WINDOW_HEIGHT - 28, 116, 18, this.createCancelButtonMessage(), button -> this.onCancelPressed(), () -> 0xFFFF9A9A);
        this.addRenderableWidget(this.cancelButton);
        this.doneButton = new EntityControlUiHelper.CompactButton(left + WINDOW_WIDTH - 84, top + WINDOW_HEIGHT - 28, 66, 18, CommonComponents.GUI_DONE, button -> this.onClose());
        this.addRenderableWidget(this.doneButton);
        // init runs again when the screen is resized, so this restores the label and active flag
        // from confirmCancel and pendingCancelRequest.
        this.updateButtonState();
    }

    @Override
    public void tick() {
        super.tick();
        // The countdown runs only while preparing. Reaching zero switches to deploying locally
        // without waiting for the server.
        if (!this.deploying && this.remainingTicks > 0L) {
            this.remainingTicks--;
            if (this.remainingTicks == 0L) {
                this.deploying = true;
            }
        }
        Entity flagEntity = this.getFlagEntity();
        // A missing, dead or removed flag closes the window. The return skips the button update
        // for the closed screen.
        if (flagEntity == null || !flagEntity.isAlive() || flagEntity.isRemoved()) {
            this.onClose();
            return;
        }
        this.updateButtonState();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.isCloseKeyPressed(keyCode, scanCode)) {
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        // The unit panel is tested first. The panels do not overlap: the unit box spans top+42 to
        // top+104 and the refund box spans top+118 to top+180.
        PanelRect unitPanel = this.getUnitPanel();
        if (unitPanel.contains(mouseX, mouseY)) {
            this.unitScroll = this.adjustScroll(this.unitScroll, this.remainingUnits.size(), delta);
            return true;
        }
        PanelRect refundPanel = this.getRefundPanel();
        if (refundPanel.contains(mouseX, mouseY)) {
            this.refundScroll = this.adjustScroll(this.refundScroll, this.refundableItems.size(), delta);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button can grab a scrollbar, and scrollbars are tested before super hands
        // the click to the buttons.
        if (button == 0) {
            if (this.startScrollbarDrag(mouseX, mouseY, this.getUnitPanel(), this.remainingUnits.size(), ScrollbarTarget.UNIT)) {
                return true;
            }
            if (this.startScrollbarDrag(mouseX, mouseY, this.getRefundPanel(), this.refundableItems.size(), ScrollbarTarget.REFUND)) {
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragging uses only the vertical position; dragX and dragY are ignored.
        if (button == 0 && this.draggingScrollbar != ScrollbarTarget.NONE) {
            this.updateDraggedScrollbar(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && this.draggingScrollbar != ScrollbarTarget.NONE) {
            this.draggingScrollbar = ScrollbarTarget.NONE;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: background first, then the window frame and lists, then super draws the
        // buttons on top.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        this.drawWindow(graphics, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawWindow(GuiGraphics graphics, int mouseX, int mouseY) {
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int contentX = left + 10;
        int contentY = top + 26;
        EntityControlUiHelper.drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        EntityControlUiHelper.drawTitleBar(graphics, this.font, this.title, left, top, WINDOW_WIDTH);

        // The right column starts at left + 160 and is 352 - 160 - 10 = 182 wide. The refund
        // header sits 79 px below the unit header in that column.
        int leftPanelWidth = 140;
        int rightPanelX = contentX + leftPanelWidth + 10;
        int rightPanelWidth = WINDOW_WIDTH - (rightPanelX - left) - 10;
        EntityControlUiHelper.drawTexturedPanel(graphics, contentX, contentY, leftPanelWidth, 160);
        EntityControlUiHelper.drawTexturedPanel(graphics, rightPanelX, contentY, rightPanelWidth, 160);
        this.drawPreviewAndStatus(graphics, contentX, contentY, leftPanelWidth, mouseX, mouseY);
        this.drawUnitPanel(graphics, rightPanelX, contentY, rightPanelWidth);
        this.drawRefundPanel(graphics, rightPanelX, contentY + 79, rightPanelWidth);
    }

    private void drawPreviewAndStatus(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, Component.translatable("entity.hundred_years_war.recruitment_flag"), x + width / 2, y + 8, 0xFFF0F0F0, 0.95F);
        EntityControlUiHelper.drawInsetBox(graphics, x + 10, y + 22, width - 20, 82);
        Entity flagEntity = this.getFlagEntity();
        // The preview is drawn only for a living flag entity; otherwise the inset box stays empty.
        if (flagEntity instanceof LivingEntity livingEntity) {
            EntityControlUiHelper.renderEntityPreview(graphics, livingEntity, x + width / 2, y + 100, mouseX, mouseY);
        }

        int textX = x + 12;
        int textY = y + 110;
        // The four status lines are 12 px apart, starting 110 px below the panel top.
        this.drawStatusLine(graphics, textX, textY, Component.translatable("gui.hundred_years_war.recruitment_flag.status"), this.deploying
                ? Component.translatable("gui.hundred_years_war.recruitment_flag.status_deploying")
                : Component.translatable("gui.hundred_years_war.recruitment_flag.status_preparing"));
        textY += 12;
        // Once deploying, the time shows the "none" text instead of a formatted countdown.
        this.drawStatusLine(graphics, textX, textY, Component.translatable("gui.hundred_years_war.recruitment_flag.remaining_time"), this.deploying
                ? Component.translatable("gui.hundred_years_war.recruitment_flag.remaining_time_none")
                : Component.literal(this.formatDuration(this.remainingTicks)));
        textY += 12;
        this.drawStatusLine(graphics, textX, textY, Component.translatable("gui.hundred_years_war.recruitment_flag.remaining_units"), Component.literal(Integer.toString(this.initialRemainingUnitCount)));
        textY += 12;
        this.drawStatusLine(graphics, textX, textY, Component.translatable("gui.hundred_years_war.recruitment_flag.refundable_experience"), Component.literal(Integer.toString(this.refundableExperience)));
    }

    private void drawUnitPanel(GuiGraphics graphics, int x, int y, int width) {
        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment_flag.remaining_unit_list"), x + 8, y + 6, 0xFFF0F0F0, 0.9F);
        PanelRect panel = this.getUnitPanel();
        EntityControlUiHelper.drawInsetBox(graphics, panel.x(), panel.y(), panel.width(), panel.height());
        this.renderUnitList(graphics, panel);
    }

    private void drawRefundPanel(GuiGraphics graphics, int x, int y, int width) {
        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment_flag.refund_list"), x + 8, y + 3, 0xFFF0F0F0, 0.9F);
        PanelRect panel = this.getRefundPanel();
        EntityControlUiHelper.drawInsetBox(graphics, panel.x(), panel.y(), panel.width(), panel.height());
        this.renderRefundList(graphics, panel);
    }

    private void renderUnitList(GuiGraphics graphics, PanelRect panel) {
        // An empty list shows a grey placeholder and draws no scrollbar.
        if (this.remainingUnits.isEmpty()) {
            EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment_flag.no_remaining_units"), panel.x() + 8, panel.y() + 10, 0xFFB8B8B8, 0.85F);
            return;
        }
        // max is exclusive, e.g. 7 entries with unitScroll 3 draws rows 3 to 6.
        int max = Math.min(this.remainingUnits.size(), this.unitScroll + LIST_VISIBLE_LINES);
        int drawY = panel.y() + 7;
        // The text column narrows when a scrollbar is present, so long labels scroll inside their
        // clip instead of running under it.
        int textMaxWidth = this.getListTextMaxWidth(panel, this.remainingUnits.size());
        for (int i = this.unitScroll; i < max; i++) {
            RecruitmentFlagScreenPacket.UnitCountEntry entry = this.remainingUnits.get(i);
            Component label = Component.translatable("gui.hundred_years_war.recruitment_flag.list_entry", this.getEntityName(entry.entityTypeId()), entry.count());
            EntityControlUiHelper.drawScrollingClippedString(graphics, this.font, label, panel.x() + 8, drawY, textMaxWidth, 0xFFF0F0F0, 0.85F);
            drawY += LIST_LINE_HEIGHT;
        }
        this.drawScrollbar(graphics, panel, this.remainingUnits.size(), this.unitScroll, ScrollbarTarget.UNIT);
    }

    private void renderRefundList(GuiGraphics graphics, PanelRect panel) {
        if (this.refundableItems.isEmpty()) {
            EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment_flag.no_refund_items"), panel.x() + 8, panel.y() + 10, 0xFFB8B8B8, 0.85F);
            return;
        }
        int max = Math.min(this.refundableItems.size(), this.refundScroll + LIST_VISIBLE_LINES);
        int drawY = panel.y() + 7;
        int textMaxWidth = this.getListTextMaxWidth(panel, this.refundableItems.size());
        for (int i = this.refundScroll; i < max; i++) {
            RecruitmentFlagScreenPacket.ItemCostEntry entry = this.refundableItems.get(i);
            Component label = Component.translatable("gui.hundred_years_war.recruitment_flag.list_entry", this.getItemName(entry.itemId()), entry.count());
            EntityControlUiHelper.drawScrollingClippedString(graphics, this.font, label, panel.x() + 8, drawY, textMaxWidth, 0xFFF0F0F0, 0.85F);
            drawY += LIST_LINE_HEIGHT;
        }
        this.drawScrollbar(graphics, panel, this.refundableItems.size(), this.refundScroll, ScrollbarTarget.REFUND);
    }

    private void drawStatusLine(GuiGraphics graphics, int x, int y, Component label, Component value) {
        EntityControlUiHelper.drawScaledString(graphics, this.font, label, x, y, 0xFFB8B8B8, 0.75F);
        // The value column starts 54 px right of the label and is clipped to 70 px.
        EntityControlUiHelper.drawScrollingClippedString(graphics, this.font, value, x + 54, y, 70, 0xFFF0F0F0, 0.75F);
    }

    private void onCancelPressed() {
        // Press sequence: the first press only arms confirmation, and the second sends the cancel
        // once. Later presses are ignored while the request is pending.
        if (this.pendingCancelRequest) {
            return;
        }
        if (!this.confirmCancel) {
            this.confirmCancel = true;
            this.updateButtonState();
            return;
        }
        this.pendingCancelRequest = true;
        ClientPacketHandler.sendRecruitmentFlagCancel(this.orderId);
        this.updateButtonState();
    }

    private void updateButtonState() {
        // cancelButton is null until init has created it.
        if (this.cancelButton != null) {
            this.cancelButton.setMessage(this.createCancelButtonMessage());
            this.cancelButton.active = !this.pendingCancelRequest;
        }
    }

    private Component createCancelButtonMessage() {
        if (this.pendingCancelRequest) {
            return Component.translatable("gui.hundred_years_war.recruitment_flag.cancel_pending");
        }
        if (this.confirmCancel) {
            return Component.translatable("gui.hundred_years_war.recruitment_flag.cancel_confirm");
        }
        return Component.translatable("gui.hundred_years_war.recruitment_flag.cancel");
    }

    /**
     * Each wheel event moves exactly one line, whatever its magnitude. For 6 entries maxScroll is
     * 2: wheeling up (delta > 0) from 1 gives 0, and wheeling down from 2 stays at 2.
     */
    private int adjustScroll(int current, int size, double delta) {
        int maxScroll = this.getMaxScroll(size);
        if (maxScroll <= 0) {
            return 0;
        }
        int step = delta > 0.0D ? -1 : 1;
        return Mth.clamp(current + step, 0, maxScroll);
    }

    /**
     * Starts a drag only when the list overflows and the click lands on its track. Clicking the
     * track outside the thumb centres the thumb on the cursor, and the immediate update scrolls
     * there.
     */
    private boolean startScrollbarDrag(double mouseX, double mouseY, PanelRect panel, int size, ScrollbarTarget target) {
        if (!this.canScroll(size)) {
            return false;
        }
        PanelRect scrollbar = this.getScrollbarRect(panel);
        if (!scrollbar.contains(mouseX, mouseY)) {
            return false;
        }
        PanelRect thumb = this.getScrollbarThumb(scrollbar, size, this.getScroll(target));
        this.scrollbarDragOffset = thumb.contains(mouseX, mouseY) ? Mth.floor(mouseY) - thumb.y() : thumb.height() / 2;
        this.draggingScrollbar = target;
        this.updateScrollFromScrollbar(mouseY, panel, size, target);
        return true;
    }

    private void updateDraggedScrollbar(double mouseY) {
        if (this.draggingScrollbar == ScrollbarTarget.UNIT) {
            this.updateScrollFromScrollbar(mouseY, this.getUnitPanel(), this.remainingUnits.size(), ScrollbarTarget.UNIT);
        } else if (this.draggingScrollbar == ScrollbarTarget.REFUND) {
            this.updateScrollFromScrollbar(mouseY, this.getRefundPanel(), this.refundableItems.size(), ScrollbarTarget.REFUND);
        }
    }

    /**
     * Maps the thumb's top back to a scroll index. Example: the panel is 62 tall, so the track is
     * 52 tall; with 8 entries the thumb is 26 tall, travel is 26 and maxScroll is 4. A thumb top
     * 13 px down gives a ratio of 0.5 and scroll round(2.0) = 2.
     */
    private void updateScrollFromScrollbar(double mouseY, PanelRect panel, int size, ScrollbarTarget target) {
        PanelRect scrollbar = this.getScrollbarRect(panel);
        PanelRect thumb = this.getScrollbarThumb(scrollbar, size, this.getScroll(target));
        int thumbTravel = scrollbar.height() - thumb.height();
        // No travel means the thumb fills the track, so the scroll is reset to 0.
        if (thumbTravel <= 0) {
            this.setScroll(target, 0, size);
            return;
        }
        // Keeps the thumb's top within the track, using the grab offset recorded when the drag
        // started.
        double thumbTop = Math.max(scrollbar.y(), Math.min(scrollbar.y() + thumbTravel, mouseY - this.scrollbarDragOffset));
        double scrollRatio = (thumbTop - scrollbar.y()) / thumbTravel;
        this.setScroll(target, (int) Math.round(scrollRatio * this.getMaxScroll(size)), size);
    }

    private void drawScrollbar(GuiGraphics graphics, PanelRect panel, int size, int scroll, ScrollbarTarget target) {
        if (!this.canScroll(size)) {
            return;
        }
        PanelRect scrollbar = this.getScrollbarRect(panel);
        PanelRect thumb = this.getScrollbarThumb(scrollbar, size, scroll);
        boolean dragging = this.draggingScrollbar == target;
        int thumbFill = dragging ? 0xFFD0D0D0 : 0xFFA8A8A8;
        // The track is drawn dark, then the thumb with a 1 px grey border and an inner fill that
        // is lighter while this list is being dragged.
        graphics.fill(scrollbar.x(), scrollbar.y(), scrollbar.x() + scrollbar.width(), scrollbar.y() + scrollbar.height(), 0xFF202020);
        graphics.fill(thumb.x(), thumb.y(), thumb.x() + thumb.width(), thumb.y() + thumb.height(), 0xFF606060);
        graphics.fill(thumb.x() + 1, thumb.y() + 1, thumb.x() + thumb.width() - 1, thumb.y() + thumb.height() - 1, thumbFill);
    }

    private int getListTextMaxWidth(PanelRect panel, int size) {
        if (!this.canScroll(size)) {
            return panel.width() - 16;
        }
        PanelRect scrollbar = this.getScrollbarRect(panel);
        // The track starts at panel.x + 162 - 4 - 5 = panel.x + 153, so the text gets 153 - 3 - 8
        // = 142 px instead of 146. Math.max keeps the width at least 1.
        return Math.max(1, scrollbar.x() - 3 - (panel.x() + 8));
    }

    private PanelRect getScrollbarRect(PanelRect panel) {
        return new PanelRect(panel.x() + panel.width() - SCROLLBAR_SIDE_PADDING - SCROLLBAR_WIDTH, panel.y() + SCROLLBAR_VERTICAL_PADDING, SCROLLBAR_WIDTH, panel.height() - SCROLLBAR_VERTICAL_PADDING * 2);
    }

    private PanelRect getScrollbarThumb(PanelRect scrollbar, int size, int scroll) {
        // Thumb height is proportional to visible rows over total rows, with a minimum of 12. For
        // 20 entries, floor(52 * 4 / 20) = 10 is raised to 12, leaving 40 px of travel; scroll 8
        // of max 16 then places the thumb 20 px down.
        int thumbHeight = Mth.clamp(Mth.floor(scrollbar.height() * (float) LIST_VISIBLE_LINES / size), SCROLLBAR_MIN_THUMB_HEIGHT, scrollbar.height());
        int thumbTravel = scrollbar.height() - thumbHeight;
        int maxScroll = this.getMaxScroll(size);
        int thumbY = scrollbar.y();
        if (maxScroll > 0) {
            thumbY += Math.round((float) thumbTravel * scroll / maxScroll);
        }
        return new PanelRect(scrollbar.x(), thumbY, scrollbar.width(), thumbHeight);
    }

    private boolean canScroll(int size) {
        return this.getMaxScroll(size) > 0;
    }

    private int getMaxScroll(int size) {
        // Lists of four or fewer entries fit entirely and cannot scroll.
        return Math.max(0, size - LIST_VISIBLE_LINES);
    }

    private int getScroll(ScrollbarTarget target) {
        if (target == ScrollbarTarget.UNIT) {
            return this.unitScroll;
        }
        if (target == ScrollbarTarget.REFUND) {
            return this.refundScroll;
        }
        // NONE has no list, so it reports 0.
        return 0;
    }

    private void setScroll(ScrollbarTarget target, int scroll, int size) {
        // Clamping here keeps rounded drag results and resized lists inside 0 to maxScroll.
        int clampedScroll = Mth.clamp(scroll, 0, this.getMaxScroll(size));
        if (target == ScrollbarTarget.UNIT) {
            this.unitScroll = clampedScroll;
        } else if (target == ScrollbarTarget.REFUND) {
            this.refundScroll = clampedScroll;
        }
    }

    // 69 is the GLFW key code for E
    private boolean isCloseKeyPressed(int keyCode, int scanCode) {
        // The inventory binding also closes the window. Since && binds tighter than ||, the null
        // check guards only the binding lookup.
        return keyCode == 69 || this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode);
    }

    private PanelRect getUnitPanel() {
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        // These offsets must stay in step with drawWindow: x = left + 170 is the right column plus
        // 10. Both lists are 162 by 62, and the refund box is 76 px lower.
        int x = left + 170;
        int y = top + 42;
        return new PanelRect(x, y, 162, 62);
    }

    private PanelRect getRefundPanel() {
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int x = left + 170;
        int y = top + 118;
        return new PanelRect(x, y, 162, 62);
    }

    @Nullable
    private Entity getFlagEntity() {
        Minecraft minecraft = this.minecraft;
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        return minecraft.level.getEntity(this.flagEntityId);
    }

    private Component getEntityName(String entityTypeId) {
        // An id that does not parse, or is not a registered entity type, is shown as its raw
        // string.
        ResourceLocation id = ResourceLocation.tryParse(entityTypeId);
        if (id == null) {
            return Component.literal(entityTypeId);
        }
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        return entityType != null ? entityType.getDescription() : Component.literal(entityTypeId);
    }

    private Component getItemName(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return RecruitmentMaterialHelper.getDisplayName(itemId);
        }
        // An unregistered id falls back to AIR, which is then treated as unknown and named by
        // RecruitmentMaterialHelper, the same as an unparsable id.
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        return item == Items.AIR ? RecruitmentMaterialHelper.getDisplayName(itemId) : item.getDescription();
    }

    // Rounds partial seconds up so the display only reaches 00:00 at zero ticks
    private String formatDuration(long ticks) {
        // Examples: 1201 ticks gives (1201 + 19) / 20 = 61 s, shown as "01:01"; 1200 ticks gives
        // 60 s, "01:00"; 1 tick gives "00:01".
        long totalSeconds = (ticks + 19L) / 20L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    private enum ScrollbarTarget {
        NONE,
        UNIT,
        REFUND
    }

    /**
     * Screen-space rectangle used both for drawing and for mouse hit-testing.
     */
    private record PanelRect(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            // The edges are half-open: the right and bottom edges are outside, matching how fill
            // treats its end coordinates.
            return mouseX >= this.x && mouseX < this.x + this.width
                    && mouseY >= this.y && mouseY < this.y + this.height;
        }
    }
}
