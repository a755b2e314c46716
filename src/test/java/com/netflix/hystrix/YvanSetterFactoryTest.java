package com.netflix.hystrix;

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

    private static HystrixCommand.Setter setter(String method) throws Exception {
        Target<Api> target = new Target.HardCodedTarget<>(Api.class, "setter-test", "http://localhost");
        return YvanSetterFactory.create().create(target, Api.class.getMethod(method));
    }

    @Test
    public void keysAndTypeSettingsWithoutFeignApiMethod() throws Exception {
        HystrixCommand.Setter setter = setter("typeSettings");
        assertEquals("setter-test", setter.groupKey.name());
        assertEquals("GET /type-settings", setter.commandKey.name());
        assertEquals(3500, (int) setter.commandPropertiesDefaults.getExecutionTimeoutInMilliseconds());
        assertEquals(4, (int) setter.threadPoolPropertiesDefaults.getCoreSize());
        assertEquals(6, (int) setter.threadPoolPropertiesDefaults.getMaximumSize());
        assertEquals(8, (int) setter.threadPoolPropertiesDefaults.getMaxQueueSize());
    }

    @Test
    public void feignApiMethodReplacesTypeSettingsAndMaximumIsRaisedToCore() throws Exception {
        HystrixCommand.Setter setter = setter("methodSettings");
        assertEquals(750, (int) setter.commandPropertiesDefaults.getExecutionTimeoutInMilliseconds());
        assertEquals(20, (int) setter.threadPoolPropertiesDefaults.getCoreSize());
        assertEquals(20, (int) setter.threadPoolPropertiesDefaults.getMaximumSize());
        assertEquals(-1, (int) setter.threadPoolPropertiesDefaults.getMaxQueueSize());
    }
}
