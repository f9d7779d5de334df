/*
 * Computes archive statistics for the caller found in the thread's UserContext, using one of three
 * views: ALL, DEPT or PERSONAL. getArchiveStats normalises the requested view and checks it
 * against the caller's role, then hands a shared ArchiveStatsVO builder to one build method. That
 * method fills the total, the per-category counts, the per-department counts or personal stats,
 * and a monthly trend. Most figures are grouped counts over files_index rows whose status is not
 * DELETED, fetched as raw maps through MyBatis-Plus selectMaps. A patient's personal view instead
 * counts source-data snapshot rows by patient_id. Helper methods turn the maps into DTOs and treat
 * missing numbers as zero.
 */
package com.weldanex.index.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.index.dto.ArchiveStatsVO;
import com.weldanex.index.dto.CategoryStatItem;
import com.weldanex.index.dto.DeptStatItem;
import com.weldanex.index.dto.PersonalStatItem;
import com.weldanex.index.dto.TrendItem;
import com.weldanex.index.entity.DocSourceDataSnapshot;
import com.weldanex.index.entity.FilesIndex;
import com.weldanex.index.entity.IndexGroup;
import com.weldanex.index.entity.IndexUser;
import com.weldanex.index.enums.DocCategory;
import com.weldanex.index.mapper.DocSourceDataSnapshotMapper;
import com.weldanex.index.mapper.FilesIndexMapper;
import com.weldanex.index.mapper.IndexGroupMapper;
import com.weldanex.index.mapper.IndexUserMapper;
import com.weldanex.index.service.ArchiveStatsService;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 档案统计服务实现
 * <p>
 * 基于归档索引表进行多维统计查询。
 * 使用参数化查询防止 SQL 注入，支持 SYSTEM_ADMIN / DOCTOR / PATIENT 三级权限。
 */
@Service
public class ArchiveStatsServiceImpl implements ArchiveStatsService {

    private static final Logger log = LoggerFactory.getLogger(ArchiveStatsServiceImpl.class);

    /**
     * Only these three view names are accepted after upper-casing; any other value is rejected in
     * the switch below.
     */
    private static final String DIM_ALL = "ALL";
    private static final String DIM_DEPT = "DEPT";
    private static final String DIM_PERSONAL = "PERSONAL";

    private final FilesIndexMapper filesIndexMapper;
    private final DocSourceDataSnapshotMapper snapshotMapper;
    private final IndexGroupMapper indexGroupMapper;
    private final IndexUserMapper indexUserMapper;

    public ArchiveStatsServiceImpl(FilesIndexMapper filesIndexMapper,
                                   DocSourceDataSnapshotMapper snapshotMapper,
                                   IndexGroupMapper indexGroupMapper,
                                   IndexUserMapper indexUserMapper) {
        this.filesIndexMapper = filesIndexMapper;
        this.snapshotMapper = snapshotMapper;
        this.indexGroupMapper = indexGroupMapper;
        this.indexUserMapper = indexUserMapper;
    }

    @Override
    public ArchiveStatsVO getArchiveStats(String dimension) {
        // Every path needs a context, so a missing one ends the request with AUTH_UNAUTHORIZED
        // before any query runs.
        UserContext ctx = UserContextHolder.getContext();
        if (ctx == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "未获取到用户上下文");
        }

        // A null or blank argument falls back to ALL, and matching ignores case, so "dept" selects
        // DEPT.
        String dim = StrUtil.isBlank(dimension) ? DIM_ALL : dimension.toUpperCase();

        // 权限校验
        validateDimensionAccess(ctx, dim);

        log.info("归档统计查询: userId={}, userType={}, dimension={}", ctx.getUserId(), ctx.getUserType(), dim);

        ArchiveStatsVO.ArchiveStatsVOBuilder builder = ArchiveStatsVO.builder()
                .dimension(dim);

        // The access check rejects only ALL for non-admins and DEPT for patients, so an
        // unrecognised name passes it and reaches the default branch, which reports the caller's
        // original spelling.
        switch (dim) {
            case DIM_ALL:
                buildAllDimension(builder, ctx);
                break;
            case DIM_DEPT:
                buildDeptDimension(builder, ctx);
                break;
            case DIM_PERSONAL:
                buildPersonalDimension(builder, ctx);
                break;
            default:
                throw new BizException(ErrorCode.PARAM_ERROR, "不支持的统计维度: " + dimension);
        }

