// Host stand-in: breakers by name.
package org.opensearch.core.indices.breaker;

import java.util.Map;

import org.opensearch.core.common.breaker.CircuitBreaker;

public record CircuitBreakerService(Map<String, CircuitBreaker> breakers) {

    public CircuitBreaker getBreaker(String name) {
        return breakers.get(name);
    }
}
