// Host stand-in: execute runs doExecute.
package org.opensearch.action.support;

import java.util.function.Supplier;

import org.opensearch.core.action.ActionListener;
import org.opensearch.tasks.Task;
import org.opensearch.transport.TransportService;

public abstract class HandledTransportAction<Request, Response> {

    /**
     * Drops every argument; OpenSearch registers a transport handler here.
     */
    protected HandledTransportAction(String name, TransportService transportService, ActionFilters filters, Supplier<Request> factory) {}

    protected abstract void doExecute(Task task, Request request, ActionListener<Response> listener);

    public void execute(Task task, Request request, ActionListener<Response> listener) {
        doExecute(task, request, listener);
    }
}
