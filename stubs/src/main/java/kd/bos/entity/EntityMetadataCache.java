package kd.bos.entity;

/** Stand-in for the platform's metadata cache: every entity name is known. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
