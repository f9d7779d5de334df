/*
 * Manages each user's personal folder tree, stored as rows that carry a parent id, a depth level
 * and a path of ancestor ids such as "/5/7/", with the root marked by parent id 0 and path "/".
 * Every public entry point first resolves the root through ensureRootFolder or checks ownership
 * through getOwnedFolderOrThrow, where id 0 also stands for the root. The writes (create, update,
 * delete and move) run in transactions, keep sibling names unique and keep the depth limit, and
 * each ends by writing an action record through the doc log service. The reads build the full tree
 * with per-folder document counts, a breadcrumb parsed from the path, or one level of children.
 */
package com.weldanex.index.service.personal.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.common.result.BizException;
import com.weldanex.index.constant.PersonalConstants;
import com.weldanex.index.dto.personal.PersonalFolderCreateDTO;
import com.weldanex.index.dto.personal.PersonalFolderEnsureEmptyVO;
import com.weldanex.index.dto.personal.PersonalFolderMoveDTO;
import com.weldanex.index.dto.personal.PersonalFolderTreeVO;
import com.weldanex.index.dto.personal.PersonalFolderUpdateDTO;
import com.weldanex.index.entity.PersonalDoc;
import com.weldanex.index.entity.PersonalFolder;
import com.weldanex.index.enums.PersonalDocActionType;
import com.weldanex.index.mapper.PersonalDocMapper;
import com.weldanex.index.mapper.PersonalFolderMapper;
import com.weldanex.index.service.personal.PersonalDocLogService;
import com.weldanex.index.service.personal.PersonalFolderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 个人精准库 - 目录树 Service 实现
 * <p>
 * <li>自动创建根目录（"我的文档库"，parent_id=0）</li>
 * <li>最多 6 层，超限抛错</li>
 * <li>同级目录不允许同名</li>
 * <li>删除前必须满足"空目录"条件</li>
 * <li>根目录不允许删除</li>
 * <li>移动时级联更新子孙级 folder_path</li>
 * </p>
 */
