/*
 * Adds a client-side spell-cast animation to IronMageEntity. On construction, a player-animator
 * layer is added to the entity's animation stack at priority 1500. After each tick, each
 * synced-data update and each visual sync notification, the mage's synced cast state is compared
 * with the last values seen, held in three fields. That comparison decides whether to start the
 * cast animation and the Iron's Spellbooks client pre-cast, finish it, or wait for a spell id.
 * Every step returns early on the server.
 */
package minelio.hundred_years_war.client.mixins;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.utils.HywIronSpellNpcAnimationCompat;
import minelio.hundred_years_war.client.utils.IronSpellVisualSyncAnimationBridge;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;

@Mixin(IronMageEntity.class)
public abstract class IronMageEntitySpellAnimationMixin extends PathfinderMob implements IronSpellVisualSyncAnimationBridge {
    private static final Logger LOGGER = HywLogger.LOGGER;

    @Unique
    private boolean hyw$previousIronSpellCasting;

    @Unique
    private String hyw$lastIronSpellId = "";

    @Unique
    private int hyw$lastIronVisualSequence;

    protected IronMageEntitySpellAnimationMixin(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Inject(method = "<init>(Lnet/minecraft/world/entity/EntityType;Lnet/minecraft/world/level/Level;)V", at = @At("TAIL"))
    private void hyw$setupIronSpellAnimationLayer(EntityType<?> entityType, Level level, CallbackInfo ci) {
        // The cast needs the entity to implement IAnimatedPlayer at runtime; if it doesn't,
        // construction fails with a ClassCastException.
        IAnimatedPlayer player = (IAnimatedPlayer) this;
        AnimationStack animationStack = player.getAnimationStack();
        ModifierLayer<IAnimation> layer = HywIronSpellNpcAnimationCompat.createAnimationLayer((IronMageEntity) (Object) this);
        // The same layer is added to the stack at priority 1500 and also handed to
        // playerAnimator_setAnimation under the SPELL_CAST_ANIMATION id.
        animationStack.addAnimLayer(1500, layer);
        player.playerAnimator_setAnimation(HywIronSpellNpcAnimationCompat.SPELL_CAST_ANIMATION, layer);
        HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_anim_layer_setup anim_state={}",
                getType().toShortString() + "#" + getId(),
                HywIronSpellNpcAnimationCompat.describeCastingAnimationState((IronMageEntity) (Object) this));
    }

    @Inject(method = "tick()V", at = @At("TAIL"))
    private void hyw$updateIronSpellAnimationState(CallbackInfo ci) {
        if (!this.level().isClientSide()) {
            return;
        }

        hyw$refreshIronSpellAnimationState("tick");
    }

    @Inject(method = "onSyncedDataUpdated(Lnet/minecraft/network/syncher/EntityDataAccessor;)V", at = @At("TAIL"))
    private void hyw$updateIronSpellAnimationStateFromSync(EntityDataAccessor<?> accessor, CallbackInfo ci) {
        if (!this.level().isClientSide()) {
            return;
        }

        hyw$refreshIronSpellAnimationState("sync");
    }

    @Override
    public void hyw$onIronSpellVisualSyncUpdated(String reason) {
        if (!this.level().isClientSide()) {
            return;
        }

        // A null reason is reported as "packet", so it is logged like a packet update.
        hyw$refreshIronSpellAnimationState(reason == null ? "packet" : reason);
    }

