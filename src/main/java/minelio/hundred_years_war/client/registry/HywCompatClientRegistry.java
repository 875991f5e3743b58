/*
 * Binds client renderers to the compat entity types during the mod bus renderer registration
 * event, on the client only. Each entity type is read from HywCompatRegistry and skipped when the
 * getter returns null, so a renderer is bound only for types that registry provides. Each getter
 * is called twice, once for the check and once for the registration.
 */
package minelio.hundred_years_war.client.registry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import minelio.hundred_years_war.client.renderer.BanditMageRenderer;
import minelio.hundred_years_war.client.renderer.HywSkeletonMageRenderer;
import minelio.hundred_years_war.client.renderer.HywWitherSkeletonMageRenderer;
import minelio.hundred_years_war.client.renderer.IronMageRenderer;
import minelio.hundred_years_war.client.renderer.TaczCtRenderer;
import minelio.hundred_years_war.client.renderer.TaczMercenaryRenderer;
import minelio.hundred_years_war.client.renderer.TaczSecurityGuardRenderer;
import minelio.hundred_years_war.client.renderer.TaczTRenderer;
import minelio.hundred_years_war.client.renderer.WoodElfMageRenderer;
import minelio.hundred_years_war.main.registry.HywCompatRegistry;

@EventBusSubscriber(modid = "hundred_years_war", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HywCompatClientRegistry {
    /**
     * Private constructor, since the class only holds a static event handler.
     */
    private HywCompatClientRegistry() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // A null type is skipped rather than passed to registerEntityRenderer, so an absent entity
        // does not stop the renderers after it from registering.
        if (HywCompatRegistry.getIronMageEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getIronMageEntityType(), IronMageRenderer::new);
        }

        if (HywCompatRegistry.getHywSkeletonMageEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getHywSkeletonMageEntityType(), HywSkeletonMageRenderer::new);
        }

        if (HywCompatRegistry.getHywWitherSkeletonMageEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getHywWitherSkeletonMageEntityType(), HywWitherSkeletonMageRenderer::new);
        }

        if (HywCompatRegistry.getBanditMageEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getBanditMageEntityType(), BanditMageRenderer::new);
        }

        if (HywCompatRegistry.getWoodElfMageEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getWoodElfMageEntityType(), WoodElfMageRenderer::new);
        }

        // The four Tacz types use the same null-guarded pattern as the mage types above, each with
        // its own renderer constructor reference.
        if (HywCompatRegistry.getTaczSecurityGuardEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getTaczSecurityGuardEntityType(), TaczSecurityGuardRenderer::new);
        }

        if (HywCompatRegistry.getTaczMercenaryEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getTaczMercenaryEntityType(), TaczMercenaryRenderer::new);
        }
        if (HywCompatRegistry.getTaczCtEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getTaczCtEntityType(), TaczCtRenderer::new);
        }
        if (HywCompatRegistry.getTaczTEntityType() != null) {
            // A new compat entity needs another guarded block like these, with a getter in
            // HywCompatRegistry and a matching renderer constructor.
            event.registerEntityRenderer(HywCompatRegistry.getTaczTEntityType(), TaczTRenderer::new);
        }
    }
}
