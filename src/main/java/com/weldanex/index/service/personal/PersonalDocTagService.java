package com.weldanex.index.service.personal;

import com.weldanex.index.dto.personal.PersonalDocTagBatchAddDTO;
import com.weldanex.index.dto.personal.PersonalDocTagBatchRemoveDTO;
import com.weldanex.index.dto.personal.PersonalDocTagCloudVO;
import com.weldanex.index.dto.personal.PersonalDocTagVO;
import com.weldanex.index.dto.personal.SystemTagSuggestVO;

import java.util.List;
import java.util.Map;

/**
 * 个人文档标签服务。
 */
public interface PersonalDocTagService {

    /**
     * 批量添加标签。
     */
    Integer[] addTags(String userId, PersonalDocTagBatchAddDTO dto);

    /**
     * 批量删除标签。
     */
    Integer removeTags(String userId, PersonalDocTagBatchRemoveDTO dto);

    /** 列某文档的标签 */
    List<PersonalDocTagVO> listByDoc(String userId, Long docId);

    /** 该用户的标签云（取 top N） */
    List<PersonalDocTagCloudVO> userCloud(String userId, Integer topN);

    /**
     * 系统标签候选。
     */
    List<SystemTagSuggestVO> systemSuggest(String category, String keyword, Integer limit);

    /** obsolete 标签 */
    Integer obsoleteTag(String userId, String code);

    /**
     * 批量查询多个文档的标签列表，按文档 ID 分组。
     */
    Map<Long, List<PersonalDocTagVO>> batchListByDocIds(String userId, List<Long> docIds);
}
