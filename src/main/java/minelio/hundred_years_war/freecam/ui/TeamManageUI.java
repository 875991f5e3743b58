package minelio.hundred_years_war.freecam.ui;

import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Client-only screen that opens the team sub-screens. Each sub-screen gets this screen as its
 * parent, so closing one returns here.
 */
@Environment(EnvType.CLIENT)
public class TeamManageUI extends class_437 {

    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;

    private final class_437 parentScreen;
    private final UUID teamUUID;
    private final String teamName;
    private final String teamOwnerName;
    private final List<String> teamMembers;

    private final List<String> teamAdmins;

    private int leftPos;
    private int topPos;

    private CustomButton teamRelationsButton;
    private CustomButton membersTabButton;
    private CustomButton applicationsTabButton;
    private CustomButton backButton;

    /**
     * pendingApplications is accepted but not stored. The applications screen is built without it.
     */
    public TeamManageUI(class_437 parentScreen, UUID teamUUID, String teamName, String teamOwnerName, List<String> teamMembers, List<String> teamAdmins, List<String> pendingApplications) {
        super(class_2561.method_43471("ui.hundred_years_war.team_manage_ui"));
        this.parentScreen = parentScreen;
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        this.teamOwnerName = teamOwnerName;
        this.teamMembers = teamMembers;
        this.teamAdmins = teamAdmins;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Centres the fixed 240x250 window. On a 480x300 screen leftPos = 120 and topPos = 25. If
        // the screen is smaller than the window, the values go negative.
        this.leftPos = (this.field_22789 - WINDOW_WIDTH) / 2;
        this.topPos = (this.field_22790 - WINDOW_HEIGHT) / 2;

        int buttonWidth = 120;
        int buttonHeight = 20;
        int buttonSpacing = 10;

        // The three buttons are stacked 30 px apart (20 height + 10 spacing), starting 50 px below
        // the top edge. They are centred horizontally: (240 - 120) / 2 = 60.
        this.teamRelationsButton = new CustomButton(
                this.leftPos + (WINDOW_WIDTH - buttonWidth) / 2,
                this.topPos + 20 + 30,
                buttonWidth,
                buttonHeight,
                class_2561.method_43471("ui.hundred_years_war.team_relations"),
                button -> openTeamRelationsUI()
        );
        this.method_37063(this.teamRelationsButton);

        this.membersTabButton = new CustomButton(
                this.leftPos + (WINDOW_WIDTH - buttonWidth) / 2,
                this.topPos + 20 + 30 + buttonHeight + buttonSpacing,
                buttonWidth,
                buttonHeight,
                class_2561.method_43471("ui.hundred_years_war.team_members"),
                button -> openMembersList()
        );
        this.method_37063(this.membersTabButton);

        this.applicationsTabButton = new CustomButton(
                this.leftPos + (WINDOW_WIDTH - buttonWidth) / 2,
                this.topPos + 20 + 30 + (buttonHeight + buttonSpacing) * 2,
                buttonWidth,
                buttonHeight,
                class_2561.method_43471("ui.hundred_years_war.team_applications"),
                button -> openApplicationsUI()
        );
        this.method_37063(this.applicationsTabButton);

        // Pinned 10 px inside the bottom-right corner of the window, so it moves when the window
        // is recentred on resize.
        this.backButton = new CustomButton(
                this.leftPos + WINDOW_WIDTH - 60 - 10,
                this.topPos + WINDOW_HEIGHT - buttonHeight - 10,
                60,
                buttonHeight,
                class_2561.method_43471("ui.hundred_years_war.back"),
                button -> this.method_25419()
        );
        this.method_37063(this.backButton);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The translucent fill is drawn before the 1 px borders and the title, so those are
        // painted on top of it.
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xC0000000);
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + 1, 0xFFFFFFFF); // 上边框
        guiGraphics.method_25294(this.leftPos, this.topPos + WINDOW_HEIGHT - 1, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 下边框
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + 1, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 左边框
        guiGraphics.method_25294(this.leftPos + WINDOW_WIDTH - 1, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 右边框


        int titleY = this.topPos + 10;
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.leftPos + WINDOW_WIDTH / 2, titleY, 0xFFFFFF);

        // Called last so the widgets draw above the panel background.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Builds a name-based UUID from the platform default charset. This is not a server-assigned
     * player UUID.
     */
    private UUID getUUIDFromUsername(String username) {
        return UUID.nameUUIDFromBytes(username.getBytes());
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 256 is the Escape key code. It is handled here so that Escape goes back to the parent
        // screen.
        if (keyCode == 256) {
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent screen instead of leaving the GUI entirely.
        class_310.method_1551().method_1507(this.parentScreen);
    }

    private void openMembersList() {
        class_310.method_1551().method_1507(new TeamMembersUI(this, teamUUID, teamName, teamOwnerName, teamMembers, teamAdmins));
    }

    private void openApplicationsUI() {
        class_310.method_1551().method_1507(new TeamApplicationsUI(this));
    }

    private void openTeamRelationsUI() {
        class_310.method_1551().method_1507(new TeamRelationUI(this, teamUUID, teamName));
    }
}
