package d.a.a;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import okio.Buffer;

import retrofit2.Converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes a value as a JSON request body with a UTF-8 JSON media type.
 */
final class b_2<T> implements Converter {
    private static final MediaType a = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset b_4 = Charset.forName("UTF-8");

    private final Gson c;
    private final TypeAdapter<T> d;

    b_2(Gson gson, TypeAdapter<T> adapter) {
        this.c = gson;
        this.d = adapter;
    }

    @Override
    public Object convert(Object value) throws IOException {
        return b((T) value);
    }

    public RequestBody b(T value) throws IOException {
        Buffer buffer = new Buffer();
        // The writer encodes to UTF-8 so that the bytes match the charset declared in the media
        // type.
        Writer writer = new OutputStreamWriter(buffer.outputStream(), b_4);
        JsonWriter jsonWriter = c.newJsonWriter(writer);
        d.write(jsonWriter, value);
        // Closing flushes the buffered characters into the buffer. Without it, the body read on
        // the next line could be cut short or empty.
        jsonWriter.close();
        return RequestBody.create(a, buffer.readByteString());
    }
}
