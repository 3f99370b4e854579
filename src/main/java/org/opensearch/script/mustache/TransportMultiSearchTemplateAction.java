/*
 * Runs a batch of search templates as one multi-search while charging the rendered size of each
 * template to the in-flight-requests circuit breaker. The batch is first checked against a dynamic
 * size limit. Each template is then converted one by one, with a reservation estimated from a
 * running average of rendered size to raw script size, and the estimate corrected to the measured
 * size afterwards. Successful conversions go into a single multi-search, and its results are
 * mapped back into the per-template items. The reserved bytes are released exactly once, whether
 * the multi-search succeeds or fails.
 */
package org.opensearch.script.mustache;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.opensearch.action.search.MultiSearchRequest;
import org.opensearch.action.search.MultiSearchResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.ActionFilters;
import org.opensearch.action.support.HandledTransportAction;
import org.opensearch.common.inject.Inject;
import org.opensearch.common.io.stream.BytesStreamOutput;
import org.opensearch.common.settings.ClusterSettings;
import org.opensearch.common.settings.Setting;
import org.opensearch.common.settings.Settings;
import org.opensearch.core.action.ActionListener;
import org.opensearch.core.common.breaker.CircuitBreaker;
import org.opensearch.core.indices.breaker.CircuitBreakerService;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.script.ScriptService;
import org.opensearch.tasks.Task;
import org.opensearch.transport.TransportService;
import org.opensearch.transport.client.node.NodeClient;

public class TransportMultiSearchTemplateAction extends HandledTransportAction<MultiSearchTemplateRequest, MultiSearchTemplateResponse> {

    /**
     * Node-scoped and dynamic, with a default of 1024 and a minimum of 1; values below 1 are
     * rejected by the setting itself.
     */
    public static final Setting<Integer> MAX_TEMPLATE_BATCH_SIZE_SETTING = Setting.intSetting(
        "search.max_multi_search_template_requests",
        1024,
        1,
        Setting.Property.NodeScope,
        Setting.Property.Dynamic
    );
    private final ScriptService scriptService;
    private final NamedXContentRegistry xContentRegistry;
    private final NodeClient client;
    private final CircuitBreakerService circuitBreakerService;
    /**
     * Volatile because the settings consumer registered in the constructor rewrites it on a
     * cluster settings update, while requests read it concurrently.
     */
    private volatile int maxTemplateBatchSize;

    @Inject
    public TransportMultiSearchTemplateAction(
        Settings settings,
        TransportService transportService,
        ActionFilters actionFilters,
        ScriptService scriptService,
        NamedXContentRegistry xContentRegistry,
        NodeClient client,
        CircuitBreakerService circuitBreakerService,
        ClusterSettings clusterSettings
    ) {
        super("indices:data/read/msearch/template", transportService, actionFilters, MultiSearchTemplateRequest::new);
        this.scriptService = scriptService;
        this.xContentRegistry = xContentRegistry;
        this.client = client;
        this.circuitBreakerService = circuitBreakerService;
        this.maxTemplateBatchSize = MAX_TEMPLATE_BATCH_SIZE_SETTING.get(settings);
        clusterSettings.addSettingsUpdateConsumer(MAX_TEMPLATE_BATCH_SIZE_SETTING, v -> this.maxTemplateBatchSize = v);
    }

