/*
 * Runs a user's personal-library document tasks: converting one OFD document, merging several OFD
 * documents, then reporting progress, serving downloads, listing, cancelling and cleaning up. Both
 * submit paths first save a PENDING task row so its id can be sent as taskId, then call the
 * processing service synchronously through ProcessFeignClient and move the row to FAILED, RUNNING
 * or SUCCESS. A SUCCESS row that carries an output store key is then filed into the user's
 * personal library as a new document by ensureTaskOutputInPersonalDoc. Every lookup is scoped to
 * the calling userId and to rows not soft-deleted, and most state changes also write an audit
 * entry through PersonalDocLogService.
 */
package com.weldanex.index.service.personal.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.api.client.ProcessFeignClient;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.Result;
import com.weldanex.index.constant.PersonalConstants;
import com.weldanex.index.dto.personal.PersonalDocConvertDTO;
import com.weldanex.index.dto.personal.PersonalDocMergeDTO;
import com.weldanex.index.dto.personal.PersonalDocTaskCleanResultVO;
import com.weldanex.index.dto.personal.PersonalDocTaskVO;
import com.weldanex.index.entity.PersonalDoc;
import com.weldanex.index.entity.PersonalDocTask;
import com.weldanex.index.entity.PersonalFolder;
import com.weldanex.index.enums.PersonalDocActionType;
import com.weldanex.index.enums.PersonalDocSourceType;
import com.weldanex.index.enums.PersonalTaskStatus;
import com.weldanex.index.mapper.PersonalDocMapper;
import com.weldanex.index.mapper.PersonalDocTaskMapper;
import com.weldanex.index.service.personal.PersonalDocLogService;
import com.weldanex.index.service.personal.PersonalDocTaskService;
import com.weldanex.index.service.personal.PersonalFolderService;
import com.weldanex.storage.core.StorageService;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring service over the personal task table, using MyBatis-Plus ServiceImpl for save,
 * updateById, getById, page and the lambda query and update helpers on that table.
 */
@Service
public class PersonalDocTaskServiceImpl extends ServiceImpl<PersonalDocTaskMapper, PersonalDocTask> implements PersonalDocTaskService {

    private static final Logger log = LoggerFactory.getLogger(PersonalDocTaskServiceImpl.class);

    /**
     * Reads and inserts personal documents: ownership lookups, merge source loading, the "still in
     * use" check during cleanup and filing of task outputs.
     */
    private final PersonalDocMapper personalDocMapper;
    /**
     * Remote processing service; convertOfd serves conversions and executeProcess serves merges.
     */
    private final ProcessFeignClient processFeignClient;
    /**
     * Object storage, used here only to delete the outputs of finished tasks.
     */
    private final StorageService storageService;
    /**
     * Audit log; each call passes userId, an optional doc id and folder id, an action type and a
     * detail map.
     */
    private final PersonalDocLogService docLogService;
    /**
     * Resolves or creates the target folder when a task output is filed into the library.
     */
    private final PersonalFolderService folderService;

    /**
     * Constructor injection of all five collaborators.
     */
    public PersonalDocTaskServiceImpl(PersonalDocMapper personalDocMapper,
                                      ProcessFeignClient processFeignClient,
                                      StorageService storageService,
                                      PersonalDocLogService docLogService,
                                      PersonalFolderService folderService) {
        this.personalDocMapper = personalDocMapper;
        this.processFeignClient = processFeignClient;
        this.storageService = storageService;
        this.docLogService = docLogService;
        this.folderService = folderService;
    }

