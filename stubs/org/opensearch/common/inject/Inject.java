// Host stand-in, empty.
package org.opensearch.common.inject;

public @interface Inject {}
