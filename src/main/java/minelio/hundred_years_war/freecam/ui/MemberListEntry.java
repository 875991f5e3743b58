package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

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
 * Editable row for one team member: coloured name with role symbol, a role toggle button and a
 * remove button. Tracks the role shown against the role the entry was created with.
 */
@Environment(value = EnvType.CLIENT)
public class MemberListEntry extends class_4265.class_4266<MemberListEntry> {
    private final String memberName;
    private final MemberListWidget parent;
    private final List<class_364> children = new ArrayList<>();
    private final class_310 minecraft;
    private CustomButton removeButton;
    private CustomButton roleButton;
    
    // Role icon textures
    private static final class_2960 PERSONAL_ICON = new class_2960("hundred_years_war", "textures/gui/personal.png");
    private static final class_2960 ADMIN_ICON = new class_2960("hundred_years_war", "textures/gui/team.png");
    private static final class_2960 OWNER_ICON = new class_2960("hundred_years_war", "textures/gui/team.png");
    private static final int ICON_SIZE = 16;
    
    // Role enum
    @Environment(value = EnvType.CLIENT)
    public enum MemberRole {
        MEMBER(0, "ui.hundred_years_war.team_member", 0xFFFFFF),        // White
        ADMIN(1, "ui.hundred_years_war.team_admin", 0xFF55AAFF),       // Blue
        OWNER(2, "ui.hundred_years_war.team_owner", 0xFFFFAA00);       // Gold
        
        private final int id;
        private final String translationKey;
        private final int color;
        
        private MemberRole(int id, String translationKey, int color) {
            this.id = id;
            this.translationKey = translationKey;
            this.color = color;
        }
        
        /**
         * Indexes values() by id, so each id must equal its constant's declaration position.
         * Cycle: MEMBER, ADMIN, OWNER, back to MEMBER.
         */
        public MemberRole next() {
            MemberRole[] values = MemberRole.values();
            int nextId = (this.id + 1) % values.length;
            return values[nextId];
        }
        
        public String getTranslationKey() {
            return this.translationKey;
        }
        
        public int getColor() {
            return this.color;
        }
        
        public static MemberRole fromServerRole(TeamMembersResponsePacket.Member.Role serverRole) {
            // No default branch; a null role throws NullPointerException.
            return switch (serverRole) {
                case OWNER -> OWNER;
                case ADMIN -> ADMIN;
                case MEMBER -> MEMBER;
            };
        }
        
        public TeamMembersResponsePacket.Member.Role toServerRole() {
            return switch (this) {
                case OWNER -> TeamMembersResponsePacket.Member.Role.OWNER;
                case ADMIN -> TeamMembersResponsePacket.Member.Role.ADMIN;
                case MEMBER -> TeamMembersResponsePacket.Member.Role.MEMBER;
            };
        }
    }
    
    // Store member role
    private MemberRole currentRole;
    private MemberRole originalRole;
    
    // Store member UUID for server operations
    private UUID memberUUID;
    
    // Callback for when player is removed
    private Consumer<UUID> removeCallback;
    
    // Callback for when role is changed
    private BiConsumer<UUID, MemberRole> roleChangeCallback;
    
    // Flag to track if this is the current player
    private boolean isSelf = false;
    
    // Flag to track if this entry has been modified
    private boolean hasChanged = false;

    /**
     * Buttons start at (0,0) and only get their real position when the row is rendered.
     */
    public MemberListEntry(String memberName, MemberListWidget parent) {
        this.memberName = memberName;
        this.parent = parent;
        this.minecraft = class_310.method_1551();
        
        // Initialize with default role
        this.currentRole = MemberRole.MEMBER;
        this.originalRole = MemberRole.MEMBER;
        
        // Create role button
        this.roleButton = new CustomButton(0, 0, 60, 20, 
            class_2561.method_43471(currentRole.getTranslationKey())
            .method_27694(style -> style.method_36139(currentRole.getColor())), 
            button -> onRoleToggle());
        // Click handling tries children in insertion order, role button before remove button.
        this.children.add(roleButton);
        
        // Create remove button
        this.removeButton = new CustomButton(0, 0, 60, 20, 
            class_2561.method_43471("ui.hundred_years_war.remove"), 
            button -> onRemoveClick());
        this.children.add(removeButton);
        this.removeButton.setColor(0xFFAA0000, 0xFFCC0000, 0xFF550000);
    }
    
    // Static factory method to create a member entry with role information
    public static MemberListEntry create(String memberName, UUID memberUUID, boolean isAdmin, boolean isOwner, boolean isSelf, 
                                      MemberListWidget parent, Consumer<UUID> removeCallback) {
        return create(memberName, memberUUID, isAdmin, isOwner, isSelf, parent, removeCallback, null);
    }
    
