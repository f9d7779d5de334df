/*
 * Builds one Elasticsearch document per file from MySQL rows and writes it to a single index over
 * plain HTTP through RestTemplate. A queue listener syncs one file at once, and a five-minute
 * scheduled scan retries tasks that failed or were queued. buildEsDocument reads the type, OCR
 * page, tag and annotation rows and turns them into a nested map, and upsertToEs PUTs that map by
 * file id. The bulk path sends the same map, and a failure on either path writes a FAILED sync log
 * and inserts a PENDING retry task for the scan to pick up. Separate methods delete, list and
 * search documents in the same index.
 */
package com.weldanex.index.service.sync;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.mq.event.DocGeneratedEvent;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.index.config.IndexRabbitMqConfig;
import com.weldanex.index.dto.EsDocPageVO;
import com.weldanex.index.entity.FilesAnnotation;
import com.weldanex.index.entity.FilesContent;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.entity.FilesTagRelation;
import com.weldanex.index.entity.FilesType;
import com.weldanex.index.entity.SyncEsTasks;
import com.weldanex.index.entity.SyncLogs;
import com.weldanex.index.mapper.FilesAnnotationMapper;
import com.weldanex.index.mapper.FilesContentMapper;
import com.weldanex.index.mapper.FilesInfoMapper;
import com.weldanex.index.mapper.FilesTagRelationMapper;
import com.weldanex.index.mapper.FilesTypeMapper;
import com.weldanex.index.mapper.SyncEsTasksMapper;
import com.weldanex.index.mapper.SyncLogsMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * ES同步服务 - 负责将MySQL数据同步到Elasticsearch
 * <p>
 * 触发时机:
 * 1. MQ事件实时同步 (DocGeneratedEvent)
 * 2. @Scheduled 定时补偿 - 每5分钟扫描未同步任务
 * <p>
 * 同步策略:
 * - Upsert覆盖 (_doc PUT) 保证幂等性，重复同步不会产生脏数据
 * - 失败自动重试: 最多3次，指数退避
 */
@Service
public class EsSyncService {

    private static final Logger log = LoggerFactory.getLogger(EsSyncService.class);

    /**
     * Used for every Elasticsearch call: the single PUT, the bulk POST, the DELETE and both
     * _search POSTs.
     */
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    private final FilesInfoMapper filesInfoMapper;
    private final FilesTypeMapper filesTypeMapper;
    private final FilesContentMapper filesContentMapper;
    private final FilesTagRelationMapper tagRelationMapper;
    private final FilesAnnotationMapper filesAnnotationMapper;
    private final SyncEsTasksMapper syncEsTasksMapper;
    private final SyncLogsMapper syncLogsMapper;

    /**
     * Base URL that every request path is appended to, so it must have no trailing slash;
     * "/index/_doc/id" is built by plain string concatenation.
     */
    @Value("${elasticsearch.url:http://localhost:9200}")
    private String esUrl;

    /**
     * Index written, deleted and searched by every method here, and also stored as the target in
     * sync logs and retry tasks.
     */
    private static final String INDEX_NAME = "medical_doc_index";
    private static final int BATCH_SIZE = 50;
    /**
     * The scan runs only tasks whose retry_count is below this value, so a task stops being picked
     * up after its third counted attempt; createRetryTask also stores it as the task's maxRetry.
     */
    private static final int MAX_RETRY = 3;

    public EsSyncService(RestTemplate restTemplate,
                         ObjectMapper objectMapper,
                         FilesInfoMapper filesInfoMapper,
                         FilesTypeMapper filesTypeMapper,
                         FilesContentMapper filesContentMapper,
                         FilesTagRelationMapper tagRelationMapper,
                         FilesAnnotationMapper filesAnnotationMapper,
                         SyncEsTasksMapper syncEsTasksMapper,
                         SyncLogsMapper syncLogsMapper) {
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        this.filesInfoMapper = filesInfoMapper;
        this.filesTypeMapper = filesTypeMapper;
        this.filesContentMapper = filesContentMapper;
        this.tagRelationMapper = tagRelationMapper;
        this.filesAnnotationMapper = filesAnnotationMapper;
        this.syncEsTasksMapper = syncEsTasksMapper;
        this.syncLogsMapper = syncLogsMapper;
    }

    // =====================================================================
    //                        实时同步 (MQ事件触发)
    // =====================================================================

    /**
     * MQ事件实时同步
     *
     * @param event 文档生成事件
     */
    @RabbitListener(queues = IndexRabbitMqConfig.DOC_GENERATED_QUEUE)
    @Transactional(rollbackFor = Exception.class)
    public void onDocGenerated(DocGeneratedEvent event) {
        String docId = event.getDocId();
        log.info("[ES-Sync] 收到文档生成事件: docId={}", docId);

        try {
            // docId must be a plain decimal long; a blank or non-numeric id returns quietly, with
            // no log row and no retry task.
            Long fileId = parseFileId(docId);
            if (fileId == null) {
                return;
            }

            // Same path the scheduler uses, tagged REALTIME/MQ_EVENT; any exception from the
            // reads, the mapping or the HTTP PUT lands in the catch below.
            syncSingleFile(fileId, "REALTIME", "MQ_EVENT");

        } catch (Exception e) {
            // The catch does not rethrow, so the listener returns normally, and the FAILED log and
            // the retry task are written inside this method's transaction. Retrying is left to
            // syncPendingTasks.
            log.error("[ES-Sync] 实时同步失败: docId={}, error={}", docId, e.getMessage(), e);
            recordSyncLog(docId, "med-process", INDEX_NAME, "SYNC", null, "FAILED", null,
                    e.getMessage(), "SYSTEM");

            // 创建重试任务
            createRetryTask(docId, "INCREMENTAL", e.getMessage());
        }
    }

    // =====================================================================
    //                        定时补偿同步
    // =====================================================================

