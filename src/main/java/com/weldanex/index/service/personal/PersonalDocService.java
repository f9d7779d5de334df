package com.weldanex.index.service.personal;

import com.weldanex.api.dto.PersonalDocAutoImportRequest;
import com.weldanex.api.dto.PersonalDocAutoImportResult;
import com.weldanex.common.dto.PageResult;
import com.weldanex.index.dto.personal.PersonalDocCopyInDTO;
import com.weldanex.index.dto.personal.PersonalDocCopyInResultVO;
import com.weldanex.index.dto.personal.PersonalDocDetailVO;
import com.weldanex.index.dto.personal.PersonalDocImportFromOperationDTO;
import com.weldanex.index.dto.personal.PersonalDocImportFromOperationsResultVO;
import com.weldanex.index.dto.personal.PersonalDocMoveDTO;
import com.weldanex.index.dto.personal.PersonalDocMoveResultVO;
import com.weldanex.index.dto.personal.PersonalDocPinDTO;
import com.weldanex.index.dto.personal.PersonalDocRemarkDTO;
import com.weldanex.index.dto.personal.PersonalDocRenameDTO;
import com.weldanex.index.dto.personal.PersonalDocUploadResultVO;
import com.weldanex.index.dto.personal.PersonalDocVO;
import com.weldanex.index.dto.personal.PersonalDocViewCallbackDTO;
import com.weldanex.index.entity.PersonalDoc;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * 个人库文档服务。
 */
public interface PersonalDocService {

    /**
     * 把文档复制进个人库（copy-in）。
     */
    PersonalDocCopyInResultVO copyIn(String userId, PersonalDocCopyInDTO dto);

    /**
     * 从本机上传单个文件到个人库。
     *
     * @param userId    用户 ID
     * @param file      上传的文件
     * @param folderId  目标文件夹
     * @param customTitle 自定义标题（可选）
     * @param remark    备注（可选）
     */
    PersonalDocUploadResultVO upload(String userId,
                                     MultipartFile file,
                                     Long folderId, String customTitle, String remark);

    /** 列某个文件夹内的文档（按本人隔离） */
    PageResult<PersonalDocVO> listByFolder(String userId, Long folderId, Integer current, Integer pageSize,
                                           String sortBy, String order, Boolean pinFirst);

    /** 按文件名搜索 */
    PageResult<PersonalDocVO> searchByFileName(String userId, Long folderId, String keyword,
                                               Integer current, Integer pageSize);

    /** 文档详情 */
    PersonalDocDetailVO getDetail(String userId, Long docId);

    /** 移动文档 */
    PersonalDocMoveResultVO move(String userId, PersonalDocMoveDTO dto);

    /** 重命名 */
    void rename(String userId, Long docId, PersonalDocRenameDTO dto);

    /** 置顶 / 取消置顶 */
    void pin(String userId, Long docId, PersonalDocPinDTO dto);

    /** 设置备注 */
    void remark(String userId, Long docId, PersonalDocRemarkDTO dto);

    /**
     * 批量删除文档。
     */
    Integer delete(String userId, List<Long> docIds);

    /** 准备预览 */
    Object prepareView(String userId, Long docId);

    /** 获取下载信息 */
    Object download(String userId, Long docId);

    /**
     * 批量下载：返回要打包的明细。调用方负责把这批 docs 打成 ZIP 推给前端。
     */
    List<PersonalDoc> prepareBatchDownloadZip(String userId, List<Long> docIds);

    /** 前端浏览完成回调 */
    void viewCallback(String userId, PersonalDocViewCallbackDTO dto);

    /** 最近访问 */
    List<PersonalDocVO> recent(String userId, Integer n);

    /**
     * 从操作结果批量生成个人库文档。
     *
     * @param userId   用户 ID
     * @param folderId 目标文件夹 ID
     * @param items    本批次生成条目
     */
    PersonalDocImportFromOperationsResultVO importFromOperations(String userId, Long folderId,
                                                                 List<PersonalDocImportFromOperationDTO> items);

    /**
     * 工作流自动归档接口：把流程产出的文档写入指定用户的个人库。
     *
     * @param request 请求体
     * @return 导入结果
     */
    PersonalDocAutoImportResult autoImportFromProcess(PersonalDocAutoImportRequest request);
}
