/*
 * Serves stored files and their metadata by file id, or by a doc id kept in FilesMeta, streams
 * several files into one ZIP, and deletes documents across storage, database tables and the search
 * index. Every lookup starts from a FilesInfo row and its non-deleted FilesType row, whose store
 * key and encrypt key are handed to the storage service to read, decrypt or remove the bytes.
 * Document deletion runs per id through deleteSingleDocument, which must read index ids and the
 * store key before the database rows are removed, and records most downstream failures as flags on
 * a result item instead of throwing. The single-delete entry point rethrows a failed item so its
 * transaction rolls back, while the batch entry point reports per-item outcomes.
 */
package com.weldanex.index.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.api.dto.IndexFileStorageMetaDTO;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.index.dto.BatchDeleteItemVO;
import com.weldanex.index.dto.BatchDeleteResultVO;
import com.weldanex.index.dto.FileDownloadVO;
import com.weldanex.index.dto.FileMetaVO;
import com.weldanex.index.entity.DocSourceDataSnapshot;
import com.weldanex.index.entity.FilesAnnotation;
import com.weldanex.index.entity.FilesContent;
import com.weldanex.index.entity.FilesData;
import com.weldanex.index.entity.FilesIndex;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.entity.FilesMeta;
import com.weldanex.index.entity.FilesTagRelation;
import com.weldanex.index.entity.FilesType;
import com.weldanex.index.mapper.DocSourceDataSnapshotMapper;
import com.weldanex.index.mapper.FilesAnnotationMapper;
import com.weldanex.index.mapper.FilesContentMapper;
import com.weldanex.index.mapper.FilesDataMapper;
import com.weldanex.index.mapper.FilesIndexMapper;
import com.weldanex.index.mapper.FilesInfoMapper;
import com.weldanex.index.mapper.FilesMetaMapper;
import com.weldanex.index.mapper.FilesTagRelationMapper;
import com.weldanex.index.mapper.FilesTypeMapper;
import com.weldanex.index.service.DownloadWatermarkSupport;
import com.weldanex.index.service.FileStorageService;
import com.weldanex.index.service.IndexNotifyService;
import com.weldanex.index.service.sync.EsSyncService;
import com.weldanex.storage.core.StorageService;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文件存储服务实现类
 * <p>
 * 对接 med-storage 模块，提供文件元信息查询和文件下载功能。
 * </p>
 */
@Service
public class FileStorageServiceImpl implements FileStorageService {

    private static final Logger log = LoggerFactory.getLogger(FileStorageServiceImpl.class);

    /**
     * The mappers cover FilesInfo and every table keyed by file id that deleteDbRecords clears;
     * FilesType also supplies the store and encrypt keys that every storage call here needs.
     */
    private final FilesInfoMapper filesInfoMapper;
    private final FilesTypeMapper filesTypeMapper;
    private final FilesMetaMapper filesMetaMapper;
    private final FilesIndexMapper filesIndexMapper;
    private final FilesContentMapper filesContentMapper;
    private final FilesAnnotationMapper filesAnnotationMapper;
    private final FilesDataMapper filesDataMapper;
    private final FilesTagRelationMapper filesTagRelationMapper;
    private final DocSourceDataSnapshotMapper docSourceDataSnapshotMapper;
    private final StorageService storageService;
    private final EsSyncService esSyncService;
    private final IndexNotifyService indexNotifyService;
    private final DownloadWatermarkSupport downloadWatermarkSupport;

