/*
 * Stores per-user tags on personal documents, where each row links a user, a document and a tag
 * code, with a copied name and color, and reads them back per document, per set of documents or as
 * a counted cloud. Adding runs the request tags through prepareTags, which drops repeated codes,
 * requires names on the user's own "P_<userId>_" codes and fills system codes from the FilesTag
 * dictionary, then inserts only pairs not already stored. Removing tags and retiring a custom tag
 * set the deleted flag instead of deleting rows. Each write method also records an action through
 * PersonalDocLogService.
 */
package com.weldanex.index.service.personal.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.common.result.BizException;
import com.weldanex.index.dto.personal.PersonalDocTagBatchAddDTO;
import com.weldanex.index.dto.personal.PersonalDocTagBatchRemoveDTO;
import com.weldanex.index.dto.personal.PersonalDocTagCloudVO;
import com.weldanex.index.dto.personal.PersonalDocTagVO;
import com.weldanex.index.dto.personal.SystemTagSuggestVO;
import com.weldanex.index.entity.FilesTag;
import com.weldanex.index.entity.PersonalDocTag;
import com.weldanex.index.enums.PersonalDocActionType;
import com.weldanex.index.mapper.FilesTagMapper;
import com.weldanex.index.mapper.PersonalDocTagMapper;
import com.weldanex.index.service.personal.PersonalDocLogService;
import com.weldanex.index.service.personal.PersonalDocTagService;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 个人档案 - 标签服务实现
 */
