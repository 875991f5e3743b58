/*
 * Lists a team's members with their roles, lets the user search them by name, stage role changes
 * and ask for removals, and sends staged role changes to the server after checking them.
 * filteredMembers holds the rows currently shown. The constructor fills it from the name lists it
 * is given, then from the cached TeamMembersResponsePacket when one for this team exists;
 * filterMembers and updateMembersFromResponse rebuild it later. updateMemberListWidget turns those
 * rows into MemberListEntry objects and lays staged roles from roleChanges over the original ones.
 * applyChanges first runs validateChanges, which requires exactly one owner, and leaving with
 * unsaved changes asks for confirmation.
 */
package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.network.packets.TeamMembersResponsePacket;

@Environment(EnvType.CLIENT)
public class TeamMembersUI extends class_437 {

    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;

    private final class_437 parentScreen;

    private final UUID teamUUID;
    private final String teamName;
    private final String teamOwnerName;
    private final List<String> teamMembers;

    private final List<String> teamAdmins;

    private int leftPos;
    private int topPos;

    private class_342 searchBox;
    private MemberListWidget memberListWidget;
    private CustomButton backButton;
    private CustomButton applyButton;


    /**
     * Rows currently shown. Most paths clear and refill this list in place, but the search branch
     * without cached data replaces it with a fresh list.
     */
    private List<MemberInfo> filteredMembers = new ArrayList<>();


    /**
     * Staged role per member UUID, where the latest choice wins. It survives rebuilds of the rows,
     * so a row still shows its staged role after a search or refresh, and only applyChanges
     * empties it.
     */
    private Map<UUID, MemberListEntry.MemberRole> roleChanges = new HashMap<>();


    /**
     * Set by any role change, even one back to the original role, and reset only after a
     * successful apply; method_25419 reads it to decide whether to ask before leaving.
     */
    private boolean hasChanges = false;


    /**
     * Immutable data for one row. isAdmin and isOwner come either from the name lists or from a
     * packet member's role.
     */
    @Environment(EnvType.CLIENT)
    public static class MemberInfo {
        private final String name;
        private final UUID uuid;
        private final boolean isAdmin;
        private final boolean isOwner;

        public MemberInfo(String name, UUID uuid, boolean isAdmin, boolean isOwner) {
            this.name = name;
            this.uuid = uuid;
            this.isAdmin = isAdmin;
            this.isOwner = isOwner;
        }

        public String getName() { return name; }
        public UUID getUuid() { return uuid; }
        public boolean isAdmin() { return isAdmin; }
        public boolean isOwner() { return isOwner; }
    }

    public TeamMembersUI(class_437 parentScreen, UUID teamUUID, String teamName, String teamOwnerName, List<String> teamMembers, List<String> teamAdmins) {
        super(class_2561.method_43471("ui.hundred_years_war.team_members_ui"));
        this.parentScreen = parentScreen;
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        this.teamOwnerName = teamOwnerName;
        this.teamMembers = teamMembers;
        this.teamAdmins = teamAdmins;

        // The name-list fallback runs first, so the rows are filled even when no matching cached
        // packet exists.
        updateMembersList();


        // The request is sent before the cache is read. The check below uses whatever response is
        // stored at that moment, which may come from an earlier request for this team.
        ClientPacketHandler.requestTeamMembers(teamUUID);


        TeamMembersResponsePacket cachedData = ClientPacketHandler.getLatestTeamMembersData();
        // A cached packet for another team is ignored, so the name-list rows stay.
        if (cachedData != null && cachedData.getTeamUUID().equals(teamUUID)) {
            updateMembersFromResponse(cachedData);
        }
    }

    private void updateMembersList() {
        this.filteredMembers.clear();

        for (String memberName : this.teamMembers) {
            boolean isAdmin = teamAdmins.contains(memberName);
            boolean isOwner = memberName.equals(teamOwnerName);

            // Rows built from names get name-derived UUIDs, while packet rows carry the packet's
            // UUIDs; roleChanges and removal use whichever UUID the row holds.
            UUID memberUUID = UUID.nameUUIDFromBytes(memberName.getBytes());

            this.filteredMembers.add(new MemberInfo(memberName, memberUUID, isAdmin, isOwner));
        }
    }


