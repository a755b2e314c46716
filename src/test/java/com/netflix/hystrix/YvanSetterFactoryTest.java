/*
 * Checks how YvanSetterFactory turns @FeignApi and @FeignApiMethod settings into a Hystrix command
 * Setter for one method of a hard-coded Feign target. Each test reads the Setter's keys and
 * default properties. The last test also resolves them through HystrixPropertiesFactory. The test
 * sits in Hystrix's package so it can read the Setter's non-public fields.
 */
package com.netflix.hystrix;

import com.netflix.hystrix.strategy.properties.HystrixPropertiesFactory;
import com.torrorex.web.client.annotation.FeignApi;
import com.torrorex.web.client.annotation.FeignApiMethod;

import feign.RequestLine;
import feign.Target;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class YvanSetterFactoryTest {

    @FeignApi(connectTimeoutSeconds = 1, readTimeoutSeconds = 2.5, coreSize = 4, maximumSize = 6, maxQueueSize = 8)
    public interface Api {

        @RequestLine("GET /type-settings")
        void typeSettings();

        @RequestLine("GET /method-settings")
        @FeignApiMethod(connectTimeoutSeconds = 0.5, readTimeoutSeconds = 0.25, coreSize = 20, maximumSize = 10)
        void methodSettings();
    }

    @FeignApi(readTimeoutSeconds = 9, coreSize = 2)
    public interface OtherApi {

        @RequestLine("GET /type-settings")
        void typeSettings();
    }

    /**
     * The target name becomes the group key; getMethod is called with no parameter types, so the
     * named method must be public and take no arguments.
     */
    private static <T> HystrixCommand.Setter setter(Class<T> type, String method) throws Exception {
        Target<T> target = new Target.HardCodedTarget<>(type, "setter-test", "http://localhost");
        return YvanSetterFactory.create().create(target, type.getMethod(method));
    }

    @Test
    public void keysAndTypeSettingsWithoutFeignApiMethod() throws Exception {
        HystrixCommand.Setter setter = setter(Api.class, "typeSettings");
        assertEquals("setter-test", setter.groupKey.name());
        // The interface's full name and the request line are joined by one space, so equal request
        // lines in different interfaces get different command keys.
        assertEquals(Api.class.getName() + " GET /type-settings", setter.commandKey.name());
        // The timeout is connect plus read seconds in milliseconds: (1 + 2.5) × 1000 = 3500.
        assertEquals(3500, (int) setter.commandPropertiesDefaults.getExecutionTimeoutInMilliseconds());
        assertEquals(4, (int) setter.threadPoolPropertiesDefaults.getCoreSize());
        assertEquals(6, (int) setter.threadPoolPropertiesDefaults.getMaximumSize());
        assertEquals(8, (int) setter.threadPoolPropertiesDefaults.getMaxQueueSize());
    }

    @Test
    public void feignApiMethodReplacesTypeSettingsAndMaximumIsRaisedToCore() throws Exception {
        HystrixCommand.Setter setter = setter(Api.class, "methodSettings");
        // The method annotation replaces the type's: (0.5 + 0.25) × 1000 = 750, and the type's
        // queue size of 8 is not kept.
        assertEquals(750, (int) setter.commandPropertiesDefaults.getExecutionTimeoutInMilliseconds());
        assertEquals(20, (int) setter.threadPoolPropertiesDefaults.getCoreSize());
        // maximumSize 10 is below coreSize 20, so it is raised to 20.
        assertEquals(20, (int) setter.threadPoolPropertiesDefaults.getMaximumSize());
        assertEquals(-1, (int) setter.threadPoolPropertiesDefaults.getMaxQueueSize());
    }

    @Test
    public void sameRequestLineInAnotherInterfaceKeepsItsOwnSettings() throws Exception {
        HystrixCommand.Setter api = setter(Api.class, "typeSettings");
        HystrixCommand.Setter other = setter(OtherApi.class, "typeSettings");
        assertEquals(3500, (int) HystrixPropertiesFactory.getCommandProperties(api.commandKey, api.commandPropertiesDefaults)
                .executionTimeoutInMilliseconds().get());
        // OtherApi sets only readTimeoutSeconds = 9, so the expected 12000 includes a connect time
        // from the annotation's default.
        assertEquals(12000, (int) HystrixPropertiesFactory.getCommandProperties(other.commandKey, other.commandPropertiesDefaults)
                .executionTimeoutInMilliseconds().get());
        assertEquals(4, (int) HystrixPropertiesFactory.getThreadPoolProperties(api.threadPoolKey, api.threadPoolPropertiesDefaults)
                .coreSize().get());
        assertEquals(2, (int) HystrixPropertiesFactory.getThreadPoolProperties(other.threadPoolKey, other.threadPoolPropertiesDefaults)
                .coreSize().get());
    }
}
