package com.torrorex.web.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @see com.torrorex.web.client.config.FeignClientRegister
 * @see FeignApi
 **/
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FeignApiMethod {

    /**
     * Connection timeout. default: 3秒
     */
    double connectTimeoutSeconds() default 3;

    /**
     * Read timeout. default: 30秒
     */
    double readTimeoutSeconds() default 30;

    /**
     * Thread pool number of threads. default: 10
     */
    int coreSize() default 10;

    /**
     * Thread pool maximum number of threads. default: 10
     */
    int maximumSize() default 10;

    /**
     * When the number of threads in the thread pool reaches the maximum number, the task will enter the queue. this attribute indicates the maximum queue length for storing tasks. default: -1
     */
    int maxQueueSize() default -1;
}
