/*
 * One key/value entry from the auth service's lookup of configuration by domain.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 认证服务的系统配置项。
 */
@Schema(description = "系统配置项")
@Data
@NoArgsConstructor
public class ConfigVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "配置键")
    private String configKey;

    /**
     * Raw JSON text; callers must parse it themselves.
     */
    @Schema(description = "配置值（JSON 文本）")
    private String configValue;
}
