/*
 * Turns mouse input into command-staff orders while the main hand holds a CommandStaffItem, no
 * screen is open and freecam is off, and cancels vanilla handling for the buttons it consumes.
 * Clicks are resolved by a camera-based pick that reaches 200 blocks. The result is sent as add,
 * remove, move, attack or follow packets through ClientPacketHandler, and local preview state is
 * kept in the CommandStaffHandler singleton. Right clicks split by duration: the press records a
 * time and a pick, and either the release or a later turnPlayer call acts on it. Three shared
 * fields make sure a long press fires once. Team membership is read from the staff's own NBT list.
 */
package minelio.hundred_years_war.client.mixins;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.client.utils.CommandPickSanitizer;
import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.utils.BlockTargetingHelper;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * 拦截鼠标点击事件，处理指挥棒功能
 */
@Mixin(MouseHandler.class)
public class CommandStaffMouseHandlerMixin {

    /**
     * MouseHandler's own client reference, reached through the shadow; every hook and helper here
     * reads the player, level, screen and camera from it.
     */
    @Shadow
    @Final
    private Minecraft minecraft;

    // 射线投射距离
    @Unique
    private static final int PICK_DISTANCE = 200;

    // 长按阈值（毫秒）
    @Unique
    private static final long LONG_PRESS_THRESHOLD_MS = 500;

    // 区域选择半径（格子）
    @Unique
    private static final double AREA_SELECT_RADIUS = 10.0;



    /**
     * Time of the last right-button press in milliseconds; zero means no press is being tracked,
     * which is what the turnPlayer hook tests before doing anything.
     */
    @Unique
    private long rightMousePressStartTime = 0;

    /**
     * Set once the turnPlayer hook has already run the long-press action, so the following release
     * does nothing but reset the state.
     */
    @Unique
    private boolean rightMouseLongPressHandled = false;

    /**
     * Pick captured at the moment the right button went down; release and long-press handling act
     * on this rather than on where the camera points later, and a null value makes the release do
     * nothing.
     */
    @Unique
    private HitResult lastHitResult = null;

    /**
     * 检查玩家是否在俯视（摄像机Pitch大于80度）
     */
    @Unique
    private boolean isLookingDown() {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // Positive X rotation is downward pitch, so only a camera tilted more than 80 degrees
        // below horizontal counts; looking straight down gives 90.
        return camera.getXRot() > 80.0f;
    }