    private void filterMembers(String filter) {
        System.out.println("执行过滤，过滤条件: " + filter);
        // A null or empty filter restores the full list, preferring the cached packet for this
        // team over the name lists.
        if (filter == null || filter.isEmpty()) {

            this.filteredMembers.clear();


            TeamMembersResponsePacket cachedData = ClientPacketHandler.getLatestTeamMembersData();
            if (cachedData != null && cachedData.getTeamUUID().equals(teamUUID)) {

                for (TeamMembersResponsePacket.Member member : cachedData.getMembers()) {
                    String memberName = member.getPlayerName();
                    UUID memberUUID = member.getPlayerUUID();
                    boolean isAdmin = member.getRole() == TeamMembersResponsePacket.Member.Role.ADMIN;
                    boolean isOwner = member.getRole() == TeamMembersResponsePacket.Member.Role.OWNER;

                    this.filteredMembers.add(new MemberInfo(memberName, memberUUID, isAdmin, isOwner));
                }
            } else {

                updateMembersList();
            }
        } else {

            // Case-insensitive substring match: the filter "AL" becomes "al", which keeps "Alice"
            // and "Sal" but not "Bob".
            String lowerFilter = filter.toLowerCase();
            this.filteredMembers.clear();


            TeamMembersResponsePacket cachedData = ClientPacketHandler.getLatestTeamMembersData();
            if (cachedData != null && cachedData.getTeamUUID().equals(teamUUID)) {

                for (TeamMembersResponsePacket.Member member : cachedData.getMembers()) {
                    if (member.getPlayerName().toLowerCase().contains(lowerFilter)) {
                        String memberName = member.getPlayerName();
                        UUID memberUUID = member.getPlayerUUID();
                        boolean isAdmin = member.getRole() == TeamMembersResponsePacket.Member.Role.ADMIN;
                        boolean isOwner = member.getRole() == TeamMembersResponsePacket.Member.Role.OWNER;

                        this.filteredMembers.add(new MemberInfo(memberName, memberUUID, isAdmin, isOwner));
                    }
                }
            } else {

                // Without a matching cache, the filtered rows are built with a stream and assigned
                // as a new list object.
                this.filteredMembers = this.teamMembers.stream()
                        .filter(name -> name.toLowerCase().contains(lowerFilter))
                        .map(name -> {
                            boolean isAdmin = this.teamAdmins.contains(name);
                            boolean isOwner = name.equals(this.teamOwnerName);

                            UUID memberUUID = UUID.nameUUIDFromBytes(name.getBytes());

                            return new MemberInfo(name, memberUUID, isAdmin, isOwner);
                        })
                        .collect(Collectors.toList());
            }
        }
        System.out.println("过滤后成员数量: " + filteredMembers.size());
        // Before method_25426 has run the widget is still null, so only the data changes here;
        // method_25426 later fills the widget from it.
        if (memberListWidget != null) {
            updateMemberListWidget();
            memberListWidget.method_25307(0.0);
        }
    }


