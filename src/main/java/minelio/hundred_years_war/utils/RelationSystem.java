/*
 * Keeps directed relations between UUID-keyed players and teams in static maps, together with
 * per-entity records, short-lived damage counters and hostile-to-neutral switch times, and stores
 * all of it in one NBT file. Relations maps each source UUID to the targets it is not neutral
 * toward, so an absent entry reads as NEUTRAL; RelationDataMap holds every player and team record,
 * and TeamDataMap repeats the team subset, with every team registration here writing both. Team
 * operations update membership and then send each relation change through setRelation, which
 * mirrors HOSTILE both ways, opens a 30-second immunity window when a relation drops from HOSTILE
 * to NEUTRAL, and syncs both sides to their clients. recordDamage checks that window before
 * counting hits. loadRelations clears and rebuilds all state, and saveRelations refuses to write
 * after a failed load, so a bad read never replaces the file.
 */
package minelio.hundred_years_war.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import minelio.hundred_years_war.network.packets.RelationSyncPacket;

/**
 * 关系系统
 * 管理玩家、团队、NPC等实体之间的关系
 * 支持多种关系类型：敌对、中立、友好、控制关系
 * 提供关系数据的存储、加载和管理功能
 */
public class RelationSystem {
    
    /**
     * 关系类型枚举
     */
    public enum RelationType {
        /**
         * Declaration order matters: initializeTestData draws values()[nextInt(3)], which only
         * reaches the first three constants, so CONTROL has to stay last.
         */
        HOSTILE,    // 敌对关系
        NEUTRAL,    // 中立关系
        FRIENDLY,   // 友好关系
        /**
         * getRelation returns CONTROL for two equal UUIDs without any stored entry, and
         * setRelation ignores such self pairs.
         */
        CONTROL     // 控制关系，用于自身
    }

    // 存储所有实体之间的关系映射
    private static Map<UUID, Map<UUID, RelationType>> Relations = new HashMap<>();
    // 存储所有实体的详细关系数据
    private static Map<UUID, RelationData> RelationDataMap = new HashMap<>();
    // 标记是否已初始化测试数据
    private static boolean testDataInitialized = false; // 运行时状态，是否已初始化测试数据
    // 标记是否从存档中读取了测试数据
    private static boolean savedTestDataFlag = false; // 从存档中读取的测试数据标志
    // 标记存档读取是否失败，失败时不覆盖原存档
    private static boolean loadFailed = false;
    
    // 存储所有团队的详细关系数据
    private static final Map<UUID, TeamRelationData> TeamDataMap = new HashMap<>();
    
    // 跟踪伤害记录的Map，受害者UUID -> 攻击者UUID -> 伤害记录
    private static final Map<UUID, Map<UUID, DamageRecord>> damageRecords = new HashMap<>();
    
    // 跟踪从敌对关系变为中立关系的记录，用于实现关系调停机制
    private static final Map<UUID, Map<UUID, Long>> hostileToNeutralSwitchTime = new HashMap<>();
    // 关系调停机制的免疫时间（毫秒）
    private static final long RELATION_IMMUNITY_TIME = 30000; // 30秒免疫时间
    
    /**
     * 伤害记录类
     */
    public static class DamageRecord {
        /**
         * Counts hits from one attacker on one victim inside a rolling window; a new record starts
         * at 1 because it is created on the first hit.
         */
        private int damageCount; // 伤害次数
        private long lastDamageTime; // 最后一次伤害时间
        /**
         * The window is measured from the latest hit, not the first: hits at 0 s, 20 s and 45 s
         * count 1, 2, 3, because no gap is over 30 s.
         */
        private static final long EXPIRE_TIME = 30000; // 30秒过期
        
        public DamageRecord() {
            this.damageCount = 1;
            this.lastDamageTime = System.currentTimeMillis();
        }
        
        // 用于从NBT加载的私有构造函数
        private DamageRecord(boolean forLoading) {
            // The loading branch starts from zeros because fromNbt overwrites both fields straight
            // away; the other branch gives the same start as the public constructor.
            if (forLoading) {
                this.damageCount = 0;
                this.lastDamageTime = 0L;
            } else {
                this.damageCount = 1;
                this.lastDamageTime = System.currentTimeMillis();
            }
        }
        
        /**
         * Adds a hit and restarts the window; the outer recordDamage checks isExpired before
         * calling this, so an expired count is never carried on.
         */
        public void recordDamage() {
            damageCount++;
            lastDamageTime = System.currentTimeMillis();
        }
        
        /**
         * The comparison is strictly greater, so a record exactly 30000 ms old is still live.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() - lastDamageTime > EXPIRE_TIME;
        }
        
        public int getDamageCount() {
            return damageCount;
        }
        
        /**
         * 设置伤害次数（用于从NBT加载时）
         */
        public void setDamageCount(int count) {
            this.damageCount = count;
        }
        
        /**
         * 获取最后一次伤害时间
         */
        public long getLastDamageTime() {
            return lastDamageTime;
        }
        
        /**
         * 设置最后一次伤害时间（用于从NBT加载时）
         */
        public void setLastDamageTime(long time) {
            this.lastDamageTime = time;
        }
        
        /**
         * 从NBT创建DamageRecord
         */
        public static DamageRecord fromNbt(int damageCount, long lastDamageTime) {
            // Built through the loading constructor so no current timestamp is taken; the stored
            // count and time are used exactly as read.
            DamageRecord record = new DamageRecord(true);
            record.setDamageCount(damageCount);
            record.setLastDamageTime(lastDamageTime);
            return record;
        }
    }
    
