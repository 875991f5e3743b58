/*
 * Shows a modal dialog over an EntitySkinEditScreen that toggles two options stored in that
 * parent: slim model and hidden armor. Each button reads the current value from the parent, writes
 * back its negation and then rebuilds its label from the parent, so no state is held here.
 * Rendering draws the parent underneath, dims it, and draws this window at a raised depth so it
 * appears in front. Done and close both switch back to the parent.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

class EntitySkinOptionsScreen extends Screen {
    private static final int WINDOW_WIDTH = 232;
    private static final int WINDOW_HEIGHT = 144;
    private static final int BUTTON_WIDTH = 154;
    private static final int BUTTON_HEIGHT = 18;

    /**
     * Owns the option state that both toggles read and write.
     */
    private final EntitySkinEditScreen parent;
    private EntityControlUiHelper.CompactButton modelButton;
    private EntityControlUiHelper.CompactButton armorButton;

    EntitySkinOptionsScreen(EntitySkinEditScreen parent) {
        super(Component.translatable("gui.hundred_years_war.entity_control.skin_options_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        int left = getWindowLeft();
        int top = getWindowTop();
        // Right-aligns both option buttons 12 px inside the window edge, leaving room on the left
        // for their labels.
        int buttonX = left + WINDOW_WIDTH - BUTTON_WIDTH - 12;
        modelButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                buttonX,
                top + 34,
                BUTTON_WIDTH,
                BUTTON_HEIGHT,
                createModelMessage(),
                button -> toggleModel()
        ));
        // Disabled when the parent reports that slim models are not supported; it still shows the
        // current value.
        modelButton.active = parent.supportsSlimModelOption();

        armorButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                buttonX,
                top + 58,
                BUTTON_WIDTH,
                BUTTON_HEIGHT,
                createArmorMessage(),
                button -> toggleArmor()
        ));

        addRenderableWidget(new EntityControlUiHelper.CompactButton(
                left + WINDOW_WIDTH - 64,
                top + WINDOW_HEIGHT - 28,
                52,
                BUTTON_HEIGHT,
                CommonComponents.GUI_DONE,
                button -> onClose()
        ));
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Passing an off-screen mouse position stops the parent's widgets from showing a hover
        // highlight behind the dialog.
        parent.render(graphics, -1000, -1000, partialTick);
        graphics.pose().pushPose();
        // Raising depth by 500 draws the dim layer, the frame and this screen's widgets in front
        // of the parent. The pose is popped only after super.render, so the widgets are raised
        // too.
        graphics.pose().translate(0.0F, 0.0F, 500.0F);
        graphics.fill(0, 0, width, height, 0x66000000);

        int left = getWindowLeft();
        int top = getWindowTop();
        EntityControlUiHelper.drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        EntityControlUiHelper.drawTitleBar(graphics, font, title, left, top, WINDOW_WIDTH);
        EntityControlUiHelper.drawTexturedPanel(graphics, left + 8, top + 26, WINDOW_WIDTH - 16, 86);

        // The label y values (39 and 63) sit 5 px below the button tops (34 and 58), so each label
        // lines up with its button.
        EntityControlUiHelper.drawScaledString(
                graphics,
                font,
                Component.translatable("gui.hundred_years_war.entity_control.skin_model_option"),
                left + 16,
                top + 39,
                0xFFF0F0F0,
                0.85f
        );
        EntityControlUiHelper.drawScaledString(
                graphics,
                font,
                Component.translatable("gui.hundred_years_war.entity_control.skin_armor_option"),
                left + 16,
                top + 63,
                0xFFF0F0F0,
                0.85f
        );
        EntityControlUiHelper.drawScaledString(
                graphics,
                font,
                Component.translatable("gui.hundred_years_war.entity_control.skin_armor_friend_hint"),
                left + 16,
                top + 88,
                0xFFB8B8B8,
                0.75f
        );

        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void toggleModel() {
        // Flips the parent's value and then refreshes the label; the null check covers calls made
        // before init.
        parent.setSelectedSlimModel(!parent.isSelectedSlimModel());
        if (modelButton != null) {
            modelButton.setMessage(createModelMessage());
        }
    }

    private void toggleArmor() {
        parent.setSelectedHideArmor(!parent.isSelectedHideArmor());
        if (armorButton != null) {
            armorButton.setMessage(createArmorMessage());
        }
    }

    private Component createModelMessage() {
        return Component.translatable(parent.isSelectedSlimModel()
                ? "gui.hundred_years_war.entity_control.skin_slim"
                : "gui.hundred_years_war.entity_control.skin_classic");
    }

    private Component createArmorMessage() {
        return Component.translatable(parent.isSelectedHideArmor()
                ? "gui.hundred_years_war.entity_control.skin_hide_armor_on"
                : "gui.hundred_years_war.entity_control.skin_hide_armor_off");
    }

    /**
     * Centres the window with at least a 4 px margin when there is room. At width 400 this gives
     * (400-232)/2 = 84. At width 236, which is not above 240, it gives (236-232)/2 = 2, and on
     * narrower screens it stays at 0.
     */
    private int getWindowLeft() {
        return width > WINDOW_WIDTH + 8
                ? Mth.clamp((width - WINDOW_WIDTH) / 2, 4, width - WINDOW_WIDTH - 4)
                : Math.max(0, (width - WINDOW_WIDTH) / 2);
    }

    /**
     * Applies the same rule vertically. At height 240 this gives (240-144)/2 = 48.
     */
    private int getWindowTop() {
        return height > WINDOW_HEIGHT + 8
                ? Mth.clamp((height - WINDOW_HEIGHT) / 2, 4, height - WINDOW_HEIGHT - 4)
                : Math.max(0, (height - WINDOW_HEIGHT) / 2);
    }
}
