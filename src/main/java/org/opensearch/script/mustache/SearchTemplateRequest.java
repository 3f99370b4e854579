/*
 * A mustache template and its parameters; simulate renders it without searching.
 */
package org.opensearch.script.mustache;

import java.util.Map;

public record SearchTemplateRequest(String script, Map<String, Object> scriptParams, boolean simulate) {

    public String getScript() {
        return script;
    }
}
