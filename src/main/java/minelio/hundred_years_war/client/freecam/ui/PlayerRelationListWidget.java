/*
 * Scrollable list of PlayerRelationListEntry rows, drawn inside an inset box without the default
 * background or separators, with rows spanning the full width and the scrollbar pinned right.
 * Alongside the rows it keeps team bookkeeping. addEntry registers each TEAM row's UUID, and
 * markAsMember or setTeamMembers then record member row indices only for a team registered that
 * way. Rendering draws the box, then a divider above each team row, then the rows. clearEntries
 * resets the bookkeeping together with the rows because it stores positional indices.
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
 * 玩家关系列表组件
 */
public class PlayerRelationListWidget extends ContainerObjectSelectionList<PlayerRelationListEntry> {

    // 存储团队UUID到其成员条目索引的映射
    private final Map<UUID, List<Integer>> teamEntriesMap = new HashMap<>();

    // 存储条目索引到其所属团队UUID的映射
    private final Map<Integer, UUID> entryTeamMap = new HashMap<>();

    // 存储所有团队UUID
    private final Set<UUID> teamUUIDs = new HashSet<>();

    public PlayerRelationListWidget(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        // The height handed to the parent list is the span y1 − y0, with y0 as the top edge.
        super(minecraft, width, y1 - y0, y0, itemHeight);
    }

    public void setLeftPos(int leftPos) {
        this.setX(leftPos);
    }

    @Override
    protected void renderListBackground(GuiGraphics guiGraphics) {
        // 不绘制默认背景
    }

    @Override
    protected void renderListSeparators(GuiGraphics guiGraphics) {
        // 禁用默认分隔线
    }

    @Override
    public int getRowWidth() {
        // Rows take the full list width, so each entry lays out its name and button across the
        // whole list.
        return this.width;
    }

    @Override
    protected int getScrollbarPosition() {
        // 强制滚动条贴右
        return this.getX() + this.width - 6;
    }

    // 仅按列表边界判断鼠标是否悬停
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseY >= this.getY() && mouseY <= this.getBottom()
                && mouseX >= this.getX() && mouseX <= this.getRight();
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Covers the list area from top to bottom and is drawn first so that dividers and rows
        // appear on top of it.
        UIStyle.drawInsetBox(guiGraphics, this.getX(), this.getY(), this.width, this.getBottom() - this.getY());

        // 绘制团队条目之间的分隔线
        renderTeamDividers(guiGraphics);

        // 调用父类方法渲染列表内容
        super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * 绘制团队条目之间的分隔线
     */
    private void renderTeamDividers(GuiGraphics guiGraphics) {
        // 获取当前滚动位置
        int scrollY = (int)this.getScrollAmount();
        int viewportHeight = scrollY + this.height;

        // 为每个团队绘制顶部分隔线
        for (UUID teamUUID : teamUUIDs) {
            List<Integer> memberIndices = teamEntriesMap.get(teamUUID);
            // A registered team always has a list, because addEntry creates one, so this skip
            // guards only against absent keys.
            if (memberIndices == null) continue;

            // 找到团队条目的索引
            int teamIndex = -1;
            // Linear scan for the first TEAM row whose UUID matches, so the cost grows with teams
            // times rows.
            for (int i = 0; i < this.children().size(); i++) {
                PlayerRelationListEntry entry = this.children().get(i);
                if (entry.getEntryType() == PlayerRelationListEntry.EntryType.TEAM &&
                        entry.getPlayerUUID().equals(teamUUID)) {
                    teamIndex = i;
                    break;
                }
            }

            // A team whose row is not found in the current children draws no divider.
            if (teamIndex == -1) continue;

            // 计算团队顶部分隔线位置（不绘制底部分隔线）
            int y1 = this.getY() + (teamIndex * this.itemHeight) - scrollY + 4;

            // 找到团队成员的最后一个索引
            int lastMemberIndex = -1;
            for (int index : memberIndices) {
                if (index > lastMemberIndex) {
                    lastMemberIndex = index;
                }
            }

            // 绘制顶部分隔线
            if (y1 >= this.getY() && y1 <= this.getBottom()) {
                // Two 1 px lines, at y1 and one pixel above, with alpha 180 then 100 over gray
                // 0x5A5A5A. For example, with top 40, itemHeight 24, team row index 3 and scroll
                // 30: 40 + 72 − 30 + 4 = 86. The lines are drawn only when y1 falls inside the
                // list's vertical bounds.
                for (int i = 0; i < 2; i++) {
                    int alpha = 180 - i * 80; // 从180到100的渐变
                    guiGraphics.fill(this.getX(), y1 - i, this.getX() + this.width, y1 - i + 1, (alpha << 24) | 0x5A5A5A);
                }
            }
        }
    }

    // 清除所有条目
    @Override
    public void clearEntries() {
        super.clearEntries();
        // Stored indices are positions in the old row list and would point at the wrong rows after
        // new entries are added, so they are cleared with the rows.
        teamEntriesMap.clear();
        entryTeamMap.clear();
        teamUUIDs.clear();
    }

    @Override
    public int addEntry(PlayerRelationListEntry entry) {
        // The size before adding equals the new entry's position, which is what gets returned.
        int index = this.children().size();
        super.addEntry(entry);

        // 如果是团队条目，记录下来
        if (entry.getEntryType() == PlayerRelationListEntry.EntryType.TEAM) {
            UUID teamUUID = entry.getPlayerUUID();
            // Registering the UUID and an empty member list lets later markAsMember and
            // setTeamMembers calls be accepted; a second TEAM row with the same UUID keeps the
            // existing list.
            teamUUIDs.add(teamUUID);
            teamEntriesMap.computeIfAbsent(teamUUID, k -> new ArrayList<>());
        }

        return index;
    }

    // 标记某个条目属于指定团队成员
    public void markAsMember(int memberIndex, UUID teamUUID) {
        // Ignored unless the team's row was already added; repeating a call appends the same index
        // again.
        if (teamUUIDs.contains(teamUUID)) {
            teamEntriesMap.computeIfAbsent(teamUUID, k -> new ArrayList<>()).add(memberIndex);
            entryTeamMap.put(memberIndex, teamUUID);
        }
    }

    // 设置团队成员范围
    public void setTeamMembers(UUID teamUUID, List<Integer> memberIndices) {
        if (teamUUIDs.contains(teamUUID)) {
            // Stores a copy, so later changes to the caller's list have no effect; entryTeamMap
            // only gains or overwrites mappings here.
            teamEntriesMap.put(teamUUID, new ArrayList<>(memberIndices));
            for (int index : memberIndices) {
                entryTeamMap.put(index, teamUUID);
            }
        }
    }
}