    /**
     * All collaborators arrive through this single constructor and are kept in final fields; the
     * class keeps no other state of its own between calls.
     */
    public FileStorageServiceImpl(FilesInfoMapper filesInfoMapper,
                                  FilesTypeMapper filesTypeMapper,
                                  FilesMetaMapper filesMetaMapper,
                                  FilesIndexMapper filesIndexMapper,
                                  FilesContentMapper filesContentMapper,
                                  FilesAnnotationMapper filesAnnotationMapper,
                                  FilesDataMapper filesDataMapper,
                                  FilesTagRelationMapper filesTagRelationMapper,
                                  DocSourceDataSnapshotMapper docSourceDataSnapshotMapper,
                                  StorageService storageService,
                                  EsSyncService esSyncService,
                                  IndexNotifyService indexNotifyService,
                                  DownloadWatermarkSupport downloadWatermarkSupport) {
        this.filesInfoMapper = filesInfoMapper;
        this.filesTypeMapper = filesTypeMapper;
        this.filesMetaMapper = filesMetaMapper;
        this.filesIndexMapper = filesIndexMapper;
        this.filesContentMapper = filesContentMapper;
        this.filesAnnotationMapper = filesAnnotationMapper;
        this.filesDataMapper = filesDataMapper;
        this.filesTagRelationMapper = filesTagRelationMapper;
        this.docSourceDataSnapshotMapper = docSourceDataSnapshotMapper;
        this.storageService = storageService;
        this.esSyncService = esSyncService;
        this.indexNotifyService = indexNotifyService;
        this.downloadWatermarkSupport = downloadWatermarkSupport;
    }

    @Override
    public FileMetaVO getFileMetaByFileId(Long fileId) {
        // Two lookups: the FilesInfo row by primary key, then its storage row through getFileType;
        // either one missing raises DOC_NOT_FOUND, so a returned VO always has both halves filled.
        FilesInfo fileInfo = filesInfoMapper.selectById(fileId);
        if (fileInfo == null) {
            throw new BizException(ErrorCode.DOC_NOT_FOUND, "文件不存在: " + fileId);
        }

        FilesType fileType = getFileType(fileInfo);
        return buildFileMetaVO(fileInfo, fileType);
    }

    @Override
    public FileMetaVO getFileMetaByDocId(String docId) {
        // Like downloadFileByDocId, docId is looked up through files_meta (meta_key = 'doc_id').
        Long fileId = resolveFileIdByDocId(docId);
        // An unknown docId fails in resolveFileIdByDocId; a docId whose meta row outlives its
        // FilesInfo row fails one step later here, both as DOC_NOT_FOUND.
        return getFileMetaByFileId(fileId);
    }

    @Override
    public FileDownloadVO downloadFileByFileId(Long fileId) {
        FilesInfo fileInfo = filesInfoMapper.selectById(fileId);
        if (fileInfo == null) {
            throw new BizException(ErrorCode.DOC_NOT_FOUND, "文件不存在: " + fileId);
        }

        FilesType fileType = getFileType(fileInfo);
        // The whole decrypted file is buffered into a byte array, so memory use grows with file
        // size; getFileStream hands back the stream instead.
        byte[] fileData = downloadFromStorage(fileType);

        // Fields come from the same two rows as buildFileMetaVO, but the encrypt key and state are
        // not copied into the download VO.
        FileDownloadVO vo = new FileDownloadVO();
        vo.setFileId(fileId);
        vo.setFileName(fileInfo.getName());
        vo.setFileType(fileInfo.getFileType());
        vo.setMimeType(fileInfo.getMimeType());
        vo.setFileSize(fileType.getFileSize());
        vo.setStoreType(fileType.getStoreType());
        vo.setStoreKey(fileType.getStoreKey());
        vo.setEncryptType(fileType.getEncryptType());
        vo.setSm3Hash(fileType.getHashValue());
        vo.setFileData(fileData);
        return vo;
    }

    @Override
    public FileDownloadVO downloadFileByDocId(String docId) {
        Long fileId = resolveFileIdByDocId(docId);
        return downloadFileByFileId(fileId);
    }

