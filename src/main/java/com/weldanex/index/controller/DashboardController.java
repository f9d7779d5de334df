/*
 * Serves seven dashboard endpoints, each a thin pass-through to DashboardService wrapped in
 * Result.success. Only the system-status endpoint reads user identity here: it takes the current
 * UserContext from UserContextHolder before calling the service. The per-role scoping described in
 * the docs for the other endpoints happens outside this class. The query parameters limit and days
 * are forwarded with their defaults and no range checks.
 */
package com.weldanex.index.controller;

import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.DailyTrendVO;
import com.weldanex.index.dto.DashboardSummaryVO;
import com.weldanex.index.dto.DeptStatVO;
import com.weldanex.index.dto.HealthCheckVO;
import com.weldanex.index.dto.OperationLogVO;
import com.weldanex.index.dto.OperationStatsVO;
import com.weldanex.index.dto.SystemStatusVO;
import com.weldanex.index.service.DashboardService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统仪表盘控制器
 *
 * <p>提供系统整体运行状态及统计数据的仪表盘接口，支持按用户角色（管理员/医生/患者）
 * 返回不同粒度的统计视图。
 *
 * <p>接口列表：
 * <ul>
 *   <li>GET /document/dashboard/summary       — 核心指标统计</li>
 *   <li>GET /document/dashboard/system-status — 系统状态（仅管理员，其他角色返回403）</li>
 *   <li>GET /document/dashboard/operation-stats — 操作统计</li>
 *   <li>GET /document/dashboard/health-check  — 待办健康度</li>
 *   <li>GET /document/dashboard/dept-stats    — 部门统计</li>
 *   <li>GET /document/dashboard/recent-logs   — 最近操作日志</li>
 *   <li>GET /document/dashboard/daily-trend   — 日度趋势</li>
 * </ul>
 *
 * @see DashboardService
 */
@RestController
@RequestMapping("/document/dashboard")
@Tag(name = "系统仪表盘", description = "系统整体运行状态及统计数据（支持管理员/医生/患者三种视角）")
public class DashboardController {

    private static final Logger log = LoggerFactory.getLogger(DashboardController.class);
    /**
     * The only collaborator. Every endpoint delegates to it, and the controller keeps no other
     * state.
     */
    private final DashboardService dashboardService;

    public DashboardController(DashboardService dashboardService) {
        this.dashboardService = dashboardService;
    }

    // ======================== 接口1：核心指标统计 ========================

    /**
     * 核心指标统计
     *
     * <p>返回系统核心指标数据，根据当前登录用户角色返回不同范围的数据：
     * <ul>
     *   <li>管理员(ADMIN)：文档总数、用户总数、今日新增、总操作次数</li>
     *   <li>医生(DOCTOR)：本人文档数、今日新增</li>
     *   <li>患者(PATIENT)：本人文档数、今日新增</li>
     * </ul>
     *
     * @return 核心指标统计视图对象
     */
    @GetMapping("/summary")
    @Operation(
        summary = "核心指标",
        description = "管理员：文档总数/用户总数/今日新增/总操作次数；" +
            "医生：我的文档数/今日新增；患者：我的文档数/今日新增"
    )
    public Result<DashboardSummaryVO> getSummary() {
        // No user or role argument is passed, and the same call serves admins, doctors and
        // patients. Whatever distinguishes their summaries must therefore come from the service
        // side.
        return Result.success(dashboardService.getSummary());
    }

    // ======================== 接口2：系统状态 ========================

    /**
     * 系统状态检查
     *
     * <p>返回服务状态、数据库连接、存储服务、ES同步状态。仅管理员角色可访问，
     * 其他角色返回 403 权限错误。
     *
     * @return 系统状态视图对象
     */
    @GetMapping("/system-status")
    @Operation(
        summary = "系统状态（仅管理员）",
        description = "服务状态、数据库连接、存储服务、ES同步状态"
    )
    public Result<SystemStatusVO> getSystemStatus() {
        // The holder can return null, so the null check comes first. Short-circuit evaluation
        // keeps isAdmin from being called on a null context.
        UserContext ctx = UserContextHolder.getContext();
        if (ctx == null || !ctx.isAdmin()) {
            // Denial is returned as a failed Result with code 403 instead of being thrown. The
            // system status is therefore never computed for non-admins or callers without a
            // context.
            return Result.fail(403, "仅管理员可访问系统状态");
        }
        return Result.success(dashboardService.getSystemStatus());
    }

    // ======================== 接口3：操作统计 ========================

