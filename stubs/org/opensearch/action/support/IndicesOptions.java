// Host stand-in, empty.
package org.opensearch.action.support;

public class IndicesOptions {}
