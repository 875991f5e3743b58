/*
 * Stores one team's name, a map from player UUID to role and a set of pending join applications,
 * and converts them to and from NBT compound tags. Membership and applications are kept apart:
 * addApplication refuses current members, and addMember, which approveApplication also uses, drops
 * any pending application for that player. Both collections are exposed only as read-only views,
 * and the per-role queries build new lists by scanning the member map. loadFromNbt replaces the
 * current members and applications with what the tag holds.
 */
package minelio.hundred_years_war.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;

/**
 * 队伍关系数据
 */
public class TeamRelationData extends RelationData {
    private String teamName;
    
    /**
     * 成员类型枚举
     */
    public enum MemberType {
        /**
         * Roles are saved by name() and read back with valueOf, so renaming a constant makes saved
         * teams with that role fail to load.
         */
        OWNER,    // 拥有者
        ADMIN,    // 管理员
        MEMBER    // 成员
    }
    
    // 成员映射：UUID -> 成员类型
    private final Map<UUID, MemberType> members = new HashMap<>();
    
    // 申请列表：玩家UUID集合
    private final Set<UUID> pendingApplications = new HashSet<>();
    
    /**
     * The UUID goes to RelationData; members and applications start empty.
     */
    public TeamRelationData(UUID uuid, String teamName) {
        super(uuid);
        this.teamName = teamName;
    }
    
    public String getTeamName() {
        return teamName;
    }
    
    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }
    
    /**
     * 添加成员
     */
    public void addMember(UUID playerUuid, MemberType memberType) {
        // put overwrites an existing role, so calling this for a current member changes their
        // role.
        members.put(playerUuid, memberType);
        // Clearing the application keeps a player from being both a member and an applicant.
        pendingApplications.remove(playerUuid);
    }
    
    /**
     * 移除成员
     */
    public boolean removeMember(UUID playerUuid) {
        // True only if the player was a member; pending applications are left untouched.
        return members.remove(playerUuid) != null;
    }
    
    /**
     * 更新成员类型
     */
    public boolean updateMemberType(UUID playerUuid, MemberType memberType) {
        // Unlike addMember, this never adds a new player; it returns false for non-members.
        if (members.containsKey(playerUuid)) {
            members.put(playerUuid, memberType);
            return true;
        }
        return false;
    }
    
    /**
     * 获取成员类型
     */
    public MemberType getMemberType(UUID playerUuid) {
        // Null when the player is not a member.
        return members.get(playerUuid);
    }
    
    /**
     * 检查成员是否存在
     */
    public boolean isMember(UUID playerUuid) {
        return members.containsKey(playerUuid);
    }
    
    /**
     * 获取所有成员
     */
    public Map<UUID, MemberType> getAllMembers() {
        // A live view: it shows later changes and throws on any attempt to modify it.
        return Collections.unmodifiableMap(members);
    }
    
    /**
     * 获取特定类型的成员
     */
    public List<UUID> getMembersByType(MemberType type) {
        // Order follows HashMap iteration, which is unspecified; the list is empty when no member
        // has the role.
        List<UUID> result = new ArrayList<>();
        for (Map.Entry<UUID, MemberType> entry : members.entrySet()) {
            if (entry.getValue() == type) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
    
    /**
     * 获取拥有者
     */
    public List<UUID> getOwners() {
        // Nothing here limits the number of owners, so this list can hold several, or none.
        return getMembersByType(MemberType.OWNER);
    }
    
    /**
     * 获取管理员
     */
    public List<UUID> getAdmins() {
        return getMembersByType(MemberType.ADMIN);
    }
    
    /**
     * 添加申请
     */
    public boolean addApplication(UUID playerUuid) {
        // 已经是成员不能申请
        if (isMember(playerUuid)) {
            return false;
        }
        // Set.add returns false for a player who has already applied.
        return pendingApplications.add(playerUuid);
    }
    
    /**
     * 移除申请
     */
    public boolean removeApplication(UUID playerUuid) {
        return pendingApplications.remove(playerUuid);
    }
    
    /**
     * 同意申请
     */
    public boolean approveApplication(UUID playerUuid, MemberType memberType) {
        // Only players with a pending application can be approved; addMember then removes that
        // application.
        if (pendingApplications.contains(playerUuid)) {
            addMember(playerUuid, memberType);
            return true;
        }
        return false;
    }
    
    /**
     * 拒绝申请
     */
    public boolean rejectApplication(UUID playerUuid) {
        return pendingApplications.remove(playerUuid);
    }
    
    /**
     * 检查是否有申请
     */
    public boolean hasApplication(UUID playerUuid) {
        return pendingApplications.contains(playerUuid);
    }
    
    /**
     * 获取所有申请
     */
    public Set<UUID> getPendingApplications() {
        return Collections.unmodifiableSet(pendingApplications);
    }
    
    @Override
    public class_2487 saveToNbt() {
        class_2487 tag = new class_2487();
        // loadFromNbt does not read this UUID back; a loaded instance keeps the one given to its
        // constructor.
        tag.method_10582("UUID", uuid.toString());
        tag.method_10582("TeamName", teamName);
        
        // 保存成员
        class_2499 membersTag = new class_2499();
        for (Map.Entry<UUID, MemberType> entry : members.entrySet()) {
            class_2487 memberTag = new class_2487();
            memberTag.method_10582("UUID", entry.getKey().toString());
            memberTag.method_10582("Type", entry.getValue().name());
            membersTag.add(memberTag);
        }
        tag.method_10566("Members", membersTag);
        
        // 保存申请
        class_2499 applicationsTag = new class_2499();
        for (UUID applicantUuid : pendingApplications) {
            // Applications are stored as a plain list of UUID strings, with no role attached.
            applicationsTag.add(class_2519.method_23256(applicantUuid.toString()));
        }
        tag.method_10566("Applications", applicationsTag);
        
        return tag;
    }
    
    @Override
    public void loadFromNbt(class_2487 tag) {
        teamName = tag.method_10558("TeamName");
        
        // Clearing first makes loading replace the current state rather than merge with it.
        members.clear();
        pendingApplications.clear();
        
        // 加载成员
        if (tag.method_10545("Members")) {
            class_2499 membersTag = tag.method_10554("Members", 10); // 10表示CompoundTag类型
            for (int i = 0; i < membersTag.size(); i++) {
                class_2487 memberTag = membersTag.method_10602(i);
                // UUID.fromString and MemberType.valueOf throw IllegalArgumentException on a
                // malformed UUID or an unknown role name, which stops loading with the collections
                // only partly filled.
                UUID memberUuid = UUID.fromString(memberTag.method_10558("UUID"));
                MemberType memberType = MemberType.valueOf(memberTag.method_10558("Type"));
                members.put(memberUuid, memberType);
            }
        }
        
        // 加载申请
        if (tag.method_10545("Applications")) {
            class_2499 applicationsTag = tag.method_10554("Applications", 8); // 8表示StringTag类型
            for (int i = 0; i < applicationsTag.size(); i++) {
                UUID applicantUuid = UUID.fromString(applicationsTag.method_10608(i));
                pendingApplications.add(applicantUuid);
            }
        }
    }
}
