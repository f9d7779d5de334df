/*
 * Archives an incoming medical document and pushes a search document for it. processDocument first
 * turns a DocumentDTO into a SourceDataDTO; both public entry points then run
 * processAndArchiveInternal in one transaction that rolls back on any Exception. That flow
 * registers the user, provider, organisation and group, and writes file info, file type, a doc_id
 * meta row and an index record. It then extracts OFD content from the stored file, writes a
 * source-data snapshot, applies auto tags, marks the index PUBLISHED and sends the ES document.
 * genEsDocData builds that ES document by reading back the rows written earlier in the same
 * transaction, so every write has to come before it. OFD extraction, the snapshot and the
 * sync-status update catch their own failures, so a failure there does not roll the archive back.
 */
package com.weldanex.index.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.api.client.PermFeignClient;
import com.weldanex.api.client.VectorFeignClient;
import com.weldanex.api.client.vector.EmbeddingService;
import com.weldanex.api.dto.ClinicalDTO;
import com.weldanex.api.dto.ContentDTO;
import com.weldanex.api.dto.DocPermissionGrantDTO;
import com.weldanex.api.dto.DocumentDTO;
import com.weldanex.api.dto.PatientDTO;
import com.weldanex.api.dto.ProviderDTO;
import com.weldanex.api.dto.SourceDataDTO;
import com.weldanex.api.dto.StorageResult;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.util.IdGenerator;
import com.weldanex.index.dto.DocumentResultVO;
import com.weldanex.index.entity.DocSourceDataSnapshot;
import com.weldanex.index.entity.FilesContent;
import com.weldanex.index.entity.FilesData;
import com.weldanex.index.entity.FilesIndex;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.entity.FilesMeta;
import com.weldanex.index.entity.FilesTagRelation;
import com.weldanex.index.entity.FilesType;
import com.weldanex.index.entity.IndexGroup;
import com.weldanex.index.entity.IndexOrg;
import com.weldanex.index.entity.IndexUser;
import com.weldanex.index.enums.EncryptType;
import com.weldanex.index.enums.FileState;
import com.weldanex.index.mapper.FilesDataMapper;
import com.weldanex.index.mapper.FilesMetaMapper;
import com.weldanex.index.mapper.FilesTagRelationMapper;
import com.weldanex.index.mapper.IndexGroupMapper;
import com.weldanex.index.mapper.IndexOrgMapper;
import com.weldanex.index.mapper.IndexUserMapper;
import com.weldanex.index.service.AutoTaggingService;
import com.weldanex.index.service.DataQualityValidator;
import com.weldanex.index.service.DocSourceDataSnapshotService;
import com.weldanex.index.service.DocumentService;
import com.weldanex.index.service.EsSyncLogService;
import com.weldanex.index.service.FileIndexEventService;
import com.weldanex.index.service.FilesContentService;
import com.weldanex.index.service.FilesIndexService;
import com.weldanex.index.service.FilesInfoService;
import com.weldanex.index.service.IndexNotifyService;
import com.weldanex.index.service.IndexOrganizationService;
import com.weldanex.index.service.ofd.OfdContentExtractService;
import com.weldanex.index.util.CryptoUtil;
import com.weldanex.spi.converter.DocumentConverter;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class DocumentServiceImpl implements DocumentService {

    private final FilesInfoService filesInfoService;
    private final FilesIndexService filesIndexService;
    private final FilesContentService filesContentService;
    private final FileIndexEventService fileIndexEventService;
    private final EsSyncLogService esSyncLogService;
    private final FilesDataMapper filesDataMapper;
    private final FilesMetaMapper filesMetaMapper;
    private final StorageService storageService;
    private final PermFeignClient permFeignClient;
    private final VectorFeignClient vectorClient;
    private final DocumentConverter documentConverter;
    private final IndexNotifyService indexNotifyService;
    private final DataQualityValidator dataQualityValidator;
    private final IndexOrganizationService indexOrganizationService;
    private final AutoTaggingService autoTaggingService;
    private final DocSourceDataSnapshotService snapshotService;
    @Autowired
    private IndexUserMapper indexUserMapper;
    @Autowired
    private IndexOrgMapper indexOrgMapper;
    @Autowired
    private IndexGroupMapper indexGroupMapper;
    @Autowired
    private FilesTagRelationMapper filesTagRelationMapper;
    @Autowired
    private EmbeddingService embeddingService;
    @Autowired
    private OfdContentExtractService ofdContentExtractService;

    public DocumentServiceImpl(FilesInfoService filesInfoService, FilesIndexService filesIndexService, FilesContentService filesContentService, FileIndexEventService fileIndexEventService, EsSyncLogService esSyncLogService, FilesDataMapper filesDataMapper, FilesMetaMapper filesMetaMapper, StorageService storageService, PermFeignClient permFeignClient, VectorFeignClient vectorClient, DocumentConverter documentConverter, IndexNotifyService indexNotifyService, DataQualityValidator dataQualityValidator, IndexOrganizationService indexOrganizationService, AutoTaggingService autoTaggingService, DocSourceDataSnapshotService snapshotService) {
        this.filesInfoService = filesInfoService;
        this.filesIndexService = filesIndexService;
        this.filesContentService = filesContentService;
        this.fileIndexEventService = fileIndexEventService;
        this.esSyncLogService = esSyncLogService;
        this.filesDataMapper = filesDataMapper;
        this.filesMetaMapper = filesMetaMapper;
        this.storageService = storageService;
        this.permFeignClient = permFeignClient;
        this.vectorClient = vectorClient;
        this.documentConverter = documentConverter;
        this.indexNotifyService = indexNotifyService;
        this.dataQualityValidator = dataQualityValidator;
        this.indexOrganizationService = indexOrganizationService;
        this.autoTaggingService = autoTaggingService;
        this.snapshotService = snapshotService;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public DocumentResultVO processDocument(DocumentDTO dto) {
        SourceDataDTO sourceData = convertToSourceDataDTO(dto);
        var outcome = processAndArchiveInternal(sourceData);
        return DocumentResultVO.builder().docId(outcome.getDocId()).archiveStatus("ARCHIVED").indexId(outcome.getIndexId()).fileId(outcome.getFileId()).build();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String processAndArchive(SourceDataDTO dto) {
        // Same flow as processDocument, but the caller gets only the UUID docId. That id can later
        // be resolved to a file through the doc_id meta row.
        return processAndArchiveInternal(dto).getDocId();
    }

    /**
     * Not transactional itself; it is called through this, so it runs inside the transaction
     * opened by the public caller. The steps are ordered by id dependencies: the file info id
     * feeds the file type, meta, index, snapshot and tags, and the org id feeds the group.
     */
    private ArchiveOutcome processAndArchiveInternal(SourceDataDTO dto) {
        // A random UUID kept only in files_meta and the snapshot. It is separate from the numeric
        // database file id.
        String docId = IdGenerator.uuid();

        // 1. 注册业务实体（用户/机构/分组），获取数据库主键
        IndexUser owner = indexOrganizationService.registerUser(dto.getProvider(), dto.getPatient());
        IndexUser provider = indexOrganizationService.registerProvider(dto.getProvider());
        IndexOrg org = indexOrganizationService.registerOrg(dto.getOrgId(), dto.getOrgName());
        // Needs the org's database id, so the organisation must be registered before the group.
        IndexGroup group = indexOrganizationService.registerGroup(dto.getProvider(), org.getId());

        // The stored file's location and keys come from the caller; nothing is uploaded in this
        // flow. A null result makes createFileType record an UNKNOWN store.
        StorageResult storageResult = dto.getStorageResult();

        // Both hashes are computed here so the same values reach the snapshot. getPatient() must
        // not be null, or this throws and the whole transaction rolls back.
        String idCardHash = CryptoUtil.sm3Hash(dto.getPatient().getIdCardNo());
        String phoneHash = CryptoUtil.sm3Hash(dto.getPatient().getPhoneNumber());

        // 2. 创建元数据
        FilesInfo fileInfo = createFileInfo(dto, null);
        // The file type row carries the storage path and the SM4 key from storageResult.
        // saveSourceDataSnapshot later reads both from this object, not from the DTO.
        FilesType fileType = createFileType(fileInfo.getId(), dto, storageResult);
        // docId 冗余存入 files_meta（meta_key = 'doc_id'），供 /doc/{docId}/download 反查 fileId
        saveMetaField(fileInfo.getId(), fileType.getId(), "doc_id", docId, "STRING");

        // 3. 创建索引记录
        FilesIndex filesIndex = filesIndexService.createIndex(fileInfo.getId(), owner.getId(), org.getId(), group.getId(), provider.getId(), dto.getDocTitle(), dto.getDocType(), "DEPT", dto.getProvider().getCreatorDeptCode());

        // 4. OFD内容提取（同步执行）
        String filePath = dto.getContent() != null ? dto.getContent().getFileUrl() : null;
        if (filePath != null && !filePath.isEmpty()) {
            // The stream is closed by try-with-resources, and the whole file is read into memory.
            // Any exception, from the download or from extractSync, is logged and swallowed, so
            // the document is archived without extracted page content.
            try (InputStream fileInputStream = storageService.download(filePath, null)) {
                byte[] fileBytes = fileInputStream.readAllBytes();
                ofdContentExtractService.extractSync(fileInfo, fileBytes);
                log.info("OFD内容提取完成: docId={}, filePath={}", docId, filePath);
            } catch (Exception e) {
                // 提取失败不阻塞主流程
                log.warn("OFD内容提取失败(不阻塞主流程): docId={}, filePath={}, error={}", docId, filePath, e.getMessage());
            }
        } else {
            log.warn("文件路径为空，跳过OFD内容提取: docId={}, docTitle={}", docId, dto.getDocTitle());
        }

        // 5. 结构化源数据快照写入（自建源数据表）
        saveSourceDataSnapshot(docId, fileInfo.getId(), org.getId(), group.getId(), dto, idCardHash, phoneHash, fileType, filesIndex);

        // 6. 自动生成标签并写入 files_tag_relation
        List<AutoTaggingService.TagAssignment> autoTags = autoTaggingService.generateAutoTags(dto, fileInfo.getId());
        autoTaggingService.applyTags(fileInfo.getId(), autoTags);

        // 7. 更新状态（直接设为PUBLISHED）并通知ES同步
        filesIndexService.updateStatus(filesIndex.getId(), "PUBLISHED");
        // Any failure while building or sending the event propagates out of this method. It rolls
        // back every write above, including the tags and the snapshot.
        sendArchivedEvent(filesIndex.getId());

        log.info("文档处理完成(9步注册流程): docId={}, indexId={}, docTitle={}, fileId={}, tags={}", docId, filesIndex.getId(), dto.getDocTitle(), fileInfo.getId(), autoTags.size());
        ArchiveOutcome outcome = new ArchiveOutcome();
        outcome.setDocId(docId);
        outcome.setIndexId(filesIndex.getId());
        outcome.setFileId(fileInfo.getId());
        return outcome;
    }

    @Data
    static class ArchiveOutcome {
        private String docId;
        private Long indexId;
        private Long fileId;
    }

    @Override
    public byte[] convertToOfd(byte[] sourceData, String sourceFormat) {
        if (sourceData == null || sourceData.length == 0) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "源文件数据为空");
        }
        return documentConverter.convertToOfd(sourceData, sourceFormat);
    }

    // ==================== 私有方法 ====================

    private SourceDataDTO convertToSourceDataDTO(DocumentDTO dto) {
        var patientDTO = new PatientDTO();
        patientDTO.setPatientId(dto.getPatientInfo().getPatientId());
        patientDTO.setPatientName(dto.getPatientInfo().getPatientName());
        patientDTO.setIdCardNo(dto.getPatientInfo().getIdCardNo());
        patientDTO.setGenderCode(dto.getPatientInfo().getGenderCode());
        patientDTO.setBirthDate(dto.getPatientInfo().getBirthDate());
        patientDTO.setPhoneNumber(dto.getPatientInfo().getPhoneNumber());

        var providerDTO = new ProviderDTO();
        providerDTO.setCreatorId(dto.getProviderInfo().getCreatorId());
        providerDTO.setCreatorName(dto.getProviderInfo().getCreatorName());
        providerDTO.setCreatorDeptCode(dto.getProviderInfo().getCreatorDeptCode());
        providerDTO.setCreatorDeptName(dto.getProviderInfo().getCreatorDeptName());
        providerDTO.setSignerTitle(dto.getProviderInfo().getSignerTitle());

        var clinicalDTO = new ClinicalDTO();
        clinicalDTO.setVisitType(dto.getClinicalInfo().getVisitType());
        clinicalDTO.setDiagnosisCode(dto.getClinicalInfo().getDiagnosisCode());
        clinicalDTO.setDiagnosisName(dto.getClinicalInfo().getDiagnosisName());
        clinicalDTO.setChiefComplaint(dto.getClinicalInfo().getChiefComplaint());
        clinicalDTO.setSummaryConclusion(dto.getClinicalInfo().getSummaryConclusion());

        var contentDTO = new ContentDTO();
        if (dto.getContentPayload() != null) {
            contentDTO.setBase64File(dto.getContentPayload().getFileBase64());
            contentDTO.setFileUrl(dto.getContentPayload().getFileUrl());
        }

        var sourceDataDTO = new SourceDataDTO();
        // Everything entering through processDocument is tagged "INTERNAL". The snapshot's
        // sourceSystem comes from this value.
        sourceDataDTO.setSourceSystem("INTERNAL");
        sourceDataDTO.setVisitId(dto.getDocIdentity().getVisitId());
        // The category wins over the type when present. With category null and type "X", docType
        // becomes "X".
        sourceDataDTO.setDocType(dto.getDocIdentity().getDocCategory() != null ? dto.getDocIdentity().getDocCategory() : dto.getDocIdentity().getDocType());
        sourceDataDTO.setDocTitle(dto.getDocIdentity().getDocTitle());
        sourceDataDTO.setSourceFormat(dto.getDocIdentity().getSourceFormat());
        sourceDataDTO.setOrgId(dto.getDocIdentity().getOrgId());
        sourceDataDTO.setOrgName(dto.getDocIdentity().getOrgName());
        sourceDataDTO.setPatient(patientDTO);
        sourceDataDTO.setProvider(providerDTO);
        sourceDataDTO.setClinical(clinicalDTO);
        sourceDataDTO.setContent(contentDTO);
        // Passed through as-is, with no upload here. A null value leads to an UNKNOWN store type
        // and key and no SM4 key.
        sourceDataDTO.setStorageResult(dto.getStorageResult());
        return sourceDataDTO;
    }

    /**
     * Any exception, including a NullPointerException from a null clinical or provider object, is
     * caught and logged. No snapshot row is written in that case, and the transaction continues.
     */
    private void saveSourceDataSnapshot(String docId, Long fileId, Long orgId, Long groupId,
            SourceDataDTO dto, String idCardHash, String phoneHash,
            FilesType fileType, FilesIndex filesIndex) {
        try {
            var patient = dto.getPatient();
            var provider = dto.getProvider();
            var clinical = dto.getClinical();

            // SM4 加密身份证和手机号（密钥为文档文件的 SM4 密钥 files_type.encrypt_key，无密钥时不存密文）
            String sm4Key = fileType.getEncryptKey();
            String idCardNoEnc = null;
            if (StrUtil.isNotBlank(patient.getIdCardNo()) && sm4Key != null) {
                idCardNoEnc = CryptoUtil.sm4Encrypt(patient.getIdCardNo(), sm4Key);
            }
            String phoneEnc = null;
            if (StrUtil.isNotBlank(patient.getPhoneNumber()) && sm4Key != null) {
                phoneEnc = CryptoUtil.sm4Encrypt(patient.getPhoneNumber(), sm4Key);
            }

            // 诊断映射：主诉/小结缺失时依次回退到诊断名称
            String diagName = clinical.getDiagnosisName();
            String chief = clinical.getChiefComplaint();
            // Example: chief complaint blank and diagnosis name "Flu" gives chief "Flu". With both
            // blank or null, chief becomes "", never null.
            if (chief == null || chief.isBlank()) chief = diagName != null && !diagName.isBlank() ? diagName : "";
            String summary = clinical.getSummaryConclusion();
            // Falls back to chief, which may itself already hold the diagnosis name. Example:
            // summary null, chief "Cough" gives summary "Cough". If both are empty and the
            // diagnosis is null, summary becomes "".
            if (summary == null || summary.isBlank()) summary = !chief.isBlank() ? chief : (diagName != null && !diagName.isBlank() ? diagName : "");

            DocSourceDataSnapshotService.SnapshotBuildContext context = new DocSourceDataSnapshotService.SnapshotBuildContext();
            context.setDocId(docId);
            context.setFileId(fileId);
            context.setOrgId(orgId);
            context.setGroupId(groupId);
            context.setDocType(dto.getDocType());
            context.setDocTitle(dto.getDocTitle());
            context.setSourceFormat(dto.getSourceFormat());
            context.setVisitId(dto.getVisitId());
            context.setSourceSystem(dto.getSourceSystem());
            context.setDocCategory(filesIndex.getDocCategory());
            context.setVisibility(filesIndex.getVisibility());
            context.setStoreKey(fileType.getStoreKey());
            context.setPatientId(patient.getPatientId());
            context.setPatientName(patient.getPatientName());
            context.setIdCardHash(idCardHash);
            context.setIdCardNoEnc(idCardNoEnc);
            context.setGenderCode(patient.getGenderCode());
            // Whole years from the birth date to today, not to the visit date. A null birth date
            // stores null.
            context.setAgeAtVisit(calculateAge(patient.getBirthDate()));
            context.setPhoneEnc(phoneEnc);
            context.setPhoneHash(phoneHash);
            context.setCreatorId(provider.getCreatorId());
            context.setCreatorName(provider.getCreatorName());
            context.setCreatorDept(provider.getCreatorDeptCode());
            context.setSignerTitle(provider.getSignerTitle());
            // Missing values are replaced: visit type with "OUTPATIENT", and code and name with
            // "". A snapshot from this flow therefore never holds null for these fields, which
            // blocks the doc_meta fallback in genEsDocData.
            context.setVisitType(clinical.getVisitType() != null ? clinical.getVisitType() : "OUTPATIENT");
            context.setDiagnosisCode(clinical.getDiagnosisCode() != null ? clinical.getDiagnosisCode() : "");
            context.setDiagnosisName(diagName != null ? diagName : "");
            context.setChiefComplaint(chief);
            context.setSummaryConclusion(summary);
            snapshotService.createSnapshot(context);
        } catch (Exception e) {
            log.warn("源数据快照写入失败(不阻塞主流程): docId={}, error={}", docId, e.getMessage());
        }
    }

    /**
     * Base64 content takes priority over the URL. The URL is fetched over HTTP with HttpUtil. A
     * null content, or blank base64 and URL, returns null. Invalid base64 throws the decoder's
     * IllegalArgumentException unwrapped, while download errors become DOC_DOWNLOAD_FAILED.
     */
    private byte[] extractFileBytes(SourceDataDTO dto) {
        if (dto.getContent() == null) return null;
        if (StrUtil.isNotBlank(dto.getContent().getBase64File())) {
            return Base64.getDecoder().decode(dto.getContent().getBase64File());
        }
        if (StrUtil.isNotBlank(dto.getContent().getFileUrl())) {
            try {
                return HttpUtil.downloadBytes(dto.getContent().getFileUrl());
            } catch (Exception e) {
                log.error("下载文件失败: url={}", dto.getContent().getFileUrl(), e);
                throw new BizException(ErrorCode.DOC_DOWNLOAD_FAILED, "文件下载失败: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * A null upload result raises STORAGE_UPLOAD_FAILED. That BizException is rethrown unchanged
     * so the generic catch does not wrap it a second time; other exceptions are logged and wrapped
     * with their message.
     */
    private StorageUploadResult uploadToStorage(String docId, byte[] fileBytes) {
        try {
            var result = storageService.upload(docId, new ByteArrayInputStream(fileBytes));
            if (result == null)
                throw new BizException(ErrorCode.STORAGE_UPLOAD_FAILED, "文件上传失败");
            return result;
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.error("文件存储失败: docId={}", docId, e);
            throw new BizException(ErrorCode.STORAGE_UPLOAD_FAILED, "文件存储失败: " + e.getMessage());
        }
    }

    private FilesInfo createFileInfo(SourceDataDTO dto, StorageUploadResult storageResult) {
        FilesInfo info = new FilesInfo();
        // Example: title "Report" and format "PDF" give "Report.pdf". A null format throws a
        // NullPointerException here.
        info.setName(dto.getDocTitle() + "." + dto.getSourceFormat().toLowerCase());
        // Millisecond time plus the first 8 characters of a UUID. Two files created in the same
        // millisecond still differ by the UUID part.
        info.setFileCode("DOC_" + System.currentTimeMillis() + "_" + IdGenerator.uuid().substring(0, 8));
        info.setFileType(dto.getSourceFormat());
        info.setMimeType(guessMimeType(dto.getSourceFormat()));
        info.setVersion(1);
        info.setCreateBy(dto.getProvider().getCreatorId());
        info.setUpdateBy(dto.getProvider().getCreatorId());
        info.setCreateTime(LocalDateTime.now());
        info.setUpdateTime(LocalDateTime.now());
        // The caller reads getId() right after this, so save must fill in the generated key.
        filesInfoService.save(info);
        return info;
    }

    private FilesType createFileType(Long fileId, SourceDataDTO dto, StorageResult storageResult) {
        FilesType type = new FilesType();
        type.setFileId(fileId);
        type.setFileType(dto.getSourceFormat());
        // Without a storage result, store type and key become "UNKNOWN" and the encrypt key stays
        // null. The encrypt type is still recorded as SM4.
        if (storageResult != null) {
            type.setFileSize(storageResult.getFileSize());
            type.setStoreType(storageResult.getStorageType());
            type.setStoreKey(storageResult.getStoragePath());
            type.setEncryptKey(storageResult.getSm4KeyHex());
            type.setHashValue(storageResult.getSm3Hash());
        } else {
            type.setStoreType("UNKNOWN");
            type.setStoreKey("UNKNOWN");
        }
        type.setEncryptType(EncryptType.SM4.getCode());
        type.setState(FileState.NORMAL.getCode());
        type.setCreateBy(dto.getProvider().getCreatorId());
        type.setUpdateBy(dto.getProvider().getCreatorId());
        type.setCreateTime(LocalDateTime.now());
        type.setUpdateTime(LocalDateTime.now());
        filesInfoService.saveFileType(type);
        return type;
    }

    /**
     * Writes one files_data row per non-null value; nulls are skipped by saveDataField. The age is
     * stored as text typed "NUMBER". ecard_id is written only when present.
     */
    private void saveBusinessDataAsEAV(String docId, Long fileId,
                                       Long fileTypeId, SourceDataDTO dto, String idCardHash, String phoneHash) {
        var patient = dto.getPatient();
        var provider = dto.getProvider();
        var clinical = dto.getClinical();

        saveDataField(fileId, fileTypeId, "patient_id", patient.getPatientId(), "STRING");
        saveDataField(fileId, fileTypeId, "patient_name", patient.getPatientName(), "STRING");
        saveDataField(fileId, fileTypeId, "id_card_hash", idCardHash, "STRING");
        saveDataField(fileId, fileTypeId, "gender_code", patient.getGenderCode(), "STRING");
        // calculateAge runs twice, once for the null check and once for the value. Example: age 42
        // is stored as "42".
        saveDataField(fileId, fileTypeId, "age_at_visit", calculateAge(patient.getBirthDate()) != null ? String.valueOf(calculateAge(patient.getBirthDate())) : null, "NUMBER");
        saveDataField(fileId, fileTypeId, "diagnosis_code", clinical.getDiagnosisCode(), "STRING");
        saveDataField(fileId, fileTypeId, "diagnosis_name", clinical.getDiagnosisName(), "STRING");
        saveDataField(fileId, fileTypeId, "chief_complaint", clinical.getChiefComplaint(), "STRING");
        saveDataField(fileId, fileTypeId, "summary_conclusion", clinical.getSummaryConclusion(), "STRING");
        saveDataField(fileId, fileTypeId, "creator_dept", provider.getCreatorDeptCode(), "STRING");
        saveDataField(fileId, fileTypeId, "creator_name", provider.getCreatorName(), "STRING");
        saveDataField(fileId, fileTypeId, "signer_title", provider.getSignerTitle(), "STRING");
        if (patient.getEcardId() != null)
            saveDataField(fileId, fileTypeId, "ecard_id", patient.getEcardId(), "STRING");
    }

    /**
     * Each nested object is null-checked before use. A null value at the top level is dropped by
     * saveMetaField, so no row is written for it.
     */
    private void saveStandardMetaKeys(Long fileId, Long fileTypeId, SourceDataDTO dto) {
        saveMetaField(fileId, fileTypeId, "source_system", dto.getSourceSystem(), "STRING");
        saveMetaField(fileId, fileTypeId, "visit_id", dto.getVisitId(), "STRING");
        if (dto.getClinical() != null)
            saveMetaField(fileId, fileTypeId, "visit_type", dto.getClinical().getVisitType(), "STRING");
        if (dto.getProvider() != null)
            saveMetaField(fileId, fileTypeId, "author", dto.getProvider().getCreatorName(), "STRING");
        if (dto.getPatient() != null && dto.getPatient().getEcardId() != null)
            saveMetaField(fileId, fileTypeId, "ecard_id", dto.getPatient().getEcardId(), "STRING");
    }

    /**
     * Period counts whole years only: the day before a birthday still gives the previous age. A
     * birth date after today yields a negative number.
     */
    private Integer calculateAge(LocalDate birthDate) {
        if (birthDate == null) return null;
        return Period.between(birthDate, LocalDate.now()).getYears();
    }

    private void saveDataField(Long fileId, Long fileTypeId, String fieldName, String value, String dataType) {
        // A null value writes no row, while an empty string is stored as-is.
        if (value == null) return;
        FilesData data = new FilesData();
        data.setFileId(fileId);
        data.setFileTypeId(fileTypeId);
        data.setFieldName(fieldName);
        data.setFieldData(value);
        data.setFieldDataType(dataType);
        data.setCreateTime(LocalDateTime.now());
        data.setUpdateTime(LocalDateTime.now());
        filesDataMapper.insert(data);
    }

    private void saveMetaField(Long fileId, Long fileTypeId, String metaKey, String metaData, String metaDataType) {
        // Same null rule as saveDataField. The type must be "STRING" or "JSON" for genEsDocData to
        // copy the row into the ES metadata; rows of other types are skipped there.
        if (metaData == null) return;
        FilesMeta meta = new FilesMeta();
        meta.setFileId(fileId);
        meta.setFileTypeId(fileTypeId);
        meta.setMetaKey(metaKey);
        meta.setMetaData(metaData);
        meta.setMetaDataType(metaDataType);
        meta.setCreateTime(LocalDateTime.now());
        meta.setUpdateTime(LocalDateTime.now());
        filesMetaMapper.insert(meta);
    }

    /**
     * Builds the text as the chief complaint and summary joined by one space, using whichever are
     * non-blank. With both blank it returns null without calling the vector service. An
     * unsuccessful result, missing data, an empty vector or any exception all yield null.
     */
    private float[] processVector(String docId, ClinicalDTO clinical) {
        StringBuilder textBuilder = new StringBuilder();
        if (StrUtil.isNotBlank(clinical.getChiefComplaint()))
            textBuilder.append(clinical.getChiefComplaint());
        if (StrUtil.isNotBlank(clinical.getSummaryConclusion())) {
            if (textBuilder.length() > 0) textBuilder.append(" ");
            textBuilder.append(clinical.getSummaryConclusion());
        }
        if (textBuilder.length() == 0) return null;
        try {
            var result = vectorClient.generateVector(docId, textBuilder.toString(), "CLINICAL");
            if (result == null || !result.isSuccess() || result.getData() == null) return null;
            float[] vector = result.getData().getEmbeddingVector();
            return vector != null && vector.length > 0 ? vector : null;
        } catch (Exception e) {
            log.warn("向量生成失败，但不阻塞文档入库 docId={}", docId, e);
            return null;
        }
    }

    /**
     * The creator id is trimmed and parsed as a Long. A non-numeric id throws
     * NumberFormatException, which is caught, so the event is not registered and only a warning is
     * logged.
     */
    private void registerFileIndexEvent(FilesInfo fileInfo, ProviderDTO provider, Long orgId, Long groupId) {
        try {
            Long operatorId = StrUtil.isNotBlank(provider.getCreatorId())
                    ? Long.parseLong(provider.getCreatorId().trim()) : null;
            String operatorName = provider.getCreatorName();
            fileIndexEventService.register(fileInfo, operatorId, operatorName, orgId, groupId);
        } catch (Exception e) {
            log.warn("索引事件注册失败(不阻塞主流程): fileId={}, error={}", fileInfo.getId(), e.getMessage());
        }
    }

    /**
     * Each present field becomes one newline-terminated line, with the diagnosis prefixed. With
     * all fields blank, the result is the empty string.
     */
    private String buildPageText(ClinicalDTO clinical) {
        StringBuilder sb = new StringBuilder();
        if (StrUtil.isNotBlank(clinical.getChiefComplaint())) sb.append(clinical.getChiefComplaint()).append("\n");
        if (StrUtil.isNotBlank(clinical.getDiagnosisName())) sb.append("诊断: ").append(clinical.getDiagnosisName()).append("\n");
        if (StrUtil.isNotBlank(clinical.getSummaryConclusion())) sb.append(clinical.getSummaryConclusion()).append("\n");
        return sb.toString();
    }

    private String guessMimeType(String format) {
        if (format == null) return "application/octet-stream";
        // Matching ignores case, so "jpeg" and "JPG" both give image/jpeg. Null or unknown formats
        // fall back to application/octet-stream.
        return switch (format.toUpperCase()) {
            case "PDF" -> "application/pdf";
            case "OFD" -> "application/ofd";
            case "JPG", "JPEG" -> "image/jpeg";
            case "PNG" -> "image/png";
            case "DICOM", "DCM" -> "application/dicom";
            default -> "application/octet-stream";
        };
    }

    /**
     * Grants the creator's department read access without download, and with desensitize level
     * "NONE". A null or unsuccessful response throws PERM_DENIED, and the catch below rethrows it.
     * Any other exception, such as a transport error, is only logged.
     */
    private void grantPermissionViaPermService(String docId, String creatorDept) {
        try {
            var grantDTO = new DocPermissionGrantDTO();
            grantDTO.setDocId(docId);
            grantDTO.setGranteeId(creatorDept);
            grantDTO.setGranteeType("DEPT");
            grantDTO.setAuthSource("AUTO_DEPT");
            grantDTO.setCanRead(true);
            grantDTO.setCanDownload(false);
            grantDTO.setDesensitizeLevel("NONE");
            var result = permFeignClient.grantPermission(grantDTO);
            if (result == null || !result.isSuccess()) {
                log.error("权限授权失败: docId={}, dept={}", docId, creatorDept);
                throw new BizException(ErrorCode.PERM_DENIED, "权限授权失败");
            }
            log.info("权限授权成功: docId={}, dept={}", docId, creatorDept);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.warn("权限授权失败(不阻塞主流程): docId={}, error={}", docId, e.getMessage());
        }
    }

    private void sendArchivedEvent(Long indexId) {
        // A failure while building or sending the document propagates and rolls back the caller's
        // transaction. Only the sync status update below is tolerated.
        // 每次同步留一条 es_sync_log 记录（PENDING），通知发出后标记成功
        Long syncLogId = esSyncLogService.createSyncRecord("FILES_INDEX", indexId, null, "medical_doc_index", "SYNC_INDEX");
        // The timer covers both building the ES document and the notify call.
        long start = System.currentTimeMillis();
        Map<String, Object> esDocData = this.genEsDocData(indexId);
        indexNotifyService.notifySyncIndex(indexId, esDocData);
        // Reached only when notify returns normally. The elapsed milliseconds are cast to int, for
        // example 350 ms gives 350.
        esSyncLogService.markSuccess(syncLogId, String.valueOf(indexId), null, (int) (System.currentTimeMillis() - start), null);
        // 更新索引同步状态
        try {
            filesIndexService.updateSyncStatus(indexId, "SYNCED");
        } catch (Exception e) {
            log.warn("更新索引同步状态失败(不阻塞主流程): indexId={}", indexId, e);
        }
    }

    /**
     * 根据最新的数据生成ES文档数据
     *
     * @param indexId 索引ID
     * @return ES文档数据，索引不存在时返回空Map
     */
    public Map<String, Object> genEsDocData(Long indexId) {
        // 获取索引信息
        FilesIndex filesIndex = filesIndexService.getById(indexId);
        // Only a missing index yields an empty map. The file info row is assumed to exist: a null
        // filesInfo throws a NullPointerException below.
        if (filesIndex == null) {
            log.warn("组装ES文档数据失败: 索引不存在 indexId={}", indexId);
            return new HashMap<>();
        }
        // 获取文件信息
        FilesInfo filesInfo = filesInfoService.getById(filesIndex.getFileId());
        // 获取文件内容
        List<FilesContent> filesContentList = filesContentService.listByFileId(filesInfo.getId());
        // 获取用户、机构、分组信息
        IndexUser indexUser = indexUserMapper.selectById(filesIndex.getOwnerId());
        IndexUser providerUser = indexUserMapper.selectById(filesIndex.getCreatorId());
        IndexOrg indexOrg = indexOrgMapper.selectById(filesIndex.getOrgId());
        IndexGroup indexGroup = indexGroupMapper.selectById(filesIndex.getGroupId());
        var esDocData = new HashMap<String, Object>();
        // The ES "docId" is the numeric file id, not the UUID stored under the doc_id meta key.
        esDocData.put("docId", filesInfo.getId());
        esDocData.put("docCode", filesInfo.getFileCode());
        esDocData.put("docTitle", filesInfo.getName());
        esDocData.put("docType", filesInfo.getFileType());
        esDocData.put("docCategory", filesIndex.getDocCategory());
        // 标题向量化（用于ES kNN语义检索）
        if (embeddingService.isEnabled()) {
            esDocData.put("titleVector", embeddingService.getVector(filesInfo.getName()));
        }
        // The ES orgId is the organisation's code, not its database id. A missing org gives null
        // values and a warning, but assembly continues.
        esDocData.put("orgId", indexOrg != null ? indexOrg.getCode() : null);
        esDocData.put("orgName", indexOrg != null ? indexOrg.getName() : null);
        if (indexOrg == null || indexOrg.getName() == null) {
            log.warn("[ES组装] 机构名称缺失: indexId={}, orgDbId={}, orgName={}", indexId, filesIndex.getOrgId(), indexOrg != null ? indexOrg.getName() : null);
        }
        // 快照数据加载（用于 ES 写入所需字段）
        DocSourceDataSnapshot snapshot = loadSnapshotByFileId(filesInfo.getId());
        esDocData.put("visitId", snapshot != null ? snapshot.getVisitId() : null);

        esDocData.put("sourceFormat", filesInfo.getFileType());
        // Fixed text, not read from the index status.
        esDocData.put("archiveStatus", "PUBLISHED");
        esDocData.put("createTime", filesInfo.getCreateTime());

        // 就诊人信息
        var patientData = new HashMap<String, Object>();
        esDocData.put("patient", patientData);
        // Patient fields come from the owner user row. Each one is null-safe when that row is
        // missing.
        patientData.put("patientId", indexUser != null ? indexUser.getCode() : null);
        patientData.put("patientName", indexUser != null ? indexUser.getName() : null);
        patientData.put("genderCode", indexUser != null ? indexUser.getGender() : null);
        patientData.put("birthDate", indexUser != null && indexUser.getBirthDate() != null ? indexUser.getBirthDate().toString() : null);
        // 提供者信息
        var providerData = new HashMap<String, Object>();
        esDocData.put("provider", providerData);
        // 兼容：若provider用户不存在，则回退到owner用户
        IndexUser effectiveProvider = providerUser != null ? providerUser : indexUser;
        providerData.put("creatorId", effectiveProvider != null ? effectiveProvider.getCode() : null);
        providerData.put("creatorName", effectiveProvider != null ? effectiveProvider.getName() : null);
        // Department fields come from the group row. The signer title is read from the user's
        // ext1.
        providerData.put("creatorDeptCode", indexGroup != null ? indexGroup.getCode() : null);
        providerData.put("creatorDeptName", indexGroup != null ? indexGroup.getName() : null);
        providerData.put("signerTitle", effectiveProvider != null ? effectiveProvider.getExt1() : null);

        // 诊断信息（合并快照、doc_meta 和 tags 数据）
        var clinicalData = new HashMap<String, Object>();
        esDocData.put("clinical", clinicalData);
        // May be null when there is no doc_meta row or it fails to parse. getMetaString returns
        // null for a null map.
        Map<String, Object> docMeta = loadDocMeta(filesInfo.getId());
        String visitType = snapshot != null ? snapshot.getVisitType() : null;
        // The fallback runs only when the snapshot value is null; an empty string from the
        // snapshot is kept as-is. The doc_meta keys are tried in order, first non-blank wins.
        if (visitType == null) visitType = firstNonBlank(getMetaString(docMeta, "visitType"), getMetaString(docMeta, "visit_type"));
        clinicalData.put("visitType", visitType);

        String diagnosisCode = snapshot != null ? snapshot.getDiagnosisCode() : null;
        // Example: no snapshot and doc_meta {"zddm":"X1"} gives diagnosisCode "X1".
        if (diagnosisCode == null) diagnosisCode = firstNonBlank(getMetaString(docMeta, "diagnosisCode"), getMetaString(docMeta, "zddm"));
        clinicalData.put("diagnosisCode", diagnosisCode);

        String diagnosisName = snapshot != null ? snapshot.getDiagnosisName() : null;
        // Three doc_meta keys are tried in order.
        if (diagnosisName == null) diagnosisName = firstNonBlank(getMetaString(docMeta, "diagnosisName"), getMetaString(docMeta, "diagnosis_name"), getMetaString(docMeta, "zd"));
        clinicalData.put("diagnosisName", diagnosisName);

        String chiefComplaint = snapshot != null ? snapshot.getChiefComplaint() : null;
        if (chiefComplaint == null) chiefComplaint = firstNonBlank(getMetaString(docMeta, "chiefComplaint"), getMetaString(docMeta, "zs"));
        clinicalData.put("chiefComplaint", chiefComplaint);

        String summaryConclusion = snapshot != null ? snapshot.getSummaryConclusion() : null;
        if (summaryConclusion == null) summaryConclusion = firstNonBlank(getMetaString(docMeta, "summaryConclusion"), getMetaString(docMeta, "zyjl"));
        clinicalData.put("summaryConclusion", summaryConclusion);
        // 页面内容
        List<Map<String, Object>> pagesData = new LinkedList<>();
        // Pages keep the order that listByFileId returns. Each carries its text and the stored
        // page vector.
        filesContentList.forEach(filesContent -> {
            Map<String, Object> contentData = new HashMap<>();
            contentData.put("pageIndex", filesContent.getPageIndex());
            contentData.put("content", filesContent.getPageContent());
            contentData.put("contentVector", filesContent.getPageVector());
            pagesData.add(contentData);
        });
        esDocData.put("pages", pagesData);
        // 文件元数据（基础）
        LambdaQueryWrapper<FilesMeta> metaWrapper = new LambdaQueryWrapper<>();
        metaWrapper.eq(FilesMeta::getFileId, filesInfo.getId());
        List<FilesMeta> metaList = filesMetaMapper.selectList(metaWrapper);
        Map<String, Object> metaData = new HashMap<>();
        // STRING rows are copied under their key, and JSON rows are flattened into the same map. A
        // later row with the same key overwrites an earlier one. A null meta data type throws a
        // NullPointerException here.
        metaList.forEach(metaItem -> {
            if (metaItem.getMetaDataType().equals("STRING")) {
                metaData.put(metaItem.getMetaKey(), metaItem.getMetaData());
            } else if (metaItem.getMetaDataType().equals("JSON")) {
                // A parse failure is not caught here. Called from sendArchivedEvent, it would roll
                // the archive back.
                JSONObject jsonMetaData = JSONUtil.parseObj(metaItem.getMetaData());
                if (jsonMetaData != null) {
                    jsonMetaData.entrySet().forEach(entry -> metaData.put(entry.getKey(), entry.getValue()));
                }
            }
        });
        esDocData.put("metadata", metaData);
        // 标签数据
        LambdaQueryWrapper<FilesTagRelation> tagWrapper = new LambdaQueryWrapper<>();
        // Only relation rows with deleted = 0 are included.
        tagWrapper.eq(FilesTagRelation::getFileId, filesInfo.getId())
                .eq(FilesTagRelation::getDeleted, 0);
        List<FilesTagRelation> tagList = filesTagRelationMapper.selectList(tagWrapper);
        Map<String, String> tagsData = new HashMap<>();
        // If the same tag code appears twice, the later row's name wins.
        tagList.forEach(tagItem -> tagsData.put(tagItem.getTagCode(), tagItem.getTagName()));
        esDocData.put("tags", tagsData);
        // 兜底：若 clinical.diagnosisName 仍为空，取 tags 中 CAT_DIAG_ 前缀的诊断标签名称
        if (clinicalData.get("diagnosisName") == null && tagList != null) {
            for (FilesTagRelation tag : tagList) {
                if (tag.getTagCode() != null && tag.getTagCode().startsWith("CAT_DIAG_") && tag.getTagName() != null) {
                    clinicalData.put("diagnosisName", tag.getTagName());
                    break;
                }
            }
        }
        return esDocData;
    }

    // ==================== ES 文档组装辅助方法 ====================

    private DocSourceDataSnapshot loadSnapshotByFileId(Long fileId) {
        try {
            if (fileId == null) return null;
            // With several snapshots for one file, LIMIT 1 returns just one. Query errors are
            // logged and give null.
            return snapshotService.lambdaQuery().eq(DocSourceDataSnapshot::getFileId, fileId).last("LIMIT 1").one();
        } catch (Exception e) {
            log.warn("读取快照失败(不阻塞主流程): fileId={}", fileId, e);
            return null;
        }
    }

    private Map<String, Object> loadDocMeta(Long fileId) {
        try {
            LambdaQueryWrapper<FilesMeta> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(FilesMeta::getFileId, fileId).eq(FilesMeta::getMetaKey, "doc_meta");
            // selectOne is used, so more than one doc_meta row makes the query fail. That failure
            // is caught below and treated like a missing row.
            FilesMeta meta = filesMetaMapper.selectOne(wrapper);
            if (meta == null || meta.getMetaData() == null) return null;
            JSONObject json = JSONUtil.parseObj(meta.getMetaData());
            if (json == null) return null;
            Map<String, Object> map = new HashMap<>();
            json.entrySet().forEach(e -> map.put(e.getKey(), e.getValue()));
            return map;
        } catch (Exception e) {
            log.warn("读取doc_meta失败(不阻塞主流程): fileId={}", fileId, e);
            return null;
        }
    }

    private String getMetaString(Map<String, Object> meta, String key) {
        if (meta == null || key == null) return null;
        Object v = meta.get(key);
        // Non-string values are turned into text, for example the number 12 becomes "12".
        return v != null ? String.valueOf(v) : null;
    }

    /**
     * Returns the first value that is neither null nor whitespace-only. Example: (" ", null, "A")
     * gives "A"; with no such value it returns null.
     */
    private String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (v != null && !v.isBlank()) return v;
        }
        return null;
    }
}
