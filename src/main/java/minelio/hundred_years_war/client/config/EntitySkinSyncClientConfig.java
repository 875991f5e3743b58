/*
 * Exposes the remote skin download flag held by the shared ClientModConfig instance.
 */
package minelio.hundred_years_war.client.config;

public final class EntitySkinSyncClientConfig {
    public static boolean isRemoteSkinDownloadEnabled() {
        return ClientModConfig.INSTANCE.enableRemoteSkinDownloads;
    }

    private EntitySkinSyncClientConfig() {
    }
}
