/*
 * Exposes a single GET endpoint that reads a dimension string from the query and returns archive
 * statistics wrapped in a Result. The controller keeps no state beyond its injected service. It
 * logs the request and hands all dimension interpretation and role-based scoping to
 * ArchiveStatsService, so the ALL/DEPT/PERSONAL rules in the docs are enforced there, not here.
 */
package com.weldanex.index.controller;

import com.weldanex.common.result.Result;
import com.weldanex.index.dto.ArchiveStatsVO;
import com.weldanex.index.service.ArchiveStatsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 归档统计控制器
 *
 * <p>提供文档归档统计数据查询接口，支持全部/科室/个人三种维度，按角色权限控制数据范围。
 *
 * <p>接口列表：
 * <ul>
 *   <li>GET /stats/archive?dimension=ALL|DEPT|PERSONAL</li>
 * </ul>
 *
 * @see ArchiveStatsService
 * @see ArchiveStatsVO
 */
@RestController
@RequestMapping("/stats/archive")
@Tag(name = "归档统计", description = "文档归档统计数据接口，支持全部/科室/个人三种维度，按角色权限控制数据范围")
public class ArchiveStatsController {

    private static final Logger log = LoggerFactory.getLogger(ArchiveStatsController.class);

    /**
     * Injected through the constructor and final, so the controller uses one service instance for
     * its lifetime and keeps no per-request state.
     */
    private final ArchiveStatsService archiveStatsService;

    public ArchiveStatsController(ArchiveStatsService archiveStatsService) {
        this.archiveStatsService = archiveStatsService;
    }

    /**
     * 获取归档统计数据
     *
     * <p>根据维度参数返回归档文档统计数据。
     *
     * <p>维度说明：
     * <ul>
     *   <li>{@code ALL}：全部维度，仅管理员可访问，返回系统中所有文档的统计</li>
     *   <li>{@code DEPT}：科室维度，医生可查看所在科室统计，管理员可查看所有科室统计</li>
     *   <li>{@code PERSONAL}：个人维度，患者查看自己的报告统计，医生查看自己主治患者的报告统计</li>
     * </ul>
     *
     * <p>权限规则：
     * <ul>
     *   <li>管理员(ADMIN)：可访问全部/科室/个人三个维度</li>
     *   <li>科室医生(DOCTOR)：可访问科室/个人两个维度</li>
     *   <li>患者(PATIENT)：仅可访问个人维度</li>
     * </ul>
     *
     * @param dimension 统计维度：ALL-全部 / DEPT-科室 / PERSONAL-个人
     * @return 归档统计视图对象
     */
    @GetMapping
    @Operation(
        summary = "获取归档统计数据",
        description = "根据维度参数返回归档文档统计数据。" +
            "维度说明：\n" +
            "- ALL：全部维度，仅管理员可访问，返回系统中所有文档的统计\n" +
            "- DEPT：科室维度，医生可查看所在科室统计，管理员可查看所有科室统计\n" +
            "- PERSONAL：个人维度，患者查看自己的报告统计，医生查看自己主治患者的报告统计\n\n" +
            "权限规则：\n" +
            "- 管理员(ADMIN)：可访问全部/科室/个人三个维度\n" +
            "- 科室医生(DOCTOR)：可访问科室/个人两个维度\n" +
            "- 患者(PATIENT)：仅可访问个人维度"
    )
    public Result<ArchiveStatsVO> getArchiveStats(
            @Parameter(description = "统计维度：ALL-全部 / DEPT-科室 / PERSONAL-个人", required = true) @RequestParam String dimension) {

        // The raw dimension value is logged before any validation, so unexpected values such as
        // lowercase or unknown strings still appear in the log.
        log.info("归档统计请求: dimension={}", dimension);

        // The string is passed on unchanged. Because the parameter is required, Spring rejects a
        // request without dimension before this method runs.
        ArchiveStatsVO stats = archiveStatsService.getArchiveStats(dimension);
        return Result.success(stats);
    }
}
