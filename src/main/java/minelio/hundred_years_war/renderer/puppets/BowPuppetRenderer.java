/*
 * Draws a puppet with a humanoid model that follows its owner's skin. If the owner UUID resolves
 * to a class_742 player, that player's skin texture is used, and its "slim" flag picks one of two
 * prebuilt models and one of two armor layers. The constructor builds both variants once and
 * attaches three layers that stay for the renderer's whole life. Each render call then points
 * field_4737 at the chosen model, attaches the matching armor layer, delegates to the superclass
 * and detaches the layer again.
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

import minelio.hundred_years_war.entity.entities.puppets.BowPuppetEntity;
import minelio.hundred_years_war.models.PuppetModel;

@Environment(EnvType.CLIENT)
public class BowPuppetRenderer extends class_909<BowPuppetEntity, PuppetModel<BowPuppetEntity>> {
    /**
     * Both models live as long as the renderer, and method_4072 only switches which one field_4737
     * refers to, so no model is rebuilt per frame.
     */
    private final PuppetModel<BowPuppetEntity> regularModel;
    private final PuppetModel<BowPuppetEntity> slimModel;
    /**
     * These stay out of the layer list between draws, so that only the armor layer that fits the
     * selected model is attached while the superclass renders.
     */
    private final class_970<BowPuppetEntity, PuppetModel<BowPuppetEntity>, class_8136<BowPuppetEntity>> slimArmorLayer;
    private final class_970<BowPuppetEntity, PuppetModel<BowPuppetEntity>, class_8136<BowPuppetEntity>> regularArmorLayer;

    public BowPuppetRenderer(class_5617.class_5618 context) {
        super(context, new PuppetModel<>(context.method_32167(class_5602.field_27577), false), 0.5F);
        // This reads back the model just passed to the superclass constructor, so the regular
        // variant and the initial field_4737 are the same object.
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
     * Returns true only if the owner UUID is non-null, it resolves to a player in the entity's
     * world, that player is a class_742, and its skin model string equals "slim". Putting the
     * literal first makes a null string give false instead of throwing.
     */
    private boolean isSlim(BowPuppetEntity entity) {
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
    public void method_4072(BowPuppetEntity entity, float entityYaw, float partialTicks,
                            class_4587 poseStack, class_4597 buffer, int packedLight) {

        // Pick the model and armor layer matching the owner's skin, attached only for this render call
        boolean slim = isSlim(entity);
        class_970<BowPuppetEntity, PuppetModel<BowPuppetEntity>, class_8136<BowPuppetEntity>> armorLayer;
        if (slim) {
            this.field_4737 = slimModel;
            armorLayer = slimArmorLayer;
        } else {
            this.field_4737 = regularModel;
            armorLayer = regularArmorLayer;
        }
        // The armor layer is attached after the three constructor layers and stays attached only
        // for the superclass call that follows.
        this.method_4046(armorLayer);
        super.method_4072(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);

        // Without this removal, every frame would attach another armor layer, and after a skin
        // change a slim and a regular layer could both be present.
        this.field_4738.remove(armorLayer);
    }

    @Override
    public @NotNull class_2960 method_3931(@NotNull BowPuppetEntity entity) {
        UUID ownerUUID = entity.method_6139();
        if (ownerUUID != null) {
            class_1657 player = entity.method_37908().method_18470(ownerUUID);
            if (player instanceof class_742 clientPlayer) {
                return clientPlayer.method_3117();
            }
        }
        // This fallback is used when the owner is unset, not found in the world, or not a
        // class_742, the same cases in which isSlim picks the regular model.
        return new class_2960("textures/entity/player/wide/steve.png");
    }
    @Override
    protected void method_4042(BowPuppetEntity entity, class_4587 poseStack, float partialTickTime) {
        // 0.9375 is 15/16, so all three axes shrink evenly; a part one unit tall is drawn 0.9375
        // units tall.
        float scale = 0.9375F;
        poseStack.method_22905(scale, scale, scale);
    }
}
