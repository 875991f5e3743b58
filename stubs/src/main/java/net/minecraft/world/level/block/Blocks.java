// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.Blocks: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks this mod names, registered under their ids. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().noCollission().replaceable().noLootTable()));
    public static final Block CAVE_AIR = register("cave_air", new Block(BlockBehaviour.Properties.of().air().noCollission().replaceable().noLootTable()));
    public static final Block VOID_AIR = register("void_air", new Block(BlockBehaviour.Properties.of().air().noCollission().replaceable().noLootTable()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * From here, many blocks share stone's strength 1.5 and resistance 6.0; in Minecraft dirt,
     * grass, logs and others have their own values, and bedrock and barrier cannot be broken.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block PODZOL = register("podzol", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block MYCELIUM = register("mycelium", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block FARMLAND = register("farmland", new FarmBlock(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block END_STONE = register("end_stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block NETHERRACK = register("netherrack", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SPAWNER = register("spawner", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block END_PORTAL = register("end_portal", new Block(BlockBehaviour.Properties.of().noCollission().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(BlockBehaviour.Properties.of().noCollission().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block WATER = register("water", new LiquidBlock(BlockBehaviour.Properties.of().noCollission().replaceable().strength(100.0F).noLootTable()));
    public static final Block COBWEB = register("cobweb", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block LILY_PAD = register("lily_pad", new BushBlock(BlockBehaviour.Properties.of().instabreak()));
    public static final Block VINE = register("vine", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block CAVE_VINES = register("cave_vines", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block TWISTING_VINES = register("twisting_vines", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block WEEPING_VINES = register("weeping_vines", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block LADDER = register("ladder", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.4F)));
    public static final Block BAMBOO = register("bamboo", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block CACTUS = register("cactus", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block KELP = register("kelp", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block KELP_PLANT = register("kelp_plant", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block OAK_LOG = register("oak_log", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SPRUCE_LOG = register("spruce_log", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BIRCH_LOG = register("birch_log", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block JUNGLE_LOG = register("jungle_log", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block ACACIA_LOG = register("acacia_log", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block MANGROVE_LOG = register("mangrove_log", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHERRY_LOG = register("cherry_log", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRIMSON_STEM = register("crimson_stem", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block WARPED_STEM = register("warped_stem", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F)));
    public static final Block WHEAT = register("wheat", new CropBlock(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block BARREL = register("barrel", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block WHITE_BANNER = register("white_banner", new BannerBlock(DyeColor.WHITE, BlockBehaviour.Properties.of().noCollission().strength(1.0F)));
    public static final Block GRAY_BANNER = register("gray_banner", new BannerBlock(DyeColor.GRAY, BlockBehaviour.Properties.of().noCollission().strength(1.0F)));


    static {
        // The vanilla block tags these blocks belong to (a plain subset of the game's tag data).
        tag(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG, CRIMSON_STEM, WARPED_STEM);
        tag(BlockTags.MINEABLE_WITH_AXE, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG, CRIMSON_STEM, WARPED_STEM, BARREL, BAMBOO, VINE);
        tag(BlockTags.LEAVES, OAK_LEAVES);
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, COARSE_DIRT, PODZOL, MYCELIUM);
        tag(BlockTags.MINEABLE_WITH_SHOVEL, DIRT, GRASS_BLOCK, COARSE_DIRT, PODZOL, MYCELIUM, FARMLAND, DIRT_PATH);
        tag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, COBBLESTONE, COBBLED_DEEPSLATE, STONE_BRICKS, END_STONE, NETHERRACK, MAGMA_BLOCK, NETHER_QUARTZ_ORE, NETHER_GOLD_ORE, SPAWNER, END_PORTAL_FRAME);
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE);
        tag(BlockTags.BASE_STONE_NETHER, NETHERRACK);
        tag(BlockTags.STONE_ORE_REPLACEABLES, STONE);
        tag(BlockTags.GOLD_ORES, NETHER_GOLD_ORE);
        tag(BlockTags.CLIMBABLE, LADDER, VINE, CAVE_VINES, CAVE_VINES_PLANT, TWISTING_VINES, TWISTING_VINES_PLANT, WEEPING_VINES, WEEPING_VINES_PLANT);
        tag(BlockTags.REPLACEABLE, AIR, CAVE_AIR, VOID_AIR, WATER, VINE);
    }

    private Blocks() {
    }

    /**
     * Binds tags by hand at class load; in Minecraft, tags come from data packs and are bound when
     * registries load, replacing any earlier set.
     */
    private static void tag(TagKey<Block> tag, Block... blocks) {
        for (Block block : blocks) {
            if (BuiltInRegistries.BLOCK.wrapAsHolder(block) instanceof Holder.Reference<Block> reference) {
                java.util.List<TagKey<Block>> tags = new java.util.ArrayList<>(reference.tags().toList());
                tags.add(tag);
                reference.bindTags(tags);
            }
        }
    }

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(path), block);
    }
}
