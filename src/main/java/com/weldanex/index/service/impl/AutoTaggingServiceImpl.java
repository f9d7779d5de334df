/*
 * Derives rule-based tags for an archived document from its source data, then saves them as
 * file-tag relation rows. generateAutoTags turns the visit type, document type, diagnosis name and
 * creator department into tag code, name and category triples. It adds a fixed encryption tag and
 * removes the null entries left by unmatched values. applyTags writes each given tag that the file
 * does not already hold as a non-deleted relation.
 */
package com.weldanex.index.service.impl;

import cn.hutool.core.util.StrUtil;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.api.dto.SourceDataDTO;
import com.weldanex.index.entity.FilesTagRelation;
import com.weldanex.index.mapper.FilesTagRelationMapper;
import com.weldanex.index.service.AutoTaggingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 元数据自动打标服务实现类 (Metadata Auto-Tagging Service Implementation)
 * <p>
 * 基于规则的自动打标，根据就诊类型、文档类型、诊断、科室等信息生成标签。
 */
@Service
public class AutoTaggingServiceImpl implements AutoTaggingService {

    private static final Logger log = LoggerFactory.getLogger(AutoTaggingServiceImpl.class);

    private final FilesTagRelationMapper tagRelationMapper;

    public AutoTaggingServiceImpl(FilesTagRelationMapper tagRelationMapper) {
        this.tagRelationMapper = tagRelationMapper;
    }

    @Override
    public List<TagAssignment> generateAutoTags(SourceDataDTO sourceData, Long fileId) {
        List<TagAssignment> tags = new ArrayList<>();

        // 1. 按就诊类型打标
        if (sourceData.getClinical() != null && sourceData.getClinical().getVisitType() != null) {
            // Only these four visit types give a tag. Any other value yields null, which is
            // removed before the method returns.
            TagAssignment visitTag = switch (sourceData.getClinical().getVisitType()) {
                case "INPATIENT" -> new TagAssignment("SYS_VISIT_INPATIENT", "就诊-住院", "SYSTEM");
                case "OUTPATIENT" -> new TagAssignment("SYS_VISIT_OUTPATIENT", "就诊-门诊", "SYSTEM");
                case "EMERGENCY" -> new TagAssignment("SYS_VISIT_EMERGENCY", "就诊-急诊", "SYSTEM");
                case "PHYSICAL_EXAM" -> new TagAssignment("SYS_VISIT_PHYSICAL_EXAM", "就诊-体检", "SYSTEM");
                default -> null;
            };
            // A null may be added here on purpose. The list is cleaned of nulls just before the
            // return.
            tags.add(visitTag);
        }

        // 2. 按文档类型打标
        if (sourceData.getDocType() != null) {
            TagAssignment typeTag = switch (sourceData.getDocType()) {
                case "EMR" -> new TagAssignment("SYS_TYPE_EMR", "类型-EMR", "SYSTEM");
                // Lab, imaging and generic reports share one code, so a file gets SYS_TYPE_REPORT
                // whichever of the three it is.
                case "REPORT", "LIS", "PACS" -> new TagAssignment("SYS_TYPE_REPORT", "类型-报告", "SYSTEM");
                case "PRESCRIPTION" -> new TagAssignment("SYS_TYPE_PRESCRIPTION", "类型-处方", "SYSTEM");
                case "DISCHARGE" -> new TagAssignment("SYS_TYPE_DISCHARGE", "类型-出院", "SYSTEM");
                default -> null;
            };
            tags.add(typeTag);
        }

        // 3. 按诊断打标
        if (sourceData.getClinical() != null && sourceData.getClinical().getDiagnosisName() != null) {
            // The code comes from String.hashCode, so the same diagnosis name always gives the
            // same code. The hash can be negative, leaving a minus sign in the code, and two
            // different names can share one code.
            tags.add(new TagAssignment(
                    "CAT_DIAG_" + sourceData.getClinical().getDiagnosisName().hashCode(),
                    sourceData.getClinical().getDiagnosisName(),
                    "CATEGORY"));
        }

        // 4. 按科室打标
        if (sourceData.getProvider() != null && sourceData.getProvider().getCreatorDeptName() != null) {
            // The department code is preferred in the tag code. A blank or null code falls back to
            // the department name.
            tags.add(new TagAssignment(
                    "SYS_DEPT_" + StrUtil.blankToDefault(sourceData.getProvider().getCreatorDeptCode(),
                            sourceData.getProvider().getCreatorDeptName()),
                    "科室-" + sourceData.getProvider().getCreatorDeptName(),
                    "SYSTEM"));
        }

        // 5. 加密状态打标
        tags.add(new TagAssignment("SYS_ENCRYPTED", "SM4-已加密", "SYSTEM"));

        // 过滤 null
        tags.removeIf(Objects::isNull);

        // The encryption tag is added unconditionally, so the returned list is never empty.
        return tags;
    }

    @Override
    public void applyTags(Long fileId, List<TagAssignment> tags) {
        // Each tag is checked and inserted in turn. If a code appears twice in the list, the
        // second check sees the row just inserted and skips it.
        for (TagAssignment tag : tags) {
            // 检查是否已存在相同标签
            Long existingCount = tagRelationMapper.selectCount(
                    new LambdaQueryWrapper<FilesTagRelation>()
                            .eq(FilesTagRelation::getFileId, fileId)
                            .eq(FilesTagRelation::getTagCode, tag.getTagCode())
                            .eq(FilesTagRelation::getDeleted, 0));
            // Only a non-deleted relation counts as existing, so a tag whose earlier relation was
            // soft-deleted is inserted again.
            if (existingCount > 0) {
                continue; // 已存在，跳过
            }

            FilesTagRelation relation = new FilesTagRelation();
            relation.setFileId(fileId);
            relation.setTagCode(tag.getTagCode());
            relation.setTagName(tag.getTagName());
            relation.setTagCategory(tag.getTagCategory());
            tagRelationMapper.insert(relation);
        }
        // The logged count is the size of the input list and includes tags skipped as already
        // present.
        log.info("自动打标完成: fileId={}, tagCount={}", fileId, tags.size());
    }
}