    public void updateMembersFromResponse(TeamMembersResponsePacket packet) {
        // A null packet, or one for another team, leaves the current rows untouched.
        if (packet == null || !packet.getTeamUUID().equals(teamUUID)) {
            return;
        }


        // Replaces every row, so the rows no longer reflect any search text in the box.
        // roleChanges is kept and is reapplied when the widget is rebuilt.
        this.filteredMembers.clear();


        for (TeamMembersResponsePacket.Member member : packet.getMembers()) {
            String memberName = member.getPlayerName();
            UUID memberUUID = member.getPlayerUUID();
            boolean isAdmin = member.getRole() == TeamMembersResponsePacket.Member.Role.ADMIN;
            boolean isOwner = member.getRole() == TeamMembersResponsePacket.Member.Role.OWNER;

            this.filteredMembers.add(new MemberInfo(memberName, memberUUID, isAdmin, isOwner));
        }


        if (memberListWidget != null) {
            updateMemberListWidget();
            memberListWidget.method_25307(0.0);
        }
    }
    @Override
    protected void method_25426() {
        super.method_25426();

        // The panel origin is centred with the same rule as the 240 by 250 panel; for example, a
        // field_22789 of 640 gives leftPos 200.
        this.leftPos = (this.field_22789 - WINDOW_WIDTH) / 2;
        this.topPos = (this.field_22790 - WINDOW_HEIGHT) / 2;


        // The search box sits at leftPos + 20, topPos + 45 and is 200 wide by 20 high, so it ends
        // at topPos + 65, above the list.
        this.searchBox = new class_342(
                this.field_22793,
                this.leftPos + 20,
                this.topPos + 20 + 25,
                200,
                20,
                class_2561.method_43471("ui.hundred_years_war.search")
        );
        this.searchBox.method_1880(32);

        this.searchBox.method_1858(true);
        this.searchBox.method_1856(true);
        this.searchBox.method_1868(0xFFFFFF);
        this.searchBox.method_1852("");


        // The callback given to method_1863 passes its string straight to filterMembers, which
        // rebuilds the rows each time the callback fires.
        this.searchBox.method_1863(s -> {
            System.out.println("搜索框输入: " + s);
            filterMembers(s);
        });
        this.method_37063(this.searchBox);


        // The list spans topPos + 70 to topPos + 250 - 45 = topPos + 205, leaving room for the
        // bottom buttons at topPos + 220.
        int listTop = this.topPos + 20 + 50;
        int listBottom = this.topPos + WINDOW_HEIGHT - 20 - 20 - 5;
        this.memberListWidget = new MemberListWidget(
                this.field_22787,
                200,
                140,
                listTop,
                listBottom,
                24
        );
        this.memberListWidget.method_25333(this.leftPos + 20);
        this.method_37063(this.memberListWidget);


        this.backButton = new CustomButton(
                this.leftPos + WINDOW_WIDTH - 60 - 10,
                this.topPos + WINDOW_HEIGHT - 20 - 10,
                60,
                20,
                class_2561.method_43471("ui.hundred_years_war.back"),
                button -> this.method_25419()
        );
        this.method_37063(this.backButton);


        // Apply sits at the bottom-left at leftPos + 10, opposite Back at leftPos + 170.
        this.applyButton = new CustomButton(
                this.leftPos + 10,
                this.topPos + WINDOW_HEIGHT - 20 - 10,
                60,
                20,
                class_2561.method_43471("ui.hundred_years_war.apply"),
                button -> applyChanges()
        );
        this.applyButton.field_22763 = true;
        this.method_37063(this.applyButton);


        // Fills the new widget from whatever filteredMembers already holds, including rows loaded
        // in the constructor.
        updateMemberListWidget();
    }

    private void updateMemberListWidget() {
        // method_25339 is called before the empty check, so an empty filteredMembers leaves the
        // widget with no entries added.
        this.memberListWidget.method_25339();

        if (this.filteredMembers.isEmpty()) {

            return;
        }


        String currentPlayerName = class_310.method_1551().field_1724.method_5477().getString();
        // Permissions compare names, not UUIDs. Only the owner may change roles, and the owner or
        // admins may remove anyone except the owner and themselves. Example: admin Bob viewing
        // member Carl gets a remove callback but a null role callback.
        boolean isCurrentPlayerOwnerOrAdmin = teamOwnerName.equals(currentPlayerName) ||
                teamAdmins.contains(currentPlayerName);


        for (MemberInfo member : this.filteredMembers) {

            boolean isSelf = member.getName().equals(currentPlayerName);
            boolean canModify = teamOwnerName.equals(currentPlayerName);
            boolean canRemove = isCurrentPlayerOwnerOrAdmin && !member.isOwner() && !isSelf;


            MemberListEntry.MemberRole initialRole;
            if (member.isOwner()) {
                initialRole = MemberListEntry.MemberRole.OWNER;
            } else if (member.isAdmin()) {
                initialRole = MemberListEntry.MemberRole.ADMIN;
            } else {
                initialRole = MemberListEntry.MemberRole.MEMBER;
            }


            // A staged role overrides the original one, so a member staged as OWNER is shown as
            // owner before anything is applied.
            MemberListEntry.MemberRole displayRole = roleChanges.containsKey(member.getUuid())
                    ? roleChanges.get(member.getUuid())
                    : initialRole;


            // A callback is passed as null when the viewer lacks that permission for the row.
            MemberListEntry entry = MemberListEntry.create(
                    member.getName(),
                    member.getUuid(),
                    displayRole == MemberListEntry.MemberRole.ADMIN,
                    displayRole == MemberListEntry.MemberRole.OWNER,
                    isSelf,
                    this.memberListWidget,
                    canRemove ? this::removeMember : null,
                    canModify ? this::onRoleChanged : null
            );

            this.memberListWidget.method_25321(entry);
        }

    }


    private void onRoleChanged(UUID memberUUID, MemberListEntry.MemberRole newRole) {

        // Only records the choice; nothing is sent until applyChanges.
        roleChanges.put(memberUUID, newRole);
        hasChanges = true;

    }


