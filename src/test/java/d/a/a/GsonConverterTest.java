package d.a.a;

import static org.junit.Assert.assertEquals;

import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.junit.Test;

import retrofit2.Converter;

public class GsonConverterTest {
    static class Item {
        String Name;
        long PublicID;
    }

    @Test
    public void writesRequestBodyAndReadsResponseBody() throws Exception {
        GsonConverterFactory factory = GsonConverterFactory.create();
        Item item = new Item();
        item.Name = "Анна";
        item.PublicID = 42;

        @SuppressWarnings("unchecked")
        Converter<Item, RequestBody> writer = (Converter<Item, RequestBody>)
                factory.requestBodyConverter(Item.class, new Annotation[0], new Annotation[0], null);
        RequestBody body = writer.convert(item);
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        assertEquals("application/json; charset=UTF-8", body.contentType().toString());
        assertEquals("{\"Name\":\"Анна\",\"PublicID\":42}", buffer.readUtf8());

        Converter<ResponseBody, ?> reader = factory.responseBodyConverter(Item.class, new Annotation[0], null);
        Item back = (Item) reader.convert(ResponseBody.create(MediaType.parse("application/json"),
                "{\"Name\":\"Bob\",\"PublicID\":7}"));
        assertEquals("Bob", back.Name);
        assertEquals(7, back.PublicID);
    }
}
