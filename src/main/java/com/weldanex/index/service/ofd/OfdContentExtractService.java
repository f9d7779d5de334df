/*
 * Parses an OFD document held in memory with OFDReader and persists what it finds: one type record
 * per file, one content row per page, one JSON row of document-level custom data, then annotation
 * data via CustomAnnotationExtractService. Callers enter through extractAsync, which uses an
 * in-memory map to stop concurrent runs for the same file id, or through extractSync, which runs
 * inside the caller's transaction as a nested savepoint; both go through doExtract. doExtract
 * walks the pages in order and hands each one to extractSinglePage. That method gathers text by
 * recursing through layers and blocks, drops short text near the top of the page and can attach an
 * embedding vector. Page and annotation failures are recorded or logged without stopping the run,
 * while other failures are wrapped in a BizException.
 */
package com.weldanex.index.service.ofd;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.api.client.vector.EmbeddingService;
import com.weldanex.common.mq.MessageProducer;
import com.weldanex.common.mq.event.DocGeneratedEvent;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.index.entity.FilesContent;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.entity.FilesMeta;
import com.weldanex.index.entity.FilesType;
import com.weldanex.index.enums.FileState;
import com.weldanex.index.mapper.FilesContentMapper;
import com.weldanex.index.mapper.FilesMetaMapper;
import com.weldanex.index.mapper.FilesTypeMapper;
import com.weldanex.index.service.FilesInfoService;
import com.weldanex.index.service.FilesTagRelationService;
import com.weldanex.index.service.FilesTagsService;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.ofdrw.core.basicStructure.ofd.docInfo.CT_DocInfo;
import org.ofdrw.core.basicStructure.pageObj.layer.CT_Layer;
import org.ofdrw.core.basicStructure.pageObj.layer.PageBlockType;
import org.ofdrw.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.ofdrw.core.basicStructure.pageObj.layer.block.TextObject;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.reader.PageInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * OFD 文档内容提取服务
 * <p>
 * 逐页提取文本（含可选向量）、文档级元数据及注释信息。
 * </p>
 */
@Service
public class OfdContentExtractService {

    private static final Logger log = LoggerFactory.getLogger(OfdContentExtractService.class);

    private final FilesInfoService filesInfoService;
    private final FilesTypeMapper filesTypeMapper;
    private final FilesContentMapper filesContentMapper;
    private final FilesTagsService filesTagsService;
    private final FilesTagRelationService filesTagRelationService;
    private final StorageService storageService;
    private final MessageProducer messageProducer;
    private final CustomAnnotationExtractService annotationExtractService;

    /**
     * The metadata mapper and embedding service are field-injected rather than passed to the
     * constructor, so Spring sets them after construction and before any extraction call can use
     * them.
     */
    @Autowired
    private FilesMetaMapper filesMetaMapper;

    @Autowired
    private EmbeddingService embeddingService;

    public OfdContentExtractService(FilesInfoService filesInfoService, FilesTypeMapper filesTypeMapper, FilesContentMapper filesContentMapper, FilesTagsService filesTagsService, FilesTagRelationService filesTagRelationService, StorageService storageService, MessageProducer messageProducer, CustomAnnotationExtractService annotationExtractService) {
        this.filesInfoService = filesInfoService;
        this.filesTypeMapper = filesTypeMapper;
        this.filesContentMapper = filesContentMapper;
        this.filesTagsService = filesTagsService;
        this.filesTagRelationService = filesTagRelationService;
        this.storageService = storageService;
        this.messageProducer = messageProducer;
        this.annotationExtractService = annotationExtractService;
    }

    /** 处理中锁，防止同一文件被重复提取 */
    private final ConcurrentHashMap<String, String> processingLocks = new ConcurrentHashMap<>();

