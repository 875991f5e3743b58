/*
 * Immutable value saying whether a relation owner is unknown, known to be absent, or a specific
 * UUID. The two ownerless kinds are shared singletons, and owner() turns a null UUID into the
 * known-null one, so an OWNER_UUID instance always holds a non-null UUID. ownerUUID() returns null
 * for both ownerless kinds.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

public final class RelationIdentity {
    private static final RelationIdentity UNKNOWN = new RelationIdentity(Kind.UNKNOWN, null);
    private static final RelationIdentity KNOWN_NULL_OWNER = new RelationIdentity(Kind.KNOWN_NULL_OWNER, null);

    private final Kind kind;
    private final UUID ownerUUID;

    private RelationIdentity(Kind kind, UUID ownerUUID) {
        this.kind = kind;
        this.ownerUUID = ownerUUID;
    }

    public static RelationIdentity unknown() {
        return UNKNOWN;
    }

    public static RelationIdentity knownNullOwner() {
        return KNOWN_NULL_OWNER;
    }

    public static RelationIdentity owner(UUID ownerUUID) {
        return ownerUUID == null ? knownNullOwner() : new RelationIdentity(Kind.OWNER_UUID, ownerUUID);
    }

    /**
     * True for both the known-null kind and the UUID kind.
     */
    public boolean isKnown() {
        return kind != Kind.UNKNOWN;
    }

    public boolean isKnownNullOwner() {
        return kind == Kind.KNOWN_NULL_OWNER;
    }

    public boolean hasOwnerUUID() {
        return kind == Kind.OWNER_UUID;
    }

    public UUID ownerUUID() {
        return ownerUUID;
    }

    private enum Kind {
        UNKNOWN,
        KNOWN_NULL_OWNER,
        OWNER_UUID
    }
}
