/*
 * A screen listing pending join requests for the player's team, with a search box, a scrolling
 * list of entries and a back button. It asks the server for applications on construction and again
 * in init, where it also loads any cached response. onApplicationsDataUpdate replaces the whole
 * list when a packet arrives. allApplications is the master copy; filteredApplications holds the
 * subset whose names match the search, and the list rows are rebuilt from it. Accepting or
 * rejecting sends a manage request and removes the applicant locally at once, without waiting for
 * the reply.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.TeamApplicationsResponsePacket;

public class TeamApplicationsUI extends Screen {
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;

    private final Screen parentScreen;
    private int leftPos;
    private int topPos;

    private EditBox searchBox;
    private TeamApplicationsWidget applicationsListWidget;
    private CustomButton backButton;

    private String searchText = "";
    /**
     * Every change rebuilds filteredApplications from allApplications, never the reverse.
     */
    private List<TeamApplicationsResponsePacket.Application> allApplications = new ArrayList<>();
    private List<TeamApplicationsResponsePacket.Application> filteredApplications = new ArrayList<>();

    public TeamApplicationsUI(Screen parentScreen) {
        super(Component.translatable("ui.hundred_years_war.team_applications_ui"));
        this.parentScreen = parentScreen;
        // The request is sent as soon as the screen is built; init requests again.
        ClientPacketHandler.requestTeamApplications();
    }

    /**
     * Replaces all applications. Before init has created the widgets, only the master list
     * changes; init later clears it and reloads from the cache.
     */
    public void onApplicationsDataUpdate(TeamApplicationsResponsePacket packet) {
        System.out.println("收到团队申请数据更新: " + packet.getApplications().size() + " 个申请");
        allApplications.clear();
        allApplications.addAll(packet.getApplications());

        for (TeamApplicationsResponsePacket.Application app : allApplications) {
            System.out.println("  申请者: " + app.getPlayerName() + ", UUID: " + app.getPlayerUUID() + ", 时间: " + app.getApplyTime());
        }

        if (searchBox != null && applicationsListWidget != null) {
            updateFilteredApplications();
            applicationsListWidget.setScrollAmount(0);
        }
    }

    private void updateFilteredApplications() {
        if (searchBox == null) return;

        // The match is a case-insensitive substring test on the player name, so "ali" matches
        // "Alice"; an empty search keeps every application.
        String searchText = searchBox.getValue().toLowerCase();
        filteredApplications.clear();

        if (searchText.isEmpty()) {
            filteredApplications.addAll(allApplications);
        } else {
            for (TeamApplicationsResponsePacket.Application app : allApplications) {
                if (app.getPlayerName().toLowerCase().contains(searchText)) {
                    filteredApplications.add(app);
                }
            }
        }

        System.out.println("过滤后的申请数量: " + filteredApplications.size());
        updateApplicationsList();
    }

    private void updateApplicationsList() {
        if (applicationsListWidget == null) return;

        // Rows are rebuilt from scratch, and each entry's handlers capture that applicant's UUID.
        applicationsListWidget.clearEntries();

        for (TeamApplicationsResponsePacket.Application app : filteredApplications) {
            TeamApplicationEntry entry = new TeamApplicationEntry(
                    app.getPlayerName(),
                    app.getPlayerUUID(),
                    app.getApplyTime(),
                    applicationsListWidget
            );

            entry.setAcceptClickHandler(() -> acceptApplication(app.getPlayerUUID()));
            entry.setRejectClickHandler(() -> rejectApplication(app.getPlayerUUID()));

            applicationsListWidget.addEntry(entry);
        }

        // Every rebuild returns the list to the top.
        applicationsListWidget.setScrollAmount(0);
    }

    private void acceptApplication(UUID playerUUID) {
        // Sends the team UUID from the latest cached team data, the action "accept" and the
        // applicant's UUID.
        ClientPacketHandler.requestTeamManage(
                ClientPacketHandler.getLatestTeamData().getTeamUUID(),
                "accept",
                playerUUID
        );

        // Scans from the end and removes only the first match it finds, then refilters so the row
        // disappears immediately.
        for (int i = allApplications.size() - 1; i >= 0; i--) {
            if (allApplications.get(i).getPlayerUUID().equals(playerUUID)) {
                allApplications.remove(i);
                break;
            }
        }

        updateFilteredApplications();
    }

    private void rejectApplication(UUID playerUUID) {
        // Mirrors acceptApplication with the action "reject".
        ClientPacketHandler.requestTeamManage(
                ClientPacketHandler.getLatestTeamData().getTeamUUID(),
                "reject",
                playerUUID
        );

        for (int i = allApplications.size() - 1; i >= 0; i--) {
            if (allApplications.get(i).getPlayerUUID().equals(playerUUID)) {
                allApplications.remove(i);
                break;
            }
        }

        updateFilteredApplications();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters the search box consumes trigger a refilter; anything else goes to the default
        // screen handling.
        if (searchBox.charTyped(codePoint, modifiers)) {
            updateFilteredApplications();
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (searchBox.keyPressed(keyCode, scanCode, modifiers)) {
            updateFilteredApplications();
            return true;
        }

        // Key code 256 is the GLFW Escape key, which returns to the parent screen through onClose.
        if (keyCode == 256) {
            onClose();
            return true;
        }

        if (searchBox.isFocused()) {
            return searchBox.keyPressed(keyCode, scanCode, modifiers);
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void init() {
        super.init();

        // Centres the window; for example, a 480x270 GUI gives leftPos 120 and topPos 10.
        leftPos = (width - WINDOW_WIDTH) / 2;
        topPos = (height - WINDOW_HEIGHT) / 2;

        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);
        int buttonY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);
        // The list starts below the 20-pixel search box plus a 6-pixel gap, and its height never
        // drops below 24, one row.
        int listTop = contentTop + 20 + 6;
        int listHeight = Math.max(24, buttonY - 6 - listTop);

        searchBox = new EditBox(font, contentLeft, contentTop, contentRight - contentLeft, 20,
                Component.translatable("ui.hundred_years_war.search"));
        searchBox.setMaxLength(32);
        searchBox.setBordered(true);
        searchBox.setCanLoseFocus(true);
        searchBox.setTextColor(0xFFFFFF);
        // Restores the remembered text so the search survives init running again, for example
        // after a resize.
        searchBox.setValue(searchText);
        searchBox.setResponder(s -> {
            searchText = s;
            updateFilteredApplications();
        });
        addRenderableWidget(searchBox);

        applicationsListWidget = new TeamApplicationsWidget(
                minecraft,
                contentRight - contentLeft,
                listHeight,
                listTop,
                listTop + listHeight,
                24
        );
        applicationsListWidget.setLeftPos(contentLeft);
        // addWidget rather than addRenderableWidget, so the list is drawn only by render's own
        // branch when applications exist.
        addWidget(applicationsListWidget);

        backButton = new CustomButton(
                contentRight - 60, buttonY, 60, 20,
                Component.translatable("ui.hundred_years_war.back"),
                button -> onClose()
        );
        addRenderableWidget(backButton);

        // Data is cleared and reloaded on every init, and the cache is applied only when it holds
        // at least one application.
        allApplications.clear();
        filteredApplications.clear();

        ClientPacketHandler.requestTeamApplications();

        TeamApplicationsResponsePacket cachedData = ClientPacketHandler.getLatestTeamApplicationsData();
        if (cachedData != null) {
            System.out.println("缓存的申请数据: " + cachedData.getApplications().size() + " 个申请");
            for (TeamApplicationsResponsePacket.Application app : cachedData.getApplications()) {
                System.out.println("  申请者: " + app.getPlayerName() + ", UUID: " + app.getPlayerUUID());
            }
            if (!cachedData.getApplications().isEmpty()) {
                onApplicationsDataUpdate(cachedData);
            }
        } else {
            System.out.println("没有缓存的申请数据");
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        UIStyle.drawStandardWindow(guiGraphics, font, title, leftPos, topPos, WINDOW_WIDTH, WINDOW_HEIGHT);

        int contentTop = UIStyle.getContentTop(topPos);
        int buttonY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);
        int listTop = contentTop + 20 + 6;

        // The empty message depends on the master list, so a search that matches nothing still
        // shows the empty list widget.
        if (allApplications.isEmpty()) {
            guiGraphics.drawCenteredString(font,
                    Component.translatable("ui.hundred_years_war.no_applications"),
                    leftPos + WINDOW_WIDTH / 2, listTop + (buttonY - listTop) / 2, 0xFFF0F0F0);
        } else {
            applicationsListWidget.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        // Draws the search box and back button on top of the window and list.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing to the game.
        Minecraft.getInstance().setScreen(parentScreen);
    }
}
