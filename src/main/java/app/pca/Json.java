package app.pca;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Map;

/**
 * Small JSON helper over Jackson for the licence state and the server answers.
 */
final class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Writes map entries sorted by key at every depth, so equal content gives equal text. */
    private static final ObjectMapper SORTED = new ObjectMapper()
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

    private Json() {}

    /** Parses a JSON object; anything else, or bad input, is an IllegalArgumentException. */
    static Map<String, Object> parseObject(String text) {
        try {
            Map<String, Object> map = MAPPER.readValue(text, new TypeReference<Map<String, Object>>() { });
            if (map == null) {
                throw new IllegalArgumentException("not a JSON object");
            }
            return map;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("not a JSON object: " + e.getOriginalMessage(), e);
        }
    }

    static String stringify(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot be written as JSON: " + e.getOriginalMessage(), e);
        }
    }

    /** Canonical form: keys sorted at every level, no whitespace. */
    static String stringifySorted(Map<String, Object> value) {
        try {
            return SORTED.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot be written as JSON: " + e.getOriginalMessage(), e);
        }
    }
}
