/*
 * Shows a fixed-size, centred team management panel with three navigation buttons and a back
 * button. The constructor only stores the team's identity and name lists. init computes the panel
 * origin from the current screen size and places every button relative to it, so the origin and
 * the buttons are recomputed together whenever init reruns. Each navigation button opens a
 * sub-screen that receives this screen as its parent. onClose, reached from the back button or key
 * code 256, restores the screen passed in at construction.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import java.util.List;
import java.util.UUID;


public class TeamManageUI extends Screen {

    /**
     * Panel size in pixels; init centres the panel with these values and renderBackground outlines
     * it with them.
     */
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;

    private final Screen parentScreen;
    private final UUID teamUUID;
    private final String teamName;
    private final String teamOwnerName;
    /**
     * Stored by reference and handed unchanged to TeamMembersUI, so that screen works on the same
     * list objects.
     */
    private final List<String> teamMembers;

    private final List<String> teamAdmins;

    private int leftPos;
    private int topPos;

    private CustomButton teamRelationsButton;
    private CustomButton membersTabButton;
    private CustomButton applicationsTabButton;
    private CustomButton backButton;

    public TeamManageUI(Screen parentScreen, UUID teamUUID, String teamName, String teamOwnerName, List<String> teamMembers, List<String> teamAdmins, List<String> pendingApplications) {
        super(Component.translatable("ui.hundred_years_war.team_manage_ui"));
        this.parentScreen = parentScreen;
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        this.teamOwnerName = teamOwnerName;
        this.teamMembers = teamMembers;
        this.teamAdmins = teamAdmins;
    }

    @Override
    protected void init() {
        super.init();

        // Centring example: with a 480-wide screen, leftPos = (480 - 240) / 2 = 120. On a screen
        // narrower than the panel the result goes negative and the panel starts off-screen.
        this.leftPos = (this.width - WINDOW_WIDTH) / 2;
        this.topPos = (this.height - WINDOW_HEIGHT) / 2;

        int buttonWidth = 120;
        int buttonHeight = 20;
        int buttonSpacing = 10;

        // The navigation buttons share x = leftPos + (240 - 120) / 2 = leftPos + 60. Each one
        // steps down by button height plus spacing, giving y = topPos + 50, 80 and 110.
        this.teamRelationsButton = new CustomButton(
                this.leftPos + (WINDOW_WIDTH - buttonWidth) / 2,
                this.topPos + 20 + 30,
                buttonWidth,
                buttonHeight,
                Component.translatable("ui.hundred_years_war.team_relations"),
                button -> openTeamRelationsUI()
        );
        this.addRenderableWidget(this.teamRelationsButton);

        this.membersTabButton = new CustomButton(
                this.leftPos + (WINDOW_WIDTH - buttonWidth) / 2,
                this.topPos + 20 + 30 + buttonHeight + buttonSpacing,
                buttonWidth,
                buttonHeight,
                Component.translatable("ui.hundred_years_war.team_members"),
                button -> openMembersList()
        );
        this.addRenderableWidget(this.membersTabButton);

        this.applicationsTabButton = new CustomButton(
                this.leftPos + (WINDOW_WIDTH - buttonWidth) / 2,
                this.topPos + 20 + 30 + (buttonHeight + buttonSpacing) * 2,
                buttonWidth,
                buttonHeight,
                Component.translatable("ui.hundred_years_war.team_applications"),
                button -> openApplicationsUI()
        );
        this.addRenderableWidget(this.applicationsTabButton);

        // The back button sits 10 pixels in from the bottom-right corner: x = leftPos + 240 - 70 =
        // leftPos + 170, y = topPos + 250 - 20 - 10 = topPos + 220.
        this.backButton = new CustomButton(
                this.leftPos + WINDOW_WIDTH - 60 - 10,
                this.topPos + WINDOW_HEIGHT - buttonHeight - 10,
                60,
                buttonHeight,
                Component.translatable("ui.hundred_years_war.back"),
                button -> this.onClose()
        );
        this.addRenderableWidget(this.backButton);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        // The first fill covers the whole panel, and the next four draw one-pixel strips along the
        // top, bottom, left and right edges. All of them come after super, so they land over the
        // default background.
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xC0000000);
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + 1, 0xFFFFFFFF); // 上边框
        guiGraphics.fill(this.leftPos, this.topPos + WINDOW_HEIGHT - 1, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 下边框
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + 1, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 左边框
        guiGraphics.fill(this.leftPos + WINDOW_WIDTH - 1, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 右边框


        int titleY = this.topPos + 10;
        // The title is centred horizontally at leftPos + 120, 10 pixels below the panel top.
        guiGraphics.drawCenteredString(this.font, this.title, this.leftPos + WINDOW_WIDTH / 2, titleY, 0xFFFFFF);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    private UUID getUUIDFromUsername(String username) {
        // Builds a name-based UUID from the name's bytes in the platform default charset, so the
        // same name always maps to the same UUID.
        return UUID.nameUUIDFromBytes(username.getBytes());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 is handled before super, so it goes through this class's onClose and
        // returns to parentScreen.
        if (keyCode == 256) {
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Returns to the screen given at construction rather than closing outright; parentScreen
        // is passed as is, null included.
        Minecraft.getInstance().setScreen(this.parentScreen);
    }

    private void openMembersList() {
        // Passes this screen as the parent so the members screen can return here; the member and
        // admin lists go along by reference.
        Minecraft.getInstance().setScreen(new TeamMembersUI(this, teamUUID, teamName, teamOwnerName, teamMembers, teamAdmins));
    }

    private void openApplicationsUI() {
        // Only the parent is handed over; no team data goes to the applications screen.
        Minecraft.getInstance().setScreen(new TeamApplicationsUI(this));
    }

    private void openTeamRelationsUI() {
        Minecraft.getInstance().setScreen(new TeamRelationUI(this, teamUUID, teamName));
    }
}
