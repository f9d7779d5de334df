package com.weldanex.index.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.index.dto.FileRegisterDTO;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.entity.FilesType;

import java.util.List;

/**
 * 文档档案信息服务接口。
 * 提供文档档案 CRUD、文档类型管理、SM3 哈希生成等功能。
 */
public interface FilesInfoService extends IService<FilesInfo> {

    /**
     * 创建文档档案记录。
     *
     * @param registerDTO 文档注册信息
     * @return 档案记录
     */
    FilesInfo createFileInfo(FileRegisterDTO registerDTO);

    /**
     * 保存文档类型记录。
     *
     * @param filesType 文档类型信息
     */
    void saveFileType(FilesType filesType);

    /**
     * 根据编码查询文档档案。
     *
     * @param fileCode 档案编码
     * @return 档案记录
     */
    FilesInfo getByFileCode(String fileCode);

    /**
     * 根据文件类型查询文档档案列表。
     *
     * @param fileType 文件类型
     * @return 档案列表
     */
    List<FilesInfo> listByFileType(String fileType);

    /**
     * 生成 SM3 哈希。
     *
     * @param content 文档内容
     * @return SM3 哈希值
     */
    String calculateSm3Hash(byte[] content);
}
