// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.language.I18n: only what this mod calls.
package net.minecraft.client.resources.language;

public class I18n {
}
