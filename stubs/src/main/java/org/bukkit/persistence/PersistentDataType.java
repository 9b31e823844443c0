// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    /**
     * Only these four types exist here, while Bukkit also defines BYTE, SHORT, FLOAT, arrays and
     * others.
     */
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();
    P toPrimitive(C complex, PersistentDataAdapterContext context);
    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    interface PersistentDataAdapterContext {}

    class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;
        Primitive(Class<T> type) { this.type = type; }
        public Class<T> getPrimitiveType() { return type; }
        public Class<T> getComplexType() { return type; }
        public T toPrimitive(T complex, PersistentDataAdapterContext context) { return complex; }
        public T fromPrimitive(T primitive, PersistentDataAdapterContext context) { return primitive; }
    }
}
