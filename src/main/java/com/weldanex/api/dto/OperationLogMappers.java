/*
 * Static helper that copies an OperationLogRecord into an OperationLogDTO so the record can be
 * sent through the Feign client.
 */
package com.weldanex.api.dto;

import com.weldanex.common.audit.OperationLogRecord;

/**
 * 操作日志转换：审计记录 → 远程写入 DTO。
 */
public final class OperationLogMappers {

    /**
     * The private constructor keeps this final utility class from being instantiated.
     */
    private OperationLogMappers() {
    }

    /**
     * 审计记录转为 OperationLogDTO（逐字段复制）
     *
     * @param record 审计记录
     * @return 操作日志 DTO
     */
    public static OperationLogDTO toDto(OperationLogRecord record) {
        // Builds a new DTO on each call, and a null record throws NullPointerException at the
        // first getter. A field added to both types must also be copied here, or it arrives as
        // null.
        OperationLogDTO dto = new OperationLogDTO();
        dto.setTitle(record.getTitle());
        dto.setBusinessType(record.getBusinessType());
        dto.setOperatorId(record.getOperatorId());
        dto.setOperatorName(record.getOperatorName());
        dto.setOperIp(record.getOperIp());
        dto.setOperTime(record.getOperTime());
        dto.setMethod(record.getMethod());
        dto.setRequestMethod(record.getRequestMethod());
        dto.setRequestUrl(record.getRequestUrl());
        dto.setOperParam(record.getOperParam());
        dto.setStatus(record.getStatus());
        dto.setErrorMsg(record.getErrorMsg());
        dto.setCostTime(record.getCostTime());
        return dto;
    }
}
