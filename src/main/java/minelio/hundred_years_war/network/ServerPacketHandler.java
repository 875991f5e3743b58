/*
 * Registers one server-side receiver per client-to-server packet channel, each keyed by the ID
 * constant its packet class exposes. Every receiver follows the same two steps: it decodes the
 * incoming buffer right away on the networking thread, then queues the packet's static handler on
 * the server thread through server.execute, passing the sending player and, where there is one,
 * the decoded packet. All game logic lives in the packet classes. This class only connects channel
 * IDs to those handlers and keeps reading separate from processing.
 */
package minelio.hundred_years_war.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import minelio.hundred_years_war.network.packets.BombardPositionPacket;
import minelio.hundred_years_war.network.packets.BuildCommandPacket;
import minelio.hundred_years_war.network.packets.CommandPacket;
import minelio.hundred_years_war.network.packets.CommandStaffAddEntityPacket;
import minelio.hundred_years_war.network.packets.CommandStaffAttackPacket;
import minelio.hundred_years_war.network.packets.CommandStaffFollowPacket;
import minelio.hundred_years_war.network.packets.CommandStaffMovePacket;
import minelio.hundred_years_war.network.packets.FollowTargetPacket;
import minelio.hundred_years_war.network.packets.FreecamTogglePacket;
import minelio.hundred_years_war.network.packets.MoveAttackCommandPacket;
import minelio.hundred_years_war.network.packets.MoveCommandPacket;
import minelio.hundred_years_war.network.packets.PatrolPointPacket;
import minelio.hundred_years_war.network.packets.PatrolPointsRequestPacket;
import minelio.hundred_years_war.network.packets.RecruitmentConfigUpdatePacket;
import minelio.hundred_years_war.network.packets.RecruitmentDataRequestPacket;
import minelio.hundred_years_war.network.packets.RelationRequestPacket;
import minelio.hundred_years_war.network.packets.RelationUpdatePacket;
import minelio.hundred_years_war.network.packets.SelectionPacket;
import minelio.hundred_years_war.network.packets.SiegeModeTogglePacket;
import minelio.hundred_years_war.network.packets.SquadCreatePacket;
import minelio.hundred_years_war.network.packets.SquadSelectPacket;
import minelio.hundred_years_war.network.packets.TargetUpdatePacket;
import minelio.hundred_years_war.network.packets.TeamApplicationsRequestPacket;
import minelio.hundred_years_war.network.packets.TeamCreateRequestPacket;
import minelio.hundred_years_war.network.packets.TeamInfoRequestPacket;
import minelio.hundred_years_war.network.packets.TeamJoinRequestPacket;
import minelio.hundred_years_war.network.packets.TeamLeaveRequestPacket;
import minelio.hundred_years_war.network.packets.TeamListRequestPacket;
import minelio.hundred_years_war.network.packets.TeamManageRequestPacket;
import minelio.hundred_years_war.network.packets.TeamMembersRequestPacket;
import minelio.hundred_years_war.network.packets.TeamRelationRequestPacket;
import minelio.hundred_years_war.network.packets.TeamRelationUpdatePacket;

/**
 * 服务端数据包处理器
 */
public class ServerPacketHandler {

