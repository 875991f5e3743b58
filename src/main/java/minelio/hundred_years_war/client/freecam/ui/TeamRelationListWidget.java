/*
 * Scrollable list of relation rows that also records which rows are team rows and which row
 * indices belong to each team. addEntry registers the UUID of each TEAM row with an empty member
 * list; markAsMember and setTeamMembers then attach member indices, but only for teams already
 * registered. renderWidget draws an inset background, then a two-line divider at each visible team
 * row, then the rows themselves. The index-based maps are cleared together with the rows in
 * clearAllEntries.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;

/**
 * 团队关系列表窗口部件
 * <p>
 * 扩展 ContainerObjectSelectionList 以处理团队和个人的分组，并添加分隔效果
 */
public class TeamRelationListWidget extends ContainerObjectSelectionList<TeamRelationListEntry> {
    private final TeamRelationUI parent;
    
    // 团队成员映射，用于记录每个团队有哪些成员
    private final Map<UUID, List<Integer>> teamEntriesMap = new HashMap<>();
    
    // 玩家所属团队映射，用于记录哪些条目属于哪个团队
    private final Map<Integer, UUID> entryTeamMap = new HashMap<>();
    
    // 记录所有团队条目的UUID
    private final Set<UUID> teamUUIDs = new HashSet<>();

    /**
     * 创建一个新的团队关系列表窗口部件
     *
     * @param parent     父容器
     * @param minecraft  Minecraft 实例
     * @param width      列表宽度
     * @param height     列表高度
     * @param top        顶部 Y 坐标
     * @param bottom     底部 Y 坐标
     * @param itemHeight 每个列表项的高度
     */
    public TeamRelationListWidget(TeamRelationUI parent, Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        // The list height comes from bottom - top; e.g. top 40 and bottom 200 give 160.
        super(minecraft, width, bottom - top, top, itemHeight);

        this.parent = parent;
    }

    /**
     * 设置左侧位置
     */
    public void setLeftPos(int leftPos) {
        this.setX(leftPos);
    }

    /**
     * Empty body, so no list background is drawn here; the inset box from renderWidget serves as
     * the background.
     */
    protected void renderListBackground(GuiGraphics guiGraphics) {
    }

    protected void renderListSeparators(GuiGraphics guiGraphics) {
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: the box first, then the dividers, then the rows, so the dividers sit
        // under the row content.
        UIStyle.drawInsetBox(guiGraphics, this.getX(), this.getY(), this.width, this.getBottom() - this.getY());

        // 渲染团队分组的分隔线
        renderTeamDividers(guiGraphics);

        // 渲染列表项
        super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * 渲染团队分组的分隔线
     */
    private void renderTeamDividers(GuiGraphics guiGraphics) {
        // Divider positions are shifted by the scroll offset so they move with the rows.
        int scrollAmount = (int) this.getScrollAmount();
        int visibleTop = scrollAmount;
        int visibleBottom = scrollAmount + this.height;

        // 遍历所有团队，绘制分隔线
        for (UUID teamUUID : teamUUIDs) {
            // 获取团队的成员索引
            List<Integer> memberIndices = teamEntriesMap.get(teamUUID);
            if (memberIndices == null) continue;

            // 找到团队条目的索引
            int teamEntryIndex = -1;
            // Linear scan per team to find its row; a TEAM row with a null UUID would throw here.
            for (int i = 0; i < this.children().size(); i++) {
                TeamRelationListEntry entry = this.children().get(i);
                if (entry.getEntryType() == TeamRelationListEntry.EntryType.TEAM && 
                    entry.getPlayerUUID().equals(teamUUID)) {
                    teamEntryIndex = i;
                    break;
                }
            }
            // Example: list top 40, itemHeight 24, team row at index 2 and scroll 10 give y = 40 +
            // 48 - 10 + 4 = 82.
            if (teamEntryIndex == -1) continue;

            // 计算团队条目的位置
            int teamEntryY = this.getY() + teamEntryIndex * this.itemHeight - visibleTop + 4;

            // 找到团队成员的最后一个索引
            int lastMemberIndex = -1;
            for (int idx : memberIndices) {
                if (idx > lastMemberIndex) {
                    lastMemberIndex = idx;
                }
            }

            // 分隔线不在可见范围内时跳过
            if (teamEntryY < this.getY() || teamEntryY > this.getBottom()) continue;

            // 绘制双线分隔
            for (int i = 0; i < 2; i++) {
                // Two 1-pixel gray lines at y and y - 1, with alpha 180 then 100, giving a fading
                // edge.
                int alpha = 180 - i * 80; // 创建渐变效果
                guiGraphics.fill(
                        this.getX(),
                        teamEntryY - i,
                        this.getX() + this.width,
                        teamEntryY - i + 1,
                        (alpha << 24) | 0x5A5A5A
                );
            }
        }
    }

    /**
     * 清除所有条目
     */
    public void clearAllEntries() {
        // The maps are cleared together with the rows because they store positional indices that
        // would point at the wrong rows after a reload.
        super.clearEntries();
        teamEntriesMap.clear();
        entryTeamMap.clear();
        teamUUIDs.clear();
    }

    /**
     * 增加条目
     */
    @Override
    public int addEntry(TeamRelationListEntry entry) {
        // The size before adding equals the new row's index, which is returned so callers can pass
        // it to markAsMember.
        int index = this.children().size();
        super.addEntry(entry);

        // 如果是团队条目，记录团队 UUID
        if (entry.getEntryType() == TeamRelationListEntry.EntryType.TEAM) {
            UUID teamUUID = entry.getPlayerUUID();
            teamUUIDs.add(teamUUID);
            // An empty list is registered so that the divider loop, which skips teams without a
            // list, still draws for teams that have no members.
            teamEntriesMap.computeIfAbsent(teamUUID, k -> new ArrayList<>());
        }

        return index;
    }

    /**
     * 设置成员所属团队
     */
    public void markAsMember(int entryIndex, UUID teamUUID) {
        // 确保团队条目存在
        if (teamUUIDs.contains(teamUUID)) {
            // 将成员添加到团队的成员列表中
            teamEntriesMap.computeIfAbsent(teamUUID, k -> new ArrayList<>()).add(entryIndex);
            // 记录成员所属的团队
            entryTeamMap.put(entryIndex, teamUUID);
        }
    }

    /**
     * 设置团队的成员列表
     */
    public void setTeamMembers(UUID teamUUID, List<Integer> memberIndices) {
        // 确保团队条目存在
        if (teamUUIDs.contains(teamUUID)) {
            // 设置团队的成员列表
            teamEntriesMap.put(teamUUID, new ArrayList<>(memberIndices));
            
            // 更新每个成员的所属团队
            for (int memberIndex : memberIndices) {
                // Replaces the team's list with a copy but does not remove older entryTeamMap
                // entries for indices dropped from it.
                entryTeamMap.put(memberIndex, teamUUID);
            }
        }
    }

    /**
     * 获取行宽
     */
    public int getRowWidth() {
        // Full width, so rows span the whole list.
        return this.width;
    }

    /**
     * 获取滚动条位置
     */
    protected int getScrollbarPosition() {
        // The scrollbar sits 6 pixels in from the right edge, inside the row area.
        return this.getX() + this.width - 6;
    }
    
    /**
     * 检查鼠标是否悬停在列表上
     */
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // The bounds are inclusive on all four edges.
        return mouseY >= this.getY() &&
                mouseY <= this.getBottom() &&
                mouseX >= this.getX() &&
                mouseX <= this.getRight();
    }
}
