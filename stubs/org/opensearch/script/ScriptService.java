// Host stand-in: renders mustache templates with mustache.java.
package org.opensearch.script;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Map;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheFactory;

public class ScriptService {

    /** Escapes values for JSON, not HTML. */
    private static final MustacheFactory FACTORY = new DefaultMustacheFactory() {
        @Override
        public void encode(String value, Writer writer) {
            try {
                writer.write(JsonStringEncoder.getInstance().quoteAsString(value));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    /**
     * Applies no compilation-rate limit, which OpenSearch's ScriptService enforces on compiles.
     */
    public String render(String template, Map<String, Object> params) {
        StringWriter writer = new StringWriter();
        FACTORY.compile(new StringReader(template), "template").execute(writer, params);
        return writer.toString();
    }
}