    /**
     * Must be called once during server-side initialisation, before clients send any of these
     * packets. Fabric's registerGlobalReceiver returns false and keeps the existing receiver when
     * a channel ID already has one, so a second call here adds no receivers. Each channel is
     * independent, so the order of the blocks below has no effect.
     */
    public static void registerReceivers() {
        // 注册关系数据请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(RelationRequestPacket.RELATION_REQUEST_PACKET_ID, (server, player, handler, buf, responseSender) -> {
            // 读取包数据
            RelationRequestPacket.decode(buf);
            // 在服务端线程中异步处理
            server.execute(() -> RelationRequestPacket.handle(player));
        });

        // 注册关系更新包接收器
        ServerPlayNetworking.registerGlobalReceiver(RelationUpdatePacket.RELATION_UPDATE_PACKET_ID, (server, player, handler, buf, responseSender) -> {
            // Decoding happens inside the callback, not in the queued task, because the
            // PacketByteBuf is only valid while the receiver is running and may be released once
            // it returns. The lambda below captures the decoded object, not the buffer.
            RelationUpdatePacket packet = RelationUpdatePacket.decode(buf);
            // server.execute moves handling from the networking thread onto the main server
            // thread. handleUpdate can then read and change game state without racing the tick
            // loop. It runs when the server next processes its queued tasks, so the sender sees
            // the effect after a short delay.
            server.execute(() -> RelationUpdatePacket.handleUpdate(player, packet));
        });

        // 注册队伍信息请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                TeamInfoRequestPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    // The result is discarded because the handler only needs the sender. The
                    // decode call still runs inside the callback, so whatever it reads from the
                    // buffer is read while the buffer is valid.
                    TeamInfoRequestPacket.decode(buf);
                    // The reply depends only on which player sent the request, so handle takes the
                    // player and no packet.
                    server.execute(() -> TeamInfoRequestPacket.handle(player));
                }
        );

        // 注册创建队伍请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                TeamCreateRequestPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    // This is the standard shape for packets that carry data: decode into a local,
                    // which is effectively final, and let the queued lambda capture it. A new
                    // packet type needs the same two lines plus its import.
                    TeamCreateRequestPacket packet = TeamCreateRequestPacket.decode(buf);
                    // The handler gets both the sender and the request, so any check of the
                    // requested change against the sender's state happens on the server thread.
                    server.execute(() -> TeamCreateRequestPacket.handle(player, packet));
                }
        );

        // 注册申请加入队伍请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                TeamJoinRequestPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    TeamJoinRequestPacket packet = TeamJoinRequestPacket.decode(buf);
                    server.execute(() -> TeamJoinRequestPacket.handle(player, packet));
                }
        );

        // 注册退出队伍请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                TeamLeaveRequestPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    TeamLeaveRequestPacket packet = TeamLeaveRequestPacket.decode(buf);
                    server.execute(() -> TeamLeaveRequestPacket.handle(player, packet));
                }
        );

        // 注册队伍管理请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                TeamManageRequestPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    TeamManageRequestPacket packet = TeamManageRequestPacket.decode(buf);
                    server.execute(() -> TeamManageRequestPacket.handle(player, packet));
                }
        );

        // 注册选择数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                SelectionPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    // Selection, command and movement packets below all carry a payload and use
                    // the same decode-then-queue pattern.
                    SelectionPacket packet = SelectionPacket.decode(buf);
                    server.execute(() -> SelectionPacket.handle(player, packet));
                }
        );

        // 注册命令数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                CommandPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    CommandPacket packet = CommandPacket.decode(buf);
                    server.execute(() -> CommandPacket.handle(player, packet));
                }
        );

        // 注册移动命令数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                MoveCommandPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    // Decoded values such as positions or IDs are fixed at this point. Anything in
                    // the world they refer to is looked up later on the server thread, where it
                    // may have changed in the meantime.
                    MoveCommandPacket packet = MoveCommandPacket.decode(buf);
                    server.execute(() -> MoveCommandPacket.handle(player, packet));
                }
        );

        // 注册移动攻击命令数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                MoveAttackCommandPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    MoveAttackCommandPacket packet = MoveAttackCommandPacket.decode(buf);
                    server.execute(() -> MoveAttackCommandPacket.handle(player, packet));
                }
        );

        // 注册目标更新数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                TargetUpdatePacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    TargetUpdatePacket packet = TargetUpdatePacket.decode(buf);
                    // Handling runs on the server thread, so the target update is applied in order
                    // with other queued tasks from the same connection.
                    server.execute(() -> TargetUpdatePacket.handle(player, packet));
                }
        );

        // 注册建造命令数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                BuildCommandPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    BuildCommandPacket packet = BuildCommandPacket.decode(buf);
                    server.execute(() -> BuildCommandPacket.handle(player, packet));
                }
        );

        // 注册巡逻路线点数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                PatrolPointPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    PatrolPointPacket packet = PatrolPointPacket.decode(buf);
                    // Patrol points are handled one packet at a time in arrival order, because
                    // each receiver queues its task as soon as decoding finishes.
                    server.execute(() -> PatrolPointPacket.handle(player, packet));
                }
        );

        // 注册跟随目标数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                FollowTargetPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    FollowTargetPacket packet = FollowTargetPacket.decode(buf);
                    server.execute(() -> FollowTargetPacket.handle(player, packet));
                }
        );
        // 注册巡逻路线点请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                PatrolPointsRequestPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    PatrolPointsRequestPacket packet = PatrolPointsRequestPacket.decode(buf);
                    // Unlike the team list and applications requests, this request decodes into a
                    // packet and passes it on, so its handler receives request fields as well as
                    // the sender.
                    server.execute(() -> PatrolPointsRequestPacket.handle(player, packet));
                }
        );

        // 注册创建编队请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                SquadCreatePacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    SquadCreatePacket packet = SquadCreatePacket.decode(buf);
                    server.execute(() -> SquadCreatePacket.handle(player, packet));
                }
        );

        // 注册选择编队请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                SquadSelectPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    SquadSelectPacket packet = SquadSelectPacket.decode(buf);
                    server.execute(() -> SquadSelectPacket.handle(player, packet));
                }
        );

        // 注册团队关系请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                TeamRelationRequestPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    TeamRelationRequestPacket packet = TeamRelationRequestPacket.decode(buf);
                    // Only the team UUID reaches the handler. The getter is called inside the
                    // queued task on the already decoded object, not on the buffer, so reading it
                    // late is fine.
                    server.execute(() -> TeamRelationRequestPacket.handle(player, packet.getTeamUUID()));
                }
        );

        // 注册团队关系更新包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                TeamRelationUpdatePacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    TeamRelationUpdatePacket packet = TeamRelationUpdatePacket.decode(buf);
                    // Relation changes take the whole decoded packet through handleUpdate, the
                    // same way RelationUpdatePacket does above.
                    server.execute(() -> TeamRelationUpdatePacket.handleUpdate(player, packet));
                }
        );

        // 注册指挥杖添加实体数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                CommandStaffAddEntityPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    CommandStaffAddEntityPacket packet = CommandStaffAddEntityPacket.decode(buf);
                    // Command-staff packets each have their own channel, so adding an entity,
                    // moving, following and attacking are separate handlers rather than one packet
                    // with a mode field.
                    server.execute(() -> CommandStaffAddEntityPacket.handle(player, packet));
                }
        );

        // 注册指挥杖移动命令数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                CommandStaffMovePacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    CommandStaffMovePacket packet = CommandStaffMovePacket.decode(buf);
                    server.execute(() -> CommandStaffMovePacket.handle(player, packet));
                }
        );

        // 注册指挥杖跟随命令数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                CommandStaffFollowPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    CommandStaffFollowPacket packet = CommandStaffFollowPacket.decode(buf);
                    server.execute(() -> CommandStaffFollowPacket.handle(player, packet));
                }
        );

        // 注册指挥杖攻击命令数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                CommandStaffAttackPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    CommandStaffAttackPacket packet = CommandStaffAttackPacket.decode(buf);
                    // Attack orders are queued like every other packet. If the client sends follow
                    // and attack in quick succession, the server thread runs them in the order the
                    // receivers queued them.
                    server.execute(() -> CommandStaffAttackPacket.handle(player, packet));
                }
        );

        // 注册队伍列表请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                TeamListRequestPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    // Like the team info request, this one has no payload the handler uses. The
                    // decode result is dropped and only the sender is passed on.
                    TeamListRequestPacket.decode(buf);
                    server.execute(() -> TeamListRequestPacket.handle(player));
                }
        );

        // 注册队伍成员列表请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                TeamMembersRequestPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    TeamMembersRequestPacket packet = TeamMembersRequestPacket.decode(buf);
                    // As with the relation request, the handler takes the team UUID from the
                    // decoded packet, not the packet object itself.
                    server.execute(() -> TeamMembersRequestPacket.handle(player, packet.getTeamUUID()));
                }
        );

        // 注册申请列表请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                TeamApplicationsRequestPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    TeamApplicationsRequestPacket.decode(buf);
                    // Which applications come back depends only on the sender, because the handler
                    // gets nothing else.
                    server.execute(() -> TeamApplicationsRequestPacket.handle(player));
                }
        );

        // 注册攻城模式切换数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                SiegeModeTogglePacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    SiegeModeTogglePacket packet = SiegeModeTogglePacket.decode(buf);
                    // The toggle is decoded before queuing. The server acts on the value the
                    // client sent, not on a flip of whatever state the server holds when the task
                    // runs.
                    server.execute(() -> SiegeModeTogglePacket.handle(player, packet));
                }
        );

        // 注册炮击位置数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                BombardPositionPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    BombardPositionPacket packet = BombardPositionPacket.decode(buf);
                    // The bombard position is read from the buffer here and applied to the world
                    // only on the server thread.
                    server.execute(() -> BombardPositionPacket.handle(player, packet));
                }
        );

        // 注册招兵数据请求包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                RecruitmentDataRequestPacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    RecruitmentDataRequestPacket packet = RecruitmentDataRequestPacket.decode(buf);
                    // The request packet is passed on whole, so any fields it carries reach the
                    // handler, unlike the payload-free request types above.
                    server.execute(() -> RecruitmentDataRequestPacket.handle(player, packet));
                }
        );

        // 注册招兵配置更新包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                RecruitmentConfigUpdatePacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    RecruitmentConfigUpdatePacket packet = RecruitmentConfigUpdatePacket.decode(buf);
                    // Config changes sent by the client take effect only when handle runs on the
                    // server thread, not when the packet arrives.
                    server.execute(() -> RecruitmentConfigUpdatePacket.handle(player, packet));
                }
        );

        // 注册自由视角切换数据包接收器
        ServerPlayNetworking.registerGlobalReceiver(
                FreecamTogglePacket.ID,
                (server, player, handler, buf, responseSender) -> {
                    FreecamTogglePacket packet = FreecamTogglePacket.decode(buf);
                    // This is the last registration. A packet type missing from this method has no
                    // server receiver, so the server does not act on it.
                    server.execute(() -> FreecamTogglePacket.handle(player, packet));
                }
        );

    }
}
