/*
 * Renders one template with its parameters, stores the text on the response as UTF-8, then returns
 * null for a simulation or parses the text into a search request.
 */
package org.opensearch.script.mustache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.common.io.stream.BytesReference;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.script.ScriptService;
import org.opensearch.search.builder.SearchSourceBuilder;

public class TransportSearchTemplateAction {

    static SearchRequest convert(
        SearchTemplateRequest searchTemplateRequest,
        SearchTemplateResponse response,
        ScriptService scriptService,
        NamedXContentRegistry xContentRegistry
    ) throws IOException {
        String source = scriptService.render(searchTemplateRequest.getScript(), searchTemplateRequest.scriptParams());
        response.setSource(new BytesReference(source.getBytes(StandardCharsets.UTF_8)));
        if (searchTemplateRequest.simulate()) {
            return null;
        }
        // Parsing comes after the source is stored, so if it throws, the response still shows what
        // the template rendered.
        return new SearchRequest(new SearchSourceBuilder(source));
    }
}
