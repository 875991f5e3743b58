package minelio.hundred_years_war.freecam.ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_6379;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.network.packets.TeamMembersResponsePacket;

/**
 * Read-only row for one team member: coloured name with role symbol on the left, translated role
 * name on the right.
 */
@Environment(value = EnvType.CLIENT)
public class MemberDisplayListEntry extends class_4265.class_4266<MemberDisplayListEntry> {
    private final String playerName;
    private final UUID playerUUID;
    private final TeamMembersResponsePacket.Member.Role role;
    private final long joinTime;
    private final MemberDisplayListWidget parent;
    private final List<class_364> children = new ArrayList<>();
    private final class_310 minecraft;
    
    // Player icon texture
    private static final class_2960 PLAYER_ICON = new class_2960("hundred_years_war", "textures/gui/player.png");
    private static final int ICON_SIZE = 16;
    
    // Date format for display
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public MemberDisplayListEntry(String playerName, UUID playerUUID, TeamMembersResponsePacket.Member.Role role, 
                                long joinTime, MemberDisplayListWidget parent) {
        this.playerName = playerName;
        this.playerUUID = playerUUID;
        this.role = role;
        this.joinTime = joinTime;
        this.parent = parent;
        this.minecraft = class_310.method_1551();
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public UUID getPlayerUUID() {
        return this.playerUUID;
    }

    public TeamMembersResponsePacket.Member.Role getRole() {
        return this.role;
    }

    public long getJoinTime() {
        return this.joinTime;
    }

    @Override
    public void method_25343(class_332 guiGraphics, int index, int top, int left, int width, int height, 
                       int mouseX, int mouseY, boolean isHovered, float partialTick) {
        // Get current player name to compare with entry name
        String currentPlayerName = minecraft.field_1724.method_5477().getString();
        // The current player is matched by name text; the stored UUID plays no part.
        boolean isSelf = playerName.equals(currentPlayerName);
        
        // Set color based on role for name text
        int nameColor;
        String roleSymbol = "";
        // Any role other than OWNER or ADMIN falls to the white, symbol-less default.
        switch (role) {
            case OWNER:
                nameColor = 0xFFFFAA00; // Gold for Leader
                roleSymbol = " ★"; // Star symbol (non-bold)
                break;
            case ADMIN:
                nameColor = 0xFF55AAFF; // Blue for Sub-Leader
                roleSymbol = " ⚙"; // Gear symbol (non-bold)
                break;
            default: // MEMBER
                nameColor = 0xFFFFFFFF; // White for regular members
                roleSymbol = ""; // No symbol (non-bold)
                break;
        }
        
        // Apply bold formatting for current player
        String displayName = playerName;
        if (isSelf) {
            // Use §l for minecraft bold formatting
            displayName = "§l" + displayName;
            // Add a slight background highlight for current player
            guiGraphics.method_25294(left + 2, top, left + width - 2, top + height, 0x1E00FF00); // Very subtle background
        }
        
        // Draw player name with role symbol
        guiGraphics.method_25303(minecraft.field_1772, displayName + roleSymbol, left + 10, top + 4, nameColor);

        // Draw role information in the top right
        String roleText;
        // Parentheses are added only when method_1726 returns false; each role uses the same
        // translation key in both branches.
        switch (role) {
            case OWNER:
                roleText = minecraft.field_1772.method_1726() ? 
                    class_2561.method_43471("ui.hundred_years_war.team_owner")
                    .getString() : 
                    "(" + class_2561.method_43471("ui.hundred_years_war.team_owner")
                    .getString() + ")";
                break;
            case ADMIN:
                roleText = minecraft.field_1772.method_1726() ? 
                    class_2561.method_43471("ui.hundred_years_war.team_admin")
                    .getString() : 
                    "(" + class_2561.method_43471("ui.hundred_years_war.team_admin")
                    .getString() + ")";
                break;
            default: // MEMBER
                roleText = minecraft.field_1772.method_1726() ? 
                    class_2561.method_43471("ui.hundred_years_war.team_member")
                    .getString() : 
                    "(" + class_2561.method_43471("ui.hundred_years_war.team_member")
                    .getString() + ")";
                break;
        }
        
        // Use a gray color for the role text
        int roleColor = 0xFFAAAAAA;
        // Right-aligned so the text ends 10 pixels before the row's right edge, mirroring the
        // name's 10-pixel left inset.
        guiGraphics.method_25303(minecraft.field_1772, roleText, left + width - minecraft.field_1772.method_1727(roleText) - 10, top + 4, roleColor);
    }

    @NotNull
    @Override
    public List<? extends class_364> method_25396() {
        // Nothing is added to this list in this class, so the row has no child elements.
        return this.children;
    }

    @NotNull
    @Override
    public List<? extends class_6379> method_37025() {
        // Builds a new list on every call.
        return this.children.stream()
                .filter((child) -> child instanceof class_6379)
                .map((child) -> (class_6379)child)
                .collect(Collectors.toList());
    }
}
