/*
 * Stores one row per file page holding its text, OCR output, extraction status and an optional
 * embedding vector, and runs nearest-vector searches over those rows. Pages start as PENDING.
 * updateOcrResult or markPageBlank move them to DONE, and updateExtractStatus sets any given
 * status. Vector searches turn the query array into a bracketed text literal with vectorToString
 * and pass it to the mapper's search queries.
 */
package com.weldanex.index.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.index.entity.FilesContent;
import com.weldanex.index.mapper.FilesContentMapper;
import com.weldanex.index.service.FilesContentService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 文件页面内容服务实现
 * <p>
 * 存储文件的页面级内容、OCR结果和向量，并支持按向量检索。
 * </p>
 */
@Service
public class FilesContentServiceImpl extends ServiceImpl<FilesContentMapper, FilesContent>
        implements FilesContentService {

    private static final Logger log = LoggerFactory.getLogger(FilesContentServiceImpl.class);

    /**
     * Adds a page without a vector; updatePageVector can set one later.
     */
    @Override
    public Long addPageContent(Long fileId, Integer pageIndex, String content, String vectorType) {
        return addPageContentWithVector(fileId, pageIndex, content, vectorType, null);
    }

    @Override
    public Long addPageContentWithVector(Long fileId, Integer pageIndex, String content,
                                          String vectorType, Float[] pageVector) {
        FilesContent fc = new FilesContent();
        fc.setFileId(fileId);
        fc.setPageIndex(pageIndex);
        fc.setPageContent(content);
        fc.setVectorType(vectorType);
        fc.setPageVector(pageVector);
        fc.setExtractStatus("PENDING");
        // The length counts the content's UTF-16 chars, and a null content gives 0.
        fc.setTextLength(content != null ? content.length() : 0);
        save(fc);

        log.debug("\u6924\u7538\u6f70\u9350\u546d\ue190\u5a23\u8bf2\u59de(\u935a\ue0a2\u609c\u95b2?: fileId={}, pageIndex={}, length={}, vector={}",
                fileId, pageIndex, fc.getTextLength(),
                pageVector != null ? pageVector.length + "d" : "null");
        // Returns the id filled in by save, which the OCR, status and vector updates take as
        // contentId.
        return fc.getId();
    }

    @Override
    public void updateOcrResult(Long contentId, String ocrText, Double confidence) {
        // A null confidence clears the stored value instead of failing in BigDecimal.valueOf; a
        // value such as 0.93 is stored as BigDecimal 0.93.
        lambdaUpdate()
                .eq(FilesContent::getId, contentId)
                .set(FilesContent::getOcrText, ocrText)
                .set(FilesContent::getOcrConfidence, confidence != null ? BigDecimal.valueOf(confidence) : null)
                .set(FilesContent::getExtractStatus, "DONE")
                .set(FilesContent::getExtractTime, LocalDateTime.now())
                .update();

        log.debug("OCR\u7f01\u64b4\u7049\u93c7\u5b58\u67ca: contentId={}, confidence={}", contentId, confidence);
    }

    @Override
    public void updateExtractStatus(Long contentId, String status, String error) {
        // The conditional sets write the error only when it is non-null, keeping an earlier error,
        // and stamp the extract time only for FAILED; e.g. status DONE with a null error changes
        // the status alone.
        lambdaUpdate()
                .eq(FilesContent::getId, contentId)
                .set(FilesContent::getExtractStatus, status)
                .set(error != null, FilesContent::getExtractError, error)
                .set("FAILED".equals(status), FilesContent::getExtractTime, LocalDateTime.now())
                .update();
    }

    @Override
    public void markPageBlank(Long contentId) {
        // A blank page counts as extracted, so its status becomes DONE with no OCR text written.
        lambdaUpdate()
                .eq(FilesContent::getId, contentId)
                .set(FilesContent::getIsBlankPage, true)
                .set(FilesContent::getExtractStatus, "DONE")
                .update();
    }

    @Override
    public List<FilesContent> listByFileId(Long fileId) {
        return lambdaQuery()
                .eq(FilesContent::getFileId, fileId)
                .orderByAsc(FilesContent::getPageIndex)
                .list();
    }

    @Override
    public FilesContent getByFileAndPage(Long fileId, Integer pageIndex) {
        // LIMIT 1 keeps one() to a single row when the same file and page index appear more than
        // once; no match returns null.
        return lambdaQuery()
                .eq(FilesContent::getFileId, fileId)
                .eq(FilesContent::getPageIndex, pageIndex)
                .last("LIMIT 1")
                .one();
    }

    @Override
    public List<FilesContent> searchByVector(Float[] queryVector, int topK) {
        // topK is passed unchanged to the mapper query, which does the ranking.
        String vectorStr = vectorToString(queryVector);
        return baseMapper.searchByVector(vectorStr, topK);
    }

    @Override
    public List<FilesContent> searchByVectorAndType(Float[] queryVector, String vectorType, int topK) {
        // Same search, limited to rows of the given vectorType.
        String vectorStr = vectorToString(queryVector);
        return baseMapper.searchByVectorAndType(vectorStr, vectorType, topK);
    }

    @Override
    public void updatePageVector(Long contentId, Float[] pageVector) {
        // The entity carries only the id and the new vector, so no other page field is given a
        // value.
        FilesContent fc = new FilesContent();
        fc.setId(contentId);
        fc.setPageVector(pageVector);
        updateById(fc);

        log.debug("\u935a\u6226\u567a\u93c7\u5b58\u67ca: contentId={}, dims={}", contentId,
                pageVector != null ? pageVector.length : 0);
    }

    /**
     * 向量转换为 [x,y,z,...] 格式字符串
     */
    private String vectorToString(Float[] vector) {
        // A null or empty vector becomes "[]" instead of throwing.
        if (vector == null || vector.length == 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < vector.length; i++) {
            if (i > 0) sb.append(",");
            // Each element is written in Float's string form, e.g. {0.5f, 1.0f, -2.0f} gives
            // "[0.5,1.0,-2.0]"; a null element is written as null.
            sb.append(vector[i]);
        }
        sb.append("]");
        return sb.toString();
    }
}
