package d.a.a;

import b.aa;
import b.ac;

import com.google.a.t;

import d.e;
import d.m;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Convert between JSON entity and POJO of Android
 **/
public final class a_2 extends e.a_2 {

    /**
     * Uses a default Gson instance with no custom settings.
     */
    public static a_2 a() {
        return a(new com.google.a.e());
    }

    /**
     * Every converter this factory creates shares the given Gson instance and its registered
     * adapters.
     */
    public static a_2 a(com.google.a.e gson) {
        return new a_2(gson);
    }

    private final com.google.a.e a;

    private a_2(com.google.a.e gson) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        this.a = gson;
    }

    /**
     * Builds a response-body converter. The adapter is looked up again for each type Retrofit asks
     * about.
     */
    @Override
    public e<ac, ?> a(Type type, Annotation[] annotations,
                                                          m retrofit) {
        com.google.a.c.a_2<?> returnType = com.google.a.c.a_2.get(type);
        t<?> adapter = a.a(returnType);
        return new c_2<>(a, adapter);
    }

    /**
     * Builds a request-body converter. The annotations are ignored, so every parameter type is
     * written as JSON.
     */
    @Override
    public e<?, aa> a(Type type,
                                                             Annotation[] parameterAnnotations, Annotation[] methodAnnotations, m retrofit) {
        com.google.a.c.a_2<?> typeToken = com.google.a.c.a_2.get(type);
        t<?> adapter = a.a(typeToken);
        return new b_2<>(a, adapter);
    }
}
