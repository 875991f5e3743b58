// Stand-in for Minecraft 1.21.1 net.minecraft.client.multiplayer.ClientLevel: only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

// The client's level: its entities are the level's, added and removed by id, and it keeps a chunk cache.
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel() {
        super(true);
    }

    public void addEntity(Entity entity) {
        Entity old = this.getEntity(entity.getId());
        // The old entity is only taken off the list; the game removes it with reason DISCARDED.
        if (old != null) {
            this.removeEntityFromList(old);
        }
        this.addFreshEntity(entity);
    }

    public void removeEntity(int entityId, Entity.RemovalReason reason) {
        Entity entity = this.getEntity(entityId);
        if (entity != null) {
            entity.remove(reason);
            this.removeEntityFromList(entity);
        }
    }

    public Iterable<Entity> entitiesForRendering() {
        return this.getAllEntities();
    }

    public int getEntityCount() {
        return this.getAllEntities().size();
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : this.getAllEntities()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** A sound played here goes to the client's sound manager (with no delay for distance). */
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // distanceDelay is ignored; the game delays sounds more than 10 blocks away.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return this.chunkSource;
    }
}
