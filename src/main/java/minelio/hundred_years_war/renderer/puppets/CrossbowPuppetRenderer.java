/*
 * Renders crossbow puppets as humanoids dressed in the skin of the player who owns them. An owner
 * lookup by UUID, repeated in isSlim and method_3931, yields a class_742 player or nothing. A
 * found player supplies both the texture and the choice between the slim and regular model and
 * armor pairs; no player means the regular pair and a fixed default texture. Three layers added in
 * the constructor are permanent, while the armor layer is attached and removed again inside every
 * method_4072 call.
 */
package minelio.hundred_years_war.renderer.puppets;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_742;
import net.minecraft.class_8136;
import net.minecraft.class_909;
import net.minecraft.class_970;
import net.minecraft.class_973;
import net.minecraft.class_976;
import net.minecraft.class_989;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.puppets.CrossbowPuppetEntity;
import minelio.hundred_years_war.models.PuppetModel;

@Environment(EnvType.CLIENT)
public class CrossbowPuppetRenderer extends class_909<CrossbowPuppetEntity, PuppetModel<CrossbowPuppetEntity>> {
    /**
     * Two fixed model instances are built up front, and each render assigns one of them to
     * field_4737 before the superclass draws.
     */
    private final PuppetModel<CrossbowPuppetEntity> regularModel;
    private final PuppetModel<CrossbowPuppetEntity> slimModel;
    /**
     * Each armor layer is built with its own pair of class_8136 parts from different model layer
     * fields, which keeps the slim and regular armor geometry separate.
     */
    private final class_970<CrossbowPuppetEntity, PuppetModel<CrossbowPuppetEntity>, class_8136<CrossbowPuppetEntity>> slimArmorLayer;
    private final class_970<CrossbowPuppetEntity, PuppetModel<CrossbowPuppetEntity>, class_8136<CrossbowPuppetEntity>> regularArmorLayer;

    public CrossbowPuppetRenderer(class_5617.class_5618 context) {
        super(context, new PuppetModel<>(context.method_32167(class_5602.field_27577), false), 0.5F);
        // The model created in the super call above is fetched here, which makes regularModel the
        // same object the superclass started with.
        this.regularModel = this.method_4038();
        this.slimModel = new PuppetModel<>(context.method_32167(class_5602.field_27581), true);

        this.regularArmorLayer = new class_970<>(this,
                new class_8136<>(context.method_32167(class_5602.field_27579)),
                new class_8136<>(context.method_32167(class_5602.field_27580)),
                context.method_48481());
        this.slimArmorLayer = new class_970<>(this,
                new class_8136<>(context.method_32167(class_5602.field_27582)),
                new class_8136<>(context.method_32167(class_5602.field_27583)),
                context.method_48481());

        this.method_4046(new class_989(this, context.method_43338()));
        this.method_4046(new class_973<>(context, this));

        this.method_4046(new class_976<>(this, context.method_32170(), context.method_43338()));
    }

    /**
     * This walks the same lookup chain as method_3931. A null UUID, a missing player, a player of
     * a type other than class_742, or any skin model string other than "slim" all give false.
     */
    private boolean isSlim(CrossbowPuppetEntity entity) {
        UUID ownerUUID = entity.method_6139();
        if (ownerUUID != null) {
            class_1657 player = entity.method_37908().method_18470(ownerUUID);
            if (player instanceof class_742 clientPlayer) {
                return "slim".equals(clientPlayer.method_3121());
            }
        }
        return false;
    }

    @Override
    public void method_4072(CrossbowPuppetEntity entity, float entityYaw, float partialTicks,
                            class_4587 poseStack, class_4597 buffer, int packedLight) {
        // Pick the model and armor layer matching the owner's skin, attached only for this render call
        boolean slim = isSlim(entity);
        class_970<CrossbowPuppetEntity, PuppetModel<CrossbowPuppetEntity>, class_8136<CrossbowPuppetEntity>> armorLayer;
        if (slim) {
            this.field_4737 = slimModel;
            armorLayer = slimArmorLayer;
        } else {
            this.field_4737 = regularModel;
            armorLayer = regularArmorLayer;
        }
        // The layer is attached right before delegating, so the superclass draws the armor that
        // matches the model chosen just above.
        this.method_4046(armorLayer);
        super.method_4072(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        // Removing the layer after the draw returns the list to its three constructor layers, so
        // the next call can attach the other variant without the two stacking up.
        this.field_4738.remove(armorLayer);
    }

    @Override
    public @NotNull class_2960 method_3931(@NotNull CrossbowPuppetEntity entity) {
        UUID ownerUUID = entity.method_6139();
        if (ownerUUID != null) {
            class_1657 player = entity.method_37908().method_18470(ownerUUID);
            if (player instanceof class_742 clientPlayer) {
                return clientPlayer.method_3117();
            }
        }
        // This default path is returned whenever the owner cannot be resolved to a class_742, so
        // the texture lookup never returns null.
        return new class_2960("textures/entity/player/wide/steve.png");
    }
    @Override
    protected void method_4042(CrossbowPuppetEntity entity, class_4587 poseStack, float partialTickTime) {
        // A uniform factor of 15/16 is applied on each axis; for example, a height of 2.0 becomes
        // 1.875.
        float scale = 0.9375F;
        poseStack.method_22905(scale, scale, scale);
    }
}
