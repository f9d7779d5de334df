/*
 * Serves internal lookups keyed by file id or group id for other services, reading the files index
 * table, the index user and group mappers and the file storage service. Each endpoint is a single
 * read with no shared mutable state. An absent row is reported as a successful result whose data
 * is null rather than as an error, so callers must null-check the payload. getDocMeta is the only
 * endpoint that chains two reads: it reads the index row first, then the owner's user record to
 * attach the owner code.
 */
package com.weldanex.index.controller;

import com.weldanex.api.dto.DocMetaDTO;
import com.weldanex.api.dto.IndexFileStorageMetaDTO;
import com.weldanex.common.result.Result;
import com.weldanex.index.entity.FilesIndex;
import com.weldanex.index.entity.IndexGroup;
import com.weldanex.index.entity.IndexUser;
import com.weldanex.index.mapper.IndexGroupMapper;
import com.weldanex.index.mapper.IndexUserMapper;
import com.weldanex.index.service.FileStorageService;
import com.weldanex.index.service.FilesIndexService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * 内部文件接口 — 供其他微服务调用。
 */
@RestController
@Tag(name = "Internal File", description = "内部文件元数据")
public class InternalFileController {

    private static final Logger log = LoggerFactory.getLogger(InternalFileController.class);

    /**
     * All four collaborators are injected through the constructor and never reassigned, so the
     * controller holds no per-request state.
     */
    private final FileStorageService fileStorageService;
    private final FilesIndexService filesIndexService;
    private final IndexUserMapper indexUserMapper;
    private final IndexGroupMapper indexGroupMapper;

    public InternalFileController(FileStorageService fileStorageService,
                                  FilesIndexService filesIndexService,
                                  IndexUserMapper indexUserMapper,
                                  IndexGroupMapper indexGroupMapper) {
        this.fileStorageService = fileStorageService;
        this.filesIndexService = filesIndexService;
        this.indexUserMapper = indexUserMapper;
        this.indexGroupMapper = indexGroupMapper;
    }

    @GetMapping("/internal/file/{fileId}/storage-meta")
    @Operation(summary = "按 fileId 查询存储元数据", description = "供 med-process 拉取 storeKey 后本地读存储")
    public Result<IndexFileStorageMetaDTO> getStorageMeta(@PathVariable("fileId") Long fileId) {
        // Delegates fully to the storage service, so any handling of an unknown fileId comes from
        // that service, not from this handler.
        return Result.success(fileStorageService.getStorageMetaForProcess(fileId));
    }

    @GetMapping("/internal/file/{fileId}/dept-code")
    @Operation(summary = "按 fileId 查询科室编码", description = "供 med-perm 权限验票时查回文档科室编码")
    public Result<String> getDeptCode(@PathVariable("fileId") Long fileId) {
        // Matches on the fileId column, not the primary key, so the path id is the file id and is
        // distinct from FilesIndex.id.
        FilesIndex index = filesIndexService.lambdaQuery()
                .eq(FilesIndex::getFileId, fileId)
                .one();
        // An unknown fileId and a row whose deptCode is null both give the same success-with-null
        // result.
        return Result.success(index != null ? index.getDeptCode() : null);
    }

    @GetMapping("/internal/file/{fileId}/meta")
    @Operation(summary = "按 fileId 查询文档元数据", description = "供 med-perm 权限验票时获取文档所有者编码和部门ID")
    public Result<DocMetaDTO> getDocMeta(@PathVariable("fileId") Long fileId) {
        FilesIndex index = filesIndexService.lambdaQuery()
                .eq(FilesIndex::getFileId, fileId)
                .one();
        if (index == null) {
            log.info("[文档元数据] fileId={} 在 files_index 中不存在", fileId);
            // Returning success with null data instead of an error lets callers treat an unindexed
            // file as having no metadata, without an error branch.
            return Result.success(null);
        }

        DocMetaDTO dto = new DocMetaDTO();
        // The DTO's id is the index row's own primary key, not the fileId from the path.
        dto.setId(index.getId());
        dto.setOwnerId(index.getOwnerId());
        dto.setGroupId(index.getGroupId());
        dto.setDeptCode(index.getDeptCode());
        dto.setDocTitle(index.getDocTitle());
        // The category column is exposed under the DTO's docType field.
        dto.setDocType(index.getDocCategory());

        // 通过 index_users 解析 ownerCode
        if (index.getOwnerId() != null) {
            // ownerId is looked up as the primary key of index_users. ownerCode stays unset when
            // ownerId is null or no user row matches, and the DTO is still returned either way.
            IndexUser ownerUser = indexUserMapper.selectById(index.getOwnerId());
            if (ownerUser != null) {
                dto.setOwnerCode(ownerUser.getCode());
                log.info("[文档元数据] fileId={}, ownerId={} → ownerCode={}",
                        fileId, index.getOwnerId(), ownerUser.getCode());
            } else {
                log.warn("[文档元数据] fileId={}, ownerId={} 在 index_users 中找不到对应记录",
                        fileId, index.getOwnerId());
            }
        } else {
            log.info("[文档元数据] fileId={}, ownerId 为空，跳过 ownerCode 解析", fileId);
        }

        return Result.success(dto);
    }

    @GetMapping("/internal/group/{groupId}/code")
    @Operation(summary = "按 groupId 查询科室编码", description = "供 med-perm 权限验票时通过 groupId 映射科室编码")
    public Result<String> getGroupCode(@PathVariable("groupId") Long groupId) {
        // Reads by the group table's primary key, and a missing group yields success with null
        // data.
        IndexGroup group = indexGroupMapper.selectById(groupId);
        return Result.success(group != null ? group.getCode() : null);
    }
}
