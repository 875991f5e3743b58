/*
 * Draws Iron's Spellbooks spell visuals on an IronMageEntity while it casts, by calling that mod's
 * own static renderer methods found through reflection. ensureInitialized runs on the first render
 * call and stores up to five method handles in static fields. renderChargeSpell then draws a
 * charged projectile model at the mage's hand for four spells, and renderSpellHelper draws the ray
 * of siphoning. A handle whose call throws is set to null and is never looked up again, because
 * the initialized flag stays true. Both entry points do nothing unless the mod is loaded and the
 * entity reports an active cast with a non-blank spell id.
 */
package minelio.hundred_years_war.client.utils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Method;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;

public final class HywIronSpellNpcVisualCompat {
    private static final Logger LOGGER = HywLogger.LOGGER;

    /**
     * Spell ids compared against the entity's visual spell id to pick a renderer.
     */
    private static final String LIGHTNING_LANCE_SPELL_ID = "irons_spellbooks:lightning_lance";
    private static final String MAGIC_ARROW_SPELL_ID = "irons_spellbooks:magic_arrow";
    private static final String POISON_ARROW_SPELL_ID = "irons_spellbooks:poison_arrow";
    private static final String FIRE_ARROW_SPELL_ID = "irons_spellbooks:fire_arrow";
    private static final String RAY_OF_SIPHONING_SPELL_ID = "irons_spellbooks:ray_of_siphoning";

    /**
     * Set before the lookup runs, so a failed or partial lookup is not retried on every frame.
     */
    private static boolean initialized;
    /**
     * In each of these handles, null means the spell is not drawn: the mod is absent, the lookup
     * failed, or an earlier call threw.
     */
    private static Method lightningLanceRenderModelMethod;
    private static Method magicArrowRenderModelMethod;
    private static Method poisonArrowRenderModelMethod;
    private static Method fireArrowRenderModelMethod;
    private static Method rayOfSiphoningRenderMethod;

    private HywIronSpellNpcVisualCompat() {
    }

    /**
     * The push and pop around the hand translation keep renderChargeModel's extra translations and
     * rotations out of the caller's pose stack. The left arm is used only when the visual slot is
     * the offhand.
     */
    public static void renderChargeSpell(IronMageEntity entity, HumanoidModel<IronMageEntity> model,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        ensureInitialized();
        if (!shouldRenderCurrentSpell(entity)) {
            return;
        }

        String spellId = entity.getIronSpellVisualSpellId();
        if (!supportsChargeSpell(spellId)) {
            return;
        }

        boolean offhand = isOffhandSlot(entity.getIronSpellVisualSpellSlot());
        poseStack.pushPose();
        model.translateToHand(offhand ? HumanoidArm.LEFT : HumanoidArm.RIGHT, poseStack);
        renderChargeModel(poseStack, bufferSource, packedLight, entity, spellId, offhand);
        poseStack.popPose();
    }

