/*
 * Lets an entity store, read and clear a relation-owner marker that holds either an owner UUID or
 * an explicit known-null owner.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

public interface RelationOwnerMarkedEntity {

    boolean hyw$hasRelationIdentityMarker();

    boolean hyw$isKnownNullRelationOwner();

    UUID hyw$getMarkedRelationOwnerUUID();

    void hyw$markRelationOwnerUUID(UUID uuid);

    void hyw$markKnownNullRelationOwner();

    void hyw$clearRelationIdentityMarker();
}
