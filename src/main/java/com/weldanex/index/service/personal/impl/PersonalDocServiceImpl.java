/*
 * Manages a user's personal library of document rows stored through MyBatis-Plus, each row
 * pointing at stored file content by storeKey and marked with its source type. Rows arrive three
 * ways: copyIn copies hospital files after a remote permission check per file, filling patient and
 * storage fields from files_meta and files_type; upload streams a multipart file to
 * StorageService; importFromOperations stores already-stored operation results, and
 * autoImportFromProcess adapts its own request type to that method. Single-document calls pass
 * through getOwnedDocOrThrow, while batch calls check ownership with one userId-filtered query.
 * Changes, searches, views and downloads write audit entries through docLogService.log, and delete
 * only sets the deleted flag.
 */
package com.weldanex.index.service.personal.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.api.client.PermFeignClient;
import com.weldanex.api.dto.PermEvaluateRequest;
import com.weldanex.api.dto.PermEvaluateVO;
import com.weldanex.api.dto.PersonalDocAutoImportItemDTO;
import com.weldanex.api.dto.PersonalDocAutoImportRequest;
import com.weldanex.api.dto.PersonalDocAutoImportResult;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.Result;
import com.weldanex.index.constant.PersonalConstants;
import com.weldanex.index.dto.personal.PersonalDocCopyInDTO;
import com.weldanex.index.dto.personal.PersonalDocCopyInResultVO;
import com.weldanex.index.dto.personal.PersonalDocDetailVO;
import com.weldanex.index.dto.personal.PersonalDocImportFromOperationDTO;
import com.weldanex.index.dto.personal.PersonalDocImportFromOperationsResultVO;
import com.weldanex.index.dto.personal.PersonalDocMoveDTO;
import com.weldanex.index.dto.personal.PersonalDocMoveResultVO;
import com.weldanex.index.dto.personal.PersonalDocPinDTO;
import com.weldanex.index.dto.personal.PersonalDocRemarkDTO;
import com.weldanex.index.dto.personal.PersonalDocRenameDTO;
import com.weldanex.index.dto.personal.PersonalDocTagVO;
import com.weldanex.index.dto.personal.PersonalDocUploadResultVO;
import com.weldanex.index.dto.personal.PersonalDocVO;
import com.weldanex.index.dto.personal.PersonalDocViewCallbackDTO;
import com.weldanex.index.entity.FilesIndex;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.entity.FilesMeta;
import com.weldanex.index.entity.FilesType;
import com.weldanex.index.entity.PersonalDoc;
import com.weldanex.index.entity.PersonalDocLog;
import com.weldanex.index.entity.PersonalFolder;
import com.weldanex.index.enums.PersonalDocActionType;
import com.weldanex.index.enums.PersonalDocSourceType;
import com.weldanex.index.mapper.FilesIndexMapper;
import com.weldanex.index.mapper.FilesInfoMapper;
import com.weldanex.index.mapper.FilesMetaMapper;
import com.weldanex.index.mapper.FilesTypeMapper;
import com.weldanex.index.mapper.PersonalDocMapper;
import com.weldanex.index.service.personal.PersonalDocLogService;
import com.weldanex.index.service.personal.PersonalDocService;
import com.weldanex.index.service.personal.PersonalDocTagService;
import com.weldanex.index.service.personal.PersonalFolderService;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 个人知识库文档 Service 实现
 * <ul>
 *   <li>院内入馆（copy_in）/ 上传 / 操作结果导入</li>
 *   <li>列表 / 搜索 / 详情 / 移动 / 重命名 / 置顶 / 备注 / 删除</li>
 *   <li>浏览 / 下载 / 预览回调</li>
 * </ul>
 */
