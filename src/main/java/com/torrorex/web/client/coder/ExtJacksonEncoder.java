package com.torrorex.web.client.coder;

import feign.jackson.JacksonEncoder;

/**
 * Feign 请求体编码器：以 Jackson 把请求对象写成 JSON
 **/
public class ExtJacksonEncoder extends JacksonEncoder {
}
