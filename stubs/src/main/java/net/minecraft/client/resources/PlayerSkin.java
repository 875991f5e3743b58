// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.PlayerSkin: only what this mod calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture,
                         ResourceLocation elytraTexture, PlayerSkin.Model model, boolean secure) {
    public enum Model {
        SLIM("slim"),
        WIDE("default");

        private final String id;

        Model(String id) {
            this.id = id;
        }

        public static PlayerSkin.Model byName(String name) {
            if (name == null) {
                return WIDE;
            }
            return "slim".equals(name) ? SLIM : WIDE;
        }

        public String id() {
            return this.id;
        }
    }
}
