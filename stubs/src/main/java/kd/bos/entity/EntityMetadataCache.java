// Stand-in of the platform API (kd.bos.*) for this project: entity metadata by name, from the JSON metadata on the class path.
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return Metadata.entityType(name);
    }
}
