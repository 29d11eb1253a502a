package d.a.a;

import b.ac;

import com.google.a.t;

import d.e;

import java.io.IOException;

/**
 * Reads a response body as JSON into the target type.
 */
final class c_2<T> implements e<ac, T> {
    private final com.google.a.e a;
    private final t<T> b;

    c_2(com.google.a.e gson, t<T> adapter) {
        this.a = gson;
        this.b = adapter;
    }

    @Override
    public T a(ac value) throws IOException {
        com.google.a.d.a_2 jsonReader = a.a(value.f());
        // The body is closed in every case, even when parsing throws.
        try {
            return b.b(jsonReader);
        }
        finally {
            value.close();
        }
    }
}
