/*
 * Draws melee puppets with a humanoid model whose skin and arm width follow the owning player. The
 * owner UUID is resolved through the entity's world; a class_742 result provides the skin texture
 * and the "slim" check. For each frame, method_4072 first picks the model and armor layer, then
 * hands off to the superclass, then detaches the armor layer. When no owner resolves, the regular
 * model, regular armor and a fixed default texture are used.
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

import minelio.hundred_years_war.entity.entities.puppets.MeleePuppetEntity;
import minelio.hundred_years_war.models.PuppetModel;

@Environment(EnvType.CLIENT)
public class MeleePuppetRenderer extends class_909<MeleePuppetEntity, PuppetModel<MeleePuppetEntity>> {
    /**
     * Created once and reused. field_4737 is reassigned on every render call, so the previous
     * frame's choice never carries over.
     */
    private final PuppetModel<MeleePuppetEntity> regularModel;
    private final PuppetModel<MeleePuppetEntity> slimModel;
    /**
     * Held outside the layer list on purpose: one of the two is attached only while a single
     * render call is running.
     */
    private final class_970<MeleePuppetEntity, PuppetModel<MeleePuppetEntity>, class_8136<MeleePuppetEntity>> slimArmorLayer;
    private final class_970<MeleePuppetEntity, PuppetModel<MeleePuppetEntity>, class_8136<MeleePuppetEntity>> regularArmorLayer;

    public MeleePuppetRenderer(class_5617.class_5618 context) {
        super(context, new PuppetModel<>(context.method_32167(class_5602.field_27577), false), 0.5F);
        // The model given to the superclass constructor is reused as the regular variant instead
        // of building a second copy.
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
     * A skin model string equal to "slim" is the only case that yields true. An absent owner, an
     * owner not in the world or not a class_742, and a null string all fall through to false.
     */
    private boolean isSlim(MeleePuppetEntity entity) {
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
    public void method_4072(MeleePuppetEntity entity, float entityYaw, float partialTicks,
                            class_4587 poseStack, class_4597 buffer, int packedLight) {
        // Pick the model and armor layer matching the owner's skin, attached only for this render call
        boolean slim = isSlim(entity);
        class_970<MeleePuppetEntity, PuppetModel<MeleePuppetEntity>, class_8136<MeleePuppetEntity>> armorLayer;
        if (slim) {
            this.field_4737 = slimModel;
            armorLayer = slimArmorLayer;
        } else {
            this.field_4737 = regularModel;
            armorLayer = regularArmorLayer;
        }
        // Because this add happens per call, which armor layer is attached depends on the owner's
        // current skin, not on the skin at construction.
        this.method_4046(armorLayer);
        super.method_4072(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        // Taking the layer off here keeps only the three permanent layers between calls, so layers
        // do not pile up across frames.
        this.field_4738.remove(armorLayer);
    }

    @Override
    public @NotNull class_2960 method_3931(MeleePuppetEntity entity) {
        UUID ownerUUID = entity.method_6139();
        if (ownerUUID != null) {
            class_1657 player = entity.method_37908().method_18470(ownerUUID);
            if (player instanceof class_742 clientPlayer) {
                return clientPlayer.method_3117();
            }
        }
        // Returned when there is no owner UUID, no matching player in the world, or a player that
        // is not a class_742. These are the same cases in which isSlim returns false.
        return new class_2960("textures/entity/player/wide/steve.png");
    }
    @Override
    protected void method_4042(MeleePuppetEntity entity, class_4587 poseStack, float partialTickTime) {
        // Shrinks the model evenly to 15/16 of its size; a part 16 units long ends up 15 units
        // long.
        float scale = 0.9375F;
        poseStack.method_22905(scale, scale, scale);
    }
}
