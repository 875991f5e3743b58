/*
 * Draws spawn point block entities in the client world: a name label floating above the block, a
 * flat white outline with an orange tab on the facing side, and, when asked, a white wireframe
 * cube for the activation range with a lighter grid. render passes everything through
 * shouldDisplay, which shows the block when the range flag is set, when the player is in creative
 * mode, or when either hand holds a spawn point item or a building tool. The flat outline and
 * facing tab are left out whenever BuildingMarkerVboRenderer reports true. All geometry is emitted
 * in block-local coordinates, with the block's minimum corner at the pose origin.
 */
package minelio.hundred_years_war.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

import minelio.hundred_years_war.client.render.BuildingMarkerVboRenderer;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.spawn.SpawnPointBlock;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;

public class SpawnPointRenderer implements BlockEntityRenderer<SpawnPointBlockEntity> {
    /**
     * Nothing from the provider context is kept; all data comes from the block entity and the
     * client instance at draw time.
     */
    public SpawnPointRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SpawnPointBlockEntity entity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // 检查是否应该显示
        if (!shouldDisplay(entity)) {
            return;
        }

        renderNameplate(entity, poseStack, bufferSource, combinedLight);
        // When this reports true, the flat outline and the facing tab are left out, but the
        // nameplate and range cube are still drawn.
        boolean hasVbo = BuildingMarkerVboRenderer.shouldRenderSpawnPointVbo();
        if (!hasVbo) {
            float r = 1.0f;
            float g = 1.0f;
            float b = 1.0f;
            float alpha = 1.0f;
            // 0.09375 is 1.5/16 of a block, so both outlines are thin slabs lying on the block's
            // floor.
            double top = 0.09375;
            // Inner square, 0.2 blocks wide, centred on the block's footprint.
            AABB flatBox = new AABB(0.4, 0.0, 0.4, 0.6, top, 0.6);
            // This overload takes three extra axis colours; passing the same white again keeps
            // every edge one colour.
            LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()),
                    flatBox.minX, flatBox.minY, flatBox.minZ,
                    flatBox.maxX, flatBox.maxY, flatBox.maxZ,
                    r, g, b, alpha, r, g, b);

            // Outer square, 0.6 blocks wide; the facing tab is placed just outside one of its
            // sides.
            AABB outline = new AABB(0.2, 0.0, 0.2, 0.8, top, 0.8);
            LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()),
                    outline.minX, outline.minY, outline.minZ,
                    outline.maxX, outline.maxY, outline.maxZ,
                    r, g, b, alpha, r, g, b);

            renderFrontMarker(entity, poseStack, bufferSource);
        }

        // Checked outside the branch above, so the range cube appears even when the base outline
        // is not drawn here.
        if (entity.isShowActivationRange()) {
            renderActivationRange(entity, poseStack, bufferSource);
        }
    }

    /**
     * Adds an orange tab beside the outer square on the side the block faces, so the facing can be
     * read from the outline alone.
     */
    private void renderFrontMarker(SpawnPointBlockEntity entity, PoseStack poseStack, MultiBufferSource bufferSource) {
        // This north fallback covers block states with no FACING property; it and any facing other
        // than SOUTH, WEST or EAST take the default branch below.
        Direction facing = Direction.NORTH;
        if (entity.getBlockState().hasProperty((Property) SpawnPointBlock.FACING)) {
            facing = (Direction) entity.getBlockState().getValue((Property) SpawnPointBlock.FACING);
        }

        // The tab sits gap beyond the outer square and is depth thick. It spans centerA to centerB
        // across and stands top high, lower than the outline slab.
        double outerMin = 0.2;
        double outerMax = 0.8;
        double depth = 0.06;
        double centerA = 0.3;
        double centerB = 0.7;
        double gap = 0.02;
        double top = 0.03;

        AABB marker;
        switch (facing) {
            // South example: z runs from 0.8 + 0.02 = 0.82 to 0.88, and x runs from 0.3 to 0.7.
            case SOUTH -> marker = new AABB(centerA, 0.0, outerMax + gap, centerB, top, outerMax + gap + depth);
            case WEST -> marker = new AABB(outerMin - gap - depth, 0.0, centerA, outerMin - gap, top, centerB);
            case EAST -> marker = new AABB(outerMax + gap, 0.0, centerA, outerMax + gap + depth, top, centerB);
            // North, the default: z runs from 0.2 - 0.02 - 0.06 = 0.12 up to 0.18, clear of the
            // outer square's north edge.
            default -> marker = new AABB(centerA, 0.0, outerMin - gap - depth, centerB, top, outerMin - gap);
        }

        // Drawn orange with the four-colour overload.
        LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()),
                marker.minX, marker.minY, marker.minZ,
                marker.maxX, marker.maxY, marker.maxZ,
                1.0f, 0.45f, 0.0f, 1.0f);
    }
    
    /**
     * 判断是否应该显示出生点
     * 显示激活范围、创造模式、或手持出生点或建造工具时显示
     */
    private boolean shouldDisplay(SpawnPointBlockEntity entity) {
        // The range flag is checked before the player, so a shown range stays visible with no
        // client player or with empty hands in survival.
        if (entity.isShowActivationRange()) {
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        
        // With no local player, for example before a world is joined, the marker is hidden.
        if (player == null) {
            return false;
        }
        
        // 检查是否是创造模式
        if (player.isCreative()) {
            return true;
        }
        
        // 检查主手或副手是否持有出生点物品或建造工具
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();
        
        // Either hand is enough; the main hand is checked first.
        return isHighlightStack(mainHand) || isHighlightStack(offHand);
    }

    /**
     * Matches the spawn point item by its registry id and any BuildingToolItem by type; an empty
     * stack is rejected before the registry lookup.
     */
    private boolean isHighlightStack(ItemStack stack) {
        if (stack.isEmpty()) return false;
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return itemId.equals("hundred_years_war:spawn_point") || stack.getItem() instanceof BuildingToolItem;
    }

    /**
     * Draws the primary entry name as a camera-facing label 1.6 blocks above the block's floor, in
     * two passes: a faint see-through pass with a background, then an opaque pass.
     */
    private void renderNameplate(SpawnPointBlockEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, int light) {
        if (entity == null) return;
        // A null name means there is nothing to label, so the method returns before touching the
        // pose stack.
        Component nameComponent = entity.getPrimaryEntryName();
        if (nameComponent == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        // Squared distance from the camera to the block centre, compared against a squared limit
        // so no square root is needed.
        double distance = minecraft.getEntityRenderDispatcher().distanceToSqr(
                entity.getBlockPos().getX() + 0.5,
                entity.getBlockPos().getY() + 0.5,
                entity.getBlockPos().getZ() + 0.5);
        // 64 * 64 = 4096, so labels more than 64 blocks away are skipped.
        if (distance > 64.0 * 64.0) {
            return;
        }

        Font font = minecraft.font;
        // The push and the matching pop keep these transforms from leaking into the outline
        // drawing that follows in render.
        poseStack.pushPose();
        poseStack.translate(0.5, 1.6, 0.5);
        // Rotating by the camera orientation turns the label to face the viewer.
        poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        // Negative x and y flip the font's y-down, left-to-right layout into world space; 0.025
        // makes one font pixel 1/40 of a block.
        poseStack.scale(-0.025f, -0.025f, 0.025f);
        Matrix4f matrix4f = poseStack.last().pose();

        // Reads the player's text background opacity option, with 0.25 as the fallback value.
        float backgroundOpacity = minecraft.options.getBackgroundOpacity(0.25f);
        // The opacity goes into the alpha byte of a black ARGB colour: 0.25 gives (int) 63.75 =
        // 63, which is 0x3F000000.
        int backgroundColor = (int) (backgroundOpacity * 255.0f) << 24;
        // Moving left by half the text width centres the label: a name 40 pixels wide starts at
        // -20.
        float xOffset = -font.width(nameComponent) / 2f;
        // First pass: faint white text plus the background, drawn see-through so the label shows
        // through blocks.
        font.drawInBatch(nameComponent, xOffset, 0, 0x20FFFFFF, false, matrix4f, bufferSource,
                Font.DisplayMode.SEE_THROUGH, backgroundColor, light);
        // Second pass: fully white text with no background, depth-tested, so the label is crisp
        // wherever it is not hidden.
        font.drawInBatch(nameComponent, xOffset, 0, 0xFFFFFFFF, false, matrix4f, bufferSource,
                Font.DisplayMode.NORMAL, 0, light);
        poseStack.popPose();
    }

    /**
     * Draws the activation radius as a cube centred on the block centre, with sides of 2 × radius,
     * plus a grid every gridStep blocks on all six faces.
     */
    private void renderActivationRange(SpawnPointBlockEntity entity, PoseStack poseStack, MultiBufferSource bufferSource) {
        // Negative distances clamp to zero and zero returns at once, so no cube is drawn for a
        // zero or negative radius.
        double radius = Math.max(0.0, entity.getActivationDistance());
        if (radius <= 0.0) {
            return;
        }
        BlockPos pos = entity.getBlockPos();
        // World centre of the block; with the block at x = 10 and a radius of 5, the cube spans x
        // 5.5 to 15.5.
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.5;
        double cz = pos.getZ() + 0.5;
        double minX = cx - radius;
        double minY = cy - radius;
        double minZ = cz - radius;
        double maxX = cx + radius;
        double maxY = cy + radius;
        double maxZ = cz + radius;

        // Subtracting the block origin gives pose-local coordinates, so the example becomes -4.5
        // to 5.5.
        double localX0 = minX - pos.getX();
        double localX1 = maxX - pos.getX();
        double localY0 = minY - pos.getY();
        double localY1 = maxY - pos.getY();
        double localZ0 = minZ - pos.getZ();
        double localZ1 = maxZ - pos.getZ();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.lines());
        float r = 1.0f;
        float g = 1.0f;
        float b = 1.0f;
        float alpha = 0.6f;
        // Grid lines use 30% of the border alpha: 0.6 * 0.3 = 0.18.
        float gridAlpha = alpha * 0.3f;
        int gridStep = 2;

        // Grown by 0.002 on every side so the border sits just outside the exact range; the grid
        // lines below use the unexpanded bounds.
        AABB boundsBox = new AABB(localX0, localY0, localZ0, localX1, localY1, localZ1).inflate(0.002);
        LevelRenderer.renderLineBox(poseStack, vc,
                boundsBox.minX, boundsBox.minY, boundsBox.minZ,
                boundsBox.maxX, boundsBox.maxY, boundsBox.maxZ,
                r, g, b, alpha);

        // Integer world bounds for the grid: in the example, x 5.5 to 15.5 becomes 5 and 16.
        int minBlockX = net.minecraft.util.Mth.floor(minX);
        int maxBlockX = net.minecraft.util.Mth.ceil(maxX);
        int minBlockY = net.minecraft.util.Mth.floor(minY);
        int maxBlockY = net.minecraft.util.Mth.ceil(maxY);
        int minBlockZ = net.minecraft.util.Mth.floor(minZ);
        int maxBlockZ = net.minecraft.util.Mth.ceil(maxZ);

        // Lines start gridStep past the floored minimum and stop before the ceiled maximum, giving
        // x = 7, 9, 11, 13, 15 in the example; they count from that minimum, not from world
        // multiples of gridStep.
        for (int x = minBlockX + gridStep; x < maxBlockX; x += gridStep) {
            double lx = x - pos.getX();
            // A box that is flat in two axes collapses to one segment: here a line along z across
            // the bottom face, then one across the top face.
            LevelRenderer.renderLineBox(poseStack, vc,
                    lx, localY0, localZ0,
                    lx, localY0, localZ1,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    lx, localY1, localZ0,
                    lx, localY1, localZ1,
                    r, g, b, gridAlpha);
        }
        // Lines along x on the bottom and top faces, so those faces get a grid in both directions.
        for (int z = minBlockZ + gridStep; z < maxBlockZ; z += gridStep) {
            double lz = z - pos.getZ();
            LevelRenderer.renderLineBox(poseStack, vc,
                    localX0, localY0, lz,
                    localX1, localY0, lz,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    localX0, localY1, lz,
                    localX1, localY1, lz,
                    r, g, b, gridAlpha);
        }
        // At each height, a ring of four horizontal lines runs around the side faces.
        for (int y = minBlockY + gridStep; y < maxBlockY; y += gridStep) {
            double ly = y - pos.getY();
            LevelRenderer.renderLineBox(poseStack, vc,
                    localX0, ly, localZ0,
                    localX0, ly, localZ1,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    localX1, ly, localZ0,
                    localX1, ly, localZ1,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    localX0, ly, localZ0,
                    localX1, ly, localZ0,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    localX0, ly, localZ1,
                    localX1, ly, localZ1,
                    r, g, b, gridAlpha);
        }

        // Vertical lines on the z-min and z-max faces, at the same x positions as the floor grid.
        for (int x = minBlockX + gridStep; x < maxBlockX; x += gridStep) {
            double lx = x - pos.getX();
            LevelRenderer.renderLineBox(poseStack, vc,
                    lx, localY0, localZ0,
                    lx, localY1, localZ0,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    lx, localY0, localZ1,
                    lx, localY1, localZ1,
                    r, g, b, gridAlpha);
        }
        // Vertical lines on the x-min and x-max faces, so every side face has grid lines in both
        // directions.
        for (int z = minBlockZ + gridStep; z < maxBlockZ; z += gridStep) {
            double lz = z - pos.getZ();
            LevelRenderer.renderLineBox(poseStack, vc,
                    localX0, localY0, lz,
                    localX0, localY1, lz,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    localX1, localY0, lz,
                    localX1, localY1, lz,
                    r, g, b, gridAlpha);
        }
    }

    /**
     * Maximum distance, in blocks, at which this renderer is drawn.
     */
    public int getViewDistance() {
        return 50;
    }

    /**
     * False keeps the normal frustum culling for this block entity instead of drawing it
     * regardless of the view.
     */
    @Override
    public boolean shouldRenderOffScreen(SpawnPointBlockEntity pBlockEntity) {
        return false;
    }
}
