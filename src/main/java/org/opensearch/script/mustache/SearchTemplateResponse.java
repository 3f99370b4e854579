/*
 * A mutable holder filled in two steps: convert stores the rendered template as UTF-8 bytes, and
 * the search result is set afterwards, staying null for a simulated template.
 */
package org.opensearch.script.mustache;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.common.io.stream.BytesReference;

public class SearchTemplateResponse {

    private BytesReference source;
    private SearchResponse response;

    public BytesReference getSource() {
        return source;
    }

    public void setSource(BytesReference source) {
        this.source = source;
    }

    public SearchResponse getResponse() {
        return response;
    }

    public void setResponse(SearchResponse response) {
        this.response = response;
    }
}
