/*
 * Runs the action built through Host against a client that echoes sources unless answer is set,
 * covering per-template rendering, failure and simulation, the batch cap with live updates, and
 * breaker release.
 */
package org.opensearch.script.mustache;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.opensearch.action.search.MultiSearchRequest;
import org.opensearch.action.search.MultiSearchResponse;
import org.opensearch.common.settings.ClusterSettings;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.action.ActionListener;
import org.opensearch.core.common.breaker.CircuitBreaker;
import org.opensearch.node.Host;
import org.opensearch.tasks.Task;
import org.opensearch.transport.client.node.NodeClient;

import static org.junit.Assert.*;

public class TransportMultiSearchTemplateActionTest {

    private static final String KEY = "search.max_multi_search_template_requests";
    /**
     * The parameter holds a quote and an ampersand, showing JSON escaping: the quote gets a
     * backslash, the ampersand stays.
     */
    private final SearchTemplateRequest template = new SearchTemplateRequest("{\"q\":\"{{q}}\"}", Map.of("q", "\"&"), false);
    /**
     * An unclosed section, so rendering it throws.
     */
    private final SearchTemplateRequest broken = new SearchTemplateRequest("{{#q}}", Map.of(), false);
    private final CircuitBreaker breaker = new CircuitBreaker(1000);
    private final ClusterSettings clusterSettings = new ClusterSettings();
    private Consumer<ActionListener<MultiSearchResponse>> answer;
    private final NodeClient client = new NodeClient() {
        @Override
        public void multiSearch(MultiSearchRequest request, ActionListener<MultiSearchResponse> listener) {
            if (answer == null) {
                super.multiSearch(request, listener);
            } else {
                answer.accept(listener);
            }
        }
    };
    /**
     * Node settings cap a batch at 4 templates; the breaker is registered as in_flight_requests.
     */
    private final TransportMultiSearchTemplateAction action = Host.newAction(new Settings(Map.of(KEY, "4")), client, breaker, clusterSettings);

    private Object run(SearchTemplateRequest... templates) {
        MultiSearchTemplateRequest request = new MultiSearchTemplateRequest();
        request.requests().addAll(List.of(templates));
        Object[] result = new Object[1];
        // The result is read as soon as execute returns, so this relies on every listener call
        // happening synchronously.
        action.execute(new Task(), request, ActionListener.wrap(response -> result[0] = response, e -> result[0] = e));
        return result[0];
    }

    @Test
    public void rendersAndSearchesEachTemplateInOrder() {
        SearchTemplateRequest simulated = new SearchTemplateRequest(template.getScript(), template.scriptParams(), true);
        // One template searched, one failing to render, one simulated; the failure does not stop
        // the others.
        var items = ((MultiSearchTemplateResponse) run(template, broken, simulated)).items();
        String rendered = "{\"q\":\"\\\"&\"}";
        assertEquals(rendered, items[0].getResponse().getSource().utf8ToString());
        assertEquals("SearchResponse[source=" + rendered + "]", items[0].getResponse().getResponse().toString());
        assertNotNull(items[1].getFailure());
        assertEquals(rendered, items[2].getResponse().getSource().utf8ToString());
        assertNull(items[2].getResponse().getResponse());
        assertEquals(0, breaker.getUsed());
    }

    @Test
    public void capsTheBatchSizeAndFollowsSettingUpdates() {
        // Five templates against a limit of 4, so the whole batch is refused with this message.
        Exception refused = (Exception) run(template, template, template, template, template);
        assertEquals("Batch size 5 exceeds " + KEY + " limit of 4. Reduce the number of templates per request or raise the limit.", refused.getMessage());
        // Applying 5 through cluster settings reaches the action, so the same batch now passes.
        clusterSettings.applySettings(new Settings(Map.of(KEY, "5")));
        assertTrue(run(template, template, template, template, template) instanceof MultiSearchTemplateResponse);
    }

    @Test
    public void failuresGiveBackWhatTheBreakerReserved() {
        RuntimeException failure = new IllegalStateException();
        MultiSearchResponse.Item[] items = { new MultiSearchResponse.Item(null, failure) };
        // The client returns a single failed item whatever it is sent, with 7 ms taken.
        answer = listener -> listener.onResponse(new MultiSearchResponse(items, new TimeValue(7)));
        // The broken template fails at render, so the client's one item lands at index 1, the
        // second template.
        var response = (MultiSearchTemplateResponse) run(broken, template);
        assertSame(failure, response.items()[1].getFailure());
        assertEquals(7, response.tookInMillis());
        assertEquals(0, breaker.getUsed());
        // Both callbacks of this listener throw, yet the breaker still comes back to 0.
        action.execute(new Task(), new MultiSearchTemplateRequest().add(template), ActionListener.wrap(answered -> {
            throw failure;
        }, e -> {
            throw failure;
        }));
        assertEquals(0, breaker.getUsed());
        breaker.addWithoutBreaking(940);
        answer = listener -> listener.onFailure(failure);
        // The same failure comes back, so one template's reservation fitted in the 60 spare bytes,
        // and only it is released.
        assertSame(failure, run(template));
        assertEquals(940, breaker.getUsed());
        // Two templates either trip the breaker or reach the failing client; both give
        // IllegalStateException, leaving 940 used.
        assertTrue(run(template, template) instanceof IllegalStateException);
        assertEquals(940, breaker.getUsed());
    }
}