    /**
     * 定时任务: 每5分钟扫描PENDING/FAILED任务进行补偿同步
     * initialDelay 60秒后首次执行
     */
    @Scheduled(fixedDelay = 300000, initialDelay = 60000)
    public void syncPendingTasks() {
        log.info("[ES-Sync] 定时同步任务开始扫描...");

        // 查询待执行的同步任务
        LambdaQueryWrapper<SyncEsTasks> wrapper = new LambdaQueryWrapper<>();
        // The scan takes only PENDING or FAILED tasks with fewer than MAX_RETRY attempts whose
        // next sync time is unset or has come, earliest first, at most 50 per run. Any others
        // wait for a later run, so the backoff set on failure applies.
        wrapper.in(SyncEsTasks::getStatus, List.of("PENDING", "FAILED"))
                .apply("retry_count < {0}", MAX_RETRY)
                .and(w -> w.isNull(SyncEsTasks::getNextSyncTime).or().le(SyncEsTasks::getNextSyncTime, LocalDateTime.now()))
                .orderByAsc(SyncEsTasks::getNextSyncTime)
                .last("LIMIT 50");

        // With fixedDelay the next run starts 5 minutes after this one ends, so runs never
        // overlap. The LIMIT of 50 caps each run, and any backlog beyond that is taken by later
        // runs.
        List<SyncEsTasks> tasks = syncEsTasksMapper.selectList(wrapper);

        if (tasks.isEmpty()) {
            log.debug("[ES-Sync] 无待同步任务");
            return;
        }

        log.info("[ES-Sync] 发现{}个待同步任务", tasks.size());

        int successCount = 0;
        int failCount = 0;

        // Tasks run one after another. A failure in one task is caught per task, so the rest of
        // the batch still runs.
        for (SyncEsTasks task : tasks) {
            try {
                // 更新状态为同步中
                task.setStatus("SYNCING");
                // The SYNCING status is saved before the sync starts. The scan only selects
                // PENDING and FAILED, so a task whose run stops before the final update stays in
                // SYNCING and is not selected again.
                syncEsTasksMapper.updateById(task);

                // A task with no fileId skips the sync yet still falls through to SUCCESS below.
                Long fileId = task.getFileId();
                if (fileId != null) {
                    syncSingleFile(fileId, task.getSyncType(), "SCHEDULER");
                }

                // 标记成功
                task.setStatus("SUCCESS");
                // A successful run also counts toward retryCount. Its status is now SUCCESS, which
                // the scan never selects again.
                task.setLastSyncTime(LocalDateTime.now());
                task.setRetryCount(task.getRetryCount() + 1);
                syncEsTasksMapper.updateById(task);

                successCount++;

            } catch (Exception e) {
                // 标记失败 + 计算下次重试时间(指数退避)
                task.setStatus("FAILED");
                // Keeps the stored message at most 1000 characters plus "..." (see truncateError).
                task.setErrorMessage(truncateError(e.getMessage()));
                task.setRetryCount(task.getRetryCount() + 1);
                // The delay uses the count after the increment. Example: a first failure moves
                // retryCount from 0 to 1, so the task waits 10 minutes, and a second failure waits
                // 20 minutes. After the third failure retry_count is 3, which fails "retry_count <
                // 3", so the task stays FAILED and is never scanned again.
                task.setNextSyncTime(calculateNextRetry(task.getRetryCount()));
                syncEsTasksMapper.updateById(task);

                failCount++;

                recordSyncLog(String.valueOf(task.getFileId()), "med-process", INDEX_NAME,
                        "SYNC", null, "FAILED", null, e.getMessage(), "SCHEDULER");
            }
        }

        log.info("[ES-Sync] 定时同步完成: success={}, fail={}", successCount, failCount);
    }

    // =====================================================================
    //                        核心同步逻辑: 单篇文档构建ES文档
    // =====================================================================

    /**
     * 同步单个文件到ES
     * 聚合 file_info + file_type + file_content + file_tag_relation + file_annotation → 单个ES Document
     *
     * @param fileId    文件ID
     * @param syncType  同步类型: REALTIME/INCREMENTAL 等
     * @param operator  操作人
     */
    public void syncSingleFile(Long fileId, String syncType, String operator) {
        // Wall-clock start time; the elapsed milliseconds go into the sync log's duration.
        long startTime = System.currentTimeMillis();

        // 1. 查询文件元数据
        FilesInfo fileInfo = filesInfoMapper.selectById(fileId);
        // A missing or soft-deleted file returns without touching Elasticsearch and without a log.
        // A scheduled task for it still ends up SUCCESS, because nothing is thrown.
        if (fileInfo == null || fileInfo.getDeleted() != 0) {
            log.warn("[ES-Sync] 文件不存在或已删除: fileId={}", fileId);
            return;
        }

        // 2-6. 聚合类型、页面、标签与批注，构建ES文档
        Map<String, Object> esDoc = buildEsDocument(fileInfo);

        // 7. Upsert写入Elasticsearch (PUT _doc 保证幂等性)
        upsertToEs(String.valueOf(fileId), esDoc);

        // Cast to int for the log column, which holds up to about 24 days in milliseconds.
        long duration = System.currentTimeMillis() - startTime;

        // 8. 记录同步日志
        recordSyncLog(String.valueOf(fileId), "med-process", INDEX_NAME, syncType, null,
                "SUCCESS", (int) duration, null, operator);

        // The cast is sound because buildEsDocument always puts a List under "pages", even when
        // the file has no page rows.
        log.info("[ES-Sync] 文件同步成功: fileId={}, type={}, pages={}, cost={}ms",
                fileId, syncType, ((List<?>) esDoc.get("pages")).size(), duration);
    }

