/*
 * Keeps a process-wide, static registry of directional relations between players and teams, each
 * identified by UUID, along with per-victim hit counters and a 30-second immunity window that
 * opens when a hostile relation is turned neutral. Relations are stored sparsely: only non-neutral
 * values are kept, so a missing entry reads as NEUTRAL and a UUID compared with itself reads as
 * CONTROL. The team operations change membership first and then route every relation change
 * through setRelation, which also pushes a sync packet to any online player involved.
 * saveRelations and loadRelations round-trip all of this state through one compressed NBT file.
 * loadRelations wipes everything before reading, and a failed read makes later saves refuse to
 * overwrite the file.
 */
package minelio.hundred_years_war.main.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Every member is static, so all callers in the process share one set of maps, and these maps are
 * never persisted until saveRelations is called.
 */
public class RelationSystem {
    private static final Logger LOGGER = HywLogger.LOGGER;

    /**
     * initializeTestData draws from values()[0..2], so only the first three constants can appear
     * in test data; reordering them changes which kinds it produces.
     */
    public static enum RelationType {
        HOSTILE,        // 敌对
        NEUTRAL,        // 中立（默认）
        FRIENDLY,       // 友好
        CONTROL         // 对自己
    }

    /**
     * The outer key is the source and the inner key is the target, so A→B may differ from B→A. The
     * only exception is HOSTILE, which setRelation writes in both directions. NEUTRAL is
     * represented by the absence of an entry.
     */
    private static Map<UUID, Map<UUID, RelationType>> Relations = new HashMap<>();
    /**
     * Holds every known player and team. Teams are also kept in TeamDataMap, and the create,
     * disband and load paths write both maps together.
     */
    private static Map<UUID, RelationData> RelationDataMap = new HashMap<>();
    /**
     * Guards initializeTestData and is written to the save file. When loadRelations returns
     * normally it leaves this set to true.
     */
    private static boolean testDataInitialized = false;
    /**
     * Holds the flag as read back from the save file; loadRelations uses it to decide whether to
     * force testDataInitialized on.
     */
    private static boolean savedTestDataFlag = false;
    // Set when the save file could not be read, so that file is not overwritten
    private static boolean loadFailed = false;
    private static final Map<UUID, TeamRelationData> TeamDataMap = new HashMap<>();
    
    /**
     * Keyed victim → attacker → record of hits from that attacker within the current window.
     */
    private static final Map<UUID, Map<UUID, DamageRecord>> damageRecords = new HashMap<>();
    
    /**
     * Keyed by the side whose view changed (uuid1 in setRelation), then by the other side, with
     * the switch time in epoch milliseconds. recordDamage looks it up as victim → attacker, so it
     * shields uuid1 from hits by uuid2.
     */
    private static final Map<UUID, Map<UUID, Long>> hostileToNeutralSwitchTime = new HashMap<>();
    
    /**
     * 30 * 1000 = 30000 ms. The comparisons differ at the boundary: recordDamage uses <, so a hit
     * at exactly 30000 ms is recorded, while the cleanup and save paths keep a record at exactly
     * 30000 ms.
     */
    private static final long RELATION_IMMUNITY_TIME = 30 * 1000; // 30秒免伤期

    /**
     * Counts hits from one attacker on one victim. The record is treated as expired once more than
     * EXPIRE_TIME (30000 ms) has passed since its last hit.
     */
    public static class DamageRecord {
        private int damageCount;
        private long lastDamageTime;
        private static final long EXPIRE_TIME = 30 * 1000;
        
        /**
         * Starts the count at 1 because the record is created by the hit it represents.
         */
        public DamageRecord() {
            this.damageCount = 1;
            this.lastDamageTime = System.currentTimeMillis();
        }
        
        /**
         * The loading branch zeroes both fields; fromNbt then overwrites them with the saved
         * values.
         */
        private DamageRecord(boolean forLoading) {
            if (forLoading) {
                this.damageCount = 0;
                this.lastDamageTime = 0;
            } else {
                this.damageCount = 1;
                this.lastDamageTime = System.currentTimeMillis();
            }
        }
        public void recordDamage() {
            this.damageCount++;
            this.lastDamageTime = System.currentTimeMillis();
        }
        
        /**
         * Uses a strict >, so a record whose last hit was exactly 30000 ms ago is still live.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() - lastDamageTime > EXPIRE_TIME;
        }
        
        public int getDamageCount() {
            return damageCount;
        }
        
        public void setDamageCount(int count) {
            this.damageCount = count;
        }
        
        public long getLastDamageTime() {
            return lastDamageTime;
        }
        
        public void setLastDamageTime(long time) {
            this.lastDamageTime = time;
        }

        /**
         * The saved lastDamageTime is kept unchanged, so expiry keeps running on wall-clock time
         * across a save and reload.
         */
        public static DamageRecord fromNbt(int damageCount, long lastDamageTime) {
            DamageRecord record = new DamageRecord(true); // 使用特殊构造函数
            record.setDamageCount(damageCount);
            record.setLastDamageTime(lastDamageTime);
            return record;
        }
    }