    /**
     * Runs before vanilla onPress for every mouse button event; cancelling it keeps the game from
     * also attacking or using items with the staff.
     */
    @Inject(method = "onPress(JIII)V", at = @At("HEAD"), cancellable = true)
    private void onCommandStaffPress(long window, int button, int action, int mods, CallbackInfo ci) {
        // The wheel release is handled before the screen, freecam and item checks below, so
        // releasing the middle button closes a staff-opened wheel even when the rest of this
        // method would bail out.
        if (minecraft.getWindow().getWindow() == window && button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE
                && action == GLFW.GLFW_RELEASE) {
            // Only a wheel opened by the command staff trigger is released here; if none is open
            // this returns false and processing continues.
            if (CommandWheelHandler.getInstance().releaseCommandWheel(CommandWheelHandler.OpenTrigger.COMMAND_STAFF)) {
                ci.cancel();
                return;
            }
        }

        // 检查窗口和游戏状态
        if (minecraft.getWindow().getWindow() != window ||
                minecraft.player == null ||
                minecraft.screen != null) {
            // Events for another window, with no player, or while a GUI screen is open go to
            // vanilla untouched.
            return;
        }

        // 自由视角模式下忽略所有鼠标点击
        if (Freecam.isEnabled()) {
            return;
        }

        // 检查主手是否持有指挥棒
        ItemStack mainHandItem = minecraft.player.getMainHandItem();
        // Any click with something else in the main hand, including when the staff is only in the
        // off hand, is left to vanilla.
        if (mainHandItem.isEmpty() || !(mainHandItem.getItem() instanceof CommandStaffItem)) {
            return;
        }

        // The staff's item UUID goes into every packet so the receiver can tell which staff issued
        // the order.
        UUID staffUUID = CommandStaffItem.getItemUUID(mainHandItem);

        // 中键 - 打开编队指挥轮盘
        if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE && action == GLFW.GLFW_PRESS) {
            // 播放挥动动画
            minecraft.player.swing(InteractionHand.MAIN_HAND);
            // The wheel opens on press and stays open until the middle-button release at the top
            // of this method releases it.
            CommandWheelHandler.getInstance().openFormationCommandWheel(CommandWheelHandler.OpenTrigger.COMMAND_STAFF);
            ci.cancel();
        }
        // 左键 - 控制移动 + 追击目标
        else if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS) {
            // 播放挥动动画
            minecraft.player.swing(InteractionHand.MAIN_HAND);
            // Vanilla is cancelled even when handleLeftClick finds nothing, so the staff never
            // attacks or breaks blocks directly.
            handleLeftClick(staffUUID, mainHandItem);
            ci.cancel();
        }
        // 右键 - 选择单元/清除选择
        else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            // Right-click presses are only recorded; the decision between short and long press
            // waits for the release or for the turnPlayer hook.
            if (action == GLFW.GLFW_PRESS) {
                // 记录按下时间，不立即处理
                rightMousePressStartTime = System.currentTimeMillis();
                // Clearing the flag here starts a fresh press, so a long press from an earlier
                // click cannot suppress this one.
                rightMouseLongPressHandled = false;
                // 立即进行射线追踪
                lastHitResult = performStaffRayTrace(mainHandItem);
                // 播放挥动动画
                minecraft.player.swing(InteractionHand.MAIN_HAND);
                ci.cancel();
            } else if (action == GLFW.GLFW_RELEASE) {
                // With the 500 ms threshold, holding for 300 ms is a short click and 700 ms is a
                // long press, unless turnPlayer already handled it.
                long pressDuration = System.currentTimeMillis() - rightMousePressStartTime;

                // A null pick means the trace had no player or the block sanitizer returned null
                // at press time, and then the release only resets state.
                if (lastHitResult != null) {
                    if (pressDuration >= LONG_PRESS_THRESHOLD_MS) {
                        // 长按 - 区域选择或清除选择（若视角转动时尚未处理）
                        if (!rightMouseLongPressHandled) {
                            // Sneak state is read at release, not at press, so pressing Shift
                            // mid-hold turns a long press from area select into clear.
                            if (minecraft.player.isShiftKeyDown()) {
                                // 潜行时长按 - 清除选择
                                handleClearSelection(staffUUID, mainHandItem);
                            } else {
                                handleAreaSelection(staffUUID, mainHandItem, lastHitResult);
                            }
                        }
                    } else {
                        // 短按 - 选择单元
                        if (!rightMouseLongPressHandled) {
                            handleRightClick(staffUUID, mainHandItem, minecraft.player.isShiftKeyDown());
                        }
                    }
                }

                // Resetting all three fields ends the press so the turnPlayer hook stops checking
                // it; this runs whether or not any action fired.
                rightMousePressStartTime = 0;
                rightMouseLongPressHandled = false;
                lastHitResult = null;
                ci.cancel();
            }
        }
    }

    /**
     * 执行指挥棒专用射线追踪，跳过已在队伍中的单位（潜行时除外）
     */
    @Unique
    private HitResult performStaffRayTrace(ItemStack staffItem) {
        // Default pick that keeps units under the player's control pickable; only the left click
        // asks to skip them.
        return performStaffRayTrace(staffItem, false);
    }

    /**
     * Picks the nearest entity along the camera ray that is closer than the first solid block,
     * falling back to the block hit or to a synthetic miss at full range. Block and miss results
     * always come back as BlockHitResult, which the callers rely on when they cast.
     */
    @Unique
    private HitResult performStaffRayTrace(ItemStack staffItem, boolean ignoreControlledEntities) {
        Player player = minecraft.player;
        if (player == null) {
            return null;
        }

        // 获取摄像机位置和方向（摄像机跟随玩家位置）
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // The camera position and rotation are used instead of the player's eyes, so third-person
        // views aim where the screen points.
        Vec3 eyePos = camera.getPosition();
        Vec3 lookVec = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());

        // The end point lies PICK_DISTANCE, 200 blocks, along the unit look vector.
        Vec3 targetPos = eyePos.add(lookVec.x * PICK_DISTANCE, lookVec.y * PICK_DISTANCE, lookVec.z * PICK_DISTANCE);

        // 首先进行方块射线追踪（指挥棒射线直接穿透水面和流体）
        BlockHitResult blockResult = minecraft.level.clip(
                new ClipContext(eyePos, targetPos,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player)
        );
        // The sanitizer may replace the clip result or return null; the null case is treated as no
        // usable target.
        blockResult = CommandPickSanitizer.sanitizeBlockHitResult(minecraft.level, player, eyePos, targetPos, blockResult);

        // 如果方块射线返回null，直接返回null
        if (blockResult == null) {
            return null;
        }

        // Squared distance to the block, so it can be compared directly with the squared entity
        // distances below; a miss leaves it at MAX_VALUE so any entity hit wins.
        double blockDistance = Double.MAX_VALUE;
        if (blockResult.getType() != HitResult.Type.MISS) {
            blockDistance = eyePos.distanceToSqr(blockResult.getLocation());
        }

        // 搜索生物实体
        Entity closestEntity = null;
        Vec3 closestHitPos = null;
        double closestDistance = Double.MAX_VALUE;

        // 获取搜索范围内的实体（使用摄像机位置）
        AABB searchBox = new AABB(
                eyePos.x - PICK_DISTANCE, eyePos.y - PICK_DISTANCE, eyePos.z - PICK_DISTANCE,
                eyePos.x + PICK_DISTANCE, eyePos.y + PICK_DISTANCE, eyePos.z + PICK_DISTANCE
        );

        // 获取所有可能的实体
        List<Entity> entities = minecraft.level.getEntities(player, searchBox);

        // Read once before the loop; while sneaking, units already in the team stay pickable so
        // they can be clicked off the team.
        boolean isShiftDown = player.isShiftKeyDown();

        for (Entity entity : entities) {
            // getEntities already leaves out the player passed to it; dead or non-pickable
            // entities are skipped here.
            if (entity == player || !entity.isAlive() || !entity.isPickable()) {
                continue;
            }
            if (ignoreControlledEntities && shouldIgnoreControlledEntity(entity)) {
                continue;
            }

            // 跳过已经在队伍中的实体（除非按住潜行键，用于多选操作）
            if (!isShiftDown && entity instanceof BaseCombatEntity) {
                if (isEntityInTeam(staffItem, entity.getUUID())) {
                    continue;
                }
            }

            // 检查实体的包围盒是否与射线相交
            AABB entityBox = entity.getBoundingBox().inflate(0.3);
            // Growing each box by 0.3 on every side makes small or thin units easier to click;
            // clip returns the point where the ray enters that box.
            Optional<Vec3> hitPos = entityBox.clip(eyePos, targetPos);

            if (hitPos.isPresent()) {
                double distance = eyePos.distanceToSqr(hitPos.get());
                // Both distances are squared: a block hit 10 blocks away gives 100, so an entity
                // hit 12 blocks away (144) is behind the block and rejected, while one at 8 blocks
                // (64) becomes the candidate if nothing nearer was found.
                if (distance < closestDistance && distance < blockDistance) {
                    closestDistance = distance;
                    closestEntity = entity;
                    closestHitPos = hitPos.get();
                }
            }
        }

        // 返回结果
        if (closestEntity != null) {
            // 返回实体命中结果
            return new EntityHitResult(closestEntity, closestHitPos);
        } else if (blockResult.getType() != HitResult.Type.MISS) {
            // 返回方块命中结果
            return blockResult;
        } else {
            // 返回基于摄像机位置的missed结果
            BlockPos targetBlockPos = BlockPos.containing(targetPos);
            // A miss still carries the far end point and a block position there, so orders aimed
            // at the sky or beyond range target the point 200 blocks out.
            return BlockHitResult.miss(targetPos, Direction.getNearest(lookVec.x, lookVec.y, lookVec.z), targetBlockPos);
        }
    }

    /**
     * True only for combat units whose relation with the local player is CONTROL; every other
     * entity stays pickable.
     */
    @Unique
    private boolean shouldIgnoreControlledEntity(Entity entity) {
        if (!(entity instanceof BaseCombatEntity)) {
            return false;
        }
        RelationSystem.RelationType relation = ClientRelationHelper.getInstance().getRelationWithPlayer(entity);
        return relation == RelationSystem.RelationType.CONTROL;
    }

    /**
     * 检查实体是否已经在队伍中
     */
    @Unique
    private boolean isEntityInTeam(ItemStack staffItem, UUID entityUUID) {
        // Membership comes from the TeamEntityUUIDs string list stored on the staff stack, so it
        // reflects the NBT the client currently holds, not the packets this class has sent.
        CompoundTag nbt = ItemStackNbtCompat.getTag(staffItem);
        if (nbt != null && nbt.contains("TeamEntityUUIDs", Tag.TAG_LIST)) {
            ListTag uuidList = nbt.getList("TeamEntityUUIDs", Tag.TAG_STRING);
            String entityUUIDString = entityUUID.toString();

            // Linear scan comparing string forms; the method returns false when the tag or list is
            // absent.
            for (int i = 0; i < uuidList.size(); i++) {
                if (uuidList.getString(i).equals(entityUUIDString)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 处理左键点击 - 控制移动和追击目标（合并为一个功能）
     * 使用与右键相同的射线追踪机制，确保逻辑一致
     */
    @Unique
    private void handleLeftClick(UUID staffUUID, ItemStack staffItem) {
        Player player = minecraft.player;
        // Outside creative, or in creative without the control-all setting, the pick skips the
        // player's own units so the click passes through them to an enemy or the ground behind.
        boolean ignoreControlledEntities = !player.isCreative() || !ClientCreativeModeSettings.canControlAllUnits();
        HitResult hitResult = performStaffRayTrace(staffItem, ignoreControlledEntities);
        if (hitResult == null) {
            return;
        }
        CommandStaffHandler handler = CommandStaffHandler.getInstance();
        // Read before any packet is sent so the message matches the team state at click time.
        boolean hasFormation = handler.hasActiveFormationInTeam();

        if (hitResult.getType() == HitResult.Type.ENTITY) {
            // Left click entity: only registers attack target; does not override move target.
            EntityHitResult entityHit = (EntityHitResult) hitResult;
            Entity target = entityHit.getEntity();
            // Entity hits on non-living entities produce no order and no message.
            if (target instanceof LivingEntity) {
                handler.setAttackTargetEntity(target);
                ClientPacketHandler.sendCommandStaffAttackPacket(staffUUID, target.getUUID());
                player.displayClientMessage(Component.translatable("message.hundred_years_war.command_staff.attack"), true);
            }
        } else if (hitResult.getType() == HitResult.Type.BLOCK || hitResult.getType() == HitResult.Type.MISS) {
            // Left click ground: attack-move to the target position (mode 3).
            BlockHitResult blockHit = (BlockHitResult) hitResult;
            // The cast holds because performStaffRayTrace returns BlockHitResult for both BLOCK
            // and MISS; a miss resolves from a point 200 blocks along the look direction.
            BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(minecraft.level, blockHit);

            handler.setAttackMoveBlockPos(targetPos);
            // Mode 3 is the attack-move mode named in the comment above, while every right-click
            // move in this class uses mode 1.
            ClientPacketHandler.sendCommandStaffMovePacket(staffUUID, targetPos, 3);

            if (hasFormation) {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.command_staff.formation_move_attack"), true);
            } else {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.command_staff.move_attack"), true);
            }
        }
    }

    /**
     * 处理右键点击 - 选择单元、控制移动、跟随
     */
    @Unique
    private void handleRightClick(UUID staffUUID, ItemStack staffItem, boolean isShiftDown) {
        // 使用按下右键时获取的射线结果
        if (lastHitResult == null) {
            return;
        }
        // The press-time pick is kept in a local so the logic below does not depend on the field.
        HitResult originalHitResult = lastHitResult;

        Player player = minecraft.player;
        CommandStaffHandler handler = CommandStaffHandler.getInstance();
        boolean hasFormation = handler.hasActiveFormationInTeam();

        // 处理俯视状态（摄像机Pitch大于80度）
        if (isLookingDown()) {
            // 俯视状态下右键点击，直接发送跟随指令
            handler.clearRenderData(); // 清除移动目标渲染
            // Looking down overrides whatever was picked: the local move preview is cleared and
            // the team is told to follow the player, with no further checks.
            ClientPacketHandler.sendCommandStaffFollowPacket(staffUUID);
            player.displayClientMessage(Component.translatable("message.hundred_years_war.command_staff.follow"), true);
            return;
        }

        // 处理潜行+右键
        if (isShiftDown) {
            // Sneak picks do not skip team members, so this branch can see a unit already in the
            // team.
            if (originalHitResult.getType() == HitResult.Type.ENTITY) {
                EntityHitResult entityHit = (EntityHitResult) originalHitResult;
                Entity targetEntity = entityHit.getEntity();
                handler.setTargetEntity(targetEntity);

                // 已在队伍中的可控实体，从队伍中移除
                if (targetEntity instanceof BaseCombatEntity) {
                    BaseCombatEntity combatEntity = (BaseCombatEntity) targetEntity;
                    // A rider on a combat mount is resolved to the mount, so the mount's UUID is
                    // the one looked up and removed.
                    BaseCombatEntity entityToProcess = getActualEntity(combatEntity);

                    // The false flag makes the add-entity packet a removal; only a controllable
                    // unit already on the team is removed, and anything else falls through to a
                    // move order.
                    if (canPlayerControl(player, entityToProcess) && isEntityInTeam(staffItem, entityToProcess.getUUID())) {
                        ClientPacketHandler.sendCommandStaffAddEntityPacket(staffUUID, entityToProcess.getUUID(), false);
                        return;
                    }
                }
            }

            // 否则移动到目标位置
            BlockPos movePos = getBlockPosFromHitResult(originalHitResult);

            // An entity that was not removed becomes a move target at its own block position;
            // otherwise the block or miss point is resolved into a target.
            handler.setTargetBlockPos(movePos);
            // Mode 1 is the plain move used by every right-click move order.
            ClientPacketHandler.sendCommandStaffMovePacket(staffUUID, movePos, 1);
            displayStandardMoveMessage(player, hasFormation);
            return;
        }

        // 处理普通右键点击
        // 优先处理实体的选择
        if (originalHitResult.getType() == HitResult.Type.ENTITY) {
            EntityHitResult entityHit = (EntityHitResult) originalHitResult;
            Entity targetEntity = entityHit.getEntity();

            handler.setTargetEntity(targetEntity);

            // 对于有控制权的实体，决定是选择还是移动
            if (targetEntity instanceof BaseCombatEntity) {
                BaseCombatEntity combatEntity = (BaseCombatEntity) targetEntity;
                // 如果乘骑在战斗单位上，则处理其坐骑
                BaseCombatEntity entityToProcess = getActualEntity(combatEntity);

                // Controllable means a CONTROL relation, or creative mode with the control-all
                // setting.
                if (canPlayerControl(player, entityToProcess)) {
                    if (!isEntityInTeam(staffItem, entityToProcess.getUUID())) {
                        // The true flag adds the unit; whether it is in the team next time is read
                        // back from the staff NBT, not from anything recorded locally here.
                        ClientPacketHandler.sendCommandStaffAddEntityPacket(staffUUID, entityToProcess.getUUID(), true);
                        return; // 实体选择完成，直接返回
                    }
                    // 如果实体已被选择，后续逻辑处理移动
                }
            }
        }

        // 处理方块移动逻辑（仅当是普通方块或未选择的实体时才执行）
        HitResult blockOnlyHit = TraceHelper.blockRayTrace(PICK_DISTANCE);

        // The move target comes from a fresh block-only trace at the current view rather than from
        // the press-time pick, so entities no longer stop the ray; a null trace sends nothing.
        if (blockOnlyHit == null) {
            return;
        }

        BlockPos movePos = getBlockPosFromHitResult(blockOnlyHit);

        handler.setTargetBlockPos(movePos);
        ClientPacketHandler.sendCommandStaffMovePacket(staffUUID, movePos, 1);
        displayStandardMoveMessage(player, hasFormation);
    }

    /**
     * 如果实体乘骑在战斗单位上，返回其坐骑；否则返回实体本身
     */
    @Unique
    private BaseCombatEntity getActualEntity(BaseCombatEntity entity) {
        // Only one level of riding is resolved; a mount that itself rides a combat unit is not
        // followed further.
        if (entity.getVehicle() != null && entity.getVehicle() instanceof BaseCombatEntity) {
            return (BaseCombatEntity) entity.getVehicle();
        }
        return entity;
    }

    /**
     * 检查玩家是否可以控制该实体
     */
    @Unique
    private boolean canPlayerControl(Player player, BaseCombatEntity entity) {
        // Since && binds tighter than ||, this reads as CONTROL relation, or creative mode
        // together with control-all enabled.
        return ClientRelationHelper.getInstance().getRelationWithPlayer(entity) == RelationSystem.RelationType.CONTROL ||
                player.isCreative() && ClientCreativeModeSettings.canControlAllUnits();
    }

    /**
     * 根据射线追踪结果获取目标位置
     */
    @Unique
    private BlockPos getBlockPosFromHitResult(HitResult hitResult) {
        if (hitResult.getType() == HitResult.Type.ENTITY) {
            // Entity hits map to the block the entity stands in; block and miss results go through
            // the shared resolver, which may pick a different block than the one hit.
            return ((EntityHitResult) hitResult).getEntity().blockPosition();
        } else {
            return BlockTargetingHelper.resolveCommandTargetPos(minecraft.level, (BlockHitResult) hitResult);
        }
    }

    /**
     * 显示标准移动信息
     */
    @Unique
    private void displayStandardMoveMessage(Player player, boolean hasFormation) {
        // The formation variant of the message is chosen whenever the team has an active
        // formation.
        if (hasFormation) {
            player.displayClientMessage(Component.translatable("message.hundred_years_war.command_staff.formation_move"), true);
        } else {
            player.displayClientMessage(Component.translatable("message.hundred_years_war.command_staff.move"), true);
        }
    }

    /**
     * 切换队伍的编队
     */
    @Unique
    private String toggleFormationForTeam(CommandStaffHandler handler) {
        // Works from the handler's cached team IDs, not the staff NBT.
        List<UUID> teamIds = handler.getTeamEntityIds();

        if (teamIds.isEmpty()) {
            return null;
        }

        // 如果当前有编队，则取消
        if (handler.hasActiveFormationInTeam()) {
            // With a formation active, the whole team gets a group update with a null formation
            // and the tight spacing argument, and the marker none is returned; with no team or no
            // formation it returns null and sends nothing.
            ClientPacketHandler.sendFormationGroupUpdate(teamIds, null, "tight");
            return "none";  // 返回"none"表示取消
        } else {
            return null;
        }
    }

    /**
     * Gives the camera yaw as the initial facing only while freecam is on; otherwise null.
     */
    @Unique
    private Float getInitialFormationFacingYawForCurrentMode() {
        return Freecam.isEnabled() ? getCurrentCameraYaw() : null;
    }

    @Unique
    private Float getCurrentCameraYaw() {
        // The boxed Float lets null stand for no yaw when the renderer or its camera is not
        // available.
        if (minecraft.gameRenderer == null) {
            return null;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        if (camera == null) {
            return null;
        }
        return camera.getYRot();
    }

    /**
     * 一键创建编队的公共逻辑
     */
    @Unique
    private void onFormationCreatedByStaff(UUID staffUUID, CommandStaffHandler handler) {
        // Render clearing comes first, so even in freecam the old selection and target markers
        // disappear.
        clearTargetRenderingForFormationEdit(handler);

        // In freecam no initial move order is sent; outside it the team is sent to where the
        // player is looking.
        if (Freecam.isEnabled()) {
            return;
        }

        tryCreateInitialFormationAtLookPos(staffUUID);
    }

    @Unique
    private void clearTargetRenderingForFormationEdit(CommandStaffHandler handler) {
        // Clears all selection rendering and hides the target marker until the next order is
        // issued.
        SelectionHandler.ClearAllRendering();
        handler.suppressTargetRenderUntilNextCommand();
    }

    @Unique
    private void tryCreateInitialFormationAtLookPos(UUID staffUUID) {
        if (minecraft.level == null) {
            return;
        }

        // Uses a fixed 200-block block-only trace; only a non-miss hit on a non-air block produces
        // an order.
        HitResult hitResult = TraceHelper.blockRayTrace(200.0);
        if (hitResult instanceof BlockHitResult blockHitResult) {
            if (blockHitResult.getType() == HitResult.Type.MISS) {
                return;
            }
            BlockPos clickedPos = blockHitResult.getBlockPos();
            if (minecraft.level.getBlockState(clickedPos).isAir()) {
                return;
            }

            BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(minecraft.level, blockHitResult);
            // Same mode 1 move as a right click, with the extra true flag passed only from this
            // formation-creation path.
            ClientPacketHandler.sendCommandStaffMovePacket(staffUUID, targetPos, 1, true);
        }
    }

    /**
     * 拦截视角转动事件，更新长按状态
     * 在摄像机转动的瞬间，如果右键持续按住超过阈值，直接触发选择指令
     */
    @Inject(method = "turnPlayer(D)V", at = @At("HEAD"))
    private void onCommandStaffTurnPlayer(CallbackInfo ci) {
        // 如果右键正在被按住，且尚未被处理
        if (rightMousePressStartTime > 0 && !rightMouseLongPressHandled) {
            // This hook lets a long press fire while the button is still held, as soon as
            // turnPlayer runs after the 500 ms threshold, instead of waiting for release.
            Player player = minecraft.player;
            // 检查玩家和物品状态，确保仍然持有指挥棒
            if (player == null || minecraft.screen != null || player.getMainHandItem().isEmpty() || !(player.getMainHandItem().getItem() instanceof CommandStaffItem)) {
                // 如果物品已切换或丢弃，重置状态
                rightMousePressStartTime = 0;
                // Switching items, dropping the staff or opening a screen mid-hold abandons the
                // press, so a later release sees a null pick and only resets.
                rightMouseLongPressHandled = false;
                lastHitResult = null;
                return;
            }

            long pressDuration = System.currentTimeMillis() - rightMousePressStartTime;
            if (pressDuration >= LONG_PRESS_THRESHOLD_MS) {
                // 标记为已处理，防止重复执行
                rightMouseLongPressHandled = true;

                // The handled flag was set just before this, so later turnPlayer calls and the
                // release skip the action.
                ItemStack mainHandItem = player.getMainHandItem();
                UUID staffUUID = CommandStaffItem.getItemUUID(mainHandItem);

                // 直接执行长按逻辑，无需等待右键释放
                if (player.isShiftKeyDown()) {
                    // Sneak clear does not need a pick, so it runs even when lastHitResult is
                    // null.
                    handleClearSelection(staffUUID, mainHandItem);
                } else {
                    if (lastHitResult != null) {
                        // Without a press-time pick the area selection is skipped, but the press
                        // still counts as handled.
                        handleAreaSelection(staffUUID, mainHandItem, lastHitResult);
                    }
                }
            }
        }
    }

    /**
     * 处理范围选择
     */
    @Unique
    private void handleAreaSelection(UUID staffUUID, ItemStack staffItem, HitResult hitResult) {
        Player player = minecraft.player;
        if (player == null || hitResult == null) {
            return;
        }

        // Entity hits centre the box on the entity's position, block and miss hits on the hit
        // point, so a miss centres it 200 blocks away.
        Vec3 centerPos;
        if (hitResult.getType() == HitResult.Type.ENTITY) {
            centerPos = ((EntityHitResult) hitResult).getEntity().position();
        } else {
            centerPos = hitResult.getLocation();
        }

        int selectionCount = 0;
        // An axis-aligned cube 20 blocks on a side, not a sphere, so a unit about 14 blocks away
        // diagonally on the ground plane can still be selected.
        AABB searchBox = new AABB(
                centerPos.x - AREA_SELECT_RADIUS, centerPos.y - AREA_SELECT_RADIUS, centerPos.z - AREA_SELECT_RADIUS,
                centerPos.x + AREA_SELECT_RADIUS, centerPos.y + AREA_SELECT_RADIUS, centerPos.z + AREA_SELECT_RADIUS
        );

        List<Entity> entities = minecraft.level.getEntities(player, searchBox);

        for (Entity entity : entities) {
            if (entity instanceof BaseCombatEntity) {
                BaseCombatEntity combatEntity = (BaseCombatEntity) entity;
                // Riders resolve to their combat mount, matching getActualEntity.
                if (combatEntity.getVehicle() != null && combatEntity.getVehicle() instanceof BaseCombatEntity) {
                    combatEntity = (BaseCombatEntity) combatEntity.getVehicle();
                }

                // Same control rule as canPlayerControl.
                if (ClientRelationHelper.getInstance().getRelationWithPlayer(combatEntity) == RelationSystem.RelationType.CONTROL ||
                        player.isCreative() && ClientCreativeModeSettings.canControlAllUnits()) {
                    // The staff NBT is not changed by the packets sent in this loop, so the count
                    // is the number of add packets sent.
                    boolean isInTeam = isEntityInTeam(staffItem, combatEntity.getUUID());

                    if (!isInTeam) {
                        ClientPacketHandler.sendCommandStaffAddEntityPacket(staffUUID, combatEntity.getUUID(), true);
                        selectionCount++;
                    }
                }
            }
        }

        // No message when nothing new was selected.
        if (selectionCount > 0) {
            player.displayClientMessage(
                    Component.translatable("message.hundred_years_war.command_staff.area_selection", selectionCount),
                    true
            );
        }
    }

    /**
     * 处理清除选择
     */
    @Unique
    private void handleClearSelection(UUID staffUUID, ItemStack staffItem) {
        Player player = minecraft.player;
        if (player == null) {
            return;
        }

        // Removal is driven by the staff NBT list, sending one remove packet per stored UUID.
        CompoundTag nbt = ItemStackNbtCompat.getTag(staffItem);
        if (nbt != null && nbt.contains("TeamEntityUUIDs", Tag.TAG_LIST)) {
            ListTag uuidList = nbt.getList("TeamEntityUUIDs", Tag.TAG_STRING);
            // The count is taken from the list size, so entries that fail to parse as a UUID are
            // still counted in the message though no packet is sent for them.
            int entityCount = uuidList.size();

            for (int i = 0; i < uuidList.size(); i++) {
                String uuidString = uuidList.getString(i);
                // A malformed entry throws in UUID.fromString and is skipped, and the loop
                // continues with the rest.
                try {
                    UUID entityUUID = UUID.fromString(uuidString);
                    ClientPacketHandler.sendCommandStaffAddEntityPacket(staffUUID, entityUUID, false);
                } catch (Exception e) {
                }
            }

            if (entityCount > 0) {
                player.displayClientMessage(
                        Component.translatable("message.hundred_years_war.command_staff.clear_selection", entityCount),
                        true
                );
            }
        }
    }

}
