/*
 * Registers files by writing a base file record and a matching file type record, and offers
 * lookups by file code or type plus an SM3 hash helper. createFileInfo saves the base record first
 * so that its generated id can key the type row it then inserts through the injected type mapper.
 */
package com.weldanex.index.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.index.dto.FileRegisterDTO;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.entity.FilesType;
import com.weldanex.index.enums.FileState;
import com.weldanex.index.mapper.FilesInfoMapper;
import com.weldanex.index.mapper.FilesTypeMapper;
import com.weldanex.index.service.FilesInfoService;
import com.weldanex.index.util.CryptoUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 文件基础信息服务实现类
 *
 * <p>提供文件记录的创建、存储、哈希计算等功能，集成国密 SM3 哈希算法。</p>
 *
 * @see FilesInfo
 * @see FilesInfoService
 */
@Service
public class FilesInfoServiceImpl extends ServiceImpl<FilesInfoMapper, FilesInfo> implements FilesInfoService {

    private static final Logger log = LoggerFactory.getLogger(FilesInfoServiceImpl.class);

    private final FilesTypeMapper filesTypeMapper;

    public FilesInfoServiceImpl(FilesTypeMapper filesTypeMapper) {
        this.filesTypeMapper = filesTypeMapper;
    }

    /**
     * 创建文件记录
     *
     * <p>创建文件基础信息和文件类型信息。</p>
     *
     * @param dto 文件注册DTO，包含文件名、编号、类型、大小等信息
     * @return 创建的文件信息实体
     */
    @Override
    public FilesInfo createFileInfo(FileRegisterDTO dto) {
        // 创建文件基础信息
        FilesInfo info = new FilesInfo();
        info.setName(dto.getFileName());
        info.setFileCode(dto.getFileCode());
        info.setFileType(dto.getFileType());
        info.setMimeType(dto.getMimeType());
        // New records start at version 1, with the operator name as both creator and updater.
        info.setVersion(1);
        info.setCreateBy(dto.getOperatorName());
        info.setUpdateBy(dto.getOperatorName());
        // Saving must come before building the type row, because type.fileId takes info.getId(),
        // which the insert fills back.
        save(info);

        // 创建文件类型信息
        FilesType type = new FilesType();
        type.setFileId(info.getId());
        type.setFileType(dto.getFileType());
        type.setFileSize(dto.getFileSize());
        type.setFilePages(dto.getFilePages());
        // Storage and encryption kinds are fixed to MINIO and SM4 here whatever the DTO holds, and
        // the state starts as the FileState.NORMAL code.
        type.setStoreType("MINIO");
        type.setEncryptType("SM4");
        type.setState(FileState.NORMAL.getCode());
        type.setWidth(dto.getWidth());
        type.setHeight(dto.getHeight());
        type.setDpi(dto.getDpi());
        type.setCreateBy(dto.getOperatorName());
        type.setUpdateBy(dto.getOperatorName());
        filesTypeMapper.insert(type);

        log.info("文件信息创建成功: fileId={}, fileName={}, typeId={}", info.getId(), dto.getFileName(), type.getId());
        return info;
    }

    /**
     * 保存文件类型信息
     *
     * @param type 文件类型实体，包含存储类型、加密类型等信息
     */
    @Override
    public void saveFileType(FilesType type) {
        // Inserts the given entity as it is, filling in no defaults, unlike createFileInfo.
        filesTypeMapper.insert(type);
    }

    /**
     * 按文件编号精确查询
     *
     * @param fileCode 文件编号
     * @return 匹配的文件信息实体，如果不存在则返回null
     */
    @Override
    public FilesInfo getByFileCode(String fileCode) {
        // LIMIT 1 is appended so that one() sees a single row even if several records share the
        // code; with no ordering, which of them comes back is not fixed.
        return lambdaQuery()
                .eq(FilesInfo::getFileCode, fileCode)
                .last("LIMIT 1")
                .one();
    }

    /**
     * 按文件类型查询
     *
     * @param fileType 文件类型（可空）
     * @return 匹配的文件信息列表
     */
    @Override
    public List<FilesInfo> listByFileType(String fileType) {
        // A blank or null type drops the filter and lists every file, newest first.
        return lambdaQuery()
                .eq(StrUtil.isNotBlank(fileType), FilesInfo::getFileType, fileType)
                .orderByDesc(FilesInfo::getCreateTime)
                .list();
    }

    /**
     * 计算 SM3 哈希值
     *
     * <p>调用 CryptoUtil.sm3Hash() 对文件字节数组计算国密 SM3 哈希。</p>
     *
     * @param fileBytes 文件字节数组
     * @return SM3 哈希值，字节数组为空时返回null
     */
    @Override
    public String calculateSm3Hash(byte[] fileBytes) {
        // Null and zero-length input both return null without calling CryptoUtil.
        if (fileBytes == null || fileBytes.length == 0) {
            return null;
        }
        return CryptoUtil.sm3Hash(fileBytes);
    }
}
