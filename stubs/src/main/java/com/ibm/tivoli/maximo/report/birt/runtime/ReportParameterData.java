/* Stand-in for the host's report parameter data: the named values passed to a report run, in order. */
package com.ibm.tivoli.maximo.report.birt.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportParameterData {
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
