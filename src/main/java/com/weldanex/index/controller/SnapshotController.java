/*
 * Exposes read-only GET endpoints over document source snapshots: one lookup by document id and
 * three list queries by patient, creator department and organization. Each handler passes its path
 * variable straight to the snapshot service and wraps the return value in a success Result. There
 * is no try/catch, so service exceptions propagate out of the controller.
 */
package com.weldanex.index.controller;

import com.weldanex.common.result.Result;
import com.weldanex.index.entity.DocSourceDataSnapshot;
import com.weldanex.index.service.DocSourceDataSnapshotService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 源数据快照查询接口
 * <p>
 * 提供基于患者、科室、机构维度的文档宽表查询能力。
 */
@RestController
@RequestMapping("/snapshot")
@Tag(name = "源数据快照", description = "源数据快照宽表查询(患者/科室/机构维度的文档检索)")
public class SnapshotController {

    /**
     * The sole dependency, constructor-injected and final.
     */
    private final DocSourceDataSnapshotService snapshotService;

    public SnapshotController(DocSourceDataSnapshotService snapshotService) {
        this.snapshotService = snapshotService;
    }

    /**
     * 按文档ID查询快照
     */
    @GetMapping("/doc/{docId}")
    @Operation(summary = "按文档ID查询快照", description = "根据docId查询文档快照，包含全部业务字段和文件存储定位信息")
    public Result<DocSourceDataSnapshot> getByDocId(@PathVariable("docId") String docId) {
        // docId is bound as a string key; whatever the service returns, including null for a
        // missing snapshot, is wrapped as success.
        DocSourceDataSnapshot snapshot = snapshotService.getByDocId(docId);
        return Result.success(snapshot);
    }

    /**
     * 按患者ID查询文档
     */
    @GetMapping("/patient/{patientId}")
    @Operation(summary = "按患者ID查询文档", description = "患者查询自己的全部文档记录，按时间倒序")
    public Result<List<DocSourceDataSnapshot>> listByPatientId(@PathVariable("patientId") String patientId) {
        // An empty list from the service is still returned as success.
        List<DocSourceDataSnapshot> list = snapshotService.listByPatientId(patientId);
        return Result.success(list);
    }

    /**
     * 按科室查询文档
     */
    @GetMapping("/dept/{creatorDept}")
    @Operation(summary = "按科室查询文档", description = "医生查询本科室的全部文档记录，按时间倒序")
    public Result<List<DocSourceDataSnapshot>> listByCreatorDept(@PathVariable("creatorDept") String creatorDept) {
        List<DocSourceDataSnapshot> list = snapshotService.listByCreatorDept(creatorDept);
        return Result.success(list);
    }

    /**
     * 按机构查询文档
     */
    @GetMapping("/org/{orgId}")
    @Operation(summary = "按机构查询文档", description = "机构管理员查询本机构的全部文档记录，按时间倒序")
    public Result<List<DocSourceDataSnapshot>> listByOrgId(@PathVariable("orgId") Long orgId) {
        // orgId is bound as a Long, unlike the string keys above, so a non-numeric path segment
        // fails during argument conversion before this method runs.
        List<DocSourceDataSnapshot> list = snapshotService.listByOrgId(orgId);
        return Result.success(list);
    }
}
