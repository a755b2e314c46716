/*
 * Feign client addressed by service name, used to test Ribbon balancing.
 */
package com.torrorex.web.client.api;

import com.torrorex.web.client.annotation.FeignApi;

import feign.RequestLine;

import java.util.Map;

@FeignApi(serviceName = "echo")
public interface RibbonApi {

    @RequestLine("GET /ribbon")
    Map<String, Object> get();
}
