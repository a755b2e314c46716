/*
 * Runnable example: a Spring context made from this configuration class and FeignClientRegister
 * supplies a Feign client for EchoApi, which is called four times.
 */
package com.torrorex.web.client.example;

import com.torrorex.web.client.annotation.FeignApi;
import com.torrorex.web.client.config.FeignClientRegister;

import feign.RequestLine;

import java.util.Collections;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Calls the echo service through Ribbon; start two stubs/EchoServer.java on ports 8080 and 8081 first.
 */
@Configuration
@PropertySource("classpath:example.properties")
public class ExampleApp {

    /**
     * The client is named by serviceName, so calls are routed via Ribbon; each stub puts its port
     * in the answer, so the printed maps show which server took each call.
     */
    @FeignApi(serviceName = "echo-service")
    public interface EchoApi {

        @RequestLine("POST /greetings")
        Map<String, Object> send(Map<String, Object> body);
    }

    public static void main(String[] args) {
        // Try-with-resources closes the context once the four calls finish.
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(ExampleApp.class, FeignClientRegister.class)) {
            EchoApi api = context.getBean(EchoApi.class);
            for (int i = 1; i <= 4; i++) {
                System.out.println(api.send(Collections.singletonMap("greeting", "hello " + i)));
            }
        }
    }
}
