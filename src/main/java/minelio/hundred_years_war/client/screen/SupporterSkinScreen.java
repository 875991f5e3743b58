/*
 * Shows a centered supporter window with a hint, a wrapped body text, two support-link buttons, a
 * website button and a back button, and waits for skin permission. createLayout computes every
 * coordinate from the current screen size and the wrapped line count of the body text, and both
 * init and render call it, so widget positions and drawn panels stay aligned. Each link button
 * goes through a confirmation screen before opening. On each tick the screen checks the client
 * permission manager and replaces itself with the skin editor once permission is granted.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.skin.EntitySkinPermissionClientManager;

public class SupporterSkinScreen extends Screen {
    private static final int WINDOW_WIDTH = 230;
    private static final int MIN_WINDOW_HEIGHT = 180;
    private static final int WINDOW_CHROME_HEIGHT = 34;
    private static final int SUPPORT_BUTTON_WIDTH = 92;
    private static final int BUTTON_GAP = 10;
    private static final int WEBSITE_BUTTON_WIDTH = SUPPORT_BUTTON_WIDTH * 2 + BUTTON_GAP;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BACK_BUTTON_WIDTH = 60;
    private static final int BACK_BUTTON_HEIGHT = 18;
    private static final int BUTTON_ICON_SIZE = 14;
    private static final String AFDIAN_URL = "https://donate.example/a/creator";
    private static final String PATREON_URL = "https://membership.example/c/creator";
    private static final String WEBSITE_URL = "https://modsite.example";
    private static final ResourceLocation AFDIAN_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/afdian_icon.png");
    private static final ResourceLocation PATREON_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/patreon_icon.png");
    private static final ResourceLocation WEBSITE_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/title_small.png");

    /**
     * Screen shown again on back, and handed on to the skin editor.
     */
    private final Screen parent;
    /**
     * Entity the skin editor is opened for once permission arrives.
     */
    private final int entityId;

    public SupporterSkinScreen(Screen parent, int entityId) {
        super(Component.translatable("gui.hundred_years_war.entity_control.skin_supporter_title"));
        this.parent = parent;
        this.entityId = entityId;
    }

    @Override
    protected void init() {
        // Widgets are rebuilt from a fresh layout here, so a resize that re-runs init also moves
        // the buttons.
        super.init();

        Layout layout = createLayout();
        // Added first but placed below the support row, because its Y offset is computed after the
        // support row's.
        addRenderableWidget(new EntityControlUiHelper.CompactButton(
                layout.websiteButtonX(),
                layout.websiteButtonY(),
                WEBSITE_BUTTON_WIDTH,
                BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.website"),
                button -> openSupportLink(WEBSITE_URL),
                WEBSITE_ICON,
                BUTTON_ICON_SIZE
        ));
        addRenderableWidget(new EntityControlUiHelper.CompactButton(
                layout.leftSupportButtonX(),
                layout.supportButtonsY(),
                SUPPORT_BUTTON_WIDTH,
                BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.afdian"),
                button -> openSupportLink(AFDIAN_URL),
                AFDIAN_ICON,
                BUTTON_ICON_SIZE
        ));
        addRenderableWidget(new EntityControlUiHelper.CompactButton(
                layout.rightSupportButtonX(),
                layout.supportButtonsY(),
                SUPPORT_BUTTON_WIDTH,
                BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.patreon"),
                button -> openSupportLink(PATREON_URL),
                PATREON_ICON,
                BUTTON_ICON_SIZE
        ));
        // The back button passes no icon or icon size, unlike the three link buttons.
        addRenderableWidget(new EntityControlUiHelper.CompactButton(
                layout.backButtonX(),
                layout.backButtonY(),
                BACK_BUTTON_WIDTH,
                BACK_BUTTON_HEIGHT,
                CommonComponents.GUI_BACK,
                button -> this.onClose()
        ));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);

        // Recomputed every frame with the same inputs as init, so the frame and panels line up
        // with the widgets added there.
        Layout layout = createLayout();
        EntityControlUiHelper.drawWindowFrame(graphics, layout.left(), layout.top(), WINDOW_WIDTH, layout.windowHeight());
        EntityControlUiHelper.drawTitleBar(graphics, font, title, layout.left(), layout.top(), WINDOW_WIDTH);
        EntityControlUiHelper.drawTexturedPanel(graphics, layout.contentX(), layout.contentY(), layout.contentWidth(), layout.contentHeight());

        EntityControlUiHelper.drawScaledString(
                graphics,
                font,
                Component.translatable("gui.hundred_years_war.entity_control.support_hint"),
                layout.textX(),
                layout.headerY(),
                -986896,
                0.85F
        );
        graphics.drawWordWrap(
                font,
                Component.translatable("gui.hundred_years_war.entity_control.skin_hint"),
                layout.textX(),
                layout.bodyY(),
                layout.textWidth(),
                -986896
        );

        // Called last so the widgets are drawn on top of the window frame and text panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void tick() {
        super.tick();
        // Switch to the skin editor as soon as the permission arrives
        if (minecraft != null && EntitySkinPermissionClientManager.hasSkinPermission()) {
            // The editor gets this screen's parent rather than this screen, so leaving the editor
            // does not come back here.
            minecraft.setScreen(new EntitySkinEditScreen(parent, entityId));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of closing all screens.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private void openSupportLink(String url) {
        if (minecraft != null) {
            // The link opens only after the player accepts the confirmation screen, which is given
            // this screen to return to.
            ConfirmLinkScreen.confirmLinkNow(this, url, true);
        }
    }

    private Layout createLayout() {
        int minContentHeight = 146;
        int contentWidth = WINDOW_WIDTH - 16;
        int textWidth = contentWidth - 24;
        // Before a font is available, nine pixels per line and four lines are assumed so the
        // layout can still be computed.
        int lineHeight = font == null ? 9 : font.lineHeight;
        int lineCount = font == null
                ? 4
                : Math.max(
                1,
                font.split(Component.translatable("gui.hundred_years_war.entity_control.skin_hint"), textWidth).size()
        );
        // The description always reserves at least three lines. With nine-pixel lines and a
        // four-line body text it takes 36 pixels, and with one to three lines it takes 27.
        int descriptionHeight = Math.max(lineHeight * 3, lineCount * lineHeight);
        // Offsets are relative to the content panel's top: 24 pixels for the header, then the
        // description, then an 8-pixel gap. With a 36-pixel description this gives 68, the website
        // row 96, and the back button 126.
        int supportButtonsOffsetY = 24 + descriptionHeight + 8;
        int websiteButtonOffsetY = supportButtonsOffsetY + BUTTON_HEIGHT + 8;
        int backButtonOffsetY = websiteButtonOffsetY + BUTTON_HEIGHT + 10;
        // The content panel is as tall as the back button's bottom plus a 12-pixel margin, but
        // never below 146. The 126 offset from the example gives 126 + 18 + 12 = 156 against 146,
        // so 156 is used and the window is 190 tall.
        int contentHeight = Math.max(minContentHeight, backButtonOffsetY + BACK_BUTTON_HEIGHT + 12);

        int windowHeight = contentHeight + WINDOW_CHROME_HEIGHT;
        // Integer division centers the window, rounding down when the free space is odd.
        int left = (width - WINDOW_WIDTH) / 2;
        int top = (height - windowHeight) / 2;
        int contentX = left + 8;
        // Content starts 26 pixels below the window top, leaving room for the title bar.
        int contentY = top + 26;

        int textX = contentX + 12;
        int headerY = contentY + 12;
        int bodyY = contentY + 24;
        int supportButtonsY = contentY + supportButtonsOffsetY;
        int websiteButtonY = contentY + websiteButtonOffsetY;
        int backButtonY = contentY + backButtonOffsetY;

        int supportRowWidth = SUPPORT_BUTTON_WIDTH * 2 + BUTTON_GAP;
        // The two support buttons and their gap take 194 of the 214-pixel content width, so the
        // row starts 10 pixels in. The website button is as wide as this row and shares its X.
        int supportRowX = contentX + (contentWidth - supportRowWidth) / 2;
        int leftSupportButtonX = supportRowX;
        int rightSupportButtonX = leftSupportButtonX + SUPPORT_BUTTON_WIDTH + BUTTON_GAP;
        int websiteButtonX = supportRowX;
        // The 60-pixel back button is centered in the 214-pixel content width, 77 pixels from the
        // content panel's left edge.
        int backButtonX = contentX + (contentWidth - BACK_BUTTON_WIDTH) / 2;

        return new Layout(
                left,
                top,
                windowHeight,
                contentX,
                contentY,
                contentWidth,
                contentHeight,
                textX,
                textWidth,
                headerY,
                bodyY,
                websiteButtonX,
                websiteButtonY,
                leftSupportButtonX,
                rightSupportButtonX,
                supportButtonsY,
                backButtonX,
                backButtonY
        );
    }

    /**
     * Holds the absolute screen coordinates for one screen size, so widgets and drawing read the
     * same positions.
     */
    private record Layout(int left, int top, int windowHeight, int contentX, int contentY, int contentWidth,
                          int contentHeight, int textX, int textWidth, int headerY, int bodyY, int websiteButtonX,
                          int websiteButtonY, int leftSupportButtonX, int rightSupportButtonX, int supportButtonsY,
                          int backButtonX, int backButtonY) {
    }
}
