package json;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The app's JSON mapper: a Jackson ObjectMapper with the short forms that the app calls.
 */
public class JsonConverter extends ObjectMapper {

    public JsonConverter() {
    }

    /**
     * A mapper that reads and writes through the given factory.
     */
    public JsonConverter(JsonFactory factory) {
        super(factory);
    }

    /**
     * Reads json into an object of the given class.
     */
    public <T> T fromJson(String json, Class<T> type) throws IOException {
        return readValue(json, type);
    }

    /**
     * Reads json into an object of the given generic type.
     */
    public <T> T fromJson(String json, TypeReference<T> type) throws IOException {
        return readValue(json, type);
    }

    /**
     * Writes value as json text. A value that cannot be written throws IllegalArgumentException.
     */
    public String toJson(Object value) {
        try {
            return writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads json text into a tree; null or malformed text throws IllegalArgumentException.
     */
    public JsonNode parse(String json) {
        try {
            return readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Turns value into a tree.
     */
    public JsonNode toNode(Object value) {
        return valueToTree(value);
    }
}