    @Override
    public void writeFilesZipByFileIds(List<Long> fileIds, OutputStream outputStream) {
        // Read once per batch, so every entry in one archive follows the same watermark setting.
        boolean watermarkEnabled = downloadWatermarkSupport.isSystemWatermarkEnabled();
        // Closing the ZipOutputStream at the end of this block also closes the caller's
        // outputStream. An unknown id or blank store key aborts the whole archive at that file,
        // with earlier entries already written to the stream.
        try (ZipOutputStream zos = new ZipOutputStream(outputStream, StandardCharsets.UTF_8)) {
            // Shared across all entries so safeZipEntryName can rename duplicates; two files both
            // named report.pdf become report.pdf and report_1.pdf.
            Set<String> usedEntryNames = new HashSet<>();
            for (Long fileId : fileIds) {
                appendFileToZip(fileId, "fileId=" + fileId, zos, usedEntryNames, watermarkEnabled);
            }
            zos.finish();
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.error("批量打包下载失败: fileIds={}, error={}", fileIds, e.getMessage(), e);
            throw new BizException(ErrorCode.STORAGE_DOWNLOAD_FAILED, "批量打包下载失败: " + e.getMessage());
        }
    }

    /** 将单条文件追加到 ZIP 流 */
    private void appendFileToZip(Long fileId,
                                 String contextLabel,
                                 ZipOutputStream zos,
                                 Set<String> usedEntryNames,
                                 boolean watermarkEnabled) throws Exception {
        // Same not-found checks as the single download, repeated per file; contextLabel only feeds
        // the blank-store-key message.
        FilesInfo fileInfo = filesInfoMapper.selectById(fileId);
        if (fileInfo == null) {
            throw new BizException(ErrorCode.DOC_NOT_FOUND, "文件不存在: " + fileId);
        }
        FilesType fileType = getFileType(fileInfo);
        // Checked before putNextEntry, so a file with no store key fails before an empty entry is
        // opened in the archive.
        if (fileType.getStoreKey() == null || fileType.getStoreKey().trim().isEmpty()) {
            throw new BizException(ErrorCode.STORAGE_DOWNLOAD_FAILED, "文件存储路径为空: " + contextLabel);
        }

        String entryName = safeZipEntryName(fileInfo.getName(), usedEntryNames);
        zos.putNextEntry(new ZipEntry(entryName));

        // 系统水印：开启且当前文档支持水印时，写入水印渲染后的文件字节；否则原样二进制流
        byte[] watermarked = null;
        // apply runs only when the system setting is on and the file is supported; a null result
        // from apply falls back to the stored bytes below rather than failing.
        if (watermarkEnabled && downloadWatermarkSupport.supportsWatermark(fileInfo)) {
            watermarked = downloadWatermarkSupport.apply(fileInfo);
        }

        if (watermarked != null) {
            log.info("下载已叠加系统水印: fileId={}, fileName={}", fileId, fileInfo.getName());
            zos.write(watermarked);
        } else {
            // The decrypted stream is copied straight into the current entry and closed per file,
            // so only one file's stream is open at a time.
            try (InputStream in = storageService.download(fileType.getStoreKey(), fileType.getEncryptKey())) {
                in.transferTo(zos);
            }
        }

        // Each entry must be closed before the next putNextEntry; reaching here means the whole
        // file body was written.
        zos.closeEntry();
    }

    /** 生成安全的 ZIP 条目名（去除非法字符、处理重名） */
    private static String safeZipEntryName(String rawName, Set<String> used) {
        // A null or blank name becomes file, which then gets the .bin suffix below.
        String base = (rawName == null || rawName.trim().isEmpty()) ? "file" : rawName.trim();
        // Separators and .. sequences are replaced so the entry name carries no path parts; for
        // example a/b..txt becomes a_b_txt, and having lost its dot it then becomes a_b_txt.bin.
        base = base.replace("\\", "_").replace("/", "_").replace("..", "_");
        if (!base.contains(".")) {
            base = base + ".bin";
        }

        // Suffixes are always built from base, not from the previous candidate, so repeats of
        // report.pdf give report_1.pdf, report_2.pdf; a name whose only dot is first, such as
        // .bin, takes the suffix at the end, giving .bin_1.
        String candidate = base;
        int i = 1;
        while (used.contains(candidate)) {
            int dot = base.lastIndexOf('.');
            if (dot > 0) {
                candidate = base.substring(0, dot) + "_" + i + base.substring(dot);
            } else {
                candidate = base + "_" + i;
            }
            i++;
        }
        // Recording the chosen name lets later files with the same base skip it, since each probe
        // starts again from _1.
        used.add(candidate);
        return candidate;
    }

