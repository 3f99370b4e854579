// Host stand-in: names the source that it answers.
package org.opensearch.action.search;

import org.opensearch.search.builder.SearchSourceBuilder;

public record SearchResponse(SearchSourceBuilder source) {}
