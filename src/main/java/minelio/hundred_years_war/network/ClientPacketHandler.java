/*
 * Client-side networking hub that keeps the latest server replies in static fields and moves
 * player commands from the UI to the server. registerClientPackets installs one receiver per
 * channel. Each receiver reads its buffer on the network thread, usually caches the decoded reply,
 * and then uses client.execute to hand the UI or world update to the client thread. The request
 * and send methods build a buffer, either through a packet class's encode or by writing fields
 * directly, and send it on a fixed channel id; the matching reply later arrives through one of
 * those receivers. Most command senders first clear and then redraw the local selection previews
 * in SelectionHandler, so the player sees the new order before the server acts on it. Every
 * getLatest getter returns null until its reply type has been received at least once.
 */
package minelio.hundred_years_war.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_638;

import minelio.hundred_years_war.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.freecam.ui.RelationUI;
import minelio.hundred_years_war.freecam.ui.TeamApplicationsUI;
import minelio.hundred_years_war.freecam.ui.TeamCreateUI;
import minelio.hundred_years_war.freecam.ui.TeamInfoUI;
import minelio.hundred_years_war.freecam.ui.TeamJoinUI;
import minelio.hundred_years_war.freecam.ui.TeamMembersUI;
import minelio.hundred_years_war.freecam.ui.TeamRelationUI;
import minelio.hundred_years_war.freecam.ui.TeamUI;
import minelio.hundred_years_war.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.freecam.ui.wheel.CommandWheelTree;
import minelio.hundred_years_war.freecam.ui.wheel.CommandWheelUI;
import minelio.hundred_years_war.network.packets.BombardPositionPacket;
import minelio.hundred_years_war.network.packets.BuildCommandPacket;
import minelio.hundred_years_war.network.packets.CommandPacket;
import minelio.hundred_years_war.network.packets.CommandStaffAddEntityPacket;
import minelio.hundred_years_war.network.packets.CommandStaffAttackPacket;
import minelio.hundred_years_war.network.packets.CommandStaffFollowPacket;
import minelio.hundred_years_war.network.packets.CommandStaffMovePacket;
import minelio.hundred_years_war.network.packets.FollowTargetPacket;
import minelio.hundred_years_war.network.packets.MoveAttackCommandPacket;
import minelio.hundred_years_war.network.packets.MoveCommandPacket;
import minelio.hundred_years_war.network.packets.PatrolPointPacket;
import minelio.hundred_years_war.network.packets.PatrolPointsPacket;
import minelio.hundred_years_war.network.packets.PatrolPointsRequestPacket;
import minelio.hundred_years_war.network.packets.RecruitmentConfigUpdatePacket;
import minelio.hundred_years_war.network.packets.RecruitmentDataRequestPacket;
import minelio.hundred_years_war.network.packets.RecruitmentDataResponsePacket;
import minelio.hundred_years_war.network.packets.RelationRequestPacket;
import minelio.hundred_years_war.network.packets.RelationResponsePacket;
import minelio.hundred_years_war.network.packets.RelationSyncPacket;
import minelio.hundred_years_war.network.packets.RelationUpdatePacket;
import minelio.hundred_years_war.network.packets.SelectionPacket;
import minelio.hundred_years_war.network.packets.SiegeModeTogglePacket;
import minelio.hundred_years_war.network.packets.SquadCreatePacket;
import minelio.hundred_years_war.network.packets.SquadPacket;
import minelio.hundred_years_war.network.packets.SquadSelectPacket;
import minelio.hundred_years_war.network.packets.StructureSizePacket;
import minelio.hundred_years_war.network.packets.TargetUpdatePacket;
import minelio.hundred_years_war.network.packets.TeamApplicationsRequestPacket;
import minelio.hundred_years_war.network.packets.TeamApplicationsResponsePacket;
import minelio.hundred_years_war.network.packets.TeamCreateRequestPacket;
import minelio.hundred_years_war.network.packets.TeamCreateResponsePacket;
import minelio.hundred_years_war.network.packets.TeamInfoRequestPacket;
import minelio.hundred_years_war.network.packets.TeamInfoResponsePacket;
import minelio.hundred_years_war.network.packets.TeamJoinRequestPacket;
import minelio.hundred_years_war.network.packets.TeamLeaveRequestPacket;
import minelio.hundred_years_war.network.packets.TeamListRequestPacket;
import minelio.hundred_years_war.network.packets.TeamListResponsePacket;
import minelio.hundred_years_war.network.packets.TeamManageRequestPacket;
import minelio.hundred_years_war.network.packets.TeamMembersRequestPacket;
import minelio.hundred_years_war.network.packets.TeamMembersResponsePacket;
import minelio.hundred_years_war.network.packets.TeamRelationRequestPacket;
import minelio.hundred_years_war.network.packets.TeamRelationResponsePacket;
import minelio.hundred_years_war.network.packets.TeamRelationUpdatePacket;
import minelio.hundred_years_war.structure.BuildModeRenderer;

/**
 * Holds only static state and static methods, so its caches are shared by every screen that calls
 * the getters. The annotation restricts the class to the client environment, because it depends on
 * client-only networking and screen types.
 */
@Environment(EnvType.CLIENT)
public class ClientPacketHandler {

    // 存储最新的关系数据
    private static RelationResponsePacket latestRelationData = null;

    // 存储最新的城队数据
    private static TeamInfoResponsePacket latestTeamData = null;

    // 存储最新的团队列表数据
    private static TeamListResponsePacket latestTeamListData = null;

    // 存储最新的团队申请数据
    private static TeamApplicationsResponsePacket latestTeamApplicationsData = null;

    // 存储最新的团队成员数据
    private static TeamMembersResponsePacket latestTeamMembersData = null;

