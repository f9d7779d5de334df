/*
 * Serves two POST endpoints that decide whether the current caller may open documents.
 * prepareCheck checks a batch of ids and returns, per id, a map holding "checked" and, on failure,
 * "msg". prepare checks one id and, if allowed, asks the reader service for a ticket and returns
 * storage path, key, print and download flags and watermark settings. Both take the caller from
 * UserContextHolder and fetch the user context through the auth client when logged in. An id that
 * contains "/" and that storageService accepts as a file key passes only if it is stored and owned
 * in the caller's personal library. Any other id is parsed as a numeric file id, looked up in the
 * index, and judged by evaluateForLoggedInUser or evaluateForAnonymousUser.
 */
package com.weldanex.index.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.api.client.AuthFeignClient;
import com.weldanex.api.client.PermFeignClient;
import com.weldanex.api.client.ReaderFeignClient;
import com.weldanex.api.dto.DocAccessPrepareVO;
import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.api.dto.DocPrepareRequest;
import com.weldanex.api.dto.PermEvaluateRequest;
import com.weldanex.api.dto.PermEvaluateVO;
import com.weldanex.api.dto.TicketCreateRequest;
import com.weldanex.api.dto.TicketVO;
import com.weldanex.api.dto.UserContextDTO;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.FileMetaVO;
import com.weldanex.index.entity.FilesIndex;
import com.weldanex.index.entity.PersonalDoc;
import com.weldanex.index.enums.PersonalDocSourceType;
import com.weldanex.index.mapper.PersonalDocMapper;
import com.weldanex.index.service.FileStorageService;
import com.weldanex.index.service.FilesIndexService;
import com.weldanex.storage.core.StorageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文档访问控制Controller
 * 文档准备接口：权限校验 + 票据生成 + 访问信息返回
 */
@Tag(name = "文档访问控制", description = "文档访问鉴权、票据生成")
@RestController
public class DocumentAccessController {
    private static final Logger log = LoggerFactory.getLogger(DocumentAccessController.class);

    private final PermFeignClient permFeignClient;
    private final AuthFeignClient authFeignClient;
    private final ReaderFeignClient readerFeignClient;
    private final FileStorageService fileStorageService;
    private final PersonalDocMapper personalDocMapper;
    /**
     * Field-injected, unlike the constructor-set members above, so it is only available after
     * construction. It serves both the owner shortcut and the numeric file id lookup.
     */
    @Autowired
    private FilesIndexService filesIndexService;
    @Autowired
    private StorageService storageService;
    /**
     * 构造函数注入FeignClient
     *
     * @param permFeignClient    权限服务Feign客户端
     * @param authFeignClient    认证服务Feign客户端
     * @param readerFeignClient  阅读服务Feign客户端
     * @param fileStorageService 文件存储服务(查询加密密钥)
     * @param personalDocMapper  个人文库文档(存储路径归属)
     */
    public DocumentAccessController(PermFeignClient permFeignClient,
                                    AuthFeignClient authFeignClient,
                                    ReaderFeignClient readerFeignClient,
                                    FileStorageService fileStorageService,
                                    PersonalDocMapper personalDocMapper) {
        this.permFeignClient = permFeignClient;
        this.authFeignClient = authFeignClient;
        this.readerFeignClient = readerFeignClient;
        this.fileStorageService = fileStorageService;
        this.personalDocMapper = personalDocMapper;
    }

