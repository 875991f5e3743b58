// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.screens.ConfirmLinkScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// Asks before opening a link: here it only remembers the last link asked for.
public class ConfirmLinkScreen extends Screen {
    private static String lastLink;
    private final String url;
    private final boolean trusted;

    public ConfirmLinkScreen(String url, boolean trusted) {
        super(null);
        this.url = url;
        this.trusted = trusted;
    }

    public static void confirmLinkNow(Screen lastScreen, String url, boolean trusted) {
        lastLink = url;
        // Unlike Minecraft, this screen ignores lastScreen and never opens the url.
        Minecraft.getInstance().setScreen(new ConfirmLinkScreen(url, trusted));
    }

    public static void confirmLinkNow(Screen lastScreen, String url) {
        confirmLinkNow(lastScreen, url, true);
    }

    public static String lastLink() {
        return lastLink;
    }

    public String getUrl() {
        return this.url;
    }
}