        return builder.build();
    }

    // ==================== 权限校验 ====================

    /**
     * 校验维度访问权限
     */
    private void validateDimensionAccess(UserContext ctx, String dimension) {
        // PERSONAL is not restricted here. An admin who is not a patient who asks for it takes the
        // doctor branch in buildPersonalDimension.
        if (DIM_ALL.equals(dimension) && !ctx.isAdmin()) {
            throw new BizException(ErrorCode.PERM_DENIED, "仅管理员可查看全部维度统计");
        }
        if (DIM_DEPT.equals(dimension) && ctx.isPatient()) {
            throw new BizException(ErrorCode.PERM_DENIED, "患者无权查看科室维度统计");
        }
    }

    // ==================== 维度构建 ====================

    /**
     * 全部维度（仅 SYSTEM_ADMIN）
     */
    private void buildAllDimension(ArchiveStatsVO.ArchiveStatsVOBuilder builder, UserContext ctx) {
        // 总归档数
        QueryWrapper<FilesIndex> totalWrapper = new QueryWrapper<>();
        totalWrapper.ne("status", "DELETED");
        Long total = filesIndexMapper.selectCount(totalWrapper);
        // selectCount returns a boxed Long, and safeLong maps null to 0 so the builder receives a
        // primitive.
        builder.totalArchived(safeLong(total));

        // 分类统计（全量）
        builder.categoryStats(queryCategoryStats(null, null));

        // 科室统计
        builder.deptStats(queryDeptStats(null));

        // 近12个月趋势
        builder.recentTrend(queryTrend(null, null));
    }

    /**
     * 科室维度（DOCTOR / SYSTEM_ADMIN）
     */
    private void buildDeptDimension(ArchiveStatsVO.ArchiveStatsVOBuilder builder, UserContext ctx) {
        String deptCode = ctx.getDeptCode();

        // For an admin the department view is the same as ALL: deptCode is read but ignored, and
        // every department is counted.
        if (ctx.isAdmin()) {
            // SYSTEM_ADMIN 可查看所有科室
            QueryWrapper<FilesIndex> totalWrapper = new QueryWrapper<>();
            totalWrapper.ne("status", "DELETED");
            Long total = filesIndexMapper.selectCount(totalWrapper);
            builder.totalArchived(safeLong(total));

            List<DeptStatItem> deptStats = queryDeptStats(null);
            builder.deptStats(deptStats);
            builder.categoryStats(queryCategoryStats(null, null));
            builder.recentTrend(queryTrend(null, null));
        } else {
            // DOCTOR 仅看本科室
            if (StrUtil.isBlank(deptCode)) {
                throw new BizException(ErrorCode.PARAM_MISSING, "未获取到用户科室信息");
            }

            // 本科室总归档数
            QueryWrapper<FilesIndex> totalWrapper = new QueryWrapper<>();
            // The total, categories, department list and trend below all use the same deptCode
            // filter, so the total equals the sum of the category counts.
            totalWrapper.ne("status", "DELETED")
                    .eq("dept_code", deptCode);
            Long total = filesIndexMapper.selectCount(totalWrapper);
            builder.totalArchived(safeLong(total));

            // 本科室分类统计
            builder.categoryStats(queryCategoryStats(deptCode, null));

            // 本科室为单科室统计
            List<DeptStatItem> deptStats = queryDeptStats(deptCode);
            builder.deptStats(deptStats);

            builder.recentTrend(queryTrend(deptCode, null));
        }
    }

    /**
     * 个人维度（DOCTOR / PATIENT）
     */
    private void buildPersonalDimension(ArchiveStatsVO.ArchiveStatsVOBuilder builder, UserContext ctx) {
        String userId = ctx.getUserId();
        if (StrUtil.isBlank(userId)) {
            throw new BizException(ErrorCode.PARAM_MISSING, "未获取到用户ID");
        }

        // Patients are counted from snapshots by patient_id. Every other role is counted from
        // files_index by the creator it registered.
        if (ctx.isPatient()) {
            buildPatientPersonalStats(builder, userId, ctx);
        } else {
            buildDoctorPersonalStats(builder, userId, ctx);
        }
    }

    /**
     * 患者维度：统计自己的归档数据
     */
    private void buildPatientPersonalStats(ArchiveStatsVO.ArchiveStatsVOBuilder builder, String userId, UserContext ctx) {
        // 从源数据快照查询患者相关记录
        QueryWrapper<DocSourceDataSnapshot> totalWrapper = new QueryWrapper<>();
        // The snapshot count has no status filter, unlike the files_index counts, so it counts
        // every snapshot row linked to the patient.
        totalWrapper.eq("patient_id", userId);
        Long total = snapshotMapper.selectCount(totalWrapper);
        long totalVal = safeLong(total);
        builder.totalArchived(totalVal);

        // 分类统计
        QueryWrapper<DocSourceDataSnapshot> catWrapper = new QueryWrapper<>();
        // Each grouped row is a map with the keys doc_category and cnt, which
        // convertToCategoryStats reads by name.
        catWrapper.select("doc_category", "count(*) as cnt")
                .eq("patient_id", userId)
                .groupBy("doc_category");
        List<Map<String, Object>> catResults = snapshotMapper.selectMaps(catWrapper);
        List<CategoryStatItem> categoryStats = convertToCategoryStats(catResults);
        builder.categoryStats(categoryStats);

        // 个人统计
        builder.personalStats(PersonalStatItem.builder()
                .userId(userId)
                .userName(ctx.getRealName())
                .totalArchived(totalVal)
                .categoryStats(categoryStats)
                .build());

        // 趋势
        builder.recentTrend(queryPatientTrend(userId));
    }

    /**
     * 医生维度：统计自己创建的归档
     */
    private void buildDoctorPersonalStats(ArchiveStatsVO.ArchiveStatsVOBuilder builder, String userId, UserContext ctx) {
        // files_index.creator_id 是归档时 registerProvider 以登录用户ID（index_users.code）登记的 index_users.id；
        // 未登记的用户没有归档过文档，以 -1 过滤使计数为 0，而不是统计全部文档
        IndexUser creator = indexUserMapper.selectByCode(userId);
        // The total, the categories and the trend all use this same id, so a user with no
        // index_users row gets zeros and an empty trend in all three.
        Long creatorId = creator != null ? creator.getId() : -1L;

        // 通过 files_index 的 creator_id 字段查询
        QueryWrapper<FilesIndex> totalWrapper = new QueryWrapper<>();
        totalWrapper.ne("status", "DELETED");
        if (creatorId != null) {
            totalWrapper.eq("creator_id", creatorId);
        }
        Long total = filesIndexMapper.selectCount(totalWrapper);
        long totalVal = safeLong(total);
        builder.totalArchived(totalVal);

        // 分类统计：按 files_index 的 creator_id 聚合
        List<CategoryStatItem> categoryStats = queryCategoryStats(null, creatorId);
        builder.categoryStats(categoryStats);

        // 个人统计
        builder.personalStats(PersonalStatItem.builder()
                .userId(userId)
                .userName(ctx.getRealName())
                .totalArchived(totalVal)
                .categoryStats(categoryStats)
                .build());

        // 个人趋势（按 creator_id 过滤）
        builder.recentTrend(queryTrend(null, creatorId));
    }

    // ==================== 查询方法 ====================

    /**
     * 查询分类统计
     * <p>
     * 使用参数化查询，0 SQL 字符串拼接
     *
     * @param deptCode  科室编码（nullable）
     * @param creatorId 创建者ID（nullable）
     * @return 分类统计列表
     */
    private List<CategoryStatItem> queryCategoryStats(String deptCode, Long creatorId) {
        QueryWrapper<FilesIndex> wrapper = new QueryWrapper<>();
        // The alias cnt is the key getLong reads, so renaming it here would silently turn every
        // count into 0.
        wrapper.select("doc_category", "count(*) as cnt")
                .ne("status", "DELETED");

        // A blank code adds no filter, the same as null, so an empty string counts every
        // department.
        if (StrUtil.isNotBlank(deptCode)) {
            wrapper.eq("dept_code", deptCode);
        }
        if (creatorId != null) {
            wrapper.eq("creator_id", creatorId);
        }

        wrapper.groupBy("doc_category");

        List<Map<String, Object>> results = filesIndexMapper.selectMaps(wrapper);
        return convertToCategoryStats(results);
    }

    /**
     * 查询科室统计
     *
     * @param filterDeptCode 过滤科室编码（nullable，为null则统计所有科室）
     * @return 科室统计列表
     */
    private List<DeptStatItem> queryDeptStats(String filterDeptCode) {
        // The method first gets one count per department, then loads the name map, then runs one
        // category query for each department. Five departments therefore cost 1 + 1 + 5 = 7
        // queries.
        QueryWrapper<FilesIndex> wrapper = new QueryWrapper<>();
        wrapper.select("dept_code", "count(*) as cnt")
                .ne("status", "DELETED");

        if (StrUtil.isNotBlank(filterDeptCode)) {
            wrapper.eq("dept_code", filterDeptCode);
        }

        wrapper.groupBy("dept_code");

        List<Map<String, Object>> deptResults = filesIndexMapper.selectMaps(wrapper);
        // With no live rows the method returns before the name lookup and the per-department
        // queries run.
        if (deptResults == null || deptResults.isEmpty()) {
            return Collections.emptyList();
        }

        // 获取科室名称映射
        Map<String, String> deptNameMap = getDeptNameMap();

        // 每个科室的分类统计
        List<String> deptCodes = deptResults.stream()
                .map(m -> getStr(m, "dept_code"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Rows whose dept_code is null are left out of the per-department queries. Such a row
        // still becomes an item, with a null code and name and an empty category list.
        Map<String, List<CategoryStatItem>> deptCategoryMap = new HashMap<>();
        if (!deptCodes.isEmpty()) {
            for (String deptCode : deptCodes) {
                QueryWrapper<FilesIndex> catWrapper = new QueryWrapper<>();
                catWrapper.select("doc_category", "count(*) as cnt")
                        .ne("status", "DELETED")
                        .eq("dept_code", deptCode)
                        .groupBy("doc_category");
                List<Map<String, Object>> catResults = filesIndexMapper.selectMaps(catWrapper);
                deptCategoryMap.put(deptCode, convertToCategoryStats(catResults));
            }
        }

        return deptResults.stream().map(m -> {
            String deptCode = getStr(m, "dept_code");
            long cnt = getLong(m, "cnt");
            // A code missing from index groups falls back to itself as the display name.
            return DeptStatItem.builder()
                    .deptCode(deptCode)
                    .deptName(deptNameMap.getOrDefault(deptCode, deptCode))
                    .totalArchived(cnt)
                    .categoryStats(deptCategoryMap.getOrDefault(deptCode, Collections.emptyList()))
                    .build();
        }).collect(Collectors.toList());
    }

    /**
     * 查询近12个月趋势
     *
     * @param deptCode  科室过滤（nullable）
     * @param creatorId 创建者过滤（nullable）
     * @return 月度趋势列表
     */
    private List<TrendItem> queryTrend(String deptCode, Long creatorId) {
        QueryWrapper<FilesIndex> wrapper = new QueryWrapper<>();
        // to_char with 'YYYY-MM' turns each creation time into a zero-padded year-month string,
        // and rows are grouped by it.
        wrapper.select("to_char(create_time, 'YYYY-MM') as month", "count(*) as cnt")
                .ne("status", "DELETED");

        if (StrUtil.isNotBlank(deptCode)) {
            wrapper.eq("dept_code", deptCode);
        }
        if (creatorId != null) {
            wrapper.eq("creator_id", creatorId);
        }

        // Sorting newest first before LIMIT 12 keeps the twelve most recent months that have rows,
        // not a fixed calendar window. Months with no archives are absent, so with fifteen active
        // months the oldest three are dropped.
        wrapper.groupBy("to_char(create_time, 'YYYY-MM')")
                .orderByDesc("to_char(create_time, 'YYYY-MM')")
                .last("LIMIT 12");

        List<Map<String, Object>> results = filesIndexMapper.selectMaps(wrapper);
        // An empty result skips this check and still becomes an empty list through the stream
        // below.
        if (results == null) {
            return Collections.emptyList();
        }

        // The database returns newest first. Re-sorting the zero-padded year-month strings in text
        // order gives oldest-first chronological order for display.
        return results.stream()
                .map(m -> new TrendItem(getStr(m, "month"), getLong(m, "cnt")))
                .sorted(Comparator.comparing(TrendItem::getMonth))
                .collect(Collectors.toList());
    }

    /**
     * 查询患者趋势（从源数据快照）
     */
    private List<TrendItem> queryPatientTrend(String patientId) {
        QueryWrapper<DocSourceDataSnapshot> wrapper = new QueryWrapper<>();
        // Same shape as queryTrend, but on the snapshot table keyed by patient_id and with no
        // status filter.
        wrapper.select("to_char(create_time, 'YYYY-MM') as month", "count(*) as cnt")
                .eq("patient_id", patientId)
                .groupBy("to_char(create_time, 'YYYY-MM')")
                .orderByDesc("to_char(create_time, 'YYYY-MM')")
                .last("LIMIT 12");

        List<Map<String, Object>> results = snapshotMapper.selectMaps(wrapper);
        if (results == null) {
            return Collections.emptyList();
        }

        return results.stream()
                .map(m -> new TrendItem(getStr(m, "month"), getLong(m, "cnt")))
                .sorted(Comparator.comparing(TrendItem::getMonth))
                .collect(Collectors.toList());
    }

    // ==================== 辅助方法 ====================

    /**
     * 将 doc_category 聚合结果转换为 CategoryStatItem 列表
     */
    private List<CategoryStatItem> convertToCategoryStats(List<Map<String, Object>> results) {
        // Both null and an empty row list give an immutable empty list, which also becomes the
        // personal category list.
        if (results == null || results.isEmpty()) {
            return Collections.emptyList();
        }
        return results.stream().map(m -> {
            String category = getStr(m, "doc_category");
            long cnt = getLong(m, "cnt");
            // The raw code is kept next to a display label resolved through DocCategory.
            return new CategoryStatItem(category, getCategoryLabel(category), cnt);
        }).collect(Collectors.toList());
    }

    /**
     * 获取科室编码→名称映射
     */
    private Map<String, String> getDeptNameMap() {
        QueryWrapper<IndexGroup> wrapper = new QueryWrapper<>();
        // Only code and name are selected, so the returned IndexGroup objects have their other
        // fields unset.
        wrapper.select("code", "name");
        List<IndexGroup> groups = indexGroupMapper.selectList(wrapper);
        if (groups == null || groups.isEmpty()) {
            return Collections.emptyMap();
        }
        // Collectors.toMap throws on null values, so incomplete groups are filtered out first. A
        // duplicate code keeps the first name read.
        return groups.stream()
                .filter(g -> g.getCode() != null && g.getName() != null)
                .collect(Collectors.toMap(
                        IndexGroup::getCode,
                        IndexGroup::getName,
                        (a, b) -> a));
    }

    /**
     * 获取分类标签
     */
    private String getCategoryLabel(String code) {
        // Blank codes get the label "未知". DocCategory.valueOf matches names exactly, including
        // case, so any other unmatched code is shown as itself.
        if (StrUtil.isBlank(code)) {
            return "未知";
        }
        try {
            return DocCategory.valueOf(code).getLabel();
        } catch (IllegalArgumentException e) {
            return code;
        }
    }

    /**
     * 安全获取 Long 值
     */
    private long safeLong(Long val) {
        // This turns a null count into zero so the builder never receives null.
        return val != null ? val : 0L;
    }

    /**
     * 从 Map 安全获取 String
     */
    private String getStr(Map<String, Object> map, String key) {
        // A missing key and a null value both give null, which later falls back in name and
        // category lookups.
        Object val = map.get(key);
        return val != null ? val.toString() : null;
    }

    /**
     * 从 Map 安全获取 long（处理 BigDecimal 等返回类型）
     */
    private long getLong(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val == null) {
            return 0L;
        }
        // Count columns can arrive as Long, Integer or BigDecimal depending on the driver, and
        // longValue drops any fraction.
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        // 非数值类型按字符串解析
        try {
            // Other types are parsed from their text, so "12" gives 12 and "3.7" gives 3.
            // Unparsable text counts as 0 rather than failing the request.
            return new BigDecimal(val.toString()).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