    @PostMapping("/document/prepare/check")
    @Operation(summary = "文档准备接口(只校验权限)", description = "只校验文档权限")
    public Result<Map<String,Map<String, Object>>> prepareCheck(
            @Valid @RequestBody DocPrepareRequest request,
            HttpServletRequest httpRequest) {

        UserContext userContext = UserContextHolder.getContext();
        // A user counts as logged in only when a context exists and it carries a user id.
        boolean isLoggedIn = userContext != null && userContext.getUserId() != null;
        UserContextDTO userContextDTO = null;
        if (isLoggedIn) {
            // 获取用户上下文(部门/拒绝信息),用于权限校验
            Result<UserContextDTO> userCtxResult = authFeignClient.getUserContext(userContext.getUserId());
            // If the auth call returns null, fails or has no data, userContextDTO stays null, and
            // the logged-in caller is then judged by the anonymous path.
            if (userCtxResult != null && userCtxResult.isSuccess() && userCtxResult.getData() != null) {
                userContextDTO = userCtxResult.getData();
            }
        }

        List<String> docIdList = request.getDocIdList();
        List<String> docNameList = request.getDocNameList();
        // When the request already carries a list, the single docId is appended to that same list
        // object. Example: list ["12","34"] plus docId "56" checks 12, 34 and 56 in that order.
        if (docIdList == null) {
            docIdList = new LinkedList<>();
        }
        if (StringUtils.hasLength(request.getDocId())) {
            docIdList.add(request.getDocId());
        }
        Map<String,Map<String, Object>> checkResultMap = new HashMap<>();
        int ilen = docIdList.size();
        for (int i = 0; i < ilen; i++) {
            String docId = docIdList.get(i);
            // Falls back to an ordinal label when the name list is missing or shorter than the id
            // list. Example: with two names, the third id (i=2) is labelled "第3个".
            String docName = (docNameList != null && docNameList.size() > i)?
                    docNameList.get(i):"第" + (i+1) + "个";
            Map<String, Object> docCheckResult = new HashMap<>();

            // Each entry starts as passed; only a failed check flips it to false and adds a
            // message.
            docCheckResult.put("checked", true);
            // 检测docId是否为存储文件路径
            if (docId.indexOf("/")> -1 && storageService.checkIsFileKey(docId)) {
                if (!storageService.exists(docId)) {
                    docCheckResult.put("checked", false);
                    docCheckResult.put("msg", docName + "文档不存在");
                } else if (!isLoggedIn || !ownsStoreKey(userContext.getUserId(), docId)) {
                    docCheckResult.put("checked", false);
                    docCheckResult.put("msg", docName + "无访问权限");
                }
            }else {
                // 校验文档是否存在
                FilesIndex filesIndex = getFilesIndexByDocId(docId);
                if (filesIndex == null) {
                    docCheckResult.put("checked", false);
                    docCheckResult.put("msg", docName + "文档不存在");
                } else {
                    // The evaluation helpers read the document id from the request, so it is
                    // overwritten with the current id before each evaluation.
                    request.setDocId(docId);
                    PermEvaluateVO permVO = null;
                    if (isLoggedIn && userContextDTO != null) {
                        permVO = evaluateForLoggedInUser(
                                request, userContext, userContextDTO, filesIndex, httpRequest);
                    } else {
                        permVO = evaluateForAnonymousUser(request, filesIndex);
                    }

                    // A null result or an allowed flag that is not TRUE both count as denial.
                    if (permVO == null || !Boolean.TRUE.equals(permVO.getAllowed())) {
                        docCheckResult.put("checked", false);
                        docCheckResult.put("msg", docName + "无访问权限");
                    }
                }
            }
            // Results are keyed by docId, so a repeated id keeps only the result of its last
            // occurrence.
            checkResultMap.put(docId, docCheckResult);
        }
        return Result.success(checkResultMap);
    }

