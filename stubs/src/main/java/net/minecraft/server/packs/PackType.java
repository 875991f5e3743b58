// Stand-in for Minecraft 1.21.1 net.minecraft.server.packs.PackType: only what this mod calls.
package net.minecraft.server.packs;

/** The two kinds of pack: client assets and server data, each under its own root folder. */
public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