    // 存储最新的团队关系数据
    private static TeamRelationResponsePacket latestTeamRelationData = null;

    // 存储招募数据（按兵种类别分类）
    private static Map<String, RecruitmentDataResponsePacket> latestRecruitmentData =
        new HashMap<>();

    /**
     * 获取最新的关系数据
     */
    public static RelationResponsePacket getLatestRelationData() {
        // Returns null until the first relation reply arrives; after that it returns the most
        // recent one, even when no RelationUI was open to receive it.
        return latestRelationData;
    }

    /**
     * 获取最新的团队数据
     */
    public static TeamInfoResponsePacket getLatestTeamData() {
        // Filled by the TeamInfoResponsePacket receiver; null before the first reply, otherwise
        // the last reply received.
        return latestTeamData;
    }

    /**
     * 获取最新的团队列表数据
     */
    public static TeamListResponsePacket getLatestTeamListData() {
        // Filled by the TeamListResponsePacket receiver; null until the first team list reply is
        // decoded.
        return latestTeamListData;
    }

    /**
     * 获取最新的团队申请数据
     */
    public static TeamApplicationsResponsePacket getLatestTeamApplicationsData() {
        // Filled by the TeamApplicationsResponsePacket receiver; null until the first reply.
        return latestTeamApplicationsData;
    }

    /**
     * 获取最新的团队成员数据
     */
    public static TeamMembersResponsePacket getLatestTeamMembersData() {
        // Filled by the TeamMembersResponsePacket receiver, whichever team the reply was for; null
        // until the first reply.
        return latestTeamMembersData;
    }

    /**
     * 获取最新的团队关系数据
     */
    public static TeamRelationResponsePacket getLatestTeamRelationData() {
        // Filled by the TeamRelationResponsePacket receiver; null until the first reply.
        return latestTeamRelationData;
    }

    /**
     * 获取指定兵种的招募数据
     */
    public static RecruitmentDataResponsePacket getLatestRecruitmentData(String categoryId) {
        // Looks up the reply cached under the packet's own getCategoryId value. It returns null
        // for a category with no reply yet, and a newer reply for the same category replaces the
        // older one.
        return latestRecruitmentData.get(categoryId);
    }

    /**
     * 获取所有招募数据
     */
    public static Map<String, RecruitmentDataResponsePacket> getAllRecruitmentData() {
        // Returns the same map that the recruitment receiver writes into, not a copy, so callers
        // see later replies as they are stored.
        return latestRecruitmentData;
    }

    /**
     * Reads the size from the decoded packet and passes it to
     * BuildModeRenderer.updateStructureSize through client.execute, so the renderer is only
     * touched from the client thread. It is reached from the StructureSizePacket receiver below.
     */
    public static void handleStructureSizePacket(StructureSizePacket packet) {
        class_2382 size = packet.getSize();

        // 确保在正确的线程中执行更新操作
        class_310 client = class_310.method_1551();
        client.execute(() -> BuildModeRenderer.updateStructureSize(size));
    }