    @Override
    protected void doExecute(Task task, MultiSearchTemplateRequest request, ActionListener<MultiSearchTemplateResponse> listener) {
        int numRequests = request.requests().size();
        // With the default limit, a request holding 1025 templates fails here before any bytes are
        // reserved or any template is rendered.
        if (numRequests > maxTemplateBatchSize) {
            listener.onFailure(
                new IllegalArgumentException(
                    "Batch size "
                        + numRequests
                        + " exceeds search.max_multi_search_template_requests limit of "
                        + maxTemplateBatchSize
                        + ". Reduce the number of templates per request or raise the limit."
                )
            );
            return;
        }
        // Position k in multiSearchRequest corresponds to index originalSlots.get(k) in items,
        // because templates that fail or yield no search request are never added.
        List<Integer> originalSlots = new ArrayList<>();
        MultiSearchRequest multiSearchRequest = new MultiSearchRequest();
        multiSearchRequest.indicesOptions(request.indicesOptions());
        // Zero leaves the multi-search at its own default concurrency.
        if (request.maxConcurrentSearchRequests() != 0) {
            multiSearchRequest.maxConcurrentSearchRequests(request.maxConcurrentSearchRequests());
        }

        // EMA state — local to this call, no cross-request contamination.
        // Starts at 4x and converges toward the true multiplier over the first few items.
        final double EMA_ALPHA = 0.3;
        final double INITIAL_EMA_MULTIPLIER = 4.0;
        double emaMultiplier = INITIAL_EMA_MULTIPLIER;
        long trackedBytes = 0;

        // The breaker is shared across the node, so every byte added in this method must be
        // subtracted again on every exit path.
        CircuitBreaker breaker = circuitBreakerService.getBreaker("in_flight_requests");
        MultiSearchTemplateResponse.Item[] items = new MultiSearchTemplateResponse.Item[numRequests];
        try {
            for (int i = 0; i < items.length; i++) {
                SearchTemplateRequest searchTemplateRequest = request.requests().get(i);
                // e.g "{query: {match_all: {}}}" = 24 bytes
                long rawScriptBytes = searchTemplateRequest.getScript().getBytes(StandardCharsets.UTF_8).length;
                // make the circuit breakers check reservation using the currently learned average multiplier
                long estimatedBytes = Math.max(rawScriptBytes, (long) (rawScriptBytes * emaMultiplier));
                // A trip throws and lands in the outer catch; trackedBytes grows only after the
                // call returns.
                breaker.addEstimateBytesAndMaybeBreak(estimatedBytes, "msearch_template_rendered_source");
                trackedBytes += estimatedBytes;

                SearchTemplateResponse searchTemplateResponse = new SearchTemplateResponse();
                SearchRequest searchRequest;
                try {
                    searchRequest = TransportSearchTemplateAction.convert(
                        searchTemplateRequest,
                        searchTemplateResponse,
                        scriptService,
                        xContentRegistry
                    );
                } catch (Exception e) {
                    // The failed item keeps its error, and its reservation stays counted in
                    // trackedBytes until the final release.
                    items[i] = new MultiSearchTemplateResponse.Item(null, e);
                    // continue running on the next requests
                    continue;
                }
                // Requiring rawScriptBytes > 0 keeps the multiplier division below from dividing
                // by zero; when this block is skipped, the initial estimate stands uncorrected.
                if (searchTemplateResponse.getSource() != null && rawScriptBytes > 0) {
                    // measure the logically rendered source after conversion/parsing
                    long renderedBytes = searchTemplateResponse.getSource().length();

                    // measure the actually serialized size
                    long parsedBytes = 0;
                    if (searchRequest != null && searchRequest.source() != null) {
                        try (BytesStreamOutput out = new BytesStreamOutput()) {
                            searchRequest.source().writeTo(out);
                            parsedBytes = out.bytes().length();
                        } catch (Exception e) {
                            // if measurement fails here, we naturally omit its size but
                            // the upcoming delta will instantly absorb it if the search clears breaker
                        }
                    }

                    // calculate the true multiplier = total parsed request and render output size / raw template size
                    long actualBytes = renderedBytes + parsedBytes;
                    // For example, 96 bytes estimated against 40 rendered plus 20 serialized gives
                    // a delta of -36, which is handed back to the breaker.
                    long delta = actualBytes - estimatedBytes;

                    if (delta > 0) {
                        // add the missing difference to the breaker
                        breaker.addEstimateBytesAndMaybeBreak(delta, "msearch_template_rendered_source");
                        trackedBytes += delta;
                    } else if (delta < 0) {
                        // return the reclaimed bytes to the breaker
                        breaker.addWithoutBreaking(delta);
                        trackedBytes += delta;
                    }

                    // update the EMA factor for the next items in the batch
                    double actualMultiplier = (double) actualBytes / rawScriptBytes;
                    // Continuing that example, the actual multiplier is 60/24 = 2.5, so the
                    // average becomes 0.3 × 2.5 + 0.7 × 4.0 = 3.55 for the next template.
                    emaMultiplier = EMA_ALPHA * actualMultiplier + (1 - EMA_ALPHA) * emaMultiplier;
                }
                // The item is stored before the search runs; its search response is attached later
                // through originalSlots.
                items[i] = new MultiSearchTemplateResponse.Item(searchTemplateResponse, null);
                if (searchRequest != null) {
                    // A null search request leaves the item with only its template response, and
                    // no search is issued for it.
                    multiSearchRequest.add(searchRequest);
                    originalSlots.add(i);
                }
            }
        } catch (Exception e) {
            // safety net to catch breaker trips and other errors that aren't gracefully handled
            // release what was reserved so far
            breaker.addWithoutBreaking(-trackedBytes);
            listener.onFailure(e);
            return;
        }
        // The failure handler also runs when the success branch throws: release and answer once.
        AtomicLong chargedBytes = new AtomicLong(trackedBytes);
        // Set only just before onResponse, so a throw after that point does not also trigger
        // onFailure.
        boolean[] responded = { false };
        client.multiSearch(multiSearchRequest, ActionListener.wrap(response -> {
            try {
                // Responses arrive in the order the requests were added, which is what lets index
                // i be translated through originalSlots.
                for (int i = 0; i < response.getResponses().length; i++) {
                    MultiSearchResponse.Item item = response.getResponses()[i];
                    int originalSlot = originalSlots.get(i);
                    if (item.isFailure()) {
                        items[originalSlot] = new MultiSearchTemplateResponse.Item(null, item.getFailure());
                    } else {
                        // Success fills in the template response created during conversion, so the
                        // rendered source and the search result come back together.
                        items[originalSlot].getResponse().setResponse(item.getResponse());
                    }
                }
                responded[0] = true;
                listener.onResponse(new MultiSearchTemplateResponse(items, response.getTook().millis()));
            } finally {
                // Release exactly what the template phase reserved;
                // the inner multi-search's search phase owns its own per-request accounting.
                breaker.addWithoutBreaking(-chargedBytes.getAndSet(0));
            }
        }, failure -> {
            // On failure, the bytes are released before answering; when the success branch already
            // responded, only the release takes effect.
            breaker.addWithoutBreaking(-chargedBytes.getAndSet(0));
            if (!responded[0]) {
                listener.onFailure(failure);
            }
        }));
    }
}
