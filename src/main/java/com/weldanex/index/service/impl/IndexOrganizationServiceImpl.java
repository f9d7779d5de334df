/*
 * Registers patients, providers, organizations and departments in the index tables, keyed by their
 * external codes, reusing a row that already exists. Each register method first looks up a row by
 * code and returns it if found; otherwise it fills a new entity with defaults and inserts it, so
 * repeated calls with the same code reuse one row. Patients and providers share the IndexUser
 * table and its code column. Departments are scoped to an organization by its database id, which
 * callers take from an IndexOrg such as the one registerOrg returns.
 */
package com.weldanex.index.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.api.client.AuthFeignClient;
import com.weldanex.api.dto.PatientDTO;
import com.weldanex.api.dto.ProviderDTO;
import com.weldanex.index.entity.IndexGroup;
import com.weldanex.index.entity.IndexOrg;
import com.weldanex.index.entity.IndexUser;
import com.weldanex.index.mapper.IndexGroupMapper;
import com.weldanex.index.mapper.IndexOrgMapper;
import com.weldanex.index.mapper.IndexUserMapper;
import com.weldanex.index.service.IndexOrganizationService;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class IndexOrganizationServiceImpl implements IndexOrganizationService {

    private static final Logger log = LoggerFactory.getLogger(IndexOrganizationServiceImpl.class);

    private final IndexUserMapper indexUserMapper;
    private final IndexOrgMapper indexOrgMapper;
    private final IndexGroupMapper indexGroupMapper;
    private final AuthFeignClient authFeignClient;


    /**
     * Dependencies arrive through this single constructor, which Spring uses for injection.
     */
    public IndexOrganizationServiceImpl(IndexUserMapper indexUserMapper,
                                        IndexOrgMapper indexOrgMapper,
                                        IndexGroupMapper indexGroupMapper,
                                        AuthFeignClient authFeignClient) {
        this.indexUserMapper = indexUserMapper;
        this.indexOrgMapper = indexOrgMapper;
        this.indexGroupMapper = indexGroupMapper;
        this.authFeignClient = authFeignClient;
    }

    /**
     * 注册或复用患者用户
     */
    @Override
    public IndexUser registerUser(ProviderDTO provider, PatientDTO patient) {
        // 1.检查是否已存在
        String code = patient.getPatientId();
        // The patient id serves as the user's code, so a later registration of the same patient
        // returns the stored row as it is, without refreshing name, phone or address.
        IndexUser existing = indexUserMapper.selectOne(new LambdaQueryWrapper<IndexUser>()
                .eq(IndexUser::getCode, code));

        if (existing != null) {
            log.debug("用户已存在，复用: code={}, id={}", code, existing.getId());
            return existing;
        }

        // 2.创建新用户（填充患者基础信息）
        IndexUser user = new IndexUser();
        user.setName(patient.getPatientName());  // 使用真实姓名而非编码
        user.setCode(code);
        user.setDeleted(0);

        // 填充基础信息
        if (patient != null) {
            user.setGender(patient.getGenderCode());
            user.setBirthDate(patient.getBirthDate());
            user.setPhone(patient.getPhoneNumber());
            user.setAddress(patient.getAddress());
            user.setEcardId(patient.getEcardId());
        }

        // 填充扩展字段
        user.setExt1(provider.getSignerTitle());  // 签名人职称
        if (patient != null) {
            user.setExt2(patient.getPatientId());  // 患者ID
        }
        
        user.setCreateTime(LocalDateTime.now());
        user.setUpdateTime(LocalDateTime.now());

        // The insert writes the generated id back into user, which the log line and the caller
        // then read.
        indexUserMapper.insert(user);

        log.info("注册新用户: code={}, id={}", code, user.getId());
        return user;
    }

    @Override
    public IndexUser registerProvider(ProviderDTO provider) {
        // A missing provider or a blank creator id falls back to the shared code SYSTEM, so all
        // such calls resolve to one user named 系统.
        String code = provider != null ? provider.getCreatorId() : null;
        if (code == null || code.isBlank()) {
            code = "SYSTEM";
        }
        IndexUser existing = indexUserMapper.selectOne(new LambdaQueryWrapper<IndexUser>()
                .eq(IndexUser::getCode, code));
        if (existing != null) {
            log.debug("医生已存在，复用: code={}, id={}", code, existing.getId());
            return existing;
        }
        IndexUser user = new IndexUser();
        user.setName(provider != null && provider.getCreatorName() != null ? provider.getCreatorName() : "系统");
        user.setCode(code);
        user.setDeleted(0);
        user.setExt1(provider != null ? provider.getSignerTitle() : null);
        user.setCreateTime(LocalDateTime.now());
        user.setUpdateTime(LocalDateTime.now());
        indexUserMapper.insert(user);
        log.info("注册新医生: code={}, id={}", code, user.getId());
        return user;
    }


    @Override
    public IndexOrg registerOrg(String orgId) {
        // Registers without a name, so a new organization is named after its code.
        return registerOrg(orgId, null);
    }

    @Override
    public IndexOrg registerOrg(String orgId, String orgName) {
        IndexOrg existing = indexOrgMapper.selectOne(new LambdaQueryWrapper<IndexOrg>()
                .eq(IndexOrg::getCode, orgId));
        log.info("[机构注册] 查询: code={}, orgName={}, existingId={}, existingName={}",
                orgId, orgName, existing != null ? existing.getId() : null, existing != null ? existing.getName() : null);
        if (existing != null) {
            // The stored name is replaced only when a non-blank name is supplied and the stored
            // name is absent or still equal to the code, which is the value a new organization
            // gets when it is first registered without a name; a real stored name is not
            // overwritten here.
            if (orgName != null && !orgName.isBlank() && (existing.getName() == null || existing.getName().equals(existing.getCode()))) {
                existing.setName(orgName);
                existing.setUpdateTime(LocalDateTime.now());
                indexOrgMapper.updateById(existing);
                log.info("[机构注册] 存量回填名称: id={}, code={}, name={}", existing.getId(), orgId, orgName);
            }
            log.debug("机构已存在，复用: code={}, id={}", orgId, existing.getId());
            return existing;
        }
        IndexOrg org = new IndexOrg();
        org.setCode(orgId);
        org.setName(orgName != null && !orgName.isBlank() ? orgName : orgId);
        org.setDeleted(0);
        org.setDepth(1);
        // New organizations are top-level, with depth 1 and the code wrapped in slashes as the
        // path; for example, code H01 gives /H01/.
        org.setFullPath("/" + orgId + "/");
        org.setCreateTime(LocalDateTime.now());
        org.setUpdateTime(LocalDateTime.now());
        indexOrgMapper.insert(org);
        log.info("注册新机构: code={}, id={}", orgId, org.getId());
        return org;
    }
    @Override
    public IndexGroup registerGroup(ProviderDTO provider, Long orgDbId) {
        String code = provider.getCreatorDeptCode();
        // The lookup matches both code and organization, so one department code can exist once per
        // organization. A blank code is looked up as UNKNOWN_DEPT so that it finds the row created
        // for it below. provider must not be null here.
        IndexGroup existing = indexGroupMapper.selectOne(new LambdaQueryWrapper<IndexGroup>()
                .eq(IndexGroup::getCode, code == null || code.trim().isEmpty() ? "UNKNOWN_DEPT" : code)
                .eq(IndexGroup::getOrgId, orgDbId));
        if (existing != null) {
            log.debug("科室已存在，复用: code={}, id={}", code, existing.getId());
            return existing;
        }
        String groupName = provider.getCreatorDeptName();
        String groupCode = code;
        // 如果 name 为空，回退使用 code
        if (groupName == null || groupName.trim().isEmpty()) {
            // The name falls back to the code, and to UNKNOWN_DEPT when both are blank.
            groupName = (groupCode != null && !groupCode.trim().isEmpty()) ? groupCode : "UNKNOWN_DEPT";
        }
        // 如果 code 为空，生成默认编码
        if (groupCode == null || groupCode.trim().isEmpty()) {
            // The fallback code is fixed, so the lookup above finds it again for the same organization.
            groupCode = "UNKNOWN_DEPT";
        }
        IndexGroup group = new IndexGroup();
        group.setOrgId(orgDbId);       // 所属机构 ID
        group.setName(groupName);
        group.setCode(groupCode);
        group.setDeleted(0);
        group.setDepth(1);
        // Departments also get depth 1, with a path built from the department code alone, not from
        // the organization.
        group.setFullPath("/" + groupCode + "/");
        group.setCreateTime(LocalDateTime.now());
        group.setUpdateTime(LocalDateTime.now());
        indexGroupMapper.insert(group);
        log.info("注册新科室: code={}, id={}", code, group.getId());
        return group;
    }

    @Override
    public IndexOrg getOrgById(Long orgId) {
        // A null id returns null without a query.
        if (orgId == null) {
            return null;
        }
        return indexOrgMapper.selectById(orgId);
    }

    @Override
    public List<IndexOrg> listOrgsByIds(List<Long> orgIds) {
        // Null or empty input returns an empty list without running the batch query.
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptyList();
        }
        return indexOrgMapper.selectBatchIds(orgIds);
    }

    @Override
    public IndexOrg getOrgByCode(String orgId) {
        // A null code returns null without a query.
        if (orgId == null) {
            return null;
        }
        return indexOrgMapper.selectOne(new LambdaQueryWrapper<IndexOrg>()
                .eq(IndexOrg::getCode, orgId));
    }

    @Override
    public IndexGroup getGroupByCode(String deptCode) {
        // The lookup uses the code alone, across all organizations; when several organizations
        // hold the code, the earliest registered group is returned. A null or empty code returns
        // null without a query.
        if (StringUtils.hasLength(deptCode)) {
            return indexGroupMapper.selectOne(new LambdaQueryWrapper<IndexGroup>()
                            .eq(IndexGroup::getCode, deptCode)
                            .orderByAsc(IndexGroup::getId)
                            .last("LIMIT 1"));
        }
        return null;
    }

}
