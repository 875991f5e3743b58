/*
 * Holds a team's name, its members with their roles, and the UUIDs of players waiting to join, and
 * writes these to and reads them from NBT. Through the mutators here, a UUID is never both a
 * member and a pending applicant: adding or approving a member drops their application, and
 * applying is refused for existing members. Roles are stored by enum constant name, so loading
 * needs the same constant names that were used when saving.
 */
package minelio.hundred_years_war.main.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class TeamRelationData extends RelationData {
    private String teamName;

    public enum MemberType {OWNER, ADMIN, MEMBER}

    /**
     * This is a HashMap, so the iteration order of members, and of any list built from it, is not
     * stable.
     */
    private final Map<UUID, MemberType> members = new HashMap<>();  // playerUUID -> memberType
    private final Set<UUID> pendingApplications = new HashSet<>();  // pending applications

    public TeamRelationData(UUID uuid, String teamName) {
        super(uuid);
        this.teamName = teamName;
    }

    public String getTeamName() {
        return this.teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    // ==================== Member management ====================

    // Add a member
    public void addMember(UUID playerUuid, MemberType memberType) {
        // Overwrites the role of an existing member and needs no prior application.
        members.put(playerUuid, memberType);
        pendingApplications.remove(playerUuid);  // Drop any pending application from the new member
    }

    // Remove a member
    public boolean removeMember(UUID playerUuid) {
        return members.remove(playerUuid) != null;
    }

    // Update member role
    public boolean updateMemberType(UUID playerUuid, MemberType memberType) {
        // Only existing members change role; an unknown UUID returns false and is not added.
        if (members.containsKey(playerUuid)) {
            members.put(playerUuid, memberType);
            return true;
        }
        return false;
    }

    // Get member role
    public MemberType getMemberType(UUID playerUuid) {
        // Returns null for a player who is not a member.
        return members.get(playerUuid);
    }

    // Check whether a player is a member
    public boolean isMember(UUID playerUuid) {
        return members.containsKey(playerUuid);
    }

    // Get all members
    public Map<UUID, MemberType> getAllMembers() {
        // A read-only view, so it reflects later changes to the team and throws on any attempt to
        // modify it.
        return Collections.unmodifiableMap(members);
    }

    // Get all members of a specific type
    public List<UUID> getMembersByType(MemberType type) {
        // Builds a new list on each call, in HashMap iteration order.
        List<UUID> result = new ArrayList<>();
        for (Map.Entry<UUID, MemberType> entry : members.entrySet()) {
            if (entry.getValue() == type) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    // Get all owners
    public List<UUID> getOwners() {
        return getMembersByType(MemberType.OWNER);
    }

    // Get all admins
    public List<UUID> getAdmins() {
        return getMembersByType(MemberType.ADMIN);
    }

    // ==================== Application management ====================

    // Add an application
    public boolean addApplication(UUID playerUuid) {
        if (isMember(playerUuid)) {
            return false;  // Already a member
        }
        // Set.add returns false for a duplicate, so a repeated application is reported as not
        // added.
        return pendingApplications.add(playerUuid);
    }

    // Remove an application
    public boolean removeApplication(UUID playerUuid) {
        return pendingApplications.remove(playerUuid);
    }

    // Approve an application (become a member)
    public boolean approveApplication(UUID playerUuid, MemberType memberType) {
        // Only a pending applicant can be approved; anyone else yields false and nothing changes.
        if (pendingApplications.contains(playerUuid)) {
            pendingApplications.remove(playerUuid);
            members.put(playerUuid, memberType);
            return true;
        }
        return false;
    }

    // Reject an application
    public boolean rejectApplication(UUID playerUuid) {
        // Same effect as removeApplication.
        return pendingApplications.remove(playerUuid);
    }

    // Check whether there is a pending application from a player
    public boolean hasApplication(UUID playerUuid) {
        return pendingApplications.contains(playerUuid);
    }

    // Get all pending applications
    public Set<UUID> getPendingApplications() {
        return Collections.unmodifiableSet(pendingApplications);
    }

    // ==================== NBT serialization ====================

    @Override
    public CompoundTag saveToNbt() {
        CompoundTag tag = new CompoundTag();
        // uuid is inherited from RelationData.
        tag.putString("UUID", this.uuid.toString());
        tag.putString("TeamName", this.teamName);

        // Save members
        ListTag membersTag = new ListTag();
        for (Map.Entry<UUID, MemberType> entry : members.entrySet()) {
            CompoundTag memberTag = new CompoundTag();
            memberTag.putString("UUID", entry.getKey().toString());
            // Stores name() of the role, for example "ADMIN", which valueOf reverses on load.
            memberTag.putString("Type", entry.getValue().name());
            membersTag.add(memberTag);
        }
        tag.put("Members", membersTag);

        // Save pending applications
        ListTag applicationsTag = new ListTag();
        for (UUID applicantUuid : pendingApplications) {
            // Applicants are stored as plain string tags, unlike members, which are compound tags.
            applicationsTag.add(net.minecraft.nbt.StringTag.valueOf(applicantUuid.toString()));
        }
        tag.put("Applications", applicationsTag);

        return tag;
    }

    @Override
    public void loadFromNbt(CompoundTag tag) {
        this.teamName = tag.getString("TeamName");

        // Clearing first makes loading replace the current contents rather than merge with them.
        members.clear();
        pendingApplications.clear();

        // Load members
        if (tag.contains("Members")) {
            // 10 is the NBT compound tag type, matching how saveToNbt writes each member.
            ListTag membersTag = tag.getList("Members", 10);
            for (int i = 0; i < membersTag.size(); i++) {
                CompoundTag memberTag = membersTag.getCompound(i);
                // A malformed UUID or an unknown Type name throws IllegalArgumentException from
                // UUID.fromString or valueOf. That stops the load partway, keeping the members
                // already read.
                UUID memberUuid = UUID.fromString(memberTag.getString("UUID"));
                MemberType memberType = MemberType.valueOf(memberTag.getString("Type"));
                members.put(memberUuid, memberType);
            }
        }

        // Load pending applications
        if (tag.contains("Applications")) {
            // 8 is the NBT string tag type, matching the applicant entries.
            ListTag applicationsTag = tag.getList("Applications", 8);
            for (int i = 0; i < applicationsTag.size(); i++) {
                UUID applicantUuid = UUID.fromString(applicationsTag.getString(i));
                pendingApplications.add(applicantUuid);
            }
        }
    }
}
