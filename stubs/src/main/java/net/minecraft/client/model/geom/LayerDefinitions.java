// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.geom.LayerDefinitions: only what this mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.CamelModel;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.blockentity.BannerRenderer;

/**
 * The vanilla layers this mod's renderers bake (players, armour, skeletons, horses, camel,
 * banner, spin attack), so an entity model set starts with them as the game's does.
 */
public class LayerDefinitions {
    private static final CubeDeformation OUTER_ARMOR_DEFORMATION = new CubeDeformation(1.0F);
    private static final CubeDeformation INNER_ARMOR_DEFORMATION = new CubeDeformation(0.5F);

    /**
     * The riptide spin effect: one tall box, as the spin attack layer bakes it.
     */
    private static LayerDefinition createSpinAttackLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        meshDefinition.getRoot().addOrReplaceChild("box", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-8.0F, -16.0F, -8.0F, 16.0F, 32.0F, 16.0F), PartPose.ZERO);
        return LayerDefinition.create(meshDefinition, 64, 64);
    }

    /**
     * The game's map covers every vanilla layer location and throws if a known location lacks a
     * definition; this stub fills only these, so baking any other location through EntityModelSet
     * throws IllegalArgumentException.
     */
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
        LayerDefinition innerArmor = LayerDefinition.create(HumanoidArmorModel.createBodyLayer(INNER_ARMOR_DEFORMATION), 64, 32);
        LayerDefinition outerArmor = LayerDefinition.create(HumanoidArmorModel.createBodyLayer(OUTER_ARMOR_DEFORMATION), 64, 32);
        LayerDefinition horse = LayerDefinition.create(HorseModel.createBodyMesh(CubeDeformation.NONE), 64, 64);
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        roots.put(ModelLayers.PLAYER_INNER_ARMOR, innerArmor);
        roots.put(ModelLayers.PLAYER_OUTER_ARMOR, outerArmor);
        roots.put(ModelLayers.PLAYER_SLIM_INNER_ARMOR, innerArmor);
        roots.put(ModelLayers.PLAYER_SLIM_OUTER_ARMOR, outerArmor);
        roots.put(ModelLayers.ZOMBIE_INNER_ARMOR, innerArmor);
        roots.put(ModelLayers.ZOMBIE_OUTER_ARMOR, outerArmor);
        roots.put(ModelLayers.SKELETON, SkeletonModel.createBodyLayer());
        roots.put(ModelLayers.SKELETON_INNER_ARMOR, innerArmor);
        roots.put(ModelLayers.SKELETON_OUTER_ARMOR, outerArmor);
        roots.put(ModelLayers.WITHER_SKELETON, SkeletonModel.createBodyLayer());
        roots.put(ModelLayers.WITHER_SKELETON_INNER_ARMOR, innerArmor);
        roots.put(ModelLayers.WITHER_SKELETON_OUTER_ARMOR, outerArmor);
        roots.put(ModelLayers.HORSE, horse);
        roots.put(ModelLayers.SKELETON_HORSE, horse);
        roots.put(ModelLayers.HORSE_ARMOR, LayerDefinition.create(HorseModel.createBodyMesh(new CubeDeformation(0.1F)), 64, 64));
        roots.put(ModelLayers.CAMEL, CamelModel.createBodyLayer());
        roots.put(ModelLayers.BANNER, BannerRenderer.createBodyLayer());
        roots.put(ModelLayers.PLAYER_SPIN_ATTACK, createSpinAttackLayer());
        return roots;
    }
}
