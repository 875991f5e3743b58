package minelio.hundred_years_war.client.render.skin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-entity preview overrides keyed by entity ID. A concurrent map because previews may be set
 * from a different thread than the render thread that reads them.
 */
public final class EntitySkinPreviewManager {
    private static final Map<Integer, PreviewSkinState> PREVIEW_SKINS = new ConcurrentHashMap<>();

    private EntitySkinPreviewManager() {
    }

    /**
     * 设置指定实体的预览皮肤覆盖。
     *
     * @param entityId       实体 ID
     * @param skinId         要预览的皮肤 ID
     * @param slimModel      是否使用纤细模型
     * @param hideArmor      是否隐藏护甲
     */
    public static void setPreviewSkin(int entityId, String skinId, boolean slimModel, boolean hideArmor) {
        // A null or empty skin ID means "no preview" and drops any override. To preview the
        // placeholder texture instead, use setDefaultPreviewSkin.
        if (skinId == null || skinId.isEmpty()) {
            PREVIEW_SKINS.remove(entityId);
            return;
        }
        PREVIEW_SKINS.put(entityId, new PreviewSkinState(false, skinId, slimModel, hideArmor));
    }

    /**
     * 将预览皮肤设置为默认占位贴图。
     *
     * @param entityId       实体 ID
     * @param slimModel      回退模型是否使用纤细版
     * @param hideArmor      是否隐藏护甲
     */
    public static void setDefaultPreviewSkin(int entityId, boolean slimModel, boolean hideArmor) {
        // The empty skin ID here is never looked up. The resolver checks useDefaultTexture first
        // and goes to the pooled fallback.
        PREVIEW_SKINS.put(entityId, new PreviewSkinState(true, "", slimModel, hideArmor));
    }

    /**
     * 清除指定实体的预览皮肤覆盖。
     *
     * @param entityId 实体 ID
     */
    public static void clearPreviewSkin(int entityId) {
        PREVIEW_SKINS.remove(entityId);
    }

    /**
     * 获取指定实体的当前预览皮肤状态。
     *
     * @param entityId 实体 ID
     * @return 当前预览状态，不存在时返回 {@code null}
     */
    public static PreviewSkinState getPreviewSkin(int entityId) {
        return PREVIEW_SKINS.get(entityId);
    }

    /**
     * 表示一次预览皮肤覆盖的状态。
     */
    public record PreviewSkinState(boolean useDefaultTexture, String skinId, boolean slimModel,
                                   boolean hideArmor) {
    }
}
