/*
 * Decides whether a download should carry the system watermark and, if so, gets a watermarked copy
 * from the processing service. isSystemWatermarkEnabled reads the "watermark" config domain
 * through the auth client and parses a JSON enabled flag. supportsWatermark accepts only files
 * whose name, type or MIME type mentions OFD or PDF. apply sends the file's id, name, type and
 * MIME type to the processing service and decodes the Base64 bytes it returns. A null from apply
 * means no watermarked copy came back, while any remote or decoding failure is raised as
 * BizException.
 */
package com.weldanex.index.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.client.AuthFeignClient;
import com.weldanex.api.client.ProcessFeignClient;
import com.weldanex.api.dto.ApplySystemWatermarkRequest;
import com.weldanex.api.dto.ApplySystemWatermarkVO;
import com.weldanex.api.dto.ConfigVO;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.index.entity.FilesInfo;

import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 下载加水印支持：读取系统水印开关，调用 med-process 内部接口；失败时由调用方中止下载。
 */
@Component
public class DownloadWatermarkSupport {

    private static final Logger log = LoggerFactory.getLogger(DownloadWatermarkSupport.class);

    /**
     * Config domain and key used to look up the watermark switch; they are package-private so
     * other code in this package can refer to them.
     */
    static final String CONFIG_DOMAIN = "watermark";
    static final String CONFIG_KEY = "watermark-config";

    private final AuthFeignClient authFeignClient;
    private final ProcessFeignClient processFeignClient;
    private final ObjectMapper objectMapper;

    public DownloadWatermarkSupport(AuthFeignClient authFeignClient,
                                    ProcessFeignClient processFeignClient,
                                    ObjectMapper objectMapper) {
        this.authFeignClient = authFeignClient;
        this.processFeignClient = processFeignClient;
        this.objectMapper = objectMapper;
    }

    /**
     * 系统是否启用水印（读取失败按未启用处理）。
     */
    public boolean isSystemWatermarkEnabled() {
        // Every failure here, whether a remote error or a bad response, yields false, so an
        // unreachable auth service turns watermarking off instead of blocking downloads.
        try {
            Result<List<ConfigVO>> resp = authFeignClient.getConfigListByDomain(CONFIG_DOMAIN);
            if (resp == null || !resp.isSuccess() || resp.getData() == null || resp.getData().isEmpty()) {
                return false;
            }
            // The entry whose key equals CONFIG_KEY is preferred; if none matches, the first entry
            // in the list decides the switch.
            ConfigVO item = null;
            for (ConfigVO config : resp.getData()) {
                if (config != null && CONFIG_KEY.equals(config.getConfigKey())) {
                    item = config;
                    break;
                }
            }
            if (item == null) {
                item = resp.getData().get(0);
            }
            return parseEnabled(item.getConfigValue());
        } catch (Exception e) {
            log.warn("读取系统水印配置失败，按未启用水印下载: {}", e.getMessage());
            return false;
        }
    }

    public boolean supportsWatermark(FilesInfo fileInfo) {
        if (fileInfo == null) {
            return false;
        }
        // Name, file type and MIME type are joined and lowercased so a hint in any of them counts;
        // e.g. name "scan.PDF" with null type and MIME gives "scan.pdf  ", which matches "pdf".
        String merged = ((fileInfo.getName() == null ? "" : fileInfo.getName()) + " "
                + (fileInfo.getFileType() == null ? "" : fileInfo.getFileType()) + " "
                + (fileInfo.getMimeType() == null ? "" : fileInfo.getMimeType()))
                .toLowerCase(Locale.ROOT);
        return merged.contains("ofd") || merged.contains("pdf");
    }

    /**
     * 调用 med-process；若返回已加水印的 Base64，返回解码字节。
     * 若 applied=false 或 Base64 为空，返回 null。
     * 调用失败抛 BizException（调用方应中止下载）。
     */
    public byte[] apply(FilesInfo fileInfo) {
        ApplySystemWatermarkRequest req = new ApplySystemWatermarkRequest();
        req.setFileId(fileInfo.getId());
        req.setFileName(fileInfo.getName());
        req.setFileType(fileInfo.getFileType());
        req.setMimeType(fileInfo.getMimeType());

        Result<ApplySystemWatermarkVO> resp;
        // Transport errors and null or unsuccessful results both become DOC_CONVERT_FAILED,
        // carrying the remote message when one exists.
        try {
            resp = processFeignClient.applySystemWatermark(req);
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "加水印失败: " + e.getMessage());
        }
        if (resp == null || !resp.isSuccess()) {
            String msg = resp != null ? resp.getMsg() : "文档处理服务无响应";
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "加水印失败: " + msg);
        }
        ApplySystemWatermarkVO vo = resp.getData();
        // applied=false, missing data or blank Base64 all return null rather than an error.
        if (vo == null || !vo.isApplied() || !StringUtils.hasText(vo.getFileDataBase64())) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(vo.getFileDataBase64());
        } catch (IllegalArgumentException e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "水印结果不是合法 Base64");
        }
    }

    private boolean parseEnabled(String configValue) {
        if (!StringUtils.hasText(configValue)) {
            return false;
        }
        try {
            // The value is read as JSON; e.g. {"enabled":true} gives true, while {}, a blank value
            // or unparseable text gives false.
            JsonNode root = objectMapper.readTree(configValue.trim());
            JsonNode enabled = root.get("enabled");
            return enabled != null && enabled.asBoolean(false);
        } catch (Exception e) {
            log.warn("解析系统水印配置失败: {}", e.getMessage());
            return false;
        }
    }
}