    /**
     * 聚合 file_type + file_content + file_tag_relation + file_annotation，构建该文件的完整ES文档
     * <p>syncSingleFile 与 bulkSync 共用，两条路径写入的文档相同。</p>
     */
    private Map<String, Object> buildEsDocument(FilesInfo fileInfo) {
        // Runs four independent queries keyed by this id, then hands every result to the mapping
        // overload. Both the single and the bulk path call it, so they emit identical documents.
        Long fileId = fileInfo.getId();

        // 2. 查询文件类型扩展信息
        LambdaQueryWrapper<FilesType> typeWrapper = new LambdaQueryWrapper<>();
        typeWrapper.eq(FilesType::getFileId, fileId);
        // selectOne expects at most one type row per file. With none, typeInfo is null and the
        // file-property fields are left out of the document.
        FilesType typeInfo = filesTypeMapper.selectOne(typeWrapper);

        // 3. 查询OCR页面内容
        LambdaQueryWrapper<FilesContent> contentWrapper = new LambdaQueryWrapper<>();
        // Only pages that are not deleted and whose extraction finished (DONE) are indexed, in
        // page order, so the pages array follows the document's page sequence.
        contentWrapper.eq(FilesContent::getFileId, fileId)
                .eq(FilesContent::getDeleted, 0)
                .eq(FilesContent::getExtractStatus, "DONE")
                .orderByAsc(FilesContent::getPageIndex);
        List<FilesContent> pages = filesContentMapper.selectList(contentWrapper);

        // 4. 查询标签
        LambdaQueryWrapper<FilesTagRelation> tagWrapper = new LambdaQueryWrapper<>();
        // Soft-deleted tag links are excluded; the remaining rows each add one tag code.
        tagWrapper.eq(FilesTagRelation::getFileId, fileId)
                .eq(FilesTagRelation::getDeleted, 0);
        List<FilesTagRelation> tagRelations = tagRelationMapper.selectList(tagWrapper);

        // 5. 查询印章/批注
        LambdaQueryWrapper<FilesAnnotation> annotWrapper = new LambdaQueryWrapper<>();
        // Sorting by page index keeps the annotations grouped per page, and inside the typed
        // arrays, in page order.
        annotWrapper.eq(FilesAnnotation::getFileId, fileId)
                .eq(FilesAnnotation::getDeleted, 0)
                .orderByAsc(FilesAnnotation::getPageIndex);
        List<FilesAnnotation> annotations = filesAnnotationMapper.selectList(annotWrapper);

        // 6. 构建ES文档
        return buildEsDocument(fileInfo, typeInfo, pages, tagRelations, annotations);
    }

    // =====================================================================
    //                        ES文档构建 (核心映射逻辑)
    // =====================================================================

