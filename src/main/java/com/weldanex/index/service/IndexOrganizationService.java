package com.weldanex.index.service;

import com.weldanex.api.dto.PatientDTO;
import com.weldanex.api.dto.ProviderDTO;
import com.weldanex.index.entity.IndexGroup;
import com.weldanex.index.entity.IndexOrg;
import com.weldanex.index.entity.IndexUser;

import java.util.List;

/**
 * 索引组织服务接口。
 * 提供用户、组织、组的注册与查询。
 */
public interface IndexOrganizationService {

    /**
     * 注册用户（根据 Provider + Patient 数据）。
     *
     * @param providerDTO Provider 用户信息
     * @param patientDTO  Patient 用户信息
     * @return 用户实体
     */
    IndexUser registerUser(ProviderDTO providerDTO, PatientDTO patientDTO);

    /**
     * 注册用户（根据 Provider 数据）。
     *
     * @param providerDTO Provider 用户信息
     * @return 用户实体
     */
    IndexUser registerProvider(ProviderDTO providerDTO);

    /**
     * 注册组织（根据组织编码）。
     *
     * @param orgCode 组织编码
     * @return 组织实体
     */
    IndexOrg registerOrg(String orgCode);

    /**
     * 注册组织（根据组织编码 + 组织名称）。
     *
     * @param orgCode 组织编码
     * @param orgName 组织名称（可选）
     * @return 组织实体
     */
    IndexOrg registerOrg(String orgCode, String orgName);

    /**
     * 注册组。
     *
     * @param providerDTO Provider 用户信息
     * @param orgId       组织 ID
     * @return 组实体
     */
    IndexGroup registerGroup(ProviderDTO providerDTO, Long orgId);

    /**
     * 获取组织（根据 ID）。
     */
    IndexOrg getOrgById(Long orgId);

    /**
     * 批量获取组织。
     */
    List<IndexOrg> listOrgsByIds(List<Long> orgIds);

    /**
     * 获取组织（根据组织编码）。
     */
    IndexOrg getOrgByCode(String orgCode);

    /**
     * 获取组（根据组编码）。
     */
    IndexGroup getGroupByCode(String groupCode);
}