    /**
     * 异步提取 OFD 文档内容
     * <p>
     * 使用异步线程池，不阻塞调用方
     * </p>
     *
     * @param fileInfo  文件信息
     * @param fileBytes 文件字节数组
     */
    @Async("ofdExtractExecutor")
    public void extractAsync(FilesInfo fileInfo, byte[] fileBytes) {
        // The key is scoped per file id, so different files extract in parallel while a second
        // request for file 42 ("extract_42") is dropped until the first finishes; only this async
        // path consults the map, and extractSync runs without it.
        String fileKey = "extract_" + fileInfo.getId();
        // putIfAbsent is atomic, so when two threads race on the same key only one sees null and
        // proceeds; the stored thread name serves only as a marker.
        if (processingLocks.putIfAbsent(fileKey, Thread.currentThread().getName()) != null) {
            log.warn("[OFD] 文件正在处理中，跳过重复请求: fileId={}", fileInfo.getId());
            return;
        }
        try {
            doExtract(fileInfo, fileBytes);
        } finally {
            // Removing the key in finally releases it even when doExtract throws a BizException;
            // otherwise this path could never extract the file again while the map lives.
            processingLocks.remove(fileKey);
        }
    }

    /**
     * 同步提取
     * <p>
     * NESTED：在调用方事务中以保存点执行，提取失败只回滚到保存点，不把调用方事务标记为仅回滚。
     * </p>
     */
    @Transactional(propagation = Propagation.NESTED, rollbackFor = Exception.class)
    public OfdExtractResult extractSync(FilesInfo fileInfo, byte[] fileBytes) {
        // Any failure in doExtract surfaces as a BizException, and rollbackFor = Exception.class
        // rolls back the type, page and meta rows written in this call to the savepoint.
        return doExtract(fileInfo, fileBytes);
    }

    /**
     * 核心提取逻辑
     */
    private OfdExtractResult doExtract(FilesInfo fileInfo, byte[] fileBytes) {
        long startTime = System.currentTimeMillis();
        Long fileId = fileInfo.getId();

        log.info("[OFD] 开始提取文档内容: fileId={}, fileName={}, fileSize={}bytes",
                fileId, fileInfo.getName(), fileBytes.length);

        OfdExtractResult result = new OfdExtractResult();
        result.setFileId(fileId);

        try {
            try (InputStream inputStream = new ByteArrayInputStream(fileBytes);
                 OFDReader reader = new OFDReader(inputStream)) {

                // The page count is read once and serves both as the type record's page count and
                // as the loop bound; page numbers are 1-based from here on.
                int totalPages = reader.getPageList().size();

                // 1. 创建/更新类型记录
                FilesType typeRecord = ensureFileTypeRecord(fileInfo, fileBytes.length, totalPages);

                // 2. 逐页提取文本
                List<OfdPageResult> pageResults = new ArrayList<>(totalPages);
                int extractedPages = 0;

                for (int pageIndex = 1; pageIndex <= totalPages; pageIndex++) {
                    try {
                        OfdPageResult pageResult = extractSinglePage(
                                reader, fileInfo, typeRecord, pageIndex);
                        pageResults.add(pageResult);
                        // A page that failed inside extractSinglePage returned normally with
                        // extractSuccess false, so its FAILED row is written here from the
                        // captured message.
                        if (pageResult.isExtractSuccess()) {
                            extractedPages++;
                        } else {
                            recordFailedPage(fileId, typeRecord.getId(), pageIndex,
                                    new RuntimeException(pageResult.getErrorMsg() != null ? pageResult.getErrorMsg() : "unknown extract failure"));
                        }
                    } catch (Exception e) {
                        // This catch only sees exceptions that escape extractSinglePage; such a
                        // page gets no OfdPageResult entry, so pageResults can be shorter than
                        // totalPages.
                        log.error("[OFD] 第{}页提取失败: fileId={}, error={}",
                                pageIndex, fileId, e.getMessage(), e);
                        recordFailedPage(fileId, typeRecord.getId(), pageIndex, e);
                    }
                }

                // extractedPages counts only successful pages, e.g. 10 pages with 2 failures give
                // totalPages 10 and extractedPages 8.
                result.setTotalPages(totalPages);
                result.setExtractedPages(extractedPages);
                result.setPageResults(pageResults);

                // 2.5 提取文档级元数据 CustomData → files_meta
                Map<String, Object> metaData = new HashMap<>();
                try {
                    // Any failure walking the document body, such as a missing DocBody, lands in
                    // the catch below and leaves metaData empty rather than aborting.
                    CT_DocInfo docInfo = reader.getOFDDir().getOfd().getDocBody().getDocInfo();
                    if (docInfo != null && docInfo.getCustomDatas() != null) {
                        // Each CustomData element contributes Name to text; elements without a
                        // Name attribute are ignored, and a repeated Name keeps the last value
                        // because HashMap.put overwrites.
                        docInfo.getCustomDatas().elements().forEach(node -> {
                            if (node != null && node.attribute("Name") != null) {
                                metaData.put(node.attribute("Name").getValue(), node.getText());
                            }
                        });
                    }
                } catch (Exception e) {
                    // 元数据解析失败不阻塞主流程，但记录日志
                    log.warn("[OFD] 文档元数据解析失败(不阻塞): fileId={}, error={}", fileId, e.getMessage());
                }

                // The meta row is inserted even when no custom data was found, with metaData
                // serialised to "{}"; an insert failure here is not caught locally and fails the
                // whole extraction.
                FilesMeta meta = new FilesMeta();
                meta.setFileId(fileInfo.getId());
                meta.setFileTypeId(typeRecord.getId());
                meta.setMetaKey("doc_meta");
                meta.setMetaData(JSONUtil.toJsonStr(metaData));
                meta.setMetaDataType("JSON");
                meta.setCreateTime(LocalDateTime.now());
                meta.setUpdateTime(LocalDateTime.now());
                filesMetaMapper.insert(meta);

                // 3. 自定义注释信息提取（印章/批注/签名/表单域）
                try {
                    // Annotation extraction reparses the raw bytes on its own, apart from the
                    // reader opened above; an unsuccessful result or an exception is only logged,
                    // and annotationResult then stays null.
                    CustomAnnotationExtractService.AnnotationExtractResult annotResult =
                            annotationExtractService.extractAllAnnotations(fileId, fileBytes);
                    if (annotResult.isSuccess()) {
                        log.info("[OFD] 索引提取完成: fileId={}, annots={}, stamps={}, sigs={}, forms={}",
                                fileId, annotResult.getTotalAnnotations(),
                                annotResult.getStampCount(), annotResult.getSignatureCount(),
                                annotResult.getFormFieldCount());
                        result.setAnnotationResult(annotResult);
                    } else {
                        log.warn("[OFD] 索引提取未完成(不阻塞): fileId={}, error={}",
                                fileId, annotResult.getErrorMsg());
                    }
                } catch (Exception e) {
                    log.warn("[OFD] 索引提取异常(不阻塞主流程): fileId={}, error={}",
                            fileId, e.getMessage());
                }

                long costMs = System.currentTimeMillis() - startTime;
                log.info("[OFD] 文档提取完成: fileId={}, totalPages={}, extractedPages={}, costMs={}",
                        fileId, totalPages, extractedPages, costMs);

                return result;
            }

        } catch (Exception e) {
            // Any failure not handled above, such as opening the reader, the type record or the
            // meta insert, is rethrown as DOC_EXTRACT_FAILED and the partial result is discarded.
            log.error("[OFD] 文档提取异常: fileId={}, error={}", fileId, e.getMessage(), e);
            throw new BizException(ErrorCode.DOC_EXTRACT_FAILED,
                    "OFD内容提取失败: " + e.getMessage());
        }
    }

