/*
 * Draws the building tool's client-side world overlays once per frame, after translucent blocks.
 * The event handler gathers the pose stack, shared buffers and camera matrices and hands them to
 * render, which stops when there is no player or level or when a screen is open. Otherwise it
 * draws placed buildings first and then an overlay chosen by the main-hand tool's mode. Save and
 * fill modes trace the looked-at block within 5 blocks and colour outlines by the selection state
 * stored on the stack. Place mode traces up to 200 blocks and feeds BuildingPreviewRenderer, and
 * shape fill hands off to the VBO shell preview. Build markers follow when a tool, placeholder or
 * spawn point item is held, and every queued line batch is flushed at the end.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.item.BuildingToolItem;

/**
 * 建造工具渲染器 - 在客户端渲染选取框和预览
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class BuildingToolRenderer {

    public static void register() {
        // 注册已通过 @EventBusSubscriber 注解完成
    }

    /**
     * Fired for every level render stage; only AFTER_TRANSLUCENT_BLOCKS passes the check, so the
     * overlays are drawn once per frame and over translucent terrain.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // 在半透明方块之后渲染（更适合渲染线框）
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            Minecraft mc = Minecraft.getInstance();
            PoseStack poseStack = event.getPoseStack();
            MultiBufferSource bufferSource = mc.renderBuffers().bufferSource();
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

            render(poseStack, bufferSource, partialTick, event.getModelViewMatrix(), event.getProjectionMatrix());
        }
    }

    /**
     * Order matters: placed buildings, then the mode overlay, then markers, all into the same
     * buffer source, which is flushed with endBatch only after everything has been queued.
     */
    private static void render(PoseStack poseStack, MultiBufferSource bufferSource, float partialTick, Matrix4f viewMatrix, Matrix4f projectionMatrix) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player or a level there is no position to trace from and nothing to draw.
        if (mc.player == null || mc.level == null) {
            return;
        }

        // 如果有任何GUI打开，不渲染（让GUI完全占据屏幕）
        if (mc.screen != null) {
            return;
        }

        // 使用双精度相机位置
        Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();

        // 始终渲染已放置的建筑
        PlacedBuildingRenderer.getInstance().renderBuildings(poseStack, bufferSource, cameraPos);

        // The tool mode is read only from the main hand, while placeholder and spawn point items
        // count in either hand.
        ItemStack mainHand = mc.player.getMainHandItem();
        ItemStack offHand = mc.player.getOffhandItem();
        boolean holdingBuildingTool = mainHand.getItem() instanceof BuildingToolItem;
        boolean holdingPlaceholder = mainHand.is(ModBlocks.PLACEHOLDER_BLOCK.get().asItem())
                || offHand.is(ModBlocks.PLACEHOLDER_BLOCK.get().asItem());
        boolean holdingSpawnPoint = mainHand.is(ModBlocks.SPAWN_POINT.get().asItem())
                || offHand.is(ModBlocks.SPAWN_POINT.get().asItem());

        // A building tool held only in the off hand triggers no mode overlay here, because
        // holdingBuildingTool checks the main hand alone.
        if (holdingBuildingTool) {
            BuildingToolItem.Mode mode = BuildingToolItem.getMode(mainHand);

            if (mode == BuildingToolItem.Mode.SAVE) {
                renderSaveMode(poseStack, bufferSource, mainHand, mc.player, cameraPos);
            } else if (mode == BuildingToolItem.Mode.PLACE) {
                renderPlaceMode(poseStack, bufferSource, mainHand, mc.player, cameraPos, viewMatrix, projectionMatrix);
            } else if (mode == BuildingToolItem.Mode.FILL) {
                // The SHAPE fill sub-mode uses the cached VBO sphere-shell preview; every other
                // fill sub-mode draws the two-corner box outline.
                BuildingToolItem.FillMode fillMode = BuildingToolItem.getFillMode(mainHand);
                if (fillMode == BuildingToolItem.FillMode.SHAPE) {
                    renderShapeFillMode(poseStack, bufferSource, mainHand, mc.player, cameraPos, viewMatrix, projectionMatrix);
                } else {
                    renderFillMode(poseStack, bufferSource, mainHand, mc.player, cameraPos);
                }
            }
        }

        // 建造标记以稳定可见的透视渲染，直接显示模板真实方块形状
        if (holdingBuildingTool || holdingPlaceholder || holdingSpawnPoint) {
            // A building tool sets both flags to true; a placeholder alone sets only the first and
            // a spawn point alone only the second.
            BuildingMarkerVboRenderer.render(poseStack, bufferSource, mc.player, cameraPos, viewMatrix, projectionMatrix,
                    holdingBuildingTool || holdingPlaceholder, holdingBuildingTool || holdingSpawnPoint);
        }

        // 提交所有挂起的渲染批次
        if (bufferSource instanceof MultiBufferSource.BufferSource) {
            ((MultiBufferSource.BufferSource) bufferSource).endBatch();
        }
    }

    /**
     * 渲染填充模式
     */
    private static void renderFillMode(PoseStack poseStack, MultiBufferSource bufferSource, ItemStack stack, Player player, Vec3 cameraPos) {
        // The state stored on the stack decides which of the corners and cursor outlines below are
        // drawn.
        BuildingToolItem.FillState state = BuildingToolItem.getFillState(stack);

        // 实时追踪鼠标位置
        var hitResult = player.pick(5.0, 0.0f, false);
        // Stays null for any hit type other than BLOCK or MISS. On a miss the 5-block ray end is
        // floored rather than cast, so x = -0.3 gives block -1, not 0.
        BlockPos currentPos = null;
        if (hitResult.getType() == HitResult.Type.BLOCK) {
            currentPos = ((BlockHitResult) hitResult).getBlockPos();
        } else if (hitResult.getType() == HitResult.Type.MISS) {
            // 未击中方块时使用当前浮点坐标的下取整成整数坐标
            currentPos = new BlockPos(
                    (int) Math.floor(hitResult.getLocation().x),
                    (int) Math.floor(hitResult.getLocation().y),
                    (int) Math.floor(hitResult.getLocation().z)
            );
        }

        // Fill corners are read through their own getters, separate from the save-mode corners
        // used by renderSaveMode.
        BlockPos firstPos = BuildingToolItem.getFillFirstPos(stack);
        BlockPos secondPos = BuildingToolItem.getFillSecondPos(stack);

        // 根据状态渲染
        switch (state) {
            // No corner is chosen yet, so only the hovered block is outlined, in yellow.
            case NONE:
                // 渲染实时追踪的方块（黄色）
                if (currentPos != null) {
                    renderBlockOutline(poseStack, bufferSource, currentPos, cameraPos, 1.0f, 1.0f, 0.0f, 1.0f);
                }
                break;

            // The preview box spans from the locked first corner to whatever block the cursor is
            // on now, so it resizes live as the player looks around.
            case FIRST_POS:
                // 渲染第一角（黄色）
                if (firstPos != null) {
                    renderBlockOutline(poseStack, bufferSource, firstPos, cameraPos, 1.0f, 1.0f, 0.0f, 1.0f);
                }

                // 渲染当前追踪的方块（橙色)
                if (currentPos != null) {
                    renderBlockOutline(poseStack, bufferSource, currentPos, cameraPos, 1.0f, 0.6f, 0.0f, 1.0f);
                }

                // 渲染预览选择框（第一角到当前方块）
                if (firstPos != null && currentPos != null) {
                    renderSelectionBox(poseStack, bufferSource, firstPos, currentPos, cameraPos, 1.0f, 1.0f, 0.0f, 0.6f);
                }
                break;

            // Both corners are locked; the cursor is no longer outlined, and only the fixed
            // selection is shown.
            case SECOND_POS:
                // 渲染第一角（黄色）
                if (firstPos != null) {
                    renderBlockOutline(poseStack, bufferSource, firstPos, cameraPos, 1.0f, 1.0f, 0.0f, 1.0f);
                }

                // 渲染第二角（黄色）
                if (secondPos != null) {
                    renderBlockOutline(poseStack, bufferSource, secondPos, cameraPos, 1.0f, 1.0f, 0.0f, 1.0f);
                }

                // 渲染选择框
                if (firstPos != null && secondPos != null) {
                    renderSelectionBox(poseStack, bufferSource, firstPos, secondPos, cameraPos, 1.0f, 1.0f, 0.0f, 0.6f);
                }
                break;
        }
    }

    /**
     * 渲染实心模式：显示生成 3D 体积预览
     */
    private static void renderShapeFillMode(PoseStack poseStack, MultiBufferSource bufferSource, ItemStack stack,
                                            Player player, Vec3 cameraPos, Matrix4f viewMatrix, Matrix4f projectionMatrix) {
        BuildingToolShapePreviewVboRenderer.render(poseStack, bufferSource, player, cameraPos, stack, viewMatrix, projectionMatrix);
    }

    /**
     * 渲染保存模式
     */
    private static void renderSaveMode(PoseStack poseStack, MultiBufferSource bufferSource, ItemStack stack, Player player, Vec3 cameraPos) {
        // The save state decides colours: green for the first corner, red for the second, white
        // for the box and blue for the entrance.
        BuildingToolItem.SaveState state = BuildingToolItem.getSaveState(stack);

        // 总是实时追踪鼠标位置
        var hitResult = player.pick(5.0, 0.0f, false);
        BlockPos currentPos = null;
        if (hitResult.getType() == HitResult.Type.BLOCK) {
            currentPos = ((BlockHitResult) hitResult).getBlockPos();
        } else if (hitResult.getType() == HitResult.Type.MISS) {
            // 未击中方块时使用当前浮点坐标的下取整成整数坐标
            currentPos = new BlockPos(
                    (int) Math.floor(hitResult.getLocation().x),
                    (int) Math.floor(hitResult.getLocation().y),
                    (int) Math.floor(hitResult.getLocation().z)
            );
        }

        // The entrance position is only drawn in READY_TO_SAVE; the earlier states ignore it.
        BlockPos firstPos = BuildingToolItem.getFirstPos(stack);
        BlockPos secondPos = BuildingToolItem.getSecondPos(stack);
        BlockPos entrancePos = BuildingToolItem.getEntrancePos(stack);

        // 根据状态渲染不同颜色
        switch (state) {
            // No corner is chosen yet, so only the hovered block is outlined, in green.
            case NONE:
                // 渲染实时追踪的方块（绿色）
                if (currentPos != null) {
                    renderBlockOutline(poseStack, bufferSource, currentPos, cameraPos, 0.0f, 1.0f, 0.0f, 1.0f);
                }
                break;

            // The first corner is locked in green, the cursor is red, and a white box follows the
            // cursor from the first corner.
            case FIRST_POS:
                // 渲染第一角（绿色）
                if (firstPos != null) {
                    renderBlockOutline(poseStack, bufferSource, firstPos, cameraPos, 0.0f, 1.0f, 0.0f, 1.0f);
                }

                // 渲染当前追踪的方块（红色）
                if (currentPos != null) {
                    renderBlockOutline(poseStack, bufferSource, currentPos, cameraPos, 1.0f, 0.0f, 0.0f, 1.0f);
                }

                // 渲染预览选择框（第一角到当前方块）
                if (firstPos != null && currentPos != null) {
                    renderSelectionBox(poseStack, bufferSource, firstPos, currentPos, cameraPos, 1.0f, 1.0f, 1.0f, 0.8f);
                }
                break;

            // Both corners are locked; the cursor is still traced and drawn in blue while the
            // entrance block is being chosen.
            case SECOND_POS:
                // 渲染两个锁定的方块（绿色第一角，红色第二角）
                if (firstPos != null) {
                    renderBlockOutline(poseStack, bufferSource, firstPos, cameraPos, 0.0f, 1.0f, 0.0f, 1.0f);
                }
                if (secondPos != null) {
                    renderBlockOutline(poseStack, bufferSource, secondPos, cameraPos, 1.0f, 0.0f, 0.0f, 1.0f);
                }

                // 渲染选择框（白色高透明）
                if (firstPos != null && secondPos != null) {
                    renderSelectionBox(poseStack, bufferSource, firstPos, secondPos, cameraPos, 1.0f, 1.0f, 1.0f, 0.8f);
                }

                // 渲染实时追踪的方块（蓝色 - 选择入口模式）
                if (currentPos != null) {
                    renderBlockOutline(poseStack, bufferSource, currentPos, cameraPos, 0.0f, 0.0f, 1.0f, 1.0f);
                }
                break;

            // Nothing is drawn unless both corners and the entrance are all set, and the cursor is
            // not outlined in this state.
            case READY_TO_SAVE:
                // 渲染选择框
                if (firstPos != null && secondPos != null && entrancePos != null) {
                    renderSelectionBox(poseStack, bufferSource, firstPos, secondPos, cameraPos, 1.0f, 1.0f, 1.0f, 0.8f);
                    // 渲染入口点
                    renderBlockOutline(poseStack, bufferSource, entrancePos, cameraPos, 0.0f, 0.0f, 1.0f, 1.0f);
                }
                break;
        }
    }

    /**
     * 渲染放置模式
     */
    private static void renderPlaceMode(PoseStack poseStack, MultiBufferSource bufferSource, ItemStack stack, Player player, Vec3 cameraPos, Matrix4f viewMatrix, Matrix4f projectionMatrix) {
        // Stored as "templateId|rotation" or just "templateId"; a null or empty value means no
        // ghost preview, only the blue outline.
        String selectedTemplateData = BuildingToolItem.getSelectedTemplate(stack);

        // 渲染方块线框
        var hitResult = TraceHelper.blockRayTraceSolid(200.0);
        // A 200-block solid trace; when it hits no block, the preview template is cleared so no
        // stale ghost stays at the old position.
        if (hitResult.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hitResult.getBlockPos();

            // 渲染单个方块框（蓝色）
            renderBlockOutline(poseStack, bufferSource, pos, cameraPos, 0.0f, 0.0f, 1.0f, 1.0f);

            // 渲染半透明虚影预览（如果已选择建筑模板）
            if (selectedTemplateData != null && !selectedTemplateData.isEmpty()) {
                // 解析建筑ID和旋转（格式: "templateId|rotation" 或仅 "templateId"）
                String[] parts = selectedTemplateData.split("\\|");
                // Guards the case where split returns an empty array, for example a value made
                // only of separators such as "|".
                if (parts.length > 0) {
                    String templateId = parts[0];
                    int rotation = 0; // 默认不旋转

                    // For "tower|90", templateId is "tower" and rotation is 90; "tower|abc" falls
                    // back to rotation 0, and extra fields after the second are ignored.
                    if (parts.length > 1) {
                        try {
                            rotation = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException e) {
                            rotation = 0;
                        }
                    }

                    // Template, position and rotation are pushed into BuildingPreviewRenderer
                    // every frame before render, so the ghost follows the hit block.
                    BuildingPreviewRenderer.setTemplate(templateId);
                    BuildingPreviewRenderer.setPreviewPosition(pos);
                    BuildingPreviewRenderer.setRotation(rotation);
                    BuildingPreviewRenderer.render(poseStack, bufferSource, cameraPos, viewMatrix, projectionMatrix);
                }
            }
        } else {
            // 如果没击中方块，清除预览
            BuildingPreviewRenderer.setTemplate(null);
        }
    }

    /**
     * 渲染方块轮廓
     */
    private static void renderBlockOutline(PoseStack poseStack, MultiBufferSource bufferSource, BlockPos pos, Vec3 cameraPos, float r, float g, float b, float a) {
        // Uses the shared lines buffer, so the outline is queued rather than drawn, and it is
        // flushed by render's final endBatch.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());

        poseStack.pushPose();
        // Shifts world coordinates into camera-relative space, so the AABB below can use plain
        // block coordinates.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        // 使用 AABB 并向外扩展一点点以避免 Z-fighting
        AABB box = new AABB(pos).inflate(0.002);
        // The unit box is inflated by 0.002 on each side, so the block at (5,64,5) is outlined
        // from 4.998 to 6.002 and the lines sit just outside its faces.
        LevelRenderer.renderLineBox(poseStack, consumer,
                box.minX, box.minY, box.minZ,
                box.maxX, box.maxY, box.maxZ,
                r, g, b, a);

        // Popping restores the pose stack, so the camera translation does not build up across the
        // many outlines drawn in a frame.
        poseStack.popPose();
    }

    /**
     * 渲染选择框（两个方块之间的区域 + 网格）
     */
    private static void renderSelectionBox(PoseStack poseStack, MultiBufferSource bufferSource,
                                           BlockPos pos1, BlockPos pos2, Vec3 cameraPos,
                                           float r, float g, float b, float a) {
        // Shares the lines buffer with renderBlockOutline; all grid lines below are queued into
        // this one consumer.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());

        poseStack.pushPose();
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        // 计算选择框边界
        int minX = Math.min(pos1.getX(), pos2.getX());
        // The +1 makes the box cover the far block entirely: pos1 (0,64,0) and pos2 (3,65,-2) give
        // x 0..4, y 64..66 and z -2..1, so the corners can be given in any order.
        int maxX = Math.max(pos1.getX(), pos2.getX()) + 1;
        int minY = Math.min(pos1.getY(), pos2.getY());
        int maxY = Math.max(pos1.getY(), pos2.getY()) + 1;
        int minZ = Math.min(pos1.getZ(), pos2.getZ());
        int maxZ = Math.max(pos1.getZ(), pos2.getZ()) + 1;

        // 使用 AABB 以使用高精度边界渲染（扩展小量以避免 Z-fighting）
        AABB box = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(0.002);

        // 渲染外框
        LevelRenderer.renderLineBox(poseStack, consumer,
                box.minX, box.minY, box.minZ,
                box.maxX, box.maxY, box.maxZ,
                r, g, b, a);

        // 渲染内部网格线（较淡的颜色）
        float gridAlpha = a * 0.3f;
        // Grid lines start 2 from each minimum and stop strictly before the maximum, so a span of
        // 4 (0..4) gets one line at 2 and a span of 2 or less gets none.
        int gridSpacing = 2; // 每2格一条网格线

        // 底面和顶面：沿 Z 方向的网格线
        for (int x = minX + gridSpacing; x < maxX; x += gridSpacing) {
            // Each call passes a box that is flat on two axes, so renderLineBox collapses it to a
            // single segment; these grid lines are not inflated, unlike the outer box.
            LevelRenderer.renderLineBox(poseStack, consumer, x, minY, minZ, x, minY, maxZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, x, maxY, minZ, x, maxY, maxZ, r, g, b, gridAlpha);
        }
        // 底面和顶面：沿 X 方向的网格线
        for (int z = minZ + gridSpacing; z < maxZ; z += gridSpacing) {
            // Together with the loop above, this forms a 2-block grid on the bottom face at minY
            // and the top face at maxY.
            LevelRenderer.renderLineBox(poseStack, consumer, minX, minY, z, maxX, minY, z, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, minX, maxY, z, maxX, maxY, z, r, g, b, gridAlpha);
        }

        // X 两端侧面：水平网格线
        for (int y = minY + gridSpacing; y < maxY; y += gridSpacing) {
            // Horizontal lines on the two faces at minX and maxX, running along Z at each second Y
            // level.
            LevelRenderer.renderLineBox(poseStack, consumer, minX, y, minZ, minX, y, maxZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, maxX, y, minZ, maxX, y, maxZ, r, g, b, gridAlpha);
        }
        // X 两端侧面：竖向网格线
        for (int z = minZ + gridSpacing; z < maxZ; z += gridSpacing) {
            // Vertical lines on the minX and maxX faces, completing the grid on those two faces.
            LevelRenderer.renderLineBox(poseStack, consumer, minX, minY, z, minX, maxY, z, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, maxX, minY, z, maxX, maxY, z, r, g, b, gridAlpha);
        }

        // Z 两端侧面：水平网格线
        for (int y = minY + gridSpacing; y < maxY; y += gridSpacing) {
            // Horizontal lines on the minZ and maxZ faces, running along X.
            LevelRenderer.renderLineBox(poseStack, consumer, minX, y, minZ, maxX, y, minZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, minX, y, maxZ, maxX, y, maxZ, r, g, b, gridAlpha);
        }
        // Vertical lines on the minZ and maxZ faces; with these, all six faces carry a grid.
        for (int x = minX + gridSpacing; x < maxX; x += gridSpacing) {
            // Z 两端侧面：竖向网格线
            LevelRenderer.renderLineBox(poseStack, consumer, x, minY, minZ, x, maxY, minZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, x, minY, maxZ, x, maxY, maxZ, r, g, b, gridAlpha);
        }

        // Restores the pose pushed before the camera translation.
        poseStack.popPose();
    }

}