    @PostMapping("/document/prepare")
    @Operation(summary = "文档准备接口(完整流程)",
            description = "完整访问控制流程: 身份验证→权限验票→票据生成→返回访问信息，支持非强制登录")
    public Result<DocAccessPrepareVO> prepare(
            @Valid @RequestBody DocPrepareRequest request,
            HttpServletRequest httpRequest) {

        UserContext userContext = UserContextHolder.getContext();
        boolean isLoggedIn = userContext != null && userContext.getUserId() != null;

        String docId = request.getDocId();
        FilesIndex filesIndex = null;
        FileMetaVO fileMeta = null;

        PermEvaluateVO permVO = null;
        UserContextDTO userContextDTO = null;

        if (isLoggedIn) {
            // 获取用户上下文(部门/拒绝信息),用于权限校验
            Result<UserContextDTO> userCtxResult = authFeignClient.getUserContext(userContext.getUserId());
            if (userCtxResult != null && userCtxResult.isSuccess() && userCtxResult.getData() != null) {
                userContextDTO = userCtxResult.getData();
            }
        }

        // 检测docId是否为存储文件路径
        if (docId.indexOf("/")> -1 && storageService.checkIsFileKey(request.getDocId())) {
            if (!storageService.exists(docId)) {
                return Result.fail(ErrorCode.DOC_NOT_FOUND, "文档不存在");
            }
            // 存储路径只用于访问本人个人文库中的文件（上传模式的 prepareDocId）
            if (!isLoggedIn || !ownsStoreKey(userContext.getUserId(), docId)) {
                return Result.fail(ErrorCode.PERM_DENIED, "无访问权限");
            }
            // A storage-key hit builds its own allow result with no mask config, a placeholder
            // index with PUBLIC visibility, and meta holding only the store key. The ticket and
            // response therefore carry a null encrypt key and no watermark for these ids.
            permVO = new PermEvaluateVO();
            permVO.setAllowed(true);
            filesIndex = new FilesIndex();
            filesIndex.setVisibility("PUBLIC");
            fileMeta = new FileMetaVO();
            fileMeta.setStoreKey(docId);
        }else {
            filesIndex = getFilesIndexByDocId(docId);
            if (filesIndex == null) {
                return Result.fail(ErrorCode.DOC_NOT_FOUND, "文档不存在");
            }

            if (isLoggedIn && userContextDTO != null) {
                permVO = evaluateForLoggedInUser(
                        request, userContext, userContextDTO, filesIndex, httpRequest);
            } else {
                permVO = evaluateForAnonymousUser(request, filesIndex);
            }
            // The deny reason from the permission result is passed to the caller, for example
            // "该文档需要登录后访问" from the anonymous path; a null result falls back to a generic message.
            if (permVO == null || !Boolean.TRUE.equals(permVO.getAllowed())) {
                String denyReason = permVO != null ? permVO.getDenyReason() : "无访问权限";
                return Result.fail(ErrorCode.PERM_DENIED, denyReason);
            }

            // 获取加密密钥(file_meta表)
            fileMeta = fileStorageService.getFileMetaByFileId(filesIndex.getFileId());
        }
        // 创建访问票据
        String userId = isLoggedIn ? userContext.getUserId() : "ANONYMOUS";
        TicketCreateRequest ticketRequest = TicketCreateRequest.fromPermEvaluate(
                docId, userId, userContextDTO, permVO);
        if (isLoggedIn) {
            ticketRequest.setUserType(userContext.getUserType());
            ticketRequest.setOrgId(userContext.getOrgId());
        }
        ticketRequest.setFileStoreKey(fileMeta.getStoreKey());
        ticketRequest.setFileEncryptKey(fileMeta.getEncryptKey());

        Result<TicketVO> ticketResult = readerFeignClient.createTicket(ticketRequest);
        // A null result, an unsuccessful result or missing data all end in TICKET_CREATE_FAILED.
        if (ticketResult != null && ticketResult.isSuccess() && ticketResult.getData() != null) {
            TicketVO ticketVO = ticketResult.getData();

            // 组装返回结果
            DocAccessPrepareVO vo = new DocAccessPrepareVO();
            vo.setTicketId(ticketVO.getTicketId());
            vo.setDocId(ticketVO.getDocId());
            vo.setTicketExpireAt(ticketVO.getExpireAt());
            vo.setTicketTtlSeconds(ticketVO.getTtlSeconds());
            // The response exposes the raw store key as the file URL and the encrypt key as the
            // decrypt key.
            vo.setFileUrl(fileMeta.getStoreKey()); // 文件存储路径
            vo.setDecryptKey(fileMeta.getEncryptKey()); // 解密密钥
            vo.setMaskInstructionJson(permVO.getMaskInstructionJson());
            vo.setCanPrint(permVO.getCanPrint());
            // Download follows print. A null canPrint, as in the owner or storage-key shortcuts,
            // yields canDownload false while canPrint itself stays null.
            vo.setCanDownload(Boolean.TRUE.equals(permVO.getCanPrint())); // 暂定与打印权限联动
            vo.setCanAnnotate(false); // 批注权限暂不给予
            vo.setVisibility(filesIndex.getVisibility());

            // 水印配置
            if (permVO.getMaskConfig() != null) {
                vo.setWatermarkEnabled(permVO.getMaskConfig().getWatermarkEnabled());
                vo.setWatermarkText(permVO.getMaskConfig().getWatermarkText());
            }
            return Result.success(vo);
        }
        return Result.fail(ErrorCode.TICKET_CREATE_FAILED, "访问票据创建失败");
    }

    /**
     * 已登录用户权限评估
     */
    private PermEvaluateVO evaluateForLoggedInUser(DocPrepareRequest request, 
                                     UserContext userContext,
                                     UserContextDTO userContextDTO,
                                     FilesIndex filesIndex,
                                     HttpServletRequest httpRequest) {
        // 自己的文档可以直接通过
        if (filesIndexService.checkFileOwnerByUserId(Long.parseLong(request.getDocId()), userContextDTO.getUserId())) {
            PermEvaluateVO permVO = new PermEvaluateVO();
            permVO.setAllowed(true);
            return permVO;
        }
        // 构建权限评估请求
        PermEvaluateRequest permRequest = buildPermEvaluateRequest(
                request, userContext, filesIndex, httpRequest);

        // 调用Perm服务进行权限评估
        Result<PermEvaluateVO> permResult = permFeignClient.evaluatePermission(permRequest);
        // A successful call is returned as-is even when its data is null; callers treat null as
        // denial.
        if (permResult != null && permResult.isSuccess()) {
            return permResult.getData();
        }
        // A failed permission call throws instead of denying, which aborts a whole prepareCheck
        // batch, not just one entry.
        throw new BizException(ErrorCode.SYSTEM_ERROR, "权限服务调用失败");
    }

