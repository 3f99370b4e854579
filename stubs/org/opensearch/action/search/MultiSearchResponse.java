// Host stand-in: the multi-search response.
package org.opensearch.action.search;

import org.opensearch.common.unit.TimeValue;

public record MultiSearchResponse(Item[] responses, TimeValue took) {

    public record Item(SearchResponse response, Exception failure) {

        public boolean isFailure() {
            return failure != null;
        }

        public Exception getFailure() {
            return failure;
        }

        public SearchResponse getResponse() {
            return response;
        }
    }

    public Item[] getResponses() {
        return responses;
    }

    public TimeValue getTook() {
        return took;
    }
}
