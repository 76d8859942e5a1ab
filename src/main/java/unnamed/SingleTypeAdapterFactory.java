/*
 * Returns one fixed adapter only when the requested type's class is one of two configured classes,
 * and returns null for any other type.
 */
package unnamed;

public final class SingleTypeAdapterFactory implements ns1 {

    public final Class<?> boxedType;

    public final ms1 adapter;

    public SingleTypeAdapterFactory(Class<?> rawType, Class<?> boxedType, ms1 adapter) {
        super();
        this.rawType = rawType;
        this.boxedType = boxedType;
        this.adapter = adapter;
    }

    public final Class<?> rawType;

    @Override
    public final ms1 create(bh0 gson, ut1 type) {
        Class<?> requestedType = type.a;
        // Classes are compared by reference, so a subclass of either configured class gets null.
        if (requestedType != this.rawType && requestedType != this.boxedType) {
            return null;
        }
        return this.adapter;
    }

    @Override
    public final String toString() {
        return "Factory[type=" + this.boxedType.getName() + "+" + this.rawType.getName() + ",adapter=" + this.adapter + "]";
    }
}
