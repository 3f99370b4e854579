// Host stand-in: a time in milliseconds.
package org.opensearch.common.unit;

public record TimeValue(long millis) {}
