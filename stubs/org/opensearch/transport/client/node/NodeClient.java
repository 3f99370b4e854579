// Host stand-in: no search engine; each search is answered with the source it was given.
package org.opensearch.transport.client.node;

import org.opensearch.action.search.MultiSearchRequest;
import org.opensearch.action.search.MultiSearchResponse;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.action.ActionListener;

public class NodeClient {

    /**
     * Responds before returning and never fails; OpenSearch may answer later, from another thread.
     */
    public void multiSearch(MultiSearchRequest request, ActionListener<MultiSearchResponse> listener) {
        long start = System.nanoTime();
        MultiSearchResponse.Item[] items = request.requests()
            .stream()
            .map(searchRequest -> new MultiSearchResponse.Item(new SearchResponse(searchRequest.source()), null))
            .toArray(MultiSearchResponse.Item[]::new);
        listener.onResponse(new MultiSearchResponse(items, new TimeValue((System.nanoTime() - start) / 1_000_000)));
    }
}
