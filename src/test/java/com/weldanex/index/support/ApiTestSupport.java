package com.weldanex.index.support;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 接口测试基类：在固定端口（SERVER_PORT，缺省 8080）启动整个服务，stubs/ 替身据此回调本服务；
 * 以网关的用户请求头调用接口，答复按 {code,msg,data} 读成 Map。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class ApiTestSupport {

    protected static final ParameterizedTypeReference<Map<String, Object>> JSON = new ParameterizedTypeReference<>() {};

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    /** 用户请求头：userId、userType、deptCode（同时作 X-Dept-Id）、orgId，姓名取 userId */
    protected static HttpHeaders user(String userId, String userType, String deptCode, String orgId) {
        HttpHeaders h = new HttpHeaders();
        h.set("X-User-Id", userId);
        h.set("X-User-Type", userType);
        if (deptCode != null) {
            h.set("X-Dept-Id", deptCode);
            h.set("X-Dept-Code", deptCode);
        }
        if (orgId != null) {
            h.set("X-Org-Id", orgId);
        }
        h.set("X-Account", userId);
        h.set("X-Real-Name", URLEncoder.encode("用户" + userId, StandardCharsets.UTF_8));
        return h;
    }

    /** 以 JSON 发送请求（body 可为 null），返回答复体 */
    protected Map<String, Object> call(HttpMethod method, String url, HttpHeaders headers, Object body) {
        HttpHeaders h = new HttpHeaders();
        if (headers != null) {
            h.putAll(headers);
        }
        if (body != null && h.getContentType() == null) {
            h.setContentType(MediaType.APPLICATION_JSON);
        }
        return rest.exchange(url, method, new HttpEntity<>(body, h), JSON).getBody();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T data(Map<String, Object> result) {
        return (T) result.get("data");
    }

    protected static int code(Map<String, Object> result) {
        return ((Number) result.get("code")).intValue();
    }
}
