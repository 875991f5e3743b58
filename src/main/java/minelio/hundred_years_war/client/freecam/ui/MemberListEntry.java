/*
 * Represents one team member row in a scrollable list: the member's name with a role-colored
 * suffix, a role button that cycles through roles, and a remove button. Entries are meant to be
 * built through create, which fills in the UUID, self flag, callbacks and starting role, then
 * disables buttons based on those values. A role click advances currentRole, relabels the button,
 * recomputes hasChanged against originalRole and reports the new role to the role-change callback.
 * A remove click hands the UUID to the remove callback. render repositions both buttons every
 * frame, and mouseClicked forwards clicks to them.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.network.packets.TeamMembersResponsePacket;

/**
 * 成员列表条目
 * 用于在成员列表中显示成员名称、角色按钮和删除按钮
 */
public class MemberListEntry extends ContainerObjectSelectionList.Entry<MemberListEntry> {

    private final String memberName;
    private final MemberListWidget parent;
    /**
     * Holds the role button first and the remove button second; mouseClicked tries them in this
     * order and narratables reports them in this order.
     */
    private final List<GuiEventListener> children = new ArrayList<>();
    private final Minecraft minecraft;
    private CustomButton removeButton;
    private CustomButton roleButton;

    private static final ResourceLocation PERSONAL_ICON = ResourceLocation.fromNamespaceAndPath(
        "hundred_years_war",
        "textures/gui/personal.png"
    );

    private static final ResourceLocation ADMIN_ICON = ResourceLocation.fromNamespaceAndPath(
        "hundred_years_war",
        "textures/gui/team.png"
    );

    private static final ResourceLocation OWNER_ICON = ResourceLocation.fromNamespaceAndPath(
        "hundred_years_war",
        "textures/gui/team.png"
    );

    private static final int ICON_SIZE = 16;

    // 成员角色状态管理
    public enum MemberRole {
        /**
         * Each id must equal the constant's position in values(), because next() indexes that
         * array by id.
         */
        MEMBER(0, "ui.hundred_years_war.team_member", 0xFFFFFF),
        ADMIN(1, "ui.hundred_years_war.team_admin", 0xFF55AAFF),
        OWNER(2, "ui.hundred_years_war.team_owner", 0xFFFFAA00);

        private final int id;
        private final String translationKey;
        private final int color;

        MemberRole(int id, String translationKey, int color) {
            this.id = id;
            this.translationKey = translationKey;
            this.color = color;
        }

        public MemberRole next() {
            MemberRole[] values = values();
            // Wraps around, e.g. OWNER has id 2, so (2 + 1) % 3 = 0 gives MEMBER.
            return values[(id + 1) % values.length];
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public int getColor() {
            return color;
        }

        /**
         * 将服务器发送的角色转换为UI中使用的枚举值
         *
         * @param serverRole 服务器发送的角色
         * @return 对应的UI枚举值
         */
        public static MemberRole fromServerRole(TeamMembersResponsePacket.Member.Role serverRole) {
            // Maps constant by constant; passing null throws NullPointerException, since a switch
            // on a null enum does.
            return switch (serverRole) {
                case MEMBER -> MEMBER;
                case ADMIN -> ADMIN;
                case OWNER -> OWNER;
            };
        }

        /**
         * 将UI中的枚举值转换为服务器使用的角色
         *
         * @return 对应的服务器角色
         */
        public TeamMembersResponsePacket.Member.Role toServerRole() {
            // Inverse of fromServerRole, so converting a role there and back yields the same
            // constant.
            return switch (this) {
                case MEMBER -> TeamMembersResponsePacket.Member.Role.MEMBER;
                case ADMIN -> TeamMembersResponsePacket.Member.Role.ADMIN;
                case OWNER -> TeamMembersResponsePacket.Member.Role.OWNER;
            };
        }
    }

    /**
     * currentRole is what the button shows; originalRole is the role the entry was created with
     * and is never changed after create.
     */
    private MemberRole currentRole;
    private MemberRole originalRole;
    private java.util.UUID memberUUID;
    private boolean isSelf = false;
    private Consumer<java.util.UUID> removeCallback;
    private BiConsumer<UUID, MemberRole> roleChangeCallback;
    /**
     * Recomputed on every role click, so cycling back to the starting role resets it to false.
     */
    private boolean hasChanged = false;

