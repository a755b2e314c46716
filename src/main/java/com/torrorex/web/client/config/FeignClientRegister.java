package com.torrorex.web.client.config;

import com.netflix.config.ConfigurationManager;
import com.netflix.hystrix.YvanSetterFactory;
import com.torrorex.web.client.annotation.FeignApi;
import com.torrorex.web.client.coder.ExtJacksonEncoder;

import feign.Feign;
import feign.Request;
import feign.hystrix.HystrixFeign;
import feign.jackson.JacksonDecoder;
import feign.ribbon.RibbonClient;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * @description web-client 注册
 **/
public class FeignClientRegister implements BeanFactoryPostProcessor, EnvironmentAware {

    private static final Logger log = LoggerFactory.getLogger(FeignClientRegister.class);

    /**
     * 要加载的配置文件资源名所在的属性
     */
    private static final String PROPERTIES_RESOURCE = "yvan.feign-api.properties";
    /**
     * yvan feign client 类注解扫描路径
     */
    private static final String SCAN_PACKAGE = "yvan.feign-api.base-package";
    /**
     * yvan feign client 服务名称前缀
     */
    private static final String SERVICE_NAME_PREFIX = "yvan.feign-api.services.";

    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        //1. 根据配置加载配置文件
        try {
            // A load failure is only logged, so the scan and registration still run.
            ConfigurationManager.loadPropertiesFromResources(environment.getProperty(PROPERTIES_RESOURCE));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        //2. 检查 yvan.feign-api.base-package 配置
        if (!environment.containsProperty(SCAN_PACKAGE)) return;
        //3. 注册标注 FeignApi 的接口实例
        List<String> fcList = this.scan(environment.getProperty(SCAN_PACKAGE));
        if (fcList == null || fcList.size() == 0) return;
        log.info("yvan feign paths find some interface size is" + fcList.size());
        this.registerFeignApiBean(fcList, beanFactory);
    }

    private void registerFeignApiBean(List<String> fcList, ConfigurableListableBeanFactory beanFactory) {
        // Both builders are created once and reused for every interface; options is set on the
        // shared builder right before each target call, so every proxy gets its own interface's
        // timeouts.
        Feign.Builder commonBuilder = this.getFeignBuilder(false);
        Feign.Builder ribbonBuilder = this.getFeignBuilder(true);
        for (String fc : fcList) {
            try {
                Class<?> client = Class.forName(fc);
                FeignApi feignApi = client.getAnnotation(FeignApi.class);
                Object target = createTarget(feignApi, client, commonBuilder, ribbonBuilder);
                // Interfaces with no usable address get a null target and are skipped without a
                // log entry.
                if (target != null) beanFactory.registerSingleton(client.getName(), target);
            } catch (Exception e) {
                // One failing interface aborts the whole post-processing.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    private Object createTarget(FeignApi feignApi, Class<?> client, Feign.Builder commonBuilder, Feign.Builder ribbonBuilder) {
        String serviceUrl = feignApi.serviceUrl();
        String serviceName = feignApi.serviceName();
        // Seconds become whole milliseconds, 3 to 3000 and 30 to 30000. Only the interface-level
        // values feed these HTTP timeouts; FeignApiMethod values reach only the Hystrix timeout.
        Request.Options options = new Request.Options((int) (feignApi.connectTimeoutSeconds() * 1000), (int) (feignApi.readTimeoutSeconds() * 1000));

        // 直接由 serviceUrl 属性的值进行注册
        if (StringUtils.isNotBlank(serviceUrl)) {
            return commonBuilder.options(options).target(client, serviceUrl);
        }

        // 若未配置 serviceUrl，再判断 serviceName
        if (StringUtils.isBlank(serviceName) || serviceName.indexOf("http://") == 0) {
            return null;
        }
        //对于 serviceName 会由 ribbon 进行负载均衡
        serviceUrl = "http://" + serviceName;
        return ribbonBuilder.options(options).target(client, serviceUrl);
    }

    private String getServiceUrlStr(FeignApi feignApi) {
        String serviceUrl = feignApi.serviceUrl();
        String serviceName = feignApi.serviceName();
        // 直接由 serviceUrl 属性的值进行注册
        if (StringUtils.isNotBlank(serviceUrl)) return serviceUrl;
        String serviceNameUrlKey = SERVICE_NAME_PREFIX + serviceName;
        if (environment.containsProperty(serviceNameUrlKey)) return environment.getProperty(serviceNameUrlKey);
        return null;
    }

    private Feign.Builder getFeignBuilder(boolean ribbon) {
        // Every proxy gets the per-method Hystrix settings from YvanSetterFactory and Jackson
        // encoding and decoding; only the Ribbon variant swaps in a load-balancing HTTP client.
        Feign.Builder builder = HystrixFeign.builder()
                .setterFactory(YvanSetterFactory.create())
                .encoder(new ExtJacksonEncoder())
                .decoder(new JacksonDecoder());
        if (ribbon) {
            // 支持 ribbon 负载均衡
            builder = builder.client(RibbonClient.create());
        }
        return builder;
    }

    private List<String> scan(String paths) {
        // Package names are split on commas without trimming, so "a.b, c.d" passes " c.d", with
        // its leading space, to the whitelist.
        String[] packages = paths.split(",");
        log.info("yvan feign paths is " + paths);
        try (ScanResult result = new ClassGraph()
                .whitelistPackages(packages)
                .enableAllInfo()
                .scan()) {
            if (result != null) {
                // Returns fully qualified names, which registerFeignApiBean loads with
                // Class.forName; the try-with-resources closes the ScanResult afterwards.
                return result.getClassesWithAnnotation(FeignApi.class.getName()).getNames();
            }
        }
        return null;
    }
}