    @Override
    public InputStream getFileStream(Long fileId) {
        FilesInfo fileInfo = filesInfoMapper.selectById(fileId);
        if (fileInfo == null) {
            throw new BizException(ErrorCode.DOC_NOT_FOUND, "文件不存在: " + fileId);
        }
        // The stream returned at the end is neither buffered nor closed here; the caller owns it
        // and must close it.
        FilesType fileType = getFileType(fileInfo);
        if (fileType.getStoreKey() == null || fileType.getStoreKey().trim().isEmpty()) {
            throw new BizException(ErrorCode.STORAGE_DOWNLOAD_FAILED, "文件存储路径为空");
        }
        // Unlike downloadFromStorage, this path also rejects a blank encrypt key, raising
        // STORAGE_DECRYPT_FAILED before any storage call.
        if (fileType.getEncryptKey() == null || fileType.getEncryptKey().trim().isEmpty()) {
            throw new BizException(ErrorCode.STORAGE_DECRYPT_FAILED, "文件加密密钥为空");
        }
        // 返回解密后的输入流
        return storageService.download(fileType.getStoreKey(), fileType.getEncryptKey());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteFile(Long fileId) {
        // Only the stored object is removed; the FilesInfo and FilesType rows stay, and a missing
        // row still raises DOC_NOT_FOUND through getFileType.
        FilesInfo fileInfo = filesInfoMapper.selectById(fileId);
        if (fileInfo == null) {
            throw new BizException(ErrorCode.DOC_NOT_FOUND, "文件不存在: " + fileId);
        }
        FilesType fileType = getFileType(fileInfo);
        // A blank store key skips deletion without a log line, and a storage failure is only
        // logged, so the method returns normally once both rows are found.
        if (fileType.getStoreKey() != null && !fileType.getStoreKey().trim().isEmpty()) {
            try {
                storageService.delete(fileType.getStoreKey());
                log.info("存储文件删除成功: fileId={}, storeKey={}", fileId, fileType.getStoreKey());
            } catch (Exception e) {
                // 存储文件删除失败不阻塞
                log.warn("存储文件删除失败(不阻塞): fileId={}, storeKey={}, error={}", fileId, fileType.getStoreKey(), e.getMessage());
            }
        }
    }

    // ====== 文档删除相关 ======

    /**
     * 完整删除文档（单条）
     * <p>
     * 流程：
     *   1. 查询关联的indexId列表（FilesIndex表）
     *   2. 删除本地加密存储文件
     *   3. 删除数据库所有关联记录（file_info、file_index、file_type、file_meta、file_data、
     *      file_annotation、file_content、file_tag_relation、doc_source_data_snapshot）
     *   4. 删除ES索引（fileId + 关联indexIds）
     *   5. 通知med-search删除索引
     * </p>
     *
     * @param fileId 文档ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteDocument(Long fileId) {
        // A failed item is turned back into an exception here; because the method is transactional
        // with rollbackFor Exception, that throw rolls back the database deletes made within this
        // call.
        if (fileId == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "fileId 不能为空");
        }
        BatchDeleteItemVO item = deleteSingleDocument(fileId);
        if (!item.isSuccess()) {
            throw new BizException(ErrorCode.DOC_DELETE_FAILED, item.getMessage());
        }
        log.info("deleteDocument: 文档完整删除完成, fileId={}", fileId);
    }

    /**
     * 批量删除文档
     * <p>
     * 逐个调用 deleteSingleDocument，收集成功/失败结果，不阻塞已删除项。
     * 单次最多200个，超出直接拒绝。
     * </p>
     */
    @Override
    public BatchDeleteResultVO deleteDocuments(List<Long> fileIds) {
        // A null or empty list, or more than 200 ids, is rejected before anything is deleted;
        // exactly 200 is allowed.
        if (fileIds == null || fileIds.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "fileIds 不能为空");
        }
        if (fileIds.size() > 200) {
            throw new BizException(ErrorCode.PARAM_ERROR, "单次最多删除 200 个文档");
        }
        List<BatchDeleteItemVO> details = new ArrayList<>();
        int successCount = 0;
        // Each id is handled on its own and failures never stop the loop, so earlier deletions
        // stand when later ids fail; a null id becomes a failed item with its own message.
        for (Long fileId : fileIds) {
            BatchDeleteItemVO item = deleteSingleDocument(fileId);
            details.add(item);
            if (item.isSuccess()) {
                successCount++;
            }
        }
        // For example 5 ids with one database failure give total 5, successCount 4, failCount 1;
        // ES or storage problems alone still count as success.
        BatchDeleteResultVO result = new BatchDeleteResultVO();
        result.setTotal(details.size());
        result.setSuccessCount(successCount);
        result.setFailCount(details.size() - successCount);
        result.setDetails(details);
        return result;
    }

