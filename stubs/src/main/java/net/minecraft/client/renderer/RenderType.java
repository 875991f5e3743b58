// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.RenderType: only what this mod calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

/**
 * A named render type with its vertex format and mode. The factories hand out one instance per
 * name and texture, as the game's caches do, so callers may compare them by identity.
 */
public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false);
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false);
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, false);
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, true);
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536, false, false);
    private static final RenderType LINE_STRIP = create("line_strip", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINE_STRIP, 1536, false, false);
    private static final RenderType DEBUG_QUADS = create("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true);
    private static final RenderType ARMOR_ENTITY_GLINT = create("armor_entity_glint", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, 1536, false, false);
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    private static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                     boolean affectsCrumbling, boolean sortOnUpload) {
        // Setup and clear do nothing in this stub, while the game's render types set GL state such
        // as shader, texture and blending when drawn.
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {
        }, () -> {
        });
    }

    private static RenderType cached(String name, ResourceLocation texture, VertexFormat format, VertexFormat.Mode mode,
                                     boolean sortOnUpload) {
        return CACHE.computeIfAbsent(name + "[" + texture + "]",
                key -> create(name, format, mode, 1536, true, sortOnUpload));
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType lineStrip() {
        return LINE_STRIP;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public static RenderType entitySolid(ResourceLocation location) {
        return cached("entity_solid", location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType entityCutout(ResourceLocation location) {
        return cached("entity_cutout", location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation location) {
        return cached("entity_cutout_no_cull", location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType entityTranslucent(ResourceLocation location) {
        return cached("entity_translucent", location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, true);
    }

    public static RenderType entityTranslucentCull(ResourceLocation location) {
        return cached("entity_translucent_cull", location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, true);
    }

    public static RenderType entityNoOutline(ResourceLocation location) {
        return cached("entity_no_outline", location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, true);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation location) {
        return cached("armor_cutout_no_cull", location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType eyes(ResourceLocation location) {
        return cached("eyes", location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, true);
    }

    /**
     * This stub ignores u and v and caches one type per texture, while the game's builds a type
     * whose texture is offset by u and v.
     */
    public static RenderType energySwirl(ResourceLocation location, float u, float v) {
        return cached("energy_swirl", location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, true);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation location) {
        return cached("item_entity_translucent_cull", location, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, true);
    }

    public static RenderType armorEntityGlint() {
        return ARMOR_ENTITY_GLINT;
    }

    public VertexFormat format() {
        return this.format;
    }

    public VertexFormat.Mode mode() {
        return this.mode;
    }

    public int bufferSize() {
        return this.bufferSize;
    }

    public boolean affectsCrumbling() {
        return this.affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return this.sortOnUpload;
    }
}
