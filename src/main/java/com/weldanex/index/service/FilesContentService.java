package com.weldanex.index.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.index.entity.FilesContent;

import java.util.List;

/**
 * 文档页级内容服务接口。
 * 提供 OCR 结果管理、向量存储、向量检索以及语义搜索功能。
 */
public interface FilesContentService extends IService<FilesContent> {

    /**
     * 添加文件页内容记录。
     *
     * @param fileInfoId    文件信息 ID
     * @param pageIndex     文档页序号
     * @param extractText   文本内容
     * @param vectorType    向量类型
     * @return 内容记录 ID
     */
    Long addPageContent(Long fileInfoId, Integer pageIndex, String extractText, String vectorType);

    /**
     * 添加文档页级内容记录并存储向量。
     *
     * @param fileInfoId    文件信息 ID
     * @param pageIndex     文档页序号
     * @param extractText   文本内容
     * @param vectorType    向量类型
     * @param embedding     向量
     * @return 内容记录 ID
     */
    Long addPageContentWithVector(Long fileInfoId, Integer pageIndex, String extractText,
                                  String vectorType, Float[] embedding);

    /**
     * 更新 OCR 结果。
     *
     * @param pageContentId     页内容记录 ID
     * @param extractText       OCR 识别文本
     * @param extractConfidence OCR 置信度
     */
    void updateOcrResult(Long pageContentId, String extractText, Double extractConfidence);

    /**
     * 更新提取状态。
     *
     * @param pageContentId 页内容记录 ID
     * @param extractStatus 状态
     * @param errorMessage  错误信息
     */
    void updateExtractStatus(Long pageContentId, String extractStatus, String errorMessage);

    /**
     * 标记文档页为空白页。
     *
     * @param pageContentId 页内容记录 ID
     */
    void markPageBlank(Long pageContentId);

    /**
     * 根据文档 ID 查询所有文档页。
     *
     * @param fileInfoId 文件信息 ID
     * @return 文档页内容列表
     */
    List<FilesContent> listByFileId(Long fileInfoId);

    /**
     * 根据文档 ID 和文档页序号查询。
     *
     * @param fileInfoId 文件信息 ID
     * @param pageIndex  文档页序号
     * @return 文档页内容记录
     */
    FilesContent getByFileAndPage(Long fileInfoId, Integer pageIndex);

    /**
     * 向量相似度搜索。
     *
     * @param embedding 查询向量
     * @param limit     返回数量
     * @return 相似的文档页列表
     */
    List<FilesContent> searchByVector(Float[] embedding, int limit);

    /**
     * 向量相似度搜索（带类型过滤）。
     *
     * @param embedding     查询向量
     * @param vectorType    向量类型过滤条件
     * @param limit         返回数量
     * @return 相似的文档页列表
     */
    List<FilesContent> searchByVectorAndType(Float[] embedding, String vectorType, int limit);

    /**
     * 更新文档页向量。
     *
     * @param pageContentId 页内容记录 ID
     * @param embedding     向量
     */
    void updatePageVector(Long pageContentId, Float[] embedding);
}
