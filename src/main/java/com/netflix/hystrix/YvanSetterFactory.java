/*
 * Supplies Feign's Hystrix integration with a setter factory that gives each interface method its
 * own Hystrix command and thread pool. Each time Feign calls the returned lambda, the timeout and
 * the pool sizes are read from the method's FeignApiMethod annotation, or from the interface's
 * FeignApi annotation when the method has none. Those values are combined with keys built from the
 * target name and the method's RequestLine value. The two private helpers apply the same lookup
 * rule, but each reads the annotations on its own.
 */
package com.netflix.hystrix;

import com.torrorex.web.client.annotation.FeignApi;
import com.torrorex.web.client.annotation.FeignApiMethod;

import feign.RequestLine;
import feign.Target;
import feign.hystrix.SetterFactory;

import java.lang.reflect.Method;

/**
 * 重新设置 Hystrix 配置，按 Class + Method 区分配置
 **/
public class YvanSetterFactory {

    /**
     * Builds the Hystrix setter factory used by every Feign client. The group key is the Feign
     * target name, and the command key and thread pool key are the interface name with the method's
     * RequestLine value, so each method of each interface gets its own command and pool settings.
     */
    public static SetterFactory create() {
        return (target, method) -> {

            String groupKey = target.name();
            // Every method must carry a RequestLine; for interface Foo and "GET /items" the key is
            // "com.x.Foo GET /items", because getName gives the fully qualified name.
            String commandKey = target.type().getName() + " " + method.getAnnotation(RequestLine.class).value();
            int executionTimeout = getExecutionTimeoutInMilliseconds(target, method);

            HystrixCommandProperties.Setter setter = new HystrixCommandProperties.Setter();
            setter.withExecutionTimeoutEnabled(true);
            setter.withExecutionTimeoutInMilliseconds(executionTimeout);

            HystrixThreadPoolProperties.Setter threadSetter = getPoolPropertiesSetter(target, method);

            return HystrixCommand.Setter
                    .withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupKey))
                    .andCommandKey(HystrixCommandKey.Factory.asKey(commandKey))
                    .andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(commandKey))
                    .andThreadPoolPropertiesDefaults(threadSetter)
                    .andCommandPropertiesDefaults(setter);
        };
    }

    private static int getExecutionTimeoutInMilliseconds(Target<?> target, Method method) {

        FeignApiMethod feignApiMethod = method.getAnnotation(FeignApiMethod.class);

        // A method-level annotation replaces the interface one entirely, so a method annotated
        // with only coreSize still gets that annotation's 3 and 30 second timeout defaults, not
        // the interface's values.
        double connectTimeoutSeconds;
        double readTimeoutSeconds;
        if (feignApiMethod == null) {
            FeignApi feignApi = target.type().getAnnotation(FeignApi.class);
            connectTimeoutSeconds = feignApi.connectTimeoutSeconds();
            readTimeoutSeconds = feignApi.readTimeoutSeconds();
        } else {
            connectTimeoutSeconds = feignApiMethod.connectTimeoutSeconds();
            readTimeoutSeconds = feignApiMethod.readTimeoutSeconds();
        }

        // The Hystrix timeout covers connect plus read time and is truncated to whole
        // milliseconds: the defaults 3 + 30 give 33000, and 1.5 + 0.25 give 1750.
        return (int) ((connectTimeoutSeconds + readTimeoutSeconds) * 1000);
    }

    private static HystrixThreadPoolProperties.Setter getPoolPropertiesSetter(Target<?> target, Method method) {

        FeignApiMethod feignApiMethod = method.getAnnotation(FeignApiMethod.class);

        int coreSize;
        int maximumSize;
        int maxQueueSize;
        if (feignApiMethod == null) {
            FeignApi feignApi = target.type().getAnnotation(FeignApi.class);
            coreSize = feignApi.coreSize();
            maximumSize = feignApi.maximumSize();
            maxQueueSize = feignApi.maxQueueSize();
        } else {
            coreSize = feignApiMethod.coreSize();
            maximumSize = feignApiMethod.maximumSize();
            maxQueueSize = feignApiMethod.maxQueueSize();
        }

        // Raises the maximum to match the core size, so coreSize 20 with maximumSize 10 yields a
        // pool whose core and maximum are both 20.
        if (coreSize > maximumSize) {
            maximumSize = coreSize;
        }

        HystrixThreadPoolProperties.Setter threadSetter = HystrixThreadPoolProperties.Setter();
        threadSetter
                .withCoreSize(coreSize)
                .withMaximumSize(maximumSize)
                .withMaxQueueSize(maxQueueSize);

        return threadSetter;
    }
}