    @Unique
    private void hyw$refreshIronSpellAnimationState(String reason) {
        IronMageEntity mage = (IronMageEntity) (Object) this;
        boolean casting = mage.isIronSpellVisualCasting();
        String spellId = mage.getIronSpellVisualSpellId();
        boolean hasSpellId = spellId != null && !spellId.isBlank();
        int spellLevel = mage.getIronSpellVisualSpellLevel();
        String spellSlot = mage.getIronSpellVisualSpellSlot();
        int visualSequence = mage.getIronSpellVisualSequence();
        // Example: last sequence 4 and current 5 triggers a start; a second refresh at 5 does not,
        // because the last value was updated; 0 never triggers.
        boolean sequenceTriggeredCastStart = visualSequence > 0 && visualSequence != hyw$lastIronVisualSequence;
        boolean spellChangedWhileCasting = casting && hasSpellId && !spellId.equals(hyw$lastIronSpellId);
        // True when the same spell is still casting and its animation is still active; this stops
        // a sequence bump from replaying it.
        boolean hasMatchingCastingAnimation = hasSpellId
                && hyw$previousIronSpellCasting
                && spellId.equals(hyw$lastIronSpellId)
                && HywIronSpellNpcAnimationCompat.isCastingAnimationActive(mage);
        // Only sync and packet refreshes log the evaluation; per-tick refreshes do not.
        if ("sync".equals(reason) || "packet".equals(reason)) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_sync_eval reason={} casting={} spell={} spell_level={} spell_slot={} prev_casting={} last_spell={} visual_seq={} anim_state={}",
                    getType().toShortString() + "#" + getId(),
                    reason,
                    casting,
                    spellId,
                    spellLevel,
                    spellSlot,
                    hyw$previousIronSpellCasting,
                    hyw$lastIronSpellId,
                    visualSequence,
                    HywIronSpellNpcAnimationCompat.describeCastingAnimationState(mage));
        }

        // The first matching branch wins. A new sequence number starts the cast even when the
        // casting flag is false, as long as a spell id is present.
        if (sequenceTriggeredCastStart && hasSpellId && !hasMatchingCastingAnimation) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_transition reason=cast_start_trigger spell={} spell_level={} spell_slot={} visual_seq={} anim_state={}",
                    getType().toShortString() + "#" + getId(),
                    spellId,
                    spellLevel,
                    spellSlot,
                    visualSequence,
                    HywIronSpellNpcAnimationCompat.describeCastingAnimationState(mage));
            hyw$playIronSpellCastStart(mage, spellId, spellLevel, spellSlot);
        } else if (casting && hasSpellId && !hyw$previousIronSpellCasting) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_transition reason=cast_started spell={} spell_level={} spell_slot={} visual_seq={} anim_state={}",
                    getType().toShortString() + "#" + getId(),
                    spellId,
                    spellLevel,
                    spellSlot,
                    visualSequence,
                    HywIronSpellNpcAnimationCompat.describeCastingAnimationState(mage));
            hyw$playIronSpellCastStart(mage, spellId, spellLevel, spellSlot);
        } else if (casting && spellChangedWhileCasting) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_transition reason=spell_id_synced spell={} spell_level={} spell_slot={} previous_spell={} visual_seq={} anim_state={}",
                    getType().toShortString() + "#" + getId(),
                    spellId,
                    spellLevel,
                    spellSlot,
                    hyw$lastIronSpellId,
                    visualSequence,
                    HywIronSpellNpcAnimationCompat.describeCastingAnimationState(mage));
            hyw$playIronSpellCastStart(mage, spellId, spellLevel, spellSlot);
        } else if (casting && !hasSpellId && !hyw$previousIronSpellCasting) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_waiting_for_spell_id visual_seq={} anim_state={}",
                    getType().toShortString() + "#" + getId(),
                    visualSequence,
                    HywIronSpellNpcAnimationCompat.describeCastingAnimationState(mage));
        } else if (!casting && hyw$previousIronSpellCasting) {
            // If the synced id has already been cleared when casting stops, the last remembered id
            // names the finished spell.
            String castSpellId = hasSpellId ? spellId : hyw$lastIronSpellId;
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_transition reason=cast_finished spell={} visual_seq={} anim_state={}",
                    getType().toShortString() + "#" + getId(),
                    castSpellId,
                    visualSequence,
                    HywIronSpellNpcAnimationCompat.describeCastingAnimationState(mage));
            HywIronSpellNpcAnimationCompat.playCastFinish(mage, castSpellId);
        }

        // The id is stored only while casting with a non-blank id, so the finish branch still has
        // it after the cast ends.
        if (casting && hasSpellId) {
            hyw$lastIronSpellId = spellId;
        }
        // Updated on every refresh whatever branch ran, so each casting change and each sequence
        // value acts at most once.
        hyw$previousIronSpellCasting = casting;
        hyw$lastIronVisualSequence = visualSequence;
    }

    @Unique
    private void hyw$playIronSpellCastStart(IronMageEntity mage, String spellId, int spellLevel, String spellSlot) {
        // The animation starts before the client pre-cast runs, and the id is then recorded so the
        // next refresh does not treat the same spell as changed.
        HywIronSpellNpcAnimationCompat.playCastStart(mage, spellId);
        IronsSpellbooksIntegration.invokeClientPreCast(spellId, spellLevel, mage, spellSlot);
        if (spellId != null && !spellId.isBlank()) {
            hyw$lastIronSpellId = spellId;
        }
    }
}