    /**
     * Installs all client-side receivers, one per channel id. Until this has run, none of the
     * caches or screens below are updated by server replies.
     */
    public static void registerClientPackets() {
        // 注册关系响应包接收器
        ClientPlayNetworking.registerGlobalReceiver(
            RelationResponsePacket.RELATION_RESPONSE_PACKET_ID,
            (client, handler, buf, responseSender) -> {
                // The buffer is decoded here, inside the receiver, and only the decoded packet is
                // captured by the scheduled task, so the task does not need the buffer to remain
                // readable afterwards.
                RelationResponsePacket packet = RelationResponsePacket.decode(buf);

                // 保存最新数据
                latestRelationData = packet;

                // 在客户端线程中更新UI
                client.execute(() -> {
                    // The screen is read when the task runs, not when the packet arrived. If a
                    // different screen is open at that moment, only the cache is updated, and a
                    // RelationUI opened later can read it through getLatestRelationData.
                    class_437 currentScreen = client.field_1755;
                    if (currentScreen instanceof RelationUI) {
                        ((RelationUI) currentScreen).onRelationDataUpdate(packet);
                    }
                });
            });

        // 注册城队响应包接收器
        ClientPlayNetworking.registerGlobalReceiver(TeamInfoResponsePacket.ID,
            (client, handler, buf, responseSender) -> {
                // Same pattern as the relation reply: cache first, then notify TeamUI only if it
                // is the open screen.
                TeamInfoResponsePacket packet = TeamInfoResponsePacket.decode(buf);

                // 保存最新数据
                latestTeamData = packet;

                // 在客户端线程中更新UI
                client.execute(() -> {
                    class_437 currentScreen = client.field_1755;
                    if (currentScreen instanceof TeamUI) {
                        ((TeamUI) currentScreen).onTeamDataUpdate(packet);
                    }
                });
            });

        // 注册团队创建响应包接收器
        ClientPlayNetworking.registerGlobalReceiver(TeamCreateResponsePacket.ID,
            (client, handler, buf, responseSender) -> {
                // Unlike the other replies, this one is not cached. If TeamCreateUI is no longer
                // the open screen when the task runs, the result is dropped.
                TeamCreateResponsePacket packet = TeamCreateResponsePacket.decode(buf);

                // 在客户端线程中更新UI
                client.execute(() -> {
                    class_437 currentScreen = client.field_1755;
                    if (currentScreen instanceof TeamCreateUI) {
                        ((TeamCreateUI) currentScreen).onTeamCreateResponse(packet);
                    }
                });
            });

        // 注册结构大小包接收器
        ClientPlayNetworking.registerGlobalReceiver(StructureSizePacket.ID, (client, handler, buf, responseSender) -> {
            // Decodes here, then passes the size on to handleStructureSizePacket from the client
            // thread.
            StructureSizePacket packet = StructureSizePacket.decode(buf);
            client.execute(() -> handleStructureSizePacket(packet));
        });

        // 注册关系同步包接收器
        ClientPlayNetworking.registerGlobalReceiver(
            RelationSyncPacket.RELATION_SYNC_PACKET_ID,
            (client, handler, buf, responseSender) -> {
                // Sync data goes straight into the ClientRelationHelper singleton instead of a
                // field here. The enemy set is updated first and the shared-control set second, in
                // one client-thread task, so no other client-thread code runs between the two
                // updates.
                RelationSyncPacket packet = RelationSyncPacket.decode(buf);

                // 在客户端主线程中更新关系数据
                client.execute(() -> {
                    // 更新敌对关系
                    minelio.hundred_years_war.utils.ClientRelationHelper.getInstance().updateEnemyRelations(packet.getEnemyUUIDs());

                    // 更新共享控制关系
                    minelio.hundred_years_war.utils.ClientRelationHelper.getInstance().updateSharedControlRelations(packet.getSharedControlUUIDs());
                });
            });

        // 注册巡逻点同步包接收器
        ClientPlayNetworking.registerGlobalReceiver(PatrolPointsPacket.ID, (client, handler, buf, responseSender) -> {

                // 解析接收到的数据
                UUID entityUUID = buf.method_10790();  // 读取实体的 UUID

                // 读取路径点列表
                int patrolPointsCount = buf.readInt();
                // Payload layout: the entity UUID, an int count, then that many block positions. A
                // count of 3, for example, reads three positions after the UUID. A count of 0
                // gives an empty list that still replaces any earlier entry for the entity.
                CopyOnWriteArrayList<class_2338> patrolPoints = new CopyOnWriteArrayList<>();
                for (int i = 0; i < patrolPointsCount; i++) {
                    patrolPoints.add(buf.method_10811());
                }

                // 在客户端世界中找到对应的实体
                client.execute(() -> {
                    // This does the same linear search over method_18112 as getEntityByUUID,
                    // comparing each method_5667 result with the received UUID.
                    class_1297 entity = null;
                    assert client.field_1687 != null;
                    for (class_1297 e : client.field_1687.method_18112()) {
                        if (e.method_5667().equals(entityUUID)) {
                            entity = e;
                            break;
                        }
                    }

                    // If no loaded entity has the UUID, the points are silently dropped. Otherwise
                    // put replaces the entity's previous patrol list in the shared map.
                    if (entity != null) {
                        // 更新 patrolPointsMap
                        SelectionHandler.getInstance().getPatrolPointsMap()
                                .put(entity, patrolPoints);

                    }
                });
        });

        // Payload is an int count followed by that many UUIDs, the same layout sendSelectionPacket
        // writes. The UUIDs are read here on the network thread and resolved to entities later, on
        // the client thread.
        ClientPlayNetworking.registerGlobalReceiver(SquadSelectPacket.ID, (client, handler, buf, responseSender) -> {
            // 读取数据
            int size = buf.readInt();
            List<UUID> entityUUIDs = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                entityUUIDs.add(buf.method_10790());
            }

            // Each UUID is resolved with getEntityByUUID, and any UUID not loaded in the client
            // world is skipped. Three UUIDs with one unloaded therefore select two entities.
            // setSelectedEntities then replaces the whole selection rather than adding to it.
            client.execute(() -> {
                List<class_1297> selectedEntities = new ArrayList<>();
                for (UUID entityUUID : entityUUIDs) {
                    class_1297 entity = getEntityByUUID(entityUUID);
                    if (entity != null) {
                        selectedEntities.add(entity);
                    }
                }
                SelectionHandler.getInstance().setSelectedEntities(selectedEntities);
            });
        });