    /**
     * Called with partialTick for smooth beam motion. Any exception disables the ray renderer for
     * good, so a broken call is logged once instead of every frame.
     */
    public static void renderSpellHelper(IronMageEntity entity, PoseStack poseStack, MultiBufferSource bufferSource,
            float partialTick) {
        ensureInitialized();
        if (!shouldRenderCurrentSpell(entity) || rayOfSiphoningRenderMethod == null) {
            return;
        }

        if (!RAY_OF_SIPHONING_SPELL_ID.equals(entity.getIronSpellVisualSpellId())) {
            return;
        }

        try {
            rayOfSiphoningRenderMethod.invoke(null, entity, poseStack, bufferSource, partialTick);
        } catch (Exception exception) {
            rayOfSiphoningRenderMethod = null;
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_spell_helper_failed spell={} error={}",
                    entity.getType().toShortString() + "#" + entity.getId(),
                    entity.getIronSpellVisualSpellId(),
                    exception.toString());
        }
    }

    /**
     * The mod check comes first, so nothing about the entity is read when Iron's Spellbooks is
     * absent; a null entity is also tolerated.
     */
    private static boolean shouldRenderCurrentSpell(IronMageEntity entity) {
        return IronsSpellbooksIntegration.isModLoaded()
                && entity != null
                && entity.isIronSpellVisualCasting()
                && entity.getIronSpellVisualSpellId() != null
                && !entity.getIronSpellVisualSpellId().isBlank();
    }

    private static boolean supportsChargeSpell(String spellId) {
        return LIGHTNING_LANCE_SPELL_ID.equals(spellId)
                || MAGIC_ARROW_SPELL_ID.equals(spellId)
                || POISON_ARROW_SPELL_ID.equals(spellId)
                || FIRE_ARROW_SPELL_ID.equals(spellId);
    }

    /**
     * Case-insensitive match on "offhand"; null or any other slot name means the right hand.
     */
    private static boolean isOffhandSlot(String equipmentSlot) {
        return "offhand".equalsIgnoreCase(equipmentSlot);
    }

    /**
     * Each branch calls its handle with the argument list used in its lookup; the lance gets the
     * entity's tick count and the poison arrow gets packedLight. The sideways shift is ±1/32
     * block, mirrored per hand, and the lance moves a further 0.125 back, so the right hand ends
     * at 0.03125 - 0.125 = -0.09375.
     */
    private static void renderChargeModel(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            IronMageEntity entity, String spellId, boolean offhand) {
        try {
            if (LIGHTNING_LANCE_SPELL_ID.equals(spellId) && lightningLanceRenderModelMethod != null) {
                poseStack.translate((offhand ? -1 : 1) / 32.0F - 0.125, 0.5, 0.0);
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                lightningLanceRenderModelMethod.invoke(null, poseStack, bufferSource, entity.tickCount);
                return;
            }
            if (MAGIC_ARROW_SPELL_ID.equals(spellId) && magicArrowRenderModelMethod != null) {
                poseStack.translate((offhand ? -1 : 1) / 32.0F, 0.5, 0.0);
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
                magicArrowRenderModelMethod.invoke(null, poseStack, bufferSource);
                return;
            }
            if (POISON_ARROW_SPELL_ID.equals(spellId) && poisonArrowRenderModelMethod != null) {
                poseStack.translate((offhand ? -1 : 1) / 32.0F, 1.0, 0.0);
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
                poisonArrowRenderModelMethod.invoke(null, poseStack, bufferSource, packedLight);
                return;
            }
            if (FIRE_ARROW_SPELL_ID.equals(spellId) && fireArrowRenderModelMethod != null) {
                poseStack.translate((offhand ? -1 : 1) / 32.0F, 0.5, 0.0);
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
                fireArrowRenderModelMethod.invoke(null, poseStack, bufferSource);
            }
        } catch (Exception exception) {
            // Only the handle for the failing spell is cleared, so the other charge visuals keep
            // rendering.
            dropFailingRenderer(spellId);
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_charge_render_failed spell={} error={}",
                    entity.getType().toShortString() + "#" + entity.getId(),
                    spellId,
                    exception.toString());
        }
    }

    private static void dropFailingRenderer(String spellId) {
        if (LIGHTNING_LANCE_SPELL_ID.equals(spellId)) {
            lightningLanceRenderModelMethod = null;
        } else if (MAGIC_ARROW_SPELL_ID.equals(spellId)) {
            magicArrowRenderModelMethod = null;
        } else if (POISON_ARROW_SPELL_ID.equals(spellId)) {
            poisonArrowRenderModelMethod = null;
        } else if (FIRE_ARROW_SPELL_ID.equals(spellId)) {
            fireArrowRenderModelMethod = null;
        }
    }

    private static void ensureInitialized() {
        if (initialized) {
            return;
        }
        initialized = true;
        if (!IronsSpellbooksIntegration.isModLoaded()) {
            return;
        }

        // Renderers are looked up reflectively so Iron's Spellbooks stays an optional dependency
        try {
            // One try block covers all five lookups. If one throws, the handles assigned before it
            // stay set and the rest stay null. The success log is reached only when all five were
            // found, which is why it prints true for both.
            lightningLanceRenderModelMethod = Class.forName(
                            "io.redspace.ironsspellbooks.entity.spells.lightning_lance.LightningLanceRenderer")
                    .getMethod("renderModel", PoseStack.class, MultiBufferSource.class, int.class);
            magicArrowRenderModelMethod = Class.forName(
                            "io.redspace.ironsspellbooks.entity.spells.magic_arrow.MagicArrowRenderer")
                    .getMethod("renderModel", PoseStack.class, MultiBufferSource.class);
            poisonArrowRenderModelMethod = Class.forName(
                            "io.redspace.ironsspellbooks.entity.spells.poison_arrow.PoisonArrowRenderer")
                    .getMethod("renderModel", PoseStack.class, MultiBufferSource.class, int.class);
            fireArrowRenderModelMethod = Class.forName(
                            "io.redspace.ironsspellbooks.entity.spells.fire_arrow.FireArrowRenderer")
                    .getMethod("renderModel", PoseStack.class, MultiBufferSource.class);
            rayOfSiphoningRenderMethod = Class.forName(
                            "io.redspace.ironsspellbooks.render.SpellRenderingHelper")
                    .getMethod("renderRayOfSiphoning", LivingEntity.class, PoseStack.class, MultiBufferSource.class, float.class);
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] client_spell_visual_init charge_renderers={} ray_helper={}",
                    true,
                    true);
        } catch (Exception exception) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] client_spell_visual_init_failed error={}",
                    exception.toString());
        }
    }
}
