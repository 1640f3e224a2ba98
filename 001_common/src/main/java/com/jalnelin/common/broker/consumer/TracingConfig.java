package com.jalnelin.common.broker.consumer;

import com.google.common.base.Preconditions;

/**
 * Where spans are reported: the local service name and the Zipkin endpoint URL, e.g.
 * "http://localhost:9411/api/v2/spans".
 */
public class TracingConfig {

    private final String serviceName;
    private final String endpoint;

    public TracingConfig(String serviceName, String endpoint) {
        // Both values are required. A null fails here with a NullPointerException naming the
        // argument.
        this.serviceName = Preconditions.checkNotNull(serviceName, "serviceName");
        this.endpoint = Preconditions.checkNotNull(endpoint, "endpoint");
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
