// Stand-in for Minecraft 1.21.1 net.minecraft.server.packs.resources.Resource: only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One file of a pack: the pack's id and a way to open the file. */
public class Resource {
    private final String packId;
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(String packId, IoSupplier<InputStream> streamSupplier) {
        this.packId = packId;
        this.streamSupplier = streamSupplier;
    }

    public String sourcePackId() {
        return packId;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}