    // ==================== 单页处理 ====================

    private OfdPageResult extractSinglePage(
            OFDReader reader, FilesInfo fileInfo,
            FilesType typeRecord, int pageIndex) {

        // Extraction, embedding and insert errors are caught below and returned as extractSuccess
        // false with the exception message, leaving the caller to decide how to record the
        // failure.
        OfdPageResult result = new OfdPageResult();
        result.setPageIndex(pageIndex);

        try {
            String pageContent = extractPageText(reader, pageIndex);

            Float[] pageVector = null;
            // A vector is requested only for non-empty text while embedding is enabled;
            // whitespace-only text such as "   " still gets one, while empty content stores a null
            // vector.
            if (StringUtils.hasLength(pageContent) && embeddingService.isEnabled()) {
                pageVector = embeddingService.getVector(pageContent);
            }

            FilesContent content = new FilesContent();
            content.setFileId(fileInfo.getId());
            content.setFileTypeId(typeRecord.getId());
            content.setPageIndex(pageIndex);
            content.setPageContent(pageContent);
            content.setPageVector(pageVector);
            content.setTextLength(pageContent != null ? pageContent.length() : 0);
            content.setExtractStatus("DONE");
            content.setExtractMethod("OFD_EXTRACTOR");
            // StrUtil.isBlank marks whitespace-only pages as blank even though they are stored
            // with status DONE.
            content.setIsBlankPage(StrUtil.isBlank(pageContent));
            content.setCreateTime(LocalDateTime.now());
            content.setUpdateTime(LocalDateTime.now());

            // The row is inserted before success is flagged; if the insert throws, the catch
            // reports failure and doExtract then writes a separate FAILED row.
            filesContentMapper.insert(content);

            result.setExtractSuccess(true);
            result.setContentLength(pageContent != null ? pageContent.length() : 0);

        } catch (Exception e) {
            log.error("[OFD] 第{}页提取失败: fileId={}, error={}",
                    pageIndex, fileInfo.getId(), e.getMessage());
            result.setExtractSuccess(false);
            result.setErrorMsg(e.getMessage());
        }

        return result;
    }

