// Stand-in for the Paper API: org.bukkit.persistence.PersistentDataType, the stored types of custom data.
package org.bukkit.persistence;

/**
 * Converts between a complex type C and the primitive type P a container stores.
 *
 * @param <P> the primitive type
 * @param <C> the complex type
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /** A type stored as itself. */
    record PrimitivePersistentDataType<P>(Class<P> type) implements PersistentDataType<P, P> {
        @Override
        public Class<P> getPrimitiveType() {
            return type;
        }

        public Class<P> getComplexType() {
            return type;
        }

        @Override
        public P toPrimitive(P complex) {
            return complex;
        }

        @Override
        public P fromPrimitive(P primitive) {
            return primitive;
        }
    }
}
