package com.weldanex.index.service;

import com.weldanex.index.dto.DailyTrendVO;
import com.weldanex.index.dto.DashboardSummaryVO;
import com.weldanex.index.dto.DeptStatVO;
import com.weldanex.index.dto.HealthCheckVO;
import com.weldanex.index.dto.OperationLogVO;
import com.weldanex.index.dto.OperationStatsVO;
import com.weldanex.index.dto.SystemStatusVO;

import java.util.List;

/**
 * 仪表盘业务接口。
 * 提供归档检索首页所需的 KPI 聚合数据、系统状态、
 * 操作统计和近期日志查询。
 */
public interface DashboardService {

    /** 获取仪表盘核心 KPI 数据 */
    DashboardSummaryVO getSummary();

    /** 获取系统运行状态 */
    SystemStatusVO getSystemStatus();

    /** 获取操作统计数据 */
    OperationStatsVO getOperationStats();

    /** 获取系统体检报告 */
    HealthCheckVO getHealthCheck();

    /** 获取各科室归档统计 */
    List<DeptStatVO> getDeptStats();

    /** 获取最近操作日志 */
    List<OperationLogVO> getRecentLogs(int limit);

    /** 获取每日归档趋势 */
    List<DailyTrendVO> getDailyTrend(int days);
}