        // Reads the same count-plus-UUIDs layout as the SquadSelectPacket receiver and has the
        // same effect: it replaces the local selection with the entities that can be resolved.
        ClientPlayNetworking.registerGlobalReceiver(SquadPacket.ID, (client, handler, buf, responseSender) -> {
            // 读取数据
            int size = buf.readInt();
            List<UUID> entityUUIDs = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                entityUUIDs.add(buf.method_10790());
            }

            // Unresolvable UUIDs are dropped here too, so the selection can end up smaller than
            // the count that was sent.
            client.execute(() -> {
                List<class_1297> selectedEntities = new ArrayList<>();
                for (UUID entityUUID : entityUUIDs) {
                    class_1297 entity = getEntityByUUID(entityUUID);
                    if (entity != null) {
                        selectedEntities.add(entity);
                    }
                }
                SelectionHandler.getInstance().setSelectedEntities(selectedEntities);
            });
        });

        // 注册团队列表响应包接收器
        ClientPlayNetworking.registerGlobalReceiver(TeamListResponsePacket.ID,
            (client, handler, buf, responseSender) -> {
                // Cached so that a TeamJoinUI opened later can read the list; forwarded only if
                // TeamJoinUI is currently open.
                TeamListResponsePacket packet = TeamListResponsePacket.decode(buf);

                // 保存最新数据
                latestTeamListData = packet;

                // 在客户端线程中更新UI
                client.execute(() -> {
                    class_437 currentScreen = client.field_1755;
                    if (currentScreen instanceof TeamJoinUI) {
                        ((TeamJoinUI) currentScreen).onTeamListUpdate(packet);
                    }
                });
            });

        // 注册团队申请响应包接收器
        ClientPlayNetworking.registerGlobalReceiver(TeamApplicationsResponsePacket.ID,
            (client, handler, buf, responseSender) -> {
                // Cached, then forwarded only when TeamApplicationsUI is the current screen.
                TeamApplicationsResponsePacket packet = TeamApplicationsResponsePacket.decode(buf);

                // 保存最新数据
                latestTeamApplicationsData = packet;

                // 在客户端线程中更新UI
                client.execute(() -> {
                    class_437 currentScreen = client.field_1755;
                    if (currentScreen instanceof TeamApplicationsUI) {
                        ((TeamApplicationsUI) currentScreen).onApplicationsDataUpdate(packet);
                    }
                });
            });

        // 注册团队成员响应包接收器
        ClientPlayNetworking.registerGlobalReceiver(TeamMembersResponsePacket.ID,
            (client, handler, buf, responseSender) -> {
                // Members replies serve two screens, so the cache is written before any screen
                // check, and the debug output prints the team name plus one line per member.
                TeamMembersResponsePacket packet = TeamMembersResponsePacket.decode(buf);

                // 保存最新数据
                latestTeamMembersData = packet;

                // 添加调试信息
                System.out.println("收到团队成员响应包：" + packet.getTeamName() + ", 成员数量: " + packet.getMembers().size());
                for (TeamMembersResponsePacket.Member member : packet.getMembers()) {
                    System.out.println("成员: " + member.getPlayerName() + ", 角色: " + member.getRole());
                }

                // 在客户端线程中更新UI
                client.execute(() -> {
                    // TeamInfoUI is tested first. Each screen type takes the reply through its own
                    // callback name, and any other screen gets nothing beyond the cache.
                    class_437 currentScreen = client.field_1755;
                    if (currentScreen instanceof TeamInfoUI) {
                        ((TeamInfoUI) currentScreen).onMembersDataUpdate(packet);
                    } else if (currentScreen instanceof TeamMembersUI) {
                        ((TeamMembersUI) currentScreen).updateMembersFromResponse(packet);
                    }
                });
            });

        // 注册团队关系响应包接收器
        ClientPlayNetworking.registerGlobalReceiver(TeamRelationResponsePacket.ID,
            (client, handler, buf, responseSender) -> {
                // Cached, then forwarded to TeamRelationUI if it is open.
                TeamRelationResponsePacket packet = TeamRelationResponsePacket.decode(buf);

                // 保存最新数据
                latestTeamRelationData = packet;

                // 在客户端线程中更新UI
                client.execute(() -> {
                    class_437 currentScreen = client.field_1755;
                    if (currentScreen instanceof TeamRelationUI) {
                        ((TeamRelationUI) currentScreen).onTeamRelationDataUpdate(packet);
                    }
                });
            });

        // 注册说明书打开包接收器
        ClientPlayNetworking.registerGlobalReceiver(
            new class_2960("hundred_years_war", "open_manual"),
            (client, handler, buf, responseSender) -> {
                // The manual channel carries no data that is read; receiving it opens a new
                // ManualUI through method_1507 on the client thread, in place of the current
                // screen.
                client.execute(() -> {
                    client.method_1507(new minelio.hundred_years_war.freecam.ui.manual.ManualUI());
                });
            });

        // 注册招募数据响应包接收器
        ClientPlayNetworking.registerGlobalReceiver(RecruitmentDataResponsePacket.ID,
            (client, handler, buf, responseSender) -> {
                // The reply is stored under its own category id, so replies for different
                // categories sit side by side in the map.
                RecruitmentDataResponsePacket packet = RecruitmentDataResponsePacket.decode(buf);

                // 保存数据到静态存储
                latestRecruitmentData.put(packet.getCategoryId(), packet);

                // 在客户端线程中更新UI
                client.execute(() -> {
                    System.out.println("收到招募数据: " + packet.getCategoryId() +
                        ", 兵种数量: " + packet.getUnitTypes().size());

                    // When the command wheel is open, only the menu for this category is rebuilt
                    // in the wheel's tree, and then refreshUI is called. The tree must be
                    // refreshed first so the redraw shows the new unit types.
                    class_437 currentScreen = client.field_1755;
                    if (currentScreen instanceof CommandWheelUI) {
                        CommandWheelUI wheelUI = (CommandWheelUI) currentScreen;
                        // 刷新指挥轮树中的招募菜单
                        CommandWheelTree tree = wheelUI.getCommandWheelTree();
                        tree.refreshRecruitmentMenu(packet.getCategoryId());
                        // 刷新UI显示
                        wheelUI.refreshUI();
                    }
                });
            });
    }

    /**
     * 请求关系数据
     */
    public static void requestRelationData() {
        // Request pattern used by the following methods: build the packet, encode it into a fresh
        // buffer from PacketByteBufs.create, and send it on the packet's channel id. The reply for
        // this one comes back through the RelationResponsePacket receiver into latestRelationData.
        RelationRequestPacket packet = new RelationRequestPacket();
        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(RelationRequestPacket.RELATION_REQUEST_PACKET_ID, buf);
    }

    /**
     * 请求城队数据
     */
    public static void requestTeamData() {
        // The reply arrives through the TeamInfoResponsePacket receiver, which caches it and
        // forwards it to TeamUI.
        TeamInfoRequestPacket packet = new TeamInfoRequestPacket();
        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(TeamInfoRequestPacket.ID, buf);
    }

    /**
     * 发送关系更新包
     */
    public static void sendRelationUpdate(RelationUpdatePacket updatePacket) {
        // The caller builds the update packet, and this method only encodes it and sends it;
        // nothing is cached locally.
        var buf = PacketByteBufs.create();
        updatePacket.encode(buf);
        ClientPlayNetworking.send(RelationUpdatePacket.RELATION_UPDATE_PACKET_ID, buf);
    }

    /**
     * 发送团队成员角色更新包
     */
    public static void sendTeamMemberRolesUpdate(UUID teamUUID, Map<UUID, TeamMembersResponsePacket.Member.Role> memberUpdates) {
        // 为每个成员单独发送团队管理包
        for (Map.Entry<UUID, TeamMembersResponsePacket.Member.Role> entry : memberUpdates.entrySet()) {
            // Sends one TeamManageRequestPacket per map entry, in the map's iteration order. OWNER
            // maps to "set_owner", ADMIN to "promote" and MEMBER to "demote". For example, {A:
            // ADMIN, B: MEMBER} sends a promote for A and then a demote for B. An empty map sends
            // nothing.
            UUID memberUUID = entry.getKey();
            TeamMembersResponsePacket.Member.Role newRole = entry.getValue();
            String actionType;

            // Switching on an enum throws NullPointerException for a null value, so every role in
            // the map must be non-null. Any role value other than the three listed reaches default
            // and is skipped without sending.
            switch (newRole) {
                case OWNER:
                    actionType = "set_owner";
                    break;
                case ADMIN:
                    actionType = "promote";
                    break;
                case MEMBER:
                    actionType = "demote";
                    break;
                default:
                    continue; // 跳过其他角色
            }

            // 使用现有的 requestTeamManage 方法发送包
            requestTeamManage(teamUUID, actionType, memberUUID);
        }
    }

    /**
     * 请求创建团队
     */
    public static void requestCreateTeam(String teamName) {
        // The outcome returns through the TeamCreateResponsePacket receiver, which only reaches an
        // open TeamCreateUI.
        TeamCreateRequestPacket packet = new TeamCreateRequestPacket(teamName);
        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(TeamCreateRequestPacket.ID, buf);
    }

    /**
     * 请求加入团队
     */
    public static void requestJoinTeam(UUID teamUUID) {
        // Only the team UUID is sent; no reply receiver for joining is registered here.
        TeamJoinRequestPacket packet = new TeamJoinRequestPacket(teamUUID);
        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(TeamJoinRequestPacket.ID, buf);
    }

    /**
     * 请求离开团队
     */
    public static void requestLeaveTeam(UUID teamUUID) {
        // Sends the team UUID; as with joining, no reply receiver for this channel is registered
        // here.
        TeamLeaveRequestPacket packet = new TeamLeaveRequestPacket(teamUUID);
        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(TeamLeaveRequestPacket.ID, buf);
    }

    /**
     * 请求团队管理操作
     */
    public static void requestTeamManage(UUID teamUUID, String actionType, UUID targetUUID) {
        // The action string is passed through unchanged. sendTeamMemberRolesUpdate supplies
        // "set_owner", "promote" or "demote", and other callers may pass their own strings.
        TeamManageRequestPacket packet = new TeamManageRequestPacket(teamUUID, actionType, targetUUID);
        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(TeamManageRequestPacket.ID, buf);
    }

    /**
     * 请求团队列表
     */
    public static void requestTeamList() {
        // The reply fills latestTeamListData and refreshes TeamJoinUI if it is open.
        TeamListRequestPacket packet = new TeamListRequestPacket();
        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(TeamListRequestPacket.ID, buf);
    }

    /**
     * 请求团队申请列表
     */
    public static void requestTeamApplications() {
        // The reply fills latestTeamApplicationsData and refreshes TeamApplicationsUI if it is
        // open.
        TeamApplicationsRequestPacket packet = new TeamApplicationsRequestPacket();
        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(TeamApplicationsRequestPacket.ID, buf);
    }

    /**
     * 请求团队成员信息
     */
    public static void requestTeamMembers(UUID teamUUID) {
        // The reply fills latestTeamMembersData and goes to TeamInfoUI or TeamMembersUI, whichever
        // is open.
        TeamMembersRequestPacket packet = new TeamMembersRequestPacket(teamUUID);
        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(TeamMembersRequestPacket.ID, buf);
    }

    /**
     * 请求团队关系数据
     */
    public static void requestTeamRelationData(UUID teamUUID) {
        // The reply fills latestTeamRelationData and refreshes TeamRelationUI if it is open.
        TeamRelationRequestPacket packet = new TeamRelationRequestPacket(teamUUID);
        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(TeamRelationRequestPacket.ID, buf);
    }

    /**
     * 发送团队关系更新包
     */
    public static void sendTeamRelationUpdate(TeamRelationUpdatePacket updatePacket) {
        // Encodes the caller's update packet and sends it; the change shows locally only once a
        // new relation reply arrives.
        var buf = PacketByteBufs.create();
        updatePacket.encode(buf);
        ClientPlayNetworking.send(TeamRelationUpdatePacket.ID, buf);
    }

    // 辅助方法：根据 UUID 查找实体
    public static class_1297 getEntityByUUID(UUID uuid) {
        // 遍历客户端世界中的所有实体，寻找符合 UUID 的实体
        class_638 clientWorld = class_310.method_1551().field_1687;
        // Returns null when no client world is loaded or when no entity matches. Each call scans
        // every entity from method_18112, so resolving a squad of k UUIDs costs k full scans.
        if (clientWorld != null) {

            for (class_1297 entity : clientWorld.method_18112()) {
                if (entity.method_5667().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Writes an int count followed by each UUID, the layout the squad receivers above read back.
     * For example, two ids give 4 bytes of count plus two UUID entries.
     */
    public static void sendSelectionPacket(List<UUID> selectedEntityIds) {
        var buf = new class_2540(Unpooled.buffer());
        buf.writeInt(selectedEntityIds.size()); // 写入实体数量
        for (UUID id : selectedEntityIds) {
            buf.method_10797(id); // 写入 UUID
        }

        // 发送数据包
        ClientPlayNetworking.send(SelectionPacket.ID, buf);
    }

    /**
     * 发送指令数据包
     *
     * @param command   指令内容
     * @param queueMode 是否使用队列模式
     */
    public static void sendCommandPacket(String command, boolean queueMode) {
        // 清空选择渲染和目标位置
        minelio.hundred_years_war.freecam.selection.SelectionHandler.clearAllRendering();
        // Local previews are cleared before sending. The payload is the command string followed by
        // the queue flag.
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10814(command);
        buf.writeBoolean(queueMode);  // 添加队列标识

        ClientPlayNetworking.send(CommandPacket.ID, buf);
    }

    /**
     * Rendering is cleared and the selection is read before the hit type is checked, so a
     * non-block hit still wipes the previews but sends nothing.
     */
    public static void sendMoveCommandPacket(class_239 result, boolean queueMode, boolean formationMode) {
        // 清空选择渲染和目标位置
        minelio.hundred_years_war.freecam.selection.SelectionHandler.clearAllRendering();

        // 获取选中的实体列表，准备更新其目标位置
        List<class_1297> selectedEntities = minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().getSelectedEntities();

        if (!(result instanceof class_3965)) return;

        class_3965 blockResult = (class_3965) result;
        class_2338 targetPos = blockResult.method_17777();

        // 如果未命中方块，使用命中坐标作为目标位置
        if (blockResult.method_17783() == class_239.class_240.field_1333) {
            // For a miss, the target comes from the hit coordinates, and the (int) cast truncates
            // toward zero: x = -3.7 becomes -3 rather than -4, and 5.9 becomes 5.
            class_243 hitLocation = blockResult.method_17784();
            targetPos = new class_2338((int) hitLocation.field_1352, (int) hitLocation.field_1351, (int) hitLocation.field_1350);
        }

        // 根据编队模式更新实体的目标位置
        if (!formationMode) {
            // 非编队模式，直接设置目标位置
            for (class_1297 selectedEntity : selectedEntities) {
                // Each selected entity's local move preview is set to the same block. The
                // single-entity override further down runs after these loops, so it only changes
                // what is written to the packet.
                minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().updateTargetPos(selectedEntity, targetPos);
            }
        } else {
            // 编队模式，设置编队目标位置
            for (class_1297 selectedEntity : selectedEntities) {
                // In formation mode, each entity receives the shared block as a formation target
                // through updateFormTargetPos.
                minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().updateFormTargetPos(selectedEntity, targetPos);
            }
        }

        // 准备数据包
        var buf = new class_2540(Unpooled.buffer());
        // Payload order, which the server must read back in the same order: the original block hit
        // result, the queue flag, the formation flag, then a formation name. The recomputed
        // targetPos is only used for the local preview and is not written.
        buf.method_17813(blockResult);
        buf.writeBoolean(queueMode);
        // 如果选中的实体数量为1，则不使用编队模式
        if (minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().getSelectedEntities().size() == 1) {
            // For example, one selected entity with formationMode true sends a formation flag of
            // false and the name "loose".
            formationMode = false;
        }

        // 标记是否需要队形信息
        buf.writeBoolean(formationMode);

        // 如果是编队模式，写入队形类型
        if (formationMode) {
            // The formation name is whatever CommandWheelHandler currently holds; without
            // formation, the fixed name "loose" is written so the string field is present either
            // way.
            buf.method_10814(minelio.hundred_years_war.freecam.ui.wheel.CommandWheelHandler.getInstance().getCurrentFormation());
        } else {
            buf.method_10814("loose");
        }

        // 发送数据包
        ClientPlayNetworking.send(MoveCommandPacket.ID, buf);
    }

    /**
     * Only entity hits are handled; any other hit type returns after the previews have been
     * cleared.
     */
    public static void sendTargetUpdatePacket(class_239 result, boolean queueMode) {
        // 清除选择和渲染状态
        minelio.hundred_years_war.freecam.selection.SelectionHandler.clearAllRendering();

        if (!(result instanceof class_3966)) return;

        class_3966 entityHitResult = (class_3966) result;
        class_1297 targetEntity = entityHitResult.method_17782();
        UUID targetUUID = targetEntity.method_5667();

        // 获取选中的实体列表
        List<class_1297> selectedEntities = minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().getSelectedEntities();

        // 更新目标实体
        for (class_1297 selectedEntity : selectedEntities) {
            // Every selected entity's local preview target is set to the hit entity before
            // sending.
            minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().updateTarget(selectedEntity, targetEntity);
        }

        // 构造并发送数据包
        var buf = new class_2540(Unpooled.buffer());
        // Payload is the target's UUID followed by the queue flag.
        buf.method_10797(targetUUID);
        buf.writeBoolean(queueMode);

        ClientPlayNetworking.send(TargetUpdatePacket.ID, buf);
    }

    /**
     * Same flow and payload layout as sendMoveCommandPacket, but the previews use the attack
     * variants and the packet goes to the MoveAttackCommandPacket channel.
     */
    public static void sendMoveAttackCommandPacket(class_239 result, boolean queueMode, boolean formationMode) {
        // 清空选择渲染和目标位置
        minelio.hundred_years_war.freecam.selection.SelectionHandler.clearAllRendering();

        // 获取选中的实体列表
        List<class_1297> selectedEntities = minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().getSelectedEntities();

        if (!(result instanceof class_3965)) return;

        class_3965 blockResult = (class_3965) result;
        class_2338 targetPos = blockResult.method_17777();

        // 如果未命中方块，使用命中坐标作为目标位置
        if (blockResult.method_17783() == class_239.class_240.field_1333) {
            class_243 hitLocation = blockResult.method_17784();
            // Misses are turned into a block by truncating each coordinate toward zero, exactly as
            // in the move command.
            targetPos = new class_2338((int) hitLocation.field_1352, (int) hitLocation.field_1351, (int) hitLocation.field_1350);
        }

        // 根据编队模式更新攻击目标位置
        if (!formationMode) {
            // 非编队模式，直接设置目标位置
            for (class_1297 selectedEntity : selectedEntities) {
                minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().updateAttackTargetPos(selectedEntity, targetPos);
            }
        } else {
            // 编队模式，设置编队攻击目标位置
            for (class_1297 selectedEntity : selectedEntities) {
                minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().updateFormAttackTargetPos(selectedEntity, targetPos);
            }
        }

        // 准备数据包
        var buf = new class_2540(Unpooled.buffer());
        buf.method_17813(blockResult);
        buf.writeBoolean(queueMode);
        // 如果选中的实体数量为1，则不使用编队模式
        if (minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().getSelectedEntities().size() == 1) {
            // A single selected entity forces the formation flag off, as in the move command. This
            // happens after the preview loops above.
            formationMode = false;
        }

        // 标记是否需要队形信息
        buf.writeBoolean(formationMode);

        // 如果是编队模式，写入队形类型
        if (formationMode) {
            buf.method_10814(minelio.hundred_years_war.freecam.ui.wheel.CommandWheelHandler.getInstance().getCurrentFormation());
        } else {
            buf.method_10814("loose");
        }

        // The payload ends with the formation name, or "loose" when formation is off.
        ClientPlayNetworking.send(MoveAttackCommandPacket.ID, buf);
    }


    public static void sendBuildCommandPacket(class_2338 buildPos, String templateName, class_2470 rotation) {
        // A null position returns before anything is written or sent; the previews are not touched
        // in this method.
        if (buildPos == null) return;

        // 准备数据包
        var buf = new class_2540(Unpooled.buffer());
        // Payload order: the block position, then the template name string, then the rotation.
        buf.method_10807(buildPos);  // 写入目标位置
        buf.method_10814(templateName);          // 写入建造图纸名
        buf.method_10817(rotation);         // 写入旋转角度

        // 发送数据包
        ClientPlayNetworking.send(BuildCommandPacket.ID, buf);
    }

    /**
     * Takes a block hit directly, so no type check or miss handling is done. Each selected entity
     * gets the hit's method_17777 block as a local patrol point.
     */
    public static void sendPatrolPointPacket(class_3965 hitResult, boolean queueMode) {
        // 清空选择渲染和目标位置
        minelio.hundred_years_war.freecam.selection.SelectionHandler.clearAllRendering();

        // 获取选中的实体列表，准备更新其目标位置
        List<class_1297> selectedEntities = minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().getSelectedEntities();

        // 更新实体的巡逻点
        for (class_1297 selectedEntity : selectedEntities) {
            minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().updatePatrolPoint(selectedEntity, hitResult.method_17777());
        }

        // 准备数据包
        var buf = new class_2540(Unpooled.buffer());
        // Payload is the full block hit result followed by the queue flag.
        buf.method_17813(hitResult);
        buf.writeBoolean(queueMode);
        // 发送数据包

        ClientPlayNetworking.send(PatrolPointPacket.ID, buf);
    }

    /**
     * Every selected entity's local follow preview is set to the hit entity; the packet carries
     * only that entity's UUID and the queue flag.
     */
    public static void sendFollowTargetPacket(class_3966 hitResult, boolean queueMode) {
        // 清空选择渲染和目标位置
        minelio.hundred_years_war.freecam.selection.SelectionHandler.clearAllRendering();

        // 获取选中的实体列表，准备更新其跟随目标
        List<class_1297> selectedEntities = minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().getSelectedEntities();

        // 更新实体的跟随目标
        for (class_1297 selectedEntity : selectedEntities) {
            minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().updateFollowTarget(selectedEntity, hitResult.method_17782());
        }

        // 准备数据包
        var buf = new class_2540(Unpooled.buffer());
        buf.method_10797(hitResult.method_17782().method_5667());
        buf.writeBoolean(queueMode);
        // 发送数据包

        ClientPlayNetworking.send(FollowTargetPacket.ID, buf);
    }

    public static void sendPatrolPointsRequestPacket(class_1297 selectedEntity) {
        // Sends only the entity's UUID. The server's answer arrives on the PatrolPointsPacket
        // receiver, which writes the points into patrolPointsMap.
        class_2540 buf = new class_2540(Unpooled.buffer());

        // 发送选中实体的 UUID
        buf.method_10797(selectedEntity.method_5667());

        // 发送数据包
        ClientPlayNetworking.send(PatrolPointsRequestPacket.ID, buf);
    }

    public static void sendSquadCreatePacket(int numberPressed) {
        // Writes the pressed number as an int and nothing else.
        class_2540 buf = new class_2540(Unpooled.buffer());

        // 写入按下的编号
        buf.writeInt(numberPressed);

        // 发送数据包
        ClientPlayNetworking.send(SquadCreatePacket.ID, buf);
    }

    public static void sendSelectSquadPacket(int numberPressed) {
        // Sends on SquadSelectPacket.ID, the same channel whose receiver above replaces the local
        // selection with the list of UUIDs the server sends back.
        class_2540 buf = new class_2540(Unpooled.buffer());

        // 写入按下的编号
        buf.writeInt(numberPressed);

        // 发送数据包
        ClientPlayNetworking.send(SquadSelectPacket.ID, buf);
    }

    // 发送指挥官添加实体数据包
    public static void sendCommandStaffAddEntityPacket(UUID staffUUID, UUID entityUUID, boolean isAdding) {
        // Payload: staff UUID, entity UUID, then a flag telling whether the entity is being added.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10797(staffUUID);
        buf.method_10797(entityUUID);
        buf.writeBoolean(isAdding);
        ClientPlayNetworking.send(CommandStaffAddEntityPacket.ID, buf);
    }

    // 发送指挥官移动数据包 - 不使用编队
    public static void sendCommandStaffMovePacket(UUID staffUUID, class_2338 targetPos, int priority) {
        // Convenience overload that passes a formation flag of false.
        sendCommandStaffMovePacket(staffUUID, targetPos, priority, false);
    }

    // 发送指挥官移动数据包 - 添加编队参数
    public static void sendCommandStaffMovePacket(UUID staffUUID, class_2338 targetPos, int priority, boolean formationMode) {
        // Payload: staff UUID, target block, priority int and formation flag, then the current
        // formation name, which is written even when the flag is false.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10797(staffUUID);
        buf.method_10807(targetPos);
        buf.writeInt(priority);
        buf.writeBoolean(formationMode);
        buf.method_10814(CommandWheelHandler.getInstance().getCurrentFormation());
        ClientPlayNetworking.send(CommandStaffMovePacket.ID, buf);
    }

    // 发送指挥官跟随数据包
    public static void sendCommandStaffFollowPacket(UUID staffUUID) {
        // Only the staff UUID is sent.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10797(staffUUID);
        ClientPlayNetworking.send(CommandStaffFollowPacket.ID, buf);
    }

    // 发送指挥官攻击数据包
    public static void sendCommandStaffAttackPacket(UUID staffUUID, UUID targetEntityUUID) {
        // Payload is the staff UUID followed by the target entity's UUID.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10797(staffUUID);
        buf.method_10797(targetEntityUUID);
        ClientPlayNetworking.send(CommandStaffAttackPacket.ID, buf);
    }

    // 发送攻城模式切换数据包
    public static void sendSiegeModeTogglePacket(boolean newState) {
        // Sends the new siege-mode state as a single boolean; no local state is changed here.
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(newState);
        ClientPlayNetworking.send(SiegeModeTogglePacket.ID, buf);
    }

    // 发送瞄准目标炮击数据包
    public static void sendBombardPositionPacket(class_243 position) {
        // 获取队列模式状态
        boolean queueMode = minelio.hundred_years_war.freecam.config.keys.HotKeyManager.getQueueMode();

        // 只有在非队列模式下才清空之前的命令表示
        if (!queueMode) {
            // Queue mode is read from HotKeyManager instead of being passed in. When queuing,
            // earlier previews are kept so the queued bombard target is shown alongside them.
            minelio.hundred_years_war.freecam.selection.SelectionHandler.clearAllRendering();
        }

        // A non-null position sets a bombard target only on selected entities that implement
        // PositionAttackable and skips the rest; a null position clears the targets of the
        // selected entities.
        if (position != null) {
            // 更新被选中的实体的炮击目标位置
            List<class_1297> selectedEntities = minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().getSelectedEntities();
            for (class_1297 entity : selectedEntities) {
                if (entity instanceof PositionAttackable) {
                    // 将坐标转换为方块位置
                    class_2338 bombardTarget = new class_2338((int) position.field_1352, (int) position.field_1351, (int) position.field_1350);
                    minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().updateBombardTarget(entity, bombardTarget);
                }
            }
        } else {
            // 清除被选中的实体的炮击目标位置
            minelio.hundred_years_war.freecam.selection.SelectionHandler.getInstance().clearSelectedBombardTargets();
        }

        // 发送数据包
        class_2540 buf = PacketByteBufs.create();
        // Payload is three doubles, a clear flag and the queue flag. A clear request also sends
        // zeros, so the server has to rely on the flag; a real target at (0, 0, 0) is sent with
        // the flag false.
        if (position != null) {
            buf.writeDouble(position.field_1352);
            buf.writeDouble(position.field_1351);
            buf.writeDouble(position.field_1350);
            buf.writeBoolean(false); // 不是清除目标
        } else {
            // 如果position为null，则发送清除目标的数据包
            buf.writeDouble(0);
            buf.writeDouble(0);
            buf.writeDouble(0);
            buf.writeBoolean(true); // 清除目标
        }
        // 添加队列模式标识
        buf.writeBoolean(queueMode);
        ClientPlayNetworking.send(BombardPositionPacket.ID, buf);
    }

    /**
     * 请求招募数据
     *
     * @param categoryId 兵种类别ID，为null时发送不带类别的请求
     */
    public static void requestRecruitmentData(String categoryId) {
        // A null category selects the no-argument request constructor. Each reply is stored in
        // latestRecruitmentData under its own category id.
        RecruitmentDataRequestPacket packet = categoryId != null ?
            new RecruitmentDataRequestPacket(categoryId) :
            new RecruitmentDataRequestPacket();

        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(RecruitmentDataRequestPacket.ID, buf);
    }

    /**
     * 发送招募配置更新
     *
     * @param categoryId 兵种类别ID
     * @param unitTypeId 兵种类型ID
     * @param level 等级
     */
    public static void sendRecruitmentConfigUpdate(String categoryId, String unitTypeId, int level) {
        // Sends the category, unit type and level to the server. The local recruitment cache
        // changes only when a later RecruitmentDataResponsePacket arrives.
        RecruitmentConfigUpdatePacket packet = new RecruitmentConfigUpdatePacket(categoryId, unitTypeId, level);
        var buf = PacketByteBufs.create();
        packet.encode(buf);
        ClientPlayNetworking.send(RecruitmentConfigUpdatePacket.ID, buf);
    }


}