    private void applyChanges() {

        // A failed check has already shown a MessageScreen, so this only stops; the staged changes
        // stay in roleChanges.
        if (!validateChanges()) {
            return;
        }


        Map<UUID, TeamMembersResponsePacket.Member.Role> serverRoleUpdates = new HashMap<>();

        for (Map.Entry<UUID, MemberListEntry.MemberRole> entry : roleChanges.entrySet()) {
            UUID memberUUID = entry.getKey();
            MemberListEntry.MemberRole clientRole = entry.getValue();


            // Each staged role is converted with toServerRole. Only staged members are sent, not
            // the full roster.
            TeamMembersResponsePacket.Member.Role serverRole = clientRole.toServerRole();
            serverRoleUpdates.put(memberUUID, serverRole);
        }


        ClientPacketHandler.sendTeamMemberRolesUpdate(teamUUID, serverRoleUpdates);

        // Cleared as soon as the send call returns, without waiting for any server answer; then a
        // fresh roster is requested and parentScreen is handed to method_1507.
        roleChanges.clear();
        hasChanges = false;


        ClientPacketHandler.requestTeamMembers(teamUUID);


        this.field_22787.method_1507(parentScreen);
    }
    /**
     * Rebuilds the final roster from the cached packet plus roleChanges and requires exactly one
     * owner. Example: the cache has owner A. Staging B as OWNER alone gives two owners and fails;
     * also staging A as ADMIN gives one and passes; staging A as MEMBER with no new owner gives
     * zero and fails.
     */
    private boolean validateChanges() {
        int ownerCount = 0;
        UUID ownerUUID = null;
        TeamMembersResponsePacket cachedData = ClientPacketHandler.getLatestTeamMembersData();
        // Without any cached packet the check cannot run, so it fails with the data_unavailable
        // message.
        if (cachedData == null) {
            this.field_22787.method_1507(new MessageScreen(
                    this,
                    class_2561.method_43471("ui.hundred_years_war.error"),
                    class_2561.method_43471("ui.hundred_years_war.error.data_unavailable")
            ));
            return false;
        }

        // 创建当前角色映射的副本，以便我们可以应用更改
        Map<UUID, MemberListEntry.MemberRole> currentRoles = new HashMap<>();

        // 首先填充当前角色
        for (TeamMembersResponsePacket.Member member : cachedData.getMembers()) {
            TeamMembersResponsePacket.Member.Role serverRole = member.getRole();
            MemberListEntry.MemberRole role = MemberListEntry.MemberRole.fromServerRole(serverRole);
            currentRoles.put(member.getPlayerUUID(), role);

            if (role == MemberListEntry.MemberRole.OWNER) {
                ownerUUID = member.getPlayerUUID();
            }
        }

        // 应用待处理的更改以查看最终状态
        for (Map.Entry<UUID, MemberListEntry.MemberRole> change : roleChanges.entrySet()) {
            // Overlay by UUID: a staged UUID that is absent from the packet adds a new entry
            // instead of replacing one.
            currentRoles.put(change.getKey(), change.getValue());
        }

        // 确保恰好有一个所有者
        for (MemberListEntry.MemberRole role : currentRoles.values()) {
            if (role == MemberListEntry.MemberRole.OWNER) {
                ownerCount++;
            }
        }

        // Error screens get this screen as their parent, so their OK button returns here with
        // staged changes intact.
        if (ownerCount == 0) {
            this.field_22787.method_1507(new MessageScreen(
                    this,
                    class_2561.method_43471("ui.hundred_years_war.error"),
                    class_2561.method_43471("ui.hundred_years_war.error.require_owner")
            ));
            return false;
        }

        else if (ownerCount > 1) {
            this.field_22787.method_1507(new MessageScreen(
                    this,
                    class_2561.method_43471("ui.hundred_years_war.error"),
                    class_2561.method_43471("ui.hundred_years_war.error.too_many_owners")
            ));
            return false;
        }

        return true;
    }

    /**
     * Uses the same error screen as validateChanges, but the message is built from a string
     * argument instead of a fixed key.
     */
    private void showErrorMessage(String message) {
        this.field_22787.method_1507(new MessageScreen(
                this,
                class_2561.method_43471("ui.hundred_years_war.error"),
                class_2561.method_43470(message)
        ));
    }