    /**
     * Returns 0 when the victim is still inside an immunity window against this attacker, and
     * otherwise returns the hit count for the current window, which is at least 1. For example,
     * hits at t=0 s and t=10 s return 1 and then 2. A hit at t=45 s comes 35 s after the last one,
     * so the record has expired, is replaced, and returns 1.
     */
    public static int recordDamage(UUID attackerUuid, UUID victimUuid) {
        // 检查是否在免伤期内
        Map<UUID, Long> switchTimeMap = hostileToNeutralSwitchTime.get(victimUuid);
        if (switchTimeMap != null) {
            Long switchTime = switchTimeMap.get(attackerUuid);
            if (switchTime != null) {
                long currentTime = System.currentTimeMillis();
                // Example: the victim switched from hostile to neutral toward the attacker at t=0.
                // A hit at t=20 s returns 0 and nothing is counted. A hit at t=31 s drops the
                // timer and is counted normally.
                if (currentTime - switchTime < RELATION_IMMUNITY_TIME) {
                    // 在免伤期内，不记录伤害，返回0表示免伤
                    LOGGER.info("Relation immunity active: {} -> {}, skipping damage record", victimUuid, attackerUuid);
                    return 0;
                } else {
                    // 免伤期已过，移除记录
                    switchTimeMap.remove(attackerUuid);
                }
            }
        }
        
        // An expired record is replaced, so the count starts again at 1.
        damageRecords.computeIfAbsent(victimUuid, k -> new HashMap<>());
        Map<UUID, DamageRecord> victimRecords = damageRecords.get(victimUuid);
        
        DamageRecord record;
        if (victimRecords.containsKey(attackerUuid) && !victimRecords.get(attackerUuid).isExpired()) {
            record = victimRecords.get(attackerUuid);
            record.recordDamage();
        } else {
            record = new DamageRecord();
            victimRecords.put(attackerUuid, record);
        }
        
        // The caller receives the updated count from this same record, not a copy.
        return record.getDamageCount();
    }

    /**
     * Works in two passes: it removes expired entries through each inner iterator, then removes
     * the victims whose maps became empty in a second loop. Removing from damageRecords while
     * iterating over its entrySet would throw ConcurrentModificationException.
     */
    public static void cleanupExpiredDamageRecords() {
        long currentTime = System.currentTimeMillis();
        List<UUID> emptyRecords = new ArrayList<>();
        
        for (Map.Entry<UUID, Map<UUID, DamageRecord>> entry : damageRecords.entrySet()) {
            UUID victimUuid = entry.getKey();
            Map<UUID, DamageRecord> victimRecords = entry.getValue();
            
            // iterator.remove() is the only safe way to delete from the map being walked in this
            // loop.
            Iterator<Map.Entry<UUID, DamageRecord>> iterator = victimRecords.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, DamageRecord> recordEntry = iterator.next();
                if (recordEntry.getValue().isExpired()) {
                    iterator.remove();
                }
            }
            
            if (victimRecords.isEmpty()) {
                emptyRecords.add(victimUuid);
            }
        }
        
        for (UUID victimUuid : emptyRecords) {
            damageRecords.remove(victimUuid);
        }
        
