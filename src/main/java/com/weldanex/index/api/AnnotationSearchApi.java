package com.weldanex.index.api;

import com.weldanex.index.dto.AnnotationGapReportVO;
import com.weldanex.index.dto.AnnotationHitVO;
import com.weldanex.index.dto.AnnotationSearchRequest;
import com.weldanex.index.dto.AnnotationSearchResult;
import com.weldanex.index.dto.CombinedHitVO;
import com.weldanex.index.dto.CombinedSearchRequest;
import com.weldanex.index.dto.FormFieldHitVO;
import com.weldanex.index.dto.FormFieldSearchRequest;
import com.weldanex.index.dto.PageAnnotationsVO;
import com.weldanex.index.dto.PendingApprovalPageResult;
import com.weldanex.index.dto.SignatureHitVO;
import com.weldanex.index.dto.SignatureSearchRequest;
import com.weldanex.index.dto.StampHitVO;
import com.weldanex.index.dto.StampSearchRequest;
import com.weldanex.index.dto.StampStatsVO;

import java.util.List;

/**
 * 批注/印章/签名跨文档检索服务接口
 *
 * 提供跨文档批注检索、印章统计、待签名列表等。
 */
public interface AnnotationSearchApi {

    /**
     * 跨文档印章检索
     */
    AnnotationSearchResult<StampHitVO> searchStamps(StampSearchRequest request);

    /**
     * 印章使用统计
     */
    List<StampStatsVO> statsStampsByDateRange(String startDate, String endDate, String groupBy);

    /**
     * 跨文档签名检索
     */
    AnnotationSearchResult<SignatureHitVO> searchSignatures(SignatureSearchRequest request);

    /**
     * 获取待签名列表（分页）
     */
    PendingApprovalPageResult getPendingSignatures(int page, int size, String deptCode);

    /**
     * 跨文档批注检索
     */
    AnnotationSearchResult<AnnotationHitVO> searchAnnotations(AnnotationSearchRequest request);

    /**
     * 获取文档下所有批注（按页分组）
     */
    List<PageAnnotationsVO> getDocumentAnnotations(Long docId);

    /**
     * 跨文档表单字段检索
     */
    AnnotationSearchResult<FormFieldHitVO> searchFormFields(FormFieldSearchRequest request);

    /**
     * 组合检索（印章+签名+批注）
     */
    AnnotationSearchResult<CombinedHitVO> searchCombined(CombinedSearchRequest request);

    /**
     * 检测批注索引缺口
     */
    AnnotationGapReportVO checkAnnotationGaps(String docId);
}
