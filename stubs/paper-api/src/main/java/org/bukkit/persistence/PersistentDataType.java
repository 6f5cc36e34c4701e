/* Stand-in for Paper API org.bukkit.persistence.PersistentDataType (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.persistence;

import org.jetbrains.annotations.NotNull;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    @NotNull Class<P> getPrimitiveType();

    @NotNull Class<C> getComplexType();

    /**
     * This lacks toPrimitive and fromPrimitive, which Paper's version has and which return the
     * value unchanged.
     */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> primitiveType;

        PrimitivePersistentDataType(@NotNull Class<P> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public @NotNull Class<P> getPrimitiveType() {
            return primitiveType;
        }

        @Override
        public @NotNull Class<P> getComplexType() {
            return primitiveType;
        }
    }
}
