/*
 * Holds the fixed switches, key names and retry delay for the skin permission feature, as
 * constants only.
 */
package minelio.hundred_years_war.main.entity.skin;

public final class EntitySkinFeatures {
    // 调试开关：true 时跳过 Mod 支持者权限检查。
    public static final boolean BYPASS_SUPPORTER_PERMISSION_CHECK = false;

    // 皮肤包调试开关：true 时跳过皮肤包权限检查。
    public static final boolean BYPASS_SKIN_PACK_PERMISSION_CHECK = false;

    // 皮肤权限 API 的默认地址。
    public static final String DEFAULT_SKIN_PERMISSION_API_URL = "https://mod-site.example/api/minecraft/skin-permission";

    /**
     * Name of an environment variable for the permission API address, the counterpart of the JVM
     * property name below.
     */
    public static final String SKIN_PERMISSION_API_URL_ENV = "HYW_SKIN_PERMISSION_API_URL";

    public static final String SKIN_PERMISSION_API_URL_PROPERTY = "hyw.skinPermissionApiUrl";

    // 皮肤权限 API 密钥所在的环境变量名和 JVM 属性名。
    public static final String SKIN_PERMISSION_API_KEY_ENV = "HYW_SKIN_PERMISSION_API_KEY";

    public static final String SKIN_PERMISSION_API_KEY_PROPERTY = "hyw.skinPermissionApiKey";

    // 权限查询的重试间隔（毫秒）。
    public static final long SKIN_PERMISSION_RETRY_DELAY_MS = 60_000L;

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private EntitySkinFeatures() {
    }
}