    /**
     * 单个文档删除（内部复用核心逻辑）
     * <p>
     * 删除顺序：
     * 1. 先收集ES删除所需信息（indexIds）
     * 2. 删除本地存储文件（storageService.delete）—— 找不到的跳过
     * 3. 删除数据库所有关联记录
     * 4. 直接删除ES索引（esSyncService.deleteFromEs）—— 失败的不阻塞
     * 5. 通知med-search服务删除索引
     * </p>
     * <p>
     * fileId 即 filesInfo.id，并通过 FilesIndex 表查询关联的 indexId 列表。
     * </p>
     */
    private BatchDeleteItemVO deleteSingleDocument(Long fileId) {
        BatchDeleteItemVO item = new BatchDeleteItemVO();
        // The id is recorded even when null, and details keep input order, so each result lines up
        // with the id it came from.
        item.setFileId(fileId);

        if (fileId == null) {
            item.setSuccess(false);
            item.setMessage("fileId 不能为空");
            return item;
        }

        try {
            // 1. 查询关联的indexId列表（FilesIndex表中file_id=fileId的记录）
            // ⚠️ 即使查询失败也不阻塞ES删除，因为fileId本身就是ES文档id，可独立删除
            List<Long> indexIds = Collections.emptyList();
            // This must run before deleteDbRecords removes the FilesIndex rows; afterwards these
            // ids could no longer be read for ES deletion or the notifications.
            try {
                indexIds = filesIndexMapper.selectList(
                        new LambdaQueryWrapper<FilesIndex>()
                                .select(FilesIndex::getId)
                                .eq(FilesIndex::getFileId, fileId)
                ).stream().map(FilesIndex::getId).filter(Objects::nonNull).toList();
            } catch (Exception e) {
                log.warn("deleteSingleDocument: 查询关联indexId失败(继续按fileId删ES), fileId={}, error={}", fileId, e.getMessage());
            }
            // Steps run in this order because deleteStorageQuietly reads the FilesInfo and
            // FilesType rows to find the store key, so storage is handled before deleteDbRecords
            // removes those rows.
            log.info("deleteSingleDocument: 开始删除, fileId={}, 关联indexIds={}", fileId, indexIds);

            // 2. 删除本地存储文件（不阻塞）
            boolean storageDeleted = deleteStorageQuietly(fileId);
            item.setStorageDeleted(storageDeleted);

            // 3. 删除数据库所有关联记录
            deleteDbRecords(fileId);
            // Reached only if deleteDbRecords returned normally; an exception there goes to the
            // outer catch, skipping ES deletion and notifications and failing the item.
            item.setDbDeleted(true);

            // 4. 删除ES索引（单条失败不阻塞，最终仍 success=true）
            //    覆盖 fileId、全部 indexId 及按 fileId 反查到的 ES id。
            boolean esOk = true;
            try {
                // The linked set removes duplicates while keeping insertion order: for fileId 7,
                // indexIds 11 and 12, and an ES lookup returning 7 and 13, the ids deleted are 7,
                // 11, 12, 13.
                Set<String> esIds = new java.util.LinkedHashSet<>();
                esIds.add(String.valueOf(fileId));
                for (Long indexId : indexIds) {
                    esIds.add(String.valueOf(indexId));
                }
                try {
                    // A failed reverse lookup only drops the extra ids; the file id and index ids
                    // collected above are still deleted.
                    esIds.addAll(esSyncService.findEsIdsByFileId(String.valueOf(fileId)));
                } catch (Exception e) {
                    log.warn("deleteSingleDocument: ES反查残留文档失败(不阻塞), fileId={}, error={}", fileId, e.getMessage());
                }
                log.info("deleteSingleDocument: 待删ES文档, fileId={}, esIds={}", fileId, esIds);
                for (String esId : esIds) {
                    // deleteFromEs is evaluated before esOk so an earlier failure cannot
                    // short-circuit the remaining deletes; esOk ends false if any single delete
                    // returned false.
                    esOk = esSyncService.deleteFromEs(esId) && esOk;
                }
                item.setEsDeleted(esOk);
            } catch (Exception e) {
                log.warn("deleteSingleDocument: ES索引删除失败(不阻塞), fileId={}, error={}", fileId, e.getMessage());
                item.setEsDeleted(false);
                esOk = false;
            }

            // 5. 通知med-search服务删除索引（不阻塞）
            try {
                // Notifies for the file id, then each index id; the first exception stops the
                // remaining notifications, but the item still succeeds.
                indexNotifyService.notifyDeleteIndex(String.valueOf(fileId));
                for (Long indexId : indexIds) {
                    indexNotifyService.notifyDeleteIndex(String.valueOf(indexId));
                }
            } catch (Exception e) {
                log.warn("deleteSingleDocument: 通知med-search删除索引失败(不阻塞), fileId={}, error={}", fileId, e.getMessage());
            }

            // Success means the database rows were deleted; storage and ES outcomes only change
            // the message and the storageDeleted and esDeleted flags.
            item.setSuccess(true);
            if (!esOk) {
                item.setMessage("库表/存储已删，但ES直删有失败(见warn日志)，med-search异步通知已发出");
            } else {
                item.setMessage(storageDeleted ? "删除成功" : "本地文件不存在，已删除ES索引与库表记录");
            }
            log.info("deleteSingleDocument: 文档删除完成, fileId={}, indexIds={}, storageDeleted={}, esOk={}",
                    fileId, indexIds, storageDeleted, esOk);

        } catch (Exception e) {
            // Caught failures mark the item failed with the exception message; flags already set,
            // such as storageDeleted, keep their values, so a stored file can be gone while the
            // item reports failure.
            log.error("deleteSingleDocument: 文档删除失败, fileId={}, error={}", fileId, e.getMessage(), e);
            item.setSuccess(false);
            item.setMessage("删除失败: " + e.getMessage());
        }
        return item;
    }