    /**
     * 构建Elasticsearch文档结构
     * 将MySQL的关联数据映射为ES的扁平/嵌套结构
     * <p>
     * ES Document Schema (docId={fileId}):
     * {
     *   docId, docTitle, docType, docCategory,     // 基础信息
     *   fileSize, filePages, sm3Hash,               // 文件属性
     *   pages: [{ pageIndex, pageContent, ocrText, // 文本内容
     *              annotations: [...],             // 该页批注 (含bbox坐标)
     *              thumbnailUrl, previewUrl }],    // 缩略图/预览图URL
     *   stamps: [{ id, type, text, pageIndex,      // 印章专属字段
     *               imageUrl, approvalStatus, isApproved }],
     *   signatures: [...],                           // 签名数组
     *   formFields: [...],                           // 表单字段
     *   bookmarks: [...],                            // 书签树
     *   attachments: [...],                          // 附件
     *   tags: [...],                                 // 标签关联
     *   coverImgUrl,                                // 封面
     *   syncTime                                    // 同步时间戳
     * }
     *
     * @param fileInfo    文件元数据
     * @param typeInfo    文件类型扩展
     * @param pages       OCR页面列表
     * @param tagRelations 标签关联列表
     * @param annotations 印章/批注列表 (含bbox/page_index)
     * @return ES文档Map
     */
    private Map<String, Object> buildEsDocument(FilesInfo fileInfo, FilesType typeInfo,
                                                List<FilesContent> pages,
                                                List<FilesTagRelation> tagRelations,
                                                List<FilesAnnotation> annotations) {
        // Plain HashMap: key order in the JSON is not fixed, and Elasticsearch does not depend on
        // it.
        Map<String, Object> doc = new HashMap<>();

        // === 基础字段 ===
        doc.put("docId", String.valueOf(fileInfo.getId()));
        doc.put("docTitle", fileInfo.getName());
        doc.put("docType", fileInfo.getFileType());
        // Derived from the raw file type, for example "pdf" gives CLINICAL (see
        // mapFileTypeToCategory).
        doc.put("docCategory", mapFileTypeToCategory(fileInfo.getFileType()));
        doc.put("fileCode", fileInfo.getFileCode());
        doc.put("version", fileInfo.getVersion());
        doc.put("mimeType", fileInfo.getMimeType());
        doc.put("coverImgUrl", fileInfo.getCoverImgUrl());
        doc.put("createTime", fileInfo.getCreateTime());

        // === 文件属性 ===
        if (typeInfo != null) {
            // These keys appear only when a type row exists, so a file without one is indexed
            // without fileSize, filePages or sm3Hash rather than with nulls.
            doc.put("fileSize", typeInfo.getFileSize());
            doc.put("filePages", typeInfo.getFilePages());
            doc.put("sm3Hash", typeInfo.getHashValue());
            doc.put("storeType", typeInfo.getStoreType());
            doc.put("encryptType", typeInfo.getEncryptType());
            doc.put("typeState", typeInfo.getState());
        }

        // === 按page_index分组的内联批注聚合 ===
        // 每条annotation携带bbox+page_index
        Map<Integer, List<FilesAnnotation>> annotsByPage = new LinkedHashMap<>();
        // One pass over the annotations fills the page grouping and the four typed arrays
        // together. Every annotation goes into annotsByPage, and at most one typed array also gets
        // it, chosen by the type prefix.
        List<Map<String, Object>> stampsFlat = new ArrayList<>();
        List<Map<String, Object>> signaturesFlat = new ArrayList<>();
        List<Map<String, Object>> formFieldsFlat = new ArrayList<>();
        List<Map<String, Object>> bookmarksList = new ArrayList<>();

        // 按注释类型统计计数
        int totalAnnots = 0, stampCount = 0, sigCount = 0, formCount = 0, bookmarkCount = 0;
        // Insertion-ordered set, so each creator is listed once, in first-seen order; null names
        // are skipped.
        Set<String> creatorNames = new LinkedHashSet<>();

        // A null or empty list leaves every count at 0 and every array empty, so the count and
        // flag fields are always present.
        if (annotations != null && !annotations.isEmpty()) {
            for (FilesAnnotation annot : annotations) {
                totalAnnots++;
                String aType = annot.getAnnotType();
                if (annot.getCreatorName() != null) {
                    creatorNames.add(annot.getCreatorName());
                }

                // pageIndex分组 (annotation.page_index → PDF页码)
                int pIdx = annot.getPageIndex() != null ? annot.getPageIndex() : 0;
                // A null page index is grouped under 0. Example: a STAMP_ on page 2, a SIGNATURE_
                // on page 2 and a note with no page give {2: [stamp, signature], 0: [note]},
                // totalAnnots 3, stampCount 1 and sigCount 1.
                annotsByPage.computeIfAbsent(pIdx, k -> new ArrayList<>()).add(annot);

                // 按类型分流为专属数组
                if (aType != null && aType.startsWith("STAMP_")) {
                    // The checks run in order and each is null-guarded. A type matching none of
                    // the prefixes, or a null type, is counted only in totalAnnots and stays in
                    // the per-page lists.
                    stampsFlat.add(buildStampEsDoc(annot));
                    stampCount++;
                } else if (aType != null && aType.startsWith("SIGNATURE_")) {
                    signaturesFlat.add(buildSignatureEsDoc(annot));
                    sigCount++;
                } else if (aType != null && aType.startsWith("FORM_FIELD_")) {
                    formFieldsFlat.add(buildFormFieldEsDoc(annot));
                    formCount++;
                } else if (aType != null && (aType.equals("BOOKMARK") || aType.equals("BOOKMARK_FOLDER"))) {
                    bookmarksList.add(buildBookmarkEsDoc(annot));
                    bookmarkCount++;
                }
                // 其他类型的标注只保留在pages[].annotations[]中
            }
        }

        // === 计数/统计字段 ===
        doc.put("totalAnnotations", totalAnnots);
        doc.put("stampCount", stampCount);
        doc.put("signatureCount", sigCount);
        doc.put("formFieldCount", formCount);
        doc.put("bookmarkCount", bookmarkCount);
        // The flags are taken from the counts above, so they always agree with the typed arrays'
        // sizes.
        doc.put("hasStamp", stampCount > 0);
        doc.put("hasSignature", sigCount > 0);
        doc.put("hasAnnotation", totalAnnots > 0);
        doc.put("annotCreators", new ArrayList<>(creatorNames));

        // === 页面数组 (OCR结果 → 每页嵌入其annotation列表 含bbox/page_index) ===
        List<Map<String, Object>> pagesArray = new ArrayList<>();
        // Pages come only from content rows. An annotation whose page index has no DONE content
        // row is counted and placed in the typed arrays, but is embedded in no page.
        for (FilesContent page : pages) {
            Map<String, Object> pageMap = new HashMap<>();
            pageMap.put("pageIndex", page.getPageIndex());
            pageMap.put("pageContent", page.getPageContent());
            pageMap.put("ocrText", page.getOcrText());
            pageMap.put("textLength", page.getTextLength());
            // Null booleans and counts default to false or 0, so these keys always carry a value.
            pageMap.put("hasAnnotation", page.getHasAnnotation() != null ? page.getHasAnnotation() : false);
            pageMap.put("annotationCount", page.getAnnotationCount() != null ? page.getAnnotationCount() : 0);
            pageMap.put("thumbnailUrl", page.getThumbnailUrl());
            pageMap.put("previewUrl", page.getPreviewUrl());
            pageMap.put("extractMethod", page.getExtractMethod());
            pageMap.put("extractStatus", page.getExtractStatus());
            pageMap.put("isBlankPage", page.getIsBlankPage() != null ? page.getIsBlankPage() : false);

            // 该页所有annotation嵌入pages[].annotations[] (含bbox坐标)
            List<FilesAnnotation> pageAnnots = annotsByPage.getOrDefault(page.getPageIndex(), Collections.emptyList());
            // The lookup uses the content row's Integer page index. A content row with a null
            // index gets an empty list, because annotations with no page were filed under 0.
            List<Map<String, Object>> pageAnnotDocs = new ArrayList<>();
            for (FilesAnnotation pa : pageAnnots) {
                pageAnnotDocs.add(buildAnnotationEsDoc(pa));
            }
            pageMap.put("annotations", pageAnnotDocs);
            // Overwrites the stored annotationCount put above with the number actually embedded
            // for this page.
            pageMap.put("annotationCount", pageAnnotDocs.size());

            pagesArray.add(pageMap);
        }
        doc.put("pages", pagesArray);

        // === 专属类型数组 (stamp/signature/formField/bookmark独立索引字段) ===
        doc.put("stamps", stampsFlat);
        doc.put("signatures", signaturesFlat);
        doc.put("formFields", formFieldsFlat);
        doc.put("bookmarks", bookmarksList);

        // === 附件列表 (当前为空) ===
        List<Map<String, Object>> attachmentsArray = new ArrayList<>();
        doc.put("attachments", attachmentsArray);

        // === 标签数组 ===
        List<String> tags = new ArrayList<>();
        // Each tag link adds its code as is, so a tag linked twice appears twice.
        for (FilesTagRelation rel : tagRelations) {
            tags.add(rel.getTagCode());
        }
        doc.put("tags", tags);

        // === 同步元信息 ===
        doc.put("syncTime", LocalDateTime.now().toString());

        // Example of a file with no annotations, tags or page rows: every count is 0, the flags
        // are false, and pages, stamps, signatures, formFields, bookmarks, attachments and tags
        // are all empty lists.
        return doc;
    }