@Service
public class PersonalFolderServiceImpl extends ServiceImpl<PersonalFolderMapper, PersonalFolder>
        implements PersonalFolderService {

    private static final Logger log = LoggerFactory.getLogger(PersonalFolderServiceImpl.class);

    /**
     * Used only to count non-deleted documents per folder; folder rows go through the inherited
     * service methods.
     */
    private final PersonalDocMapper personalDocMapper;
    /**
     * Receives one action record after each successful create, update, delete and move.
     */
    private final PersonalDocLogService docLogService;

    public PersonalFolderServiceImpl(PersonalDocMapper personalDocMapper,
                                     PersonalDocLogService docLogService) {
        this.personalDocMapper = personalDocMapper;
        this.docLogService = docLogService;
    }

    // ======================================================================
    //  创建目录
    // ======================================================================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 3)
    public PersonalFolderTreeVO create(String userId, PersonalFolderCreateDTO dto) {
        // 1. 首次访问：自动创建根目录
        PersonalFolder root = ensureRootFolder(userId);

        // 2. 校验父目录存在且属于当前用户
        Long parentId = dto.getParentId();
        // parent and parentId are resolved together. A null parent id in the request means the
        // root. Any other value, including 0, goes through getOwnedFolderOrThrow, which returns
        // the root row for 0, so parentId always ends up as a real row id.
        PersonalFolder parent;
        if (parentId == null) {
            parent = root;
            parentId = root.getId();
        } else {
            parent = getOwnedFolderOrThrow(userId, parentId);
            // 0 表示根目录，换成根目录的真实 id
            parentId = parent.getId();
        }

        // 3. 层级校验（根目录 level=1, 限制最多 6 层 → 父目录 level <= 5）
        int newLevel = parent.getFolderLevel() + 1;
        // Example: a parent at level 5 gives newLevel 6, which passes when FOLDER_MAX_LEVEL is 6;
        // a parent at level 6 gives 7 and is rejected before anything is written.
        if (newLevel > PersonalConstants.FOLDER_MAX_LEVEL) {
            throw new BizException(41003, "目录层级超过上限 6 层");
        }

        // 4. 同级目录不允许同名
        long existsCount = lambdaQuery()
                .eq(PersonalFolder::getUserId, userId)
                .eq(PersonalFolder::getParentId, parentId)
                .eq(PersonalFolder::getFolderName, dto.getFolderName())
                .count();
        // Siblings are matched by user, parent and exact name. A duplicate aborts before the
        // insert, so no row and no log record are written.
        if (existsCount > 0) {
            throw new BizException(PersonalConstants.CODE_FOLDER_DUPLICATE_NAME,
                    "同级目录下已存在同名目录：" + dto.getFolderName());
        }

        // 5. 创建目录
        PersonalFolder folder = new PersonalFolder();
        folder.setUserId(userId);
        folder.setParentId(parentId);
        folder.setFolderName(dto.getFolderName());
        folder.setFolderLevel(newLevel);
        // A missing sort order defaults to 0. getTree and getChildren sort ascending by sort order
        // and then by id.
        folder.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : 0);
        folder.setFolderIcon(dto.getIcon());
        folder.setRemark(dto.getRemark());
        // 临时 path，下面回填
        folder.setFolderPath("");
        // The path must contain the folder's own id, which exists only after save assigns it. The
        // row is therefore inserted with an empty path and rewritten below within the same
        // transaction.
        save(folder);

        // 6. 回填 folder_path：/<祖先 id>/.../<self_id>/（根目录 path 为 "/"）
        String newPath;
        // Both branches append the new id to the parent's path. The root's path is "/", so folder
        // 12 directly under the root gets "/12/", and a child 15 of that folder gets "/12/15/".
        if (parentId.equals(root.getId())) {
            newPath = root.getFolderPath() + folder.getId() + "/";
        } else {
            newPath = parent.getFolderPath() + folder.getId() + "/";
        }
        folder.setFolderPath(newPath);
        updateById(folder);

        // 7. 写日志
        Map<String, Object> detail = new HashMap<>();
        detail.put("parent_id", parentId);
        detail.put("folder_name", dto.getFolderName());
        detail.put("new_folder_id", folder.getId());
        // The document id is null; the folder id identifies what the record is about.
        docLogService.log(userId, null, folder.getId(),
                PersonalDocActionType.FOLDER_CREATE, detail, null);

        log.info("新建个人库目录: userId={}, folderId={}, parentId={}", userId, folder.getId(), parentId);
        // Both counts are zero because a new folder has no documents or children yet.
        return toTreeVO(folder, 0, 0);
    }

    // ======================================================================
    //  修改目录
    // ======================================================================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 3)
    public void update(String userId, Long id, PersonalFolderUpdateDTO dto) {
        // Id 0 resolves to the root, so the root can be renamed and re-sorted like any other
        // folder.
        PersonalFolder folder = getOwnedFolderOrThrow(userId, id);

        // A blank name, or one equal to the current name, skips both the duplicate check and the
        // rename. The check excludes this folder's own id so it never conflicts with itself.
        if (StringUtils.hasText(dto.getFolderName()) && !dto.getFolderName().equals(folder.getFolderName())) {
            // 同级校验
            long existsCount = lambdaQuery()
                    .eq(PersonalFolder::getUserId, userId)
                    .eq(PersonalFolder::getParentId, folder.getParentId())
                    .eq(PersonalFolder::getFolderName, dto.getFolderName())
                    .ne(PersonalFolder::getId, id)
                    .count();
            if (existsCount > 0) {
                throw new BizException(PersonalConstants.CODE_FOLDER_DUPLICATE_NAME,
                        "同级目录下已存在同名目录：" + dto.getFolderName());
            }
            folder.setFolderName(dto.getFolderName());
        }
        // For the remaining fields, null means leave as is, so a null icon or remark in the
        // request keeps the stored value.
        if (dto.getSortOrder() != null) {
            folder.setSortOrder(dto.getSortOrder());
        }
        if (dto.getIcon() != null) {
            folder.setFolderIcon(dto.getIcon());
        }
        if (dto.getRemark() != null) {
            folder.setRemark(dto.getRemark());
        }
        // The row is written and logged even when no field changed; the log records the resulting
        // name and sort order.
        updateById(folder);

        Map<String, Object> detail = new HashMap<>();
        detail.put("folder_name", folder.getFolderName());
        detail.put("sort_order", folder.getSortOrder());
        docLogService.log(userId, null, id, PersonalDocActionType.FOLDER_UPDATE, detail, null);
    }

    // ======================================================================
    //  删除目录
    // ======================================================================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 3)
    public void delete(String userId, Long id) {
        PersonalFolder folder = getOwnedFolderOrThrow(userId, id);

        // The root is the row with parent id 0, the same test ensureRootFolder uses to find it. Id
        // 0 also resolves to the root here and is refused.
        if (folder.getParentId() != null && folder.getParentId() == 0L) {
            throw new BizException(41003, "根目录不允许删除");
        }

        // Uses the same rule as ensureEmpty: a folder is deleted only when it has no child folders
        // and no direct documents.
        PersonalFolderEnsureEmptyVO ensure = doEnsureEmpty(userId, folder);
        if (!Boolean.TRUE.equals(ensure.getCanDelete())) {
            throw new BizException(PersonalConstants.CODE_FOLDER_NOT_EMPTY,
                    "目录非空（子目录" + ensure.getChildFolderCount() + "个，文档" + ensure.getDocCount() + "份），请先清空");
        }

        // Removal happens only after the emptiness check, so no child folder can be left pointing
        // at this id.
        removeById(id);

        Map<String, Object> detail = new HashMap<>();
        detail.put("folder_name", folder.getFolderName());
        docLogService.log(userId, null, id, PersonalDocActionType.FOLDER_DELETE, detail, null);

        log.info("删除个人库目录: userId={}, folderId={}", userId, id);
    }

    // ======================================================================
    //  移动目录（级联更新子孙 path）
    // ======================================================================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 5)
    public void move(String userId, PersonalFolderMoveDTO dto) {
        PersonalFolder folder = getOwnedFolderOrThrow(userId, dto.getId());

        if (folder.getParentId() != null && folder.getParentId() == 0L) {
            throw new BizException(41003, "根目录不允许移动");
        }

        // A target id of 0 resolves to the root, so a folder can be moved to the top level without
        // knowing the root's real id.
        PersonalFolder target = getOwnedFolderOrThrow(userId, dto.getTargetParentId());

        // 校验循环（不能把目录移动到自己的子孙下）
        if (target.getFolderPath().startsWith(folder.getFolderPath())) {
            // Example: folder path "/5/" and target path "/5/9/" share the prefix, so the move is
            // refused. The trailing slash stops "/51/" from matching "/5/". A target equal to the
            // folder itself also matches and is refused.
            throw new BizException(PersonalConstants.CODE_FOLDER_CYCLE_DETECTED,
                    "不能把目录移动到它自己的子孙下");
        }

        // 校验同级重名
        if (!folder.getFolderName().equals(target.getFolderName())) {
        }
        // Looks among the target's children for the moved folder's name, excluding the folder
        // itself. A move to its current parent therefore does not count as a conflict.
        long nameConflict = lambdaQuery()
                .eq(PersonalFolder::getUserId, userId)
                .eq(PersonalFolder::getParentId, target.getId())
                .eq(PersonalFolder::getFolderName, folder.getFolderName())
                .ne(PersonalFolder::getId, folder.getId())
                .count();
        if (nameConflict > 0) {
            throw new BizException(PersonalConstants.CODE_FOLDER_DUPLICATE_NAME,
                    "目标目录下已存在同名目录：" + folder.getFolderName());
        }

        // 计算新 path
        String oldPath = folder.getFolderPath();
        // Example: moving folder 5 with old path "/5/" under target 9 with path "/9/" gives
        // "/9/5/".
        String newPath = target.getFolderPath() + folder.getId() + "/";

        // 计算新 level（差值传递给所有后代）
        int newLevel = target.getFolderLevel() + 1;
        // The whole subtree shifts by the same delta. A folder at level 3 moved under a level-1
        // target becomes level 2, delta -1, and its descendant at level 5 becomes 4.
        int levelDelta = newLevel - folder.getFolderLevel();
        // 后代（按旧路径匹配，不含自身）
        List<PersonalFolder> descendants = lambdaQuery()
                .eq(PersonalFolder::getUserId, userId)
                .likeRight(PersonalFolder::getFolderPath, oldPath)
                .ne(PersonalFolder::getId, folder.getId())
                .list();
        // 层级校验：移动后整棵子树（含自身）最深一层不得超过 6 层
        int deepest = descendants.stream().mapToInt(PersonalFolder::getFolderLevel).max().orElse(folder.getFolderLevel());
        // deepest is the highest descendant level, or the folder's own level when it has no
        // descendants; adding the delta gives the depth after the move. Example: deepest 5 with
        // delta +2 gives 7, rejected under a limit of 6 before any row changes.
        if (deepest + levelDelta > PersonalConstants.FOLDER_MAX_LEVEL) {
            throw new BizException(41003, "目录层级超过上限 6 层");
        }

        // 更新自己
        Long oldParentId = folder.getParentId();
        // The old parent id was captured first so the log record can show where the folder came
        // from.
        folder.setParentId(target.getId());
        folder.setFolderLevel(newLevel);
        folder.setFolderPath(newPath);
        updateById(folder);

        // 级联更新后代
        // Descendants were matched on oldPath before this folder was rewritten. The moved folder
        // is left out by id, so each row found is a strict descendant and is updated one at a
        // time. This is why move allows a longer timeout than the other writes.
        for (PersonalFolder desc : descendants) {
            // The old prefix is cut off and the new one prepended. With oldPath "/5/" and newPath
            // "/9/5/", descendant "/5/7/" keeps "7/" and becomes "/9/5/7/".
            String descNewPath = newPath + desc.getFolderPath().substring(oldPath.length());
            desc.setFolderPath(descNewPath);
            desc.setFolderLevel(desc.getFolderLevel() + levelDelta);
            updateById(desc);
        }

        Map<String, Object> detail = new HashMap<>();
        detail.put("from_parent", oldParentId);
        detail.put("to_parent", target.getId());
        detail.put("moved_folder_id", folder.getId());
        // Records how many descendant rows were rewritten, which is zero for a leaf folder.
        detail.put("descendants_updated", descendants.size());
        docLogService.log(userId, null, folder.getId(), PersonalDocActionType.FOLDER_MOVE, detail, null);

        log.info("移动个人库目录: userId={}, folderId={}, descendants={}",
                userId, folder.getId(), descendants.size());
    }

    // ======================================================================
    //  查询：完整树
    // ======================================================================

    @Override
    public PersonalFolderTreeVO getTree(String userId) {
        // 首次访问时自动创建根目录
        ensureRootFolder(userId);

        // Loads every folder of the user in one query, ordered by sort order and then id. voMap
        // keeps insertion order, so each children list is built in this order.
        List<PersonalFolder> all = lambdaQuery()
                .eq(PersonalFolder::getUserId, userId)
                .orderByAsc(PersonalFolder::getSortOrder)
                .orderByAsc(PersonalFolder::getId)
                .list();

        // Holds direct document counts only. Folders missing from the map get 0 through
        // getOrDefault below.
        Map<Long, Integer> docCountMap = countDocsByFolder(userId, all.stream()
                .map(PersonalFolder::getId)
                .collect(Collectors.toList()));

        // 构建 id -> vo 映射
        Map<Long, PersonalFolderTreeVO> voMap = new LinkedHashMap<>();
        for (PersonalFolder f : all) {
            PersonalFolderTreeVO vo = toTreeVO(f, docCountMap.getOrDefault(f.getId(), 0), 0);
            voMap.put(f.getId(), vo);
        }
        // 装配父子
        PersonalFolderTreeVO rootVO = null;
        // A second pass runs once every node exists, so a child that sorts before its parent is
        // still attached.
        for (PersonalFolder f : all) {
            PersonalFolderTreeVO vo = voMap.get(f.getId());
            // A row whose parent id is not among the loaded rows finds no parent here and is left
            // out of the returned tree.
            if (f.getParentId() == null || f.getParentId() == 0L) {
                // 找到根目录
                rootVO = vo;
            } else {
                PersonalFolderTreeVO parent = voMap.get(f.getParentId());
                if (parent != null) {
                    parent.getChildren().add(vo);
                    // childFolderCount counts direct children only, not deeper descendants.
                    parent.setChildFolderCount(parent.getChildFolderCount() + 1);
                }
            }
        }

        // 遍历整棵子树
        if (rootVO != null) {
            calcSubtreeDocCount(rootVO);
        }
        // rootVO stays null only if no loaded row has a parent id of null or 0.
        return rootVO;
    }

    // ======================================================================
    //  查询：面包屑
    // ======================================================================

    @Override
    public List<PersonalFolderTreeVO> getBreadcrumb(String userId, Long id) {
        PersonalFolder folder = getOwnedFolderOrThrow(userId, id);
        // For id 0 the root row alone forms the breadcrumb.
        if (id == 0L) {
            return Collections.singletonList(toTreeVO(folder, null, null));
        }
        // 解析 folder_path 拿到所有祖先 id
        String path = folder.getFolderPath();
        List<Long> ancestorIds = new ArrayList<>();
        // The root's path "/" gives no ids. For other paths, splitting yields an empty leading
        // segment, which is skipped, so "/5/7/" gives [5, 7]. Non-numeric segments are dropped
        // instead of failing the request.
        if (StringUtils.hasText(path) && !"/".equals(path)) {
            String[] parts = path.split("/");
            for (String p : parts) {
                if (StringUtils.hasText(p)) {
                    try {
                        ancestorIds.add(Long.parseLong(p));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // folder_path 不含根目录 id：非根目录的面包屑从根目录开始
        if (folder.getParentId() != 0L) {
            // The root's id never appears in any path, so it is put first for every non-root
            // folder: [5, 7] becomes [rootId, 5, 7].
            ancestorIds.add(0, ensureRootFolder(userId).getId());
        }
        // folder_path 已含自身 id 时不重复添加
        if (!ancestorIds.contains(folder.getId())) {
            // For a non-root folder its own id is already the last path element. For the root
            // fetched by its real id the list is still empty here and becomes [rootId].
            ancestorIds.add(folder.getId());
        }
        if (ancestorIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Rows are mapped by id and emitted again in ancestorIds order. Ids with no row are
        // skipped, and if an id comes back twice the first row is kept.
        List<PersonalFolder> ancestors = listByIds(ancestorIds);
        // 按 ancestorIds 顺序返回
        Map<Long, PersonalFolder> map = ancestors.stream()
                .collect(Collectors.toMap(PersonalFolder::getId, it -> it, (a, b) -> a));
        List<PersonalFolderTreeVO> result = new ArrayList<>();
        for (Long aid : ancestorIds) {
            PersonalFolder f = map.get(aid);
            if (f != null) {
                result.add(toTreeVO(f, null, null));
            }
        }
        return result;
    }

    // ======================================================================
    //  查询：单层子节点
    // ======================================================================

    @Override
    public List<PersonalFolderTreeVO> getChildren(String userId, Long id) {
        Long parentId;
        // Both null and 0 mean the root's children, and the query needs the root's real id because
        // child rows store it as their parent.
        if (id == null || id == 0L) {
            PersonalFolder root = ensureRootFolder(userId);
            parentId = root.getId();
        } else {
            // 校验归属
            getOwnedFolderOrThrow(userId, id);
            parentId = id;
        }
        List<PersonalFolder> children = lambdaQuery()
                .eq(PersonalFolder::getUserId, userId)
                .eq(PersonalFolder::getParentId, parentId)
                .orderByAsc(PersonalFolder::getSortOrder)
                .orderByAsc(PersonalFolder::getId)
                .list();
        // Returns one flat level; document and child counts are left at zero by passing null.
        return children.stream()
                .map(f -> toTreeVO(f, null, null))
                .collect(Collectors.toList());
    }

    // ======================================================================
    //  校验是否为空目录
    // ======================================================================

    @Override
    public PersonalFolderEnsureEmptyVO ensureEmpty(String userId, Long id) {
        PersonalFolder folder = getOwnedFolderOrThrow(userId, id);
        // Shares doEnsureEmpty with delete, so this report matches the rule delete enforces.
        return doEnsureEmpty(userId, folder);
    }

    // ======================================================================
    //  首次访问"我的文档库"自动创建根目录
    // ======================================================================

    @Override
    @Transactional(rollbackFor = Exception.class, timeout = 3)
    public PersonalFolder ensureRootFolder(String userId) {
        // Finds the root as the user's row with parent id 0.
        PersonalFolder root = lambdaQuery()
                .eq(PersonalFolder::getUserId, userId)
                .eq(PersonalFolder::getParentId, 0L)
                .one();
        if (root != null) {
            return root;
        }
        // Created lazily on first access, at level 1 with path "/", which every child path in
        // create is built on.
        root = new PersonalFolder();
        root.setUserId(userId);
        root.setParentId(0L);
        root.setFolderName("我的文档库");
        root.setFolderLevel(1);
        root.setSortOrder(0);
        root.setFolderPath("/");
        save(root);
        log.info("懒创建个人库根目录: userId={}, rootId={}", userId, root.getId());
        return root;
    }

    // ======================================================================
    //  内部工具
    // ======================================================================

    @Override
    public PersonalFolder getOwnedFolderOrThrow(String userId, Long id) {
        // A null id is rejected with the not-found code before any lookup.
        if (id == null) {
            throw new BizException(PersonalConstants.CODE_FOLDER_NOT_FOUND, "目录ID不能为空");
        }
        // Id 0 is an alias for the root, which is created if it does not exist yet.
        if (id == 0L) {
            // 0 表示根目录，自动初始化
            return ensureRootFolder(userId);
        }
        PersonalFolder folder = getById(id);
        // A missing row, a deleted flag of 1 and another user's folder all produce the same code
        // and message.
        if (folder == null || folder.getDeleted() == 1 || !userId.equals(folder.getUserId())) {
            throw new BizException(PersonalConstants.CODE_FOLDER_NOT_FOUND, "目录不存在或不属于当前用户: " + id);
        }
        return folder;
    }

    /**
     * 校验目录是否可删除（空目录判定）
     */
    private PersonalFolderEnsureEmptyVO doEnsureEmpty(String userId, PersonalFolder folder) {
        PersonalFolderEnsureEmptyVO vo = new PersonalFolderEnsureEmptyVO();
        // A folder is treated as the root when its parent id is null or 0.
        vo.setIsRoot(folder.getParentId() == null || folder.getParentId() == 0L);

        // 子目录数
        long childCount = lambdaQuery()
                .eq(PersonalFolder::getUserId, userId)
                .eq(PersonalFolder::getParentId, folder.getId())
                .count();
        // Counts direct child folders only.
        vo.setChildFolderCount((int) childCount);

        // 直接文档数
        long docCount = personalDocMapper.selectCount(new LambdaQueryWrapper<PersonalDoc>()
                .eq(PersonalDoc::getUserId, userId)
                .eq(PersonalDoc::getFolderId, folder.getId())
                .eq(PersonalDoc::getDeleted, 0));
        // Counts only documents with deleted 0 filed directly in this folder.
        vo.setDocCount((int) docCount);

        // 子孙级文档数（按 path LIKE）
        long subtreeDocCount = 0L;
        if (StringUtils.hasText(folder.getFolderPath())) {
            // Matches the folder itself and all its descendants, since a path is a prefix of
            // itself. For the root's path "/" this is every non-deleted folder of the user.
            List<Long> subtreeFolderIds = lambdaQuery()
                    .eq(PersonalFolder::getUserId, userId)
                    .likeRight(PersonalFolder::getFolderPath, folder.getFolderPath())
                    .eq(PersonalFolder::getDeleted, 0)
                    .list()
                    .stream()
                    .map(PersonalFolder::getId)
                    .collect(Collectors.toList());
            // An empty list skips the IN query entirely and leaves the subtree count at 0.
            if (!subtreeFolderIds.isEmpty()) {
                subtreeDocCount = personalDocMapper.selectCount(new LambdaQueryWrapper<PersonalDoc>()
                        .eq(PersonalDoc::getUserId, userId)
                        .eq(PersonalDoc::getDeleted, 0)
                        .in(PersonalDoc::getFolderId, subtreeFolderIds));
            }
        }
        // The subtree count is only reported. canDelete uses root status, direct children and
        // direct documents, which is enough because any deeper document lies under a child folder
        // that already blocks deletion.
        vo.setSubtreeDocCount((int) subtreeDocCount);

        // 可删除判定：非根 + 无子目录 + 无直接文档
        vo.setCanDelete(!vo.getIsRoot()
                && childCount == 0
                && docCount == 0);

        return vo;
    }

    /**
     * Returns folder id to direct non-deleted document count for the given folders.
     */
    private Map<Long, Integer> countDocsByFolder(String userId, List<Long> folderIds) {
        Map<Long, Integer> result = new HashMap<>();
        // A null or empty list returns an empty map, and callers read missing entries as 0.
        if (folderIds == null || folderIds.isEmpty()) {
            return result;
        }
        for (Long fid : folderIds) {
            // Issues one count query per folder, so the number of queries grows with the number of
            // folders.
            long c = personalDocMapper.selectCount(new LambdaQueryWrapper<PersonalDoc>()
                    .eq(PersonalDoc::getUserId, userId)
                    .eq(PersonalDoc::getFolderId, fid)
                    .eq(PersonalDoc::getDeleted, 0));
            result.put(fid, (int) c);
        }
        return result;
    }

    /**
     * 递归遍历各级子目录
     */
    private void calcSubtreeDocCount(PersonalFolderTreeVO vo) {
        // Recurses into every child, depth first, down to the leaves.
        for (PersonalFolderTreeVO child : vo.getChildren()) {
            calcSubtreeDocCount(child);
        }
    }

    /**
     * Entity -> TreeVO 转换
     */
    private PersonalFolderTreeVO toTreeVO(PersonalFolder f, Integer docCount, Integer childCount) {
        // Null counts become 0, so VOs from getBreadcrumb and getChildren report zeros. Children
        // are added to the VO only by getTree.
        PersonalFolderTreeVO vo = new PersonalFolderTreeVO();
        vo.setId(f.getId());
        vo.setParentId(f.getParentId());
        vo.setFolderName(f.getFolderName());
        vo.setFolderLevel(f.getFolderLevel());
        vo.setFolderPath(f.getFolderPath());
        vo.setSortOrder(f.getSortOrder());
        vo.setIcon(f.getFolderIcon());
        vo.setRemark(f.getRemark());
        vo.setCreateTime(f.getCreateTime());
        vo.setDocCount(docCount != null ? docCount : 0);
        vo.setChildFolderCount(childCount != null ? childCount : 0);
        return vo;
    }
}