    /**
     * 操作统计
     *
     * <p>返回操作统计数据，根据当前登录用户角色返回不同范围的数据：
     * <ul>
     *   <li>管理员(ADMIN)：全局操作统计</li>
     *   <li>医生(DOCTOR)：个人操作统计</li>
     *   <li>患者(PATIENT)：个人操作统计</li>
     * </ul>
     *
     * @return 操作统计视图对象
     */
    @GetMapping("/operation-stats")
    @Operation(
        summary = "操作统计",
        description = "管理员：全局操作统计；医生/患者：个人操作统计"
    )
    public Result<OperationStatsVO> getOperationStats() {
        // Follows the same pattern as the summary: one service call with no parameters for every
        // role.
        return Result.success(dashboardService.getOperationStats());
    }

    // ======================== 接口4：健康度检测 ========================

    /**
     * 待办健康度检测
     *
     * <p>根据当前登录用户角色返回不同范围的数据：
     * <ul>
     *   <li>管理员(ADMIN)：全局健康度</li>
     *   <li>医生(DOCTOR)：个人待处理文档等</li>
     * </ul>
     *
     * @return 健康度检测视图对象
     */
    @GetMapping("/health-check")
    @Operation(
        summary = "待办健康度",
        description = "管理员：全局健康度；医生：个人待处理文档等"
    )
    public Result<HealthCheckVO> getHealthCheck() {
        // The docs describe only the admin and doctor views; what a patient receives is left to
        // the service.
        return Result.success(dashboardService.getHealthCheck());
    }

    // ======================== 接口5：部门统计 ========================

    /**
     * 科室统计
     *
     * <p>根据当前登录用户角色返回不同数据：
     * <ul>
     *   <li>管理员(ADMIN)：全局科室统计</li>
     *   <li>医生(DOCTOR)：个人科室统计</li>
     *   <li>患者(PATIENT)：无数据</li>
     * </ul>
     *
     * @return 科室统计列表
     */
    @GetMapping("/dept-stats")
    @Operation(
        summary = "部门统计",
        description = "管理员：全局科室统计；医生：个人科室统计；患者：无数据"
    )
    public Result<List<DeptStatVO>> getDeptStats() {
        // Returned as a list. The documented behavior of no data for patients is decided by the
        // service, and the list is wrapped in success either way.
        return Result.success(dashboardService.getDeptStats());
    }

    // ======================== 接口6：最近操作日志 ========================

    /**
     * 最近操作日志
     *
     * <p>返回最近的操作日志列表，根据当前登录用户角色返回不同范围的数据：
     * <ul>
     *   <li>管理员(ADMIN)：全局操作日志</li>
     *   <li>医生(DOCTOR)：个人操作日志</li>
     *   <li>患者(PATIENT)：个人操作日志</li>
     * </ul>
     *
     * @param limit 返回条数，默认20
     * @return 操作日志视图对象列表
     */
    @GetMapping("/recent-logs")
    @Operation(
        summary = "最近操作日志",
        description = "管理员：全局日志；医生/患者：个人操作日志"
    )
    public Result<List<OperationLogVO>> getRecentLogs(
            @Parameter(description = "返回条数，默认20") @RequestParam(value = "limit", defaultValue = "20") int limit) {
        // limit comes straight from the query string and defaults to 20 when absent. For example,
        // ?limit=5 passes 5, and zero or negative values reach the service unchanged because no
        // bound is applied here. A non-numeric value fails Spring's int conversion before this
        // method runs.
        return Result.success(dashboardService.getRecentLogs(limit));
    }

    // ======================== 接口7：日度趋势 ========================

    /**
     * 日度趋势
     *
     * <p>返回日度统计趋势数据，根据当前登录用户角色返回不同范围的数据：
     * <ul>
     *   <li>管理员(ADMIN)：全局趋势</li>
     *   <li>医生(DOCTOR)：个人归档趋势</li>
     *   <li>患者(PATIENT)：个人文档趋势</li>
     * </ul>
     *
     * @param days 统计最近多少天，默认30天
     * @return 日度趋势列表
     */
    @GetMapping("/daily-trend")
    @Operation(
        summary = "日度趋势",
        description = "管理员：全局趋势；医生：个人归档趋势；患者：个人文档趋势"
    )
    public Result<List<DailyTrendVO>> getDailyTrend(
            @Parameter(description = "统计最近多少天，默认30") @RequestParam(value = "days", defaultValue = "30") int days) {
        // days works the same way as limit: a missing value means 30, ?days=7 passes 7, and no
        // clamping is done here.
        return Result.success(dashboardService.getDailyTrend(days));
    }
}