    // =====================================================================
    //                        Elasticsearch操作
    // =====================================================================

    /**
     * Upsert写入Elasticsearch (PUT _doc/{id} 保证幂等)
     * 相同的docId，重复PUT直接覆盖全量文档，天然幂等
     *
     * @param docId       文档ID (=fileId)
     * @param document    ES文档Map
     */
    private void upsertToEs(String docId, Map<String, Object> document) {
        try {
            // PUT to _doc/{id} replaces the whole stored document. A field missing from this map
            // is therefore dropped from Elasticsearch, not merged.
            String url = esUrl + "/" + INDEX_NAME + "/_doc/" + docId;

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            // LocalDateTime values go through this ObjectMapper, so the JSON form of createTime
            // depends on how the mapper is set up.
            String jsonBody = objectMapper.writeValueAsString(document);
            HttpEntity<String> entity = new HttpEntity<>(jsonBody, headers);

            ResponseEntity<String> response = restTemplate.exchange(
                    url, HttpMethod.PUT, entity, String.class);

            // Any status that reaches this check and is not 2xx is turned into an exception, so
            // callers only see a normal return after a successful write.
            if (!response.getStatusCode().is2xxSuccessful()) {
                throw new RuntimeException("ES响应异常: " + response.getStatusCode());
            }

            log.debug("[ES-Sync] Upsert成功: docId={}", docId);

        } catch (Exception e) {
            // Every failure, including the status exception above and JSON errors, is rethrown as
            // one RuntimeException with its cause, which the realtime and scheduled callers catch.
            throw new RuntimeException("ES操作失败: " + e.getMessage(), e);
        }
    }

    /**
     * 批量同步文件到ES (Bulk API)
     *
     * @param fileIds  待同步的文件ID列表
     * @param syncType 同步类型
     */
    public void bulkSync(List<Long> fileIds, String syncType) {
        try {
            // The index name is in the URL, so each action line only needs an _id.
            String url = esUrl + "/" + INDEX_NAME + "/_bulk";

            StringBuilder bulkBody = new StringBuilder();

            // Files that are missing or soft-deleted are skipped. Every remaining file adds one
            // action line and one source line.
            for (Long fileId : fileIds) {
                FilesInfo info = filesInfoMapper.selectById(fileId);
                if (info == null || info.getDeleted() != 0) {
                    continue;
                }

                // 与 syncSingleFile 相同的完整文档，整篇覆盖时不丢页面、标签与批注
                Map<String, Object> esDoc = buildEsDocument(info);

                // NDJSON pair: an index action line with _id = fileId, then the document on the
                // next line. Each line, the last one included, ends in "\n", which the bulk API
                // requires.
                bulkBody.append("{\"index\":{\"_id\":\"").append(fileId).append("\"}}\n");
                bulkBody.append(objectMapper.writeValueAsString(esDoc)).append("\n");
            }

            // 所给文件均不存在或已删除时无可同步内容
            if (bulkBody.length() == 0) {
                return;
            }
            // When at least one file was found, a single POST carries all the pairs.
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<String> entity = new HttpEntity<>(bulkBody.toString(), headers);
            ResponseEntity<String> response = restTemplate.exchange(
                    url, HttpMethod.POST, entity, String.class);

            // total is the size of the requested list, which also counts skipped files, and only
            // the HTTP status is logged.
            log.info("[ES-Sync] 批量同步完成: total={}, status={}", fileIds.size(),
                    response.getStatusCode());

        } catch (Exception e) {
            // Like a failed realtime sync, each file gets a FAILED sync log and a retry task.
            log.error("[ES-Sync] 批量同步异常: error={}", e.getMessage(), e);
            // Every requested id gets a FAILED log and a retry task with the caller's syncType,
            // including ids that were skipped or were never reached before the failure.
            for (Long fileId : fileIds) {
                recordSyncLog(String.valueOf(fileId), "med-process", INDEX_NAME, syncType, null, "FAILED", null,
                        e.getMessage(), "SYSTEM");
                createRetryTask(String.valueOf(fileId), syncType, e.getMessage());
            }
        }
    }

