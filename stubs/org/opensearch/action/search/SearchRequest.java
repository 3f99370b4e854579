// Host stand-in: holds the search source.
package org.opensearch.action.search;

import org.opensearch.search.builder.SearchSourceBuilder;

public record SearchRequest(SearchSourceBuilder source) {}
