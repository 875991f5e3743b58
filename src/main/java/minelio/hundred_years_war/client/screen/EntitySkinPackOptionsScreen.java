/*
 * Shows a dialog for a single skin pack with one toggle: whether armor is hidden by default for
 * that pack. The value is read from and written to EntitySkinPackClientConfig, keyed by the pack,
 * and the button label is rebuilt from the config after each change. The window shows the pack's
 * translated name above a hint line. Unlike the skin options dialog, it draws the standard screen
 * background rather than the parent screen, and closing switches back to the parent.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.config.EntitySkinPackClientConfig;
import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;

class EntitySkinPackOptionsScreen extends Screen {
    private static final int WINDOW_WIDTH = 320;
    private static final int WINDOW_HEIGHT = 132;
    private static final int BUTTON_HEIGHT = 18;

    private final EntitySkinPackScreen parent;
    /**
     * Serves both as the key for the config calls and as the source of the name shown.
     */
    private final EntitySkinPackCatalog.SkinPack pack;
    private EntityControlUiHelper.CompactButton hideArmorButton;

    EntitySkinPackOptionsScreen(EntitySkinPackScreen parent, EntitySkinPackCatalog.SkinPack pack) {
        super(Component.translatable("gui.hundred_years_war.entity_control.skin_pack_options_title"));
        this.parent = parent;
        this.pack = pack;
    }

    @Override
    protected void init() {
        super.init();

        int left = getWindowLeft();
        int top = getWindowTop();
        // Insets the content 18 px on each side, so the toggle is 284 px wide.
        int contentX = left + 18;
        int contentWidth = WINDOW_WIDTH - 36;
        hideArmorButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                contentX,
                top + 61,
                contentWidth,
                BUTTON_HEIGHT,
                createHideArmorMessage(),
                button -> toggleHideArmor()
        ));

        addRenderableWidget(new EntityControlUiHelper.CompactButton(
                left + WINDOW_WIDTH - 76,
                top + WINDOW_HEIGHT - 28,
                58,
                BUTTON_HEIGHT,
                CommonComponents.GUI_DONE,
                button -> onClose()
        ));
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int left = getWindowLeft();
        int top = getWindowTop();
        EntityControlUiHelper.drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        EntityControlUiHelper.drawTitleBar(graphics, font, title, left, top, WINDOW_WIDTH);
        // The panel covers from y+26 down to 8 px above the window bottom, behind the name, the
        // hint and the buttons.
        EntityControlUiHelper.drawTexturedPanel(graphics, left + 8, top + 26, WINDOW_WIDTH - 16, 98);

        // Centred on the window's horizontal middle, just above the hint line at y+50.
        EntityControlUiHelper.drawScaledCenteredString(
                graphics,
                font,
                Component.translatable(pack.nameKey()),
                left + WINDOW_WIDTH / 2,
                top + 37,
                0xFFF0F0F0,
                0.85f
        );
        EntityControlUiHelper.drawScaledCenteredString(
                graphics,
                font,
                Component.translatable("gui.hundred_years_war.entity_control.skin_pack_hide_armor_hint"),
                left + WINDOW_WIDTH / 2,
                top + 50,
                0xFFB8B8B8,
                0.75f
        );

        super.render(graphics, mouseX, mouseY, partialTick);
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

    private void toggleHideArmor() {
        // Reads the pack's current value and stores its negation. The label is then rebuilt from
        // the config rather than from a local copy. The field is set in init, before the button
        // can be pressed.
        EntitySkinPackClientConfig.setHideArmorByDefault(pack, !EntitySkinPackClientConfig.hideArmorByDefault(pack));
        hideArmorButton.setMessage(createHideArmorMessage());
    }

    private Component createHideArmorMessage() {
        return Component.translatable(EntitySkinPackClientConfig.hideArmorByDefault(pack)
                ? "gui.hundred_years_war.entity_control.skin_pack_hide_armor_on"
                : "gui.hundred_years_war.entity_control.skin_pack_hide_armor_off");
    }

    /**
     * Centres the window horizontally with a 4 px margin when there is room. At width 400 this
     * gives (400-320)/2 = 40, and at width 326, which is not above 328, it gives 3.
     */
    private int getWindowLeft() {
        return width > WINDOW_WIDTH + 8
                ? Mth.clamp((width - WINDOW_WIDTH) / 2, 4, width - WINDOW_WIDTH - 4)
                : Math.max(0, (width - WINDOW_WIDTH) / 2);
    }

    /**
     * Applies the same rule vertically. At height 240 this gives (240-132)/2 = 54.
     */
    private int getWindowTop() {
        return height > WINDOW_HEIGHT + 8
                ? Mth.clamp((height - WINDOW_HEIGHT) / 2, 4, height - WINDOW_HEIGHT - 4)
                : Math.max(0, (height - WINDOW_HEIGHT) / 2);
    }
}
