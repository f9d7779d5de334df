package com.weldanex.index.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.index.entity.FilesTagRelation;

/**
 * <p>
 * 文件信息与标签关联表 服务接口。
 * 管理文档与标签的多对多关联。
 * </p>
 */
public interface FilesTagRelationService extends IService<FilesTagRelation> {

}
