// Host stand-in: makes the action as the host's injector would and runs templates read from standard input.
package org.opensearch.node;

import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.opensearch.action.support.ActionFilters;
import org.opensearch.common.settings.ClusterSettings;
import org.opensearch.common.settings.Settings;
import org.opensearch.core.action.ActionListener;
import org.opensearch.core.common.breaker.CircuitBreaker;
import org.opensearch.core.indices.breaker.CircuitBreakerService;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.script.ScriptService;
import org.opensearch.script.mustache.MultiSearchTemplateRequest;
import org.opensearch.script.mustache.SearchTemplateRequest;
import org.opensearch.script.mustache.TransportMultiSearchTemplateAction;
import org.opensearch.tasks.Task;
import org.opensearch.transport.TransportService;
import org.opensearch.transport.client.node.NodeClient;

public class Host {

    record Template(String source, Map<String, Object> params, boolean simulate) {}

    /**
     * Unlike the host's injector, this passes fresh empty services and a breaker service that
     * holds only the in_flight_requests breaker, so any other breaker name gives null.
     */
    public static TransportMultiSearchTemplateAction newAction(Settings settings, NodeClient client, CircuitBreaker breaker, ClusterSettings clusterSettings) {
        return new TransportMultiSearchTemplateAction(
            settings,
            new TransportService(),
            new ActionFilters(),
            new ScriptService(),
            new NamedXContentRegistry(),
            client,
            new CircuitBreakerService(Map.of("in_flight_requests", breaker)),
            clusterSettings
        );
    }

    public static void main(String[] args) throws Exception {
        CircuitBreaker breaker = new CircuitBreaker(Long.getLong("breaker.limit", Runtime.getRuntime().maxMemory()));
        MultiSearchTemplateRequest request = new MultiSearchTemplateRequest();
        for (Template template : new ObjectMapper().readerFor(Template.class).<Template>readValues(System.in).readAll()) {
            request.add(new SearchTemplateRequest(template.source(), template.params(), template.simulate()));
        }
        // Node settings here come from JVM system properties, not a node configuration.
        newAction(new Settings(System.getProperties()), new NodeClient(), breaker, new ClusterSettings()).execute(new Task(), request, ActionListener.wrap(response -> {
            for (var item : response.items()) {
                var searched = item.getResponse();
                System.out.println(searched == null ? "failed: " + item.getFailure().getMessage() : searched.getSource().utf8ToString() + " -> " + searched.getResponse());
            }
            System.out.println("took " + response.tookInMillis() + " ms");
        }, failure -> System.out.println("refused: " + failure.getMessage())));
        System.out.println("breaker holds " + breaker.getUsed() + " bytes");
    }
}
