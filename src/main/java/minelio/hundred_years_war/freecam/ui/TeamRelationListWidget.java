/*
 * Scrolling list of relation entries that also records which rows are team headers and which row
 * indices belong to each team. Adding a TEAM entry registers its UUID with an empty member list.
 * markAsMember and setTeamMembers only record indices for teams already registered, so a header
 * must be added before its members are marked. Rendering fills the area with a translucent
 * background and draws a two-line divider at each visible header before the rows. clearAllEntries
 * resets the rows and all three team collections together.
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
public class TeamRelationListWidget extends class_4265<minelio.hundred_years_war.freecam.ui.TeamRelationListEntry> {

    private final minelio.hundred_years_war.freecam.ui.TeamRelationUI parent;

    /**
     * Maps a team UUID to the row indices of its members, as positions at the time they were
     * recorded.
     */
    private final Map<UUID, List<Integer>> teamEntriesMap = new HashMap<>();
    /**
     * The reverse of teamEntriesMap, from row index to team UUID.
     */
    private final Map<Integer, UUID> entryTeamMap = new HashMap<>();

    private final Set<UUID> teamUUIDs = new HashSet<>();

    public TeamRelationListWidget(minelio.hundred_years_war.freecam.ui.TeamRelationUI parent, class_310 minecraft, int width, int height, int top, int bottom, int itemHeight) {
        super(minecraft, width, height, top, bottom, itemHeight);
        this.parent = parent;

        this.method_31322(false);
        this.method_31323(false);
        this.method_29344(true);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Integer.MIN_VALUE is 0x80000000 in ARGB, black at alpha 128, so the background is
        // half-transparent black.
        guiGraphics.method_25294(this.field_19088, this.field_19085, this.field_19088 + this.field_22742, this.field_19086,
                Integer.MIN_VALUE);

        renderTeamDividers(guiGraphics);

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    // Draws a divider line above each team header entry
    private void renderTeamDividers(class_332 guiGraphics) {
        // Scroll offset in pixels, subtracted below so that dividers move with the rows.
        int startY = (int)this.method_25341();
        int endY = startY + this.field_22743;

        for (UUID teamUUID : teamUUIDs) {
            List<Integer> memberIndices = teamEntriesMap.get(teamUUID);
            if (memberIndices != null) {
                int teamEntryIndex = -1;

                // Finds the header row by scanning for a TEAM entry with this UUID, which repeats
                // for each team on every frame.
                for (int i = 0; i < this.method_25396().size(); i++) {
                    minelio.hundred_years_war.freecam.ui.TeamRelationListEntry entry = this.method_25396().get(i);
                    if (entry.getEntryType() == minelio.hundred_years_war.freecam.ui.TeamRelationListEntry.EntryType.TEAM &&
                            entry.getPlayerUUID().equals(teamUUID)) {
                        teamEntryIndex = i;
                        break;
                    }
                }

                if (teamEntryIndex != -1) {
                    // Example: top edge 40, header index 2, row height 24 and scroll 10 give 40 +
                    // 48 - 10 + 4 = 82.
                    int dividerY = this.field_19085 + teamEntryIndex * this.field_22741 - startY + 4;

                    int lastMemberIndex = -1;
                    for (int memberIndex : memberIndices) {
                        if (memberIndex > lastMemberIndex) {
                            lastMemberIndex = memberIndex;
                        }
                    }

                    // Skipped outside the vertical bounds; the lower line is drawn at alpha 180
                    // and the one above it at alpha 100, both grey 0xbbbbbb.
                    if (dividerY >= this.field_19085 && dividerY <= this.field_19086) {
                        for (int i = 0; i < 2; i++) {
                            int alpha = 180 - (i * 80);
                            guiGraphics.method_25294(this.field_19088, dividerY - i, this.field_19088 + this.field_22742, dividerY - i + 1,
                                    (alpha << 24) | 0xbbbbbb
                            );
                        }
                    }
                }
            }
        }
    }

    public void clearAllEntries() {
        super.method_25339();
        this.teamEntriesMap.clear();
        this.entryTeamMap.clear();
        this.teamUUIDs.clear();
    }

    @Override
    public int method_25321(minelio.hundred_years_war.freecam.ui.TeamRelationListEntry entry) {
        // Read before adding, so it is the new row's position, the value markAsMember expects.
        int index = this.method_25396().size();
        super.method_25321(entry);

        if (entry.getEntryType() == minelio.hundred_years_war.freecam.ui.TeamRelationListEntry.EntryType.TEAM) {
            UUID teamUUID = entry.getPlayerUUID();
            teamUUIDs.add(teamUUID);
            // Keeps any existing member list, so adding the same team twice does not drop members.
            teamEntriesMap.computeIfAbsent(teamUUID, k -> new ArrayList<>());
        }

        return index;
    }

    /**
     * Ignored until the team header has been added; repeated calls append the index again.
     */
    public void markAsMember(int memberIndex, UUID teamUUID) {
        if (teamUUIDs.contains(teamUUID)) {
            teamEntriesMap.computeIfAbsent(teamUUID, k -> new ArrayList<>()).add(memberIndex);
            entryTeamMap.put(memberIndex, teamUUID);
        }
    }

    /**
     * Stores a copy, so later changes to memberIndices have no effect here.
     */
    public void setTeamMembers(UUID teamUUID, List<Integer> memberIndices) {
        if (teamUUIDs.contains(teamUUID)) {
            teamEntriesMap.put(teamUUID, new ArrayList<>(memberIndices));

            for (int memberIndex : memberIndices) {
                entryTeamMap.put(memberIndex, teamUUID);
            }
        }
    }

    @Override
    public int method_25322() {
        return this.field_22742;
    }

    protected int method_25329() {
        // Returns a position 6 pixels in from the list's right edge.
        return this.field_19088 + this.field_22742 - 6;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // Inclusive on every side.
        return mouseY >= this.field_19085 && mouseY <= this.field_19086 &&
                mouseX >= this.field_19088 && mouseX <= this.field_19087;
    }

    @Nullable
    public class_364 method_25399() {
        return super.method_25336();
    }
}
