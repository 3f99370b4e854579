// Host stand-in: the searches of a multi-search, run one after another.
package org.opensearch.action.search;

import java.util.ArrayList;
import java.util.List;

import org.opensearch.action.support.IndicesOptions;

public class MultiSearchRequest {

    private final List<SearchRequest> requests = new ArrayList<>();

    public void add(SearchRequest request) {
        requests.add(request);
    }

    public List<SearchRequest> requests() {
        return requests;
    }

    /**
     * Both setters drop their argument; OpenSearch stores each.
     */
    public void indicesOptions(IndicesOptions indicesOptions) {}

    public void maxConcurrentSearchRequests(int maxConcurrentSearchRequests) {}
}
