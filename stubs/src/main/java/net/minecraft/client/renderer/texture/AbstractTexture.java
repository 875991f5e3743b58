// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.texture.AbstractTexture: only what this mod calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        // Always -1; the game allocates a GL texture id on first call.
        return -1;
    }

    public void releaseId() {
    }

    public void bind() {
    }

    @Override
    public void close() {
    }
}
