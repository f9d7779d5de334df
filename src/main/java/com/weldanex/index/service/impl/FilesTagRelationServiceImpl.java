package com.weldanex.index.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.index.entity.FilesTagRelation;
import com.weldanex.index.mapper.FilesTagRelationMapper;
import com.weldanex.index.service.FilesTagRelationService;

import org.springframework.stereotype.Service;

/**
 * 文件标签关联服务实现类
 *
 * <p>基于 MyBatis-Plus ServiceImpl 实现文件标签关联操作。</p>
 *
 * @see FilesTagRelation
 * @see FilesTagRelationMapper
 */
@Service
public class FilesTagRelationServiceImpl extends ServiceImpl<FilesTagRelationMapper, FilesTagRelation> implements FilesTagRelationService {

}
