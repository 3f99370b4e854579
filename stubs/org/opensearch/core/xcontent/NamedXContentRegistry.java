// Host stand-in, empty.
package org.opensearch.core.xcontent;

public class NamedXContentRegistry {}