    /**
     * 根据docId从ES删除文档
     */
    public boolean deleteFromEs(String docId) {
        // Deletes by _id, which here is the file id the sync methods used.
        String url = esUrl + "/" + INDEX_NAME + "/_doc/" + docId;
        try {
            log.info("[ES-Sync] 删除请求: docId={}, url={}", docId, url);
            ResponseEntity<String> response = restTemplate.exchange(
                    url, HttpMethod.DELETE, HttpEntity.EMPTY, String.class);
            log.info("[ES-Sync] 已从ES删除: docId={}, status={}, body={}", 
                    docId, response.getStatusCode(), response.getBody());
            return true;
        } catch (HttpClientErrorException.NotFound e) {
            // RestTemplate throws on a 404 by default. A missing document already matches the
            // goal, so it counts as success.
            log.info("[ES-Sync] ES文档不存在，无需删除: docId={}, url={}", docId, url);
            return true;
        } catch (Exception e) {
            // Any other failure, HTTP or network, is logged and reported as false rather than
            // thrown.
            log.warn("[ES-Sync] ES删除失败: docId={}, url={}, error={}", docId, url, e.getMessage());
            return false;
        }
    }
    /**
     * 按 createTime 倒序分页查询 medical_doc_index 列表，可选 keyword 走 multi_match。
     *
     * @param page    第几页（从1开始，< 1 按 1 处理）
     * @param size    每页条数（1..200，越界按边界裁剪）
     * @param keyword 可选：命中 docTitle(^3) / docTitle.keyword(^3) / docId / fileCode
     * @return EsDocPageVO 分页结果，list 元素为 ES _source（含 docId 字段）
     */
    public EsDocPageVO listDocsOrderByTimeDesc(int page, int size, String keyword) {
        // Example: page 0 becomes 1. With size 20, page 3 gives from = (3-1)*20 = 40.
        int safePage = Math.max(page, 1);
        // Clamped to 1..200, so size 0 gives 1 and size 500 gives 200.
        int safeSize = Math.min(Math.max(size, 1), 200);
        int from = (safePage - 1) * safeSize;
        // A null keyword is treated as empty. A blank keyword trims to empty and also runs
        // match_all.
        String kw = keyword == null ? "" : keyword.trim();
        try {
            String url = esUrl + "/" + INDEX_NAME + "/_search";
            // 排序：先按 createTime 倒序，再按 _doc 倒序作二级键
            Map<String, Object> sortTime = new LinkedHashMap<>();
            // unmapped_type lets the sort succeed even when no indexed document has a createTime
            // mapping. _doc is the tie-breaker for equal times.
            sortTime.put("createTime", Map.of("order", "desc", "unmapped_type", "date"));
            Map<String, Object> sortDoc = Map.of("_doc", Map.of("order", "desc"));
            Map<String, Object> body = new LinkedHashMap<>();
            if (kw.isEmpty()) {
                body.put("query", Map.of("match_all", Map.of()));
            } else {
                // docTitle and docTitle.keyword get weight 3, so a title match ranks above a docId
                // or fileCode match. Results are still ordered by the explicit sort, not by score.
                body.put("query", Map.of("multi_match", Map.of(
                        "query", kw,
                        "fields", List.of("docTitle^3", "docTitle.keyword^3", "docId", "fileCode"))));
            }
            body.put("sort", List.of(sortTime, sortDoc));
            body.put("from", from);
            body.put("size", safeSize);
            // Asks for an exact total instead of the default capped count, so the total can be
            // used for paging.
            body.put("track_total_hits", true);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<String> entity = new HttpEntity<>(objectMapper.writeValueAsString(body), headers);
            ResponseEntity<Map> response = restTemplate.exchange(url, HttpMethod.POST, entity, Map.class);
            // Raised here as a BizException, which the first catch below rethrows unchanged.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new BizException(ErrorCode.ES_SEARCH_ERROR, "ES列表查询失败: status=" + response.getStatusCode());
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> respBody = (Map<String, Object>) response.getBody();
            @SuppressWarnings("unchecked")
            Map<String, Object> hits = respBody.get("hits") instanceof Map
                    ? (Map<String, Object>) respBody.get("hits") : Map.of();
            long total = 0L;
            Object totalObj = hits.get("total");
            // hits.total comes back either as an object with a "value" field or as a bare number,
            // so both forms are read. Any other shape leaves total at 0.
            if (totalObj instanceof Map<?, ?> tm) {
                Object value = tm.get("value");
                if (value instanceof Number num) {
                    total = num.longValue();
                }
            } else if (totalObj instanceof Number num) {
                total = num.longValue();
            }
            List<Map<String, Object>> list = new ArrayList<>();
            Object hitsArr = hits.get("hits");
            // Each hit becomes a new map copied from _source with its keys turned into strings. A
            // hit that is not a map is skipped, and one without a _source map gives a map holding
            // only the id fields.
            if (hitsArr instanceof List<?> hl) {
                for (Object item : hl) {
                    if (!(item instanceof Map<?, ?> hit)) {
                        continue;
                    }
                    Object source = hit.get("_source");
                    Map<String, Object> doc = new LinkedHashMap<>();
                    if (source instanceof Map<?, ?> sm) {
                        for (Map.Entry<?, ?> entry : sm.entrySet()) {
                            doc.put(String.valueOf(entry.getKey()), entry.getValue());
                        }
                    }
                    // 兜底补齐 docId（_source 中没有时用 _id 兜底）
                    Object id = hit.get("_id");
                    // putIfAbsent keeps a docId already in _source. For documents written here,
                    // docId already equals _id.
                    if (id != null) {
                        doc.putIfAbsent("docId", String.valueOf(id));
                        doc.putIfAbsent("_id", String.valueOf(id));
                    }
                    list.add(doc);
                }
            }
            EsDocPageVO vo = new EsDocPageVO();
            vo.setTotal(total);
            vo.setPage(safePage);
            vo.setSize(safeSize);
            // An empty keyword is returned as null, so callers can tell that no filter was
            // applied.
            vo.setKeyword(kw.isEmpty() ? null : kw);
            vo.setList(list);
            return vo;
        } catch (BizException be) {
            // Kept separate so the status error keeps its own message instead of being wrapped a
            // second time by the general catch.
            throw be;
        } catch (Exception e) {
            log.error("[ES-Sync] ES列表查询异常: page={}, size={}, error={}", safePage, safeSize, e.getMessage(), e);
            throw new BizException(ErrorCode.ES_SEARCH_ERROR, "ES列表查询异常: " + e.getMessage(), e);
        }
    }
    /**
     * 按 fileId（字段级精确查询 docId 字段）反查 ES 文档 ID 列表
     */
    public List<String> findEsIdsByFileId(String fileId) {
        String url = esUrl + "/" + INDEX_NAME + "/_search";
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            // Exact term match on docId, which holds the file id as a string, so the value must
            // match exactly.
            body.put("query", Map.of("term", Map.of("docId", fileId)));
            // At most 100 ids come back. _source is turned off because only _id is read.
            body.put("size", 100);
            body.put("_source", false);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<String> entity = new HttpEntity<>(objectMapper.writeValueAsString(body), headers);
            ResponseEntity<Map> response = restTemplate.exchange(url, HttpMethod.POST, entity, Map.class);
            // Unlike the list method, every failure here gives an empty list instead of an
            // exception, so callers cannot tell "none found" from "lookup failed".
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                log.warn("[ES-Sync] 反查ES文档ID失败: fileId={}, status={}", fileId, response.getStatusCode());
                return List.of();
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> respBody = (Map<String, Object>) response.getBody();
            @SuppressWarnings("unchecked")
            Map<String, Object> hits = respBody.get("hits") instanceof Map
                    ? (Map<String, Object>) respBody.get("hits") : Map.of();
            Object hitsArr = hits.get("hits");
            List<String> ids = new ArrayList<>();
            if (hitsArr instanceof List<?> hl) {
                for (Object item : hl) {
                    if (item instanceof Map<?, ?> hit) {
                        Object id = hit.get("_id");
                        if (id != null) {
                            ids.add(String.valueOf(id));
                        }
                    }
                }
            }
            log.info("[ES-Sync] 反查ES文档ID: fileId={}, esIds={}", fileId, ids);
            return ids;
        } catch (Exception e) {
            log.warn("[ES-Sync] 反查ES文档ID异常: fileId={}, error={}", fileId, e.getMessage());
            return List.of();
        }
    }

    // =====================================================================
    //                        通用注释ES文档构建 (页嵌套 + 专属类型独立索引)
    // =====================================================================

    /**
     * 标注数据 → ES嵌套文档映射
     * 保留bbox + pageIndex(所在页码)字段
     * 调用方: buildEsDocument()中嵌入pages[].annotations[]
     */
    private Map<String, Object> buildAnnotationEsDoc(FilesAnnotation annot) {
        // Full form for pages[].annotations[], with more fields than the typed forms, such as
        // subtype, department, visibility, color and bbox.
        Map<String, Object> map = new HashMap<>();
        map.put("id", annot.getId());
        map.put("type", annot.getAnnotType());
        map.put("subtype", annot.getAnnotSubtype());
        map.put("text", annot.getContentText());
        map.put("pageIndex", annot.getPageIndex());
        map.put("creatorName", annot.getCreatorName());
        map.put("creatorDept", annot.getCreatorDept());
        map.put("createTime", annot.getCreateTimeAnnot());
        // A null visibility counts as visible.
        map.put("isVisible", annot.getIsVisible() != null ? annot.getIsVisible() : true);
        map.put("color", annot.getColor());
        // BBox: 保留原始坐标(x,y,width,height)
        if (annot.getBboxX() != null) {
            // The bbox object is added only when the x coordinate is set. The other three values
            // are copied as they are and may be null.
            Map<String, Object> bbox = new HashMap<>();
            bbox.put("x", annot.getBboxX());
            bbox.put("y", annot.getBboxY());
            bbox.put("width", annot.getBboxWidth());
            bbox.put("height", annot.getBboxHeight());
            map.put("bbox", bbox);
        }
        // 富内容(JSON)原样保留
        if (StrUtil.isNotBlank(annot.getRichContent())) {
            // Kept as a raw string and not parsed.
            map.put("richContent", annot.getRichContent());
        }
        return map;
    }

    /** 印章批注 → 专属字段 (独立stamps[]数组) */
    private Map<String, Object> buildStampEsDoc(FilesAnnotation annot) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", annot.getId());
        map.put("type", annot.getAnnotType());
        map.put("text", annot.getContentText());
        map.put("pageIndex", annot.getPageIndex());
        map.put("creatorName", annot.getCreatorName());
        map.put("approvalStatus", annot.getApprovalStatus());
        map.put("isApproved", annot.getIsApproved());
        if (StrUtil.isNotBlank(annot.getRichContent())) {
            // imageUrl is the "url" field read from the rich-content JSON, and is null when that
            // key is missing.
            map.put("imageUrl", extractJsonField(annot.getRichContent(), "url"));
        }
        return map;
    }

    /** 签名批注 → 专属字段 (独立signatures[]数组) */
    private Map<String, Object> buildSignatureEsDoc(FilesAnnotation annot) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", annot.getId());
        map.put("type", annot.getAnnotType());
        map.put("text", annot.getContentText());
        map.put("pageIndex", annot.getPageIndex());
        map.put("creatorName", annot.getCreatorName());
        map.put("approvalStatus", annot.getApprovalStatus());
        map.put("isApproved", annot.getIsApproved());
        if (StrUtil.isNotBlank(annot.getRichContent())) {
            // Same shape as the stamp form; only the target array differs.
            map.put("imageUrl", extractJsonField(annot.getRichContent(), "url"));
        }
        return map;
    }

    /** 表单字段批注 → 专属字段 (独立formFields[]数组) */
    private Map<String, Object> buildFormFieldEsDoc(FilesAnnotation annot) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", annot.getId());
        map.put("type", annot.getAnnotType());
        map.put("text", annot.getContentText());
        map.put("pageIndex", annot.getPageIndex());
        // A null lock flag counts as unlocked.
        map.put("isLocked", annot.getIsLocked() != null ? annot.getIsLocked() : false);
        if (StrUtil.isNotBlank(annot.getExtraData())) {
            // fieldName comes from the "field_name" key of the extra-data JSON.
            map.put("fieldName", extractJsonField(annot.getExtraData(), "field_name"));
        }
        return map;
    }

    /** 书签批注 → 专属字段 (独立bookmarks[]数组), 含层级关系 */
    private Map<String, Object> buildBookmarkEsDoc(FilesAnnotation annot) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", annot.getId());
        map.put("type", annot.getAnnotType());
        map.put("title", annot.getContentText());
        map.put("pageIndex", annot.getPageIndex());
        if (StrUtil.isNotBlank(annot.getExtraData())) {
            // Both values come back as strings. Example: {"depth":2,"parent_name":"A"} gives depth
            // "2" and parentName "A".
            map.put("depth", extractJsonField(annot.getExtraData(), "depth"));
            map.put("parentName", extractJsonField(annot.getExtraData(), "parent_name"));
        }
        return map;
    }

    /**
     * 从JSON字符串中提取指定字段值(简单字符串提取, 不引入JSON库解析)
     * 适用于: {"url":"/img/sig01.png"} 类型
     * 注意: 仅用于浅嵌套JSON, 复杂结构用Jackson/Gson
     */
    private String extractJsonField(String jsonStr, String fieldKey) {
        // Scans the text instead of parsing it, and returns null when the key or its colon is
        // missing.
        if (jsonStr == null || fieldKey == null) return null;
        try {
            // 简单字符串查找: "key":"value" 或 "key":value
            String searchKey = "\"" + fieldKey + "\"";
            // Takes the first place where the quoted key appears anywhere in the text, at any
            // nesting depth.
            int idx = jsonStr.indexOf(searchKey);
            if (idx < 0) return null;
            int colonIdx = jsonStr.indexOf(':', idx + searchKey.length());
            if (colonIdx < 0) return null;
            int start = colonIdx + 1;
            // Skips spaces only; other whitespace between the colon and the value is left in
            // place.
            while (start < jsonStr.length() && jsonStr.charAt(start) == ' ') {
                start++;
            }
            // A quoted value ends at the next double-quote character.
            boolean quoted = start < jsonStr.length() && jsonStr.charAt(start) == '"';
            if (quoted) {
                start++;
            }
            // For a quoted value such as {"url":"/img/a.png"}, start lands after the opening quote
            // and end on the closing one, giving /img/a.png.
            // An empty quoted value such as {"url":""} has end == start and gives "".
            int end = quoted ? jsonStr.indexOf('"', start) : -1;
            // Also reached when a quoted value has no closing quote (end is -1), so the text after
            // the opening quote is read like an unquoted value.
            if (end < start) {
                // 非字符串值(如数字/布尔): 找逗号或右花括号
                end = jsonStr.indexOf(',', start);
                if (end < 0) end = jsonStr.indexOf('}', start);
                return end > start ? jsonStr.substring(start, end).trim() : null;
            }
            return jsonStr.substring(start, end);
        } catch (Exception e) {
            return null;
        }
    }

    // =====================================================================
    //                        工具方法
    // =====================================================================

    private Long parseFileId(String docId) {
        // Null and blank ids both give null, as do ids that do not parse as a long, such as "12a"
        // or "1.0".
        if (StrUtil.isBlank(docId)) {
            return null;
        }
        try {
            return Long.parseLong(docId);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 创建补偿重试任务
     */
    private void createRetryTask(String docId, String syncType, String errorMsg) {
        SyncEsTasks task = new SyncEsTasks();
        // A non-numeric docId stores a null fileId, which the scan later marks SUCCESS without a
        // sync.
        task.setFileId(parseFileId(docId));
        task.setSyncType(syncType);
        task.setTargetIndex(INDEX_NAME);
        task.setStatus("PENDING");
        // Stored on the task, but the scan compares retry_count with the MAX_RETRY constant
        // instead.
        task.setMaxRetry(MAX_RETRY);
        task.setErrorMessage(truncateError(errorMsg));
        task.setNextSyncTime(LocalDateTime.now().plusMinutes(5));  // 5分钟后首次重试

        syncEsTasksMapper.insert(task);
    }

    /**
     * 计算指数退避下次重试时间
     * 规则: 2^retryCount * 5min (1→10min, 2→20min, 3→40min)
     *       上限24小时
     */
    private LocalDateTime calculateNextRetry(int retryCount) {
        // Example: 2^1*5 = 10 minutes, 2^3*5 = 40 minutes. The 1440-minute cap (24 hours) first
        // applies at retryCount 9, where 2^9*5 = 2560.
        int delayMinutes = (int) Math.min(Math.pow(2, retryCount) * 5, 24 * 60);
        return LocalDateTime.now().plusMinutes(delayMinutes);
    }

    /**
     * 记录同步日志
     */
    private void recordSyncLog(String fileId, String source, String target,
                               String operation, String payloadHash, String status,
                               Integer durationMs, String errorDetail, String operator) {
        SyncLogs syncLog = new SyncLogs();
        // Non-numeric ids are stored as a null fileId.
        syncLog.setFileId(fileId != null ? parseFileId(fileId) : null);
        syncLog.setSourceSystem(source);
        syncLog.setTargetSystem(target);
        syncLog.setOperation(operation);
        syncLog.setPayloadHash(payloadHash);
        syncLog.setStatus(status);
        syncLog.setDurationMs(durationMs);
        syncLog.setErrorDetail(errorDetail);
        syncLog.setOperatorId(operator);

        syncLogsMapper.insert(syncLog);
    }

    /**
     * 截断错误信息(最大1000字符)
     */
    private String truncateError(String msg) {
        // A null message, such as from an exception without one, is stored as "Unknown".
        if (msg == null) return "Unknown";
        // Example: a 1500-character message becomes its first 1000 characters plus "...", 1003
        // characters in all.
        return msg.length() > 1000 ? msg.substring(0, 1000) + "..." : msg;
    }

    /**
     * 根据文件类型映射分类
     */
    private String mapFileTypeToCategory(String fileType) {
        if (StrUtil.isBlank(fileType)) return "GENERAL";
        // Matching ignores case, so "pdf" and "Ofd" give CLINICAL and "dcm" gives RADIOLOGY. Any
        // other type, such as "docx", gives GENERAL.
        return switch (fileType.toUpperCase()) {
            case "PDF", "OFD" -> "CLINICAL";
            case "DICOM", "DCM" -> "RADIOLOGY";
            default -> "GENERAL";
        };
    }
}
