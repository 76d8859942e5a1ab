/*
 * Returns one fixed adapter only when the requested type's class is one of two configured classes,
 * and returns null for any other type.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public final class SingleTypeAdapterFactory implements TypeAdapterFactory {

    public final Class<?> boxedType;

    public final TypeAdapter adapter;

    public SingleTypeAdapterFactory(Class<?> rawType, Class<?> boxedType, TypeAdapter adapter) {
        this.rawType = rawType;
        this.boxedType = boxedType;
        this.adapter = adapter;
    }

    public final Class<?> rawType;

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<?> requestedType = type.getRawType();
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
