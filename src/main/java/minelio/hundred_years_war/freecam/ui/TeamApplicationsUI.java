/*
 * Client screen that lists team join applications, filters them by player name and lets the user
 * accept or reject each one. Data moves from the server's response packet into allApplications,
 * through the search filter into filteredApplications, and from there into newly built
 * TeamApplicationEntry rows in the list widget. Applications are requested both in the constructor
 * and on every init. Cached data from ClientPacketHandler is shown at once when it holds any
 * applications. Accepting or rejecting sends a team-manage request, drops the application locally
 * without waiting for a reply and rebuilds the rows.
 */
package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.network.packets.TeamApplicationsResponsePacket;

@Environment(EnvType.CLIENT)
public class TeamApplicationsUI extends class_437 {
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;

    private final class_437 parentScreen;
    private int leftPos, topPos;
    private class_342 searchBox;
    private TeamApplicationsWidget applicationsListWidget;
    private CustomButton backButton;
    /**
     * Outlives re-init: init copies it back into the new search box, and the box's change listener
     * keeps it in step with the typed text.
     */
    private String searchText = "";
    /**
     * Every application last received or taken from the cache; the render method checks this list,
     * not the filtered one, to decide whether to show the empty message.
     */
    private List<TeamApplicationsResponsePacket.Application> allApplications = new ArrayList<>();
    /**
     * Subset of allApplications whose player name contains the search text; rebuilt by
     * updateFilteredApplications and turned into rows by updateApplicationsList.
     */
    private List<TeamApplicationsResponsePacket.Application> filteredApplications = new ArrayList<>();

    public TeamApplicationsUI(class_437 parentScreen) {
        super(class_2561.method_43471("ui.hundred_years_war.team_applications_ui"));
        this.parentScreen = parentScreen;

        // 确保在界面加载时立即请求数据
        ClientPacketHandler.requestTeamApplications();
    }

    /**
     * Replaces the whole backing list with the packet's applications. Before init has created the
     * search box and list widget only this list changes; init later clears it and reloads from the
     * cached packet when that packet holds applications.
     */
    public void onApplicationsDataUpdate(TeamApplicationsResponsePacket packet) {
        System.out.println("收到团队申请数据更新: " + packet.getApplications().size() + " 个申请");

        allApplications.clear();
        allApplications.addAll(packet.getApplications());

        // 打印申请信息用于调试
        for (TeamApplicationsResponsePacket.Application app : allApplications) {
            System.out.println("  申请者: " + app.getPlayerName() + ", UUID: " + app.getPlayerUUID() + ", 时间: " + app.getApplyTime());
        }

        if (searchBox != null && applicationsListWidget != null) {
            updateFilteredApplications();
            // 重置滚动位置
            applicationsListWidget.method_25307(0);
        }
    }

