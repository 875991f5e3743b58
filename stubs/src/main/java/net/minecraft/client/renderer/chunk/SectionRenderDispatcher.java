// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.chunk.SectionRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.chunk;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;

/**
 * Holds the level's sections; nothing is compiled or uploaded.
 */
public class SectionRenderDispatcher {
    public class RenderSection {
        private final BlockPos origin;
        private CompiledSection compiled = CompiledSection.UNCOMPILED;

        public RenderSection(BlockPos origin) {
            this.origin = origin;
        }

        public CompiledSection getCompiled() {
            return this.compiled;
        }

        public void setCompiled(CompiledSection compiled) {
            this.compiled = compiled;
        }

        public BlockPos getOrigin() {
            return this.origin;
        }
    }

    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection() {
            @Override
            public boolean isEmpty(RenderType renderType) {
                return true;
            }
        };
        public static final CompiledSection EMPTY = new CompiledSection() {
            @Override
            public boolean isEmpty(RenderType renderType) {
                return true;
            }
        };
        final Set<RenderType> hasBlocks = new HashSet<>();

        public CompiledSection() {
        }

        public boolean hasNoRenderableLayers() {
            return this.hasBlocks.isEmpty();
        }

        public boolean isEmpty(RenderType renderType) {
            return !this.hasBlocks.contains(renderType);
        }
    }
}
