/*
 * Builds the client window for directing one entity, looked up by id in the client level. It shows
 * a live preview, equipped items and stats, and offers a name field plus a scrolling list of
 * action buttons. The screen's state is seeded from an EntityControlScreenPacket in the
 * constructor and overwritten by later packets through updateFromPacket. Most actions send a
 * packet through ClientPacketHandler at once, while strategy changes stay local until
 * applyPendingStrategy runs on close, mount or dismount. A modal details dialog, switched by
 * showDetailsDialog, hides the main widgets and takes over mouse and key handling. Every position
 * is derived from the screen size in several methods that repeat the same offsets, so those
 * offsets must change together.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.skin.EntitySkinPermissionClientManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.UnitDescriptionHelper;
import minelio.hundred_years_war.main.network.packets.EntityControlScreenPacket;

/**
 * Keeps a client-side copy of the entity's control flags for labels and colours, while preview,
 * equipment and stats are read from the live entity in each frame. isPauseScreen returns false, so
 * the world keeps running behind the window.
 */
public class EntityControlScreen extends Screen {
    /**
     * The window is centred on screen, and every panel, widget and hit area below is measured from
     * its top-left corner.
     */
    private static final int WINDOW_WIDTH = 340;
    private static final int WINDOW_HEIGHT = 214;
    private static final int ACTION_BUTTON_HEIGHT = 18;
    /**
     * With an 18 px button height, each row of the action list advances 24 px.
     */
    private static final int ACTION_BUTTON_GAP = 6;
    private static final int ARMOR_SLOT_SIZE = 16;
    /**
     * Each slot row advances 17 px, which is a 16 px item icon plus 1 px of spacing. The four
     * armour rows therefore start at offsets 0, 17, 34 and 51 inside the column.
     */
    private static final int ARMOR_SLOT_STEP = ARMOR_SLOT_SIZE + 1;
    /**
     * The array index is the row from top to bottom, so the head item is drawn first at the top of
     * the column.
     */
    private static final EquipmentSlot[] ARMOR_PREVIEW_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    private static final EquipmentSlot[] HAND_PREVIEW_SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };
    /**
     * Identifies the entity in the client level, and every packet this screen sends carries it.
     */
    private final int entityId;
    private String customName;
    private boolean following;
    private AttackStrategy attackStrategy;
    /**
     * Holds the last strategy known to match the server. It is set from packets or right after
     * this screen sends a strategy update.
     */
    private AttackStrategy syncedAttackStrategy;
    /**
     * Is true while the locally cycled strategy differs from the synced one and has not been sent
     * yet.
     */
    private boolean strategyDirty;
    private boolean horseToggleAvailable;
    private boolean horseEnabled;
    /**
     * Counts down by one in each tick. While it is above zero, the horse button is inactive and
     * its label shows the remaining seconds.
     */
    private int horseToggleCooldownTicks;
    private boolean dismountAvailable;

    private EditBox nameBox;
    private EntityControlUiHelper.CompactButton applyNameButton;
    private EntityControlUiHelper.CompactButton followButton;
    private EntityControlUiHelper.CompactButton strategyButton;
    private EntityControlUiHelper.CompactButton horseButton;
    private EntityControlUiHelper.CompactButton mountButton;
    private EntityControlUiHelper.CompactButton dismountButton;
    private EntityControlUiHelper.CompactButton skinButton;
    private EntityControlUiHelper.CompactButton doneButton;
    private EntityControlUiHelper.CompactButton detailButton;
    private EntityControlUiHelper.CompactButton detailCloseButton;
    /**
     * Lists only the widgets that live in the scrolling list, in display order, so their y
     * positions are assigned by index. It is refilled on each init.
     */
    private final List<EntityControlUiHelper.CompactButton> actionButtons = new ArrayList<>();
    /**
     * Measures, in pixels, how far the list content is shifted upward. updateActionButtonLayout
     * clamps it to the range 0 to getMaxActionScrollOffset.
     */
    private int actionScrollOffset;

    /**
     * While true, the details dialog is modal. The main widgets are hidden, every click is
     * consumed, and Escape or the close key only closes the dialog.
     */
    private boolean showDetailsDialog;

    public EntityControlScreen(EntityControlScreenPacket packet) {
        super(Component.translatable("gui.hundred_years_war.entity_control.title"));
        this.entityId = packet.getEntityId();
        this.customName = packet.getCustomName();
        this.following = packet.isFollowing();
        this.attackStrategy = packet.getAttackStrategy();
        // Seeding both fields with the same value keeps strategyDirty false until the user cycles
        // the strategy.
        this.syncedAttackStrategy = this.attackStrategy;
        this.horseToggleAvailable = packet.isHorseToggleAvailable();
        this.horseEnabled = packet.isHorseEnabled();
        this.horseToggleCooldownTicks = packet.getHorseToggleCooldownTicks();
        this.dismountAvailable = packet.isDismountAvailable();
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once, for example after a resize, on return from the skin screen
        // or from rebuildWidgets. Clearing the list prevents stale buttons from being laid out
        // twice.
        this.actionButtons.clear();
        this.actionScrollOffset = 0;

        // For a 480x300 screen: left = 70, top = 43, contentX = 78, contentY = 69, separatorX =
        // 236 and rightColumnX = 248. The action list rectangle then sits at (252, 124) with a
        // size of 144x96.
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int contentX = left + 8;
        int contentY = top + 26;
        int separatorX = contentX + 158;
        int rightColumnX = separatorX + 12;
        Rect actionListRect = getActionListRect();
        int actionButtonX = actionListRect.x() + 4;
        // The buttons are 12 px narrower than the list, which leaves the right edge free for the
        // scrollbar track drawn at rect.x + 138.
        int actionButtonWidth = actionListRect.width() - 12;
        int modelBoxX = contentX + 10;
        int modelBoxY = contentY + 26;
        int modelBoxWidth = 140;
        int modelBoxHeight = 70;

        Rect detailRect = getDetailDialogRect();

        // The box is borderless and 92 px wide at rightColumnX + 8, so it sits inside the 100 px
        // inset box that drawMainWindow draws at rightColumnX + 4 as its visible frame.
        this.nameBox = new EditBox(this.font, rightColumnX + 8, contentY + 35, 92, 12,
                Component.translatable("gui.hundred_years_war.entity_control.name"));
        this.nameBox.setBordered(false);
        this.nameBox.setTextColor(0xFFF0F0F0);
        this.nameBox.setTextColorUneditable(0xFFB8B8B8);
        this.nameBox.setValue(customName);
        this.nameBox.setMaxLength(64);
        this.nameBox.setCanLoseFocus(true);
        this.addRenderableWidget(this.nameBox);

        this.applyNameButton = new EntityControlUiHelper.CompactButton(rightColumnX + 108, contentY + 31, 30, ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.apply_name"),
                btn -> applyName());
        this.addRenderableWidget(this.applyNameButton);

        // Action buttons are created at y 0. Their real positions, clip area and visibility come
        // from updateActionButtonLayout at the end of init. The colour supplier lets the label
        // colour follow the current follow state.
        this.followButton = new EntityControlUiHelper.CompactButton(actionButtonX, 0, actionButtonWidth, ACTION_BUTTON_HEIGHT,
                createFollowButtonMessage(),
                btn -> toggleFollow(), this::getFollowTextColor);
        this.addRenderableWidget(this.followButton);
        this.actionButtons.add(this.followButton);

        this.strategyButton = new EntityControlUiHelper.CompactButton(actionButtonX, 0, actionButtonWidth, ACTION_BUTTON_HEIGHT,
                createStrategyButtonMessage(), btn -> cycleStrategy());
        this.addRenderableWidget(this.strategyButton);
        this.actionButtons.add(this.strategyButton);

        // The horse button exists only if the flag was set when init ran. updateFromPacket
        // rebuilds widgets only when dismount availability changes, so a change in this flag alone
        // does not add or remove the button.
        if (this.horseToggleAvailable) {
            this.horseButton = new EntityControlUiHelper.CompactButton(actionButtonX, 0, actionButtonWidth, ACTION_BUTTON_HEIGHT,
                    createHorseButtonMessage(), btn -> toggleHorse(), this::getHorseTextColor);
            this.addRenderableWidget(this.horseButton);
            this.actionButtons.add(this.horseButton);
        } else {
            this.horseButton = null;
        }

        // Whether to offer mounting is read from the live entity at init time, not from the
        // packet.
        if (shouldShowMountButton()) {
            this.mountButton = new EntityControlUiHelper.CompactButton(actionButtonX, 0, actionButtonWidth, ACTION_BUTTON_HEIGHT,
                    Component.translatable("gui.hundred_years_war.entity_control.mount"),
                    btn -> mountEntity());
            this.addRenderableWidget(this.mountButton);
            this.actionButtons.add(this.mountButton);
        } else {
            this.mountButton = null;
        }

        if (this.dismountAvailable) {
            this.dismountButton = new EntityControlUiHelper.CompactButton(actionButtonX, 0, actionButtonWidth, ACTION_BUTTON_HEIGHT,
                    Component.translatable("gui.hundred_years_war.entity_control.dismount"),
                    btn -> dismountEntity());
            this.addRenderableWidget(this.dismountButton);
            this.actionButtons.add(this.dismountButton);
        } else {
            this.dismountButton = null;
        }

        // The label depends on skin permission, and tick refreshes it every tick.
        this.skinButton = new EntityControlUiHelper.CompactButton(actionButtonX, 0, actionButtonWidth, ACTION_BUTTON_HEIGHT,
                createSkinButtonMessage(),
                btn -> openSupportScreen());
        this.addRenderableWidget(this.skinButton);
        this.actionButtons.add(this.skinButton);

        this.doneButton = new EntityControlUiHelper.CompactButton(rightColumnX + 82, contentY + 156, 56, ACTION_BUTTON_HEIGHT,
                CommonComponents.GUI_DONE,
                btn -> this.onClose());
        this.addRenderableWidget(this.doneButton);

        // The button is placed in the bottom-right corner of the 140x70 model box. It spans x +
        // 123 to x + 137 and y + 55 to y + 67 relative to the box.
        this.detailButton = new EntityControlUiHelper.CompactButton(modelBoxX + modelBoxWidth - 17, modelBoxY + modelBoxHeight - 15,
                14, 12,
                Component.literal("..."),
                btn -> openDetailsDialog());
        this.addRenderableWidget(this.detailButton);

        // The button is anchored to the bottom-right of the 258x222 dialog, at dialog x + 186 and
        // y + 196.
        this.detailCloseButton = new EntityControlUiHelper.CompactButton(detailRect.x() + detailRect.width() - 72,
                detailRect.y() + detailRect.height() - 26, 58, ACTION_BUTTON_HEIGHT,
                CommonComponents.GUI_DONE,
                btn -> closeDetailsDialog());
        this.addRenderableWidget(this.detailCloseButton);

        // Starting without focus lets Enter and the close key reach the screen's shortcuts instead
        // of being typed into the name box.
        clearNameBoxFocus();
        updateWidgetStates();
        updateActionButtonLayout();
    }

    @Override
    public void onClose() {
        // Every close path runs through here: the Done button, the close key, Escape handled by
        // Screen, mounting, and loss of the entity. This flushes any strategy that has not been
        // sent yet.
        applyPendingStrategy();
        super.onClose();
    }

    @Override
    public void tick() {
        super.tick();
        // Refreshing every tick lets the label follow permission changes reported while the screen
        // is open.
        if (this.skinButton != null) {
            this.skinButton.setMessage(createSkinButtonMessage());
        }
        // The countdown also updates the seconds shown on the horse button. A 600-tick cooldown
        // reads 30 s and ticks down to 1 s.
        if (this.horseToggleCooldownTicks > 0) {
            this.horseToggleCooldownTicks--;
            refreshHorseButton();
        }
        Entity entity = getControlledEntity();
        // Closes the screen once the entity is missing from the client level or is dead.
        if (entity == null || !entity.isAlive()) {
            this.onClose();
        }
        // This per-tick layout pass reapplies scroll-based visibility and the cooldown
        // deactivation, which refreshHorseButton alone would not clip to the list.
        updateActionButtonLayout();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // In dialog mode, Escape and the close key only leave the dialog. All other keys get the
        // default Screen handling.
        if (this.showDetailsDialog) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || isCloseKeyPressed(keyCode, scanCode)) {
                closeDetailsDialog();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        // With the name box focused, the close key is swallowed, so typing "e" does not shut the
        // window. The character itself still reaches the box through charTyped.
        if (this.nameBox != null && this.nameBox.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                applyName();
                return true;
            }
            if (isCloseKeyPressed(keyCode, scanCode)) {
                return true;
            }
            if (this.nameBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        }

        // Enter applies the name even when the box is not focused.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            applyName();
            return true;
        }

        // Closes like an inventory screen would, on E or on whatever key is bound to inventory.
        if (isCloseKeyPressed(keyCode, scanCode)) {
            this.onClose();
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // While the dialog is open, characters bypass the hidden name box.
        if (this.showDetailsDialog) {
            return super.charTyped(codePoint, modifiers);
        }

        if (this.nameBox != null && this.nameBox.isFocused() && this.nameBox.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        // Scrolls only when the pointer is inside the list and the content overflows. One notch up
        // (delta 1.0) subtracts 12 px: with five buttons, an offset of 20 becomes 8, and a notch
        // down from 20 is clamped at the maximum of 26.
        if (!this.showDetailsDialog && isMouseInRect(mouseX, mouseY, getActionListRect()) && getMaxActionScrollOffset() > 0) {
            this.actionScrollOffset = Mth.clamp(this.actionScrollOffset - (int) (delta * 12.0D), 0, getMaxActionScrollOffset());
            updateActionButtonLayout();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are consumed whether or not the close button handled them, so nothing behind the
        // dialog reacts.
        if (this.showDetailsDialog) {
            if (super.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            return true;
        }

        // Swallow clicks on action buttons that stick out of the scrollable list area
        if (!this.showDetailsDialog && !isMouseInRect(mouseX, mouseY, getActionListRect())) {
            for (EntityControlUiHelper.CompactButton actionButton : this.actionButtons) {
                if (actionButton.visible && actionButton.isMouseOver(mouseX, mouseY)) {
                    return true;
                }
            }
        }

        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // Runs after the widgets handle the click, so clicking the box keeps focus while a click
        // anywhere else drops it.
        if (this.nameBox != null && !this.nameBox.isMouseOver(mouseX, mouseY)) {
            clearNameBoxFocus();
        }
        return handled;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        if (this.showDetailsDialog) {
            // Dims the whole screen with a translucent black overlay. The super.render call that
            // follows draws only the dialog's close button, because updateWidgetStates has hidden
            // the rest.
            graphics.fill(0, 0, this.width, this.height, 0xB0000000);
            drawDetailsDialog(graphics, mouseX, mouseY);
            super.render(graphics, mouseX, mouseY, partialTick);
            return;
        }

        drawMainWindow(graphics, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
        // The tooltip is drawn after the widgets so it appears on top of them. It is only drawn in
        // main mode.
        renderArmorEquipmentTooltip(graphics, mouseX, mouseY);
    }

    /**
     * The offsets here must match init, getActionListRect and renderArmorEquipmentTooltip, or
     * drawn frames and clickable areas drift apart.
     */
    private void drawMainWindow(GuiGraphics graphics, int mouseX, int mouseY) {
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int contentX = left + 8;
        int contentY = top + 26;
        int contentWidth = WINDOW_WIDTH - 16;
        int contentHeight = 180;
        int leftColumnX = contentX + 10;
        int leftColumnWidth = 140;
        int separatorX = contentX + 158;
        int rightColumnX = separatorX + 12;
        int modelBoxX = leftColumnX;
        int modelBoxY = contentY + 26;
        int modelBoxWidth = leftColumnWidth;
        int modelBoxHeight = 70;

        Entity entity = getControlledEntity();
        // Each pattern match yields null when the entity is absent or of another type, and every
        // stat then falls back to "-".
        LivingEntity livingEntity = entity instanceof LivingEntity living ? living : null;
        BaseCombatEntity combatEntity = entity instanceof BaseCombatEntity combat ? combat : null;

        EntityControlUiHelper.drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        EntityControlUiHelper.drawTitleBar(graphics, this.font, this.title, left, top, WINDOW_WIDTH);
        EntityControlUiHelper.drawTexturedPanel(graphics, contentX, contentY, contentWidth, contentHeight);
        EntityControlUiHelper.drawSeparator(graphics, separatorX, contentY + 8, contentY + contentHeight - 8);

        Component entityType = entity != null && entity.getType() != null
                ? entity.getType().getDescription()
                : Component.literal("-");

        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.entity_control.attributes"),
                leftColumnX, contentY + 10, 0xFFF0F0F0, 0.85f);
        EntityControlUiHelper.drawInsetBox(graphics, modelBoxX, modelBoxY, modelBoxWidth, modelBoxHeight);
        if (livingEntity != null) {
            EntityControlUiHelper.renderEntityPreview(graphics, livingEntity, modelBoxX + modelBoxWidth / 2,
                    modelBoxY + modelBoxHeight - 5, mouseX, mouseY);
        } else {
            EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, Component.translatable("gui.hundred_years_war.entity_control.preview_unavailable"),
                    modelBoxX + modelBoxWidth / 2, modelBoxY + 30, 0xFFB8B8B8, 0.85f);
        }
        if (livingEntity != null) {
            renderArmorEquipment(graphics, livingEntity, modelBoxX, modelBoxY);
        }
        EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, entityType, leftColumnX + leftColumnWidth / 2,
                contentY + 102, 0xFFB8B8B8, 0.75f);

        int statStartY = contentY + 114;
        // Locale.ROOT keeps a dot as the decimal separator. Health 17.5 of 20 renders as
        // "17.5/20.0" in every client language.
        String healthText = livingEntity != null
                ? String.format(Locale.ROOT, "%.1f/%.1f", livingEntity.getHealth(), livingEntity.getMaxHealth())
                : "-";
        String armorText = livingEntity != null ? Integer.toString(livingEntity.getArmorValue()) : "-";
        String levelText = combatEntity != null ? Integer.toString(combatEntity.getLevel()) : "-";
        String killText = combatEntity != null ? Integer.toString(combatEntity.getKillCount()) : "-";

        drawStatLine(graphics, leftColumnX, statStartY, leftColumnWidth,
                Component.translatable("gui.hundred_years_war.entity_control.health"),
                healthText);
        drawStatLine(graphics, leftColumnX, statStartY + 14, leftColumnWidth,
                Component.translatable("gui.hundred_years_war.entity_control.armor"),
                armorText);
        drawStatLine(graphics, leftColumnX, statStartY + 28, leftColumnWidth,
                Component.translatable("gui.hundred_years_war.entity_control.level"),
                levelText);
        drawStatLine(graphics, leftColumnX, statStartY + 42, leftColumnWidth,
                Component.translatable("gui.hundred_years_war.entity_control.kills"),
                killText);

        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.entity_control.interactions"),
                rightColumnX, contentY + 10, 0xFFF0F0F0, 0.85f);
        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.entity_control.name"),
                rightColumnX + 4, contentY + 22, 0xFFB8B8B8, 0.85f);
        // Draws the frame behind the borderless name EditBox, including the area beside the apply
        // button.
        EntityControlUiHelper.drawInsetBox(graphics, rightColumnX + 4, contentY + 31, 100, ACTION_BUTTON_HEIGHT);
        drawActionListFrame(graphics);
    }

    private void drawActionListFrame(GuiGraphics graphics) {
        Rect rect = getActionListRect();
        EntityControlUiHelper.drawInsetBox(graphics, rect.x(), rect.y(), rect.width(), rect.height());

        int maxScroll = getMaxActionScrollOffset();
        int trackX = rect.x() + rect.width() - 6;
        int trackY = rect.y() + 4;
        int trackHeight = rect.height() - 8;
        // The track is 2 px wide at the list's inner right edge. It is drawn darker when scrolling
        // is possible and faint otherwise.
        graphics.fill(trackX, trackY, trackX + 2, trackY + trackHeight, maxScroll > 0 ? 0xAA202020 : 0x66202020);

        int totalHeight = getActionContentHeight();
        // The thumb length is list height over content height times the track height. With five
        // buttons: 96 * 88 / 122 = 69 px. Without overflow, 96 * 88 / 96 gives the full 88 px. The
        // minimum is 12 px.
        int thumbHeight = Mth.clamp(rect.height() * trackHeight / Math.max(rect.height(), totalHeight), 12, trackHeight);
        // The thumb moves linearly with the offset. At offset 13 of 26 with a 69 px thumb: 19 * 13
        // / 26 = 9 px below the track top.
        int thumbY = maxScroll > 0
                ? trackY + (trackHeight - thumbHeight) * this.actionScrollOffset / maxScroll
                : trackY;
        graphics.fill(trackX - 1, thumbY, trackX + 3, thumbY + thumbHeight,
                maxScroll > 0 ? 0xFFB8B8B8 : 0x88707070);
    }

    /**
     * Armour is drawn down the left edge of the model box at modelBoxX + 4, and hands down the
     * right edge at modelBoxX + 120, starting 2 px below the box top. Main hand and off hand use
     * rows 0 and 1. Empty slots draw nothing.
     */
    private void renderArmorEquipment(GuiGraphics graphics, LivingEntity entity, int modelBoxX, int modelBoxY) {
        int slotX = modelBoxX + 4;
        int handSlotX = modelBoxX + 140 - 4 - ARMOR_SLOT_SIZE;
        int slotY = modelBoxY + 2;
        for (int index = 0; index < ARMOR_PREVIEW_SLOTS.length; index++) {
            int y = slotY + index * ARMOR_SLOT_STEP;
            ItemStack stack = entity.getItemBySlot(ARMOR_PREVIEW_SLOTS[index]);
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, slotX, y);
                graphics.renderItemDecorations(this.font, stack, slotX, y);
            }
        }
        for (int index = 0; index < HAND_PREVIEW_SLOTS.length; index++) {
            int y = slotY + index * ARMOR_SLOT_STEP;
            ItemStack stack = entity.getItemBySlot(HAND_PREVIEW_SLOTS[index]);
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, handSlotX, y);
                graphics.renderItemDecorations(this.font, stack, handSlotX, y);
            }
        }
    }

    /**
     * Rebuilds the slot coordinates from the screen size: left + 22 equals modelBoxX + 4, left +
     * 138 equals modelBoxX + 120, and top + 54 equals modelBoxY + 2. The first slot under the
     * pointer ends the search, and an empty slot shows no tooltip.
     */
    private void renderArmorEquipmentTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        Entity entity = getControlledEntity();
        if (!(entity instanceof LivingEntity livingEntity)) {
            return;
        }

        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int slotX = left + 8 + 10 + 4;
        int handSlotX = left + 8 + 10 + 140 - 4 - ARMOR_SLOT_SIZE;
        int slotY = top + 26 + 26 + 2;
        for (int index = 0; index < ARMOR_PREVIEW_SLOTS.length; index++) {
            int y = slotY + index * ARMOR_SLOT_STEP;
            if (mouseX >= slotX && mouseX < slotX + ARMOR_SLOT_SIZE && mouseY >= y && mouseY < y + ARMOR_SLOT_SIZE) {
                ItemStack stack = livingEntity.getItemBySlot(ARMOR_PREVIEW_SLOTS[index]);
                if (!stack.isEmpty()) {
                    graphics.renderTooltip(this.font, stack, mouseX, mouseY);
                }
                return;
            }
        }
        for (int index = 0; index < HAND_PREVIEW_SLOTS.length; index++) {
            int y = slotY + index * ARMOR_SLOT_STEP;
            if (mouseX >= handSlotX && mouseX < handSlotX + ARMOR_SLOT_SIZE
                    && mouseY >= y && mouseY < y + ARMOR_SLOT_SIZE) {
                ItemStack stack = livingEntity.getItemBySlot(HAND_PREVIEW_SLOTS[index]);
                if (!stack.isEmpty()) {
                    graphics.renderTooltip(this.font, stack, mouseX, mouseY);
                }
                return;
            }
        }
    }

    private void drawStatLine(GuiGraphics graphics, int x, int y, int width, Component label, String value) {
        EntityControlUiHelper.drawInsetBox(graphics, x, y, width, 12);
        EntityControlUiHelper.drawScaledString(graphics, this.font, label, x + 4, y + 3, 0xFFB8B8B8, 0.85f);
        // Right-aligns the value using its width after scaling. A 30 px string at 0.85 is
        // ceil(25.5) = 26 px wide, so it starts at x + width - 30.
        int scaledValueWidth = Mth.ceil(this.font.width(value) * 0.85f);
        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.literal(value), x + width - 4 - scaledValueWidth, y + 3,
                0xFFF0F0F0, 0.85f);
    }

    /**
     * Lays out the dialog as a 96x82 preview on the left and a stat column from dialog x + 122
     * that is 258 - 136 = 122 px wide. A description box spans the full width below them.
     */
    private void drawDetailsDialog(GuiGraphics graphics, int mouseX, int mouseY) {
        Rect dialog = getDetailDialogRect();
        Rect previewRect = new Rect(dialog.x() + 14, dialog.y() + 30, 96, 82);
        Rect descRect = new Rect(dialog.x() + 14, dialog.y() + 120, dialog.width() - 28, 64);

        Entity entity = getControlledEntity();
        LivingEntity livingEntity = entity instanceof LivingEntity living ? living : null;
        BaseCombatEntity combatEntity = entity instanceof BaseCombatEntity combat ? combat : null;

        EntityControlUiHelper.drawWindowFrame(graphics, dialog.x(), dialog.y(), dialog.width(), dialog.height());
        EntityControlUiHelper.drawTitleBar(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment.detail_title"),
                dialog.x(), dialog.y(), dialog.width());
        EntityControlUiHelper.drawTexturedPanel(graphics, dialog.x() + 8, dialog.y() + 26, dialog.width() - 16, dialog.height() - 34);
        EntityControlUiHelper.drawInsetBox(graphics, previewRect.x(), previewRect.y(), previewRect.width(), previewRect.height());

        if (livingEntity != null) {
            EntityControlUiHelper.renderEntityPreview(graphics, livingEntity, previewRect.x() + previewRect.width() / 2,
                    previewRect.y() + previewRect.height() - 6, mouseX, mouseY);
        } else {
            drawCenteredMuted(graphics, Component.translatable("gui.hundred_years_war.entity_control.preview_unavailable"),
                    previewRect.x(), previewRect.y(), previewRect.width(), previewRect.height());
        }

        if (entity != null) {
            EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, entity.getType().getDescription(),
                    previewRect.x() + previewRect.width() / 2, previewRect.y() + 82, 0xFFB8B8B8, 0.75f);
        }

        String healthText = livingEntity != null
                ? String.format(Locale.ROOT, "%.1f/%.1f", livingEntity.getHealth(), livingEntity.getMaxHealth())
                : "-";
        String armorText = livingEntity != null ? Integer.toString(livingEntity.getArmorValue()) : "-";
        String levelText = combatEntity != null ? Integer.toString(combatEntity.getLevel()) : "-";
        String killText = combatEntity != null ? Integer.toString(combatEntity.getKillCount()) : "-";

        int statX = dialog.x() + 122;
        int statWidth = dialog.width() - 136;
        drawStatLine(graphics, statX, dialog.y() + 42, statWidth,
                Component.translatable("gui.hundred_years_war.entity_control.health"),
                healthText);
        drawStatLine(graphics, statX, dialog.y() + 58, statWidth,
                Component.translatable("gui.hundred_years_war.entity_control.armor"),
                armorText);
        drawStatLine(graphics, statX, dialog.y() + 74, statWidth,
                Component.translatable("gui.hundred_years_war.entity_control.level"),
                levelText);
        drawStatLine(graphics, statX, dialog.y() + 90, statWidth,
                Component.translatable("gui.hundred_years_war.entity_control.kills"),
                killText);

        // Without an entity, an empty list is passed, which makes the box show its placeholder
        // text.
        drawDescriptionBox(graphics, descRect, entity == null ? List.of() : UnitDescriptionHelper.buildDescriptionLines(entity));
    }

    private void drawDescriptionBox(GuiGraphics graphics, Rect rect, List<Component> lines) {
        EntityControlUiHelper.drawInsetBox(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        // An empty list shows the loading text instead of description lines.
        if (lines.isEmpty()) {
            drawCenteredMuted(graphics, Component.translatable("gui.hundred_years_war.recruitment.loading"),
                    rect.x(), rect.y(), rect.width(), rect.height());
            return;
        }

        int y = rect.y() + 5;
        // Shows at most four lines, 12 px apart. The last one starts 41 px below the box top,
        // inside the 64 px height.
        int maxLines = Math.min(4, lines.size());
        for (int i = 0; i < maxLines; i++) {
            drawScrollingLabel(graphics, lines.get(i), rect.x() + 4, y, rect.width() - 8, 0xFFF0F0F0);
            y += 12;
        }
    }

    /**
     * Text that fits is drawn as-is. Wider text scrolls horizontally in a loop, clipped to
     * maxWidth.
     */
    private void drawScrollingLabel(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        int textWidth = this.font.width(text);
        if (textWidth <= maxWidth) {
            EntityControlUiHelper.drawString(graphics, this.font, text, x, y, color);
            return;
        }

        // The scissor region is one pixel taller on each side than a line, so glyphs at the edges
        // are not cut.
        graphics.enableScissor(x, y - 1, x + maxWidth, y + this.font.lineHeight + 1);
        int totalWidth = textWidth + 24;
        // Moves one pixel every 35 ms over a period of textWidth + 24. A 200 px label repeats
        // every 224 px, about 7.8 s.
        int scrollPos = (int) ((Util.getMillis() / 35L) % totalWidth);
        int drawX = x - scrollPos;
        EntityControlUiHelper.drawString(graphics, this.font, text, drawX, y, color);
        // A second copy trails by one period, so the text re-enters from the right after a 24 px
        // gap as the first copy slides out.
        EntityControlUiHelper.drawString(graphics, this.font, text, drawX + totalWidth, y, color);
        graphics.disableScissor();
    }

    private void drawCenteredMuted(GuiGraphics graphics, Component text, int x, int y, int width, int height) {
        EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, text, x + width / 2, y + height / 2 - 4,
                0xFFB8B8B8, 0.85f);
    }

    /**
     * Replaces the local state with the server's and refreshes the labels. Only the strategy, the
     * name box text and the widget structure get special handling.
     */
    public void updateFromPacket(EntityControlScreenPacket packet) {
        this.customName = packet.getCustomName();
        this.following = packet.isFollowing();
        this.horseToggleAvailable = packet.isHorseToggleAvailable();
        this.horseEnabled = packet.isHorseEnabled();
        this.horseToggleCooldownTicks = packet.getHorseToggleCooldownTicks();
        boolean oldDismountAvailable = this.dismountAvailable;
        this.dismountAvailable = packet.isDismountAvailable();
        AttackStrategy packetStrategy = packet.getAttackStrategy();
        this.syncedAttackStrategy = packetStrategy;
        // Keep a locally chosen, not yet sent strategy unless the server already matches it
        if (!this.strategyDirty || this.attackStrategy == packetStrategy) {
            this.attackStrategy = packetStrategy;
            this.strategyDirty = false;
        }
        refreshFollowButton();
        refreshStrategyButton();
        refreshHorseButton();
        // A change in dismount availability needs the button added or removed, so the widgets are
        // rebuilt. Returning early relies on init to refill the name box from customName and to
        // lay out the list.
        if (oldDismountAvailable != this.dismountAvailable) {
            rebuildWidgets();
            return;
        }
        // Leaves the text alone while the user is editing it.
        if (this.nameBox != null && !this.nameBox.isFocused()) {
            this.nameBox.setValue(this.customName);
        }
        updateActionButtonLayout();
    }

    public int getEntityId() {
        return entityId;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void openDetailsDialog() {
        // Clearing focus stops keystrokes from reaching the name box, which is hidden behind the
        // dialog.
        this.showDetailsDialog = true;
        clearNameBoxFocus();
        updateWidgetStates();
    }

    private void closeDetailsDialog() {
        this.showDetailsDialog = false;
        updateWidgetStates();
    }

    /**
     * Trims the text and sends it, even when it is unchanged or empty. Focus is then dropped so
     * shortcuts work again.
     */
    private void applyName() {
        if (this.nameBox == null) {
            return;
        }
        this.customName = this.nameBox.getValue().trim();
        ClientPacketHandler.sendEntityNameUpdatePacket(this.entityId, this.customName);
        clearNameBoxFocus();
    }

    private void toggleFollow() {
        // The label is flipped before any reply. The packet carries no target state, so the next
        // server update decides the final value shown.
        this.following = !this.following;
        refreshFollowButton();
        ClientPacketHandler.sendEntityFollowTogglePacket(this.entityId);
    }

    private void refreshFollowButton() {
        if (this.followButton != null) {
            this.followButton.setMessage(createFollowButtonMessage());
        }
    }

    /**
     * Advances by declaration order and wraps from the last constant back to the first. Because
     * strategyDirty is recomputed, cycling all the way back to the synced value clears it, and
     * nothing is sent.
     */
    private void cycleStrategy() {
        AttackStrategy[] values = AttackStrategy.values();
        int nextIndex = (this.attackStrategy.ordinal() + 1) % values.length;
        this.attackStrategy = values[nextIndex];
        this.strategyDirty = this.attackStrategy != this.syncedAttackStrategy;
        refreshStrategyButton();
    }

    private void refreshStrategyButton() {
        if (this.strategyButton != null) {
            this.strategyButton.setMessage(createStrategyButtonMessage());
        }
    }

    private void toggleHorse() {
        // Ignored while unavailable or cooling down. Otherwise it starts a local 600-tick (30 s)
        // cooldown at once and sends the desired state, not a toggle.
        if (!this.horseToggleAvailable || this.horseToggleCooldownTicks > 0) {
            return;
        }
        this.horseEnabled = !this.horseEnabled;
        this.horseToggleCooldownTicks = 600;
        refreshHorseButton();
        ClientPacketHandler.sendEntityHorseTogglePacket(this.entityId, this.horseEnabled);
    }

    private void refreshHorseButton() {
        if (this.horseButton != null) {
            this.horseButton.setMessage(createHorseButtonMessage());
            // The button is inactive while the dialog is open or the cooldown runs.
            this.horseButton.active = !this.showDetailsDialog && this.horseToggleCooldownTicks <= 0;
        }
    }

    private Component createFollowButtonMessage() {
        return Component.translatable("gui.hundred_years_war.entity_control.follow_button", Component.translatable(
                this.following ? "action.hundred_years_war.state.on" : "action.hundred_years_war.state.off"));
    }

    private Component createStrategyButtonMessage() {
        return Component.translatable("gui.hundred_years_war.entity_control.strategy_button",
                Component.translatable(this.attackStrategy.getTranslationKey()));
    }

    private Component createSkinButtonMessage() {
        return Component.translatable(canAccessSkinEditor()
                ? "gui.hundred_years_war.entity_control.skin"
                : "gui.hundred_years_war.entity_control.skin_supporter");
    }

    private Component createHorseButtonMessage() {
        Component state = Component.translatable(this.horseEnabled
                ? "action.hundred_years_war.state.on"
                : "action.hundred_years_war.state.off");
        if (this.horseToggleCooldownTicks > 0) {
            // Rounds up so the label never shows 0 while cooling: 600 ticks gives 30, 590 gives
            // 30, 21 gives 2 and 1 gives 1.
            int seconds = Mth.ceil(this.horseToggleCooldownTicks / 20.0F);
            return Component.translatable("gui.hundred_years_war.entity_control.horse_button_cooldown", state, seconds);
        }
        return Component.translatable("gui.hundred_years_war.entity_control.horse_button", state);
    }

    private int getFollowTextColor() {
        return this.following ? EntityControlUiHelper.FOLLOW_ON_COLOR : EntityControlUiHelper.FOLLOW_OFF_COLOR;
    }

    private int getHorseTextColor() {
        return this.horseEnabled ? 0xFF6DD97D : 0xFFFF7B7B;
    }

    /**
     * Returns null when there is no client or level, or no entity with this id is loaded.
     */
    private Entity getControlledEntity() {
        if (this.minecraft == null || this.minecraft.level == null) {
            return null;
        }
        return this.minecraft.level.getEntity(this.entityId);
    }

    private void openSupportScreen() {
        if (this.minecraft == null) {
            return;
        }
        if (this.nameBox != null) {
            // Saves the raw, untrimmed text, because returning to this screen runs init again and
            // refills the box from customName. This screen is passed to the child as its parent.
            this.customName = this.nameBox.getValue();
        }
        this.minecraft.setScreen(canAccessSkinEditor()
                ? new EntitySkinEditScreen(this, this.entityId)
                : new SupporterSkinScreen(this, this.entityId));
    }

    private boolean canAccessSkinEditor() {
        return EntitySkinPermissionClientManager.hasSkinPermission();
    }

    /**
     * Flushes the strategy first, so the later onClose finds nothing dirty and sends no second
     * update.
     */
    private void mountEntity() {
        applyPendingStrategy();
        ClientPacketHandler.sendEntityMountRequestPacket(this.entityId);
        this.onClose();
    }

    private void dismountEntity() {
        applyPendingStrategy();
        // Hides the button before the server replies. A following packet that also reports it
        // unavailable causes no rebuild, because the value is unchanged.
        this.dismountAvailable = false;
        if (this.dismountButton != null) {
            this.dismountButton.visible = false;
            this.dismountButton.active = false;
        }
        ClientPacketHandler.sendEntityDismountPacket(this.entityId);
        updateActionButtonLayout();
    }

    private boolean isCloseKeyPressed(int keyCode, int scanCode) {
        // E is checked directly, in addition to whatever key the player has bound to inventory.
        return keyCode == GLFW.GLFW_KEY_E
                || (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode));
    }

    private boolean shouldShowMountButton() {
        Entity entity = getControlledEntity();
        return entity instanceof BaseCombatEntity combatEntity && combatEntity.hasEntityControlUiMountAction();
    }

    private void updateWidgetStates() {
        // The final layout pass recomputes visible and active for every member of actionButtons.
        // For those buttons, the flags set here are replaced by scroll-aware values, and only the
        // non-list widgets keep them.
        boolean modalActive = this.showDetailsDialog;
        if (this.nameBox != null) {
            this.nameBox.visible = !modalActive;
            this.nameBox.setEditable(!modalActive);
        }
        if (this.applyNameButton != null) {
            this.applyNameButton.visible = !modalActive;
            this.applyNameButton.active = !modalActive;
        }
        if (this.followButton != null) {
            this.followButton.visible = !modalActive;
            this.followButton.active = !modalActive;
        }
        if (this.strategyButton != null) {
            this.strategyButton.visible = !modalActive;
            this.strategyButton.active = !modalActive;
        }
        if (this.mountButton != null) {
            this.mountButton.visible = !modalActive;
            this.mountButton.active = !modalActive;
        }
        if (this.dismountButton != null) {
            this.dismountButton.visible = !modalActive && this.dismountAvailable;
            this.dismountButton.active = !modalActive && this.dismountAvailable;
        }
        if (this.skinButton != null) {
            this.skinButton.visible = !modalActive;
            this.skinButton.active = !modalActive;
        }
        if (this.doneButton != null) {
            this.doneButton.visible = !modalActive;
            this.doneButton.active = !modalActive;
        }
        if (this.detailButton != null) {
            this.detailButton.visible = !modalActive;
            this.detailButton.active = !modalActive;
        }
        if (this.detailCloseButton != null) {
            this.detailCloseButton.visible = modalActive;
            this.detailCloseButton.active = modalActive;
        }
        updateActionButtonLayout();
    }

    private Rect getDetailDialogRect() {
        // Centres a fixed 258x222 dialog. On a 480x300 screen it sits at (111, 39).
        return new Rect((this.width - 258) / 2, (this.height - 222) / 2, 258, 222);
    }

    private Rect getActionListRect() {
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int contentX = left + 8;
        int contentY = top + 26;
        int separatorX = contentX + 158;
        int rightColumnX = separatorX + 12;
        // The list starts 55 px below the content top and is a fixed 144x96 area in the right
        // column.
        return new Rect(rightColumnX + 4, contentY + 55, 144, 96);
    }

    /**
     * Each button takes 18 px, with 6 px between buttons and 8 px of padding. Five buttons give
     * 122, four give 98, three give 74, and none give 0.
     */
    private int getActionContentHeight() {
        if (this.actionButtons.isEmpty()) {
            return 0;
        }
        return this.actionButtons.size() * ACTION_BUTTON_HEIGHT
                + (this.actionButtons.size() - 1) * ACTION_BUTTON_GAP
                + 8;
    }

    /**
     * The overflow beyond the 96 px list: five buttons give 26, four give 2, and three give 0,
     * which disables scrolling.
     */
    private int getMaxActionScrollOffset() {
        return Math.max(0, getActionContentHeight() - getActionListRect().height());
    }

    private void updateActionButtonLayout() {
        Rect rect = getActionListRect();
        int maxScroll = getMaxActionScrollOffset();
        // Clamping here keeps the offset valid after buttons disappear and the content shrinks.
        this.actionScrollOffset = Mth.clamp(this.actionScrollOffset, 0, maxScroll);

        // The first button sits 4 px below the list top, minus the scroll offset.
        int y = rect.y() + 4 - this.actionScrollOffset;
        for (EntityControlUiHelper.CompactButton button : this.actionButtons) {
            button.setX(rect.x() + 4);
            button.setY(y);
            button.setClipRect(rect.x() + 2, rect.y() + 2, rect.width() - 8, rect.height() - 4);
            // A button stays visible while any part overlaps the inner area, and the clip area
            // trims the rest. With the list at y 124 and offset 26, the first button lies at 102
            // to 120 and is hidden, while the second, at 126 to 144, is shown.
            boolean visibleInList = y + button.getHeight() > rect.y() + 2 && y < rect.y() + rect.height() - 2;
            button.visible = !this.showDetailsDialog && visibleInList;
            button.active = !this.showDetailsDialog && visibleInList;
            // Keeps the horse button inactive during its cooldown even when it is in view.
            if (button == this.horseButton && this.horseToggleCooldownTicks > 0) {
                button.active = false;
            }
            // Keeps the dismount button hidden after dismounting, until a packet reports it
            // available again.
            if (button == this.dismountButton && !this.dismountAvailable) {
                button.visible = false;
                button.active = false;
            }
            y += ACTION_BUTTON_HEIGHT + ACTION_BUTTON_GAP;
        }
    }

    private boolean isMouseInRect(double mouseX, double mouseY, Rect rect) {
        // Uses half-open bounds, so a point on the right or bottom edge counts as outside.
        return mouseX >= rect.x()
                && mouseX < rect.x() + rect.width()
                && mouseY >= rect.y()
                && mouseY < rect.y() + rect.height();
    }

    private void applyPendingStrategy() {
        // Sends only when a change is pending. It then marks the value as synced and clears the
        // flag, so repeated calls on the close paths send nothing more.
        if (!this.strategyDirty) {
            return;
        }
        ClientPacketHandler.sendEntityAttackStrategyUpdatePacket(this.entityId, this.attackStrategy);
        this.syncedAttackStrategy = this.attackStrategy;
        this.strategyDirty = false;
    }

    private void clearNameBoxFocus() {
        if (this.nameBox != null) {
            this.nameBox.setFocused(false);
        }
        // Clears both the box's own focus flag and the screen's focused child, so neither keeps
        // receiving input.
        this.setFocused(null);
    }

    /**
     * A plain rectangle, with x and y at the top-left corner.
     */
    private record Rect(int x, int y, int width, int height) {
    }
}
