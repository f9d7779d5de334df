package com.weldanex.common.audit;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一条操作日志记录，由 {@link OperLogAspect} 采集后交给 {@link OperationLogSink}。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationLogRecord {

    /** 操作标题 */
    private String title;

    /** 业务类型 */
    private String businessType;

    /** 操作人 ID */
    private String operatorId;

    /** 操作人名称（姓名，缺省为账号） */
    private String operatorName;

    /** 客户端 IP */
    private String operIp;

    /** 操作时间 */
    private LocalDateTime operTime;

    /** 方法（类名.方法名） */
    private String method;

    /** HTTP 请求方式 */
    private String requestMethod;

    /** 请求地址 */
    private String requestUrl;

    /** 请求参数（JSON，截断） */
    private String operParam;

    /** 状态：0 成功 1 失败 */
    private Integer status;

    /** 错误信息 */
    private String errorMsg;

    /** 耗时（毫秒） */
    private Long costTime;
}