    /**
     * 提取指定页的文本内容（按页码取 PageInfo）
     */
    private String extractPageText(OFDReader reader, int pageIndex) {
        // Text from every block on the page accumulates here in traversal order.
        StringBuffer stringBuffer = new StringBuffer();
        List<PageInfo> pageList = reader.getPageList();
        // pageIndex 从1开始，list 下标从0开始
        int listIndex = pageIndex - 1;
        // An out-of-range page index throws, and extractSinglePage catches the exception and turns
        // it into a failed page.
        if (listIndex < 0 || listIndex >= pageList.size()) {
            throw new IndexOutOfBoundsException("页码越界: pageIndex=" + pageIndex + ", totalPages=" + pageList.size());
        }
        PageInfo pageInfo = pageList.get(listIndex);
        // A null PageInfo yields empty text, which extractSinglePage stores as a blank DONE page.
        if (pageInfo == null) {
            return "";
        }
        getPageBlockContent(stringBuffer, pageInfo);
        return stringBuffer.toString();
    }

    /**
     * 遍历当前页面图层信息
     */
    private static void getPageBlockContent(StringBuffer stringBuffer, PageInfo pageInfo) {
        // Layers are visited in list order and their text is concatenated with no separator, so
        // words from adjacent layers or objects can run together.
        List<CT_Layer> layers = pageInfo.getAllLayer();
        for (CT_Layer layer : layers) {
            List<PageBlockType> pageBlockTypes = layer.getPageBlocks();
            pageBlockTypes.forEach(pageBlock -> {
                    extractOFDContent(pageBlock, stringBuffer);
            });
        }
    }

    /**
     * Only a TextObject contributes text; a CT_PageBlock is a container whose children are visited
     * recursively, and any other block type adds nothing.
     */
    private static void extractOFDContent(PageBlockType block, StringBuffer stringBuffer) {
        if (block instanceof TextObject) {
            TextObject textObject = (TextObject) block;
            List<TextCode> textCodes = textObject.getTextCodes();
            if (textCodes == null || textCodes.isEmpty()) {
                return;
            }
            // 过滤页眉页脚系统文字（顶部15mm + 短文本 → 跳过）
            ST_Box boundary = textObject.getBoundary();
            // The header filter applies per text object, not per page, so a short label near the
            // top is dropped while body text on the same page is kept.
            if (isHeaderFooter(textObject, boundary)) {
                return;
            }
            List<String> texts = textCodes.stream()
                    .map(e -> e.getContent())
                    .collect(Collectors.toList());
            // TextCode contents are joined with an empty delimiter, e.g. codes "Hel" and "lo"
            // append "Hello".
            stringBuffer.append(String.join("", texts));
        } else if (block instanceof CT_PageBlock) {
            CT_PageBlock ctPageBlock = (CT_PageBlock) block;
            List<PageBlockType> pageBlockTypes = ctPageBlock.getPageBlocks();
            pageBlockTypes.forEach(e -> {
                extractOFDContent(e, stringBuffer);
            });
        }
    }