    private void removeMember(UUID memberUUID) {

        // Fallback label used when the UUID is not among the rows currently shown, for example
        // after a search has filtered that member out.
        String memberName = "此成员";
        for (MemberInfo info : this.filteredMembers) {
            if (info.getUuid().equals(memberUUID)) {
                memberName = info.getName();
                break;
            }
        }


        // memberName is reassigned in the loop, so the lambda needs this effectively final copy.
        String finalMemberName = memberName;
        this.field_22787.method_1507(new CustomConfirmScreen(
                this,
                class_2561.method_43471("ui.hundred_years_war.confirm"),
                class_2561.method_43469("ui.hundred_years_war.remove_member_confirm", finalMemberName),
                confirmed -> {
                    if (confirmed) {

                        // Removal goes out as a "remove" manage request followed by a roster
                        // request; the local rows are not changed here.
                        ClientPacketHandler.requestTeamManage(teamUUID, "remove", memberUUID);


                        ClientPacketHandler.requestTeamMembers(teamUUID);
                    }

                    // Runs for both answers and returns to this same screen object, so its staged
                    // changes survive the dialog.
                    class_310.method_1551().method_1507(this);
                }
        ));
    }


    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The panel and its one-pixel border are drawn before super, so whatever super draws lands
        // over them.
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xC0000000);
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + 1, 0xFFFFFFFF);
        guiGraphics.method_25294(this.leftPos, this.topPos + WINDOW_HEIGHT - 1, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF);
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + 1, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF);
        guiGraphics.method_25294(this.leftPos + WINDOW_WIDTH - 1, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF);


        int titleY = this.topPos + 10;
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.leftPos + WINDOW_WIDTH / 2, titleY, 0xFFFFFF);


        // Drawn at the panel centre whenever no rows are shown, whether the team is empty or a
        // search matched nothing.
        if (this.filteredMembers.isEmpty()) {

            guiGraphics.method_27534(this.field_22793,
                    class_2561.method_43471("ui.hundred_years_war.no_members"),
                    this.leftPos + WINDOW_WIDTH / 2,
                    this.topPos + WINDOW_HEIGHT / 2,
                    0xFFFFFF);
        }


        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        // Typed characters go to the search box first and reach super only if the box does not
        // consume them.
        if (this.searchBox.method_25400(codePoint, modifiers)) {
            return true;
        }
        return super.method_25400(codePoint, modifiers);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key code 256 goes through method_25419, so the unsaved-changes prompt applies to this
        // key as well.
        if (keyCode == 256) {

            this.method_25419();
            return true;
        }


        // The search box receives key presses only while method_25370 returns true for it.
        if (this.searchBox.method_25370() && this.searchBox.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {

        // With unsaved changes, a confirmation screen is shown. Confirming leaves for parentScreen
        // without clearing roleChanges on this object, and cancelling returns to this screen.
        if (hasChanges) {
            this.field_22787.method_1507(new CustomConfirmScreen(
                    this,
                    class_2561.method_43471("ui.hundred_years_war.confirm"),
                    class_2561.method_43471("ui.hundred_years_war.unsaved_changes_confirm"),
                    confirmed -> {
                        if (confirmed) {
                            // 如果用户确认返回而不保存，放弃更改
                            class_310.method_1551().method_1507(parentScreen);
                        } else {
                            // 如果用户取消，不要关闭
                            class_310.method_1551().method_1507(this);
                        }
                    }
            ));
            return;
        }
        class_310.method_1551().method_1507(parentScreen);
    }

    @Environment(EnvType.CLIENT)
    class MessageScreen extends class_437 {
        private final class_437 parent;
        private final class_2561 message;
        private CustomButton okButton;

        public MessageScreen(class_437 parent, class_2561 title, class_2561 message) {
            super(title);
            this.parent = parent;
            this.message = message;
        }

        @Override
        protected void method_25426() {
            super.method_25426();

            this.okButton = new CustomButton(
                    (this.field_22789 - 100) / 2,
                    this.field_22790 / 2 + 40,
                    100,
                    20,
                    class_2561.method_43471("ui.hundred_years_war.ok"),
                    button -> class_310.method_1551().method_1507(parent)
            );
            this.method_37063(this.okButton);
        }

        @Override
        public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Called before the text, so both strings are drawn after it.
            this.method_25420(guiGraphics);

            guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, this.field_22790 / 2 - 30, 0xFFFFFF);
            guiGraphics.method_27534(this.field_22793, this.message, this.field_22789 / 2, this.field_22790 / 2, 0xFFFFFF);

            super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        }
    }
}