    /**
     * 未登录用户权限评估(允许访问公开或通配授权文档)
     * <p>
     * 权限评估策略:
     * 1. 优先查询匿名通配授权
     * 2. 若有通配授权，返回允许访问
     * 3. 若无通配授权，根据文档可见性判断:
     *    - PUBLIC: 允许访问，配置默认水印
     *    - 其他: 拒绝访问，提示需要登录
     * @param request  文档准备请求
     * @param filesIndex 文档索引信息
     * @return 权限评估结果
     */
    private PermEvaluateVO evaluateForAnonymousUser(DocPrepareRequest request,
                                      FilesIndex filesIndex) {
        String visibility = filesIndex.getVisibility();
        log.info("未登录用户访问文档: docId={}, visibility={}",
                request.getDocId(), visibility);
        // Errors from the anonymous lookup are logged and swallowed, so the visibility rule below
        // still decides.
        try {
            Result<PermEvaluateVO> anonResult = permFeignClient.evaluateAnonymousPermission(request.getDocId());

            // Only an explicit allow from the permission service is returned; a deny or empty
            // answer falls through to the visibility check.
            if(anonResult != null && anonResult.isSuccess() && anonResult.getData() != null &&
                    Boolean.TRUE.equals(anonResult.getData().getAllowed()) ) {
                log.info("未登录用户命中通配授权: docId={}", request.getDocId());
                return anonResult.getData();
            }
        }catch (Exception e) {
            log.error("查询文档匿名授权情况异常: docId={}", request.getDocId(), e);
        }
        // 判断可见性
        if ("PUBLIC".equals(visibility)) {
            // 公开文档允许访问 (配置水印)
            DocMaskConfigDTO maskConfig = new DocMaskConfigDTO();
            maskConfig.setKeywordMaskEnabled(false);
            maskConfig.setPrintEnabled(false);
            maskConfig.setWatermarkEnabled(true);
            maskConfig.setWatermarkText("未登录访问");

            // 打印权限不给予
            return PermEvaluateVO.allowWithMaskConfig(
                    "FULL", false, maskConfig);
        }

        // 非公开文档需要登录
        log.warn("未登录用户访问非公开文档且无通配授权记录: docId={}, visibility={}",
                request.getDocId(), visibility);
        // Any visibility other than PUBLIC, including null, is denied with a login-required
        // reason.
        return PermEvaluateVO.deny("该文档需要登录后访问");
    }

    /** 存储路径是否为该用户个人文库中未删除的上传或入馆文档的文件（院内副本按源文档评估权限） */
    private boolean ownsStoreKey(String userId, String storeKey) {
        // Only a count above zero matters, so duplicate matching rows still give true.
        return personalDocMapper.selectCount(new LambdaQueryWrapper<PersonalDoc>()
                .eq(PersonalDoc::getUserId, userId)
                .eq(PersonalDoc::getStoreKey, storeKey)
                .ne(PersonalDoc::getSourceType, PersonalDocSourceType.HOSPITAL_COPY.getCode())
                .eq(PersonalDoc::getDeleted, 0)) > 0;
    }

    /**
     * 根据docId 查找文档信息
     *
     * @param docId 文档要查找的ID
     * @return 文档信息
     */
    private FilesIndex getFilesIndexByDocId(String docId) {
        // Returns null when no row has this file id; a non-numeric docId makes Long.parseLong
        // throw NumberFormatException.
        return filesIndexService.lambdaQuery().eq(FilesIndex::getFileId, Long.parseLong(docId)).one();
    }

    /**
     * 构建权限评估请求对象
     * @param request  文档准备请求
     * @param userContext 用户上下文
     * @param filesIndex  文档索引信息
     * @param httpRequest HTTP请求(获取IP等信息)
     * @return 权限评估请求DTO
     */
    private PermEvaluateRequest buildPermEvaluateRequest(
            DocPrepareRequest request, UserContext userContext,
            FilesIndex filesIndex, HttpServletRequest httpRequest) {
        PermEvaluateRequest permRequest = new PermEvaluateRequest();
        permRequest.setDocId(request.getDocId());
        permRequest.setUserId(userContext.getUserId());
        // Defaults the action to DOC_VIEW when the request names none.
        permRequest.setAction(request.getAction() != null ? request.getAction() : "DOC_VIEW");
        // The document's department code is sent so the permission service can compare it with the
        // user's department.
        permRequest.setDocDeptCode(filesIndex.getDeptCode());
        PermEvaluateRequest.ActionContext ctx =
                new PermEvaluateRequest.ActionContext();
        // getRemoteAddr gives the address of the direct peer, which is a proxy's address when the
        // request is forwarded.
        ctx.setClientIp(httpRequest.getRemoteAddr());
        permRequest.setContext(ctx);
        return permRequest;
    }
}
