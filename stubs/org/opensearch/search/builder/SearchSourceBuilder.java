// Host stand-in: the parsed JSON body of a search.
package org.opensearch.search.builder;

import java.io.IOException;
import java.io.OutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SearchSourceBuilder {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final JsonNode source;

    /**
     * Accepts any JSON object; OpenSearch's parser rejects unknown top-level keys.
     */
    public SearchSourceBuilder(String json) throws IOException {
        source = MAPPER.readTree(json);
        if (!source.isObject()) {
            throw new IllegalArgumentException("not a JSON object: " + json);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        MAPPER.writeValue(out, source);
    }

    @Override
    public String toString() {
        return source.toString();
    }
}
