package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.resources.ResourceLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;


import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.network.packets.TeamMembersResponsePacket;

/**
 * Read-only row for one team member: coloured name with role symbol on the left, translated role
 * name on the right.
 */
public class MemberDisplayListEntry extends ContainerObjectSelectionList.Entry<MemberDisplayListEntry> {
    private final String playerName;
    private final UUID playerUUID;
    private final TeamMembersResponsePacket.Member.Role role;
    private final long joinTime;
    private final MemberDisplayListWidget parent;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final Minecraft minecraft;
    
    // Player icon texture
    private static final ResourceLocation PLAYER_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/player.png");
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
        this.minecraft = Minecraft.getInstance();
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
    public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, 
                       int mouseX, int mouseY, boolean isHovered, float partialTick) {
        // Get current player name to compare with entry name
        String currentPlayerName = minecraft.player.getName().getString();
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
            guiGraphics.fill(left + 2, top, left + width - 2, top + height, 0x1E00FF00); // Very subtle background
        }
        
        // Draw player name with role symbol
        guiGraphics.drawString(minecraft.font, displayName + roleSymbol, left + 10, top + 4, nameColor);

        // Draw role information in the top right
        String roleText;
        // Parentheses are added only when isBidirectional returns false; each role uses the same
        // translation key in both branches.
        switch (role) {
            case OWNER:
                roleText = minecraft.font.isBidirectional() ? 
                    Component.translatable("ui.hundred_years_war.team_owner")
                    .getString() : 
                    "(" + Component.translatable("ui.hundred_years_war.team_owner")
                    .getString() + ")";
                break;
            case ADMIN:
                roleText = minecraft.font.isBidirectional() ? 
                    Component.translatable("ui.hundred_years_war.team_admin")
                    .getString() : 
                    "(" + Component.translatable("ui.hundred_years_war.team_admin")
                    .getString() + ")";
                break;
            default: // MEMBER
                roleText = minecraft.font.isBidirectional() ? 
                    Component.translatable("ui.hundred_years_war.team_member")
                    .getString() : 
                    "(" + Component.translatable("ui.hundred_years_war.team_member")
                    .getString() + ")";
                break;
        }
        
        // Use a gray color for the role text
        int roleColor = 0xFFAAAAAA;
        // Right-aligned so the text ends 10 pixels before the row's right edge, mirroring the
        // name's 10-pixel left inset.
        guiGraphics.drawString(minecraft.font, roleText, left + width - minecraft.font.width(roleText) - 10, top + 4, roleColor);
    }

    @NotNull
    @Override
    public List<? extends GuiEventListener> children() {
        // Nothing is added to this list in this class, so the row has no child elements.
        return this.children;
    }

    @NotNull
    @Override
    public List<? extends NarratableEntry> narratables() {
        // Builds a new list on every call.
        return this.children.stream()
                .filter((child) -> child instanceof NarratableEntry)
                .map((child) -> (NarratableEntry)child)
                .collect(Collectors.toList());
    }
}
