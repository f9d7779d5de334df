/*
 * Reads an in-memory OFD document, saves any annotation records found for each page, and flags the
 * per-page content rows of the same file. The public method opens the bytes with an OFD reader and
 * walks pages 1 to N. For each page it looks up the matching content row and saves that page's
 * annotation list, noting the page number when the list has entries. After the loop it writes
 * annotation and signature flags and counts onto those pages' rows. It then fills an
 * AnnotationExtractResult with totals, timing and a success flag; a failure on one page is logged
 * and skipped, while a failure reading the document marks the whole result unsuccessful.
 */
package com.weldanex.index.service.ofd;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.index.entity.FilesAnnotation;
import com.weldanex.index.entity.FilesContent;
import com.weldanex.index.mapper.FilesAnnotationMapper;
import com.weldanex.index.mapper.FilesContentMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ofdrw.reader.OFDReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 自定义注释提取服务
 */
@Service
public class CustomAnnotationExtractService {

    private static final Logger log = LoggerFactory.getLogger(CustomAnnotationExtractService.class);

    private final FilesContentMapper filesContentMapper;
    private final FilesAnnotationMapper filesAnnotationMapper;

    /**
     * Spring supplies both mappers through this constructor, and they are kept in final fields.
     */
    public CustomAnnotationExtractService(
            FilesContentMapper filesContentMapper,
            FilesAnnotationMapper filesAnnotationMapper) {
        this.filesContentMapper = filesContentMapper;
        this.filesAnnotationMapper = filesAnnotationMapper;
    }

    /**
     * 提取 OFD 文档的全量注释
     */
    public AnnotationExtractResult extractAllAnnotations(Long fileId, byte[] ofdBytes) {
        long startTime = System.currentTimeMillis();
        log.info("[Annot-Extract] \u5bee\u20ac\u6fee\u5b2b\u5f41\u9359\u682c\u569c\u7039\u6c2b\u7b9f\u93cd\u56e7\u7d29: fileId={}", fileId);

        // The file id and extraction time are set before parsing, so a failed result still carries
        // them.
        AnnotationExtractResult result = new AnnotationExtractResult();
        result.setFileId(fileId);
        result.setExtractTime(LocalDateTime.now());

        // Both resources close in reverse order, reader first and then stream, when the block
        // exits, including on an exception. A failure while building the reader goes to the outer
        // catch.
        try (InputStream is = new ByteArrayInputStream(ofdBytes);
             OFDReader reader = new OFDReader(is)) {

            // With zero pages the loop does not run and both flag sets stay empty, so no rows are
            // updated and the result reports success with zero totals.
            int totalPages = reader.getPageList().size();

            int totalAnnots = 0;
            int totalStamps = 0;
            int totalSigs = 0;
            int totalForms = 0;
            int totalBookmarks = 0;

            // Sets record each page once; the size of pagesWithAnnot becomes pagesWithAnnotations.
            Set<Integer> pagesWithAnnot = new HashSet<>();
            Set<Integer> pagesWithStamp = new HashSet<>();

            // Page numbers start at 1 to match the pageIndex column queried in findContentId.
            for (int pageIndex = 1; pageIndex <= totalPages; pageIndex++) {
                // This per-page try lets one bad page log a warning without ending the loop or
                // failing the document.
                try {
                    // MyBatis-Plus selectOne throws when more than one row matches, so duplicate
                    // live rows for a page end up in the catch below.
                    findContentId(fileId, pageIndex);

                    // 页内注释解析未接入，列表始终为空
                    List<FilesAnnotation> pageAnnots = new ArrayList<>();

                    // A page is saved and marked only when its list has entries.
                    if (!pageAnnots.isEmpty()) {
                        saveAllAnnotations(pageAnnots);
                        pagesWithAnnot.add(pageIndex);
                    }

                } catch (Exception e) {
                    // Only the message is logged here. Passing e as the extra last argument, as
                    // the outer catch does, would make SLF4J print the stack trace.
                    log.warn("[Annot-Extract] \u7ed7\u744a}\u6924\u57ab\u7223\u5bee\u66df\u5f41\u9359\u6827\u7d13\u752f? fileId={}, error={}", fileId, e.getMessage());
                }
            }

            // Stamps and signatures are merged into one figure, for example 2 stamps plus 1
            // signature gives 3.
            updateContentSummaryFlags(fileId, pagesWithAnnot, totalAnnots, pagesWithStamp, totalStamps + totalSigs);

            result.setTotalAnnotations(totalAnnots);
            result.setStampCount(totalStamps);
            result.setSignatureCount(totalSigs);
            result.setFormFieldCount(totalForms);
            result.setBookmarkCount(totalBookmarks);
            result.setPagesWithAnnotations(pagesWithAnnot.size());
            result.setSuccess(true);

        } catch (Exception e) {
            log.error("[Annot-Extract] \u93cd\u56e7\u7d29\u93bb\u612c\u5f47\u6fb6\u8fab\u89e6: fileId={}, error={}", fileId, e.getMessage(), e);
            result.setSuccess(false);
            result.setErrorMsg(e.getMessage());
        }

        // Elapsed time is measured after both paths, so failed runs also report their cost.
        long costMs = System.currentTimeMillis() - startTime;
        result.setCostMs(costMs);

        log.info("[Annot-Extract] \u93cd\u56e7\u7d29\u93bb\u612c\u5f47\u7039\u5c7e\u579a: fileId={}, total={}, stamps={}, sigs={}, forms={}, cost={}ms",
                fileId, result.getTotalAnnotations(), result.getStampCount(),
                result.getSignatureCount(), result.getFormFieldCount(), costMs);

        return result;
    }