    // Static factory method to create a member entry with role and change callback
    public static MemberListEntry create(String memberName, UUID memberUUID, boolean isAdmin, boolean isOwner, boolean isSelf,
                                      MemberListWidget parent, Consumer<UUID> removeCallback, BiConsumer<UUID, MemberRole> roleChangeCallback) {
        MemberListEntry entry = new MemberListEntry(memberName, parent);
        entry.memberUUID = memberUUID;
        entry.isSelf = isSelf;
        entry.removeCallback = removeCallback;
        entry.roleChangeCallback = roleChangeCallback;
        
        // Set role based on parameters
        if (isOwner) {
            entry.currentRole = MemberRole.OWNER;
        } else if (isAdmin) {
            entry.currentRole = MemberRole.ADMIN;
        } else {
            entry.currentRole = MemberRole.MEMBER;
        }
        // The baseline for hasChanged is the role chosen here, not the constructor's MEMBER
        // default.
        entry.originalRole = entry.currentRole;
        
        // Update the button text to match the role
        entry.updateRoleButton();
        
        // Disable role button if no change callback is provided
        if (roleChangeCallback == null) {
            entry.roleButton.field_22763 = false;
        }
        
        // Disable remove button for owner and for self
        if (isSelf || isOwner) {
            entry.removeButton.field_22763 = false;
        }
        
        return entry;
    }
    
    // Processes the remove request
    protected void onRemoveClick() {
        // Only call the remove callback if it exists
        if (this.removeCallback != null && this.memberUUID != null) {
            // Entries built with the bare constructor have no UUID, so their remove clicks do
            // nothing.
            this.removeCallback.accept(this.memberUUID);
        }
    }
    
    // Toggles the member's role
    protected void onRoleToggle() {
        // Only allow toggling if a callback is set
        if (this.roleChangeCallback != null) {
            // Toggle to the next role
            this.currentRole = this.currentRole.next();
            
            // Update the button text
            this.updateRoleButton();
            
            // Check if the role has changed from original
            this.hasChanged = !this.currentRole.equals(this.originalRole);
            
            // Notify the callback of the change
            this.roleChangeCallback.accept(this.memberUUID, this.currentRole);
        }
    }
    
    // Updates the role button's text and color based on current role
    private void updateRoleButton() {
        // The label is replaced each time, and its colour follows currentRole.
        this.roleButton.method_25355(
            class_2561.method_43471(this.currentRole.getTranslationKey())
            .method_27694(style -> style.method_36139(this.currentRole.getColor()))
        );
    }
    
    // Gets the current role
    public MemberRole getCurrentRole() {
        return this.currentRole;
    }
    
    // Gets the original role
    public MemberRole getOriginalRole() {
        return this.originalRole;
    }
    
    // Checks if the role has changed
    public boolean hasChanged() {
        // True only while the current role differs from the original; three presses bring it back
        // and clear the flag. The role callback hears every intermediate role, not just the last
        // one.
        return this.hasChanged;
    }
    
    // Gets the member UUID
    public UUID getMemberUUID() {
        // Null when the entry came from the bare constructor.
        return this.memberUUID;
    }
    
    // Gets the member name
    public String getMemberName() {
        return this.memberName;
    }

    @Override
    public void method_25343(class_332 guiGraphics, int index, int top, int left, int width, int height, 
                      int mouseX, int mouseY, boolean isHovered, float partialTick) {
        // Set color based on role
        int nameColor = currentRole.getColor();
        
        // Draw player name with color based on role and role symbol
        guiGraphics.method_25303(minecraft.field_1772, 
            memberName + (currentRole == MemberRole.OWNER ? " ★" : 
                         currentRole == MemberRole.ADMIN ? " ⚙" : ""), 
            left + 5, top + 6, nameColor);
        
        // Calculate button positions
        int buttonY = top + 2;
        // Both buttons are drawn 50 wide, overriding the 60 they were built with.
        int removeButtonWidth = 50;
        int roleButtonWidth = 50;
        
        // With row left 0 and width 220: role button 110 to 160, remove button 165 to 215, leaving
        // a 5-pixel gap between them and 5 pixels to the edge.
        int roleButtonLeft = left + width - removeButtonWidth - roleButtonWidth - 10;
        int removeButtonLeft = left + width - removeButtonWidth - 5;
        
        // Position and render role button
        roleButton.method_46421(roleButtonLeft);
        // Positions are reset every frame from the row's coordinates, so clicks land where the
        // buttons were last drawn.
        roleButton.method_46419(buttonY);
        roleButton.method_25358(roleButtonWidth);
        
        // Position and render remove button
        removeButton.method_46421(removeButtonLeft);
        removeButton.method_46419(buttonY);
        removeButton.method_25358(removeButtonWidth);
        
        // Render buttons
        roleButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        removeButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    // Mouse click handling for buttons
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Check if any of the buttons were clicked
        for (class_364 listener : new ArrayList<>(children)) {
            // Iterates a copy, so a handler that changes children cannot break the loop with
            // ConcurrentModificationException. The first child that takes the click ends the
            // search.
            if (listener.method_25402(mouseX, mouseY, button)) {
                return true; // Event was handled
            }
        }
        return false; // Event not handled by this entry
    }
    


    @NotNull
    public List<? extends class_364> method_25396() {
        return children;
    }
    
    @NotNull
    public List<? extends class_6379> method_37025() {
        // Cast only the appropriate elements to class_6379
        List<class_6379> result = new ArrayList<>();
        // Only class_6379 children are returned, in a new list each call.
        for (class_364 child : children) {
            if (child instanceof class_6379) {
                result.add((class_6379) child);
            }
        }
        return result;
    }
}
