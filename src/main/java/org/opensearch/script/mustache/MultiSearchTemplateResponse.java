package org.opensearch.script.mustache;

public record MultiSearchTemplateResponse(Item[] items, long tookInMillis) {

    /** A template's response, or the failure that took its place. */
    public record Item(SearchTemplateResponse response, Exception failure) {

        public SearchTemplateResponse getResponse() {
            return response;
        }

        public Exception getFailure() {
            return failure;
        }
    }
}
