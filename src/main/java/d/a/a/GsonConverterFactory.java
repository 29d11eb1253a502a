package d.a.a;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Convert between JSON entity and POJO of Android
 **/
public final class GsonConverterFactory extends Converter.Factory {

    /**
     * Uses a default Gson instance with no custom settings.
     */
    public static GsonConverterFactory create() {
        return create(new Gson());
    }

    /**
     * Every converter this factory creates shares the given Gson instance and its registered
     * adapters.
     */
    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        this.gson = gson;
    }

    /**
     * Builds a response-body converter. The adapter is looked up again for each type Retrofit asks
     * about.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                          Retrofit retrofit) {
        TypeToken<?> returnType = TypeToken.get(type);
        TypeAdapter<?> adapter = gson.getAdapter(returnType);
        return new GsonResponseBodyConverter<>(gson, adapter);
    }

    /**
     * Builds a request-body converter. The annotations are ignored, so every parameter type is
     * written as JSON.
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                             Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeToken<?> typeToken = TypeToken.get(type);
        TypeAdapter<?> adapter = gson.getAdapter(typeToken);
        return new GsonRequestBodyConverter<>(gson, adapter);
    }
}
