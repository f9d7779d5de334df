/*
 * Builds the dashboard figures shown to the current user: summary counts, system and health
 * status, department statistics, recent operations and a daily trend. Each public method first
 * reads the caller's role and user id from UserContextHolder. Admins see totals over all data,
 * doctors see only rows whose creator_id matches their index_users id, and patients see rows in
 * the snapshot table keyed by their own user id. Document counts come from MyBatis-Plus query
 * wrappers on the files_index, index_users, index_groups, es sync log and snapshot tables, while
 * operation counts come from the operation-log Feign client. Nearly every query is wrapped so that
 * a failure yields zero, an empty list or a fallback status instead of an exception.
 */
package com.weldanex.index.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.weldanex.api.client.OperationLogFeignClient;
import com.weldanex.api.dto.OperationLogBriefDTO;
import com.weldanex.api.dto.OperationLogStatsDTO;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.DailyTrendVO;
import com.weldanex.index.dto.DashboardSummaryVO;
import com.weldanex.index.dto.DeptStatVO;
import com.weldanex.index.dto.HealthCheckVO;
import com.weldanex.index.dto.OperationLogVO;
import com.weldanex.index.dto.OperationStatsVO;
import com.weldanex.index.dto.SystemStatusVO;
import com.weldanex.index.entity.DocSourceDataSnapshot;
import com.weldanex.index.entity.FilesIndex;
import com.weldanex.index.entity.IndexGroup;
import com.weldanex.index.mapper.DocSourceDataSnapshotMapper;
import com.weldanex.index.mapper.EsSyncLogMapper;
import com.weldanex.index.mapper.FilesIndexMapper;
import com.weldanex.index.mapper.FilesTypeMapper;
import com.weldanex.index.mapper.IndexGroupMapper;
import com.weldanex.index.mapper.IndexUserMapper;
import com.weldanex.index.service.DashboardService;
import com.weldanex.storage.core.StorageMonitorService;
import com.weldanex.storage.dto.StorageStatusDTO;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DashboardServiceImpl implements DashboardService {

    private static final Logger log = LoggerFactory.getLogger(DashboardServiceImpl.class);

    /**
     * Mappers and services are injected through the constructor and never reassigned, so the bean
     * keeps no per-request state; every user-specific value is read from the context on each call.
     */
    private final FilesIndexMapper filesIndexMapper;
    private final FilesTypeMapper filesTypeMapper;
    private final IndexUserMapper indexUserMapper;
    private final IndexGroupMapper indexGroupMapper;
    private final EsSyncLogMapper esSyncLogMapper;
    private final DocSourceDataSnapshotMapper snapshotMapper;
    private final StorageMonitorService storageMonitorService;
    /**
     * Used only to borrow a connection for the database probe in getSystemStatus.
     */
    private final DataSource dataSource;
    /**
     * Remote source for every operation-log figure; its responses are read only when they are
     * present, report success and carry non-null data.
     */
    private final OperationLogFeignClient operationLogFeignClient;

    public DashboardServiceImpl(
            FilesIndexMapper filesIndexMapper,
            FilesTypeMapper filesTypeMapper,
            IndexUserMapper indexUserMapper,
            IndexGroupMapper indexGroupMapper,
            EsSyncLogMapper esSyncLogMapper,
            DocSourceDataSnapshotMapper snapshotMapper,
            StorageMonitorService storageMonitorService,
            DataSource dataSource,
            OperationLogFeignClient operationLogFeignClient) {
        this.filesIndexMapper = filesIndexMapper;
        this.filesTypeMapper = filesTypeMapper;
        this.indexUserMapper = indexUserMapper;
        this.indexGroupMapper = indexGroupMapper;
        this.esSyncLogMapper = esSyncLogMapper;
        this.snapshotMapper = snapshotMapper;
        this.storageMonitorService = storageMonitorService;
        this.dataSource = dataSource;
        this.operationLogFeignClient = operationLogFeignClient;
    }

    // ==================== 用户信息工具 ====================

    private UserContext getCurrentUser() {
        // Every role and id helper below goes through this call, so a missing context makes all
        // three role checks false and both id helpers return null.
        return UserContextHolder.getContext();
    }

    private String getCurrentUserId() {
        UserContext ctx = getCurrentUser();
        return ctx != null ? ctx.getUserId() : null;
    }

    /**
     * files_index.creator_id 是归档时 registerProvider 以登录用户ID（index_users.code）登记的 index_users.id，
     * 故按 code 查出该 ID。没有用户ID时返回 null；未登记的用户返回 -1，按创建者的计数为 0 而不是全部。
     */
    private Long getCurrentUserIdAsLong() {
        String userId = getCurrentUserId();
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        com.weldanex.index.entity.IndexUser user = indexUserMapper.selectByCode(userId);
        // A lookup that finds no user yields -1 rather than null, so the creator filters still run
        // and match no rows instead of being skipped.
        return user != null ? user.getId() : -1L;
    }

    private String getCurrentRole() {
        UserContext ctx = getCurrentUser();
        return ctx != null ? ctx.getUserType() : null;
    }

    private boolean isAdmin() {
        UserContext ctx = getCurrentUser();
        return ctx != null && ctx.isAdmin();
    }

    private boolean isDoctor() {
        UserContext ctx = getCurrentUser();
        return ctx != null && ctx.isDoctor();
    }

    private boolean isPatient() {
        UserContext ctx = getCurrentUser();
        return ctx != null && ctx.isPatient();
    }

    @Override
    public DashboardSummaryVO getSummary() {
        String userId = getCurrentUserId();
        // This is null when the id is missing. The creator-based counts then return 0 without
        // querying.
        Long creatorId = getCurrentUserIdAsLong();

        // Roles are tested in order admin, doctor, patient; a user flagged with more than one role
        // gets the first matching branch. User and operation totals are filled only for admins and
        // stay null for everyone else.
        if (isAdmin()) {
            return DashboardSummaryVO.builder()
                    .totalDocCount(getTotalDocCount())
                    .totalUserCount(getTotalUserCount())
                    .todayNewCount(getTodayNewCount())
                    .totalOpCount(getTotalOpCount())
                    .build();
        } else if (isDoctor()) {
            long docCount = getTotalDocCountByCreator(creatorId);
            long todayNew = getTodayNewCountByCreator(creatorId);
            return DashboardSummaryVO.builder()
                    .totalDocCount(docCount)
                    .totalUserCount(null)
                    .todayNewCount(todayNew)
                    .totalOpCount(null)
                    .build();
        } else if (isPatient()) {
            // Patients are counted by their raw user id against the snapshot table's patient_id,
            // not by the numeric index_users id.
            long docCount = getTotalDocCountByPatient(userId);
            long todayNew = getTodayNewCountByPatient(userId);
            return DashboardSummaryVO.builder()
                    .totalDocCount(docCount)
                    .totalUserCount(null)
                    .todayNewCount(todayNew)
                    .totalOpCount(null)
                    .build();
        }
        // A caller with no recognised role, or no context at all, receives zero document counts
        // rather than an error.
        return DashboardSummaryVO.builder()
                .totalDocCount(0L)
                .totalUserCount(null)
                .todayNewCount(0L)
                .totalOpCount(null)
                .build();
    }

    @Override
    public SystemStatusVO getSystemStatus() {
        String serviceStatus = "正常";
        String serviceMessage = "服务运行中";

        String dbStatus;
        String dbMessage;
        // Try-with-resources returns the borrowed connection to the pool even when the validity
        // check throws.
        try (Connection conn = dataSource.getConnection()) {
            // The argument is the validation timeout in seconds; a probe that exceeds it counts as
            // invalid, not as an exception.
            if (conn.isValid(3)) {
                dbStatus = "正常";
                dbMessage = "数据库连接正常";
            } else {
                dbStatus = "异常";
                dbMessage = "数据库连接验证失败";
            }
        } catch (Exception e) {
            dbStatus = "异常";
            dbMessage = "数据库连接失败: " + e.getMessage();
        }

        // Unlike the database and sync checks, this call is not inside a try block, so an
        // exception from the storage monitor reaches the caller.
        StorageStatusDTO storageStatusDTO = storageMonitorService.getStorageStatus();
        String storageStatus = storageStatusDTO.isAvailable() ? "正常" : "异常";
        String storageMessage = storageStatusDTO.getStatusMessage();
        Double storageUsagePercent = storageStatusDTO.getUsagePercent();

        String esSyncStatus;
        String esSyncMessage;
        try {
            // Counts every FAILED row in the sync log with no time limit, so the status stays at
            // warning until those rows are changed or removed.
            Long failedCount = esSyncLogMapper.selectCount(
                    new QueryWrapper<com.weldanex.index.entity.EsSyncLog>().eq("sync_status", "FAILED")
            );
            if (failedCount != null && failedCount > 0) {
                esSyncStatus = "警告";
                esSyncMessage = "有" + failedCount + "条同步失败记录";
            } else {
                esSyncStatus = "正常";
                esSyncMessage = "ES同步正常";
            }
        } catch (Exception e) {
            esSyncStatus = "未配置";
            esSyncMessage = "ES同步功能不可用";
        }

        return SystemStatusVO.builder()
                .serviceStatus(serviceStatus)
                .serviceMessage(serviceMessage)
                .dbStatus(dbStatus)
                .dbMessage(dbMessage)
                .storageStatus(storageStatus)
                .storageMessage(storageMessage)
                .storageUsagePercent(storageUsagePercent)
                .esSyncStatus(esSyncStatus)
                .esSyncMessage(esSyncMessage)
                .build();
    }

    @Override
    public OperationStatsVO getOperationStats() {
        String userId = getCurrentUserId();
        // Admins pass null so the results cover every operator. Other roles pass their own id;
        // without a user id nothing is fetched.
        String operatorId = isAdmin() ? null : userId;

        Map<String, Long> typeCountMap = new HashMap<>();
        try {
            // Non-admins without a user id skip the remote call entirely, so all five counts fall
            // through to 0. Admins always call with a null operator, which requests figures for
            // all operators.
            Result<List<OperationLogStatsDTO>> response = operatorId == null && !isAdmin() ? null
                    : operationLogFeignClient.getOperationStats(operatorId, null, null);
            if (response != null && response.isSuccess() && response.getData() != null) {
                for (OperationLogStatsDTO dto : response.getData()) {
                    if (dto.getBusinessType() != null) {
                        // A later entry with the same business type overwrites an earlier one;
                        // entries without a type are dropped.
                        typeCountMap.put(dto.getBusinessType(), dto.getCount());
                    }
                }
            }
        } catch (Exception e) {
            log.warn("通过Feign获取操作统计失败: {}", e.getMessage());
        }

        // 映射到前端期望的字段：archiveCount/downloadCount/editCount/deleteCount/uploadCount
        return OperationStatsVO.builder()
                .archiveCount(typeCountMap.getOrDefault("INSERT", 0L))     // INSERT -> 归档
                .downloadCount(typeCountMap.getOrDefault("EXPORT", 0L))    // EXPORT -> 下载导出
                .editCount(typeCountMap.getOrDefault("UPDATE", 0L))        // UPDATE -> 编辑
                .deleteCount(typeCountMap.getOrDefault("DELETE", 0L))      // DELETE -> 删除
                .uploadCount(typeCountMap.getOrDefault("IMPORT", 0L))      // IMPORT -> 上传
                .build();
    }

    @Override
    public HealthCheckVO getHealthCheck() {
        // The id is resolved once up front, before the role checks, so the index_users lookup runs
        // even for roles that never use it.
        Long creatorId = getCurrentUserIdAsLong();

        // 待处理文档数
        Long pendingDocCount = 0L;
        try {
            QueryWrapper<FilesIndex> wrapper = new QueryWrapper<FilesIndex>()
                    .eq("status", "DRAFT");
            // The creator filter applies only to doctors with a user id. For every other role, and
            // for a doctor with a missing id, the count covers all creators.
            if (isDoctor() && creatorId != null) {
                wrapper.eq("creator_id", creatorId);
            }
            // MyBatis-Plus returns the row count of the built query; if it throws, the count stays
            // at its initial 0 and only a warning is logged.
            pendingDocCount = filesIndexMapper.selectCount(wrapper);
        } catch (Exception e) {
            log.warn("查询待处理文档数失败", e);
        }

        // ES同步失败数
        Long syncFailedCount = 0L;
        try {
            syncFailedCount = esSyncLogMapper.selectCount(
                    new QueryWrapper<com.weldanex.index.entity.EsSyncLog>().eq("sync_status", "FAILED")
            );
        } catch (Exception e) {
            log.warn("查询ES同步失败数失败", e);
        }

        // 存储使用率
        Double storageUsagePercent = 0.0;
        try {
            StorageStatusDTO storageStatus = storageMonitorService.getStorageStatus();
            // A monitor that reports no usage figure is treated as 0%, which judges as normal.
            storageUsagePercent = storageStatus.getUsagePercent() != null
                    ? storageStatus.getUsagePercent().doubleValue()
                    : 0.0;
        } catch (Exception e) {
            log.warn("查询存储使用率失败", e);
        }

        // 今日ES同步错误日志数
        Long todayErrorCount = 0L;
        try {
            // Midnight of the server's local date; only failures created at or after it are
            // counted, unlike the all-time count just above.
            LocalDateTime todayStart = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
            todayErrorCount = esSyncLogMapper.selectCount(
                    new QueryWrapper<com.weldanex.index.entity.EsSyncLog>()
                            .eq("sync_status", "FAILED")
                            .ge("create_time", todayStart)
            );
        } catch (Exception e) {
            log.warn("查询今日错误日志数失败", e);
        }

        // Thresholds are inclusive: 75 pending documents against 50/100 judges as warning, and
        // exactly 50 sync failures against 10/50 judges as danger.
        return HealthCheckVO.builder()
                .pendingDocCount(pendingDocCount)
                .pendingStatus(judgeStatus(pendingDocCount, 50L, 100L))
                .syncFailedCount(syncFailedCount)
                .syncStatus(judgeStatus(syncFailedCount, 10L, 50L))
                .storageUsagePercent(storageUsagePercent)
                .storageStatus(judgePercentStatus(storageUsagePercent, 80.0, 90.0))
                .todayErrorCount(todayErrorCount)
                .logStatus(judgeStatus(todayErrorCount, 10L, 50L))
                .build();
    }

    @Override
    public List<DeptStatVO> getDeptStats() {
        Long creatorId = getCurrentUserIdAsLong();

        // 患者不展示部门统计
        if (isPatient()) {
            return Collections.emptyList();
        }

        try {
            // 统计各部门文档数量
            QueryWrapper<FilesIndex> wrapper = new QueryWrapper<FilesIndex>()
                    .select("dept_code", "count(*) as cnt")
                    .ne("status", "DELETED")
                    .isNotNull("dept_code")
                    .groupBy("dept_code")
                    .orderByDesc("count(*)");

            // Only a doctor's document counts are narrowed; the per-department user counts fetched
            // later are not filtered by creator.
            if (isDoctor() && creatorId != null) {
                wrapper.eq("creator_id", creatorId);
            }

            List<Map<String, Object>> docResults = filesIndexMapper.selectMaps(wrapper);
            // An empty result returns at once, which also keeps the name and user-count lookups
            // from running.
            if (docResults == null || docResults.isEmpty()) {
                return Collections.emptyList();
            }

            // 计算总文档数用于百分比
            long totalDocs = docResults.stream()
                    .mapToLong(m -> getLong(m, "cnt"))
                    .sum();

            // 查询部门名称映射
            Map<String, String> deptNameMap = getDeptNameMap();

            // 查询各部门用户数
            Map<String, Long> deptUserCountMap = getDeptUserCountMap();

            return docResults.stream().map(m -> {
                String deptCode = getStr(m, "dept_code");
                long docCount = getLong(m, "cnt");
                long userCount = deptUserCountMap.getOrDefault(deptCode, 0L);
                // Rounds to two decimals: 1 document out of 3 gives 1/3*10000 = 3333.33,
                // Math.round gives 3333, and dividing by 100.0 gives 33.33.
                double percentage = totalDocs > 0
                        ? Math.round((double) docCount / totalDocs * 10000) / 100.0
                        : 0.0;

                return DeptStatVO.builder()
                        .deptCode(deptCode)
                        .deptName(deptNameMap.getOrDefault(deptCode, deptCode))
                        .docCount(docCount)
                        .userCount(userCount)
                        .percentage(percentage)
                        .build();
            }).collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure in the query or in mapping returns an empty list, so the caller cannot
            // tell an error from a department-less system.
            log.error("获取部门统计失败", e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<OperationLogVO> getRecentLogs(int limit) {
        String userId = getCurrentUserId();
        // A zero or negative limit becomes the default of 20; positive values are passed to the
        // remote service unchanged.
        if (limit <= 0) limit = 20;
        // 无用户ID的非管理员不查日志（null 操作人会查出全部用户）
        if (userId == null && !isAdmin()) return Collections.emptyList();

        try {
            String operatorId = isAdmin() ? null : userId;
            // Admins send a null operator to get everyone's logs; everyone else sends their own
            // id.
            Result<List<OperationLogBriefDTO>> response = operationLogFeignClient.getRecentLogs(operatorId, limit);
            if (response != null && response.isSuccess() && response.getData() != null) {
                // Each remote entry maps field by field, and the business type is also turned into
                // a display name through getBusinessTypeName.
                return response.getData().stream()
                        .map(dto -> OperationLogVO.builder()
                                .operator(dto.getOperatorName())
                                .operationType(dto.getBusinessType())
                                .operationTypeName(getBusinessTypeName(dto.getBusinessType()))
                                .targetName(dto.getTitle())
                                .operationTime(dto.getOperateTime())
                                .ipAddress(dto.getIp())
                                .build())
                        .collect(Collectors.toList());
            }
        } catch (Exception e) {
            log.warn("通过Feign获取最近操作日志失败: {}", e.getMessage());
        }

        // Reached after a failed call, an unsuccessful response or missing data; all three yield
        // an empty list.
        return Collections.emptyList();
    }

    @Override
    public List<DailyTrendVO> getDailyTrend(int days) {
        String userId = getCurrentUserId();
        Long creatorId = getCurrentUserIdAsLong();
        // A zero or negative window becomes 30 days.
        if (days <= 0) days = 30;

        try {
            // 患者使用 doc_source_data_snapshot 表查询自己的档案
            if (isPatient() && userId != null) {
                return getPatientDailyTrend(userId, days);
            }

            // 构建时间范围查询（归档趋势）
            QueryWrapper<FilesIndex> idxWrapper = new QueryWrapper<FilesIndex>()
                    .select("to_char(create_time, 'YYYY-MM-DD') as day", "count(*) as cnt")
                    .ne("status", "DELETED")
                    .ge("create_time", LocalDateTime.now().minusDays(days))
                    .groupBy("to_char(create_time, 'YYYY-MM-DD')")
                    .orderByAsc("to_char(create_time, 'YYYY-MM-DD')");

            if (isDoctor() && creatorId != null) {
                idxWrapper.eq("creator_id", creatorId);
            }

            List<Map<String, Object>> archiveResults = filesIndexMapper.selectMaps(idxWrapper);
            Map<String, Long> archiveMap = new LinkedHashMap<>();
            if (archiveResults != null) {
                for (Map<String, Object> m : archiveResults) {
                    String day = getStr(m, "day");
                    if (day != null) {
                        // Rows whose day is null are skipped so that the merged key set below
                        // holds no null.
                        archiveMap.put(day, getLong(m, "cnt"));
                    }
                }
            }

            // 操作统计（通过Feign）
            Map<String, Long> opMap = new LinkedHashMap<>();
            try {
                String operatorId = isAdmin() ? null : userId;
                // As in getOperationStats, a non-admin without a user id makes no remote call and
                // contributes no entries.
                Result<List<OperationLogStatsDTO>> response = operatorId == null && !isAdmin() ? null
                        : operationLogFeignClient.getDailyTrend(operatorId, days);
                if (response != null && response.isSuccess() && response.getData() != null) {
                    for (OperationLogStatsDTO dto : response.getData()) {
                        if (dto.getBusinessType() != null) {
                            opMap.put(dto.getBusinessType(), dto.getCount());
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("通过Feign获取日度操作趋势失败: {}", e.getMessage());
            }

            // 合并日期
            Set<String> allDays = new TreeSet<>();
            allDays.addAll(archiveMap.keySet());
            allDays.addAll(opMap.keySet());

            return allDays.stream().map(day -> DailyTrendVO.builder()
                    .date(day)
                    .uploadCount(opMap.getOrDefault(day, 0L))
                    .downloadCount(0L)
                    .archiveCount(archiveMap.getOrDefault(day, 0L))
                    .build())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("获取日度趋势失败", e);
            return Collections.emptyList();
        }
    }

    /**
     * 获取患者档案的日度趋势
     */
    private List<DailyTrendVO> getPatientDailyTrend(String patientId, int days) {
        try {
            // Filters on the snapshot's patient_id with the same day grouping and the same moving
            // window as the files_index trend.
            List<Map<String, Object>> results = snapshotMapper.selectMaps(
                    new QueryWrapper<DocSourceDataSnapshot>()
                            .select("to_char(create_time, 'YYYY-MM-DD') as day", "count(*) as cnt")
                            .eq("patient_id", patientId)
                            .ge("create_time", LocalDateTime.now().minusDays(days))
                            .groupBy("to_char(create_time, 'YYYY-MM-DD')")
                            .orderByAsc("to_char(create_time, 'YYYY-MM-DD')")
            );

            if (results == null) return Collections.emptyList();

            // Only the archive count is filled; upload and download are fixed at 0. Days with no
            // snapshots are absent, not returned as zero entries.
            return results.stream().map(m -> DailyTrendVO.builder()
                    .date(getStr(m, "day"))
                    .archiveCount(getLong(m, "cnt"))
                    .uploadCount(0L)
                    .downloadCount(0L)
                    .build())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.warn("获取患者日度趋势失败: patientId={}", patientId, e);
            return Collections.emptyList();
        }
    }

    // ==================== 私有统计方法 ====================

    private Long getTotalDocCount() {
        try {
            // Counts every status except DELETED, drafts included.
            Long count = filesIndexMapper.selectCount(
                    new QueryWrapper<FilesIndex>().ne("status", "DELETED")
            );
            return count != null ? count : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private Long getTotalDocCountByCreator(Long creatorId) {
        try {
            // A null creator returns 0 without a query; the -1 produced for an unregistered user
            // does query and matches no rows.
            if (creatorId == null) return 0L;
            Long count = filesIndexMapper.selectCount(
                    new QueryWrapper<FilesIndex>()
                            .ne("status", "DELETED")
                            .eq("creator_id", creatorId)
            );
            return count != null ? count : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private Long getTotalDocCountByPatient(String patientId) {
        try {
            // No status filter applies here, so every snapshot row for the patient counts.
            Long count = snapshotMapper.selectCount(
                    new QueryWrapper<DocSourceDataSnapshot>().eq("patient_id", patientId)
            );
            return count != null ? count : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private Long getTotalUserCount() {
        try {
            // Only users whose deleted flag is 0 are counted.
            Long count = indexUserMapper.selectCount(
                    new QueryWrapper<com.weldanex.index.entity.IndexUser>().eq("deleted", 0)
            );
            return count != null ? count : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private Long getTodayNewCount() {
        try {
            // Start of the current local day; documents created from midnight onward count as new
            // today.
            LocalDateTime todayStart = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
            Long count = filesIndexMapper.selectCount(
                    new QueryWrapper<FilesIndex>()
                            .ne("status", "DELETED")
                            .ge("create_time", todayStart)
            );
            return count != null ? count : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private Long getTodayNewCountByCreator(Long creatorId) {
        try {
            if (creatorId == null) return 0L;
            LocalDateTime todayStart = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
            // Same count as getTodayNewCount, narrowed to one creator, with the same null-creator
            // early return as getTotalDocCountByCreator.
            Long count = filesIndexMapper.selectCount(
                    new QueryWrapper<FilesIndex>()
                            .ne("status", "DELETED")
                            .eq("creator_id", creatorId)
                            .ge("create_time", todayStart)
            );
            return count != null ? count : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private Long getTodayNewCountByPatient(String patientId) {
        try {
            LocalDateTime todayStart = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
            // Counts snapshot rows for the patient created since local midnight, with no status
            // filter.
            Long count = snapshotMapper.selectCount(
                    new QueryWrapper<DocSourceDataSnapshot>()
                            .eq("patient_id", patientId)
                            .ge("create_time", todayStart)
            );
            return count != null ? count : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private Long getTotalOpCount() {
        try {
            // Null operator and null filters request figures for everyone; the total is the sum of
            // the counts over all business types returned.
            Result<List<OperationLogStatsDTO>> response = operationLogFeignClient.getOperationStats(null, null, null);
            if (response != null && response.isSuccess() && response.getData() != null) {
                return response.getData().stream()
                        .mapToLong(OperationLogStatsDTO::getCount)
                        .sum();
            }
        } catch (Exception e) {
            log.warn("通过Feign获取总操作次数失败: {}", e.getMessage());
        }
        return 0L;
    }

    private Map<String, String> getDeptNameMap() {
        try {
            // Only code and name are selected, so the returned IndexGroup objects have their other
            // fields unset.
            List<IndexGroup> groups = indexGroupMapper.selectList(
                    new QueryWrapper<IndexGroup>()
                            .select("code", "name")
                            .eq("deleted", 0)
            );
            if (groups == null || groups.isEmpty()) {
                return Collections.emptyMap();
            }
            return groups.stream()
                    .filter(g -> g.getCode() != null && g.getName() != null)
                    .collect(Collectors.toMap(
                            IndexGroup::getCode,
                            IndexGroup::getName,
                            (a, b) -> a
                    ));
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    private Map<String, Long> getDeptUserCountMap() {
        try {
            // 按部门统计去重用户数
            List<Map<String, Object>> results = filesIndexMapper.selectMaps(
                    new QueryWrapper<FilesIndex>()
                            .select("dept_code", "count(distinct creator_id) as cnt")
                            .ne("status", "DELETED")
                            .isNotNull("dept_code")
                            .isNotNull("creator_id")
                            .groupBy("dept_code")
            );
            if (results == null) return Collections.emptyMap();
            Map<String, Long> map = new HashMap<>();
            for (Map<String, Object> m : results) {
                String deptCode = getStr(m, "dept_code");
                // getLong turns a count returned as any Number type, or as a numeric string, into
                // a long.
                Long cnt = getLong(m, "cnt");
                if (deptCode != null) {
                    map.put(deptCode, cnt);
                }
            }
            return map;
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    // ==================== 工具方法 ====================

    private String judgeStatus(long count, long warn, long danger) {
        // Danger is tested first so a count at or above both limits reports danger: with 10/50, a
        // count of 9 is normal, 10 is warning and 50 is danger.
        if (count >= danger) return "危险";
        if (count >= warn) return "警告";
        return "正常";
    }

    /**
     * Same ordering as judgeStatus but on a percentage: with 80/90, 85.0 is warning and 90.0 is
     * danger.
     */
    private String judgePercentStatus(double percent, double warn, double danger) {
        if (percent >= danger) return "危险";
        if (percent >= warn) return "警告";
        return "正常";
    }

    private String getBusinessTypeName(String type) {
        if (type == null) return "未知";
        switch (type) {
            case "INSERT": return "归档/新增";
            case "UPDATE": return "编辑/修改";
            case "DELETE": return "删除";
            case "QUERY": return "查询";
            case "EXPORT": return "下载/导出";
            case "IMPORT": return "导入/上传";
            case "LOGIN": return "登录";
            case "OTHER": return "其他";
            // Types not listed are shown as their raw code rather than as unknown; only a null
            // type yields 未知.
            default: return type;
        }
    }

    private String getStr(Map<String, Object> map, String key) {
        Object val = map.get(key);
        // Any non-null value is converted with toString, so numbers and dates come back as their
        // text form.
        return val != null ? val.toString() : null;
    }

    private long getLong(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val == null) return 0L;
        // Database drivers may return counts as Long, BigInteger or BigDecimal; all go through
        // Number.longValue. Other values are parsed as text, and a missing key or unparsable text
        // gives 0.
        if (val instanceof Number) return ((Number) val).longValue();
        try {
            return Long.parseLong(val.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