    /**
     * 判断文本对象是否为页眉/页脚系统文字（应过滤掉）。
     * 区分特征：
     *   1. 文本框 Y 坐标在页面顶部区域（15mm 以内）
     *   2. 文本总长度较短（不超过10个字符）
     *
     * @param textObject 文本对象
     * @param boundary   文本边界框
     * @return true=是页眉页脚（跳过），false=是正文（保留）
     */
    private static boolean isHeaderFooter(TextObject textObject, ST_Box boundary) {
        // An object without a boundary or Y coordinate cannot be placed, so it is kept as body
        // text.
        if (boundary == null || boundary.getTopLeftY() == null) return false;
        double y = boundary.getTopLeftY();
        // topLeftY is compared directly against 15.0 (15mm per the comment above). Example: y 8.0
        // with "第1页" (3 chars) is skipped, y 8.0 with 12 characters is kept, and y 20.0 is kept at
        // any length.
        if (y < 15.0) {
            // 顶部 15mm 以内，检查文本长度
            List<TextCode> codes = textObject.getTextCodes();
            int len = 0;
            if (codes != null) {
                for (TextCode c : codes) {
                    // Null codes or contents count as zero, so an object near the top whose
                    // contents are all null has length 0 and is filtered.
                    if (c != null && c.getContent() != null) len += c.getContent().length();
                }
            }
            return len <= 10;
        }
        return false;
    }

    private void recordFailedPage(Long fileId, Long fileTypeId,
                                   int pageIndex, Exception e) {
        FilesContent failed = new FilesContent();
        failed.setFileId(fileId);
        failed.setFileTypeId(fileTypeId);
        failed.setPageIndex(pageIndex);
        failed.setExtractStatus("FAILED");
        // Messages longer than 500 characters are cut to the first 500, e.g. a 620-character
        // message stores 500; a null message becomes "Unknown error".
        failed.setExtractError(e.getMessage() != null
                ? (e.getMessage().length() > 500 ? e.getMessage().substring(0, 500) : e.getMessage())
                : "Unknown error");
        failed.setExtractMethod("OFD_EXTRACTOR");
        // Failure rows carry only page position, status, method and error, with no content, vector
        // or timestamps.
        filesContentMapper.insert(failed);
    }

    // ==================== 类型记录管理 ====================

    private FilesType ensureFileTypeRecord(FilesInfo fileInfo, long fileSize, int filePages) {
        // The record is looked up by file id, so extracting the same file again reuses one record
        // instead of inserting another.
        LambdaQueryWrapper<FilesType> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(FilesType::getFileId, fileInfo.getId());
        FilesType existing = filesTypeMapper.selectOne(wrapper);

        if (existing != null) {
            // On re-extraction only size and page count are refreshed; file type, storage,
            // encryption and state keep their stored values.
            existing.setFileSize(fileSize);
            existing.setFilePages(filePages);
            filesTypeMapper.updateById(existing);
            return existing;
        }

        FilesType type = new FilesType();
        type.setFileId(fileInfo.getId());
        type.setFileType(fileInfo.getFileType());
        type.setFileSize(fileSize);
        type.setFilePages(filePages);
        // New records get fixed values: storage type "LOCAL", encryption "SM4" and NORMAL state.
        type.setStoreType("LOCAL");
        type.setEncryptType("SM4");
        type.setState(FileState.NORMAL.getCode());

        // The inserted entity is returned so that its id, which MyBatis-Plus fills in on insert,
        // can go into the content and meta rows.
        filesTypeMapper.insert(type);
        return type;
    }

    // ==================== MQ 事件 ====================

    private void sendDocGeneratedEvent(Long fileId, int totalPages, int extractedPages,
                                        int attachmentCount) {
        DocGeneratedEvent event = DocGeneratedEvent.builder()
                .docId(String.valueOf(fileId))
                .timestamp(System.currentTimeMillis())
                .build();
        messageProducer.send(
                "doc.generated.exchange",
                "doc.generated",
                event
        );
    }

    // ==================== 结果对象 ====================

    @lombok.Getter
    @lombok.Setter
    public static class OfdExtractResult {
        private Long fileId;
        private int totalPages;
        private int extractedPages;
        private int attachmentCount;
        /**
         * Holds one entry, in page order, for each page whose extractSinglePage call returned.
         */
        private List<OfdPageResult> pageResults;
        /**
         * Set only when annotation extraction reports success; null otherwise.
         */
        private CustomAnnotationExtractService.AnnotationExtractResult annotationResult;
    }

    @lombok.Getter
    @lombok.Setter
    public static class OfdPageResult {
        /**
         * 1-based, matching the page index written to the content rows.
         */
        private int pageIndex;
        private boolean extractSuccess;
        private int contentLength;
        /**
         * Set only when extractSuccess is false, from the caught exception's message.
         */
        private String errorMsg;
    }

}
