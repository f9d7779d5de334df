/*
 * Exposes REST endpoints that register a file into the index and read indexed documents back.
 * Registration makes four service calls in order: the file info is created first so its id can key
 * the index record, the event log is written with that file info, and only then is the index
 * marked PUBLISHED. The list endpoints find the caller through UserContextHolder and decide which
 * index records that caller may see. They then batch-load the group and user rows once and copy
 * their names onto each FilesIndexVO in memory. The detail and department lookups call
 * FilesIndexService after a not-found check or a department check.
 */
package com.weldanex.index.controller;

import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.DocDetailVO;
import com.weldanex.index.dto.FileRegisterDTO;
import com.weldanex.index.dto.FileRegisterResultVO;
import com.weldanex.index.dto.FilesIndexVO;
import com.weldanex.index.dto.OrgDocGroupVO;
import com.weldanex.index.entity.FilesIndex;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.entity.IndexGroup;
import com.weldanex.index.entity.IndexOrg;
import com.weldanex.index.entity.IndexUser;
import com.weldanex.index.mapper.IndexGroupMapper;
import com.weldanex.index.mapper.IndexUserMapper;
import com.weldanex.index.service.FileIndexEventService;
import com.weldanex.index.service.FilesIndexService;
import com.weldanex.index.service.FilesInfoService;
import com.weldanex.index.service.IndexOrganizationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件索引Controller
 * <p>
 * 提供文件索引注册/文档详情查询/文档列表查询接口,下载请使用 {@link FileStorageController} 等模块接口。
 */
@RestController
@Tag(name = "文件索引", description = "文件索引注册、文档详情查询、列表查询")
public class FileIndexController {

    private static final Logger log = LoggerFactory.getLogger(FileIndexController.class);

    private final FilesInfoService filesInfoService;
    private final FilesIndexService filesIndexService;
    private final FileIndexEventService fileIndexEventService;
    private final IndexOrganizationService indexOrganizationService;
    /**
     * The two mappers are used directly for two things: matching the caller's user id to an
     * IndexUser through selectByCode, and the batch name lookups in the list endpoints.
     */
    private final IndexGroupMapper indexGroupMapper;
    private final IndexUserMapper indexUserMapper;

    public FileIndexController(FilesInfoService filesInfoService,
                               FilesIndexService filesIndexService,
                               FileIndexEventService fileIndexEventService,
                               IndexOrganizationService indexOrganizationService,
                               IndexGroupMapper indexGroupMapper,
                               IndexUserMapper indexUserMapper) {
        this.filesInfoService = filesInfoService;
        this.filesIndexService = filesIndexService;
        this.fileIndexEventService = fileIndexEventService;
        this.indexOrganizationService = indexOrganizationService;
        this.indexGroupMapper = indexGroupMapper;
        this.indexUserMapper = indexUserMapper;
    }

    // ====================================================================
    // 文件索引注册
    // ====================================================================

    /**
     * 文件索引注册
     * <p>
     * 接收文件元数据,创建 files_info 记录、files_type 记录、
     * files_index 索引记录、file_index_event 事件日志,返回注册结果。
     *
     * @param dto 文件注册DTO
     * @return 注册结果VO
     */
    @PostMapping("/file/register")
    @Operation(summary = "文件索引注册", description = "注册一个原始文件到索引系统，创建files_info+files_type+files_index+file_index_event")
    public Result<FileRegisterResultVO> registerFile(@Valid @RequestBody FileRegisterDTO dto) {
        // The inputs are logged before any write, so the line appears even when a later step
        // throws.
        log.info("文件索引注册: fileName={}, fileType={}, docTitle={}",
                dto.getFileName(), dto.getFileType(), dto.getDocTitle());

        // 1. 创建files_info记录 + files_type记录
        FilesInfo fileInfo = filesInfoService.createFileInfo(dto);

        // 2. 创建files_index索引记录
        Long orgId = dto.getOrgId();
        // orgId and groupId go unchanged into both the index record and the event log, so both
        // carry the same org and group, including null.
        Long groupId = dto.getGroupId();
        // This needs fileInfo.getId() as the fileId, so it cannot move above createFileInfo.
        FilesIndex index = filesIndexService.createIndex(
                fileInfo.getId(),              // fileId关联files_info
                dto.getOwnerId(),              // 所有者ID
                orgId,                         // 机构ID
                groupId,                       // 组ID
                dto.getCreatorId(),
                dto.getDocTitle(),
                dto.getDocCategory(),
                dto.getVisibility(),
                dto.getDeptCode()
        );

        // 3. 创建file_index_event事件日志
        String eventId = fileIndexEventService.register(fileInfo, dto.getOperatorId(),
                dto.getOperatorName(), orgId, groupId);

        // 4. 标记索引状态为 PUBLISHED
        filesIndexService.updateStatus(index.getId(), "PUBLISHED");

        log.info("文件索引注册完成: fileId={}, indexId={}, eventId={}",
                fileInfo.getId(), index.getId(), eventId);

        // eventStatus is the literal REGISTERED, while the status written just above is PUBLISHED;
        // these are separate values. fileName comes from the stored file info, and docTitle is
        // echoed from the request.
        return Result.success(FileRegisterResultVO.builder()
                .fileId(fileInfo.getId())
                .indexId(index.getId())
                .eventId(eventId)
                .fileName(fileInfo.getName())
                .docTitle(dto.getDocTitle())
                .eventStatus("REGISTERED")
                .build());
    }