    /**
     * 删除本地存储文件（优雅判存）
     * <p>
     * 流程：
     * 1. 查询file_info → 不存在直接返回false
     * 2. 查询file_type → 不存在直接返回false
     * 3. storeKey为空 → 直接返回false
     * 4. storageService.exists(storeKey)=false → log.info("本地文件不存在，跳过") → 返回false
     * 5. exists=true → storageService.delete(storeKey) → 返回true
     * </p>
     *
     * @param fileId 文档ID
     * @return true=本地文件存在并已删除，false=未删除（记录/路径/文件不存在或删除失败）
     */
    private boolean deleteStorageQuietly(Long fileId) {
        // Repeats getFileType's query but returns false instead of throwing, so a document without
        // a FilesInfo or storage row can still have its database and ES records deleted.
        FilesInfo fileInfo = filesInfoMapper.selectById(fileId);
        if (fileInfo == null) {
            log.info("deleteSingleDocument: 库表无文件记录，跳过存储删除, fileId={}", fileId);
            return false;
        }

        FilesType fileType = filesTypeMapper.selectOne(
                new LambdaQueryWrapper<FilesType>()
                        .eq(FilesType::getFileId, fileInfo.getId())
                        .eq(FilesType::getDeleted, 0)
                        .last("LIMIT 1"));
        if (fileType == null) {
            log.info("deleteSingleDocument: 存储策略不存在，跳过存储删除, fileId={}", fileId);
            return false;
        }

        String storeKey = fileType.getStoreKey();
        if (storeKey == null || storeKey.trim().isEmpty()) {
            log.info("deleteSingleDocument: 存储路径为空，跳过存储删除, fileId={}", fileId);
            return false;
        }

        try {
            // The existence check turns a missing file into a plain false; any exception from
            // exists or delete is logged and also yields false.
            if (!storageService.exists(storeKey)) {
                log.info("deleteSingleDocument: 本地文件不存在，跳过存储删除, fileId={}, storeKey={}", fileId, storeKey);
                return false;
            }
            storageService.delete(storeKey);
            log.info("deleteSingleDocument: 存储文件删除成功, fileId={}, storeKey={}", fileId, storeKey);
            return true;
        } catch (Exception e) {
            log.warn("deleteSingleDocument: 存储文件删除失败(不阻塞), fileId={}, storeKey={}, error={}", fileId, storeKey, e.getMessage());
            return false;
        }
    }

