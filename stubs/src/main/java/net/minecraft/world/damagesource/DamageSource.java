// Stand-in for Minecraft 1.21.1 net.minecraft.world.damagesource.DamageSource: only what this mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 damageSourcePosition) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
        this.damageSourcePosition = damageSourcePosition;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 damageSourcePosition) {
        this(type, null, null, damageSourcePosition);
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    public boolean isDirect() { return this.causingEntity == this.directEntity; }

    @Nullable
    public Entity getDirectEntity() { return this.directEntity; }

    @Nullable
    public Entity getEntity() { return this.causingEntity; }

    @Nullable
    public Vec3 getSourcePosition() {
        if (this.damageSourcePosition != null) {
            return this.damageSourcePosition;
        }
        return this.directEntity != null ? this.directEntity.position() : null;
    }

    @Nullable
    public Vec3 sourcePositionRaw() { return this.damageSourcePosition; }

    public String getMsgId() { return this.type().msgId(); }

    public float getFoodExhaustion() { return this.type().exhaustion(); }

    public boolean isCreativePlayer() {
        return this.causingEntity instanceof Player player && player.getAbilities().instabuild;
    }

    public boolean is(TagKey<DamageType> tag) { return this.type.is(tag); }

    public boolean is(ResourceKey<DamageType> key) { return this.type.is(key); }

    public DamageType type() { return this.type.value(); }

    public Holder<DamageType> typeHolder() { return this.type; }

    @Nullable
    public LivingEntity getLivingCause() { return this.causingEntity instanceof LivingEntity living ? living : null; }

    @Override
    public String toString() { return "DamageSource (" + this.getMsgId() + ")"; }
}
