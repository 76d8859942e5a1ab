/*
 * Checks that SingleTypeAdapterFactory hands its adapter to Gson only for the raw and boxed
 * classes it was made with. DOUBLED writes twice the value and reads half of it, so a doubled
 * number in the JSON shows the adapter was used, while the plain number shows Gson's default.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.junit.Test;

public class SingleTypeAdapterFactoryTest {
    private static final TypeAdapter<Number> DOUBLED = new TypeAdapter<>() {
        @Override
        public void write(JsonWriter out, Number value) throws IOException {
            out.value(value.intValue() * 2);
        }

        @Override
        public Number read(JsonReader in) throws IOException {
            // Integer division, so reading "5" would give 2.
            return in.nextInt() / 2;
        }
    };

    private static Gson gson(Class<?> rawType, Class<?> boxedType) {
        return new GsonBuilder().registerTypeAdapterFactory(new SingleTypeAdapterFactory(rawType, boxedType, DOUBLED)).create();
    }

    @Test
    public void servesOnlyTheConfiguredClasses() {
        Gson gson = gson(int.class, Integer.class);
        assertEquals("4", gson.toJson(2));
        assertEquals(2, (int) gson.fromJson("4", int.class));
        // A long is neither int nor Integer, so Gson's default writes it as "2".
        assertEquals("2", gson.toJson(2L));
        Gson numbers = gson(Number.class, Number.class);
        assertEquals("4", numbers.toJson(2, Number.class));
        // Declared as Integer, the value gets no adapter from a factory made for Number, so a
        // subclass doesn't match.
        assertEquals("2", numbers.toJson(2, Integer.class));
    }
}
