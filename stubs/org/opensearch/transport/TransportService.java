// Host stand-in, empty.
package org.opensearch.transport;

public class TransportService {}
