/*
 * Calls the tagging and OFD extraction services directly inside the running application and checks
 * their return values and the rows they write. The tag tests build SourceDataDTO objects by hand
 * to cover each mapping rule and each missing part. The extraction test first feeds a two-page OFD
 * from the shared helper, then a non-OFD byte array inside an outer transaction.
 */
package com.weldanex.index.archive;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.weldanex.api.dto.ClinicalDTO;
import com.weldanex.api.dto.ProviderDTO;
import com.weldanex.api.dto.SourceDataDTO;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.service.AutoTaggingService;
import com.weldanex.index.service.ofd.OfdContentExtractService;
import com.weldanex.index.support.ApiTestSupport;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 归档所依的规则：自动打标、从生成的 OFD 逐页抽取文本（失败只回滚自己的保存点）。
 */
class ArchiveRulesTest extends ApiTestSupport {

    @Autowired
    private AutoTaggingService autoTagging;
    @Autowired
    private OfdContentExtractService extractor;
    @Autowired
    private PlatformTransactionManager txManager;

    @Test
    void autoTagsFollowVisitTypeDocTypeDiagnosisAndDept() {
        // Tags come out in a fixed order: visit type, doc type, diagnosis, department, then the
        // encryption tag. LIS maps to the REPORT type. The diagnosis tag code is built from Java's
        // String.hashCode of the diagnosis name.
        assertThat(autoTagging.generateAutoTags(source("INPATIENT", "LIS", "肺炎", "WK", "外科"), 1L))
                .extracting(AutoTaggingService.TagAssignment::getTagCode, AutoTaggingService.TagAssignment::getTagName,
                        AutoTaggingService.TagAssignment::getTagCategory)
                .containsExactly(
                        tuple("SYS_VISIT_INPATIENT", "就诊-住院", "SYSTEM"),
                        tuple("SYS_TYPE_REPORT", "类型-报告", "SYSTEM"),
                        tuple("CAT_DIAG_" + "肺炎".hashCode(), "肺炎", "CATEGORY"),
                        tuple("SYS_DEPT_WK", "科室-外科", "SYSTEM"),
                        tuple("SYS_ENCRYPTED", "SM4-已加密", "SYSTEM"));
        // 未知的就诊类型与文档类型、缺科室名称、缺整块临床与医务人员信息：只剩加密标签
        assertThat(codes(source("HOME_VISIT", "OTHER", null, "WK", null))).containsExactly("SYS_ENCRYPTED");
        assertThat(codes(new SourceDataDTO())).containsExactly("SYS_ENCRYPTED");
        // Visit-type and doc-type tags do not depend on a diagnosis or department being present.
        assertThat(codes(source("EMERGENCY", "DISCHARGE", null, null, null)))
                .containsExactly("SYS_VISIT_EMERGENCY", "SYS_TYPE_DISCHARGE", "SYS_ENCRYPTED");
    }

    @Test
    void applyTagsSkipsTagsAlreadyOnTheFile() {
        // A random file id in a high range, so this test starts with no relation rows for it.
        long fileId = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
        List<AutoTaggingService.TagAssignment> tags = autoTagging.generateAutoTags(source("OUTPATIENT", "EMR", "高血压", "NK", "内科"), fileId);
        autoTagging.applyTags(fileId, tags);
        // The second call with the same list must add nothing. The query then finds exactly one
        // row per tag code.
        autoTagging.applyTags(fileId, tags);
        assertThat(jdbc.queryForList("SELECT tag_code FROM files_tag_relation WHERE file_id = ?", String.class, fileId))
                .containsExactlyInAnyOrderElementsOf(tags.stream().map(AutoTaggingService.TagAssignment::getTagCode).toList());
    }

