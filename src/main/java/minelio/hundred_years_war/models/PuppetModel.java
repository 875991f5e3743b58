/*
 * Poses puppet entities by picking pose values from the puppet type and its method_6115() state,
 * then delegating to the parent model's method_17087. Melee and bow puppets assign field_3399
 * (bows also field_3395) before the super call; crossbow puppets assign both only while
 * method_6115() is true, and otherwise let super run and then overwrite two parts' rotations
 * afterwards. Any other entity gets super's pose unchanged.
 */
package minelio.hundred_years_war.models;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_4896;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;

import minelio.hundred_years_war.entity.entities.puppets.BowPuppetEntity;
import minelio.hundred_years_war.entity.entities.puppets.CrossbowPuppetEntity;
import minelio.hundred_years_war.entity.entities.puppets.MeleePuppetEntity;

@Environment(EnvType.CLIENT)
public class PuppetModel<T extends class_1309> extends class_591<T> {

    public PuppetModel(class_630 root, boolean thinArms) {
        super(root, thinArms);
    }

    @Override
    public void method_17087(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float headYaw, float headPitch) {
        if (entity instanceof MeleePuppetEntity) {
            if (entity.method_6115()) {
                this.field_3399 = class_572.class_573.field_3406;
            } else {
                this.field_3399 = class_572.class_573.field_3409;
            }
            super.method_17087(entity, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch);
        } else if (entity instanceof BowPuppetEntity) {
            BowPuppetEntity bowPuppet = (BowPuppetEntity) entity;


            // 开弓角度与头匹配
            if (bowPuppet.method_6115() && bowPuppet.getUseAngle() == 0) {
                // Math.min caps the lowered pitch at 90: a pitch of 20 becomes -10, and 130
                // becomes 90.
                headPitch = Math.min(headPitch - 30, 90);
            }


            if (bowPuppet.method_6115()) { // 拉弓手势
                this.field_3395 = class_572.class_573.field_3403;
                this.field_3399 = class_572.class_573.field_3403;
            } else {
                this.field_3395 = class_572.class_573.field_3409;
                this.field_3399 = class_572.class_573.field_3409;
            }

            super.method_17087(entity, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch);
        } else if (entity instanceof CrossbowPuppetEntity) { // 弩
            // With method_6115() false, neither field is assigned here, so both keep whatever they
            // held before this call.
            if (entity.method_6115()) { // 拉弦手势
                this.field_3395 = class_572.class_573.field_3405;
                this.field_3399 = class_572.class_573.field_3405;
            }
            super.method_17087(entity, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch);

            if (!entity.method_6115()) { // 持握姿势
                // Runs after super so these zeroes replace the values super left in field_3654 and
                // field_3675 before method_25447 poses the parts.
                this.field_3401.field_3654 = 0;
                this.field_3401.field_3675 = 0;
                this.field_27433.field_3654 = 0;
                this.field_27433.field_3675 = 0;

                // True exactly when method_6068() equals class_1306.field_6183; the two calls
                // below differ only in that flag.
                boolean isRightHanded = entity.method_6068() == class_1306.field_6183;

                if (isRightHanded) {
                    class_4896.method_25447(this.field_3401, this.field_27433, this.field_3398, true);
                } else {
                    class_4896.method_25447(this.field_3401, this.field_27433, this.field_3398, false);
                }
                // Called last, after method_25447 has posed field_3401 and field_27433.
                this.field_3486.method_17138(this.field_3401);
                this.field_3484.method_17138(this.field_27433);
            }
        } else {
            super.method_17087(entity, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch);
        }
    }
}