        // 清理过期的敌对转中立切换记录
        cleanupExpiredImmunityRecords();
    }

    /**
     * 清理过期的敌对转中立切换记录
     */
    public static void cleanupExpiredImmunityRecords() {
        long currentTime = System.currentTimeMillis();
        List<UUID> emptyMaps = new ArrayList<>();
        
        for (Map.Entry<UUID, Map<UUID, Long>> entry : hostileToNeutralSwitchTime.entrySet()) {
            UUID uuid1 = entry.getKey();
            Map<UUID, Long> switchTimeMap = entry.getValue();
            
            Iterator<Map.Entry<UUID, Long>> iterator = switchTimeMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Long> timeEntry = iterator.next();
                UUID uuid2 = timeEntry.getKey();
                long switchTime = timeEntry.getValue();
                
                if (currentTime - switchTime > RELATION_IMMUNITY_TIME) {
                    iterator.remove();
                    LOGGER.info("Relation immunity expired: {} -> {}", uuid1, uuid2);
                }
            }
            
            if (switchTimeMap.isEmpty()) {
                emptyMaps.add(uuid1);
            }
        }
        
        for (UUID uuid : emptyMaps) {
            hostileToNeutralSwitchTime.remove(uuid);
        }
    }

    /**
     * Returns null when no record exists. It does not check expiry, so the record it returns may
     * already be expired.
     */
    public static DamageRecord getDamageRecord(UUID attackerUuid, UUID victimUuid) {
        Map<UUID, DamageRecord> victimRecords = damageRecords.get(victimUuid);
        if (victimRecords != null) {
            return victimRecords.get(attackerUuid);
        }
        return null;
    }
    
    /**
     * Can leave an empty inner map for the victim; cleanupExpiredDamageRecords removes it on its
     * next run.
     */
    public static void removeDamageRecord(UUID attackerUuid, UUID victimUuid) {
        Map<UUID, DamageRecord> victimRecords = damageRecords.get(victimUuid);
        if (victimRecords != null) {
            victimRecords.remove(attackerUuid);
        }
    }

    /**
     * The team UUID is random, so two teams with the same name are separate teams. The team is
     * registered in both maps before setRelation runs, so ensureRelationDataExists finds it and
     * does not create an "Unknown" placeholder. The owner → team relation becomes FRIENDLY in that
     * one direction only.
     */
    public static TeamRelationData createTeam(String teamName, UUID ownerUuid) {
        UUID teamUuid = UUID.randomUUID();
        TeamRelationData teamData = new TeamRelationData(teamUuid, teamName);
        teamData.addMember(ownerUuid, TeamRelationData.MemberType.OWNER);
        RelationDataMap.put(teamUuid, teamData);
        TeamDataMap.put(teamUuid, teamData);
        setRelation(ownerUuid, teamUuid, RelationType.FRIENDLY);
        return teamData;
    }

    /**
     * Returns false only when the UUID is not a registered team. The new player and each existing
     * member become FRIENDLY in both directions, and the player → team relation becomes FRIENDLY.
     * The player then inherits the team's own outgoing relations.
     */
    public static boolean joinTeam(UUID playerUuid, UUID teamUuid, TeamRelationData.MemberType memberType) {
        TeamRelationData teamData = getTeamRelationData(teamUuid);
        if (teamData == null) {
            return false;
        }
        teamData.addMember(playerUuid, memberType);
        setRelation(playerUuid, teamUuid, RelationType.FRIENDLY);
        for (UUID memberUuid : teamData.getAllMembers().keySet()) {
            if (!memberUuid.equals(playerUuid)) {
                setRelation(playerUuid, memberUuid, RelationType.FRIENDLY);
                setRelation(memberUuid, playerUuid, RelationType.FRIENDLY);
            }
        }
        
        // 将团队的所有关系同步给新成员
        Map<UUID, RelationType> teamRelations = Relations.getOrDefault(teamUuid, new HashMap<>());
        for (Map.Entry<UUID, RelationType> relation : teamRelations.entrySet()) {
            UUID targetUuid = relation.getKey();
            RelationType relationType = relation.getValue();
            
            // 跳过团队自己和团队成员
            if (!targetUuid.equals(teamUuid) && !teamData.isMember(targetUuid)) {
                setRelation(playerUuid, targetUuid, relationType);
                
                // 如果目标也是团队，还需要同步团队成员的关系
                TeamRelationData targetTeamData = getTeamRelationData(targetUuid);
                // When the target is itself a team, the same relation is applied to each of its
                // members, but only in the player → member direction (apart from HOSTILE
                // mirroring).
                if (targetTeamData != null) {
                    for (UUID targetTeamMemberUuid : targetTeamData.getAllMembers().keySet()) {
                        setRelation(playerUuid, targetTeamMemberUuid, relationType);
                    }
                }
            }
        }
        
        return true;
    }

    /**
     * Returns false for an unknown team or for a non-member. When the owner leaves a one-person
     * team, the team is disbanded.
     */
    public static boolean leaveTeam(UUID playerUuid, UUID teamUuid) {
        TeamRelationData teamData = getTeamRelationData(teamUuid);
        if (teamData == null) {
            return false;
        }
        if (!teamData.isMember(playerUuid)) {
            return false;
        }
        TeamRelationData.MemberType memberType = teamData.getMemberType(playerUuid);
        if (memberType == TeamRelationData.MemberType.OWNER) {
            int memberCount = teamData.getAllMembers().size();
            if (memberCount == 1) {
                return disbandTeam(teamUuid, playerUuid);
            } else {
                // A random admin is preferred as the new owner; if there are none, a random plain
                // member is chosen. If neither list yields a candidate, control falls through to
                // the plain removal below and no one is promoted.
                List<UUID> admins = teamData.getMembersByType(TeamRelationData.MemberType.ADMIN);
                // Removes the leaver in case it appears in the list, so it can never promote
                // itself.
                admins.remove(playerUuid);
                UUID newOwnerUuid = null;
                if (!admins.isEmpty()) {
                    newOwnerUuid = admins.get(new java.util.Random().nextInt(admins.size()));
                } else {
                    List<UUID> members = teamData.getMembersByType(TeamRelationData.MemberType.MEMBER);
                    if (!members.isEmpty()) {
                        newOwnerUuid = members.get(new java.util.Random().nextInt(members.size()));
                    }
                }
                if (newOwnerUuid != null) {
                    teamData.updateMemberType(newOwnerUuid, TeamRelationData.MemberType.OWNER);
                    teamData.removeMember(playerUuid);
                    // This clears only the player → team entry. The FRIENDLY links joinTeam
                    // created between this player and the other members are left in place.
                    setRelation(playerUuid, teamUuid, RelationType.NEUTRAL);
                    return true;
                }
            }
        }
        teamData.removeMember(playerUuid);
        setRelation(playerUuid, teamUuid, RelationType.NEUTRAL);
        return true;
    }

    /**
     * Only the owner may disband. Clearing each member → team entry through setRelation also syncs
     * each member. After that, the team is removed from both registries and from Relations, both
     * as a source and as a target.
     */
    public static boolean disbandTeam(UUID teamUuid, UUID requesterUuid) {
        TeamRelationData teamData = getTeamRelationData(teamUuid);
        if (teamData == null) {
            return false;
        }
        if (teamData.getMemberType(requesterUuid) != TeamRelationData.MemberType.OWNER) {
            return false;
        }
        // The member keys are copied before the loop so it does not iterate the team's own map
        // while setRelation runs.
        List<UUID> allMembers = new ArrayList<>(teamData.getAllMembers().keySet());
        for (UUID memberUuid : allMembers) {
            setRelation(memberUuid, teamUuid, RelationType.NEUTRAL);
        }
        RelationDataMap.remove(teamUuid);
        TeamDataMap.remove(teamUuid);
        Relations.remove(teamUuid);
        // Removes the team as a target from every source's map; this can leave empty inner maps
        // behind.
        for (Map<UUID, RelationType> relations : Relations.values()) {
            relations.remove(teamUuid);
        }
        return true;
    }

    /**
     * Returns null both for an unknown UUID and for a UUID registered as a player.
     */
    public static TeamRelationData getTeamRelationData(UUID teamUuid) {
        RelationData data = RelationDataMap.get(teamUuid);
        return data instanceof TeamRelationData ? (TeamRelationData) data : null;
    }

    /**
     * Has three cases: create and register the team in both maps, rename an existing team whose
     * name differs, or replace a non-team entry under this UUID with a fresh team. Any Relations
     * entries for the UUID are left untouched in every case.
     */
    public static TeamRelationData getOrCreateTeamRelationData(UUID teamUuid, String teamName) {
        RelationData data = RelationDataMap.get(teamUuid);
        if (data == null) {
            TeamRelationData teamData = new TeamRelationData(teamUuid, teamName);
            RelationDataMap.put(teamUuid, teamData);
            TeamDataMap.put(teamUuid, teamData);
            return teamData;
        } else if (data instanceof TeamRelationData) {
            TeamRelationData teamData = (TeamRelationData) data;
            if (!teamData.getTeamName().equals(teamName)) {
                teamData.setTeamName(teamName);
                LOGGER.info("RelationSystem: updated team {} name to {}", teamUuid, teamName);
            }
            return teamData;
        } else {
            // 如果数据存在但不是团队数据类型，创建新的团队数据
            TeamRelationData newTeamData = new TeamRelationData(teamUuid, teamName);
            RelationDataMap.put(teamUuid, newTeamData);
            TeamDataMap.put(teamUuid, newTeamData);
            return newTeamData;
        }
    }

    /**
     * Scans every team, so a player who belongs to several teams gets all of their UUIDs, in
     * HashMap order.
     */
    public static List<UUID> getPlayerTeams(UUID playerUuid) {
        List<UUID> teams = new ArrayList<>();
        for (TeamRelationData teamData : TeamDataMap.values()) {
            if (teamData.isMember(playerUuid)) {
                teams.add(teamData.getUUID());
            }
        }
        return teams;
    }

    /**
     * Copies only the map; the TeamRelationData objects are shared with the registry, so changes
     * made to them are live.
     */
    public static Map<UUID, TeamRelationData> getAllTeams() {
        return new HashMap<>(TeamDataMap);
    }

    /**
     * Builds ten named players and five teams. Each team takes a unique owner from a shuffled
     * pool, 0–2 extra members from the same pool, and 0–2 applicants from a second, independent
     * shuffled pool, so an applicant can belong to another team. It then adds an extra team with
     * ten generated members and ten applicants.
     */
    public static void initializeTestData() {
        if (testDataInitialized) return;
        
        String[] testNames = {
            "AlphaKnight", "BetaArcher", "GammaWizard", "DeltaMiner", "EpsilonHealer",
            "ZetaTank", "EtaThief", "ThetaScout", "IotaBard", "KappaDruid"
        };
        
        UUID[] testUUIDs = new UUID[10];
        for (int i = 0; i < 10; i++) {
            testUUIDs[i] = UUID.randomUUID();
            RelationDataMap.put(testUUIDs[i], new PlayerRelationData(testUUIDs[i], testNames[i]));
        }

        List<Integer> freeMembers = new ArrayList<>();
        List<Integer> freeApplicants = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            freeMembers.add(i);
            freeApplicants.add(i);
        }
        java.util.Collections.shuffle(freeMembers);
        java.util.Collections.shuffle(freeApplicants);

        Random random = new Random();
        String[] teamNames = {"Red Dragons", "Blue Eagles", "Green Wolves", "Yellow Tigers", "Purple Serpents"};
        UUID[] teamUUIDs = new UUID[5];
        
        for (int i = 0; i < 5; i++) {
            teamUUIDs[i] = UUID.randomUUID();
            TeamRelationData team = new TeamRelationData(teamUUIDs[i], teamNames[i]);
            RelationDataMap.put(teamUUIDs[i], team);
            TeamDataMap.put(teamUUIDs[i], team);
            // The team is registered before this check, so it can end up with no members. For
            // example, if teams one to three each take 3 players and team four takes the last
            // owner, the fifth team is created empty.
            if (freeMembers.isEmpty()) break;
            int ownerIdx = freeMembers.remove(0);
            team.addMember(testUUIDs[ownerIdx], TeamRelationData.MemberType.OWNER);
            int extraMembers = Math.min(random.nextInt(3), freeMembers.size());
            for (int j = 0; j < extraMembers; j++) {
                int idx = freeMembers.remove(0);
                team.addMember(testUUIDs[idx], random.nextBoolean() ? TeamRelationData.MemberType.ADMIN : TeamRelationData.MemberType.MEMBER);
            }
            int applicants = Math.min(random.nextInt(3), freeApplicants.size());
            for (int j = 0; j < applicants; j++) {
                int idx = freeApplicants.remove(0);
                team.addApplication(testUUIDs[idx]);
            }
        }
        // Relations are written directly into Relations for every ordered pair of every registered
        // UUID, including entries that existed before this method ran. This skips setRelation, so
        // HOSTILE is not mirrored, no sync is sent and no immunity timer starts.
        for (UUID a : RelationDataMap.keySet()) {
            for (UUID b : RelationDataMap.keySet()) {
                if (a.equals(b)) continue;
                // random.nextInt(3) picks HOSTILE, NEUTRAL or FRIENDLY with equal chance, and
                // NEUTRAL picks are dropped.
                RelationType rt = RelationType.values()[random.nextInt(3)];
                if (rt != RelationType.NEUTRAL) {
                    Relations.computeIfAbsent(a, k -> new HashMap<>()).put(b, rt);
                }
            }
        }
        UUID playerTeamUUID = UUID.randomUUID();
        TeamRelationData playerTeam = new TeamRelationData(playerTeamUUID, "Player's Elite Squad");
        RelationDataMap.put(playerTeamUUID, playerTeam);
        TeamDataMap.put(playerTeamUUID, playerTeam);
        for (int i = 0; i < 10; i++) {
            UUID member = UUID.randomUUID();
            RelationDataMap.put(member, new PlayerRelationData(member, "Member" + (i+1)));
            // Indices 0–6 join as MEMBER and 7–9 as ADMIN; no OWNER is added to this team.
            playerTeam.addMember(member, i < 7 ? TeamRelationData.MemberType.MEMBER : TeamRelationData.MemberType.ADMIN);
        }
        for (int i = 0; i < 10; i++) {
            UUID applicant = UUID.randomUUID();
            RelationDataMap.put(applicant, new PlayerRelationData(applicant, "Applicant" + (i+1)));
            playerTeam.addApplication(applicant);
        }
        testDataInitialized = true;
        LOGGER.info("RelationSystem: initialized test data safely");
    }

    public static RelationData getRelationData(UUID uuid) {
        return RelationDataMap.get(uuid);
    }

    /**
     * Mirrors getOrCreateTeamRelationData: it creates, renames, or replaces a non-player entry
     * under this UUID. Only RelationDataMap is written, so TeamDataMap keeps whatever entry it had
     * for this UUID. A placeholder named "Unknown" from ensureRelationDataExists is renamed here
     * on the first call with the real name.
     */
    public static PlayerRelationData getOrCreatePlayerRelationData(UUID uuid, String playerName) {
        RelationData data = RelationDataMap.get(uuid);
        if (data == null) {
            PlayerRelationData playerData = new PlayerRelationData(uuid, playerName);
            RelationDataMap.put(uuid, playerData);
            return playerData;
        } else if (data instanceof PlayerRelationData) {
            PlayerRelationData playerData = (PlayerRelationData) data;
            if (!playerData.getPlayerName().equals(playerName)) {
                playerData.setPlayerName(playerName);
                LOGGER.info("RelationSystem: updated player {} name to {}", uuid, playerName);
            }
            return playerData;
        } else {
            PlayerRelationData newPlayerData = new PlayerRelationData(uuid, playerName);
            RelationDataMap.put(uuid, newPlayerData);
            return newPlayerData;
        }
    }

    /**
     * The lookup is directional: getRelation(A, B) reads only A's map.
     */
    public static RelationType getRelation(UUID uuid1, UUID uuid2) {
        if (uuid1.equals(uuid2)) return RelationType.CONTROL;
        Map<UUID, RelationType> relations = Relations.get(uuid1);
        if (relations != null && relations.containsKey(uuid2)) {
            return relations.get(uuid2);
        }
        return RelationType.NEUTRAL;
    }

    /**
     * Self pairs are ignored, and both ends are registered, as "Unknown" players if they are
     * unknown. A switch from HOSTILE to NEUTRAL starts the immunity timer, restarting it if one is
     * pending. HOSTILE is written both ways and clears pending timers in both directions, while
     * FRIENDLY is one-way. Example: A and B are mutually hostile and setRelation(A, B, NEUTRAL)
     * runs. A → B is removed but B → A stays HOSTILE, and for 30 s recordDamage(B, A) returns 0.
     */
    public static void setRelation(UUID uuid1, UUID uuid2, RelationType relation) {
        if (uuid1.equals(uuid2)) return;
        ensureRelationDataExists(uuid1);
        ensureRelationDataExists(uuid2);
        
        RelationType oldRelation = getRelation(uuid1, uuid2);
        
        if (oldRelation == RelationType.HOSTILE && relation == RelationType.NEUTRAL) {
            hostileToNeutralSwitchTime.computeIfAbsent(uuid1, k -> new HashMap<>()).put(uuid2, System.currentTimeMillis());
            LOGGER.info("Relation changed from hostile to neutral: {} -> {} (immunity started)", uuid1, uuid2);
        }
        
        if (relation == RelationType.NEUTRAL) {
            Map<UUID, RelationType> relations = Relations.get(uuid1);
            if (relations != null) {
                relations.remove(uuid2);
                // The empty inner map is dropped so the sparse layout holds: a source with no
                // non-neutral relations has no entry.
                if (relations.isEmpty()) {
                    Relations.remove(uuid1);
                }
            }
        } else {
            // Overwrites any previous value, so FRIENDLY replaces HOSTILE in this direction only;
            // the reverse HOSTILE entry remains.
            Relations.computeIfAbsent(uuid1, k -> new HashMap<>()).put(uuid2, relation);
            if (relation == RelationType.HOSTILE) {
                Relations.computeIfAbsent(uuid2, k -> new HashMap<>()).put(uuid1, RelationType.HOSTILE);
                
                Map<UUID, Long> switchTimeMap = hostileToNeutralSwitchTime.get(uuid1);
                if (switchTimeMap != null) {
                    switchTimeMap.remove(uuid2);
                }
                Map<UUID, Long> reverseSwitchTimeMap = hostileToNeutralSwitchTime.get(uuid2);
                if (reverseSwitchTimeMap != null) {
                    reverseSwitchTimeMap.remove(uuid1);
                }
            }
        }
        
        // Both sides are synced, because a HOSTILE write changes the other side's map as well.
        syncRelationsToClient(uuid1);
        syncRelationsToClient(uuid2);
    }

    /**
     * The placeholder is always a PlayerRelationData, so a team UUID must be registered before it
     * is related to anything, or it will be recorded as a player.
     */
    private static void ensureRelationDataExists(UUID uuid) {
        if (!RelationDataMap.containsKey(uuid)) {
            RelationDataMap.put(uuid, new PlayerRelationData(uuid, "Unknown"));
        }
    }

    /**
     * Throws without writing if the last load failed, so a file that could not be read is
     * preserved. Relations to unregistered targets and expired records are pruned before writing.
     * Each entry's DataType is the class's simple name, and loadRelations matches on exactly
     * "PlayerRelationData" or "TeamRelationData", so renaming either class makes its saved entries
     * be skipped on load.
     */
    public static void saveRelations(Path savePath) throws IOException {
        if (loadFailed) {
            throw new IOException("RelationSystem: relation data was not loaded, save skipped to keep the file");
        }
        cleanupInvalidRelations();
        cleanupExpiredDamageRecords();
        cleanupExpiredImmunityRecords();
        
        CompoundTag rootTag = new CompoundTag();
        ListTag relationsList = new ListTag();
        ListTag dataList = new ListTag();
        rootTag.putBoolean("TestDataInitialized", testDataInitialized);
        for (Map.Entry<UUID, RelationData> entry : RelationDataMap.entrySet()) {
            CompoundTag dataTag = entry.getValue().saveToNbt();
            dataTag.putString("DataType", entry.getValue().getClass().getSimpleName());
            dataList.add(dataTag);
        }
        for (Map.Entry<UUID, Map<UUID, RelationType>> entry : Relations.entrySet()) {
            UUID uuid1 = entry.getKey();
            Map<UUID, RelationType> relations = entry.getValue();
            for (Map.Entry<UUID, RelationType> relationEntry : relations.entrySet()) {
                UUID uuid2 = relationEntry.getKey();
                RelationType relation = relationEntry.getValue();
                if (relation != RelationType.NEUTRAL) {
                    CompoundTag relationTag = new CompoundTag();
                    relationTag.putString("uuid1", uuid1.toString());
                    relationTag.putString("uuid2", uuid2.toString());
                    // The enum name is stored, and loadRelations parses it with valueOf, so
                    // renaming a constant makes older files throw on load.
                    relationTag.putString("Relation", relation.name());
                    relationsList.add(relationTag);
                }
            }
        }
        rootTag.put("Relations", relationsList);
        rootTag.put("RelationData", dataList);
        
        ListTag damageRecordsList = new ListTag();
        for (Map.Entry<UUID, Map<UUID, DamageRecord>> entry : damageRecords.entrySet()) {
            UUID victimUuid = entry.getKey();
            Map<UUID, DamageRecord> records = entry.getValue();
            for (Map.Entry<UUID, DamageRecord> recordEntry : records.entrySet()) {
                UUID attackerUuid = recordEntry.getKey();
                DamageRecord record = recordEntry.getValue();
                
                if (!record.isExpired()) {
                    CompoundTag recordTag = new CompoundTag();
                    recordTag.putString("victimUuid", victimUuid.toString());
                    recordTag.putString("attackerUuid", attackerUuid.toString());
                    recordTag.putInt("damageCount", record.getDamageCount());
                    // The absolute epoch time is stored, so records keep ageing while the server
                    // is down.
                    recordTag.putLong("lastDamageTime", record.getLastDamageTime());
                    damageRecordsList.add(recordTag);
                }
            }
        }
        rootTag.put("DamageRecords", damageRecordsList);
        
        ListTag immunityRecordsList = new ListTag();
        for (Map.Entry<UUID, Map<UUID, Long>> entry : hostileToNeutralSwitchTime.entrySet()) {
            UUID uuid1 = entry.getKey();
            Map<UUID, Long> switchTimeMap = entry.getValue();
            for (Map.Entry<UUID, Long> timeEntry : switchTimeMap.entrySet()) {
                UUID uuid2 = timeEntry.getKey();
                long switchTime = timeEntry.getValue();
                
                // Uses <=, matching the boundary used on load.
                if (System.currentTimeMillis() - switchTime <= RELATION_IMMUNITY_TIME) {
                    CompoundTag immunityTag = new CompoundTag();
                    immunityTag.putString("uuid1", uuid1.toString());
                    immunityTag.putString("uuid2", uuid2.toString());
                    immunityTag.putLong("switchTime", switchTime);
                    immunityRecordsList.add(immunityTag);
                }
            }
        }
        rootTag.put("ImmunityRecords", immunityRecordsList);
        
        // Writes a single gzip-compressed NBT compound holding four lists: Relations,
        // RelationData, DamageRecords and ImmunityRecords.
        NbtIo.writeCompressed(rootTag, savePath);
        LOGGER.info("RelationSystem: saved relation data for {} objects", RelationDataMap.size());
    }

    /**
     * All state is cleared first, so a missing or unreadable file leaves an empty registry; after
     * an unreadable one saveRelations refuses to write over the file. Only IOException is caught;
     * a malformed UUID or relation name propagates out.
     */
    public static void loadRelations(Path savePath) {
        Relations.clear();
        RelationDataMap.clear();
        TeamDataMap.clear();
        damageRecords.clear();
        hostileToNeutralSwitchTime.clear();
        testDataInitialized = false;
        savedTestDataFlag = false;
        loadFailed = false;
        if (Files.exists(savePath)) {
            try {
                CompoundTag rootTag = NbtIo.readCompressed(savePath, NbtAccounter.unlimitedHeap());
                // An older file without this key leaves both flags false; they are forced to true
                // at the end of this method.
                if (rootTag.contains("TestDataInitialized")) {
                    savedTestDataFlag = rootTag.getBoolean("TestDataInitialized");
                    testDataInitialized = savedTestDataFlag;
                }
                
                // Duplicates are removed per type, and the first occurrence wins. Players are
                // registered before teams, so a UUID saved as both ends up as a team in
                // RelationDataMap. Entries with any other DataType are skipped without a warning.
                if (rootTag.contains("RelationData")) {
                    // 10 is the NBT type id for compound tags; entries of any other tag type are
                    // not returned.
                    ListTag dataList = rootTag.getList("RelationData", 10);
                    Map<UUID, PlayerRelationData> tempPlayerDataMap = new HashMap<>();
                    Map<UUID, TeamRelationData> tempTeamDataMap = new HashMap<>();
                    for (int i = 0; i < dataList.size(); i++) {
                        CompoundTag dataTag = dataList.getCompound(i);
                        String dataType = dataTag.getString("DataType");
                        UUID uuid = UUID.fromString(dataTag.getString("UUID"));
                        if ("PlayerRelationData".equals(dataType)) {
                            String playerName = dataTag.getString("PlayerName");
                            // 检查是否已存在相同UUID的数据，避免重复加载
                            if (!tempPlayerDataMap.containsKey(uuid)) {
                                PlayerRelationData playerData = new PlayerRelationData(uuid, playerName);
                                playerData.loadFromNbt(dataTag);
                                tempPlayerDataMap.put(uuid, playerData);
                            } else {
                                LOGGER.warn("RelationSystem: duplicate player UUID {} detected, existing name: {}, ignored name: {}", 
                                    uuid, tempPlayerDataMap.get(uuid).getPlayerName(), playerName);
                            }
                        } else if ("TeamRelationData".equals(dataType)) {
                            String teamName = dataTag.getString("TeamName");
                            // 检查是否已存在相同UUID的数据，避免重复加载
                            if (!tempTeamDataMap.containsKey(uuid)) {
                                TeamRelationData teamData = new TeamRelationData(uuid, teamName);
                                teamData.loadFromNbt(dataTag);
                                tempTeamDataMap.put(uuid, teamData);
                            } else {
                                LOGGER.warn("RelationSystem: duplicate team UUID {} detected, existing name: {}, ignored name: {}", 
                                    uuid, tempTeamDataMap.get(uuid).getTeamName(), teamName);
                            }
                        }
                    }
                    // 将临时映射中的数据添加到实际映射中
                    for (PlayerRelationData playerData : tempPlayerDataMap.values()) {
                        RelationDataMap.put(playerData.getUUID(), playerData);
                    }
                    for (TeamRelationData teamData : tempTeamDataMap.values()) {
                        RelationDataMap.put(teamData.getUUID(), teamData);
                        TeamDataMap.put(teamData.getUUID(), teamData);
                    }
                }
                
                // 加载关系数据
                ListTag relationsList = rootTag.getList("Relations", 10);
                for (int i = 0; i < relationsList.size(); i++) {
                    CompoundTag relationTag = relationsList.getCompound(i);
                    UUID uuid1 = UUID.fromString(relationTag.getString("uuid1"));
                    UUID uuid2 = UUID.fromString(relationTag.getString("uuid2"));
                    RelationType relation = RelationType.valueOf(relationTag.getString("Relation"));
                    // 确保关系的两个UUID都有对应的RelationData对象
                    ensureRelationDataExists(uuid1);
                    ensureRelationDataExists(uuid2);
                    if (relation != RelationType.NEUTRAL) {
                        // These are written directly rather than through setRelation, so they are
                        // loaded exactly as saved, with no mirroring, no sync and no immunity
                        // timer.
                        Relations.computeIfAbsent(uuid1, k -> new HashMap<>()).put(uuid2, relation);
                    }
                }
                
                // 清理无效的关系数据（指向已删除对象的关系）
                cleanupInvalidRelations();
                
                if (rootTag.contains("DamageRecords")) {
                    ListTag damageRecordsList = rootTag.getList("DamageRecords", 10);
                    for (int i = 0; i < damageRecordsList.size(); i++) {
                        CompoundTag recordTag = damageRecordsList.getCompound(i);
                        UUID victimUuid = UUID.fromString(recordTag.getString("victimUuid"));
                        UUID attackerUuid = UUID.fromString(recordTag.getString("attackerUuid"));
                        int damageCount = recordTag.getInt("damageCount");
                        long lastDamageTime = recordTag.getLong("lastDamageTime");
                        
                        DamageRecord record = DamageRecord.fromNbt(damageCount, lastDamageTime);
                        // A record that expired while the server was down is dropped here instead
                        // of being revived.
                        if (!record.isExpired()) {
                            damageRecords.computeIfAbsent(victimUuid, k -> new HashMap<>()).put(attackerUuid, record);
                        }
                    }
                    LOGGER.info("RelationSystem: loaded damage record data");
                }
                
                if (rootTag.contains("ImmunityRecords")) {
                    ListTag immunityRecordsList = rootTag.getList("ImmunityRecords", 10);
                    for (int i = 0; i < immunityRecordsList.size(); i++) {
                        CompoundTag immunityTag = immunityRecordsList.getCompound(i);
                        UUID uuid1 = UUID.fromString(immunityTag.getString("uuid1"));
                        UUID uuid2 = UUID.fromString(immunityTag.getString("uuid2"));
                        long switchTime = immunityTag.getLong("switchTime");
                        
                        if (System.currentTimeMillis() - switchTime <= RELATION_IMMUNITY_TIME) {
                            hostileToNeutralSwitchTime.computeIfAbsent(uuid1, k -> new HashMap<>()).put(uuid2, switchTime);
                        }
                    }
                    LOGGER.info("RelationSystem: loaded immunity record data");
                }
                
                LOGGER.info("RelationSystem: loaded relation data for {} objects", RelationDataMap.size());
            } catch (IOException e) {
                // Any state loaded before the failure stays in memory, but this flag makes
                // saveRelations refuse to write.
                loadFailed = true;
                LOGGER.error("RelationSystem: failed to load relation data: {}", e.getMessage(), e);
            }
        } else {
            LOGGER.info("RelationSystem: relation data file not found, creating new data");
        }
        // After any normal return, testDataInitialized is true, so initializeTestData does nothing
        // until the flag is reset.
        if (!savedTestDataFlag) {
            savedTestDataFlag = true;
            testDataInitialized = true;
        }
    }

    /**
     * Only sources registered in RelationDataMap are visited, so the map of an unregistered source
     * is left as is. Targets are collected first and removed afterwards, which avoids changing the
     * map while iterating its keys.
     */
    private static void cleanupInvalidRelations() {
        List<UUID> allExistingUUIDs = new ArrayList<>(RelationDataMap.keySet());
        
        for (UUID uuid : allExistingUUIDs) {
            Map<UUID, RelationType> relations = Relations.get(uuid);
            if (relations != null) {
                List<UUID> toRemove = new ArrayList<>();
                
                for (UUID targetUUID : relations.keySet()) {
                    if (!RelationDataMap.containsKey(targetUUID)) {
                        toRemove.add(targetUUID);
                    }
                }
                
                for (UUID invalidUUID : toRemove) {
                    relations.remove(invalidUUID);
                    LOGGER.info("RelationSystem: cleaned up invalid relation {} -> {}", uuid, invalidUUID);
                }
            }
        }
    }

    /**
     * Returns a copy of the outgoing relations only, never the relations others hold toward this
     * UUID.
     */
    public static Map<UUID, RelationType> getAllRelations(UUID uuid) {
        Map<UUID, RelationType> relations = Relations.get(uuid);
        if (relations != null) {
            return new HashMap<>(relations);
        }
        return new HashMap<>();
    }

    /**
     * NEUTRAL entries are never stored by the writers here, so asking for NEUTRAL returns an empty
     * map.
     */
    public static Map<UUID, RelationType> getRelationsByType(UUID uuid, RelationType type) {
        Map<UUID, RelationType> result = new HashMap<>();
        Map<UUID, RelationType> relations = Relations.get(uuid);
        if (relations != null) {
            for (Map.Entry<UUID, RelationType> entry : relations.entrySet()) {
                if (entry.getValue() == type) {
                    result.put(entry.getKey(), type);
                }
            }
        }
        return result;
    }

    /**
     * Each target goes through setRelation, so every call syncs the source and that target again.
     */
    public static void setRelations(UUID uuid, Iterable<UUID> targets, RelationType relation) {
        for (UUID target : targets) {
            setRelation(uuid, target, relation);
        }
    }

    /**
     * Both directions must hold the same non-neutral value. Example: A → B FRIENDLY with no B → A
     * entry gives FRIENDLY vs NEUTRAL, which is false. For a UUID compared with itself, both sides
     * read CONTROL, which is true.
     */
    public static boolean hasMutualRelation(UUID uuid1, UUID uuid2) {
        RelationType relation1 = getRelation(uuid1, uuid2);
        RelationType relation2 = getRelation(uuid2, uuid1);
        return relation1 == relation2 && relation1 != RelationType.NEUTRAL;
    }

    public static boolean hasMutualRelation(UUID uuid1, UUID uuid2, RelationType relation) {
        // Passing NEUTRAL returns true when neither side has an entry.
        return getRelation(uuid1, uuid2) == relation && getRelation(uuid2, uuid1) == relation;
    }

    /**
     * Does nothing when no server is available or the player is not online, so offline players
     * pick up their relations only through a later sync.
     */
    public static void syncRelationsToClient(UUID uuid) {
        MinecraftServer server = minelio.hundred_years_war.main.utils.ServerManager.getServer();
        if (server != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                minelio.hundred_years_war.main.network.packets.RelationSyncPacket.sendToClient(player);
            }
        }
    }

    public static PlayerRelationData addPlayerAndEnsureRelations(UUID uuid, String playerName) {
        PlayerRelationData data = getOrCreatePlayerRelationData(uuid, playerName);
        syncRelationsToClient(uuid);
        return data;
    }

    public static Map<UUID, RelationData> getAllRelationData() {
        return new HashMap<>(RelationDataMap);
    }

    /**
     * Iterates over a copy of the team map and returns the first team containing the player. With
     * several teams, which one is returned depends on HashMap order. Returns null when the player
     * belongs to none.
     */
    public static UUID getPlayerTeamUUID(UUID playerUUID) {
        for (UUID teamUUID : getAllTeams().keySet()) {
            TeamRelationData teamData = getTeamRelationData(teamUUID);
            if (teamData != null && teamData.isMember(playerUUID)) {
                return teamUUID;
            }
        }
        return null;
    }

    /**
     * Membership overrides the stored relation: a member is FRIENDLY even if a HOSTILE player →
     * team entry exists.
     */
    public static RelationType getPlayerRelationWithTeam(UUID playerUUID, UUID teamUUID) {
        TeamRelationData teamData = getTeamRelationData(teamUUID);
        if (teamData != null && teamData.isMember(playerUUID)) {
            return RelationType.FRIENDLY;
        } else {
            return getRelation(playerUUID, teamUUID);
        }
    }
}