@Service
public class PersonalDocTagServiceImpl extends ServiceImpl<PersonalDocTagMapper, PersonalDocTag>
        implements PersonalDocTagService {

    private static final Logger log = LoggerFactory.getLogger(PersonalDocTagServiceImpl.class);

    /**
     * Fallback color when neither the request nor the system dictionary supplies one.
     */
    private static final String DEFAULT_TAG_COLOR = "#1890FF";

    /**
     * Reads the system tag dictionary, both to fill in tags in prepareTags and to answer
     * systemSuggest.
     */
    private final FilesTagMapper filesTagMapper;

    private final PersonalDocLogService docLogService;

    public PersonalDocTagServiceImpl(FilesTagMapper filesTagMapper, PersonalDocLogService docLogService) {
        this.filesTagMapper = filesTagMapper;
        this.docLogService = docLogService;
    }

    // ===================================================================
    // 批量打标签
    // ===================================================================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 5)
    public Integer[] addTags(String userId, PersonalDocTagBatchAddDTO dto) {
        // The result is {added, skipped}. For 2 docs and 3 prepared tags where one pair is already
        // stored, the result is {5, 1}. System codes dropped in prepareTags count in neither
        // number.
        int addedCount = 0;
        int skippedCount = 0;

        // 标签规范化
        List<TagPrepared> preparedTags = prepareTags(userId, dto.getTags());

        // 查已存在的 (doc_id, tag_code) 组合，已存在的跳过（无可打标签时不查，免得 IN () 报错）
        List<PersonalDocTag> existing = preparedTags.isEmpty() ? List.of() : lambdaQuery()
                .eq(PersonalDocTag::getUserId, userId)
                .in(PersonalDocTag::getDocId, dto.getDocIds())
                .in(PersonalDocTag::getTagCode,
                        preparedTags.stream().map(t -> t.code).collect(Collectors.toList()))
                .list();
        // Pairs are keyed as "docId:code" so they can be checked in the nested loop without
        // another query per document.
        Set<String> existingPairs = existing.stream()
                .map(t -> t.getDocId() + ":" + t.getTagCode())
                .collect(Collectors.toSet());

        // 批量构造 + 保存
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        // Every new row shares one timestamp, so a batch sorts together in the newest-first reads.
        List<PersonalDocTag> toSave = new java.util.ArrayList<>();
        for (Long docId : dto.getDocIds()) {
            for (TagPrepared tag : preparedTags) {
                String pair = docId + ":" + tag.code;
                if (existingPairs.contains(pair)) {
                    skippedCount++;
                    continue;
                }
                PersonalDocTag pt = new PersonalDocTag();
                pt.setUserId(userId);
                pt.setDocId(docId);
                pt.setTagCode(tag.code);
                pt.setTagName(tag.name);
                pt.setTagColor(tag.color);
                pt.setCreateTime(now);
                toSave.add(pt);
            }
        }
        // saveBatch runs only when there is something to insert. With no prepared tags, or every
        // pair already present, the method still logs and returns {0, n}.
        if (!toSave.isEmpty()) {
            this.saveBatch(toSave);
            addedCount = toSave.size();
        }

        // 埋点
        Map<String, Object> detail = new HashMap<>();
        // tag_count is the number of prepared tags after dedupe and after unknown system codes are
        // dropped, not the size of the request list.
        detail.put("doc_count", dto.getDocIds().size());
        detail.put("tag_count", preparedTags.size());
        detail.put("added", addedCount);
        detail.put("skipped", skippedCount);
        docLogService.log(userId, null, null, PersonalDocActionType.TAG_ADD, detail, null);

        log.info("批量打标签: userId={}, docs={}, added={}, skipped={}",
                userId, dto.getDocIds().size(), addedCount, skippedCount);

        return new Integer[]{addedCount, skippedCount};
    }

    // ===================================================================
    // 批量撤销标签（软删）
    // ===================================================================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 5)
    public Integer removeTags(String userId, PersonalDocTagBatchRemoveDTO dto) {
        // The number of rows the update changed: 3 docs and 2 codes of which only 2 pairs are
        // tagged report 2.
        int removed = baseMapper.update(null, lambdaUpdate()
                .eq(PersonalDocTag::getUserId, userId)
                .in(PersonalDocTag::getDocId, dto.getDocIds())
                .in(PersonalDocTag::getTagCode, dto.getTagCodes())
                .set(PersonalDocTag::getDeleted, 1)
                .getWrapper());

        // 埋点
        Map<String, Object> detail = new HashMap<>();
        // These counts come from the request lists, not from the number of rows actually updated.
        detail.put("doc_count", dto.getDocIds().size());
        detail.put("tag_count", dto.getTagCodes().size());
        docLogService.log(userId, null, null, PersonalDocActionType.TAG_REMOVE, detail, null);

        return removed;
    }

    // ===================================================================
    // 查询单条档案的标签
    // ===================================================================

    @Override
    public List<PersonalDocTagVO> listByDoc(String userId, Long docId) {
        // Rows are returned newest first, each turned into a VO whose source is worked out from
        // the code prefix.
        List<PersonalDocTag> tags = lambdaQuery()
                .eq(PersonalDocTag::getUserId, userId)
                .eq(PersonalDocTag::getDocId, docId)
                .orderByDesc(PersonalDocTag::getCreateTime)
                .list();
        return tags.stream().map(this::toVO).collect(Collectors.toList());
    }

    // ===================================================================
    // 我的标签云
    // ===================================================================

    @Override
    public List<PersonalDocTagCloudVO> userCloud(String userId, Integer limit) {
        // Clamps the limit to 1..200 with a default of 50: null gives 50, 500 gives 200, and 0 or
        // -3 give 1.
        int safeLimit = Math.max(1, Math.min(limit == null ? 50 : limit, 200));

        // 聚合 tag_code + name + color + count
        List<PersonalDocTag> all = lambdaQuery()
                .eq(PersonalDocTag::getUserId, userId)
                .list();

        // LinkedHashMap keeps codes in first-seen order. Stream.sorted is stable, so tags with
        // equal counts stay in that order after the descending sort.
        Map<String, PersonalDocTagCloudVO> grouped = new LinkedHashMap<>();
        for (PersonalDocTag t : all) {
            String key = t.getTagCode();
            // Name and color come from the first row seen for each code. inferSource runs once per
            // code, not once per row.
            PersonalDocTagCloudVO vo = grouped.computeIfAbsent(key, k -> {
                PersonalDocTagCloudVO v = new PersonalDocTagCloudVO();
                v.setCode(t.getTagCode());
                v.setName(t.getTagName());
                v.setColor(t.getTagColor());
                v.setDocCount(0);
                v.setSource(inferSource(userId, t.getTagCode()));
                return v;
            });
            // Each row adds one, so docCount is the number of rows carrying this code for the
            // user.
            vo.setDocCount(vo.getDocCount() + 1);
        }

        return grouped.values().stream()
                .sorted(Comparator.comparingInt(PersonalDocTagCloudVO::getDocCount).reversed())
                .limit(safeLimit)
                .collect(Collectors.toList());
    }

    // ===================================================================
    // 系统标签联想
    // ===================================================================

    @Override
    public List<SystemTagSuggestVO> systemSuggest(String category, String keyword, Integer limit) {
        // Same clamping as userCloud, but the default is 20.
        int safeLimit = Math.max(1, Math.min(limit == null ? 20 : limit, 200));

        LambdaQueryWrapper<FilesTag> wrapper = new LambdaQueryWrapper<FilesTag>()
                .eq(FilesTag::getIsSystem, true)
                .eq(FilesTag::getDeleted, 0);
        if (StringUtils.hasText(category)) {
            wrapper.eq(FilesTag::getTagCategory, category);
        }
        // likeRight is a prefix match on the tag name: keyword "we" matches names starting with
        // "we".
        if (StringUtils.hasText(keyword)) {
            wrapper.likeRight(FilesTag::getTagName, keyword);
        }
        // The raw LIMIT clause is built only from the clamped int. No ordering is set, so which
        // rows fill the limit is up to the database.
        wrapper.last("LIMIT " + safeLimit);

        List<FilesTag> tags = filesTagMapper.selectList(wrapper);
        return tags.stream().map(t -> {
            SystemTagSuggestVO vo = new SystemTagSuggestVO();
            vo.setCode(t.getTagCode());
            vo.setName(t.getTagName());
            vo.setColor(t.getTagColor());
            vo.setCategory(t.getTagCategory());
            return vo;
        }).collect(Collectors.toList());
    }

    // ===================================================================
    // 废弃自定义标签
    // ===================================================================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 5)
    public Integer obsoleteTag(String userId, String code) {
        // For userId "u1" the prefix is "P_u1_". "P_u1_red" passes, while "SYS_x" or "P_u2_red" is
        // rejected with 403. Blank codes are rejected too.
        String personalPrefix = String.format("P_%s_", userId);
        if (!StringUtils.hasText(code) || !code.startsWith(personalPrefix)) {
            throw new BizException(403, "不允许删除系统标签或他人标签；自定义标签必须以 "
                    + personalPrefix + " 开头");
        }

        // The count is taken before the update and is what the method returns, so it is the number
        // of rows the query matched, not the number of rows the update changed.
        long count = lambdaQuery()
                .eq(PersonalDocTag::getUserId, userId)
                .eq(PersonalDocTag::getTagCode, code)
                .count();

        lambdaUpdate()
                .eq(PersonalDocTag::getUserId, userId)
                .eq(PersonalDocTag::getTagCode, code)
                .set(PersonalDocTag::getDeleted, 1)
                .update();

        Map<String, Object> detail = new HashMap<>();
        detail.put("tag_code", code);
        // The action type is TAG_REMOVE, the same one removeTags logs. This entry tells them apart
        // by carrying tag_code and removed_doc_count instead of doc and tag counts.
        detail.put("removed_doc_count", count);
        docLogService.log(userId, null, null, PersonalDocActionType.TAG_REMOVE, detail, null);

        log.info("废弃自定义标签: userId={}, code={}, removedDocCount={}", userId, code, count);
        return (int) count;
    }

    // ===================================================================
    // 批量查多档案标签
    // ===================================================================

    @Override
    public Map<Long, List<PersonalDocTagVO>> batchListByDocIds(String userId, List<Long> docIds) {
        // Returning early on null or empty input avoids building an empty IN () clause.
        if (docIds == null || docIds.isEmpty()) return Collections.emptyMap();
        List<PersonalDocTag> all = lambdaQuery()
                .eq(PersonalDocTag::getUserId, userId)
                .in(PersonalDocTag::getDocId, docIds)
                .orderByDesc(PersonalDocTag::getCreateTime)
                .list();
        // Documents with no tags get no key in the map. Each list keeps the query's newest-first
        // order because rows are appended in that order.
        Map<Long, List<PersonalDocTagVO>> result = new HashMap<>();
        for (PersonalDocTag t : all) {
            result.computeIfAbsent(t.getDocId(), k -> new java.util.ArrayList<>()).add(toVO(t));
        }
        return result;
    }

    // ===================================================================
    // 私有工具
    // ===================================================================

    /**
     * 准备好最终要打的标签（自定义标签用前端 name+color；系统标签优先用前端 name+color，缺省时从系统标签字典补）
     */
    private List<TagPrepared> prepareTags(String userId, List<PersonalDocTagBatchAddDTO.TagItem> tags) {
        // Personal tags come first in the result, in request order, followed by the system tags
        // found in the dictionary, also in request order.
        String personalPrefix = String.format("P_%s_", userId);
        List<TagPrepared> result = new java.util.ArrayList<>();

        // 分组：自定义（P_ 开头） + 系统
        List<String> systemCodes = new java.util.ArrayList<>();
        // Maps each code to its request item. put returns the earlier item for a repeated code,
        // which is how repeats are skipped.
        Map<String, PersonalDocTagBatchAddDTO.TagItem> itemMap = new HashMap<>();
        for (PersonalDocTagBatchAddDTO.TagItem t : tags) {
            // When a code appears twice in the request, it is prepared once; the later item's name
            // and color are the ones looked up for system tags.
            if (itemMap.put(t.getCode(), t) != null) continue;
            // Custom codes are taken from the request as they are, with a required name and a
            // color that falls back to the default. Nothing is looked up for them.
            if (t.getCode().startsWith(personalPrefix)) {
                if (!StringUtils.hasText(t.getName())) {
                    throw new BizException(41002, "自定义标签 name 必填: " + t.getCode());
                }
                TagPrepared p = new TagPrepared();
                p.code = t.getCode();
                p.name = t.getName();
                p.color = StringUtils.hasText(t.getColor()) ? t.getColor() : DEFAULT_TAG_COLOR;
                p.personal = true;
                result.add(p);
            } else {
                systemCodes.add(t.getCode());
            }
        }

        // 查系统标签字典补 name + color
        if (!systemCodes.isEmpty()) {
            // One query covers all system codes. Only rows flagged as system and not deleted are
            // used, so a user's custom code can never be filled from another user's dictionary
            // entry.
            List<FilesTag> systemTags = filesTagMapper.selectList(new LambdaQueryWrapper<FilesTag>()
                    .in(FilesTag::getTagCode, systemCodes)
                    .eq(FilesTag::getIsSystem, true)
                    .eq(FilesTag::getDeleted, 0));
            // If the dictionary holds a code twice, the merge function keeps the first row.
            Map<String, FilesTag> systemMap = systemTags.stream()
                    .collect(Collectors.toMap(FilesTag::getTagCode, t -> t, (a, b) -> a));

            for (String code : systemCodes) {
                FilesTag sys = systemMap.get(code);
                // Unknown or deleted system codes are skipped with a warning rather than failing
                // the whole batch.
                if (sys == null) {
                    // 兜底：避免脏 code 直接落库
                    log.warn("系统标签不存在，已跳过: code={}", code);
                    continue;
                }
                PersonalDocTagBatchAddDTO.TagItem item = itemMap.get(code);
                TagPrepared p = new TagPrepared();
                p.code = code;
                // A name from the request wins over the dictionary name.
                p.name = (item != null && StringUtils.hasText(item.getName())) ? item.getName() : sys.getTagName();
                // Color is picked in order: request color, then dictionary color, then
                // DEFAULT_TAG_COLOR.
                p.color = (item != null && StringUtils.hasText(item.getColor())) ? item.getColor()
                        : (StringUtils.hasText(sys.getTagColor()) ? sys.getTagColor() : DEFAULT_TAG_COLOR);
                p.personal = false;
                result.add(p);
            }
        }
        return result;
    }

    private PersonalDocTagVO toVO(PersonalDocTag t) {
        PersonalDocTagVO vo = new PersonalDocTagVO();
        vo.setCode(t.getTagCode());
        vo.setName(t.getTagName());
        vo.setColor(t.getTagColor());
        vo.setCreateTime(t.getCreateTime());
        vo.setSource(inferSource(t.getUserId(), t.getTagCode()));
        return vo;
    }

    /**
     * Returns "PERSONAL" only when the code starts with this user's own prefix. Another user's
     * "P_" code is reported as "SYSTEM".
     */
    private String inferSource(String userId, String code) {
        String personalPrefix = String.format("P_%s_", userId);
        return code.startsWith(personalPrefix) ? "PERSONAL" : "SYSTEM";
    }

    /**
     * Holds one tag as prepared for the insert in addTags: its code and the final name and color.
     */
    private static class TagPrepared {
        String code;
        String name;
        String color;
        boolean personal;
    }
}