    /**
     * 删除数据库所有关联记录
     * <p>
     * 删除列表：
     * - file_info（文档主信息）
     * - file_type（存储策略，根据fileId关联）
     * - file_index（索引关联，根据fileId关联）
     * - file_content（文档内容，根据fileId关联）
     * - file_annotation（OCR/标注，根据fileId关联）
     * - file_meta（元数据，根据fileId关联）
     * - file_data（数据字段，根据fileId关联）
     * - file_tag_relation（标签关联，根据fileId关联）
     * - doc_source_data_snapshot（源数据快照，根据fileId关联）
     * </p>
     *
     * @param fileId 文档ID（filesInfo.id）
     */
    private void deleteDbRecords(Long fileId) {
        // 1. 删除 file_info 主记录
        filesInfoMapper.deleteById(fileId);

        // 2. 删除 file_type（存储策略）
        filesTypeMapper.delete(
                new LambdaQueryWrapper<FilesType>()
                        .eq(FilesType::getFileId, fileId)
        );

        // 3. 删除 file_index（索引关联）
        filesIndexMapper.delete(
                new LambdaQueryWrapper<FilesIndex>()
                        .eq(FilesIndex::getFileId, fileId)
        );

        // 4. 删除 file_content（文档内容）
        filesContentMapper.delete(
                new LambdaQueryWrapper<FilesContent>()
                        .eq(FilesContent::getFileId, fileId)
        );

        // 5. 删除 file_annotation（OCR/标注）
        filesAnnotationMapper.delete(
                new LambdaQueryWrapper<FilesAnnotation>()
                        .eq(FilesAnnotation::getFileId, fileId)
        );

        // 6. 删除 file_meta（元数据）
        filesMetaMapper.delete(
                new LambdaQueryWrapper<FilesMeta>()
                        .eq(FilesMeta::getFileId, fileId)
        );

        // 7. 删除 file_data（数据字段）
        filesDataMapper.delete(
                new LambdaQueryWrapper<FilesData>()
                        .eq(FilesData::getFileId, fileId)
        );

        // 8. 删除 file_tag_relation（标签关联）
        filesTagRelationMapper.delete(
                new LambdaQueryWrapper<FilesTagRelation>()
                        .eq(FilesTagRelation::getFileId, fileId)
        );

        // 9. 删除 doc_source_data_snapshot（源数据快照）
        docSourceDataSnapshotMapper.delete(
                new LambdaQueryWrapper<DocSourceDataSnapshot>()
                        .eq(DocSourceDataSnapshot::getFileId, fileId)
        );
    }

    /**
     * 返回 IndexFileStorageMetaDTO
     *
     * @param fileId 文件ID
     * @return 文件存储元数据 DTO
     */
    @Override
    public IndexFileStorageMetaDTO getStorageMetaForProcess(Long fileId) {
        // Reuses getFileMetaByFileId, so the same DOC_NOT_FOUND cases apply; only identity, type
        // and the store and encrypt keys are copied, leaving size, hash and state out.
        FileMetaVO meta = getFileMetaByFileId(fileId);
        IndexFileStorageMetaDTO dto = new IndexFileStorageMetaDTO();
        dto.setFileId(meta.getFileId());
        dto.setFileName(meta.getFileName());
        dto.setFileType(meta.getFileType());
        dto.setMimeType(meta.getMimeType());
        dto.setStoreKey(meta.getStoreKey());
        dto.setEncryptKey(meta.getEncryptKey());
        return dto;
    }

