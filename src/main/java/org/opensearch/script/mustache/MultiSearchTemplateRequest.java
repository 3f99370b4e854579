/*
 * Collects one batch of template searches; the no-argument form starts an empty mutable list,
 * which add appends to, returning this so calls chain.
 */
package org.opensearch.script.mustache;

import java.util.ArrayList;
import java.util.List;

import org.opensearch.action.support.IndicesOptions;

public record MultiSearchTemplateRequest(
    List<SearchTemplateRequest> requests,
    IndicesOptions indicesOptions,
    int maxConcurrentSearchRequests
) {

    public MultiSearchTemplateRequest() {
        this(new ArrayList<>(), new IndicesOptions(), 0);
    }

    public MultiSearchTemplateRequest add(SearchTemplateRequest request) {
        requests.add(request);
        return this;
    }
}