    /**
     * 提交 OFD 转换任务：先落库 PENDING 任务，再同步调用 med-process；
     * 返回结果中含产物路径时直接置为 SUCCESS，并把产物入库到个人库。
     */
    @Override
    @Transactional(rollbackFor = Exception.class, noRollbackFor = BizException.class)
    public PersonalDocTaskVO submitConvert(String userId, PersonalDocConvertDTO dto) {
        // Throws if docId is null or the document is missing, deleted or owned by another user.
        PersonalDoc doc = getOwnedDocOrThrow(userId, dto.getDocId());
        // Only OFD sources are accepted; the check runs before any task row exists, so a rejected
        // request leaves nothing in the table.
        if (!PersonalConstants.isOfdType(doc.getFileType())) {
            throw new BizException(PersonalConstants.CODE_DOC_NOT_OFD,
                    "仅 OFD 文件支持转换；当前文件类型：" + doc.getFileType());
        }

        // 1. 创建任务记录（初态 PENDING）
        PersonalDocTask task = new PersonalDocTask();
        task.setUserId(userId);
        task.setTaskType("CONVERT");
        task.setTaskStatus(PersonalTaskStatus.PENDING.getCode());
        // Source ids are stored as a bracketed list string, so document 42 becomes "[42]", the
        // same shape as a one-item merge list.
        task.setSourceDocIds("[" + doc.getId() + "]");
        // The target format is upper-cased, so "pdf" is stored as "PDF"; the same upper-cased
        // value is sent in the request below.
        task.setTargetFormat(dto.getTargetFormat().toUpperCase());
        task.setProgress(0);
        task.setCreateBy(userId);
        // The expiry time is checked later by getOutputStoreKeyForDownload, which refuses
        // downloads once it has passed.
        task.setExpireTime(LocalDateTime.now().plusHours(PersonalConstants.TASK_OUTPUT_TTL_HOURS));
        // Saving first gives the task its generated id, which goes to the service as taskId and
        // appears in every later log line.
        save(task);

        // 2. 同步调用 med-process
        String failMsg = null;
        // The try block covers the remote call and every status update after it. Any exception
        // turns the task into FAILED here instead of leaving it PENDING.
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("taskId", String.valueOf(task.getId()));
            request.put("storeKey", doc.getStoreKey());
            request.put("sm4KeyHex", doc.getSm4KeyHex());
            request.put("targetFormat", dto.getTargetFormat().toUpperCase());
            // Only an explicit TRUE enables annotations; null or false both send false.
            request.put("includeAnnotations", Boolean.TRUE.equals(dto.getIncludeAnnotations()));

            Result<Map<String, Object>> response = processFeignClient.convertOfd(request);
            // A null response or a non-success result marks the task FAILED, using the service's
            // message when one is present and a fixed text otherwise.
            if (response == null || !response.isSuccess()) {
                failMsg = response != null && response.getMsg() != null ? response.getMsg() : "med-process 调用失败";
                task.setTaskStatus(PersonalTaskStatus.FAILED.getCode());
                task.setErrorMsg(failMsg);
                updateById(task);
            } else {
                // 调用成功：返回结果中含产物路径时直接落库
                task.setTaskStatus(PersonalTaskStatus.RUNNING.getCode());
                // Without a data map the task stays RUNNING with no output, and nothing is filed
                // into the library.
                if (response.getData() != null) {
                    Map<String, Object> data = response.getData();
                    // fileUrl 即产物的 storeKey
                    if (data.get("fileUrl") instanceof String storeKey && StringUtils.hasText(storeKey)) {
                        task.setOutputStoreKey(storeKey);
                    }
                    // fileName wins over outputFileName; a blank or non-String value falls through
                    // to the other key.
                    if (data.get("fileName") instanceof String fileName && StringUtils.hasText(fileName)) {
                        task.setOutputFileName(fileName);
                    } else if (data.get("outputFileName") instanceof String outputFileName && StringUtils.hasText(outputFileName)) {
                        task.setOutputFileName(outputFileName);
                    }
                    // Any Number is accepted for the size, so Integer and Long payloads both
                    // become a long.
                    if (data.get("fileSize") instanceof Number size) {
                        task.setOutputFileSize(size.longValue());
                    }
                    // SUCCESS and progress 100 are set only when a store key was received;
                    // otherwise the row stays RUNNING.
                    if (StringUtils.hasText(task.getOutputStoreKey())) {
                        task.setTaskStatus(PersonalTaskStatus.SUCCESS.getCode());
                        task.setProgress(100);
                    }
                }
                // The final status is written before filing, so the task row stays correct even if
                // filing fails, because ensureTaskOutputInPersonalDoc logs its own errors instead
                // of throwing them.
                updateById(task);
                // Filing is attempted only for SUCCESS; a RUNNING task gets no library document
                // from this method.
                if (PersonalTaskStatus.SUCCESS.getCode().equals(task.getTaskStatus())) {
                    ensureTaskOutputInPersonalDoc(task);
                }
            }
        } catch (Exception e) {
            // Covers transport errors, unexpected payload failures and failures of updateById
            // itself; the task is again marked FAILED with the exception message.
            log.error("调用 med-process 转换失败: taskId={}", task.getId(), e);
            failMsg = "med-process 调用异常: " + e.getMessage();
            task.setTaskStatus(PersonalTaskStatus.FAILED.getCode());
            task.setErrorMsg(failMsg);
            updateById(task);
        }

        // 任务状态已入库（PENDING→RUNNING/SUCCESS/FAILED），失败时抛出业务异常
        if (failMsg != null) {
            // noRollbackFor = BizException means this throw does not roll back the transaction, so
            // the saved FAILED row and its error message stay committed for the caller to query.
            throw new BizException(500, "提交转换任务失败：" + failMsg);
        }