    // ====== 内部辅助方法 ======

    /**
     * 获取文件存储策略，不存在则抛异常
     */
    private FilesType getFileType(FilesInfo fileInfo) {
        // Only rows with deleted equal to 0 count, and LIMIT 1 picks one row when several match;
        // callers use the result without a null check, so a missing row ends the request with
        // DOC_NOT_FOUND.
        FilesType fileType = filesTypeMapper.selectOne(
                new LambdaQueryWrapper<FilesType>()
                        .eq(FilesType::getFileId, fileInfo.getId())
                        .eq(FilesType::getDeleted, 0)
                        .last("LIMIT 1")
        );
        if (fileType == null) {
            throw new BizException(ErrorCode.DOC_NOT_FOUND, "文件存储策略不存在: fileId=" + fileInfo.getId());
        }
        return fileType;
    }

    /**
     * 通过 docId(存入 files_meta) 解析 fileId
     * <p>
     * docId 冗余存储在 files_meta 中（meta_key = 'doc_id'），
     * 通过 files_meta 表反查 fileId（files_info.id）。
     * </p>
     */
    private Long resolveFileIdByDocId(String docId) {
        // Matches FilesMeta rows whose key is doc_id and whose value equals docId, taking one row
        // if several match; the returned fileId is not checked against FilesInfo here.
        FilesMeta meta = filesMetaMapper.selectOne(
                new LambdaQueryWrapper<FilesMeta>()
                        .eq(FilesMeta::getMetaKey, "doc_id")
                        .eq(FilesMeta::getMetaData, docId)
                        .last("LIMIT 1")
        );
        if (meta == null) {
            throw new BizException(ErrorCode.DOC_NOT_FOUND, "文档不存在: docId=" + docId);
        }
        return meta.getFileId();
    }

    /**
     * 从存储服务下载文件并解密
     */
    private byte[] downloadFromStorage(FilesType fileType) {
        // A blank store key fails before any storage call; the encrypt key is passed to the
        // storage service without a check.
        if (fileType.getStoreKey() == null || fileType.getStoreKey().trim().isEmpty()) {
            throw new BizException(ErrorCode.STORAGE_DOWNLOAD_FAILED, "文件存储路径为空");
        }

        try (InputStream decryptedStream = storageService.download(
                fileType.getStoreKey(), fileType.getEncryptKey())) {
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            decryptedStream.transferTo(buffer);
            return buffer.toByteArray();
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.error("文件下载失败: storeKey={}, error={}", fileType.getStoreKey(), e.getMessage(), e);
            throw new BizException(ErrorCode.STORAGE_DOWNLOAD_FAILED, "文件下载失败: " + e.getMessage());
        }
    }

    /**
     * 构建文件元信息 VO
     */
    private FileMetaVO buildFileMetaVO(FilesInfo fileInfo, FilesType fileType) {
        // Name, type and MIME type come from the FilesInfo row, the rest from FilesType; unlike
        // the download VO, this one also carries the encrypt key and state.
        FileMetaVO vo = new FileMetaVO();
        vo.setFileId(fileInfo.getId());
        vo.setFileName(fileInfo.getName());
        vo.setFileType(fileInfo.getFileType());
        vo.setMimeType(fileInfo.getMimeType());
        vo.setFileSize(fileType.getFileSize());
        vo.setStoreType(fileType.getStoreType());
        vo.setStoreKey(fileType.getStoreKey());
        vo.setEncryptType(fileType.getEncryptType());
        vo.setEncryptKey(fileType.getEncryptKey());
        vo.setSm3Hash(fileType.getHashValue());
        vo.setState(fileType.getState());
        return vo;
    }
}
