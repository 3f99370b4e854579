/*
 * Holds one item per template of the batch, each a response or a failure, plus the batch's time in
 * milliseconds.
 */
package org.opensearch.script.mustache;

public record MultiSearchTemplateResponse(Item[] items, long tookInMillis) {

    public record Item(SearchTemplateResponse response, Exception failure) {

        public SearchTemplateResponse getResponse() {
            return response;
        }

        public Exception getFailure() {
            return failure;
        }
    }
}