        // The audit entry is written only on the non-failed paths, so it records RUNNING or
        // SUCCESS submissions.
        Map<String, Object> detail = new HashMap<>();
        detail.put("doc_id", doc.getId());
        detail.put("target_format", dto.getTargetFormat());
        detail.put("task_id", task.getId());
        // The raw, non-upper-cased target format from the request goes into the audit detail.
        docLogService.log(userId, doc.getId(), null, PersonalDocActionType.TASK_CONVERT_SUBMIT, detail, null);
        return toVO(task);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, noRollbackFor = BizException.class)
    public PersonalDocTaskVO submitMerge(String userId, PersonalDocMergeDTO dto) {
        // Rejects lists whose size falls outside MERGE_DOC_MIN..MERGE_DOC_MAX before touching the
        // database.
        if (dto.getDocIds().size() < PersonalConstants.MERGE_DOC_MIN || dto.getDocIds().size() > PersonalConstants.MERGE_DOC_MAX) {
            throw new BizException(PersonalConstants.CODE_BATCH_LIMIT_EXCEEDED, "合并文档数量必须 2~50");
        }
        // Loads only the requested documents that belong to the user and are not deleted.
        List<PersonalDoc> docs = personalDocMapper.selectList(new LambdaQueryWrapper<PersonalDoc>()
                .eq(PersonalDoc::getUserId, userId)
                .eq(PersonalDoc::getDeleted, 0)
                .in(PersonalDoc::getId, dto.getDocIds()));
        // Reorders rows into request order using each id's position in docIds: ids [7, 3, 9] give
        // docs 7, 3, 9 whatever order the database returns. This order decides the merge sequence
        // and the catalog indexes.
        docs.sort(java.util.Comparator.comparingInt(d -> dto.getDocIds().indexOf(d.getId())));
        // Catches missing, deleted or foreign ids. It also rejects duplicates: [5, 5] matches one
        // row against two requested ids, so 1 != 2 throws.
        if (docs.size() != dto.getDocIds().size()) {
            throw new BizException(PersonalConstants.CODE_DOC_NOT_FOUND, "部分文档不存在或不属于当前用户");
        }
        // Every source must be OFD; the first non-OFD document aborts the request before any task
        // row is saved.
        for (PersonalDoc doc : docs) {
            if (!PersonalConstants.isOfdType(doc.getFileType())) {
                throw new BizException(PersonalConstants.CODE_DOC_NOT_OFD,
                        "仅 OFD 文件支持合并；文档 " + doc.getId() + " 类型：" + doc.getFileType());
            }
        }
        // Built from the request ids, so [7, 3, 9] is stored as "[7,3,9]".
        String sourceDocIdsJson = "[" + dto.getDocIds().stream().map(String::valueOf)
                .collect(Collectors.joining(",")) + "]";

        PersonalDocTask task = new PersonalDocTask();
        task.setUserId(userId);
        task.setTaskType("MERGE");
        task.setTaskStatus(PersonalTaskStatus.PENDING.getCode());
        // The folder id is kept on the task so ensureTaskOutputInPersonalDoc can file the merged
        // output there; null or 0 later means the user's root folder.
        task.setFolderId(dto.getFolderId());
        task.setSourceDocIds(sourceDocIdsJson);
        task.setProgress(0);
        task.setCreateBy(userId);
        task.setExpireTime(LocalDateTime.now().plusHours(PersonalConstants.TASK_OUTPUT_TTL_HOURS));
        // Saved before the call so the generated id can be passed as taskId inside params.
        save(task);

        // 调用 med-process executeProcess，走 MERGE_FILES_WITH_CATALOG（合并 + 目录书签）
        String failMsg = null;
        // As in submitConvert, any exception from building the request, calling the service or
        // updating the row marks the task FAILED.
        try {
            Map<String, Object> request = new HashMap<>();
            // Merges go through the generic executeProcess entry, with the ability code selecting
            // a merge that also builds a catalog.
            request.put("abilityCode", "MERGE_FILES_WITH_CATALOG");

            Map<String, Object> params = new HashMap<>();

            // 构造 sourceFileUrls + sm4KeyHexes：
            // 复制模式传来源文件 ID（source_index_id 即 files_info.id）；否则传 storeKey + sm4KeyHex；两者都没有则跳过该文档。
            List<String> sourceFileUrls = new java.util.ArrayList<>(docs.size());
            // sourceFileUrls and sm4KeyHexes are filled in step, so both lists have the same
            // length and position i in one matches position i in the other. File-id entries pair
            // with a null key.
            List<String> sm4KeyHexes = new java.util.ArrayList<>(docs.size());
            // 实际参与合并的文档，与 sourceFileUrls 同序，目录节点据此生成
            List<PersonalDoc> mergedDocs = new java.util.ArrayList<>(docs.size());
            // A HOSPITAL_COPY document with a source index id is sent by that id with a null key.
            // Otherwise a document with a store key is sent by key with its own SM4 key. A
            // document with neither is skipped with only a warning, so fewer files than requested
            // can be merged.
            for (PersonalDoc doc : docs) {
                if (PersonalDocSourceType.HOSPITAL_COPY.getCode().equals(doc.getSourceType()) && doc.getSourceIndexId() != null) {
                    sourceFileUrls.add(String.valueOf(doc.getSourceIndexId()));
                    sm4KeyHexes.add(null);
                    mergedDocs.add(doc);
                } else if (StringUtils.hasText(doc.getStoreKey())) {
                    sourceFileUrls.add(doc.getStoreKey());
                    sm4KeyHexes.add(doc.getSm4KeyHex());
                    mergedDocs.add(doc);
                } else {
                    log.warn("[merge] 文档无 fileId 也无 storeKey，跳过: personalDocId={}", doc.getId());
                }
            }
            // Both lists go out in the same order as mergedDocs.
            params.put("sourceFileUrls", sourceFileUrls);
            params.put("sm4KeyHexes", sm4KeyHexes);

            // 合并后输出文件名，未指定时按文档数和时间戳生成
            String mergedFileName = StringUtils.hasText(dto.getMergedFileName())
                    ? dto.getMergedFileName()
                    : "合并_" + docs.size() + "份文档_" + System.currentTimeMillis() + ".ofd";
            // A default name uses docs.size(), the requested count, which can differ from the
            // number actually merged when documents were skipped.
            params.put("outputFileName", mergedFileName);

            // catalogs：每份子文件作为根节点下的一个目录节点，pageIndex=0 表示从该文件第一页开始
            List<Map<String, Object>> children = new java.util.ArrayList<>(mergedDocs.size());
            // Catalog positions are 0-based, but the fallback name is 1-based: the third unnamed
            // file becomes "文件3".
            for (int i = 0; i < mergedDocs.size(); i++) {
                Map<String, Object> fileNode = new HashMap<>();
                String docName = mergedDocs.get(i).getFileName();
                if (!StringUtils.hasText(docName)) docName = "文件" + (i + 1);
                fileNode.put("name", docName);
                // Index i points into mergedDocs and sourceFileUrls, which follow the order of
                // dto.getDocIds(). Each node starts at page 0 of its own file.
                fileNode.put("fileIndexes", java.util.Collections.singletonList(i));
                // Both the page and the file offset are 0, so each catalog entry points at the
                // start of the file named by fileIndexes.
                fileNode.put("pageIndex", 0);
                fileNode.put("fileIndex", 0);
                children.add(fileNode);
            }
            // The root catalog node takes the output name without its last extension: "report.ofd"
            // becomes "report". The dotIdx > 0 check leaves a name such as ".ofd" unchanged
            // instead of producing an empty string.
            String rootName = mergedFileName;
            int dotIdx = rootName.lastIndexOf('.');
            if (dotIdx > 0) rootName = rootName.substring(0, dotIdx);
            Map<String, Object> root = new HashMap<>();
            root.put("name", rootName);
            root.put("children", children);
            // The catalog is a single root whose children are the per-file nodes.
            params.put("catalogs", java.util.Collections.singletonList(root));

            // addWatermark / generateCatalog：仅在开启时透传
            if (Boolean.TRUE.equals(dto.getAddWatermark())) params.put("addWatermark", Boolean.TRUE);
            if (Boolean.TRUE.equals(dto.getGenerateCatalog())) params.put("generateCatalog", Boolean.TRUE);

            // taskId 透传给 med-process
            params.put("taskId", String.valueOf(task.getId()));

            // Everything except abilityCode travels nested under "params".
            request.put("params", params);

            log.debug("提交合并任务(MERGE_FILES_WITH_CATALOG): taskId={}, sourceCount={}, outputFileName={}",
                    task.getId(), sourceFileUrls.size(), mergedFileName);

            // executeProcess replies with different keys from convertOfd: resultFileUrl for the
            // output and outputFileName only for the name.
            Result<Map<String, Object>> response = processFeignClient.executeProcess(request);
            // Same failure handling as submitConvert: FAILED, with the service message or a fixed
            // fallback text.
            if (response == null || !response.isSuccess()) {
                failMsg = response != null && response.getMsg() != null ? response.getMsg() : "med-process 调用失败";
                task.setTaskStatus(PersonalTaskStatus.FAILED.getCode());
                task.setErrorMsg(failMsg);
                updateById(task);
            } else {
                // RUNNING is the default; SUCCESS requires a non-blank resultFileUrl in the data
                // map.
                task.setTaskStatus(PersonalTaskStatus.RUNNING.getCode());
                // executeProcess 返回 resultFileUrl 作为产物路径
                if (response.getData() != null) {
                    Map<String, Object> data = response.getData();
                    // A non-String or blank resultFileUrl leaves the output key unset, so the task
                    // stays RUNNING.
                    if (data.get("resultFileUrl") instanceof String storeKey && StringUtils.hasText(storeKey)) {
                        task.setOutputStoreKey(storeKey);
                    }
                    // Unlike the convert path, fileName is not consulted here.
                    if (data.get("outputFileName") instanceof String outputFileName && StringUtils.hasText(outputFileName)) {
                        task.setOutputFileName(outputFileName);
                    }
                    if (data.get("fileSize") instanceof Number size) {
                        task.setOutputFileSize(size.longValue());
                    }
                    // Same rule as conversion: SUCCESS and progress 100 only with a store key.
                    if (StringUtils.hasText(task.getOutputStoreKey())) {
                        task.setTaskStatus(PersonalTaskStatus.SUCCESS.getCode());
                        task.setProgress(100);
                    }
                }
                updateById(task);
                // Filing uses the folder id saved on the task; filing errors are logged inside and
                // do not change the task row.
                if (PersonalTaskStatus.SUCCESS.getCode().equals(task.getTaskStatus())) {
                    ensureTaskOutputInPersonalDoc(task);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged with the task id and turned into a FAILED row plus a message.
            log.error("调用 med-process 合并失败(MERGE_FILES_WITH_CATALOG): taskId={}", task.getId(), e);
            failMsg = "med-process 调用异常: " + e.getMessage();
            task.setTaskStatus(PersonalTaskStatus.FAILED.getCode());
            task.setErrorMsg(failMsg);
            updateById(task);
        }

        // Thrown after the FAILED row is written; noRollbackFor keeps that row committed.
        if (failMsg != null) {
            throw new BizException(500, "提交合并任务失败：" + failMsg);
        }

        // doc_count records the requested document count, not the number actually merged.
        Map<String, Object> detail = new HashMap<>();
        detail.put("doc_count", docs.size());
        detail.put("task_id", task.getId());
        docLogService.log(userId, null, null, PersonalDocActionType.TASK_MERGE_SUBMIT, detail, null);
        return toVO(task);
    }

    @Override
    public PersonalDocTaskVO getProgress(String userId, Long taskId) {
        // Returns the stored row as is; this method does not query the processing service.
        PersonalDocTask task = getOwnedTaskOrThrow(userId, taskId);
        return toVO(task);
    }

    @Override
    public String getOutputStoreKeyForDownload(String userId, Long taskId) {
        PersonalDocTask task = getOwnedTaskOrThrow(userId, taskId);
        // Only SUCCESS tasks can be downloaded; any other status returns code 41010 with the
        // current status.
        if (!PersonalTaskStatus.SUCCESS.getCode().equals(task.getTaskStatus())) {
            throw new BizException(41010,
                    "任务未完成，无法下载；当前状态：" + task.getTaskStatus());
        }
        // A null expiry counts as expired, as does any time before now.
        if (task.getExpireTime() == null || task.getExpireTime().isBefore(LocalDateTime.now())) {
            throw new BizException(PersonalConstants.CODE_TASK_EXPIRED, "任务产物已过期");
        }
        // Guards SUCCESS rows that lack a store key; the same code 41010 is used as for unfinished
        // tasks.
        if (!StringUtils.hasText(task.getOutputStoreKey())) {
            throw new BizException(41010, "任务产物存储路径缺失");
        }
        Map<String, Object> detail = new HashMap<>();
        detail.put("task_id", taskId);
        detail.put("file_size", task.getOutputFileSize());
        // The download is audited before the key is returned; the file content itself is not read
        // here.
        docLogService.log(userId, null, null, PersonalDocActionType.TASK_DOWNLOAD_OUTPUT, detail, null);
        return task.getOutputStoreKey();
    }

    @Override
    public PageResult<PersonalDocTaskVO> listTasks(String userId, Integer pageNum, Integer pageSize,
                                                   String status, String taskType) {
        // pageNum and pageSize are passed unchecked to the MyBatis-Plus Page, and the same values
        // are echoed in the result.
        Page<PersonalDocTask> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<PersonalDocTask> wrapper = new LambdaQueryWrapper<PersonalDocTask>()
                .eq(PersonalDocTask::getUserId, userId)
                .eq(PersonalDocTask::getDeleted, 0);
        // Filters are optional and upper-cased, so "success" matches stored "SUCCESS"; a blank
        // value means no filter.
        if (StringUtils.hasText(status)) {
            wrapper.eq(PersonalDocTask::getTaskStatus, status.toUpperCase());
        }
        if (StringUtils.hasText(taskType)) {
            wrapper.eq(PersonalDocTask::getTaskType, taskType.toUpperCase());
        }
        // Newest tasks come first.
        wrapper.orderByDesc(PersonalDocTask::getCreateTime);
        Page<PersonalDocTask> result = page(page, wrapper);
        List<PersonalDocTaskVO> voList = result.getRecords().stream().map(this::toVO).collect(Collectors.toList());
        // The total comes from the paged query, so it counts all matching rows, not just this
        // page.
        return PageResult.of(result.getTotal(), pageNum, pageSize, voList);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 5)
    public void cancel(String userId, Long taskId) {
        PersonalDocTask task = getOwnedTaskOrThrow(userId, taskId);
        // The current status must map to a known enum value; cancellable() on it decides whether
        // the change is allowed.
        PersonalTaskStatus current = PersonalTaskStatus.fromCode(task.getTaskStatus());
        if (!current.cancellable()) {
            throw new BizException(400, "当前状态不允许取消：" + current.getLabel());
        }
        // Only the local row changes to CANCELLED; no call is sent to processFeignClient here.
        task.setTaskStatus(PersonalTaskStatus.CANCELLED.getCode());
        updateById(task);
        Map<String, Object> detail = new HashMap<>();
        detail.put("task_id", taskId);
        docLogService.log(userId, null, null, PersonalDocActionType.TASK_CANCEL, detail, null);
        log.info("取消个人库任务: userId={}, taskId={}", userId, taskId);
    }

    /**
     * 清理已结束的任务：对 SUCCESS + FAILED + CANCELLED 且 createTime < threshold 的任务：
     *   1. SUCCESS 任务调 MinIO 删除产物（仍被未删除的个人文档使用的保留）；
     *   2. 置 t_personal_doc_task.deleted=1。
     */
    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 60)
    public PersonalDocTaskCleanResultVO cleanFinished(String userId, Integer beforeDays) {
        // A null value defaults to 7 days, and values below 1 are raised to 1: 0 or -5 both become
        // 1.
        int days = Math.max(1, beforeDays == null ? 7 : beforeDays);
        // Rows older than this many days are eligible; a row created exactly at the threshold is
        // kept because the comparison is strict.
        LocalDateTime threshold = LocalDateTime.now().minusDays(days);

        // Only SUCCESS, FAILED and CANCELLED rows are picked; PENDING and RUNNING rows are never
        // cleaned here.
        List<PersonalDocTask> tasks = lambdaQuery()
                .eq(PersonalDocTask::getUserId, userId)
                .eq(PersonalDocTask::getDeleted, 0)
                .in(PersonalDocTask::getTaskStatus,
                        PersonalTaskStatus.SUCCESS.getCode(),
                        PersonalTaskStatus.FAILED.getCode(),
                        PersonalTaskStatus.CANCELLED.getCode())
                .lt(PersonalDocTask::getCreateTime, threshold)
                .list();

        int cleanedCount = 0;
        int cleanedMinioCount = 0;
        long freedBytes = 0L;
        // The rows are loaded once and handled one at a time inside a single 60-second
        // transaction.
        for (PersonalDocTask task : tasks) {
            // Only SUCCESS tasks have their output object deleted. freedBytes counts only deletes
            // that succeeded and have a known size.
            // An output filed into the personal library is kept while a live document uses it.
            if (PersonalTaskStatus.SUCCESS.getCode().equals(task.getTaskStatus())
                    && StringUtils.hasText(task.getOutputStoreKey())
                    && personalDocMapper.selectCount(new LambdaQueryWrapper<PersonalDoc>()
                            .eq(PersonalDoc::getStoreKey, task.getOutputStoreKey())
                            .eq(PersonalDoc::getDeleted, 0)) == 0) {
                // A failed storage delete is only logged; the row below is still soft-deleted, and
                // neither count nor size is added for that object.
                try {
                    storageService.delete(task.getOutputStoreKey());
                    cleanedMinioCount++;
                    if (task.getOutputFileSize() != null) freedBytes += task.getOutputFileSize();
                } catch (Exception e) {
                    log.warn("删除 MinIO 产物失败: taskId={}, key={}", task.getId(), task.getOutputStoreKey(), e);
                }
            }
            // Soft-deletes by id, whatever happened to the stored object.
            lambdaUpdate()
                    .eq(PersonalDocTask::getId, task.getId())
                    .set(PersonalDocTask::getDeleted, 1)
                    .update();
            // Counts every row handled, including FAILED and CANCELLED ones that have no stored
            // object.
            cleanedCount++;
        }

        // A cleanup audit entry is written even when no rows matched, with zero counts.
        Map<String, Object> detail = new HashMap<>();
        detail.put("cleaned_count", cleanedCount);
        detail.put("cleaned_minio_count", cleanedMinioCount);
        detail.put("freed_bytes", freedBytes);
        detail.put("before_days", days);
        docLogService.log(userId, null, null, PersonalDocActionType.TASK_CLEAN, detail, null);

        PersonalDocTaskCleanResultVO vo = new PersonalDocTaskCleanResultVO();
        vo.setCleanedCount(cleanedCount);
        vo.setCleanedMinioCount(cleanedMinioCount);
        vo.setFreedBytes(freedBytes);
        return vo;
    }

    /**
     * Ownership check for one document; the caller gets the document or a BizException.
     */
    private PersonalDoc getOwnedDocOrThrow(String userId, Long docId) {
        if (docId == null) {
            throw new BizException(PersonalConstants.CODE_DOC_NOT_FOUND, "文档ID不能为空");
        }
        PersonalDoc doc = personalDocMapper.selectById(docId);
        // Missing, deleted and other users' documents all fail with the same code.
        if (doc == null || doc.getDeleted() == 1 || !userId.equals(doc.getUserId())) {
            throw new BizException(PersonalConstants.CODE_DOC_NOT_FOUND, "文档不存在或不属于当前用户: " + docId);
        }
        return doc;
    }

    /**
     * Task counterpart of getOwnedDocOrThrow, used by progress, download and cancel.
     */
    private PersonalDocTask getOwnedTaskOrThrow(String userId, Long taskId) {
        if (taskId == null) {
            throw new BizException(PersonalConstants.CODE_TASK_NOT_FOUND, "任务ID不能为空");
        }
        PersonalDocTask task = getById(taskId);
        // Missing, deleted and other users' tasks all fail with the same code.
        if (task == null || task.getDeleted() == 1 || !userId.equals(task.getUserId())) {
            throw new BizException(PersonalConstants.CODE_TASK_NOT_FOUND, "任务不存在或不属于当前用户: " + taskId);
        }
        return task;
    }

    /**
     * Maps a task row to the response view; this mapping is used by both submit methods, progress
     * and listing.
     */
    private PersonalDocTaskVO toVO(PersonalDocTask task) {
        PersonalDocTaskVO vo = new PersonalDocTaskVO();
        vo.setTaskId(task.getId());
        vo.setTaskType(task.getTaskType());
        vo.setStatus(task.getTaskStatus());
        // A null progress is shown as 0.
        vo.setProgress(task.getProgress() != null ? task.getProgress() : 0);
        vo.setTargetFormat(task.getTargetFormat());
        vo.setErrorMsg(task.getErrorMsg());
        vo.setOutputFileName(task.getOutputFileName());
        vo.setOutputFileSize(task.getOutputFileSize());
        vo.setExpireTime(task.getExpireTime());
        vo.setCreateTime(task.getCreateTime());
        // An unknown status code is shown as its raw code instead of failing the whole response.
        try {
            PersonalTaskStatus status = PersonalTaskStatus.fromCode(task.getTaskStatus());
            vo.setStatusDesc(status.getLabel());
        } catch (Exception ignored) {
            vo.setStatusDesc(task.getTaskStatus());
        }
        return vo;
    }

    /**
     * 个人库任务产物（转换 / 合并）入库到个人库.
     *
     * <p>仅处理 {@code task_status=SUCCESS} 且 {@code output_store_key} 非空的任务；
     * 产物落到任务 {@code folder_id} 指定的目录，空或 0 时落到当前用户根目录，
     * 并以 {@code source_type=OPERATION_RESULT}、{@code source_index_id=taskId} 记录来源。</p>
     *
     * <p>幂等性：同用户同目录同 storeKey 已存在未删除记录时跳过。
     * 入库失败只记录日志，不影响任务本身的状态。</p>
     *
     * @param task 状态为 SUCCESS 的任务实体
     */
    private void ensureTaskOutputInPersonalDoc(PersonalDocTask task) {
        // Quietly does nothing unless the task is SUCCESS and has both an output store key and a
        // user id.
        if (task == null) return;
        if (!PersonalTaskStatus.SUCCESS.getCode().equals(task.getTaskStatus())) return;
        if (!StringUtils.hasText(task.getOutputStoreKey())) return;
        if (!StringUtils.hasText(task.getUserId())) return;
        try {
            String userId = task.getUserId();
            // The folder chosen here is also the folder used in the duplicate check and the audit
            // entry.
            Long targetFolderId = task.getFolderId();
            // folderId 空/0 → ensure 到当前用户根目录
            if (targetFolderId == null || targetFolderId == 0L) {
                // Null or 0 means the user's root folder, which ensureRootFolder returns or
                // creates.
                PersonalFolder root = folderService.ensureRootFolder(userId);
                targetFolderId = root.getId();
            } else {
                // 校验目录归属
                PersonalFolder targetFolder = folderService.getOwnedFolderOrThrow(userId, targetFolderId);
                // If the saved folder does not belong to the user, getOwnedFolderOrThrow throws;
                // the outer catch then logs the error and no document is created.
                targetFolderId = targetFolder.getId();
            }
            // 幂等：同目录同 storeKey 已存在未删除记录则跳过
            Long exists = personalDocMapper.selectCount(new LambdaQueryWrapper<PersonalDoc>()
                    .eq(PersonalDoc::getUserId, userId)
                    .eq(PersonalDoc::getFolderId, targetFolderId)
                    .eq(PersonalDoc::getStoreKey, task.getOutputStoreKey())
                    .eq(PersonalDoc::getDeleted, 0));
            // A live document with the same user, folder and store key makes the call a no-op, so
            // repeated filing of one task output does not create duplicates.
            if (exists != null && exists > 0) {
                log.debug("任务产物已存在于个人库，跳过入馆: userId={}, taskId={}, storeKey={}",
                        userId, task.getId(), task.getOutputStoreKey());
                return;
            }
            // The new document has no patient or title metadata; its origin is given by the source
            // type and the task id below.
            PersonalDoc doc = new PersonalDoc();
            doc.setUserId(userId);
            doc.setFolderId(targetFolderId);
            doc.setFileId(null);
            // 标记为操作产物来源
            doc.setSourceType(PersonalDocSourceType.OPERATION_RESULT.getCode());
            // source_index_id 记录任务 ID，用于反向定位
            doc.setSourceIndexId(task.getId());
            // The user-facing names are left null; only fileName carries a name.
            doc.setSourceDocTitle(null);
            doc.setCustomTitle(null);
            doc.setPatientId(null);
            doc.setPatientName(null);
            doc.setDiagnosis(null);
            doc.setDocCategory(null);
            // fileName：task.outputFileName 为主；空时按任务类型兜底
            String fileName = task.getOutputFileName();
            // Fallback name from the task id and type: MERGE task 12 gives "任务12_产物.ofd", a
            // CONVERT task with target "PDF" gives ".pdf", and any other case gives ".bin".
            if (!StringUtils.hasText(fileName)) {
                // A null task type becomes "", which falls through to ".bin" unless a target
                // format rules otherwise.
                String taskType = task.getTaskType() == null ? "" : task.getTaskType().toUpperCase();
                String suffix;
                if ("CONVERT".equals(taskType) && StringUtils.hasText(task.getTargetFormat())) {
                    suffix = "." + task.getTargetFormat().toLowerCase();
                } else if ("MERGE".equals(taskType)) {
                    suffix = ".ofd";
                } else {
                    suffix = ".bin";
                }
                fileName = "任务" + task.getId() + "_产物" + suffix;
            }
            doc.setFileName(fileName);
            // fileType：按文件名后缀推断；未识别时转换任务取目标格式，否则按 OFD
            String lower = fileName.toLowerCase();
            // The type comes from the file name's extension, without regard to case.
            String fileType;
            // ".ofd-h" is also treated as OFD.
            if (lower.endsWith(".ofd") || lower.endsWith(".ofd-h")) fileType = "OFD";
            else if (lower.endsWith(".pdf")) fileType = "PDF";
            else if (lower.endsWith(".docx")) fileType = "DOCX";
            else if (lower.endsWith(".doc")) fileType = "DOC";
            else if (lower.endsWith(".html") || lower.endsWith(".htm")) fileType = "HTML";
            else if (lower.endsWith(".md")) fileType = "MARKDOWN";
            else if (lower.endsWith(".txt")) fileType = "TXT";
            else if (lower.endsWith(".zip")) fileType = "ZIP";
            else if (lower.endsWith(".png")) fileType = "PNG";
            else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) fileType = "JPG";
            else if ("CONVERT".equalsIgnoreCase(task.getTaskType()) && StringUtils.hasText(task.getTargetFormat())) {
                // An unlisted extension on a CONVERT task takes the target format, upper-cased.
                fileType = task.getTargetFormat().toUpperCase();
            } else {
                // Any other unlisted case, including MERGE outputs without a known extension, is
                // recorded as OFD.
                fileType = "OFD";
            }
            doc.setFileType(fileType);
            doc.setFileSize(task.getOutputFileSize());
            // The document shares the task's store key. cleanFinished counts live documents with
            // this key and keeps the object while one exists.
            doc.setStoreKey(task.getOutputStoreKey());
            // The record is marked as MinIO storage with no encryption type and no SM4 key.
            doc.setStoreType("MINIO");
            doc.setEncryptType("NONE");
            doc.setSm4KeyHex(null);
            doc.setSm3Hash(null);
            doc.setMimeType(null);
            // The upload time is the task's creation time when known, otherwise now.
            doc.setUploadTime(task.getCreateTime() != null ? task.getCreateTime() : LocalDateTime.now());
            doc.setLastViewTime(null);
            doc.setViewCount(0);
            doc.setPinFlag(0);
            // Every task type other than MERGE is labelled as a conversion in the remark.
            doc.setRemark("个人库" + ("MERGE".equalsIgnoreCase(task.getTaskType()) ? "合并" : "转换") + "产物，任务ID：" + task.getId());
            doc.setCreateBy(userId);
            doc.setUpdateBy(userId);
            doc.setDeleted(0);
            // After the insert, doc.getId() holds the id assigned to the new row, and the log and
            // audit lines below use it.
            personalDocMapper.insert(doc);
            log.info("任务产物已入馆到个人库: userId={}, taskId={}, docId={}, storeKey={}",
                    userId, task.getId(), doc.getId(), task.getOutputStoreKey());
            // 审计：入库成功
            Map<String, Object> detail = new HashMap<>();
            detail.put("doc_id", doc.getId());
            detail.put("task_id", task.getId());
            detail.put("task_type", task.getTaskType());
            detail.put("source_type", PersonalDocSourceType.OPERATION_RESULT.getCode());
            // The audit records the target folder, unlike the task-level entries, which pass null
            // for it.
            docLogService.log(userId, doc.getId(), targetFolderId,
                    PersonalDocActionType.DOC_IMPORT_OPERATION, detail, null);
        } catch (Exception e) {
            // 入库失败只记录日志，不影响任务本身状态
            log.error("任务产物入馆失败，不影响任务本身状态: userId={}, taskId={}, storeKey={}",
                    task.getUserId(), task.getId(), task.getOutputStoreKey(), e);
        }
    }
}
