/*
 * Client-side singleton that holds the command wheel session: whether it is open, which trigger
 * opened it and whether it has moved into browsing after the trigger was released. It also holds
 * the chosen formation type and spacing, a preview set of entity UUIDs and the last ray-trace
 * result. Opening shows a CommandWheelUI screen. Each tick then checks that the trigger is still
 * held, passes a release to releaseCommandWheel, or in browsing mode closes the wheel on a second
 * press and release of the same trigger. Formation methods build UUID lists from
 * SelectionHandler's selection, send them through ClientPacketHandler and call recordCommandTime
 * so that command effects stay visible for three seconds.
 */
package minelio.hundred_years_war.client.freecam.ui.wheel;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.client.utils.CommandPickSanitizer;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.DraggedFormationLayout;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * 全局指令轮状态管理器
 * <p>
 * 负责管理指令轮的开关状态、跟随模式、编队类型、选中预览以及射线追踪逻辑。
 * 作为单例确保在所有 UI 组件间共享状态。
 * </p>
 */
public class CommandWheelHandler {

    /**
     * The input that opened the wheel; it decides which key matchesOpenTrigger and
     * isOpenTriggerHeld watch for the hold and release rules.
     */
    public enum OpenTrigger {
        COMMAND_WHEEL,
        FORMATION_SHORTCUT,
        COMMAND_STAFF
    }

    /**
     * Created lazily by getInstance and never reset afterwards.
     */
    private static CommandWheelHandler instance;

    private boolean isWheelOpen = false;
    private OpenTrigger openTrigger;
    /**
     * True once the trigger was released and the wheel stayed open so the player can keep browsing
     * it.
     */
    private boolean isBrowsingAfterRelease;
    /**
     * Set when the trigger is pressed again during browsing, so the following release closes the
     * wheel instead of being ignored.
     */
    private boolean browsingCloseTriggerArmed;

    // 跟随模式切换状态
    private boolean isFollowing = false;

    // 编队状态
    private String currentFormation = "none";
    /**
     * Fallback for getPreferredFormationType while currentFormation is "none"; it only ever holds
     * an active type.
     */
    private String lastNonNoneFormation = "tight";
    /**
     * Stored only after DraggedFormationLayout.sanitizeSpacingMultiplier, apart from this starting
     * value of 1.
     */
    private int formationSpacingMultiplier = 1;

    // 射线追踪结果
    private HitResult lastHitResult = null;

    // 射线追踪距离常量
    public static final int PICK_DISTANCE = 200;
	/**
	 * Zero until the first command, so before then shouldRenderCommandEffect is true only while
	 * the wheel is open.
	 */
	private long lastCommandTime = 0;
    // 指令效果渲染持续时间（毫秒）
    private static final long COMMAND_RENDER_DURATION = 3000; // 3秒
    /**
     * LinkedHashSet drops duplicate UUIDs and keeps insertion order.
     */
    private final Set<UUID> previewSelectionEntityIds = new LinkedHashSet<>();
    /**
     * Kept apart from the set's emptiness: a preview can be active with no entities, for example
     * after setSelectionPreview(null).
     */
    private boolean previewSelectionActive = false;

	private CommandWheelHandler() {
		// 私有构造函数用于单例模式
	}

    /**
     * 获取 CommandWheelHandler 单例
     * 
     * @return 单例实例
     */
    public static synchronized CommandWheelHandler getInstance() {
        // The method is synchronized, so two threads cannot both see null here and create two
        // instances.
        if (instance == null) {
            instance = new CommandWheelHandler();
        }
        return instance;
    }

    /**
     * 记录指令时间戳
     */
    public void recordCommandTime() {
        this.lastCommandTime = System.currentTimeMillis();
    }

