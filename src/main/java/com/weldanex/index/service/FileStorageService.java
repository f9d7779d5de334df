package com.weldanex.index.service;

import com.weldanex.api.dto.IndexFileStorageMetaDTO;
import com.weldanex.index.dto.BatchDeleteResultVO;
import com.weldanex.index.dto.FileDownloadVO;
import com.weldanex.index.dto.FileMetaVO;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * <p>
 * 文件存储服务接口。
 * 提供文件元数据查询、文件下载流获取以及文件删除能力。
 * </p>
 */
public interface FileStorageService {

    /**
     * 根据文件信息 ID 查询文件元数据。
     *
     * @param fileInfoId 文件信息 ID
     * @return 文件元数据
     */
    FileMetaVO getFileMetaByFileId(Long fileInfoId);

    /**
     * 根据档案标识查询文件元数据。
     *
     * @param docId 档案标识
     * @return 文件元数据
     */
    FileMetaVO getFileMetaByDocId(String docId);

    /**
     * 根据文件信息 ID 下载文件。
     *
     * @param fileInfoId 文件信息 ID
     * @return 文件下载结果（含元数据和文件字节数组）
     */
    FileDownloadVO downloadFileByFileId(Long fileInfoId);

    /**
     * 根据档案标识下载文件。
     *
     * @param docId 档案标识
     * @return 文件下载结果（含元数据和文件字节数组）
     */
    FileDownloadVO downloadFileByDocId(String docId);


    /**
     * 将多份文件按列表顺序打包为 ZIP 后写入输出流（用于批量下载）。
     *
     * @param indexFileIds files_info 主键列表
     * @param output       输出流
     */
    void writeFilesZipByFileIds(List<Long> indexFileIds, OutputStream output);

    /**
     * 根据文件信息 ID 获取文件输入流。
     *
     * @param fileInfoId 文件信息 ID
     * @return 文件输入流
     */
    InputStream getFileStream(Long fileInfoId);

    /**
     * 根据文件信息 ID 删除对应的物理文件。
     *
     * @param fileInfoId 文件信息 ID
     */
    void deleteFile(Long fileInfoId);

    /**
     * 根据文件信息 ID 删除文档及其索引。
     *
     * @param fileInfoId 文件信息 ID
     */
    void deleteDocument(Long fileInfoId);

    /**
     * 批量删除多个文件信息。
     *
     * @param fileInfoIds 文件信息 ID 列表
     * @return 批量删除结果（含成功/失败统计）
     */
    BatchDeleteResultVO deleteDocuments(List<Long> fileInfoIds);

    /**
     * 供 med-process 调用：返回文件的存储元数据（不含文件内容）。
     *
     * @param indexFileId files_info 主键
     * @return 存储元数据 DTO
     */
    IndexFileStorageMetaDTO getStorageMetaForProcess(Long indexFileId);
}