@Service
public class PersonalDocServiceImpl extends ServiceImpl<PersonalDocMapper, PersonalDoc>
        implements PersonalDocService {

    private static final Logger log = LoggerFactory.getLogger(PersonalDocServiceImpl.class);

    /**
     * These are the three files_meta meta_key values that loadFilesMeta fetches. copyIn reads the
     * same keys to fill patientId, patientName and diagnosis on copied rows.
     */
    private static final String META_KEY_PATIENT_ID = "PATIENT_ID";
    private static final String META_KEY_PATIENT_NAME = "PATIENT_NAME";
    private static final String META_KEY_DIAGNOSIS = "DIAGNOSIS";

    /**
     * Collaborators are injected once through the constructor. folderService resolves folders and
     * checks their ownership, and permFeignClient makes the remote permission checks for copied
     * hospital files. The four file mappers read hospital-side tables, which only the copy and
     * source-index lookups use.
     */
    private final PersonalFolderService folderService;
    private final PersonalDocTagService tagService;
    private final PersonalDocLogService docLogService;
    private final FilesIndexMapper filesIndexMapper;
    private final FilesInfoMapper filesInfoMapper;
    private final FilesMetaMapper filesMetaMapper;
    private final FilesTypeMapper filesTypeMapper;
    private final PermFeignClient permFeignClient;
    private final StorageService storageService;

    /**
     * This is the only constructor, so Spring supplies every dependency here; all fields are final
     * and set once.
     */
    public PersonalDocServiceImpl(PersonalFolderService folderService,
                                   PersonalDocTagService tagService,
                                   PersonalDocLogService docLogService,
                                   FilesIndexMapper filesIndexMapper,
                                   FilesInfoMapper filesInfoMapper,
                                   FilesMetaMapper filesMetaMapper,
                                   FilesTypeMapper filesTypeMapper,
                                   PermFeignClient permFeignClient,
                                   StorageService storageService) {
        this.folderService = folderService;
        this.tagService = tagService;
        this.docLogService = docLogService;
        this.filesIndexMapper = filesIndexMapper;
        this.filesInfoMapper = filesInfoMapper;
        this.filesMetaMapper = filesMetaMapper;
        this.filesTypeMapper = filesTypeMapper;
        this.permFeignClient = permFeignClient;
        this.storageService = storageService;
    }

    // ==================== copy_in ====================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 30)
    public PersonalDocCopyInResultVO copyIn(String userId, PersonalDocCopyInDTO dto) {
        // The flow is: resolve the folder, cap the batch, load files_info, record missing ids,
        // check VIEW permission per file, load meta and storage data, build rows, drop storeKeys
        // already in the folder, insert, then log. Example: ids [3,3,8,9] with 9 absent and 8
        // denied become distinct [3,8,9], giving two fails and one row for 3. That row counts as
        // skipped instead if its storeKey already sits in the folder.
        log.info("[copyIn] 开始批量院内入馆: userId={}, folderId={}, sourceFileInfoIdsCount={}",
                userId, dto.getFolderId(), dto.getSourceFileInfoIds().size());

        // Folder ownership is checked before the batch cap, so a bad folder id fails first even
        // for an oversized request. The returned entity's id, not the raw request value, is used
        // from here on.
        PersonalFolder targetFolder = folderService.getOwnedFolderOrThrow(userId, dto.getFolderId());
        // 使用真实 ID 进行后续操作
        Long realFolderId = targetFolder.getId();
        log.info("[copyIn] 步骤0-目录校验通过: folderId={} → realFolderId={}, folderName={}",
                dto.getFolderId(), realFolderId, targetFolder.getFolderName());

        // 上限校验
        if (dto.getSourceFileInfoIds().size() > PersonalConstants.BATCH_COPY_IN_MAX) {
            // Reached when the raw list, duplicates included, exceeds the cap, so 101 ids that
            // collapse to 50 distinct ones still land here.
            log.warn("[copyIn] 步骤1-上限校验失败: requestCount={}, max={}",
                    dto.getSourceFileInfoIds().size(), PersonalConstants.BATCH_COPY_IN_MAX);
            throw new BizException(PersonalConstants.CODE_BATCH_LIMIT_EXCEEDED, "单次入馆最多 100 份");
        }
        log.info("[copyIn] 步骤1-上限校验通过: requestCount={}, max={}",
                dto.getSourceFileInfoIds().size(), PersonalConstants.BATCH_COPY_IN_MAX);

        // The result collects fails from two places, the missing-id loop below and the denials
        // inside evaluatePermByFileInfo, so it must exist before either step runs.
        PersonalDocCopyInResultVO result = new PersonalDocCopyInResultVO();

        // 1. 批量查 files_info（一次 IN 查询）
        List<Long> fileInfoIds = dto.getSourceFileInfoIds().stream().distinct().collect(Collectors.toList());
        // Duplicates are removed before the query, so each distinct id yields at most one fail or
        // one row.
        log.info("[copyIn] 步骤2-开始查询 files_info: fileInfoIdsCount={}, distinctIds={}",
                dto.getSourceFileInfoIds().size(), fileInfoIds.size());

        // A single IN query fetches all ids. Ids with no matching row simply come back absent and
        // are caught by the map check below.
        List<FilesInfo> fileInfos = filesInfoMapper.selectBatchIds(fileInfoIds);
        log.info("[copyIn] 步骤2-files_info查询结果: foundCount={}, requestedCount={}",
                fileInfos.size(), fileInfoIds.size());

        // The merge function keeps the first entry, so toMap never throws on a repeated id.
        java.util.Map<Long, FilesInfo> fileInfoMap = fileInfos.stream()
                .collect(Collectors.toMap(FilesInfo::getId, f -> f, (a, b) -> a));

        // 构建缺失文件标记
        int notFoundCount = 0;
        // Each distinct id the query did not return becomes a fail with CODE_DOC_NOT_FOUND, and
        // its indexId carries the requested files_info id.
        for (Long fileInfoId : fileInfoIds) {
            if (!fileInfoMap.containsKey(fileInfoId)) {
                notFoundCount++;
                log.warn("[copyIn] 步骤2-标记缺失文件: fileInfoId={}", fileInfoId);
                PersonalDocCopyInResultVO.FailItem fail = new PersonalDocCopyInResultVO.FailItem();
                fail.setIndexId(fileInfoId);
                fail.setCode(PersonalConstants.CODE_DOC_NOT_FOUND);
                fail.setReason("院内病历不存在或已删除");
                result.getFails().add(fail);
            }
        }
        log.info("[copyIn] 步骤2-缺失文件统计: notFoundCount={}, totalRequested={}",
                notFoundCount, fileInfoIds.size());

        // 2. 逐个调权限评估
        log.info("[copyIn] 步骤3-开始权限评估: fileInfosCount={}", fileInfos.size());
        List<FilesInfo> allowedFileInfos = new ArrayList<>();
        // Each found file costs one remote call with action VIEW. Denials and call exceptions are
        // both recorded as fails inside the helper, so this loop only keeps the allowed files.
        for (FilesInfo info : fileInfos) {
            boolean allowed = evaluatePermByFileInfo(userId, info, "VIEW", result, info.getId());
            if (allowed) {
                allowedFileInfos.add(info);
                log.debug("[copyIn] 步骤3-权限评估通过: fileInfoId={}, fileName={}",
                        info.getId(), info.getName());
            } else {
                log.debug("[copyIn] 步骤3-权限评估拒绝: fileInfoId={}", info.getId());
            }
        }
        log.info("[copyIn] 步骤3-权限评估统计: allow={}, deny={}, total={}",
                allowedFileInfos.size(), fileInfos.size() - allowedFileInfos.size(), fileInfos.size());

        // With nothing allowed, the method returns before any insert and before the audit entry,
        // so an all-denied or all-missing batch leaves no log row. skippedCount is 0 because no
        // duplicate check ran.
        if (allowedFileInfos.isEmpty()) {
            log.warn("[copyIn] 步骤3-无权限文档，直接返回: failCount={}", result.getFails().size());
            result.setSuccessCount(0);
            result.setSkippedCount(0);
            result.setFailCount(result.getFails().size());
            return result;
        }

        // 3. 批量查 files_meta（一次 IN 查询）
        List<Long> fileIds = allowedFileInfos.stream().map(FilesInfo::getId).distinct().collect(Collectors.toList());
        // fileIds are files_info ids. files_meta and files_type are keyed by the same file id,
        // which is why metaMap and fileTypeMap are looked up with fileInfoId below.
        log.info("[copyIn] 步骤4-开始查询 files_meta: fileIdsCount={}", fileIds.size());
        java.util.Map<Long, java.util.Map<String, String>> metaMap = loadFilesMeta(fileIds);
        log.info("[copyIn] 步骤4-files_meta查询结果: foundFileIds={}, requestedFileIds={}",
                metaMap.size(), fileIds.size());

        // 4. 批量查 files_type，获取 storeKey/storeType/sm4KeyHex/sm3Hash
        log.info("[copyIn] 步骤5-开始查询 files_type: fileIdsCount={}", fileIds.size());
        // Only non-deleted files_type rows count. A file with none still gets a row, but every
        // storage field on it is null.
        List<FilesType> fileTypes = filesTypeMapper.selectList(
                new LambdaQueryWrapper<FilesType>()
                        .in(FilesType::getFileId, fileIds)
                        .eq(FilesType::getDeleted, 0));
        log.info("[copyIn] 步骤5-files_type查询结果: foundCount={}, requestedCount={}",
                fileTypes.size(), fileIds.size());
        // When one file has several live files_type rows, the first one returned is kept.
        java.util.Map<Long, FilesType> fileTypeMap = fileTypes.stream()
                .collect(Collectors.toMap(FilesType::getFileId, t -> t, (a, b) -> a));

        // 5. 组装 PersonalDoc 列表
        log.info("[copyIn] 步骤6-开始组装 PersonalDoc: allowedFileInfosCount={}", allowedFileInfos.size());
        // One timestamp is shared by the whole batch, so all rows inserted together carry the same
        // uploadTime.
        LocalDateTime now = LocalDateTime.now();
        List<PersonalDoc> toSave = new ArrayList<>();
        int ftMissingCount = 0;
        for (FilesInfo info : allowedFileInfos) {
            Long fileInfoId = info.getId();
            FilesType ft = fileTypeMap.get(fileInfoId);
            // Missing storage data is logged and counted but does not reject the file.
            if (ft == null) {
                ftMissingCount++;
                log.warn("[copyIn] 步骤6-files_type缺失: fileInfoId={}, fileName={}", fileInfoId, info.getName());
            } else {
                log.debug("[copyIn] 步骤6-文件存储信息: fileInfoId={}, storeKey={}",
                        fileInfoId, ft.getStoreKey());
            }

            // A file with no matching meta falls back to an empty map, so its patient fields
            // become null instead of failing.
            java.util.Map<String, String> meta = metaMap.getOrDefault(fileInfoId, Collections.emptyMap());
            // 患者姓名脱敏后写入 patient_name
            String patientName = meta.get(META_KEY_PATIENT_NAME);

            PersonalDoc doc = new PersonalDoc();
            doc.setUserId(userId);
            doc.setFolderId(realFolderId);
            doc.setFileId(null); // 复制模式，不持有 fileId
            doc.setSourceType(PersonalDocSourceType.HOSPITAL_COPY.getCode());
            // sourceIndexId stores the files_info id. findSourceIndex later matches it against
            // files_index.file_id for detail and download.
            doc.setSourceIndexId(fileInfoId);
            doc.setSourceDocTitle(info.getName());
            doc.setCustomTitle(null);
            doc.setPatientId(meta.get(META_KEY_PATIENT_ID));
            // Only the name is masked; patientId and diagnosis are copied as stored.
            doc.setPatientName(desensitizeName(patientName));
            doc.setDiagnosis(meta.get(META_KEY_DIAGNOSIS));
            doc.setDocCategory(null);
            doc.setFileName(info.getName());
            doc.setFileType(info.getFileType());
            // fileSize and the storage fields below come only from files_type. Key, hash and
            // encrypt type are copied as-is, so the row points at the same stored object and key
            // as the source file.
            doc.setFileSize(ft != null ? ft.getFileSize() : null);
            // 从 FilesType 获取存储信息
            doc.setStoreKey(ft != null ? ft.getStoreKey() : null);
            doc.setStoreType(ft != null ? ft.getStoreType() : null);
            doc.setEncryptType(ft != null ? ft.getEncryptType() : null);
            doc.setSm4KeyHex(ft != null ? ft.getEncryptKey() : null);
            doc.setSm3Hash(ft != null ? ft.getHashValue() : null);
            doc.setMimeType(info.getMimeType());
            doc.setUploadTime(now);
            doc.setViewCount(0);
            doc.setPinFlag(0);
            doc.setCreateBy(userId);
            doc.setUpdateBy(userId);
            toSave.add(doc);
        }
        log.info("[copyIn] 步骤6-组装完成: toSaveCount={}, ftMissing={}", toSave.size(), ftMissingCount);

        // 6. 防御性重复拦截（同目录下 storeKey 已存在，跳过）
        // 注意：storeKey 可为 null，需要过滤 null 避免 IN 查询条件无效
        List<String> storeKeysToCheck = toSave.stream()
                .map(PersonalDoc::getStoreKey)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        log.info("[copyIn] 步骤7-开始判重: toSaveCount={}, storeKeysToCheck={}",
                toSave.size(), storeKeysToCheck.size());

        // Existing rows are matched only within this user, this folder and non-deleted rows; the
        // same storeKey in another folder does not count. The empty-list guard keeps an IN with no
        // values from running.
        List<String> existStoreKeys = storeKeysToCheck.isEmpty() ? new ArrayList<>() : this.lambdaQuery()
                .eq(PersonalDoc::getUserId, userId)
                .eq(PersonalDoc::getFolderId, realFolderId)
                .eq(PersonalDoc::getDeleted, 0)
                .in(PersonalDoc::getStoreKey, storeKeysToCheck)
                .list().stream().map(PersonalDoc::getStoreKey).collect(Collectors.toList());
        log.info("[copyIn] 步骤7-判重结果: existStoreKeysCount={}, realFolderId={}",
                existStoreKeys.size(), realFolderId);

        // Rows with a null storeKey never match and are always kept. Only rows already stored are
        // compared, not the new rows against each other.
        List<PersonalDoc> filtered = new ArrayList<>();
        int skipCount = 0;
        for (PersonalDoc d : toSave) {
            if (d.getStoreKey() != null && existStoreKeys.contains(d.getStoreKey())) {
                skipCount++;
                log.debug("[copyIn] 步骤7-跳过重复: storeKey={}", d.getStoreKey());
            } else {
                filtered.add(d);
            }
        }
        log.info("[copyIn] 步骤7-过滤完成: filteredCount={}, skippedCount={}", filtered.size(), skipCount);

        if (!filtered.isEmpty()) {
            log.info("[copyIn] 步骤8-开始批量入库: filteredCount={}", filtered.size());
            // saveBatch writes the generated ids back onto the entities, and the loop below reads
            // them into successDocIds.
            this.saveBatch(filtered);
            log.info("[copyIn] 步骤8-批量入库成功: insertedCount={}", filtered.size());
            for (PersonalDoc d : filtered) {
                result.getSuccessDocIds().add(d.getId());
            }
        } else {
            log.info("[copyIn] 步骤8-无需入库: filteredCount=0");
        }

        // Example: 2 inserted, 1 skipped and 2 fails give success 2, skipped 1, failed 2.
        // failCount covers both missing and denied ids.
        result.setSuccessCount(result.getSuccessDocIds().size());
        result.setFailCount(result.getFails().size());
        // skippedCount is read null-safely because the result object may start with it unset.
        result.setSkippedCount((result.getSkippedCount() != null ? result.getSkippedCount() : 0) + skipCount);

        log.info("[copyIn] 步骤9-写入审计日志: success={}, skipped={}, failed={}",
                result.getSuccessCount(), result.getSkippedCount(), result.getFailCount());
        java.util.Map<String, Object> detail = new HashMap<>();
        detail.put("success", result.getSuccessCount());
        detail.put("skipped", result.getSkippedCount());
        detail.put("failed", result.getFailCount());
        detail.put("folder_id", realFolderId);
        // One aggregate entry covers the batch with no doc id, and the folder id it records is the
        // resolved one.
        docLogService.log(userId, null, realFolderId, PersonalDocActionType.DOC_COPY_IN, detail, null);

        log.info("[copyIn] 批量入馆完成: userId={}, success={}, skip={}, fail={}",
                userId, result.getSuccessCount(), result.getSkippedCount(), result.getFailCount());
        return result;
    }

    // ==================== upload ====================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 60)
    public PersonalDocUploadResultVO upload(String userId, MultipartFile file,
                                             Long folderId, String customTitle, String remark) {
        // Folder ownership is checked before the file, so an unknown folder fails even when no
        // file is sent. An empty or null file then fails with 400 before anything reaches storage.
        PersonalFolder targetFolder = folderService.getOwnedFolderOrThrow(userId, folderId);
        // 使用真实 ID 进行后续操作
        Long realFolderId = targetFolder.getId();

        if (file == null || file.isEmpty()) {
            throw new BizException(400, "上传文件不能为空");
        }

        // 上传到存储服务
        String storeKey = "personal/upload/" + userId + "/"
                + System.currentTimeMillis() + "_" + file.getOriginalFilename();

        // 使用 StorageService 接口进行上传，返回的是 StorageUploadResult
        StorageUploadResult storageResult;
        // The requested key is personal/upload/{userId}/{millis}_{originalName}; for example, user
        // u1 uploading a.pdf at millis 1700 gives personal/upload/u1/1700_a.pdf. The millisecond
        // stamp separates repeat uploads of the same name. The key saved on the row is whatever
        // path storage returns, not this one.
        try {
            storageResult = storageService.upload(storeKey, file.getInputStream());
        } catch (IOException e) {
            // An IOException from reading the upload stream is rethrown as a 400 BizException that
            // carries its message.
            throw new BizException(400, "读取文件流失败: " + e.getMessage());
        }

        // A null result from storage counts as failure, and nothing is saved.
        if (storageResult == null) {
            throw new BizException(400, "文件上传失败");
        }

        // 落库
        PersonalDoc doc = new PersonalDoc();
        doc.setUserId(userId);
        doc.setFolderId(realFolderId);
        doc.setFileId(null); // 知识库本地上传模式，fileId 为 null
        doc.setSourceType(PersonalDocSourceType.UPLOAD.getCode());
        doc.setSourceIndexId(null);
        doc.setSourceDocTitle(null);
        doc.setCustomTitle(customTitle);
        doc.setFileName(file.getOriginalFilename());
        // fileType is the name's last suffix, uppercased, so "scan.final.pdf" gives "PDF". The
        // stored mimeType is whatever the client declared.
        doc.setFileType(guessFileType(file.getOriginalFilename()));
        doc.setFileSize(file.getSize());
        // 从 StorageUploadResult 获取存储信息
        doc.setStoreKey(storageResult.getStoragePath());
        doc.setStoreType(storageResult.getStorageType());
        doc.setSm4KeyHex(storageResult.getSm4KeyHex());
        doc.setSm3Hash(storageResult.getSm3Hash());
        doc.setMimeType(file.getContentType());
        doc.setUploadTime(LocalDateTime.now());
        doc.setViewCount(0);
        doc.setPinFlag(0);
        doc.setRemark(remark);
        doc.setCreateBy(userId);
        doc.setUpdateBy(userId);
        // save fills doc.getId(), which both the audit entry and the returned VO use.
        this.save(doc);

        // 审计日志
        java.util.Map<String, Object> detail = new HashMap<>();
        detail.put("file_name", file.getOriginalFilename());
        detail.put("file_size", file.getSize());
        detail.put("folder_id", realFolderId);
        docLogService.log(userId, doc.getId(), realFolderId, PersonalDocActionType.DOC_UPLOAD, detail, null);

        PersonalDocUploadResultVO vo = new PersonalDocUploadResultVO();
        vo.setDocId(doc.getId());
        vo.setStoreKey(doc.getStoreKey());
        vo.setFileName(doc.getFileName());
        vo.setFileType(doc.getFileType());
        vo.setFileSize(doc.getFileSize());
        return vo;
    }

    // ==================== listByFolder ====================

    @Override
    public PageResult<PersonalDocVO> listByFolder(String userId, Long folderId,
                                                   Integer pageNum, Integer pageSize,
                                                   String sortBy, String order, Boolean pinFirst) {
        // Results are scoped by user, resolved folder and the non-deleted flag. convertToVOList
        // loads the tags for the whole page in one batch.
        PersonalFolder folder = folderService.getOwnedFolderOrThrow(userId, folderId);
        // 使用真实 ID 进行后续操作
        Long realFolderId = folder.getId();

        Page<PersonalDoc> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<PersonalDoc> wrapper = new LambdaQueryWrapper<PersonalDoc>()
                .eq(PersonalDoc::getUserId, userId)
                .eq(PersonalDoc::getFolderId, realFolderId)
                .eq(PersonalDoc::getDeleted, 0);

        // A null pinFirst counts as true; only an explicit false drops the pin ordering. When on,
        // the pin ordering is added first, so it is the primary sort and the chosen column only
        // orders rows within each pin value.
        if (!Boolean.FALSE.equals(pinFirst)) {
            wrapper.orderByDesc(PersonalDoc::getPinFlag);
        }
        // Only three column names are accepted, case-insensitively. Any other or null sortBy falls
        // back to newest createTime first and ignores order. isAsc turns every order value other
        // than "asc" into descending.
        if ("lastViewTime".equalsIgnoreCase(sortBy)) {
            wrapper.orderBy(true, isAsc(order), PersonalDoc::getLastViewTime);
        } else if ("fileName".equalsIgnoreCase(sortBy)) {
            wrapper.orderBy(true, isAsc(order), PersonalDoc::getFileName);
        } else if ("fileSize".equalsIgnoreCase(sortBy)) {
            wrapper.orderBy(true, isAsc(order), PersonalDoc::getFileSize);
        } else {
            wrapper.orderByDesc(PersonalDoc::getCreateTime);
        }

        Page<PersonalDoc> result = this.page(page, wrapper);
        List<PersonalDocVO> voList = convertToVOList(userId, result.getRecords());
        // total is the full match count from the paged query, not the size of this page.
        return PageResult.of(result.getTotal(), pageNum, pageSize, voList);
    }

    /**
     * Unlike listByFolder, this uses the folder id raw, without folderService resolution or an
     * ownership check. A null, zero or negative id searches all of the user's folders, and the
     * userId filter alone keeps results to the caller's rows.
     */
    @Override
    public PageResult<PersonalDocVO> searchByFileName(String userId, Long folderId, String fileName,
                                                        Integer pageNum, Integer pageSize) {
        Page<PersonalDoc> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<PersonalDoc> wrapper = new LambdaQueryWrapper<PersonalDoc>()
                .eq(PersonalDoc::getUserId, userId)
                .eq(PersonalDoc::getDeleted, 0);

        if (folderId != null && folderId > 0) {
            wrapper.eq(PersonalDoc::getFolderId, folderId);
        }
        // fileName 为空时不按文件名过滤
        if (StringUtils.hasText(fileName)) {
            // The match can fall anywhere in the file name, because MyBatis-Plus like wraps the
            // value in wildcards on both sides.
            wrapper.like(PersonalDoc::getFileName, fileName);
        }
        wrapper.orderByDesc(PersonalDoc::getCreateTime);

        Page<PersonalDoc> result = this.page(page, wrapper);
        List<PersonalDocVO> voList = convertToVOList(userId, result.getRecords());

        // 审计日志
        java.util.Map<String, Object> detail = new HashMap<>();
        detail.put("folderId", folderId);
        detail.put("fileName", fileName);
        // The logged result_count is the total match count, not the number of rows returned on
        // this page.
        detail.put("result_count", result.getTotal());
        docLogService.log(userId, null, null, PersonalDocActionType.SEARCH, detail, null);

        return PageResult.of(result.getTotal(), pageNum, pageSize, voList);
    }

    // ==================== getDetail ====================

    @Override
    public PersonalDocDetailVO getDetail(String userId, Long id) {
        // A missing, deleted or foreign id fails in getOwnedDocOrThrow before anything else is
        // built. The view then gathers its own tag lookup, the folder breadcrumb, optional source
        // info, convert options and recent log items.
        PersonalDoc doc = getOwnedDocOrThrow(userId, id);
        PersonalDocDetailVO vo = new PersonalDocDetailVO();
        vo.setDoc(toVO(userId, doc));
        vo.setFolderBreadcrumb(folderService.getBreadcrumb(userId, doc.getFolderId()));

        // sourceIndexInfo：复制模式下按来源文件（files_info.id）查 files_index
        if (PersonalDocSourceType.HOSPITAL_COPY.getCode().equals(doc.getSourceType())
                && doc.getSourceIndexId() != null) {
            // Source info appears only when a files_index row has a file_id equal to the stored
            // files_info id; otherwise sourceIndexInfo stays unset.
            var idx = findSourceIndex(doc.getSourceIndexId());
            if (idx != null) {
                PersonalDocDetailVO.SourceIndexInfo srcInfo = new PersonalDocDetailVO.SourceIndexInfo();
                srcInfo.setIndexId(String.valueOf(idx.getId()));
                srcInfo.setOwnerDeptName(idx.getDeptCode()); // 以 dept_code 填充
                vo.setSourceIndexInfo(srcInfo);
            }
        }

        // 格式转换能力
        vo.setCanConvert(PersonalConstants.isOfdType(doc.getFileType()));
        // canConvert depends only on PersonalConstants.isOfdType for the stored fileType. The same
        // four target formats are returned for every document, even when canConvert is false.
        vo.setAvailableConvertFormats(List.of("DOCX", "HTML", "PDF", "MARKDOWN"));

        // 最近操作记录（最近 20 条）
        List<PersonalDocLog> logs = docLogService.listByDoc(id, 20);
        // Each log entry is reduced to action type, time and IP; no other log field is copied into
        // the view.
        List<PersonalDocDetailVO.ActionLogItem> logItems = logs.stream().map(l -> {
            PersonalDocDetailVO.ActionLogItem item = new PersonalDocDetailVO.ActionLogItem();
            item.setActionType(l.getActionType());
            item.setActionTime(l.getActionTime());
            item.setActionIp(l.getActionIp());
            return item;
        }).collect(Collectors.toList());
        vo.setActionLogs(logItems);

        return vo;
    }

    // ==================== move ====================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 5)
    public PersonalDocMoveResultVO move(String userId, PersonalDocMoveDTO dto) {
        // 使用目录校验返回的真实 ID
        PersonalFolder targetFolder = folderService.getOwnedFolderOrThrow(userId, dto.getTargetFolderId());
        // The resolved id is final so the lambdas below can capture it. Every same-folder
        // comparison uses it rather than the requested id.
        final Long realTargetFolderId = targetFolder.getId();

        // 1) 一次查出所有文档，判归属：查回条数与请求条数不等时再用 Set 找出缺失 ID
        List<PersonalDoc> docs = this.lambdaQuery()
                .eq(PersonalDoc::getUserId, userId)
                .eq(PersonalDoc::getDeleted, 0)
                .in(PersonalDoc::getId, dto.getDocIds())
                .list();
        // Ownership fails as a whole: any id that is missing, deleted or another user's rejects
        // the request. Because sizes are compared, a repeated id also fails; for example, [4,4]
        // returns one row against two ids.
        if (docs.isEmpty() || docs.size() != dto.getDocIds().size()) {
            Set<Long> owned = docs.stream().map(PersonalDoc::getId).collect(Collectors.toSet());
            List<Long> missing = dto.getDocIds().stream().filter(id -> !owned.contains(id)).collect(Collectors.toList());
            log.warn("批量移动文档归属校验失败: userId={}, missingIds={}", userId, missing);
            throw new BizException(PersonalConstants.CODE_DOC_NOT_FOUND, "部分文档不存在或不属于当前用户: " + missing);
        }

        // 2) 批量预查目标目录下已存在的 storeKey（消除 N+1 SELECT）
        //    只预查真正要移入目标目录的那部分 storeKey
        List<String> moveStoreKeys = docs.stream()
                .filter(d -> !realTargetFolderId.equals(d.getFolderId()))
                .map(PersonalDoc::getStoreKey)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        // Target-folder conflicts are read once for all candidate keys, and only docs that
        // actually change folder contribute keys.
        Set<String> conflictStoreKeys = new HashSet<>();
        if (!moveStoreKeys.isEmpty()) {
            conflictStoreKeys = this.lambdaQuery()
                    .eq(PersonalDoc::getUserId, userId)
                    .eq(PersonalDoc::getFolderId, realTargetFolderId)
                    .eq(PersonalDoc::getDeleted, 0)
                    .in(PersonalDoc::getStoreKey, moveStoreKeys)
                    .list().stream().map(PersonalDoc::getStoreKey)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        }

        // 3) 内存分类：同目录 / 目标同 storeKey / 可移动（按真实 target 判同目录）
        List<Long> sameFolderIds = new ArrayList<>();
        List<Long> conflictIds = new ArrayList<>();
        List<Long> toUpdateIds = new ArrayList<>();
        // The order of tests matters: a doc already in the target counts as same-folder even if
        // its key also exists there. Example with target 2: A, already in 2, is same-folder; B, in
        // 1 with a key that exists in 2, is a conflict; C, in 1 with a new key, moves. The result
        // is updated 1, skipped [A, B].
        for (PersonalDoc d : docs) {
            if (realTargetFolderId.equals(d.getFolderId())) {
                sameFolderIds.add(d.getId());
            } else if (d.getStoreKey() != null && conflictStoreKeys.contains(d.getStoreKey())) {
                conflictIds.add(d.getId());
            } else {
                toUpdateIds.add(d.getId());
            }
        }

        // 4) 批量 UPDATE（一次），消除主块 N+1
        int actualUpdated = 0;
        if (!toUpdateIds.isEmpty()) {
            // The ne guard on folderId keeps the update from touching rows already in the target.
            // update() reports true when at least one row changed.
            boolean ok = this.lambdaUpdate()
                    .eq(PersonalDoc::getUserId, userId)
                    .in(PersonalDoc::getId, toUpdateIds)
                    .ne(PersonalDoc::getFolderId, realTargetFolderId)
                    .set(PersonalDoc::getFolderId, realTargetFolderId)
                    .set(PersonalDoc::getUpdateTime, LocalDateTime.now())
                    .update();
            if (!ok) {
                // 根据 toUpdateIds/realTargetFolderId 归属校验，update 返回 false 必为异常态
                log.error("批量移动文档 UPDATE 失败: userId={}, targetFolderId={}, toUpdateIds={}",
                        userId, realTargetFolderId, toUpdateIds);
                throw new BizException(500, "移动文档失败，数据库更新未生效");
            }
            // The reported count is the number of planned ids, not the affected-row count from the
            // database.
            actualUpdated = toUpdateIds.size();
        }

        // 5) 合并 skipped 列表（同目录 + 冲突跳过），返回给前端
        List<Long> allSkipped = new ArrayList<>(sameFolderIds.size() + conflictIds.size());
        // Same-folder ids come first, then conflicts, each in the order of the queried docs.
        allSkipped.addAll(sameFolderIds);
        allSkipped.addAll(conflictIds);

        // 6) 审计日志（一条聚合），记录真实 ID，明细拆 sameFolder / conflict 两组
        java.util.Map<String, Object> detail = new HashMap<>();
        detail.put("to_folder_id", realTargetFolderId);
        detail.put("updated_count", actualUpdated);
        detail.put("skipped_same_folder_count", sameFolderIds.size());
        detail.put("skipped_conflict_count", conflictIds.size());
        if (!sameFolderIds.isEmpty()) {
            detail.put("skipped_same_folder_ids", sameFolderIds);
        }
        if (!conflictIds.isEmpty()) {
            detail.put("skipped_conflict_ids", conflictIds);
        }
        // One entry covers the whole move, with the target folder and no doc id. The id lists are
        // added only when non-empty.
        docLogService.log(userId, null, realTargetFolderId, PersonalDocActionType.DOC_MOVE, detail, null);

        PersonalDocMoveResultVO vo = new PersonalDocMoveResultVO();
        vo.setUpdatedCount(actualUpdated);
        vo.setSkippedCount(allSkipped.size());
        vo.setSkippedIds(allSkipped);
        log.debug("批量移动文档完成: userId={}, target={}, updated={}, sameFolderSkip={}, conflictSkip={}",
                userId, realTargetFolderId, actualUpdated, sameFolderIds.size(), conflictIds.size());
        return vo;
    }

    // ==================== rename ====================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 3)
    public void rename(String userId, Long id, PersonalDocRenameDTO dto) {
        // The doc is loaded, changed and saved through updateById. The audit detail keeps the
        // previous custom title next to the new one.
        PersonalDoc doc = getOwnedDocOrThrow(userId, id);
        String oldTitle = doc.getCustomTitle();
        doc.setCustomTitle(dto.getCustomTitle());
        this.updateById(doc);

        java.util.Map<String, Object> detail = new HashMap<>();
        detail.put("old", oldTitle);
        detail.put("new", dto.getCustomTitle());
        docLogService.log(userId, id, doc.getFolderId(), PersonalDocActionType.DOC_RENAME, detail, null);
    }

    // ==================== pin ====================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 3)
    public void pin(String userId, Long id, PersonalDocPinDTO dto) {
        // pinFlag is stored as given, with no range check. listByFolder orders by it descending,
        // so a larger value ranks higher.
        PersonalDoc doc = getOwnedDocOrThrow(userId, id);
        doc.setPinFlag(dto.getPinFlag());
        this.updateById(doc);

        java.util.Map<String, Object> detail = new HashMap<>();
        detail.put("flag", dto.getPinFlag());
        docLogService.log(userId, id, doc.getFolderId(), PersonalDocActionType.DOC_PIN, detail, null);
    }

    // ==================== remark ====================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 3)
    public void remark(String userId, Long id, PersonalDocRemarkDTO dto) {
        // The audit entry carries no detail, so the remark text itself is not logged.
        PersonalDoc doc = getOwnedDocOrThrow(userId, id);
        doc.setRemark(dto.getRemark());
        this.updateById(doc);

        docLogService.log(userId, id, doc.getFolderId(), PersonalDocActionType.DOC_REMARK, null, null);
    }

    // ==================== delete ====================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 5)
    public Integer delete(String userId, List<Long> ids) {
        // A null or empty list returns 0 at once with no audit entry. The cap below counts the raw
        // list, duplicates included.
        if (ids == null || ids.isEmpty()) return 0;
        if (ids.size() > PersonalConstants.BATCH_DOC_DELETE_MAX) {
            throw new BizException(PersonalConstants.CODE_BATCH_LIMIT_EXCEEDED, "单次删除最多 100 份");
        }

        // 校验归属
        List<PersonalDoc> docs = this.lambdaQuery()
                .eq(PersonalDoc::getUserId, userId)
                .in(PersonalDoc::getId, ids)
                .list();

        // Ids that don't belong to the user are dropped silently, and the return counts only owned
        // ones: [1,2,3] with 2 foreign returns 2. The lookup does not filter on deleted, so rows
        // already soft-deleted are set again and counted. With no owned rows, the method returns 0
        // without logging.
        if (docs.isEmpty()) return 0;

        // 软删除（知识库自身软删除，不动全局文件）
        List<Long> ownedIds = docs.stream().map(PersonalDoc::getId).collect(Collectors.toList());
        // The update repeats the userId condition, so it can only touch the caller's rows.
        this.lambdaUpdate()
                .eq(PersonalDoc::getUserId, userId)
                .in(PersonalDoc::getId, ownedIds)
                .set(PersonalDoc::getDeleted, 1)
                .update();

        java.util.Map<String, Object> detail = new HashMap<>();
        detail.put("doc_ids", ownedIds);
        detail.put("physical_file_deleted", false);
        detail.put("note", "仅删除个人库引用记录，全局文件不受影响");
        docLogService.log(userId, null, null, PersonalDocActionType.DOC_DELETE, detail, null);

        log.info("批量删除个人库文档: userId={}, count={}", userId, ownedIds.size());
        return ownedIds.size();
    }

    // ==================== prepareView（预览准备 + IDOR 防护） ====================

    /**
     * 准备预览：IDOR 防护 + 返回预览所需信息
     * <p>
     * 逻辑分支：
     * <ul>
     *   <li>复制模式 → prepareDocId={sourceIndexId}，needPermEvaluate=true，由后续环节做二次权限评估</li>
     *   <li>上传模式 → prepareDocId={storeKey}，附带 sm4KeyHex，needPermEvaluate=false</li>
     * </ul>
     * <p>
     * IDOR 防护：getOwnedDocOrThrow 校验 userId 匹配。
     */
    @Override
    public Object prepareView(String userId, Long id) {
        // Every source type other than HOSPITAL_COPY takes the second branch, including
        // operation-result imports. Viewing here only logs DOC_VIEW; viewCount and lastViewTime
        // change in viewCallback.
        PersonalDoc doc = getOwnedDocOrThrow(userId, id);

        java.util.Map<String, Object> result = new HashMap<>();
        result.put("docId", doc.getId());
        result.put("sourceType", doc.getSourceType());
        result.put("fileName", doc.getFileName());
        result.put("fileType", doc.getFileType());

        // 复制模式：下发 sourceIndexId，并标记需要二次权限评估
        if (PersonalDocSourceType.HOSPITAL_COPY.getCode().equals(doc.getSourceType())) {
            result.put("prepareDocId", String.valueOf(doc.getSourceIndexId()));
            result.put("needPermEvaluate", true);
        } else {
            // 上传模式：直接下发 storeKey 与 sm4KeyHex
            result.put("prepareDocId", doc.getStoreKey());
            result.put("sm4KeyHex", doc.getSm4KeyHex());
            result.put("needPermEvaluate", false);
        }

        // 审计日志
        docLogService.log(userId, id, doc.getFolderId(), PersonalDocActionType.DOC_VIEW, null, null);
        return result;
    }

    // ==================== download（下载文件） ====================

    @Override
    public Object download(String userId, Long id) {
        // Returns storage metadata for the caller to fetch the file, not the file bytes. Copied
        // docs first get a fresh DOWNLOAD permission check.
        PersonalDoc doc = getOwnedDocOrThrow(userId, id);

        // 复制模式：需二次权限评估（Feign 调用 perm 评估）
        if (PersonalDocSourceType.HOSPITAL_COPY.getCode().equals(doc.getSourceType())) {
            // A copied doc whose source index row is gone is refused outright rather than served
            // from its stored copy.
            var idx = findSourceIndex(doc.getSourceIndexId());
            if (idx == null) {
                throw new BizException(PersonalConstants.CODE_DOC_PERM_DENIED, "无下载权限：源文档不存在");
            } else {
                // This request uses files_index.file_id and its dept code, whereas copyIn's VIEW
                // check sends the files_info id with no dept code.
                PermEvaluateRequest req = new PermEvaluateRequest();
                req.setDocId(String.valueOf(idx.getFileId()));
                req.setUserId(userId);
                req.setAction("DOWNLOAD");
                req.setDocDeptCode(idx.getDeptCode());

                // Exceptions from the remote call are not caught here, so they leave the method
                // unchanged. A null, failed or empty reply counts as a denial, carrying the deny
                // reason when one is present.
                Result<PermEvaluateVO> r = permFeignClient.evaluatePermission(req);
                if (r == null || !r.isSuccess() || r.getData() == null || !Boolean.TRUE.equals(r.getData().getAllowed())) {
                    throw new BizException(PersonalConstants.CODE_DOC_PERM_DENIED, "无下载权限：" + (r != null && r.getData() != null ? r.getData().getDenyReason() : "权限评估失败"));
                }
            }
        }

        // 返回文件下载信息
        if (doc.getStoreKey() == null) {
            // This check runs after the permission step, so a copied doc whose files_type row was
            // missing at copy time fails here with 400.
            throw new BizException(400, "文件存储信息缺失");
        }

        java.util.Map<String, Object> result = new HashMap<>();
        result.put("fileName", doc.getFileName());
        result.put("fileType", doc.getFileType());
        result.put("storeKey", doc.getStoreKey());
        result.put("sm4KeyHex", doc.getSm4KeyHex());
        result.put("mimeType", doc.getMimeType());
        result.put("sourceType", doc.getSourceType());

        // 审计日志
        docLogService.log(userId, id, doc.getFolderId(), PersonalDocActionType.DOC_DOWNLOAD, null, null);
        return result;
    }

    // ==================== prepareBatchDownloadZip（批量下载 ZIP 准备 + 上限 100 + IDOR 防护） ====================

    /**
     * 准备批量下载 ZIP 的输入：上限 100 + IDOR 防护 + 复制模式下载权限评估
     *
     * @return 校验通过的 docs 列表
     */
    @Override
    public List<PersonalDoc> prepareBatchDownloadZip(String userId, List<Long> docIds) {
        // 上限校验（100 份上限）
        if (docIds.size() > PersonalConstants.BATCH_ZIP_DOWNLOAD_MAX) {
            // The cap counts the raw list, and docIds must be non-null because size() is called on
            // it first.
            throw new BizException(PersonalConstants.CODE_BATCH_LIMIT_EXCEEDED, "单次批量下载最多 100 份");
        }

        // IDOR 校验（userId 不匹配抛 41005）
        List<PersonalDoc> docs = this.lambdaQuery()
                .eq(PersonalDoc::getUserId, userId)
                .eq(PersonalDoc::getDeleted, 0)
                .in(PersonalDoc::getId, docIds)
                .list();
        // Every requested id must be owned and live. A repeated id also trips this check, since
        // the query returns each row once.
        if (docs.size() != docIds.size()) {
            throw new BizException(PersonalConstants.CODE_DOC_NOT_FOUND, "部分文档不存在或不属于当前用户");
        }

        // 复制模式：二次权限评估（Feign 调用 perm-service）
        List<Long> failList = new ArrayList<>();
        // Every copied doc is checked before any error is raised, so one exception lists all
        // denied ids, such as [12, 15]. Uploaded and imported docs skip the check. An exception
        // from the remote call is not caught and aborts the whole batch.
        for (PersonalDoc d : docs) {
            if (PersonalDocSourceType.HOSPITAL_COPY.getCode().equals(d.getSourceType())) {
                var idx = findSourceIndex(d.getSourceIndexId());
                if (idx == null) {
                    failList.add(d.getId());
                } else {
                    PermEvaluateRequest req = new PermEvaluateRequest();
                    req.setDocId(String.valueOf(idx.getFileId()));
                    req.setUserId(userId);
                    req.setAction("DOWNLOAD");
                    req.setDocDeptCode(idx.getDeptCode());

                    Result<PermEvaluateVO> r = permFeignClient.evaluatePermission(req);
                    if (r == null || !r.isSuccess() || r.getData() == null || !Boolean.TRUE.equals(r.getData().getAllowed())) {
                        failList.add(d.getId());
                    }
                }
            }
        }

        // Nothing is logged when any doc is denied; the audit entry is written only after all docs
        // pass.
        if (!failList.isEmpty()) {
            throw new BizException(PersonalConstants.CODE_DOC_PERM_DENIED, "以下文档无下载权限：" + failList);
        }

        // 审计日志：批量下载
        java.util.Map<String, Object> detail = new HashMap<>();
        detail.put("doc_count", docs.size());
        docLogService.log(userId, null, null, PersonalDocActionType.DOC_BATCH_DOWNLOAD_ZIP, detail, null);

        // Returns the entities themselves, in the order the query yields them, which need not
        // match docIds, for the caller to build the archive.
        return docs;
    }

    // ==================== viewCallback（浏览回调 — 不扣权限） ====================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 3)
    public void viewCallback(String userId, PersonalDocViewCallbackDTO dto) {
        // The update reads the doc, then writes it back. A null viewCount counts as 0, so the
        // first callback stores 1. The lastViewTime set here is what recent() sorts on.
        PersonalDoc doc = getOwnedDocOrThrow(userId, dto.getDocId());
        doc.setLastViewTime(LocalDateTime.now());
        doc.setViewCount((doc.getViewCount() == null ? 0 : doc.getViewCount()) + 1);
        this.updateById(doc);

        java.util.Map<String, Object> detail = new HashMap<>();
        detail.put("duration_sec", dto.getDurationSec());
        detail.put("reader_session_id", dto.getReaderSessionId());
        docLogService.log(userId, dto.getDocId(), doc.getFolderId(), PersonalDocActionType.DOC_VIEW_CALLBACK, detail, null);
    }

    // ==================== recent（最近浏览，按 last_view_time 倒序） ====================

    @Override
    public List<PersonalDocVO> recent(String userId, Integer limit) {
        // The limit is clamped to 1..50 with 10 as the default: null gives 10, 0 gives 1, 200
        // gives 50. safeLimit is an int, so the text appended through last() is only digits. Only
        // docs viewed at least once appear.
        int safeLimit = Math.max(1, Math.min(limit == null ? 10 : limit, 50));
        List<PersonalDoc> docs = this.lambdaQuery()
                .eq(PersonalDoc::getUserId, userId)
                .eq(PersonalDoc::getDeleted, 0)
                .isNotNull(PersonalDoc::getLastViewTime)
                .orderByDesc(PersonalDoc::getLastViewTime)
                .last("LIMIT " + safeLimit)
                .list();
        // Rows go through the batched tag lookup and keep their view-time order.
        return convertToVOList(userId, docs);
    }

    // ==================== importFromOperations（导入操作结果文件） ====================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 60)
    public PersonalDocImportFromOperationsResultVO importFromOperations(
            String userId,
            Long folderId,
            List<PersonalDocImportFromOperationDTO> items) {
        // ----- 目录解析：folderId 为空或 0 时落到根目录 -----
        Long resolvedFolderId;
        // Both null and 0 fall back to the root folder; any other value, negative ones included,
        // must be an owned folder. This runs before the empty check, so folder errors surface even
        // for an empty list.
        if (folderId == null || folderId == 0L) {
            PersonalFolder root = folderService.ensureRootFolder(userId);
            resolvedFolderId = root.getId();
        } else {
            PersonalFolder targetFolder = folderService.getOwnedFolderOrThrow(userId, folderId);
            resolvedFolderId = targetFolder.getId();
        }

        PersonalDocImportFromOperationsResultVO result = new PersonalDocImportFromOperationsResultVO();
        // An empty or null list returns with only totalRequested set to 0, and no audit entry is
        // written.
        if (items == null || items.isEmpty()) {
            result.setTotalRequested(0);
            return result;
        }
        result.setTotalRequested(items.size());

        // ----- 批量去重：按 storeKey 一次 IN 查询目标目录已存在的文档 -----
        List<String> storeKeys = items.stream()
                .map(PersonalDocImportFromOperationDTO::getStoreKey)
                .filter(StringUtils::hasText)
                .distinct()
                .collect(Collectors.toList());
        // These are the keys already present among the user's live rows in the resolved folder;
        // the check does not look at other folders.
        Set<String> existingKeys = new HashSet<>();
        if (!storeKeys.isEmpty()) {
            List<PersonalDoc> existingList = this.lambdaQuery()
                    .eq(PersonalDoc::getUserId, userId)
                    .eq(PersonalDoc::getFolderId, resolvedFolderId)
                    .eq(PersonalDoc::getDeleted, 0)
                    .in(PersonalDoc::getStoreKey, storeKeys)
                    .list();
            existingList.forEach(d -> existingKeys.add(d.getStoreKey()));
        }

        // ----- 批量入库 -----
        LocalDateTime now = LocalDateTime.now();
        List<PersonalDoc> toSave = new ArrayList<>(items.size());
        // Each item ends as failed, skipped or queued. Example: keys [a, a, b], with b already
        // stored and all names present, queue the first a and skip both the second a and b, giving
        // success 1, skipped 2. An item with a blank key or name is failed with its list index.
        for (int i = 0; i < items.size(); i++) {
            PersonalDocImportFromOperationDTO item = items.get(i);
            // The try keeps one bad item from aborting the batch. A null item throws on
            // getStoreKey and is recorded as a failure with a null key.
            try {
                // 参数校验
                if (!StringUtils.hasText(item.getStoreKey())) {
                    result.incFailed(i, null, "storeKey 为空");
                    continue;
                }
                if (!StringUtils.hasText(item.getFileName())) {
                    result.incFailed(i, item.getStoreKey(), "fileName 为空");
                    continue;
                }
                // 防重：storeKey 已存在 → 跳过
                if (existingKeys.contains(item.getStoreKey())) {
                    result.incSkipped();
                    continue;
                }
                // This catches repeats within the request by scanning the rows queued so far,
                // since existingKeys only covers rows already stored.
                if (toSave.stream().anyMatch(d -> item.getStoreKey().equals(d.getStoreKey()))) {
                    // 同批次内重复 storeKey，跳过避免重复
                    result.incSkipped();
                    continue;
                }

                PersonalDoc doc = new PersonalDoc();
                doc.setUserId(userId);
                doc.setFolderId(resolvedFolderId);
                doc.setFileId(null);
                doc.setSourceType(PersonalDocSourceType.OPERATION_RESULT.getCode());
                doc.setSourceIndexId(null);
                doc.setSourceDocTitle(null);
                // A blank customTitle falls back to the file name, so imported rows always carry a
                // title.
                doc.setCustomTitle(StringUtils.hasText(item.getCustomTitle()) ? item.getCustomTitle() : item.getFileName());
                doc.setPatientId(null);
                doc.setPatientName(null);
                doc.setDiagnosis(null);
                doc.setDocCategory(null);
                doc.setFileName(item.getFileName());
                doc.setFileType(inferFileType(item.getFileType(), item.getFileName()));
                doc.setFileSize(item.getFileSize());
                doc.setStoreKey(item.getStoreKey());
                // Blank storeType and mimeType get fixed defaults, and encryptType is derived by
                // resolveEncryptType when absent.
                doc.setStoreType(StringUtils.hasText(item.getStoreType()) ? item.getStoreType() : "MINIO");
                doc.setEncryptType(resolveEncryptType(item.getEncryptType(), item.getSm4KeyHex()));
                doc.setSm4KeyHex(item.getSm4KeyHex());
                doc.setSm3Hash(item.getSm3Hash());
                doc.setMimeType(StringUtils.hasText(item.getMimeType()) ? item.getMimeType() : "application/octet-stream");
                doc.setUploadTime(now);
                doc.setLastViewTime(null);
                doc.setViewCount(0);
                doc.setPinFlag(0);
                doc.setRemark(item.getRemark());
                doc.setCreateBy(userId);
                doc.setUpdateBy(userId);
                // Create time, update time and the deleted flag are set explicitly on each
                // imported row.
                doc.setCreateTime(now);
                doc.setUpdateTime(now);
                doc.setDeleted(0);
                toSave.add(doc);
            } catch (Exception e) {
                log.warn("导入操作结果文件异常: index={}, storeKey={}, msg={}", i,
                        item == null ? null : item.getStoreKey(), e.getMessage());
                result.incFailed(i, item == null ? null : item.getStoreKey(), e.getMessage());
            }
        }

        if (!toSave.isEmpty()) {
            // Rows are inserted in chunks of 100, and a false result aborts the call with a 500
            // BizException.
            boolean saved = this.saveBatch(toSave, 100);
            if (!saved) {
                throw new BizException(500, "批量保存操作结果文件失败");
            }
            for (PersonalDoc d : toSave) {
                // Ids exist only after saveBatch, so success entries are added here rather than in
                // the loop.
                result.incSuccess(d.getId());
            }
            // 审计日志（整批一条）
            java.util.Map<String, Object> detail = new HashMap<>();
            // The entry is logged only when at least one row was saved, so a batch of only skips
            // or failures leaves no entry. record_ids gathers every item's non-blank record id,
            // including skipped and failed ones.
            detail.put("folder_id", resolvedFolderId);
            detail.put("requested", result.getTotalRequested());
            detail.put("success_count", result.getSuccessCount());
            detail.put("skipped_count", result.getSkippedCount());
            detail.put("failed_count", result.getFailedCount());
            detail.put("record_ids", items.stream()
                    .map(PersonalDocImportFromOperationDTO::getRecordId)
                    .filter(StringUtils::hasText)
                    .collect(Collectors.toList()));
            docLogService.log(userId, null, resolvedFolderId,
                    PersonalDocActionType.DOC_IMPORT_OPERATION, detail, null);
        }

        return result;
    }

    /** 推断文件类型：优先 fileType 字段（直通），否则从 fileName 后缀推断，默认 OFD */
    private String inferFileType(String fileType, String fileName) {
        // A supplied fileType wins, trimmed but not uppercased, with "OFD-H" in any case mapped to
        // "OFD"; for example, " pdf " gives "pdf". Without one the suffix decides, so "scan.JPEG"
        // gives "JPG". Unknown suffixes such as ".rtf", and a null name, give "OFD".
        if (StringUtils.hasText(fileType)) {
            // OFD-H 归一化为 OFD
            if ("OFD-H".equalsIgnoreCase(fileType.trim())) {
                return "OFD";
            }
            return fileType.trim();
        }
        if (fileName == null) {
            return "OFD";
        }
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".ofd") || lower.endsWith(".ofd-h")) {
            return "OFD";
        } else if (lower.endsWith(".pdf")) {
            return "PDF";
        } else if (lower.endsWith(".docx")) {
            return "DOCX";
        } else if (lower.endsWith(".doc")) {
            return "DOC";
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "HTML";
        } else if (lower.endsWith(".md")) {
            return "MARKDOWN";
        } else if (lower.endsWith(".txt")) {
            return "TXT";
        } else if (lower.endsWith(".zip")) {
            return "ZIP";
        } else if (lower.endsWith(".png")) {
            return "PNG";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "JPG";
        }
        return "OFD";
    }

    /** 推断加密类型：明确指定优先，否则按 sm4KeyHex 推断（有密钥 → SM4，否则 NONE） */
    private String resolveEncryptType(String encryptType, String sm4KeyHex) {
        // An explicit value wins even when no key is supplied. Otherwise a non-blank key gives
        // "SM4", and a blank or null key gives "NONE".
        if (StringUtils.hasText(encryptType)) {
            return encryptType;
        }
        return StringUtils.hasText(sm4KeyHex) ? "SM4" : "NONE";
    }

    // ==================== autoImportFromProcess（自动导入门面） ====================

    @Override
    public PersonalDocAutoImportResult autoImportFromProcess(PersonalDocAutoImportRequest request) {
        // A null request, blank userId, or null or empty item list returns at once with
        // totalRequested 0, before any folder lookup.
        PersonalDocAutoImportResult result = new PersonalDocAutoImportResult();

        // ----- 入参校验：不合法时直接返回 totalRequested=0 -----
        if (request == null || !StringUtils.hasText(request.getUserId())
                || request.getItems() == null || request.getItems().isEmpty()) {
            result.setTotalRequested(0);
            return result;
        }

        // The user id is trimmed before use. A null folderId becomes 0, which importFromOperations
        // maps to the root folder.
        String userId = request.getUserId().trim();
        Long folderId = request.getFolderId() == null ? 0L : request.getFolderId();

        // ----- 公共 recordId 兜底：单条没有时用请求级 recordId 补齐 -----
        List<PersonalDocImportFromOperationDTO> converted = new ArrayList<>(request.getItems().size());
        for (PersonalDocAutoImportItemDTO item : request.getItems()) {
            // Null items are dropped here, so totalRequested counts only non-null items: three
            // items with one null report 2.
            if (item == null) {
                continue;
            }
            PersonalDocImportFromOperationDTO d = new PersonalDocImportFromOperationDTO();
            // A blank item-level recordId is replaced by the request-level one, which then feeds
            // the record_ids list in the import audit entry.
            d.setRecordId(StringUtils.hasText(item.getRecordId()) ? item.getRecordId() : request.getRecordId());
            d.setOperationCategory(item.getOperationCategory());
            d.setAbilityCode(item.getAbilityCode());
            d.setStoreKey(item.getStoreKey());
            d.setFileName(item.getFileName());
            d.setFileType(item.getFileType());
            d.setFileSize(item.getFileSize());
            d.setMimeType(item.getMimeType());
            d.setStoreType(item.getStoreType());
            d.setEncryptType(item.getEncryptType());
            d.setSm4KeyHex(item.getSm4KeyHex());
            d.setSm3Hash(item.getSm3Hash());
            d.setCustomTitle(item.getCustomTitle());
            d.setRemark(item.getRemark());
            converted.add(d);
        }

        // 委托底层 importFromOperations 批量入库（去重/异常合并统计）
        PersonalDocImportFromOperationsResultVO importResult = importFromOperations(userId, folderId, converted);
        result.setTotalRequested(importResult.getTotalRequested());
        result.setSuccessCount(importResult.getSuccessCount());
        result.setSkippedCount(importResult.getSkippedCount());
        result.setFailedCount(importResult.getFailedCount());
        if (importResult.getSuccessDocIds() != null) {
            // successDocIds is copied into a new list, so the returned result does not share the
            // import result's list.
            result.setSuccessDocIds(new ArrayList<>(importResult.getSuccessDocIds()));
        }
        if (importResult.getFailures() != null && !importResult.getFailures().isEmpty()) {
            List<PersonalDocAutoImportResult.FailureEntry> failures = new ArrayList<>();
            for (PersonalDocImportFromOperationsResultVO.FailureItem f : importResult.getFailures()) {
                // Each failure keeps its storeKey and reason. The middle argument is always null,
                // and the item index recorded by incFailed is not carried over.
                failures.add(new PersonalDocAutoImportResult.FailureEntry(
                        f.getStoreKey(), null, f.getReason()));
            }
            result.setFailures(failures);
        }
        return result;
    }

    // ==================== Helper Methods ====================

    /** 校验归属，失败抛 41005 */
    private PersonalDoc getOwnedDocOrThrow(String userId, Long id) {
        // Missing, soft-deleted and other users' docs all raise the same CODE_DOC_NOT_FOUND with
        // the same message form. userId must be non-null, since equals is called on it.
        if (id == null) {
            throw new BizException(PersonalConstants.CODE_DOC_NOT_FOUND, "文档ID不能为空");
        }
        PersonalDoc doc = this.getById(id);
        if (doc == null || doc.getDeleted() == 1 || !userId.equals(doc.getUserId())) {
            throw new BizException(PersonalConstants.CODE_DOC_NOT_FOUND, "文档不存在或不属于当前用户: " + id);
        }
        return doc;
    }

    /** 复制模式的 source_index_id 记的是 files_info.id：按 file_id 查 files_index */
    private FilesIndex findSourceIndex(Long fileInfoId) {
        // A null id returns null without a query, which download and the zip check then treat as a
        // denial. selectOne expects at most one files_index row per file id.
        return fileInfoId == null ? null : filesIndexMapper.selectOne(
                new LambdaQueryWrapper<FilesIndex>().eq(FilesIndex::getFileId, fileInfoId));
    }

    /** 通过 Feign 调用 perm-service 评估权限，拒绝或异常时记入 fails */
    private boolean evaluatePermByFileInfo(String userId, FilesInfo info, String action,
                                            PersonalDocCopyInResultVO result, Long fileInfoId) {
        // Returns true only on a successful reply whose allowed flag is TRUE. Every other outcome,
        // including any exception, appends a CODE_DOC_PERM_DENIED fail and returns false, so
        // copyIn never sees an exception from here.
        try {
            PermEvaluateRequest req = new PermEvaluateRequest();
            req.setDocId(String.valueOf(info.getId()));
            req.setUserId(userId);
            req.setAction(action);
            // 不传部门编码
            req.setDocDeptCode(null);

            log.debug("[copyIn-evaluatePerm] 发起权限评估: docId={}, userId={}, action={}",
                    info.getId(), userId, action);

            // 通过 Feign 客户端调用 perm-service 的内部 API
            Result<PermEvaluateVO> r = permFeignClient.evaluatePermission(req);
            if (r != null && r.isSuccess() && r.getData() != null && Boolean.TRUE.equals(r.getData().getAllowed())) {
                log.debug("[copyIn-evaluatePerm] 权限评估通过: docId={}", info.getId());
                return true;
            }
            // 拒绝
            String reason = (r != null && r.getData() != null) ? r.getData().getDenyReason() : "权限评估失败";
            log.warn("[copyIn-evaluatePerm] 权限评估拒绝: docId={}, reason={}", info.getId(), reason);
            PersonalDocCopyInResultVO.FailItem fail = new PersonalDocCopyInResultVO.FailItem();
            fail.setIndexId(fileInfoId);
            fail.setCode(PersonalConstants.CODE_DOC_PERM_DENIED);
            fail.setReason(reason);
            result.getFails().add(fail);
            return false;
        } catch (Exception e) {
            log.warn("[copyIn-evaluatePerm] 权限评估异常: docId={}, error={}", info.getId(), e.getMessage());
            PersonalDocCopyInResultVO.FailItem fail = new PersonalDocCopyInResultVO.FailItem();
            fail.setIndexId(fileInfoId);
            fail.setCode(PersonalConstants.CODE_DOC_PERM_DENIED);
            fail.setReason("权限评估服务异常: " + e.getMessage());
            result.getFails().add(fail);
            return false;
        }
    }

    /** 批量查 files_meta 取 PATIENT_ID/PATIENT_NAME/DIAGNOSIS，返回 Map&lt;fileId→metaMap&gt; */
    private java.util.Map<Long, java.util.Map<String, String>> loadFilesMeta(List<Long> fileIds) {
        // Null or empty input returns an immutable empty map without a query. Results are grouped
        // per file id; if a file has two rows for one key, the later row overwrites the earlier.
        // Files with no rows are absent from the map.
        if (fileIds == null || fileIds.isEmpty()) return Collections.emptyMap();
        List<FilesMeta> metas = filesMetaMapper.selectList(
                new LambdaQueryWrapper<FilesMeta>()
                        .in(FilesMeta::getFileId, fileIds)
                        .in(FilesMeta::getMetaKey,
                                META_KEY_PATIENT_ID, META_KEY_PATIENT_NAME, META_KEY_DIAGNOSIS)
        );
        java.util.Map<Long, java.util.Map<String, String>> result = new HashMap<>();
        for (FilesMeta m : metas) {
            result.computeIfAbsent(m.getFileId(), k -> new HashMap<>())
                    .put(m.getMetaKey(), m.getMetaData());
        }
        return result;
    }

    /** 脱敏姓名，仅用于复制模式：两字保留首字后接 *；三字及以上保留首尾，中间以 * 替代 */
    private String desensitizeName(String name) {
        // Null, blank and one-character names come back unchanged. For example, "AB" gives "A*"
        // and "ABCD" gives "A**D". Length counts Java chars, so the number of stars follows UTF-16
        // units.
        if (!StringUtils.hasText(name) || name.length() < 2) return name;
        if (name.length() == 2) {
            return name.charAt(0) + "*";
        } else {
            return name.charAt(0) + "*".repeat(name.length() - 2) + name.charAt(name.length() - 1);
        }
    }

    /** 从文件名推断 fileType */
    private String guessFileType(String fileName) {
        // Takes the text after the last dot, uppercased: "a.tar.gz" gives "GZ", while "README",
        // "a." or a blank name give "UNKNOWN". Unlike inferFileType, an unknown suffix is kept
        // rather than mapped to OFD.
        if (!StringUtils.hasText(fileName)) return "UNKNOWN";
        int idx = fileName.lastIndexOf('.');
        if (idx < 0 || idx == fileName.length() - 1) return "UNKNOWN";
        return fileName.substring(idx + 1).toUpperCase();
    }

    /**
     * Only "asc", in any case, means ascending; null or any other text means descending.
     */
    private boolean isAsc(String order) {
        return "asc".equalsIgnoreCase(order);
    }

    /**
     * Serves single-document views. Its field mapping matches convertToVOList, so a new field must
     * be added in both places. Tags are fetched with one call for this doc.
     */
    private PersonalDocVO toVO(String userId, PersonalDoc doc) {
        PersonalDocVO vo = new PersonalDocVO();
        vo.setId(doc.getId());
        vo.setFolderId(doc.getFolderId());
        // The title falls back from custom title to source title to file name, so a copied doc
        // that was never renamed shows the hospital file's name.
        vo.setTitle(doc.getCustomTitle() != null ? doc.getCustomTitle()
                : (doc.getSourceDocTitle() != null ? doc.getSourceDocTitle() : doc.getFileName()));
        vo.setSourceType(doc.getSourceType());
        vo.setSourceDocTitle(doc.getSourceDocTitle());
        vo.setCustomTitle(doc.getCustomTitle());
        vo.setFileName(doc.getFileName());
        vo.setFileType(doc.getFileType());
        vo.setFileSize(doc.getFileSize());
        vo.setPatientId(doc.getPatientId());
        vo.setPatientName(doc.getPatientName());
        vo.setDiagnosis(doc.getDiagnosis());
        vo.setDocCategory(doc.getDocCategory());
        vo.setPinFlag(doc.getPinFlag());
        vo.setViewCount(doc.getViewCount());
        vo.setLastViewTime(doc.getLastViewTime());
        vo.setCreateTime(doc.getCreateTime());
        vo.setRemark(doc.getRemark());

        List<PersonalDocTagVO> tags = tagService.listByDoc(userId, doc.getId());
        vo.setTags(toTagVOList(tags));
        return vo;
    }

    /**
     * Null or empty input returns an immutable empty list without querying tags.
     */
    private List<PersonalDocVO> convertToVOList(String userId, List<PersonalDoc> docs) {
        if (docs == null || docs.isEmpty()) return Collections.emptyList();

        // 批量查询标签，消除 N+1（每份文档单独查标签）
        List<Long> docIds = docs.stream().map(PersonalDoc::getId).collect(Collectors.toList());
        // One tag query covers all docs on the page, and docs with no entry get an empty tag list.
        java.util.Map<Long, List<PersonalDocTagVO>> tagMap = tagService.batchListByDocIds(userId, docIds);

        return docs.stream().map(doc -> {
            PersonalDocVO vo = new PersonalDocVO();
            vo.setId(doc.getId());
            vo.setFolderId(doc.getFolderId());
            vo.setTitle(doc.getCustomTitle() != null ? doc.getCustomTitle()
                    : (doc.getSourceDocTitle() != null ? doc.getSourceDocTitle() : doc.getFileName()));
            vo.setSourceType(doc.getSourceType());
            vo.setSourceDocTitle(doc.getSourceDocTitle());
            vo.setCustomTitle(doc.getCustomTitle());
            vo.setFileName(doc.getFileName());
            vo.setFileType(doc.getFileType());
            vo.setFileSize(doc.getFileSize());
            vo.setPatientId(doc.getPatientId());
            vo.setPatientName(doc.getPatientName());
            vo.setDiagnosis(doc.getDiagnosis());
            vo.setDocCategory(doc.getDocCategory());
            vo.setPinFlag(doc.getPinFlag());
            vo.setViewCount(doc.getViewCount());
            vo.setLastViewTime(doc.getLastViewTime());
            vo.setCreateTime(doc.getCreateTime());
            vo.setRemark(doc.getRemark());
            vo.setTags(toTagVOList(tagMap.getOrDefault(doc.getId(), Collections.emptyList())));
            return vo;
        }).collect(Collectors.toList());
    }

    /**
     * Returns a new mutable list even for null or empty input.
     */
    private List<PersonalDocVO.TagVO> toTagVOList(List<PersonalDocTagVO> src) {
        if (src == null || src.isEmpty()) return new ArrayList<>();
        return src.stream().map(t -> {
            PersonalDocVO.TagVO tag = new PersonalDocVO.TagVO();
            tag.setCode(t.getCode());
            tag.setName(t.getName());
            tag.setColor(t.getColor());
            tag.setSource(t.getSource());
            return tag;
        }).collect(Collectors.toList());
    }
}