    /**
     * 创建成员列表条目
     * @param memberName 成员名称
     * @param parent 父组件
     */
    public MemberListEntry(String memberName, MemberListWidget parent) {
        this.memberName = memberName;
        this.parent = parent;
        this.minecraft = Minecraft.getInstance();
        // Placeholder defaults; create overwrites both after deciding the real role.
        this.currentRole = MemberRole.MEMBER; // Default role
        this.originalRole = MemberRole.MEMBER; // Remember original role

        // The position 0,0 and width 60 are temporary; render sets the position and a width of 50
        // every frame.
        this.roleButton = new CustomButton(
            0,
            0,
            60,
            16,
            Component.translatable(currentRole.getTranslationKey()).withStyle(style -> style.withColor(currentRole.getColor())),  // Button text
            button -> this.onRoleToggle()  // Click handler
        );
        this.children.add(roleButton);

        // Remove button
        this.removeButton = new CustomButton(
            0,
            0,
            60,
            16,
            Component.translatable("ui.hundred_years_war.remove"),  // Button text
            button -> this.onRemoveClick()  // Click handler
        );
        this.children.add(removeButton);

        // Set button colors
        this.removeButton.setColor(0xFFAA0000, 0xFFCC0000, 0xFF550000); // Red tones
    }

    /**
     * 创建成员列表条目的静态工厂方法
     * @param memberName 成员名称
     * @param memberUUID 成员UUID
     * @param isAdmin 是否为管理员
     * @param isOwner 是否为队长
     * @param isSelf 是否为当前玩家
     * @param parent 父组件
     * @param removeCallback 移除回调
     * @return 创建的成员列表条目
     */
    public static MemberListEntry create(String memberName, java.util.UUID memberUUID, boolean isAdmin, boolean isOwner, boolean isSelf,
                                        MemberListWidget parent, Consumer<UUID> removeCallback) {
        // Passes a null role callback, so entries built this way get an inactive role button.
        return create(memberName, memberUUID, isAdmin, isOwner, isSelf, parent, removeCallback, null);
    }

    /**
     * 创建成员列表条目的静态工厂方法
     * @param memberName 成员名称
     * @param memberUUID 成员UUID
     * @param isAdmin 是否为管理员
     * @param isOwner 是否为队长
     * @param isSelf 是否为当前玩家
     * @param parent 父组件
     * @param removeCallback 移除回调
     * @param roleChangeCallback 角色变更回调
     * @return 创建的成员列表条目
     */
    public static MemberListEntry create(String memberName, java.util.UUID memberUUID, boolean isAdmin, boolean isOwner, boolean isSelf,
                                        MemberListWidget parent, Consumer<UUID> removeCallback,
                                        BiConsumer<UUID, MemberRole> roleChangeCallback) {
        // Assigns the fields after construction, which is why the button label must be refreshed
        // below.
        MemberListEntry entry = new MemberListEntry(memberName, parent);
        entry.memberUUID = memberUUID;
        entry.isSelf = isSelf;
        entry.removeCallback = removeCallback;
        entry.roleChangeCallback = roleChangeCallback;

        // Owner takes precedence: isOwner and isAdmin both true gives OWNER.
        if (isOwner) {
            entry.currentRole = MemberRole.OWNER;
        } else if (isAdmin) {
            entry.currentRole = MemberRole.ADMIN;
        } else {
            entry.currentRole = MemberRole.MEMBER;
        }

        // Snapshot taken after the role is chosen, so hasChanged starts false.
        entry.originalRole = entry.currentRole;

        // Needed because the constructor labelled the button with MEMBER before the real role was
        // known.
        entry.updateRoleButton();

        // Without a callback the role can never change, so the button is shown but not clickable.
        if (roleChangeCallback == null) {
            entry.roleButton.active = false;
        }

        // The current player's own row and the owner's row cannot be removed from this list.
        if (isSelf || isOwner) {
            entry.removeButton.active = false;
        }

        return entry;
    }

    /**
     * 删除按钮点击事件处理
     */
    protected void onRemoveClick() {
        // Does nothing for entries made by the constructor alone, which have no UUID or callback.
        if (removeCallback != null && memberUUID != null) {
            removeCallback.accept(memberUUID);
        }
    }

    /**
     * 角色按钮点击事件处理
     * 循环切换成员角色：队员 -> 管理员 -> 队长 -> 队员
     */
    protected void onRoleToggle() {
        if (roleChangeCallback != null) {
            // Cycles MEMBER to ADMIN to OWNER and back to MEMBER, one step per click.
            currentRole = currentRole.next();
            updateRoleButton();

            // Example: originalRole ADMIN; one click gives OWNER and true, two more clicks pass
            // MEMBER and return to ADMIN, giving false.
            hasChanged = !currentRole.equals(originalRole);

            // Fires on every click, so the callback sees each intermediate role, not only the
            // final one.
            roleChangeCallback.accept(memberUUID, currentRole);
        }
    }

