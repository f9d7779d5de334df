/*
 * Persists one flat snapshot row built from a SnapshotBuildContext, holding a document's tracking,
 * business, patient, creator and visit fields, and reads snapshots back by document, patient,
 * department or organization. createSnapshot is the only write. The list queries return rows
 * newest first by createTime, and return an empty list instead of querying when their filter is
 * blank or null.
 */
package com.weldanex.index.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.index.entity.DocSourceDataSnapshot;
import com.weldanex.index.mapper.DocSourceDataSnapshotMapper;
import com.weldanex.index.service.DocSourceDataSnapshotService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 业务数据快照服务实现
 */
@Service
public class DocSourceDataSnapshotServiceImpl
        extends ServiceImpl<DocSourceDataSnapshotMapper, DocSourceDataSnapshot>
        implements DocSourceDataSnapshotService {

    private static final Logger log = LoggerFactory.getLogger(
            DocSourceDataSnapshotServiceImpl.class
    );

    /**
     * 创建快照
     *
     * @param context 包含所有字段的构建上下文对象
     */
    @Override
    @Transactional(propagation = Propagation.NESTED, rollbackFor = Exception.class)
    public DocSourceDataSnapshot createSnapshot(SnapshotBuildContext context) {
        // ==================== 组装实体 ====================
        DocSourceDataSnapshot snapshot = new DocSourceDataSnapshot();

        // 核心追踪(4)
        snapshot.setDocId(context.getDocId());
        // Fields are copied one to one with no checks or defaults, so a null in the context
        // becomes a null column in the row.
        snapshot.setFileId(context.getFileId());
        snapshot.setOrgId(context.getOrgId());
        snapshot.setGroupId(context.getGroupId());

        // 文档业务属性(8)
        snapshot.setDocType(context.getDocType());
        snapshot.setDocTitle(context.getDocTitle());
        snapshot.setSourceFormat(context.getSourceFormat());
        snapshot.setVisitId(context.getVisitId());
        snapshot.setSourceSystem(context.getSourceSystem());
        snapshot.setDocCategory(context.getDocCategory());
        snapshot.setVisibility(context.getVisibility());
        snapshot.setStoreKey(context.getStoreKey());

        // 患者主身份(8)
        snapshot.setPatientId(context.getPatientId());
        snapshot.setPatientName(context.getPatientName());
        snapshot.setIdCardHash(context.getIdCardHash());
        snapshot.setIdCardNoEnc(context.getIdCardNoEnc());
        snapshot.setGenderCode(context.getGenderCode());
        snapshot.setAgeAtVisit(context.getAgeAtVisit());
        snapshot.setPhoneEnc(context.getPhoneEnc());
        snapshot.setPhoneHash(context.getPhoneHash());

        // 创建人 / 医生信息(4)
        snapshot.setCreatorId(context.getCreatorId());
        snapshot.setCreatorName(context.getCreatorName());
        snapshot.setCreatorDept(context.getCreatorDept());
        snapshot.setSignerTitle(context.getSignerTitle());

        // 就诊信息(5)
        snapshot.setVisitType(context.getVisitType());
        snapshot.setDiagnosisCode(context.getDiagnosisCode());
        snapshot.setDiagnosisName(context.getDiagnosisName());
        snapshot.setChiefComplaint(context.getChiefComplaint());
        snapshot.setSummaryConclusion(context.getSummaryConclusion());

        // ==================== 落库 ====================
        save(snapshot);
        // save has already inserted the row when this logs. With NESTED propagation, a call inside
        // an outer transaction runs under a savepoint, so a failure here rolls back only this
        // insert if the caller catches it. Without an outer transaction the method behaves like
        // REQUIRED. rollbackFor Exception makes checked exceptions roll back too.
        log.info("源数据快照写入完成: docId={}, patientId={}, creatorDept={}, fileId={}",
                snapshot.getDocId(),
                snapshot.getPatientId(),
                snapshot.getCreatorDept(),
                snapshot.getFileId());
        // Returns the same instance that was saved, so it carries whatever id the insert filled
        // in.
        return snapshot;
    }

    @Override
    public DocSourceDataSnapshot getByDocId(String docId) {
        // No ORDER BY comes before LIMIT 1, so when several snapshots share a docId the database
        // decides which one is returned. The result is null when none match.
        return this.lambdaQuery()
                .eq(DocSourceDataSnapshot::getDocId, docId)
                .last("LIMIT 1")
                .one();
    }

    @Override
    public List<DocSourceDataSnapshot> listByPatientId(String patientId) {
        // A blank patientId returns an immutable empty list instead of running the query.
        if (StrUtil.isBlank(patientId)) {
            return Collections.emptyList();
        }
        return this.lambdaQuery()
                .eq(DocSourceDataSnapshot::getPatientId, patientId)
                .orderByDesc(DocSourceDataSnapshot::getCreateTime)
                .list();
    }

    @Override
    public List<DocSourceDataSnapshot> listByCreatorDept(String creatorDept) {
        if (StrUtil.isBlank(creatorDept)) {
            return Collections.emptyList();
        }
        return this.lambdaQuery()
                .eq(DocSourceDataSnapshot::getCreatorDept, creatorDept)
                .orderByDesc(DocSourceDataSnapshot::getCreateTime)
                .list();
    }

    @Override
    public List<DocSourceDataSnapshot> listByOrgId(Long orgId) {
        // orgId is a Long, so only null is screened out here; any other value, including 0, is
        // queried.
        if (orgId == null) {
            return Collections.emptyList();
        }
        return this.lambdaQuery()
                .eq(DocSourceDataSnapshot::getOrgId, orgId)
                .orderByDesc(DocSourceDataSnapshot::getCreateTime)
                .list();
    }

}
