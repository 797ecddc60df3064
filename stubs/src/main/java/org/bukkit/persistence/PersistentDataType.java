/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.persistence;

/** How a value is stored in a persistent data container: T as stored, Z as read back. */
public final class PersistentDataType<T, Z> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<Z> complexType;

    private PersistentDataType(Class<Z> complexType) {
        this.complexType = complexType;
    }

    public Class<Z> getComplexType() {
        return complexType;
    }
}