    /**
     * 批量落库注释记录
     */
    private void saveAllAnnotations(List<FilesAnnotation> list) {
        // A null or empty list makes no database calls.
        if (list == null || list.isEmpty()) return;

        // Rows are inserted one at a time. A failed insert is logged with its stack trace and the
        // rest still go in, so a list can be partly saved.
        for (FilesAnnotation fa : list) {
            try {
                filesAnnotationMapper.insert(fa);
            } catch (Exception e) {
                log.warn("[Annot-Extract] \u93cd\u56e7\u7d29\u6dc7\u6fc6\u74e8\u6fb6\u8fab\u89e6: type={}, file_id={}", fa.getAnnotType(), fa.getFileId(), e);
            }
        }
    }

    /**
     * Returns the id of the non-deleted content row for this file and 1-based page, or null when
     * none matches.
     */
    private Long findContentId(Long fileId, int pageIndex) {
        LambdaQueryWrapper<FilesContent> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(FilesContent::getFileId, fileId);
        wrapper.eq(FilesContent::getPageIndex, pageIndex);
        wrapper.eq(FilesContent::getDeleted, 0);
        FilesContent fc = filesContentMapper.selectOne(wrapper);
        return fc != null ? fc.getId() : null;
    }

    /**
     * Receives document-wide totals rather than per-page counts, and runs at most two UPDATE
     * statements.
     */
    private void updateContentSummaryFlags(Long fileId, Set<Integer> pagesWithAnnot,
                                           int totalAnnots, Set<Integer> pagesWithStamp, int totalStampsAndSigs) {
        // 有注释的页 → hasAnnotation=true
        if (!pagesWithAnnot.isEmpty()) {
            // Matches every non-deleted row of the file whose page index is in the set, all in one
            // statement.
            LambdaQueryWrapper<FilesContent> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(FilesContent::getFileId, fileId);
            wrapper.in(FilesContent::getPageIndex, new ArrayList<>(pagesWithAnnot));
            wrapper.eq(FilesContent::getDeleted, 0);

            FilesContent updateAnnot = new FilesContent();
            updateAnnot.setHasAnnotation(true);
            // Each matched row gets the same document-wide total. For example, pages {1,3} with 5
            // annotations gives both rows annotationCount 5.
            updateAnnot.setAnnotationCount(totalAnnots);
            filesContentMapper.update(updateAnnot, wrapper);
        }

        // 有印章/签名的页 → hasSignature=true
        if (!pagesWithStamp.isEmpty()) {
            LambdaQueryWrapper<FilesContent> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(FilesContent::getFileId, fileId);
            wrapper.in(FilesContent::getPageIndex, new ArrayList<>(pagesWithStamp));
            wrapper.eq(FilesContent::getDeleted, 0);

            FilesContent updateStamp = new FilesContent();
            updateStamp.setHasSignature(true);
            // The figure combines stamps and signatures, as summed by the caller.
            updateStamp.setSignatureCount(totalStampsAndSigs);
            filesContentMapper.update(updateStamp, wrapper);
        }
    }

    /**
     * 注释提取结果
     */
    public static class AnnotationExtractResult {
        /**
         * Mutable holder returned to callers; errorMsg is filled only on failure, from the
         * exception message.
         */
        private Long fileId;
        private boolean success;
        private LocalDateTime extractTime;
        private long costMs;
        private String errorMsg;

        private int totalAnnotations;
        private int stampCount;
        private int signatureCount;
        private int formFieldCount;
        private int bookmarkCount;
        /**
         * Counts distinct pages, not annotations.
         */
        private int pagesWithAnnotations;

        public Long getFileId() { return fileId; }
        public void setFileId(Long fileId) { this.fileId = fileId; }
        public boolean isSuccess() { return success; }
        public void setSuccess(boolean success) { this.success = success; }
        public LocalDateTime getExtractTime() { return extractTime; }
        public void setExtractTime(LocalDateTime extractTime) { this.extractTime = extractTime; }
        public long getCostMs() { return costMs; }
        public void setCostMs(long costMs) { this.costMs = costMs; }
        public String getErrorMsg() { return errorMsg; }
        public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
        public int getTotalAnnotations() { return totalAnnotations; }
        public void setTotalAnnotations(int totalAnnotations) { this.totalAnnotations = totalAnnotations; }
        public int getStampCount() { return stampCount; }
        public void setStampCount(int stampCount) { this.stampCount = stampCount; }
        public int getSignatureCount() { return signatureCount; }
        public void setSignatureCount(int signatureCount) { this.signatureCount = signatureCount; }
        public int getFormFieldCount() { return formFieldCount; }
        public void setFormFieldCount(int formFieldCount) { this.formFieldCount = formFieldCount; }
        public int getBookmarkCount() { return bookmarkCount; }
        public void setBookmarkCount(int bookmarkCount) { this.bookmarkCount = bookmarkCount; }
        public int getPagesWithAnnotations() { return pagesWithAnnotations; }
        public void setPagesWithAnnotations(int pagesWithAnnotations) { this.pagesWithAnnotations = pagesWithAnnotations; }
    }
}