    /**
     * 记录伤害
     */
    public static int recordDamage(UUID attackerUuid, UUID victimUuid) {
        // 检查关系变调停机制
        Map<UUID, Long> switchTimeMap = hostileToNeutralSwitchTime.get(victimUuid);
        // Immunity is keyed victim to attacker: it applies when the victim itself switched its
        // relation toward this attacker from HOSTILE to NEUTRAL through setRelation less than 30 s
        // ago. Example: switch at t=0, a hit at t=10 s returns 0 and records nothing, and a hit at
        // t=31 s removes the switch entry and is counted.
        if (switchTimeMap != null) {
            Long switchTime = switchTimeMap.get(attackerUuid);
            if (switchTime != null) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - switchTime < RELATION_IMMUNITY_TIME) {
                    // 在免疫期内，不记录伤害
                    System.out.println(victimUuid + " 对 " + attackerUuid + " 处于关系豁免期内，忽略伤害记录");
                    return 0;
                } else {
                    // 免疫期结束，移除记录
                    switchTimeMap.remove(attackerUuid);
                }
            }
        }
        
        // The victim's attacker map is created on first use, so the get on the next line never
        // returns null.
        damageRecords.computeIfAbsent(victimUuid, k -> new HashMap<>());
        Map<UUID, DamageRecord> victimRecords = damageRecords.get(victimUuid);
        
        DamageRecord record;
        // An expired record is replaced, not incremented, so a hit 35 s after the previous one
        // restarts the count at 1.
        if (victimRecords.containsKey(attackerUuid) && !victimRecords.get(attackerUuid).isExpired()) {
            record = victimRecords.get(attackerUuid);
            record.recordDamage();
        } else {
            record = new DamageRecord();
            victimRecords.put(attackerUuid, record);
        }
        
        // Returns the running hit count for this pair within the window; 0 comes back only from
        // the immunity branch above.
        return record.getDamageCount();
    }
    
    /**
     * 清理过期的伤害记录
     */
    public static void cleanupExpiredDamageRecords() {
        long currentTime = System.currentTimeMillis();
        List<UUID> emptyRecords = new ArrayList<>();
        
        for (Map.Entry<UUID, Map<UUID, DamageRecord>> entry : damageRecords.entrySet()) {
            UUID victimUuid = entry.getKey();
            Map<UUID, DamageRecord> victimRecords = entry.getValue();
            
            // Entries are removed through the iterator so the map is not changed under the loop;
            // empty victim maps are gathered and removed after the loop for the same reason.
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
        
        // 移除空记录
        for (UUID victimUuid : emptyRecords) {
            damageRecords.remove(victimUuid);
        }
        
        // 同时清理过期的关系豁免期记录
        cleanupExpiredImmunityRecords();
    }
    
    /**
     * 清理过期的关系豁免期记录
     */
    public static void cleanupExpiredImmunityRecords() {
        long currentTime = System.currentTimeMillis();
        List<UUID> emptyMaps = new ArrayList<>();
        
        // 遍历所有记录
        for (Map.Entry<UUID, Map<UUID, Long>> entry : hostileToNeutralSwitchTime.entrySet()) {
            UUID uuid1 = entry.getKey();
            Map<UUID, Long> switchTimeMap = entry.getValue();
            
            Iterator<Map.Entry<UUID, Long>> iterator = switchTimeMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Long> timeEntry = iterator.next();
                UUID uuid2 = timeEntry.getKey();
                long switchTime = timeEntry.getValue();
                
                // Uses greater-than while recordDamage uses less-than, so an entry exactly 30000
                // ms old survives here, while recordDamage already treats it as ended and removes
                // it on the next hit.
                if (currentTime - switchTime > RELATION_IMMUNITY_TIME) {
                    iterator.remove();
                    System.out.println(uuid1 + " 对 " + uuid2 + " 的关系豁免期已结束");
                }
            }
            
            if (switchTimeMap.isEmpty()) {
                emptyMaps.add(uuid1);
            }
        }
        
        // 移除空记录
        for (UUID uuid : emptyMaps) {
            hostileToNeutralSwitchTime.remove(uuid);
        }
    }
    
    /**
     * 获取伤害记录
     */
    public static DamageRecord getDamageRecord(UUID attackerUuid, UUID victimUuid) {
        // May return an expired record, since expiry is only applied by recordDamage and the
        // cleanup pass; null when the pair has no record.
        Map<UUID, DamageRecord> victimRecords = damageRecords.get(victimUuid);
        if (victimRecords != null) {
            return victimRecords.get(attackerUuid);
        }
        return null;
    }
    
    /**
     * 移除伤害记录
     */
    public static void removeDamageRecord(UUID attackerUuid, UUID victimUuid) {
        // An emptied victim map is left in place; cleanupExpiredDamageRecords drops such maps on
        // its next run.
        Map<UUID, DamageRecord> victimRecords = damageRecords.get(victimUuid);
        if (victimRecords != null) {
            victimRecords.remove(attackerUuid);
        }
    }

    /**
     * 创建团队
     * @param teamName 团队名称
     * @param ownerUuid 创建者UUID
     * @return 创建的团队数据
     */
    public static TeamRelationData createTeam(String teamName, UUID ownerUuid) {
        // 生成团队UUID
        UUID teamUuid = UUID.randomUUID();
        
        // 创建团队数据
        TeamRelationData teamData = new TeamRelationData(teamUuid, teamName);
        
        // 添加创建者为拥有者
        teamData.addMember(ownerUuid, TeamRelationData.MemberType.OWNER);
        
        // 添加到团队数据映射
        RelationDataMap.put(teamUuid, teamData);
        // 添加到团队数据映射（按类型分离）
        TeamDataMap.put(teamUuid, teamData);
        
        // 设置创建者与团队的友好关系
        setRelation(ownerUuid, teamUuid, RelationType.FRIENDLY);
        
        // The team is put into RelationDataMap before setRelation runs, so
        // ensureRelationDataExists finds it instead of registering the team UUID as an 'Unknown'
        // player. Only the owner-to-team direction is set FRIENDLY; the team stores nothing back
        // toward the owner.
        return teamData;
    }
    
    /**
     * 加入团队
     * @param playerUuid 玩家UUID
     * @param teamUuid 团队UUID
     * @param memberType 成员类型
     * @return 是否成功
     */
    public static boolean joinTeam(UUID playerUuid, UUID teamUuid, TeamRelationData.MemberType memberType) {
        // 获取团队数据
        TeamRelationData teamData = getTeamRelationData(teamUuid);
        // Fails only when the UUID is not a registered team; the member type is passed to
        // addMember as given.
        if (teamData == null) {
            return false;
        }
        
        // 添加成员
        teamData.addMember(playerUuid, memberType);
        
        // 设置玩家与团队的友好关系
        setRelation(playerUuid, teamUuid, RelationType.FRIENDLY);
        
        // 设置团队成员之间的友好关系
        for (UUID memberUuid : teamData.getAllMembers().keySet()) {
            // After addMember the member set already holds the new player, so self is skipped;
            // both directions are written because setRelation mirrors only HOSTILE.
            if (!memberUuid.equals(playerUuid)) {
                setRelation(playerUuid, memberUuid, RelationType.FRIENDLY);
                setRelation(memberUuid, playerUuid, RelationType.FRIENDLY);
            }
        }
        
        // 让新加入的成员继承团队对外的关系
        Map<UUID, RelationType> teamRelations = Relations.getOrDefault(teamUuid, new HashMap<>());
        // Copies the team's stored outbound relations, which are never NEUTRAL because setRelation
        // deletes those. Example: if the team is HOSTILE toward team X with members A and B, the
        // new player becomes HOSTILE toward X, A and B, and setRelation mirrors each back.
        for (Map.Entry<UUID, RelationType> relation : teamRelations.entrySet()) {
            UUID targetUuid = relation.getKey();
            RelationType relationType = relation.getValue();
            
            // 跳过团队自身和团队成员
            if (!targetUuid.equals(teamUuid) && !teamData.isMember(targetUuid)) {
                // 设置玩家与目标的关系
                setRelation(playerUuid, targetUuid, relationType);
                
                // 如果目标也是团队，则为该团队的所有成员设置关系
                TeamRelationData targetTeamData = getTeamRelationData(targetUuid);
                // Applies only when the target is itself a team; player targets get just the
                // single relation set above.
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
     * 离开团队
     * @param playerUuid 玩家UUID
     * @param teamUuid 团队UUID
     * @return 是否成功
     */
    public static boolean leaveTeam(UUID playerUuid, UUID teamUuid) {
        // 获取团队数据
        TeamRelationData teamData = getTeamRelationData(teamUuid);
        if (teamData == null) {
            return false;
        }
        
        // 检查是否为成员
        if (!teamData.isMember(playerUuid)) {
            // Non-members are rejected before any relation changes.
            return false;
        }
        
        // 获取成员类型
        TeamRelationData.MemberType memberType = teamData.getMemberType(playerUuid);
        
        // 如果是拥有者，需要转移所有权
        if (memberType == TeamRelationData.MemberType.OWNER) {
            // 获取所有成员数量
            int memberCount = teamData.getAllMembers().size();
            // A sole owner has nobody to hand over to, so leaving disbands the team; disbandTeam's
            // owner check passes because the leaver is that owner.
            if (memberCount == 1) {
                // 如果只剩一个拥有者，直接解散团队
                return disbandTeam(teamUuid, playerUuid);
            } else {
                // 尝试将所有权转移给管理员
                List<UUID> admins = teamData.getMembersByType(TeamRelationData.MemberType.ADMIN);
                admins.remove(playerUuid);
                
                UUID newOwnerUuid = null;
                // Admins are preferred; a plain MEMBER is drawn only when no admin candidate is
                // left, and each candidate in the chosen group is equally likely.
                if (!admins.isEmpty()) {
                    // 随机选择一个管理员作为新拥有者
                    newOwnerUuid = admins.get(new java.util.Random().nextInt(admins.size()));
                } else {
                    // 尝试将所有权转移给普通成员
                    List<UUID> members = teamData.getMembersByType(TeamRelationData.MemberType.MEMBER);
                    if (!members.isEmpty()) {
                        // 随机选择一个普通成员作为新拥有者
                        newOwnerUuid = members.get(new java.util.Random().nextInt(members.size()));
                    }
                }
                
                // When neither group yields a candidate, control falls through to the plain
                // removal below and no new owner is set.
                if (newOwnerUuid != null) {
                    // 将所有权转移给新拥有者
                    teamData.updateMemberType(newOwnerUuid, TeamRelationData.MemberType.OWNER);
                    // 移除旧拥有者
                    teamData.removeMember(playerUuid);
                    // 设置旧拥有者与团队的中立关系
                    setRelation(playerUuid, teamUuid, RelationType.NEUTRAL);
                    return true;
                }
            }
        }
        
        // 移除成员
        teamData.removeMember(playerUuid);
        
        // 设置玩家与团队的中立关系
        setRelation(playerUuid, teamUuid, RelationType.NEUTRAL);
        
        // Only the player-to-team direction is reset to NEUTRAL; relations between the leaver and
        // the remaining members, and those inherited in joinTeam, are kept.
        return true;
    }
    
    /**
     * 解散团队
     * @param teamUuid 团队UUID
     * @param requesterUuid 请求者UUID（必须是拥有者）
     * @return 是否成功
     */
    public static boolean disbandTeam(UUID teamUuid, UUID requesterUuid) {
        // 获取团队数据
        TeamRelationData teamData = getTeamRelationData(teamUuid);
        if (teamData == null) {
            return false;
        }
        
        // 检查请求者是否为拥有者
        if (teamData.getMemberType(requesterUuid) != TeamRelationData.MemberType.OWNER) {
            // Any requester whose member type is not OWNER gets false and nothing changes.
            return false;
        }
        
        // 获取所有成员
        List<UUID> allMembers = new ArrayList<>(teamData.getAllMembers().keySet());
        
        // 移除所有成员的团队关系
        for (UUID memberUuid : allMembers) {
            // Relations are reset before the team data is removed, so each setRelation still finds
            // the team registered and does not recreate it as an 'Unknown' player.
            setRelation(memberUuid, teamUuid, RelationType.NEUTRAL);
        }
        
        // 移除团队数据
        RelationDataMap.remove(teamUuid);
        TeamDataMap.remove(teamUuid);
        // Drops the team's outbound relations; the loop below drops every inbound entry, so
        // Relations no longer mentions the team. FRIENDLY relations between former members stay.
        Relations.remove(teamUuid);
        
        // 移除所有指向该团队的关系
        for (Map<UUID, RelationType> relations : Relations.values()) {
            relations.remove(teamUuid);
        }
        
        return true;
    }
    
    /**
     * 获取团队关系数据
     * @param teamUuid 团队UUID
     * @return 团队关系数据，如果不是团队则返回null
     */
    public static TeamRelationData getTeamRelationData(UUID teamUuid) {
        // Returns null both for unknown UUIDs and for UUIDs registered as players, so callers use
        // it to test whether a UUID is a team.
        RelationData data = RelationDataMap.get(teamUuid);
        if (data instanceof TeamRelationData) {
            return (TeamRelationData) data;
        }
        return null;
    }
    
    /**
     * 获取或创建团队关系数据
     * @param teamUuid 团队UUID
     * @param teamName 团队名称
     * @return 团队关系数据
     */
    public static TeamRelationData getOrCreateTeamRelationData(UUID teamUuid, String teamName) {
        // Three cases: absent, a new team goes into both maps; an existing team, its name is
        // refreshed if different and the same object is returned; an existing non-team record, it
        // is replaced by a fresh team with no members.
        RelationData data = RelationDataMap.get(teamUuid);
        if (data == null) {
            TeamRelationData teamData = new TeamRelationData(teamUuid, teamName);
            RelationDataMap.put(teamUuid, teamData);
            TeamDataMap.put(teamUuid, teamData);
            return teamData;
        } else if (data instanceof TeamRelationData teamData) {
            // 检查并更新团队名称
            if (!teamData.getTeamName().equals(teamName)) {
                teamData.setTeamName(teamName);
                System.out.println("RelationSystem: 更新团队 " + teamUuid + " 的名称: " + teamName);
            }
            return teamData;
        } else {
            // 如果已存在但不是TeamRelationData类型，则覆盖
            TeamRelationData teamData = new TeamRelationData(teamUuid, teamName);
            RelationDataMap.put(teamUuid, teamData);
            TeamDataMap.put(teamUuid, teamData);
            return teamData;
        }
    }
    
    /**
     * 获取玩家加入的所有团队
     * @param playerUuid 玩家UUID
     * @return 团队UUID列表
     */
    public static List<UUID> getPlayerTeams(UUID playerUuid) {
        // Scans every team, so a player in several teams gets all of them, in HashMap order.
        List<UUID> teams = new ArrayList<>();
        for (TeamRelationData teamData : TeamDataMap.values()) {
            if (teamData.isMember(playerUuid)) {
                teams.add(teamData.getUUID());
            }
        }
        return teams;
    }
    
    /**
     * 获取所有团队
     * @return 所有团队的映射
     */
    public static Map<UUID, TeamRelationData> getAllTeams() {
        // A new map, so callers cannot add or remove teams through it, though the TeamRelationData
        // values are the live objects.
        return new HashMap<>(TeamDataMap);
    }
    
    /**
     * 初始化测试数据，包括10个玩家和5个团队，
     * 以及一个带有成员和申请者的玩家团队
     */
    public static void initializeTestData() {
        // 如果已经初始化过测试数据，直接返回
        if (testDataInitialized) {
            // The guard makes repeat calls no-ops; loadRelations always leaves this flag true, so
            // after any load this returns at once.
            return;
        }
        
        // 预定义的测试数据（10个玩家）
        String[] testNames = {
                "AlphaKnight", "BetaArcher", "GammaWizard", "DeltaMiner", "EpsilonHealer",
                "ZetaTank", "EtaThief", "ThetaScout", "IotaBard", "KappaDruid"
        };
        
        // 创建玩家UUID列表
        UUID[] testUUIDs = new UUID[10];
        for (int i = 0; i < 10; i++) {
            testUUIDs[i] = UUID.randomUUID();
            RelationDataMap.put(testUUIDs[i], new PlayerRelationData(testUUIDs[i], testNames[i]));
        }

        // 可用的玩家池，初始包含所有玩家
        List<Integer> freeMembers = new ArrayList<>();  // 正式成员候选池
        // Two separately shuffled pools: members are drawn from one and applicants from the other,
        // so a player is a member of at most one team but may apply to another team.
        List<Integer> freeApplicants = new ArrayList<>();  // 申请成员候选池
        
        for (int i = 0; i < 10; i++) {
            freeMembers.add(i);
            freeApplicants.add(i);
        }
        
        // 打乱顺序，随机分配
        Collections.shuffle(freeMembers);
        Collections.shuffle(freeApplicants);
        
        // 创建5个团队
        Random random = new Random();
        String[] teamNames = {
                "Red Dragons", "Blue Eagles", "Green Wolves", "Yellow Tigers", "Purple Serpents"
        };
        UUID[] teamUUIDs = new UUID[5];
        
        // 为每个团队分配成员和申请成员
        for (int i = 0; i < 5; i++) {
            // 生成团队UUID
            teamUUIDs[i] = UUID.randomUUID();
            // Each team is registered before the pool check, so a team created after the pool runs
            // out stays empty and the loop ends there.
            TeamRelationData team = new TeamRelationData(teamUUIDs[i], teamNames[i]);
            RelationDataMap.put(teamUUIDs[i], team);
            TeamDataMap.put(teamUUIDs[i], team);

            // 检查是否还有可用成员
            if (freeMembers.isEmpty()) {
                // 如果没有更多成员，退出循环
                break;
            }
            
            // 随机选择一个玩家作为团队的拥有者
            int ownerIdx = freeMembers.remove(0);
            team.addMember(testUUIDs[ownerIdx], TeamRelationData.MemberType.OWNER);  // Owner
            
            // 随机决定是否添加更多正式成员
            int extraMembers = Math.min(random.nextInt(3), freeMembers.size());
            // The extra count is 0 to 2, capped by what is left; e.g. with 2 players left and a
            // draw of 2, both are taken and the next team is created empty.
            for (int j = 0; j < extraMembers; j++) {
                int idx = freeMembers.remove(0);
                team.addMember(testUUIDs[idx], random.nextBoolean() ? TeamRelationData.MemberType.ADMIN : TeamRelationData.MemberType.MEMBER);  // Admin 或 Member
            }

            // 随机决定申请成员
            int applicants = Math.min(random.nextInt(3), freeApplicants.size());
            for (int j = 0; j < applicants; j++) {
                int idx = freeApplicants.remove(0);
                team.addApplication(testUUIDs[idx]);
            }
        }
        
        // 初始化一些随机关系
        for (UUID sourceUuid : RelationDataMap.keySet()) {
            // Every ordered pair of UUIDs registered so far, including records that existed before
            // this call, gets a random relation. These writes bypass setRelation, so HOSTILE is
            // not mirrored, no immunity starts and nothing is synced.
            for (UUID targetUuid : RelationDataMap.keySet()) {
                if (sourceUuid.equals(targetUuid)) continue;
                
                // values()[nextInt(3)] picks among HOSTILE, NEUTRAL and FRIENDLY by declaration
                // order.
                RelationType randomRelation = RelationType.values()[random.nextInt(3)]; // 排除CONTROL
                if (randomRelation != RelationType.NEUTRAL) { // 不创建NEUTRAL的显式记录
                    Relations.computeIfAbsent(sourceUuid, k -> new HashMap<>()).put(targetUuid, randomRelation);
                }
            }
        }

        // 一个玩家自己的团队
        UUID playerTeamUUID = UUID.randomUUID();
        // This team and its 20 players are added after the random pass, so they start with no
        // stored relations; it gets 7 MEMBERs and 3 ADMINs but no OWNER.
        TeamRelationData playerTeam = new TeamRelationData(playerTeamUUID, "Player's Elite Squad");
        RelationDataMap.put(playerTeamUUID, playerTeam);
        TeamDataMap.put(playerTeamUUID, playerTeam);
        
        // 为玩家团队添加10个成员（7个普通成员，3个管理员）
        for (int i = 0; i < 10; i++) {
            UUID member = UUID.randomUUID();
            RelationDataMap.put(member, new PlayerRelationData(member, "Member" + (i + 1)));
            playerTeam.addMember(member, i < 7 ? TeamRelationData.MemberType.MEMBER : TeamRelationData.MemberType.ADMIN);
        }

        // 为玩家团队添加10个申请成员
        for (int i = 0; i < 10; i++) {
            UUID applicant = UUID.randomUUID();
            RelationDataMap.put(applicant, new PlayerRelationData(applicant, "Applicant" + (i + 1)));
            playerTeam.addApplication(applicant);
        }
        
        // 标记测试数据已初始化
        testDataInitialized = true;
        System.out.println("RelationSystem: 已安全初始化测试数据");
    }
    
    /**
     * 获取关系数据
     * @param uuid 实体UUID
     * @return 关系数据对象
     */
    public static RelationData getRelationData(UUID uuid) {
        return RelationDataMap.get(uuid);
    }
    
    /**
     * 获取或创建玩家关系数据
     * @param uuid 玩家UUID
     * @param playerName 玩家名称
     * @return 玩家关系数据
     */
    public static PlayerRelationData getOrCreatePlayerRelationData(UUID uuid, String playerName) {
        // Three cases: absent, a new player record is stored; an existing player, the name is
        // refreshed if it differs, which also replaces an 'Unknown' placeholder; any other record
        // type is replaced by a new player record.
        RelationData data = RelationDataMap.get(uuid);
        if (data == null) {
            PlayerRelationData playerData = new PlayerRelationData(uuid, playerName);
            RelationDataMap.put(uuid, playerData);
            return playerData;
        } else if (data instanceof PlayerRelationData playerData) {
            // 检查并更新玩家名称
            if (!playerData.getPlayerName().equals(playerName)) {
                playerData.setPlayerName(playerName);
                System.out.println("RelationSystem: 更新玩家 " + uuid + " 的名称: " + playerName);
            }
            return playerData;
        } else {
            // 如果已存在但不是PlayerRelationData类型，则覆盖
            PlayerRelationData playerData = new PlayerRelationData(uuid, playerName);
            RelationDataMap.put(uuid, playerData);
            return playerData;
        }
    }

    /**
     * 获取两个UUID之间的关系类型
     * @param uuid1 第一个实体UUID
     * @param uuid2 第二个实体UUID
     * @return 关系类型
     */
    public static RelationType getRelation(UUID uuid1, UUID uuid2) {
        // Reads one direction only: A may be HOSTILE to B while B is FRIENDLY to A. Equal UUIDs
        // give CONTROL, and a missing entry gives NEUTRAL.
        if (uuid1.equals(uuid2)) {
            return RelationType.CONTROL;
        }
        
        Map<UUID, RelationType> relations = Relations.get(uuid1);
        if (relations != null && relations.containsKey(uuid2)) {
            return relations.get(uuid2);
        }
        
        return RelationType.NEUTRAL;
    }
    
    /**
     * 设置两个UUID之间的关系类型
     * @param uuid1 第一个实体UUID
     * @param uuid2 第二个实体UUID
     * @param relation 关系类型
     */
    public static void setRelation(UUID uuid1, UUID uuid2, RelationType relation) {
        // Self pairs are ignored, matching getRelation, which answers CONTROL for them without
        // storage.
        if (uuid1.equals(uuid2)) {
            return; // 不能设置与自己的关系
        }
        
        // 确保关系数据存在
        ensureRelationDataExists(uuid1);
        // Both ends are registered, as 'Unknown' players if new, so they are written by
        // saveRelations and kept by cleanupInvalidRelations.
        ensureRelationDataExists(uuid2);
        
        // 检查是否从敌对关系变为中立关系
        RelationType oldRelation = getRelation(uuid1, uuid2);
        // The old value is read before any write. Only a HOSTILE to NEUTRAL change in this
        // direction opens the 30 s window, keyed uuid1 to uuid2, which recordDamage reads with
        // uuid1 as victim and uuid2 as attacker; HOSTILE to FRIENDLY opens none.
        if (oldRelation == RelationType.HOSTILE && relation == RelationType.NEUTRAL) {
            // 记录关系变调时间，启动关系豁免期
            hostileToNeutralSwitchTime.computeIfAbsent(uuid1, k -> new HashMap<>()).put(uuid2, System.currentTimeMillis());
            System.out.println(uuid1 + " 对 " + uuid2 + " 的关系从敌对变为中立，豁免期开始");
        }
        
        // NEUTRAL is stored as absence, and the source's map is dropped once empty, so this path
        // leaves no empty inner maps.
        if (relation == RelationType.NEUTRAL) {
            // 如果是NEUTRAL，移除关系记录
            Map<UUID, RelationType> relations = Relations.get(uuid1);
            if (relations != null) {
                relations.remove(uuid2);
                if (relations.isEmpty()) {
                    Relations.remove(uuid1);
                }
            }
        } else {
            // 设置关系
            Relations.computeIfAbsent(uuid1, k -> new HashMap<>()).put(uuid2, relation);
            
            // 如果一方变为HOSTILE，另一方也立即变为HOSTILE，并清除豁免期
            if (relation == RelationType.HOSTILE) {
                // HOSTILE is forced both ways and any pending immunity in either direction is
                // cancelled, so renewed hostility ends a truce at once; FRIENDLY is written in one
                // direction only.
                Relations.computeIfAbsent(uuid2, k -> new HashMap<>()).put(uuid1, RelationType.HOSTILE);
                // 清除双方的豁免期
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

        // Both sides are synced after every call, even when the value did not change;
        // syncRelationsToClient sends only when the UUID resolves to an online player.
        syncRelationsToClient(uuid1);
        syncRelationsToClient(uuid2);
    }
    
    /**
     * 确保关系数据存在，如果不存在则创建默认数据
     * @param uuid 实体UUID
     */
    private static void ensureRelationDataExists(UUID uuid) {
        // Registers an unseen UUID as a player named 'Unknown'; getOrCreatePlayerRelationData
        // later sets the real name when it is called for that UUID.
        if (!RelationDataMap.containsKey(uuid)) {
            // 创建默认的PlayerRelationData
            // 注意：这里我们不知道实体类型，所以使用默认名称
            // 在实际使用中，应该在创建实体时就注册关系数据
            RelationDataMap.put(uuid, new PlayerRelationData(uuid, "Unknown"));
        }
    }
    
    /**
     * 保存关系数据
     * @param savePath 保存路径
     */
    public static void saveRelations(Path savePath) throws IOException {
        // After a failed load this throws instead of writing, so partly rebuilt in-memory state
        // never replaces the file; the flag is cleared only by the next loadRelations.
        if (loadFailed) {
            throw new IOException("RelationSystem: 关系数据未成功加载，跳过保存以保留原存档");
        }
        
        // 在保存前清理无效关系
        cleanupInvalidRelations();
        
        // 清理过期的伤害记录和关系豁免期
        cleanupExpiredDamageRecords();
        cleanupExpiredImmunityRecords();
        
        // The root tag gets the keys TestDataInitialized, RelationData, Relations, DamageRecords
        // and ImmunityRecords, the same names loadRelations reads back.
        class_2487 rootTag = new class_2487();
        class_2499 relationsList = new class_2499();
        class_2499 dataList = new class_2499();
        
        // 保存测试数据标志
        rootTag.method_10556("TestDataInitialized", testDataInitialized);
        
        // 保存关系数据
        for (Map.Entry<UUID, RelationData> entry : RelationDataMap.entrySet()) {
            class_2487 dataTag = entry.getValue().saveToNbt();
            // DataType is the runtime simple class name; loadRelations acts only on
            // PlayerRelationData and TeamRelationData and skips any other value.
            dataTag.method_10582("DataType", entry.getValue().getClass().getSimpleName());
            dataList.add(dataTag);
        }
        
        // 保存关系映射
        for (Map.Entry<UUID, Map<UUID, RelationType>> entry : Relations.entrySet()) {
            UUID uuid1 = entry.getKey();
            Map<UUID, RelationType> relations = entry.getValue();
            
            for (Map.Entry<UUID, RelationType> relationEntry : relations.entrySet()) {
                UUID uuid2 = relationEntry.getKey();
                RelationType relation = relationEntry.getValue();
                
                // 只保存非NEUTRAL的关系（NEUTRAL是默认值）
                if (relation != RelationType.NEUTRAL) {
                    // Each stored direction becomes one entry holding uuid1, uuid2 and the enum
                    // name, so a mutual HOSTILE pair produces two entries.
                    class_2487 relationTag = new class_2487();
                    relationTag.method_10582("uuid1", uuid1.toString());
                    relationTag.method_10582("uuid2", uuid2.toString());
                    relationTag.method_10582("Relation", relation.name());
                    relationsList.add(relationTag);
                }
            }
        }
        
        rootTag.method_10566("Relations", relationsList);
        rootTag.method_10566("RelationData", dataList);
        
        // 保存伤害记录数据
        class_2499 damageRecordsList = new class_2499();
        for (Map.Entry<UUID, Map<UUID, DamageRecord>> entry : damageRecords.entrySet()) {
            UUID victimUuid = entry.getKey();
            Map<UUID, DamageRecord> records = entry.getValue();
            
            for (Map.Entry<UUID, DamageRecord> recordEntry : records.entrySet()) {
                UUID attackerUuid = recordEntry.getKey();
                DamageRecord record = recordEntry.getValue();
                
                // 只保存未过期的伤害记录
                if (!record.isExpired()) {
                    class_2487 recordTag = new class_2487();
                    recordTag.method_10582("victimUuid", victimUuid.toString());
                    recordTag.method_10582("attackerUuid", attackerUuid.toString());
                    recordTag.method_10569("damageCount", record.getDamageCount());
                    // lastDamageTime is wall-clock milliseconds, so after a restart the 30 s
                    // window keeps counting from the original hit.
                    recordTag.method_10544("lastDamageTime", record.getLastDamageTime());
                    damageRecordsList.add(recordTag);
                }
            }
        }
        rootTag.method_10566("DamageRecords", damageRecordsList);
        
        // 保存关系调停机制数据
        class_2499 immunityRecordsList = new class_2499();
        for (Map.Entry<UUID, Map<UUID, Long>> entry : hostileToNeutralSwitchTime.entrySet()) {
            UUID uuid1 = entry.getKey();
            Map<UUID, Long> switchTimeMap = entry.getValue();
            
            for (Map.Entry<UUID, Long> timeEntry : switchTimeMap.entrySet()) {
                UUID uuid2 = timeEntry.getKey();
                long switchTime = timeEntry.getValue();
                
                // 只保存未过期的关系调停期记录
                if (System.currentTimeMillis() - switchTime <= RELATION_IMMUNITY_TIME) {
                    class_2487 immunityTag = new class_2487();
                    immunityTag.method_10582("uuid1", uuid1.toString());
                    immunityTag.method_10582("uuid2", uuid2.toString());
                    immunityTag.method_10544("switchTime", switchTime);
                    immunityRecordsList.add(immunityTag);
                }
            }
        }
        rootTag.method_10566("ImmunityRecords", immunityRecordsList);
        
        // Writes the whole root to the given file in one call.
        class_2507.method_30614(rootTag, savePath.toFile());
        System.out.println("RelationSystem: 成功保存 " + RelationDataMap.size() + " 个对象的关系数据");
    }
    
    /**
     * 加载关系数据
     * @param savePath 保存路径
     */
    public static void loadRelations(Path savePath) {
        // 清空现有数据
        Relations.clear();
        // Clearing first means a missing or unreadable file leaves the system empty instead of
        // holding the previous world's data.
        RelationDataMap.clear();
        TeamDataMap.clear();
        damageRecords.clear();
        hostileToNeutralSwitchTime.clear();
        testDataInitialized = false;
        savedTestDataFlag = false;
        // Reset here so that a later successful load allows saving again.
        loadFailed = false;
        
        if (Files.exists(savePath)) {
            try {
                class_2487 rootTag = class_2507.method_30613(savePath.toFile());
                
                // 加载测试数据标志
                if (rootTag.method_10545("TestDataInitialized")) {
                    savedTestDataFlag = rootTag.method_10577("TestDataInitialized");
                    testDataInitialized = savedTestDataFlag;
                }
                
                // 加载关系数据
                if (rootTag.method_10545("RelationData")) {
                    // Records are first parsed into per-type temporary maps so that, within each
                    // type, the first entry for a UUID wins and later duplicates are logged and
                    // dropped.
                    class_2499 dataList = rootTag.method_10554("RelationData", 10);
                    
                    // 第一步：收集所有数据，用于检测重复
                    Map<UUID, PlayerRelationData> tempPlayerDataMap = new HashMap<>();
                    Map<UUID, TeamRelationData> tempTeamDataMap = new HashMap<>();
                    
                    // 第二步：处理数据，检测并处理重复
                    for (int i = 0; i < dataList.size(); i++) {
                        class_2487 dataTag = dataList.method_10602(i);
                        String dataType = dataTag.method_10558("DataType");
                        // A malformed UUID string makes UUID.fromString throw
                        // IllegalArgumentException, which is not an IOException and so is not
                        // handled by the catch below.
                        UUID uuid = UUID.fromString(dataTag.method_10558("UUID"));
                        
                        if ("PlayerRelationData".equals(dataType)) {
                            String playerName = dataTag.method_10558("PlayerName");
                            
                            // 检查是否已加载同UUID的玩家
                            if (!tempPlayerDataMap.containsKey(uuid)) {
                                // The stored name seeds the constructor; loadFromNbt then fills
                                // the remaining state from the same tag.
                                PlayerRelationData playerData = new PlayerRelationData(uuid, playerName);
                                playerData.loadFromNbt(dataTag);
                                tempPlayerDataMap.put(uuid, playerData);
                            } else {
                                // 重复的玩家UUID，记录错误
                                System.out.println("RelationSystem: 检测到重复的玩家UUID: " + uuid + ", 已存在名称: " + tempPlayerDataMap.get(uuid).getPlayerName() + ", 忽略名称: " + playerName);
                            }
                        } else if ("TeamRelationData".equals(dataType)) {
                            String teamName = dataTag.method_10558("TeamName");
                            
                            // 检查是否已加载同UUID的团队
                            if (!tempTeamDataMap.containsKey(uuid)) {
                                TeamRelationData teamData = new TeamRelationData(uuid, teamName);
                                teamData.loadFromNbt(dataTag);
                                tempTeamDataMap.put(uuid, teamData);
                            } else {
                                // 重复的团队UUID，记录错误
                                System.out.println("RelationSystem: 检测到重复的团队UUID: " + uuid + ", 已存在名称: " + tempTeamDataMap.get(uuid).getTeamName() + ", 忽略名称: " + teamName);
                            }
                        }
                    }
                    
                    // 第三步：将处理后的数据添加到主数据结构中
                    for (PlayerRelationData playerData : tempPlayerDataMap.values()) {
                        RelationDataMap.put(playerData.getUUID(), playerData);
                    }
                    
                    // Teams are put after players, so a UUID stored as both ends up holding the
                    // team record in RelationDataMap.
                    for (TeamRelationData teamData : tempTeamDataMap.values()) {
                        RelationDataMap.put(teamData.getUUID(), teamData);
                        TeamDataMap.put(teamData.getUUID(), teamData);
                    }
                }
                
                // 加载关系映射
                class_2499 relationsList = rootTag.method_10554("Relations", 10);
                // Each entry registers both ends, as 'Unknown' players if absent, before it is
                // stored; NEUTRAL entries are skipped because absence already means NEUTRAL.
                for (int i = 0; i < relationsList.size(); i++) {
                    class_2487 relationTag = relationsList.method_10602(i);
                    UUID uuid1 = UUID.fromString(relationTag.method_10558("uuid1"));
                    UUID uuid2 = UUID.fromString(relationTag.method_10558("uuid2"));
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // RelationType constant.
                    RelationType relation = RelationType.valueOf(relationTag.method_10558("Relation"));
                    
                    // 确保两个UUID都有对应的关系数据
                    ensureRelationDataExists(uuid1);
                    ensureRelationDataExists(uuid2);
                    
                    // 只设置非NEUTRAL的关系
                    if (relation != RelationType.NEUTRAL) {
                        Relations.computeIfAbsent(uuid1, k -> new HashMap<>()).put(uuid2, relation);
                    }
                }
                
                // 清理无效关系
                cleanupInvalidRelations();
                
                // 加载伤害记录数据
                if (rootTag.method_10545("DamageRecords")) {
                    class_2499 damageRecordsList = rootTag.method_10554("DamageRecords", 10);
                    for (int i = 0; i < damageRecordsList.size(); i++) {
                        class_2487 recordTag = damageRecordsList.method_10602(i);
                        UUID victimUuid = UUID.fromString(recordTag.method_10558("victimUuid"));
                        UUID attackerUuid = UUID.fromString(recordTag.method_10558("attackerUuid"));
                        int damageCount = recordTag.method_10550("damageCount");
                        long lastDamageTime = recordTag.method_10537("lastDamageTime");
                        
                        // 创建DamageRecord实例
                        DamageRecord record = DamageRecord.fromNbt(damageCount, lastDamageTime);
                        
                        // 只加载未过期的伤害记录
                        if (!record.isExpired()) {
                            // Records already past the 30 s window at load time are dropped; e.g.
                            // a hit 20 s before the save survives only if loading comes within the
                            // next 10 s.
                            damageRecords.computeIfAbsent(victimUuid, k -> new HashMap<>())
                                .put(attackerUuid, record);
                        }
                    }
                    System.out.println("RelationSystem: 成功加载伤害记录数据");
                }
                
                // 加载关系调停机制数据
                if (rootTag.method_10545("ImmunityRecords")) {
                    class_2499 immunityRecordsList = rootTag.method_10554("ImmunityRecords", 10);
                    for (int i = 0; i < immunityRecordsList.size(); i++) {
                        class_2487 immunityTag = immunityRecordsList.method_10602(i);
                        UUID uuid1 = UUID.fromString(immunityTag.method_10558("uuid1"));
                        UUID uuid2 = UUID.fromString(immunityTag.method_10558("uuid2"));
                        long switchTime = immunityTag.method_10537("switchTime");
                        
                        // 只加载未过期的关系调停期记录
                        if (System.currentTimeMillis() - switchTime <= RELATION_IMMUNITY_TIME) {
                            // Same rule as saving: kept when at most 30000 ms have passed since
                            // the switch.
                            hostileToNeutralSwitchTime.computeIfAbsent(uuid1, k -> new HashMap<>())
                                .put(uuid2, switchTime);
                        }
                    }
                    System.out.println("RelationSystem: 成功加载豁免期记录数据");
                }
                
                System.out.println("RelationSystem: 成功加载 " + RelationDataMap.size() + " 个对象的关系数据");
            } catch (IOException e) {
                // On a read error the maps stay as cleared or partly filled, and saving is blocked
                // until a later load succeeds.
                loadFailed = true;
                System.err.println("RelationSystem: 加载关系数据失败: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            System.out.println("RelationSystem: 关系数据文件不存在，创建新的关系数据");
        }
        
        // 存档中没有测试数据标志时，标记为已初始化，之后不再生成测试数据
        if (!savedTestDataFlag) {
            // Runs on every path: if the file carried true it is already set, otherwise both flags
            // become true, so test data is never generated after a load.
            savedTestDataFlag = true;
            testDataInitialized = true;
        }
    }
    
    /**
     * 清理无效关系，移除所有不存在于RelationDataMap中的UUID关系
     */
    private static void cleanupInvalidRelations() {
        // 获取当前存在的所有UUID（仅检查RelationDataMap中真实存在的数据）
        List<UUID> allExistingUUIDs = new ArrayList<>(RelationDataMap.keySet());
        
        // 遍历所有关系，移除包含无效UUID的关系
        for (UUID uuid : allExistingUUIDs) {
            // Only sources that have a data record are scanned; targets lacking one are collected
            // first and removed after the key loop, so the map is not changed while it is
            // iterated. Inner maps left empty are kept.
            Map<UUID, RelationType> relations = Relations.get(uuid);
            if (relations != null) {
                // 收集需要移除的UUID
                List<UUID> toRemove = new ArrayList<>();
                for (UUID targetUUID : relations.keySet()) {
                    if (!RelationDataMap.containsKey(targetUUID)) {
                        toRemove.add(targetUUID);
                    }
                }
                
                // 移除无效关系
                for (UUID invalidUUID : toRemove) {
                    relations.remove(invalidUUID);
                    System.out.println("RelationSystem: 清理无效关系: " + uuid + " -> " + invalidUUID);
                }
            }
        }
    }
    
    /**
     * 获取实体的所有关系
     * @param uuid 实体UUID
     * @return 关系映射
     */
    public static Map<UUID, RelationType> getAllRelations(UUID uuid) {
        Map<UUID, RelationType> relations = Relations.get(uuid);
        if (relations != null) {
            // Returns a copy, so callers cannot change stored relations through it; an unknown
            // UUID gives an empty map.
            return new HashMap<>(relations);
        }
        return new HashMap<>();
    }
    
    /**
     * 根据关系类型获取实体的关系
     * @param uuid 实体UUID
     * @param type 关系类型
     * @return 满足该关系类型的实体UUID映射
     */
    public static Map<UUID, RelationType> getRelationsByType(UUID uuid, RelationType type) {
        // Filters one source's outbound map; asking for NEUTRAL gives an empty map because NEUTRAL
        // is never stored.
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
     * 设置实体与多个目标的关系
     * @param uuid 源实体UUID
     * @param targets 目标实体UUID列表
     * @param relation 关系类型
     */
    public static void setRelations(UUID uuid, Iterable<UUID> targets, RelationType relation) {
        // Each target goes through setRelation, so every pair gets its own mirroring, immunity
        // handling and sync.
        for (UUID target : targets) {
            setRelation(uuid, target, relation);
        }
    }
    
    /**
     * 检查两个实体是否有相同的非中立关系
     * @param uuid1 第一个实体UUID
     * @param uuid2 第二个实体UUID
     * @return 是否有相同的关系
     */
    public static boolean hasMutualRelation(UUID uuid1, UUID uuid2) {
        // True when both directions hold the same non-neutral type, e.g. HOSTILE and HOSTILE;
        // FRIENDLY one way and NEUTRAL the other gives false. For one UUID passed twice both sides
        // read CONTROL, so the result is true.
        RelationType relation1 = getRelation(uuid1, uuid2);
        RelationType relation2 = getRelation(uuid2, uuid1);
        return relation1 == relation2 && relation1 != RelationType.NEUTRAL;
    }
    
    /**
     * 检查两个实体是否有特定关系类型
     * @param uuid1 第一个实体UUID
     * @param uuid2 第二个实体UUID
     * @param relation 关系类型
     * @return 是否有特定关系
     */
    public static boolean hasMutualRelation(UUID uuid1, UUID uuid2, RelationType relation) {
        // Unlike the two-argument form, NEUTRAL is allowed here: two UUIDs with no stored entries
        // match NEUTRAL.
        return getRelation(uuid1, uuid2) == relation && getRelation(uuid2, uuid1) == relation;
    }
    
    /**
     * 同步关系数据到客户端
     * @param uuid 玩家UUID
     */
    public static void syncRelationsToClient(UUID uuid) {
        // 获取服务器实例
        MinecraftServer server = ServerManager.getServer();
        // Sends nothing when no server is available or when the player lookup returns null.
        if (server != null) {
            // 获取玩家实体
            class_3222 player = server.method_3760().method_14602(uuid);
            if (player != null) {
                // 发送关系同步数据包
                RelationSyncPacket.sendToClient(player);
            }
        }
    }
    
    /**
     * 添加玩家并确保与所有现有玩家有关系
     * @param uuid 新玩家的UUID
     * @param playerName 新玩家的名称
     * @return 新玩家的关系数据
     */
    public static PlayerRelationData addPlayerAndEnsureRelations(UUID uuid, String playerName) {
        // 获取或创建新玩家的关系数据
        PlayerRelationData playerData = getOrCreatePlayerRelationData(uuid, playerName);
        
        // 确保新玩家与所有现有玩家有关系（默认为中立关系）
        // 这一步在getRelation中会自动处理，因为getRelation方法在找不到关系时会返回NEUTRAL
        
        // 同步所有关系数据到新玩家的客户端
        syncRelationsToClient(uuid);
        
        // Adds no relation entries; a new player reads as NEUTRAL to everyone through
        // getRelation's default, and the sync above sends the current state.
        return playerData;
    }
    
    /**
     * 获取所有关系数据
     * @return 所有关系数据的映射
     */
    public static Map<UUID, RelationData> getAllRelationData() {
        // A new map of the same live records, so adding or removing keys here does not touch
        // RelationDataMap.
        return new HashMap<>(RelationDataMap);
    }
    
    /**
     * 获取玩家所在的团队UUID
     * @param playerUUID 玩家UUID
     * @return 团队UUID，如果玩家不在任何团队中则返回null
     */
    public static UUID getPlayerTeamUUID(UUID playerUUID) {
        // 遍历所有团队，查找玩家是否为成员
        for (UUID teamUUID : getAllTeams().keySet()) {
            // Returns the first match in HashMap iteration order, so for a player in several teams
            // the choice is not fixed; getPlayerTeams lists them all.
            TeamRelationData teamData = getTeamRelationData(teamUUID);
            if (teamData != null && teamData.isMember(playerUUID)) {
                return teamUUID;
            }
        }
        return null;
    }
    
    /**
     * 获取玩家与团队的关系类型
     * @param playerUUID 玩家UUID
     * @param teamUUID 团队UUID
     * @return 关系类型
     */
    public static RelationType getPlayerRelationWithTeam(UUID playerUUID, UUID teamUUID) {
        // 检查玩家是否为团队成员
        TeamRelationData teamData = getTeamRelationData(teamUUID);
        if (teamData != null && teamData.isMember(playerUUID)) {
            // Membership overrides any stored entry: a member with a stored HOSTILE relation
            // toward the team still gets FRIENDLY.
            return RelationType.FRIENDLY; // 团队成员间为友好关系
        }
        
        // 检查是否有直接设置的关系
        return getRelation(playerUUID, teamUUID);
    }
}
