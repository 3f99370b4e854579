// Host stand-in: a response listener.
package org.opensearch.core.action;

import java.util.function.Consumer;

public interface ActionListener<Response> {

    void onResponse(Response response);

    void onFailure(Exception e);

    static <Response> ActionListener<Response> wrap(Consumer<Response> onResponse, Consumer<Exception> onFailure) {
        return new ActionListener<>() {
            @Override
            public void onResponse(Response response) {
                try {
                    onResponse.accept(response);
                } catch (Exception e) {
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                onFailure.accept(e);
            }
        };
    }
}
