/*
 * Declares the folder operations of a per-user personal library: create, update, delete and move
 * folders, and read the whole tree, the breadcrumb path from the root, or one level of children.
 * Every method takes the user ID first, so each call is scoped to one owner. ensureRootFolder
 * creates that user's root folder on demand, and getOwnedFolderOrThrow is the ownership check that
 * rejects folders belonging to anyone else.
 */
package com.weldanex.index.service.personal;

import com.weldanex.index.dto.personal.PersonalFolderCreateDTO;
import com.weldanex.index.dto.personal.PersonalFolderEnsureEmptyVO;
import com.weldanex.index.dto.personal.PersonalFolderMoveDTO;
import com.weldanex.index.dto.personal.PersonalFolderTreeVO;
import com.weldanex.index.dto.personal.PersonalFolderUpdateDTO;
import com.weldanex.index.entity.PersonalFolder;

import java.util.List;

/**
 * 个人库文件夹服务。
 */
public interface PersonalFolderService {

    /** 创建文件夹 */
    PersonalFolderTreeVO create(String userId, PersonalFolderCreateDTO dto);

    /** 更新文件夹 */
    void update(String userId, Long folderId, PersonalFolderUpdateDTO dto);

    /**
     * 删除文件夹。
     */
    void delete(String userId, Long folderId);

    /** 移动文件夹（改变父节点）*/
    void move(String userId, PersonalFolderMoveDTO dto);

    /** 获取完整树 */
    PersonalFolderTreeVO getTree(String userId);

    /**
     * 获取面包屑（从根到指定 folder 的路径）。
     */
    List<PersonalFolderTreeVO> getBreadcrumb(String userId, Long folderId);

    /** 获取指定 folderId 下一层子文件夹 */
    List<PersonalFolderTreeVO> getChildren(String userId, Long folderId);

    /**
     * Takes the same user and folder pair as its neighbours and answers with a
     * PersonalFolderEnsureEmptyVO.
     */
    PersonalFolderEnsureEmptyVO ensureEmpty(String userId, Long folderId);

    /** 确保该用户根 folder 存在（不存在则创建） */
    PersonalFolder ensureRootFolder(String userId);

    /** 获取属于指定用户的文件夹，否则抛异常，防止越权访问 */
    PersonalFolder getOwnedFolderOrThrow(String userId, Long folderId);
}