    /**
     * 更新角色按钮文本和颜色
     */
    private void updateRoleButton() {
        // Rebuilds the label so its text and color both follow currentRole.
        roleButton.setMessage(Component.translatable(currentRole.getTranslationKey()).withStyle(style -> style.withColor(currentRole.getColor())));
    }

    public MemberRole getCurrentRole() {
        return currentRole;
    }

    /**
     * 获取原始角色
     * @return 原始角色
     */
    public MemberRole getOriginalRole() {
        return originalRole;
    }

    /**
     * 检查角色是否已更改
     * @return 角色是否已更改
     */
    public boolean hasChanged() {
        return hasChanged;
    }

    /**
     * 获取成员UUID
     * @return 成员UUID
     */
    public java.util.UUID getMemberUUID() {
        return memberUUID;
    }

    /**
     * 获取成员名称
     * @return 成员名称
     */
    public String getMemberName() {
        return memberName;
    }

    /**
     * 渲染成员列表条目
     * @param guiGraphics 图形上下文
     * @param index 索引
     * @param top 顶部Y坐标
     * @param left 左侧X坐标
     * @param width 宽度
     * @param height 高度
     * @param mouseX 鼠标X坐标
     * @param mouseY 鼠标Y坐标
     * @param isHovered 是否被悬停
     * @param partialTick 部分tick
     */
    @Override
    public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                      int mouseX, int mouseY, boolean isHovered, float partialTick) {
        // Draw background when hovered
        if (isHovered) {
            // Translucent white band inset 2 pixels horizontally and 1 pixel vertically from the
            // row bounds.
            guiGraphics.fill(left + 2, top + 1, left + width - 2, top + height - 1, 0x30FFFFFF);
        }

        int buttonY = top + 2; // Both role button and remove button at the same height
        int removeButtonWidth = 50;

        // Position role button and remove button on the right side
        int roleButtonWidth = 50;
        // Example with left 0 and width 200: the role button starts at 200 - 50 - 50 - 10 = 90 and
        // ends at 140, and the remove button starts at 200 - 50 - 5 = 145, leaving a 5 pixel gap.
        int roleButtonLeft = left + width - removeButtonWidth - roleButtonWidth - 10;
        int removeButtonLeft = left + width - removeButtonWidth - 5;

        // Member name placed on the left, avoiding buttons
        int textLeft = left + 6;
        // Continuing the example, the name gets 90 - 6 - 8 = 76 pixels; the max keeps the width at
        // least 1 on very narrow rows.
        int textWidth = Math.max(1, roleButtonLeft - textLeft - 8);
        int nameColor = currentRole.getColor();

        // Owner gets a star, admin a gear, and a plain member no suffix.
        String roleSuffix = currentRole == MemberRole.OWNER ? " ★" : currentRole == MemberRole.ADMIN ? " ⚙" : "";
        // The name is drawn at 0.85 scale and limited to textWidth, so long names do not run under
        // the role button.
        UIStyle.drawScrollingClippedString(guiGraphics, minecraft.font, Component.literal(memberName + roleSuffix), textLeft, top + 7, textWidth, nameColor, 0.85f);

        // Positions are set before the buttons render so their hit areas for later clicks match
        // where they were drawn.
        roleButton.setX(roleButtonLeft);
        roleButton.setY(buttonY);
        roleButton.setWidth(roleButtonWidth);

        removeButton.setX(removeButtonLeft);
        removeButton.setY(buttonY);
        removeButton.setWidth(removeButtonWidth);

        // Render buttons
        roleButton.render(guiGraphics, mouseX, mouseY, partialTick);
        removeButton.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * 处理鼠标点击事件
     * @param mouseX 鼠标X坐标
     * @param mouseY 鼠标Y坐标
     * @param button 鼠标按钮
     * @return 是否处理了点击事件
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handle mouse clicks on buttons
        for (GuiEventListener listener : new ArrayList<>(children)) {
            // Iterates over a copy of the list; the first button that consumes the click ends the
            // search.
            if (listener.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取子组件列表
     *
     * 返回该条目内所有可交互子组件（按钮等）。
     *
     * @return 子组件列表
     */
    @NotNull
    public List<? extends GuiEventListener> children() {
        return children;
    }

    /**
     * 获取可旁白组件列表
     *
     * 返回该条目内可供旁白朗读的子组件。
     *
     * @return 可旁白组件列表
     */
    @NotNull
    public List<? extends NarratableEntry> narratables() {
        // Keeps only the children that are also NarratableEntry, in children order.
        List<NarratableEntry> result = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof NarratableEntry nr) {
                result.add(nr);
            }
        }
        return result;
    }
}