    @Test
    void extractionReadsPageTextAndAFailureKeepsTheOuterTransaction() {
        FilesInfo info = fileInfo();
        // Uses the same two page texts as the API test, and every page must be extracted.
        OfdContentExtractService.OfdExtractResult result = extractor.extractSync(info, ofd(null, ArchiveApiTest.PAGE1, ArchiveApiTest.PAGE2));
        assertThat(result.getTotalPages()).isEqualTo(2);
        assertThat(result.getExtractedPages()).isEqualTo(2);
        // One string per page joins content, length, blank flag and status with '|'. A single
        // containsExactly then checks all four columns in page order, with the lengths computed in
        // Java from the expected texts.
        assertThat(jdbc.queryForList("SELECT page_content || '|' || text_length || '|' || is_blank_page || '|' || extract_status "
                + "FROM files_content WHERE file_id = ? ORDER BY page_index", String.class, info.getId())).containsExactly(
                ArchiveApiTest.PAGE1 + "|" + ArchiveApiTest.PAGE1.length() + "|false|DONE",
                ArchiveApiTest.PAGE2 + "|" + ArchiveApiTest.PAGE2.length() + "|false|DONE");
        // The page count is also written back to files_type, and the doc_meta entry holds an empty
        // JSON object.
        assertThat(jdbc.queryForObject("SELECT file_pages FROM files_type WHERE file_id = ?", Integer.class, info.getId())).isEqualTo(2);
        assertThat(jdbc.queryForObject("SELECT meta_data FROM files_meta WHERE file_id = ? AND meta_key = 'doc_meta'", String.class,
                info.getId())).isEqualTo("{}");

        // 不是 OFD：抽取报 DOC_EXTRACT_FAILED，外层事务照常提交
        FilesInfo bad = fileInfo();
        // The doc_id row is written first inside the outer transaction, and then extraction fails.
        // assertThatThrownBy catches the BizException, so the callback returns normally and the
        // template commits. If the failure had marked the outer transaction rollback-only, Spring
        // would throw at commit and the count below would be 0.
        new TransactionTemplate(txManager).executeWithoutResult(status -> {
            jdbc.update("INSERT INTO files_meta (id, file_id, meta_key, meta_data, meta_data_type) VALUES (?, ?, 'doc_id', 'x', 'STRING')",
                    bad.getId(), bad.getId());
            assertThatThrownBy(() -> extractor.extractSync(bad, "not an ofd".getBytes()))
                    .isInstanceOfSatisfying(BizException.class, e -> assertThat(e.getCode()).isEqualTo(ErrorCode.DOC_EXTRACT_FAILED.getCode()));
        });
        assertThat(jdbc.queryForObject("SELECT count(*) FROM files_meta WHERE file_id = ?", Long.class, bad.getId())).isEqualTo(1L);
    }

    private List<String> codes(SourceDataDTO dto) {
        // Keeps only the tag codes, in the order they were generated, for the containsExactly
        // checks.
        return autoTagging.generateAutoTags(dto, 1L).stream().map(AutoTaggingService.TagAssignment::getTagCode).toList();
    }

    private static FilesInfo fileInfo() {
        FilesInfo info = new FilesInfo();
        // A random id in [2^40, 2^50) with type OFD. No row is inserted for it here.
        info.setId(ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50));
        info.setName("sample.ofd");
        info.setFileType("OFD");
        return info;
    }

    /**
     * Clinical and provider blocks are always set, even when every value passed in is null. new
     * SourceDataDTO() is what covers the case where the blocks are missing entirely.
     */
    private static SourceDataDTO source(String visitType, String docType, String diagnosis, String deptCode, String deptName) {
        SourceDataDTO dto = new SourceDataDTO();
        dto.setDocType(docType);
        ClinicalDTO clinical = new ClinicalDTO();
        clinical.setVisitType(visitType);
        clinical.setDiagnosisName(diagnosis);
        dto.setClinical(clinical);
        ProviderDTO provider = new ProviderDTO();
        provider.setCreatorDeptCode(deptCode);
        provider.setCreatorDeptName(deptName);
        dto.setProvider(provider);
        return dto;
    }
}