    /**
     * Matches any substring of the player name, ignoring case: the text "ab" keeps a player named
     * "Abby" but drops "Bob". Empty text keeps every application. Unless the search box is still
     * null, it ends by rebuilding the rows.
     */
    private void updateFilteredApplications() {
        if (searchBox == null) return;

        // This local shadows the field, and its value is read straight from the box.
        String searchText = searchBox.method_1882().toLowerCase();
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

    /**
     * Throws away every row and makes a new TeamApplicationEntry for each filtered application, so
     * an entry object held elsewhere is out of date after any filter change. Each row's handlers
     * capture that application's UUID rather than a row index, so later list changes do not
     * redirect clicks.
     */
    private void updateApplicationsList() {
        if (applicationsListWidget == null) return;

        applicationsListWidget.method_25339(); // 清空列表显示

        for (TeamApplicationsResponsePacket.Application app : filteredApplications) {
            TeamApplicationEntry entry = new TeamApplicationEntry(
                    app.getPlayerName(),
                    app.getPlayerUUID(),
                    app.getApplyTime(),
                    applicationsListWidget
            );

            // 设置同意按钮的点击事件
            entry.setAcceptClickHandler(() -> acceptApplication(app.getPlayerUUID()));

            // 设置拒绝按钮的点击事件
            entry.setRejectClickHandler(() -> rejectApplication(app.getPlayerUUID()));

            applicationsListWidget.method_25321(entry);
        }

        // 重置滚动位置
        applicationsListWidget.method_25307(0);
    }

    /**
     * Sends the accept action for the team UUID from the latest team data. If that data is null
     * the call throws before anything is removed. The application is then deleted locally without
     * waiting for the server, and the list is filtered again so its row disappears.
     */
    private void acceptApplication(UUID playerUUID) {
        // 发送同意申请的请求到服务器
        ClientPacketHandler.requestTeamManage(
                ClientPacketHandler.getLatestTeamData().getTeamUUID(),
                "accept",
                playerUUID
        );

        // 从列表中移除申请
        for (int i = allApplications.size() - 1; i >= 0; i--) {
            // Scanning from the end and stopping at the first hit removes only the last
            // application with this UUID, and any duplicates stay listed. Removing by index while
            // walking backwards keeps the remaining indices valid.
            if (allApplications.get(i).getPlayerUUID().equals(playerUUID)) {
                allApplications.remove(i);
                break;
            }
        }

        updateFilteredApplications();
    }

    /**
     * Same flow as acceptApplication, but sends the "reject" action.
     */
    private void rejectApplication(UUID playerUUID) {
        // 发送拒绝申请的请求到服务器
        ClientPacketHandler.requestTeamManage(
                ClientPacketHandler.getLatestTeamData().getTeamUUID(),
                "reject",
                playerUUID
        );

        // 从列表中移除申请
        for (int i = allApplications.size() - 1; i >= 0; i--) {
            if (allApplications.get(i).getPlayerUUID().equals(playerUUID)) {
                allApplications.remove(i);
                break;
            }
        }

        updateFilteredApplications();
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        // Typed characters go to the search box first; when it takes one, the list is filtered
        // here as well as by the box's own change listener.
        if (searchBox.method_25400(codePoint, modifiers)) {
            updateFilteredApplications();
            return true;
        }
        return super.method_25400(codePoint, modifiers);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 如果搜索框处理了按键，就返回true
        if (searchBox.method_25404(keyCode, scanCode, modifiers)) {
            updateFilteredApplications();
            return true;
        }

        // ESC键退出
        if (keyCode == 256) {
            method_25419();
            return true;
        }

        // 如果搜索框获得焦点，阻止其他组件处理事件
        if (searchBox.method_25370()) {
            // Reached only when the focused box has declined the key; its answer is returned, so
            // the key never reaches super while the box has focus.
            return searchBox.method_25404(keyCode, scanCode, modifiers);
        }

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Centres the 240x250 window: on a 480x300 screen leftPos is 120 and topPos is 25.
        this.leftPos = (this.field_22789 - WINDOW_WIDTH) / 2;
        this.topPos = (this.field_22790 - WINDOW_HEIGHT) / 2;

        // 创建搜索框
        int searchBoxWidth = 200;
        int searchBoxHeight = 20;
        int headerHeight = 20;
        // Placed 45 pixels below the window's top; at 200 wide it leaves 20 pixels on each side of
        // the 240-wide window.
        this.searchBox = new class_342(this.field_22793,
                this.leftPos + 20, this.topPos + headerHeight + 25,
                searchBoxWidth, searchBoxHeight,
                class_2561.method_43471("ui.hundred_years_war.search"));
        // Input is capped at 32 characters.
        this.searchBox.method_1880(32);
        this.searchBox.method_1858(true);
        this.searchBox.method_1856(true);
        this.searchBox.method_1868(0xFFFFFF);
        // Puts back the text typed before a resize or re-init.
        this.searchBox.method_1852(this.searchText);

        // 设置搜索框的文本变化监听器
        this.searchBox.method_1863(s -> {
            this.searchText = s;
            updateFilteredApplications();
        });

        this.method_37063(this.searchBox);

        // 创建列表组件
        int listY = this.topPos + headerHeight + 50;
        // The list starts 70 below the window's top, and its bottom is given as topPos + 205,
        // which keeps it above the back button. Rows are 24 high to match the entry layout, which
        // centres 20-pixel buttons with 2 pixels to spare above and below.
        int listHeight = 140;
        this.applicationsListWidget = new TeamApplicationsWidget(
                this.field_22787,
                searchBoxWidth,
                listHeight,
                listY,
                this.topPos + WINDOW_HEIGHT - 20 - 20 - 5,
                24
        );
        // Lines the list's left edge up with the search box.
        this.applicationsListWidget.method_25333(this.leftPos + 20);

        this.method_37063(this.applicationsListWidget);

        // 创建返回按钮
        this.backButton = new CustomButton(
                this.leftPos + WINDOW_WIDTH - 60 - 10,
                this.topPos + WINDOW_HEIGHT - 20 - 10,
                60, 20,
                class_2561.method_43471("ui.hundred_years_war.back"),
                button -> method_25419()
        );

        this.method_37063(this.backButton);

        // 确保在初始化时立即请求数据
        allApplications.clear();
        // Both lists are emptied before reloading, so applications from an earlier init are not
        // shown while the new request is pending.
        filteredApplications.clear();
        ClientPacketHandler.requestTeamApplications();

        // 如果已经有缓存的数据，立即显示
        TeamApplicationsResponsePacket cachedData = ClientPacketHandler.getLatestTeamApplicationsData();
        if (cachedData != null) {
            System.out.println("缓存的申请数据: " + cachedData.getApplications().size() + " 个申请");
            // 打印缓存数据用于调试
            for (TeamApplicationsResponsePacket.Application app : cachedData.getApplications()) {
                System.out.println("  申请者: " + app.getPlayerName() + ", UUID: " + app.getPlayerUUID());
            }
            // An empty cached packet is not applied, so the lists stay empty and the empty message
            // shows.
            if (!cachedData.getApplications().isEmpty()) {
                onApplicationsDataUpdate(cachedData);
            }
        } else {
            System.out.println("没有缓存的申请数据");
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 绘制背景
        guiGraphics.method_25294(this.leftPos, this.topPos,
                this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xC0000000);

        // 绘制边框
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + 1, 0xFFFFFFFF);
        guiGraphics.method_25294(this.leftPos, this.topPos + WINDOW_HEIGHT - 1, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF);
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + 1, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF);
        guiGraphics.method_25294(this.leftPos + WINDOW_WIDTH - 1, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF);

        // 绘制标题
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.leftPos + WINDOW_WIDTH/2, this.topPos + 10, 0xFFFFFF);

        // 绘制列表
        if (allApplications.isEmpty()) {
            // The test is on allApplications, so a search with no matches shows an empty list
            // rather than this message.
            guiGraphics.method_27534(this.field_22793,
                    class_2561.method_43471("ui.hundred_years_war.no_applications"),
                    this.leftPos + WINDOW_WIDTH/2, this.topPos + WINDOW_HEIGHT/2,
                    0xFFFFFF);
        } else {
            applicationsListWidget.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        }

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25419() {
        // 返回到上一级界面
        class_310.method_1551().method_1507(parentScreen);
    }
}
