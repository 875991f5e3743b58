/*
 * Scrolling list of PlayerRelationListEntry rows that also records which entries are team headers
 * and which entry indices belong to each team. Adding an entry registers a TEAM entry's UUID.
 * markAsMember and setTeamMembers accept only teams registered that way, so a team's entry must be
 * added before its members are marked. Rendering fills a translucent background, then draws
 * dividers at team rows, then lets the parent draw the entries on top. The clearing override
 * empties all three team structures.
 */
package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4265;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class PlayerRelationListWidget extends class_4265<PlayerRelationListEntry> {
    // 团队与其成员条目索引之间的映射
    private final Map<UUID, List<Integer>> teamEntriesMap = new HashMap<>();
    /**
     * Reverse lookup from member index to team, written by markAsMember and setTeamMembers.
     */
    private final Map<Integer, UUID> entryTeamMap = new HashMap<>();
    /**
     * Gates membership: a UUID enters only through a TEAM entry added in method_25321.
     */
    private final Set<UUID> teamUUIDs = new HashSet<>();

    public PlayerRelationListWidget(class_310 minecraft, int width, int height, int top, int bottom, int entryHeight) {
        super(minecraft, width, height, top, bottom, entryHeight);
        this.method_31322(false); // 禁用背景
        this.method_31323(false);
        this.method_29344(true);
    }
    
    // 行宽使用整个列表宽度
    public int method_25322() {
        return field_22742;
    }
    
    @Override
    protected int method_25329() {
        // Returns left + width − 6, six pixels in from the right edge of the span the background
        // fill covers.
        return field_19088 + field_22742 - 6;
    }
    
    /**
     * Both bounds are inclusive, so a pointer exactly on the bottom or right edge counts as
     * inside.
     */
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // 简单的检测列表是否被鼠标悬停
        return mouseY >= field_19085 && mouseY <= field_19086 &&
               mouseX >= field_19088 && mouseX <= field_19087;
    }
    
    /**
     * 0x80000000 is black at alpha 0x80 (about half opacity). The order of fill, dividers, then
     * super keeps the dividers over the background and under the entries.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 渲染背景
        guiGraphics.method_25294(field_19088, field_19085, field_19088 + this.field_22742, field_19086, 0x80000000);
        
        // 在父类渲染之前渲染团队分隔线，确保在背景之上，但在项目之下
        renderTeamDividers(guiGraphics);
        
        // 调用父类渲染方法
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * 渲染团队之间的分隔线
     */
    private void renderTeamDividers(class_332 guiGraphics) {
        // Truncated value of method_25341, which dividerY subtracts so the lines shift along with
        // the rows.
        int startY = (int)this.method_25341();
        int endY = startY + this.field_22743; // 可见内容范围的底部
        
        // 为每个团队渲染分隔线
        for (UUID teamUUID : teamUUIDs) {
            // Every team added through method_25321 gets a list there, so this is null only for a
            // UUID registered some other way.
            List<Integer> members = teamEntriesMap.get(teamUUID);
            if (members != null) {
                // 找到团队对应的条目索引
                int teamEntryIndex = -1;
                // Linear search on every frame; the first TEAM entry whose UUID matches is taken
                // as the team's row.
                for (int i = 0; i < this.method_25396().size(); i++) {
                    PlayerRelationListEntry entry = this.method_25396().get(i);
                    if (entry.getEntryType() == PlayerRelationListEntry.EntryType.TEAM && 
                        entry.getPlayerUUID().equals(teamUUID)) {
                        teamEntryIndex = i;
                        break;
                    }
                }
                
                if (teamEntryIndex != -1) {
                    // 找出该团队成员的最大索引
                    int maxMemberIndex = -1;
                    for (int index : members) {
                        if (index > maxMemberIndex) {
                            maxMemberIndex = index;
                        }
                    }
                    
                    // 计算分隔线的Y位置 - 在团队条目顶部
                    int dividerY = this.field_19085 + teamEntryIndex * this.field_22741 - startY + 4;
                    
                    // 确保分隔线在列表可见区域内
                    if (dividerY >= this.field_19085 && dividerY <= this.field_19086) {
                        // 使用两条横线作为分隔符
                        for (int i = 0; i < 2; i++) {
                            // i = 0 draws at dividerY with alpha 180 (0xB4BBBBBB); i = 1 draws one
                            // pixel higher with alpha 100 (0x64BBBBBB).
                            int alpha = 180 - i * 80;
                            int color = alpha << 24 | 0xBBBBBB;
                            guiGraphics.method_25294(
                                this.field_19088, 
                                dividerY - i,
                                this.field_19088 + this.field_22742, 
                                dividerY - i + 1,
                                color
                            );
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void method_25339() {
        super.method_25339(); // 调用父类的方法
        
        // 清除团队相关的缓存
        teamEntriesMap.clear();
        entryTeamMap.clear();
        teamUUIDs.clear();
    }
    
    // 重写方法来捕获添加的条目
    @Override
    public int method_25321(PlayerRelationListEntry entry) {
        // The size is taken before the parent adds the entry, and that value, not the parent's
        // result, is returned as the new entry's index.
        int index = this.method_25396().size();
        super.method_25321(entry);
        
        // 检测团队条目，记录团队UUID
        if (entry.getEntryType() == PlayerRelationListEntry.EntryType.TEAM) {
            UUID teamUUID = entry.getPlayerUUID();
            teamUUIDs.add(teamUUID);
            // computeIfAbsent keeps any existing member list when a team entry with the same UUID
            // is added again.
            teamEntriesMap.computeIfAbsent(teamUUID, k -> new ArrayList<>());
        }
        
        return index;
    }
    
    /**
     * 标记特定索引的条目为团队的成员
     * @param entryId 条目索引
     * @param teamUUID 所属团队的UUID
     */
    public void markAsMember(int entryId, UUID teamUUID) {
        // An unregistered team is ignored without notice. Marking the same index twice adds it to
        // the team's list twice.
        if (this.teamUUIDs.contains(teamUUID)) {
            teamEntriesMap.computeIfAbsent(teamUUID, k -> new ArrayList<>()).add(entryId);
            entryTeamMap.put(entryId, teamUUID);
        }
    }
    
    /**
     * 为特定团队设置成员列表
     * @param teamUUID 团队UUID
     * @param memberIds 成员条目索引列表
     */
    public void setTeamMembers(UUID teamUUID, List<Integer> memberIds) {
        if (this.teamUUIDs.contains(teamUUID)) {
            // The list is replaced by a copy. Indices dropped from it keep their reverse mapping
            // in entryTeamMap.
            teamEntriesMap.put(teamUUID, new ArrayList<>(memberIds));
            for (Integer entryId : memberIds) {
                entryTeamMap.put(entryId, teamUUID);
            }
        }
    }
    
    @Nullable
    public class_364 method_25399() {
        return super.method_25336();
    }
}
