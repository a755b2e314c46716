/*
 * Starts two stub echo servers and one shared Spring context built only from FeignClientRegister
 * plus in-memory properties. The tests check which annotated interfaces become beans named after
 * the interface, and that a serviceUrl client round-trips JSON. They also check that a serviceName
 * client reaches both servers, that a slow call ends in a Hystrix timeout, and that a missing
 * properties resource is only logged. All of these live for the whole class and are closed in
 * stop().
 */
package com.torrorex.web.client.config;

import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.sun.net.httpserver.HttpServer;
import com.torrorex.web.client.annotation.FeignApi;
import com.torrorex.web.client.annotation.FeignApiMethod;
import com.torrorex.web.client.api.RibbonApi;
import com.torrorex.web.client.stubs.EchoServer;

import feign.RequestLine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static org.junit.Assert.*;

public class FeignClientRegisterTest {

    private static final String PACKAGES = "com.torrorex.web.client.config,com.torrorex.web.client.api";

    /**
     * Points at the port of the first stub server started in start().
     */
    @FeignApi(serviceUrl = "http://127.0.0.1:18391")
    public interface UrlApi {

        @RequestLine("POST /echo")
        Map<String, Object> post(Map<String, Object> body);

        @RequestLine("GET /slow")
        @FeignApiMethod(connectTimeoutSeconds = 0.1, readTimeoutSeconds = 0.2)
        Map<String, Object> slow();
    }

    /**
     * It lies in a scanned package and has a serviceName, yet the first test expects no bean for
     * it.
     */
    @FeignApi(serviceName = "http://echo")
    public interface HttpNamedApi {
    }

    private static HttpServer first;
    private static HttpServer second;
    private static AnnotationConfigApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        first = EchoServer.start(18391);
        second = EchoServer.start(18392);
        // never answers
        first.createContext("/slow", exchange -> { });
        // Both packages go in one comma-separated value; this test class lies in the first, so its
        // nested interfaces are scanned too.
        context = context("yvan.feign-api.properties", "feign-test.properties", "yvan.feign-api.base-package", PACKAGES);
    }

    @AfterClass
    public static void stop() {
        context.close();
        first.stop(0);
        second.stop(0);
    }

    private static AnnotationConfigApplicationContext context(String... properties) {
        Map<String, Object> map = new HashMap<>();
        // Arguments come as key, value pairs; an odd count would read past the end of the array.
        for (int i = 0; i < properties.length; i += 2) map.put(properties[i], properties[i + 1]);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst gives these values priority over every other property source of the
        // environment.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", map));
        context.register(FeignClientRegister.class);
        context.refresh();
        return context;
    }

    @Test
    public void registersAnnotatedInterfacesOfTheScannedPackagesByName() {
        assertTrue(context.containsBean(UrlApi.class.getName()));
        assertTrue(context.containsBean(RibbonApi.class.getName()));
        assertFalse(context.containsBean(HttpNamedApi.class.getName()));
        // Without yvan.feign-api.base-package, nothing from the api package becomes a bean, even
        // with the same properties resource.
        try (AnnotationConfigApplicationContext unscanned = context("yvan.feign-api.properties", "feign-test.properties")) {
            assertFalse(unscanned.containsBean(RibbonApi.class.getName()));
        }
    }

    @Test
    public void serviceUrlClientPostsJsonAndDecodesTheJsonAnswer() {
        Map<String, Object> body = Collections.singletonMap("text", "hello");
        // The stub embeds the received JSON body under "body", so equality shows the map was sent
        // as JSON and decoded back into a map.
        Map<String, Object> answer = context.getBean(UrlApi.class).post(body);
        assertEquals("POST", answer.get("method"));
        assertEquals(body, answer.get("body"));
    }

    @Test
    public void serviceNameClientIsBalancedByRibbonOverTheListedServers() {
        RibbonApi api = context.getBean(RibbonApi.class);
        Set<Object> ports = new HashSet<>();
        // The set keeps only distinct ports, so the check needs each stub to answer at least once
        // in four calls, not an even split.
        for (int i = 0; i < 4; i++) ports.add(api.get().get("port"));
        assertEquals(new HashSet<Object>(Arrays.asList(18391, 18392)), ports);
    }

    @Test
    public void callSlowerThanFeignApiMethodTimeoutsFailsWithHystrixTimeout() {
        try {
            // Its per-method limits of 0.1 s connect and 0.2 s read apply, and the /slow handler
            // never answers, so Hystrix ends the call with a TIMEOUT failure.
            context.getBean(UrlApi.class).slow();
            fail();
        } catch (HystrixRuntimeException e) {
            assertEquals(HystrixRuntimeException.FailureType.TIMEOUT, e.getFailureType());
        }
    }

    @Test
    public void missingPropertiesResourceIsLoggedAndRegistrationGoesOn() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The missing resource is reported on stderr, so it is captured here; the finally block
        // restores it even when an assertion fails.
        System.setErr(new PrintStream(log, true));
        try (AnnotationConfigApplicationContext other = context("yvan.feign-api.properties", "missing.properties",
                "yvan.feign-api.base-package", "com.torrorex.web.client.api")) {
            assertTrue(other.containsBean(RibbonApi.class.getName()));
        } finally {
            System.setErr(err);
        }
        // This is checked after the context is closed, so all output from startup is already in
        // the buffer.
        assertTrue(log.toString().contains("missing.properties"));
    }
}