    /**
     * 检查是否应该渲染指令效果（目标点和连线）
     * 
     * @return 如果指令轮打开或指令在3秒内发送，返回 true
     */
    public boolean shouldRenderCommandEffect() {
        // Example: a command at 10000 ms still renders at 12500 ms (2500 < 3000) but not at 13000
        // ms, because the comparison is strict.
        return getInstance().isWheelOpen() || System.currentTimeMillis() - lastCommandTime < COMMAND_RENDER_DURATION;
    }

    /**
     * 打开常规指令轮界面
     */
    public void openCommandWheel() {
        openCommandWheel(OpenTrigger.COMMAND_WHEEL, false);
    }

    /**
     * 打开编队菜单的指令轮界面
     */
    public void openFormationCommandWheel(OpenTrigger trigger) {
        openCommandWheel(trigger, true);
    }

    /**
     * Does nothing without a player or while another screen is shown. A second open while the
     * wheel is already open is ignored, so the first trigger keeps ownership of the session.
     */
    private void openCommandWheel(OpenTrigger trigger, boolean openFormationMenu) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) {
            return;
        }

        if (!isWheelOpen) {
            isWheelOpen = true;
            openTrigger = trigger;
            isBrowsingAfterRelease = false;
            browsingCloseTriggerArmed = false;
            // Drops any preview left over from an earlier session before the new screen appears.
            clearSelectionPreview();
            mc.setScreen(new CommandWheelUI(openFormationMenu));
        }
    }

    /**
     * 完成发出指令操作后保留或关闭指令轮。
     *
     * @return 如果指定触发键当前拥有指令轮会话，返回 true
     */
    public boolean releaseCommandWheel(OpenTrigger trigger) {
        // Only the trigger that opened the session may release it; any other trigger gets false so
        // the caller can treat the input normally.
        if (!isWheelOpen || openTrigger != trigger) {
            return false;
        }

        // The first release, the one that started browsing, does not close the wheel; only a
        // release after the trigger was pressed again (armed) does.
        if (isBrowsingAfterRelease) {
            if (browsingCloseTriggerArmed) {
                closeCommandWheel();
            }
            return true;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof CommandWheelUI wheelUI) {
            // releaseHoveredOption reports whether the wheel should stay open. If it does and the
            // wheel screen is still shown, browsing starts. If the option left the session flag
            // set but replaced the screen, closeCommandWheel resets the state.
            boolean remainsOpen = wheelUI.releaseHoveredOption();
            if (remainsOpen && isWheelOpen && mc.screen == wheelUI) {
                isBrowsingAfterRelease = true;
                browsingCloseTriggerArmed = false;
            } else if (isWheelOpen && mc.screen != wheelUI) {
                closeCommandWheel();
            }
        } else {
            // No wheel screen is showing, so the session flag is stale and is cleared.
            closeCommandWheel();
        }
        return true;
    }

    public boolean isBrowsingAfterRelease() {
        return isBrowsingAfterRelease;
    }

    /**
     * During browsing, a matching press only arms closing and is consumed by returning true; the
     * close itself happens on the matching release.
     */
    public boolean handleBrowsingTriggerPress(InputConstants.Key inputKey) {
        if (isWheelOpen && isBrowsingAfterRelease && matchesOpenTrigger(inputKey)) {
            browsingCloseTriggerArmed = true;
            return true;
        }
        return false;
    }

    public boolean handleBrowsingTriggerRelease(InputConstants.Key inputKey) {
        if (isWheelOpen && isBrowsingAfterRelease && matchesOpenTrigger(inputKey)) {
            if (browsingCloseTriggerArmed) {
                closeCommandWheel();
            }
            return true;
        }
        return false;
    }

    /**
     * The staff trigger always matches the middle mouse button, while the other two triggers
     * follow their configured hotkeys.
     */
    private boolean matchesOpenTrigger(InputConstants.Key inputKey) {
        if (openTrigger == null || inputKey == null) {
            return false;
        }
        return switch (openTrigger) {
            case COMMAND_WHEEL -> HywInputRouter.matches(HotKeyManager.getCommandWheelKey(), inputKey);
            case FORMATION_SHORTCUT -> HywInputRouter.matches(HotKeyManager.getFormationToggleKey(), inputKey);
            case COMMAND_STAFF -> inputKey.getType() == InputConstants.Type.MOUSE
                    && inputKey.getValue() == GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
        };
    }

    /**
     * 关闭指令轮界面
     * <p>
     * 如果当前正在显示指令轮，则关闭它。
     * </p>
     */
    public void closeCommandWheel() {
        // The guard makes repeated calls harmless and keeps them from refreshing the command
        // timestamp.
        if (isWheelOpen) {
            isWheelOpen = false;
            openTrigger = null;
            isBrowsingAfterRelease = false;
            browsingCloseTriggerArmed = false;
            clearSelectionPreview();
            // Closing counts as a command, so target effects stay visible for three seconds after
            // the wheel goes away.
            recordCommandTime();
            // The screen is cleared only if it is still the wheel, so a screen that an option
            // opened stays up.
            if (Minecraft.getInstance().screen instanceof CommandWheelUI) {
                Minecraft.getInstance().setScreen(null);
            }
        }
    }

    /**
     * 检查指令轮是否打开
     * 
     * @return 如果指令轮打开，返回 true；否则返回 false
     */
    public boolean isWheelOpen() {
        return isWheelOpen;
    }

	/**
	 * Replaces the preview. A null or empty collection still marks the preview active with no
	 * entities, and null or dead entries are skipped. UUIDs are stored, so
	 * isPreviewSelectionEntity matches entities by id.
	 */
	public void setSelectionPreview(Collection<? extends Entity> previewEntities) {
		this.previewSelectionEntityIds.clear();
		this.previewSelectionActive = true;
		if (previewEntities == null) {
			return;
		}
		for (Entity previewEntity : previewEntities) {
			if (previewEntity != null && previewEntity.isAlive()) {
				this.previewSelectionEntityIds.add(previewEntity.getUUID());
			}
		}
	}

	public void clearSelectionPreview() {
		this.previewSelectionEntityIds.clear();
		this.previewSelectionActive = false;
	}

	public boolean isSelectionPreviewActive() {
		return this.previewSelectionActive;
	}

	public boolean isPreviewSelectionEntity(Entity entity) {
		return entity != null && this.previewSelectionEntityIds.contains(entity.getUUID());
	}

    /**
     * 获取当前是否正在跟随玩家
     * 
     * @return 如果正在跟随，返回 true；否则返回 false
     */
    public boolean isFollowing() {
        return isFollowing;
    }

    /**
     * 设置跟随状态
     * 
     * @param following 是否正在跟随
     */
    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    /**
     * 切换跟随状态
     */
    public void toggleFollowing() {
        isFollowing = !isFollowing;
    }

    /**
     * 获取当前选择的编队类型
     * 
     * @return 编队类型 ID
     */
    public String getCurrentFormation() {
        return currentFormation;
    }

    public int getFormationSpacingMultiplier() {
        return formationSpacingMultiplier;
    }

    /**
     * The sanitized value is both stored and sent to the server, so the getter and the server see
     * the same number.
     */
    public void selectFormationSpacingMultiplier(int spacingMultiplier) {
        formationSpacingMultiplier = DraggedFormationLayout.sanitizeSpacingMultiplier(spacingMultiplier);
        ClientPacketHandler.sendFormationSpacingUpdate(formationSpacingMultiplier);
        recordCommandTime();
    }

    /**
     * Collects the selected combat entities that are in a combined formation or in a group with an
     * active formation type. With none found it returns false and sends nothing. Otherwise it
     * syncs "none" as the current choice and sends those ids with a null group id and "tight".
     */
    public boolean dissolveSelectedFormations() {
        List<UUID> formationEntityIds = new ArrayList<>();
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (entity instanceof BaseCombatEntity combatEntity
                    && (combatEntity.hasCombinedFormation()
                            || combatEntity.getFormationGroupId() != null && FormationTypes.isActive(combatEntity.getFormationType()))) {
                formationEntityIds.add(combatEntity.getUUID());
            }
        }
        if (formationEntityIds.isEmpty()) {
            return false;
        }
        setFormationInternal("none", true);
        ClientPacketHandler.sendFormationGroupUpdate(formationEntityIds, null, "tight");
        recordCommandTime();
        return true;
    }

    /**
     * Each living selected combat entity becomes one component: its group id if its formation is
     * active, otherwise its own UUID. The set merges members of one group, so three soldiers of
     * group G plus a lone soldier S give {G, S}, size 2, which is enough. Entities already in a
     * combined formation are skipped but on their own make the request valid.
     */
    public boolean createCombinedFormationForSelection() {
        Set<UUID> componentIds = new LinkedHashSet<>();
        boolean hasExistingCombinedFormation = false;
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (!(entity instanceof BaseCombatEntity combatEntity) || !combatEntity.isAlive()) {
                continue;
            }
            if (combatEntity.getCombinedFormationId() != null) {
                hasExistingCombinedFormation = true;
                continue;
            }
            UUID formationGroupId = combatEntity.getFormationGroupId();
            componentIds.add(formationGroupId != null && FormationTypes.isActive(combatEntity.getFormationType())
                    ? formationGroupId
                    : combatEntity.getUUID());
        }
        if (!hasExistingCombinedFormation && componentIds.size() < 2) {
            return false;
        }

        // The packet carries only the flag and the camera yaw; without a camera the request is
        // abandoned and false is returned.
        Float cameraYaw = getCurrentCameraYaw();
        if (cameraYaw == null) {
            return false;
        }

        ClientPacketHandler.sendCombinedFormationUpdate(true, cameraYaw);
        clearTargetRenderingForFormationEdit();
        recordCommandTime();
        return true;
    }

    /**
     * Sends a dissolve request, with 0f as the yaw, only when at least one selected combat entity
     * has a combined formation.
     */
    public boolean dissolveCombinedFormationsForSelection() {
        boolean hasCombinedFormation = SelectionHandler.getInstance().getSelectedEntities().stream()
                .filter(BaseCombatEntity.class::isInstance)
                .map(BaseCombatEntity.class::cast)
                .anyMatch(BaseCombatEntity::hasCombinedFormation);
        if (!hasCombinedFormation) {
            return false;
        }

        ClientPacketHandler.sendCombinedFormationUpdate(false, 0f);
        recordCommandTime();
        return true;
    }

    /**
     * 选择编队并发送给选中的实体
     * 
     * @param formation 新的编队类型 ID
     */
    public boolean selectFormation(String formation) {
        // The choice is sanitized and synced before anything else, so it reaches the server even
        // when no combat entity is selected and the method returns false.
        setFormationInternal(formation, true);
        if ("none".equals(currentFormation)) {
            clearFormationForSelection();
            return false;
        }
        // Creating a group clears target rendering; "none" instead breaks up the selected
        // entities' groups and returns false.
        if (createFormationForSelection(currentFormation)) {
            onFormationCreated();
            return true;
        }
        return false;
    }

    /**
     * Applies state coming from the server without sending it back. lastNonNone is set first, so
     * an active formation passed in overrides it inside setFormationInternal.
     */
    public void applyServerFormation(String formation, String lastNonNone) {
        lastNonNoneFormation = FormationTypes.sanitizeNonNone(lastNonNone);
        setFormationInternal(formation, false);
    }

    /**
     * Always sets "none", breaks the selected combat entities out of their groups, and returns
     * "none".
     */
    public String toggleFormationShortcut() {
        List<UUID> selectedIds = getSelectedCombatEntityIds();
        setFormationInternal("none", true);
        if (!selectedIds.isEmpty()) {
            ClientPacketHandler.sendFormationGroupUpdate(selectedIds, null, "tight");
        }
        return "none";
    }

    /**
     * An inactive choice such as "none" leaves lastNonNoneFormation untouched, so the previous
     * active type is remembered.
     */
    private void setFormationInternal(String desiredFormation, boolean sync) {
        String sanitized = FormationTypes.sanitize(desiredFormation);
        currentFormation = sanitized;
        if (FormationTypes.isActive(sanitized)) {
            lastNonNoneFormation = FormationTypes.sanitizeNonNone(sanitized);
        }
        if (sync) {
            ClientPacketHandler.sendFormationSelectionUpdate(currentFormation, lastNonNoneFormation);
        }
    }

    public String getPreferredFormationType() {
        return FormationTypes.isActive(currentFormation) ? currentFormation : lastNonNoneFormation;
    }

    private List<UUID> getSelectedCombatEntityIds() {
        List<UUID> selectedIds = new ArrayList<>();
        List<Entity> selectedEntities = SelectionHandler.getInstance().getSelectedEntities();
        for (Entity entity : selectedEntities) {
            if (entity instanceof BaseCombatEntity) {
                selectedIds.add(entity.getUUID());
            }
        }
        return selectedIds;
    }

    /**
     * Returns the group id shared by every selected combat entity. It returns null when none is
     * selected, when any has no group or when two differ: A, A gives A, while A, null gives null.
     */
    private UUID getCommonSelectedFormationGroupId() {
        UUID commonFormationGroupId = null;
        boolean hasCombatEntity = false;
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (!(entity instanceof BaseCombatEntity combatEntity)) {
                continue;
            }
            hasCombatEntity = true;
            UUID formationGroupId = combatEntity.getFormationGroupId();
            if (formationGroupId == null) {
                return null;
            }
            if (commonFormationGroupId == null) {
                commonFormationGroupId = formationGroupId;
            } else if (!commonFormationGroupId.equals(formationGroupId)) {
                return null;
            }
        }
        return hasCombatEntity ? commonFormationGroupId : null;
    }

    private boolean createFormationForSelection(String formationType) {
        List<UUID> selectedIds = getSelectedCombatEntityIds();
        if (selectedIds.isEmpty()) {
            return false;
        }
        // A fresh random id per call means re-selecting a formation creates a new group rather
        // than reusing an old one.
        UUID formationGroupId = UUID.randomUUID();
        ClientPacketHandler.sendFormationGroupUpdate(selectedIds, formationGroupId, formationType, getInitialFormationFacingYawForCurrentMode());
        return true;
    }

    private void clearFormationForSelection() {
        List<UUID> selectedIds = getSelectedCombatEntityIds();
        if (selectedIds.isEmpty()) {
            return;
        }
        ClientPacketHandler.sendFormationGroupUpdate(selectedIds, null, "tight");
    }

    /**
     * Returns a boxed Float so that null can signal a missing renderer or camera.
     */
    private Float getCurrentCameraYaw() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameRenderer == null) {
            return null;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        if (camera == null) {
            return null;
        }
        return camera.getYRot();
    }

    private Float getInitialFormationFacingYawForCurrentMode() {
        return getCurrentCameraYaw();
    }

    private void onFormationCreated() {
        clearTargetRenderingForFormationEdit();
    }

    /**
     * Hides the selection rendering and keeps the staff's target markers hidden until the next
     * command, so they do not show during formation editing.
     */
    private void clearTargetRenderingForFormationEdit() {
        SelectionHandler.ClearAllRendering();
        CommandStaffHandler.getInstance().suppressTargetRenderUntilNextCommand();
    }

    /**
     * 获取上一次的射线追踪结果
     * 
     * @return 射线追踪结果
     */
    public HitResult getLastHitResult() {
        return lastHitResult;
    }

    /**
     * Reads the physical key or mouse state instead of waiting for events, so tick notices a
     * release even while the wheel screen has focus.
     */
    private boolean isOpenTriggerHeld() {
        if (openTrigger == null) {
            return false;
        }
        return switch (openTrigger) {
            case COMMAND_WHEEL -> HywInputRouter.isPhysicalDown(HotKeyManager.getCommandWheelKey());
            case FORMATION_SHORTCUT -> HywInputRouter.isPhysicalDown(HotKeyManager.getFormationToggleKey());
            case COMMAND_STAFF -> GLFW.glfwGetMouseButton(
                    Minecraft.getInstance().getWindow().getWindow(),
                    GLFW.GLFW_MOUSE_BUTTON_MIDDLE
            ) == GLFW.GLFW_PRESS;
        };
    }

    /**
     * tick 方法，用于更新射线追踪和逻辑
     */
    public void tick() {
        // Order matters: first check that the wheel screen is still shown, then apply the trigger
        // hold and release rules, and only then ray-trace and refresh dynamic nodes.
        if (isWheelOpen) {
            Minecraft mc = Minecraft.getInstance();
            // Another screen, or none, replaced the wheel, so the session is ended.
            if (!(mc.screen instanceof CommandWheelUI wheelUI)) {
                closeCommandWheel();
                return;
            }

            // Because this polls, holding the trigger in any tick arms closing even if the press
            // event was missed, and letting go after that closes the wheel.
            if (isBrowsingAfterRelease) {
                if (isOpenTriggerHeld()) {
                    browsingCloseTriggerArmed = true;
                } else if (browsingCloseTriggerArmed) {
                    closeCommandWheel();
                    return;
                }
            } else if (!isOpenTriggerHeld()) {
                OpenTrigger releasedTrigger = openTrigger;
                if (releasedTrigger == null || !releaseCommandWheel(releasedTrigger)) {
                    closeCommandWheel();
                }
                return;
            }

            // Stored so getLastHitResult can serve the same result until the next tick.
            lastHitResult = performWheelRayTrace();

            // 更新动态节点
            wheelUI.getCommandWheelTree().updateNodesOnTick();
        }
    }

    /**
     * 执行射线追踪以找到实体或方块
     * 
     * @return 射线追踪结果
     */
    public HitResult performWheelRayTrace() {
        return performWheelRayTrace(false);
    }

    public HitResult performWheelRayTrace(boolean ignoreControlledEntities) {
        return performWheelRayTrace(ignoreControlledEntities, false, false);
    }

    /**
     * Blocks are traced first, then only an entity whose hit point is nearer than the block hit
     * can win. Returns null with no player or when the sanitizer rejects the block result, and
     * otherwise never null.
     */
    public HitResult performWheelRayTrace(boolean ignoreControlledEntities, boolean includeNonLivingVehicles, boolean ignoreFriendlyEntities) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null) {
            return null;
        }

        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 eyePos = camera.getPosition();
        Vec3 lookVec = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        // End point 200 blocks along the camera's view direction, which is the same segment used
        // for the block trace and for every entity box.
        Vec3 targetPos = eyePos.add(
                lookVec.x * (double) PICK_DISTANCE,
                lookVec.y * (double) PICK_DISTANCE,
                lookVec.z * (double) PICK_DISTANCE
        );

        // 首先检查方块射线追踪
        BlockHitResult blockResult = minecraft.level.clip(
                new ClipContext(
                        eyePos,
                        targetPos,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player
                )
        );
        // A null result from the sanitizer aborts the whole pick, entities included.
        blockResult = CommandPickSanitizer.sanitizeBlockHitResult(minecraft.level, player, eyePos, targetPos, blockResult);
        if (blockResult == null) {
            return null;
        }

        // Squared distance; a block miss leaves MAX_VALUE, so any entity hit along the ray can
        // win.
        double blockDistance = Double.MAX_VALUE;
        if (blockResult.getType() != HitResult.Type.MISS) {
            blockDistance = eyePos.distanceToSqr(blockResult.getLocation());
        }

        // 记录最近命中的实体
        Entity closestEntity = null;
        Vec3 closestHitPos = null;
        double closestDistance = Double.MAX_VALUE;

        // 创建搜索框
        AABB searchBox = new AABB(
                eyePos.x - PICK_DISTANCE,
                eyePos.y - PICK_DISTANCE,
                eyePos.z - PICK_DISTANCE,
                eyePos.x + PICK_DISTANCE,
                eyePos.y + PICK_DISTANCE,
                eyePos.z + PICK_DISTANCE
        );

        List<Entity> entities = minecraft.level.getEntities(player, searchBox);

        for (Entity entity : entities) {
            // Only living entities, plus rideable non-projectiles when the flag is set, are
            // checked at all.
            if (!shouldConsiderEntity(entity, includeNonLivingVehicles)) continue;

            if (entity == player || !entity.isAlive() || !entity.isPickable()) {
                continue;
            }

            if (ignoreControlledEntities && shouldIgnoreControlledEntity(entity)) {
                continue;
            }

            if (ignoreFriendlyEntities && shouldIgnoreFriendlyEntity(entity)) {
                continue;
            }

            // Each box is grown by 0.3 on every side so thin or small entities are easier to hit;
            // clip returns the entry point on the ray.
            AABB entityBox = entity.getBoundingBox().inflate(0.3);
            Optional<Vec3> hitPos = entityBox.clip(eyePos, targetPos);

            if (hitPos.isPresent()) {
                double distance = eyePos.distanceToSqr(hitPos.get());

                // 选择比方块命中更近的最近实体
                if (distance < closestDistance && distance < blockDistance) {
                    closestEntity = entity;
                    closestHitPos = hitPos.get();
                    closestDistance = distance;
                }
            }
        }

        // 返回最近的命中
        if (closestEntity != null) {
            return new EntityHitResult(closestEntity, closestHitPos);
        }

        // 如果没有命中实体，返回方块结果
        if (blockResult.getType() != HitResult.Type.MISS) {
            return blockResult;
        }

        // 如果未命中，仍然返回一个未命中的结果，使射线起点和方向可访问
        BlockPos targetBlockPos = BlockPos.containing(targetPos.x, targetPos.y, targetPos.z);
        return BlockHitResult.miss(targetPos, Direction.getNearest(lookVec.x, lookVec.y, lookVec.z), targetBlockPos);
    }

    /**
     * Living entities always qualify. Other entities qualify only when vehicles are included, they
     * are not projectiles and the accessor reports that they can take a passenger.
     */
    private boolean shouldConsiderEntity(Entity entity, boolean includeNonLivingVehicles) {
        if (entity instanceof LivingEntity) {
            return true;
        }
        return includeNonLivingVehicles
                && !(entity instanceof Projectile)
                && ((EntityAccessor) entity).invokeCouldAcceptPassenger();
    }

    /**
     * Only combat entities that the player controls are skipped; controlled entities of other
     * kinds are kept.
     */
    private boolean shouldIgnoreControlledEntity(Entity entity) {
        if (entity instanceof BaseCombatEntity) {
            RelationSystem.RelationType relation = ClientRelationHelper.getInstance().getRelationWithPlayer(entity);
            return relation == RelationSystem.RelationType.CONTROL;
        }
        return false;
    }

    /**
     * Any entity the relation helper reports as controlled or friendly is skipped, whatever its
     * type.
     */
    private boolean shouldIgnoreFriendlyEntity(Entity entity) {
        RelationSystem.RelationType relation = ClientRelationHelper.getInstance().getRelationWithPlayer(entity);
        return relation == RelationSystem.RelationType.CONTROL || relation == RelationSystem.RelationType.FRIENDLY;
    }

    /**
     * 初始化 CommandWheelHandler
     * 确保单例已创建并准备好接收事件。
     */
    public static void init() {
        // Forces the singleton to exist early; the returned instance is not needed here.
        getInstance();
    }
}