    // ====================================================================
    // 文档详情查询
    // ====================================================================

    /**
     * 文档详情查询
     * <p>
     * 根据indexId查询,返回完整的文档详情数据
     *
     * @param indexId 文档索引ID
     * @return 完整文档详情
     */
    @GetMapping("/doc/detail/{indexId}")
    @Operation(summary = "文档详情查询", description = "根据indexId查询完整文档信息，含文件信息、存储策略、页面内容、OCR状态等")
    public Result<DocDetailVO> getDocDetail(@PathVariable("indexId") Long indexId) {
        // A null from the service is the only not-found signal; it becomes a PARAM_MISSING
        // BizException whose message ends with the requested id, e.g. indexId 42 gives a message
        // ending in 42.
        DocDetailVO detail = filesIndexService.getDocDetail(indexId);
        if (detail == null) {
            throw new BizException(ErrorCode.PARAM_MISSING,
                    "文档不存在: " + indexId);
        }
        return Result.success(detail);
    }

    // ====================================================================
    // 文档列表查询
    // ====================================================================

    /**
     * 文档列表查询
     * <p>
     * 按所有者或机构分类查询文档列表,返回科室和所有者名称
     *
     * @param ownerId  所有者ID(优先使用，须为当前用户)
     * @param orgId    机构ID(ownerId为空时使用，仅本机构管理员)
     * @param category 按类别过滤，可选
     * @return 扩展VO列表(含科室名称和所有者名称)
     */
    @GetMapping("/doc/list")
    @Operation(summary = "文档列表查询", description = "按所有者或机构分类查询文档列表，返回扩展VO包含科室名称和所有者名称")
    public Result<List<FilesIndexVO>> listDocs(
            @RequestParam(required = false) Long ownerId,
            @RequestParam(required = false) Long orgId,
            @RequestParam(required = false) String category) {

        // 只能查本人（index_users.code 为当前用户ID）的文档，或管理员查本机构的文档
        UserContext ctx = UserContextHolder.getContext();
        // self is the IndexUser whose code equals the caller's user id; it stays null when there
        // is no context or no matching row.
        IndexUser self = ctx != null ? indexUserMapper.selectByCode(ctx.getUserId()) : null;
        // org is resolved only for admins, from the caller's org code; non-admins always get null
        // here and so can never pass the orgId branch.
        IndexOrg org = ctx != null && ctx.isAdmin() ? indexOrganizationService.getOrgByCode(ctx.getOrgId()) : null;
        // With ownerId set, it must equal self's id; without it, orgId must equal the admin's own
        // org id. Example: an admin of org 7 passes with orgId=7 and no ownerId, fails with
        // orgId=8, and fails when both parameters are absent, because the org id never equals
        // null.
        if (ownerId != null ? self == null || !ownerId.equals(self.getId()) : org == null || !org.getId().equals(orgId)) {
            return Result.fail(ErrorCode.PERM_DENIED, "无权查看该文档列表");
        }

        List<FilesIndex> list;
        // ownerId takes precedence. category only filters in the org branch, which passes a null
        // group so that only org and category narrow the query.
        if (ownerId != null) {
            list = filesIndexService.listByOwner(ownerId);
        } else {
            list = filesIndexService.listByOrgAndCategory(orgId, null, category);
        }

        // Returning here skips the batch selects, which below are only ever called with non-empty
        // id lists.
        if (list == null || list.isEmpty()) {
            return Result.success(Collections.emptyList());
        }

        // 批量查询科室名称和所有者名称
        List<Long> groupIds = list.stream()
                .map(FilesIndex::getGroupId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        // Nulls are dropped and ids de-duplicated so that each group and owner is loaded once,
        // e.g. 50 docs from 3 owners cause one select for 3 ids.
        List<Long> ownerIds = list.stream()
                .map(FilesIndex::getOwnerId).filter(Objects::nonNull).distinct().collect(Collectors.toList());

        // These empty maps are used when no ids exist, so the lookups below just return null.
        Map<Long, IndexGroup> groupMap = Collections.emptyMap();
        Map<Long, IndexUser> userMap = Collections.emptyMap();
        if (!groupIds.isEmpty()) {
            // The merge function keeps the first row if an id comes back twice; without it toMap
            // would throw IllegalStateException on the duplicate key.
            groupMap = indexGroupMapper.selectBatchIds(groupIds).stream()
                    .collect(Collectors.toMap(IndexGroup::getId, Function.identity(), (o1, o2) -> o1));
        }
        if (!ownerIds.isEmpty()) {
            userMap = indexUserMapper.selectBatchIds(ownerIds).stream()
                    .collect(Collectors.toMap(IndexUser::getId, Function.identity(), (o1, o2) -> o1));
        }

        // 转换为扩展VO,包含科室名称和所有者名称
        final Map<Long, IndexGroup> finalGroupMap = groupMap;
        // These copies are needed because the lambda below can only capture effectively final
        // locals, and the maps above are reassigned.
        final Map<Long, IndexUser> finalUserMap = userMap;
        List<FilesIndexVO> voList = list.stream().map(index -> {
            FilesIndexVO vo = FilesIndexVO.fromFilesIndex(index);
            // A missing group or owner row leaves the name unset instead of failing; a doc with a
            // null groupId or ownerId looks up null and also stays unnamed.
            IndexGroup group = finalGroupMap.get(index.getGroupId());
            if (group != null) {
                vo.setGroupName(group.getName());
            }
            IndexUser user = finalUserMap.get(index.getOwnerId());
            if (user != null) {
                vo.setOwnerName(user.getName());
            }
            return vo;
        }).collect(Collectors.toList());

        return Result.success(voList);
    }

    /**
     * 文档列表查询(按组织分组)
     * <p>
     * 根据当前登录用户确定查询范围:已登记的用户查本人文档,医生查本科室文档,管理员查本机构文档。
     * 返回按组织分组的结构,每个组织包含其下所有文档列表。文档列表中包含科室名称和所有者名称。
     *
     * @param ownerId  所有者ID
     * @param orgId    机构ID
     * @param category 按类别过滤，可选
     * @return 按组织分组的文档列表
     */
    @GetMapping("/doc/list/group-by-org")
    @Operation(summary = "文档列表查询（按组织分组）",
            description = "按所有者或机构分类查询文档列表，返回按组织分组的结构，文档包含科室名称和所有者名称")
    public Result<List<OrgDocGroupVO>> listDocsGroupByOrg(
            @RequestParam(required = false, name = "ownerId") Long ownerId,
            @RequestParam(required = false, name = "orgId") Long orgId,
            @RequestParam(required = false, name = "category") String category) {
        // 1. 根据当前用户获取文档列表
        UserContext userContext = UserContextHolder.getContext();
        // The caller's user id is matched against index_users codes to find a registered
        // IndexUser.
        String userId = userContext.getUserId();
        IndexUser indexUser = indexUserMapper.selectByCode(userId);
        List<FilesIndex> list = null;
        // The scope comes only from the context, in this order: a registered IndexUser sees only
        // their own documents whatever their role; otherwise a doctor sees the group matching
        // their department code; otherwise an admin sees their own org.
        if (indexUser != null) {
            // category is not applied in this branch.
            list = filesIndexService.listByOwner(indexUser.getId());
        } else {
            // isDoctor is checked before isAdmin, so a context that is both gets the department
            // scope.
            if (userContext.isDoctor()) {
                IndexGroup indexGroup = indexOrganizationService.getGroupByCode(userContext.getDeptCode());
                if (indexGroup != null) {
                    list = filesIndexService.listByOrgAndCategory(null, indexGroup.getId(), category);
                }
            } else if (userContext.isAdmin()) {
                IndexOrg indexOrg = indexOrganizationService.getOrgByCode(userContext.getOrgId());
                if (indexOrg != null) {
                    // orgId is overwritten with the admin's own org id before the query.
                    orgId = indexOrg.getId();
                    list = filesIndexService.listByOrgAndCategory(orgId, null, category);
                }
            }
        }

        // This is also reached when no branch matched, e.g. an unregistered user who is neither
        // doctor nor admin, or a code with no matching group or org.
        if (list == null || list.isEmpty()) {
            return Result.success(Collections.emptyList());
        }

        // 2. 按 orgId 分组
        Map<Long, List<FilesIndex>> groupedByOrg = list.stream()
                .filter(doc -> doc.getOrgId() != null)
                .collect(Collectors.groupingBy(FilesIndex::getOrgId));

        // 3. 批量查询组织信息
        List<Long> orgIds = groupedByOrg.keySet().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // groupedByOrg has already dropped docs with a null orgId, because groupingBy rejects null
        // keys. Such docs appear in no group, and if every doc lacks an org the result is an empty
        // list.
        Map<Long, IndexOrg> orgMap = Collections.emptyMap();
        if (!orgIds.isEmpty()) {
            List<IndexOrg> orgList = indexOrganizationService.listOrgsByIds(orgIds);
            // If an org id is duplicated, the first row is kept.
            orgMap = orgList.stream()
                    .collect(Collectors.toMap(IndexOrg::getId, org -> org, (o1, o2) -> o1));
        }

        // 4. 批量查询科室和所有者信息
        List<Long> allGroupIds = list.stream()
                .map(FilesIndex::getGroupId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        // Group and owner ids are gathered from the whole list, not per org, so each is fetched
        // once across all orgs.
        List<Long> allOwnerIds = list.stream()
                .map(FilesIndex::getOwnerId).filter(Objects::nonNull).distinct().collect(Collectors.toList());

        Map<Long, IndexGroup> groupMap = Collections.emptyMap();
        Map<Long, IndexUser> userMap = Collections.emptyMap();
        if (!allGroupIds.isEmpty()) {
            groupMap = indexGroupMapper.selectBatchIds(allGroupIds).stream()
                    .collect(Collectors.toMap(IndexGroup::getId, Function.identity(), (o1, o2) -> o1));
        }
        if (!allOwnerIds.isEmpty()) {
            userMap = indexUserMapper.selectBatchIds(allOwnerIds).stream()
                    .collect(Collectors.toMap(IndexUser::getId, Function.identity(), (o1, o2) -> o1));
        }

        // 5. 转换为按组织分组的VO
        final Map<Long, IndexOrg> finalOrgMap = orgMap;
        final Map<Long, IndexGroup> finalGroupMap = groupMap;
        final Map<Long, IndexUser> finalUserMap = userMap;

        // One OrgDocGroupVO is built for each distinct orgId. Group order follows the HashMap made
        // by groupingBy, not document order, while each docList keeps its source order; docCount
        // equals the list size, e.g. an org with 3 docs gets docCount 3.
        List<OrgDocGroupVO> result = groupedByOrg.entrySet().stream()
                .map(entry -> {
                    Long orgIdKey = entry.getKey();
                    List<FilesIndex> docList = entry.getValue();
                    // An org id with no loaded row still yields a group, with a null name and a
                    // null code.
                    IndexOrg org = finalOrgMap.get(orgIdKey);

                    // 转换文档列表为VO
                    List<FilesIndexVO> docVoList = docList.stream().map(index -> {
                        FilesIndexVO vo = FilesIndexVO.fromFilesIndex(index);
                        IndexGroup group = finalGroupMap.get(index.getGroupId());
                        if (group != null) {
                            vo.setGroupName(group.getName());
                        }
                        IndexUser user = finalUserMap.get(index.getOwnerId());
                        if (user != null) {
                            vo.setOwnerName(user.getName());
                        }
                        return vo;
                    }).collect(Collectors.toList());

                    // 构建组织分组VO
                    return OrgDocGroupVO.builder()
                            .orgId(orgIdKey)
                            .orgName(org != null ? org.getName() : null)
                            .orgCode(org != null ? org.getCode() : null)
                            .docList(docVoList)
                            .docCount(docVoList.size())
                            .build();
                })
                .collect(Collectors.toList());

        return Result.success(result);
    }

    // ====================================================================
    // 按科室查询文档列表
    // ====================================================================

    /**
     * 按科室查询文档列表
     * <p>
     * 同科室医生可查看本科室所有已归档文档，支持分页和分类筛选。
     *
     * @param deptCode   科室编码，必填
     * @param docCategory 文档分类（可选）
     * @param page       页码（默认1）
     * @param size       每页条数（默认20）
     * @return 文档列表
     */
    @GetMapping("/doc/list/by-dept")
    @Operation(summary = "按科室查询文档列表", description = "同科室医生查看本科室所有已归档文档，支持分页和分类筛选")
    public Result<List<FilesIndex>> listDocsByDept(
            @RequestParam String deptCode,
            @RequestParam(required = false) String docCategory,
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "20") Integer size) {
        UserContext ctx = UserContextHolder.getContext();
        // The requested deptCode must equal the caller's own department code, so a missing context
        // or another department is denied before any query. page and size pass to the service
        // unchanged.
        if (ctx == null || !deptCode.equals(ctx.getDeptCode())) {
            return Result.fail(ErrorCode.PERM_DENIED, "仅可查看本科室文档");
        }
        List<FilesIndex> list = filesIndexService.listByDeptCode(deptCode, docCategory, page, size);
        return Result.success(list);
    }
}
