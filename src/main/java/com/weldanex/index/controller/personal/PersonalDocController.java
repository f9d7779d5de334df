/*
 * Serves the REST endpoints under /personal/doc for a user's personal document library. Every
 * handler first gets the caller's id from the thread's user context through currentUserId, which
 * throws a 401 BizException when it is absent. Most handlers then delegate to PersonalDocService
 * and wrap its return value in Result.success. The two download endpoints write bytes straight to
 * the servlet response instead. They hand each store key and its sm4KeyHex to
 * StorageService.download, copy the stream in BUFFER_SIZE chunks, and turn any failure other than
 * a BizException into a logged BizException with code 500.
 */
package com.weldanex.index.controller.personal;

import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.personal.PersonalDocBatchDownloadDTO;
import com.weldanex.index.dto.personal.PersonalDocCopyInDTO;
import com.weldanex.index.dto.personal.PersonalDocCopyInResultVO;
import com.weldanex.index.dto.personal.PersonalDocDetailVO;
import com.weldanex.index.dto.personal.PersonalDocImportFromOperationDTO;
import com.weldanex.index.dto.personal.PersonalDocImportFromOperationsResultVO;
import com.weldanex.index.dto.personal.PersonalDocMoveDTO;
import com.weldanex.index.dto.personal.PersonalDocMoveResultVO;
import com.weldanex.index.dto.personal.PersonalDocPinDTO;
import com.weldanex.index.dto.personal.PersonalDocRemarkDTO;
import com.weldanex.index.dto.personal.PersonalDocRenameDTO;
import com.weldanex.index.dto.personal.PersonalDocUploadResultVO;
import com.weldanex.index.dto.personal.PersonalDocVO;
import com.weldanex.index.dto.personal.PersonalDocViewCallbackDTO;
import com.weldanex.index.entity.PersonalDoc;
import com.weldanex.index.service.personal.PersonalDocService;
import com.weldanex.storage.core.StorageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ContentDisposition;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 个人库 - 文档管理接口
 */
@RestController
@RequestMapping("/personal/doc")
@Tag(name = "个人库-文档管理", description = "文档入馆/上传/检索/详情/移动/下载等接口")
public class PersonalDocController {

    private static final Logger log = LoggerFactory.getLogger(PersonalDocController.class);
    /**
     * Chunk size for copying storage streams to the response, so a file of 20000 bytes is written
     * in three reads of 8192, 8192 and 3616 bytes.
     */
    private static final int BUFFER_SIZE = 8192;

    private final PersonalDocService docService;
    /**
     * Used only by the two download endpoints; every other endpoint gets its data from docService.
     */
    private final StorageService storageService;

    public PersonalDocController(PersonalDocService docService, StorageService storageService) {
        this.docService = docService;
        this.storageService = storageService;
    }

    @PostMapping("/copy-in")
    @Operation(summary = "6.3.1 批量院内病历入馆", description = "每份病历单独走 perm 评估；部分成功语义")
    public Result<PersonalDocCopyInResultVO> copyIn(@Valid @RequestBody PersonalDocCopyInDTO dto) {
        String userId = currentUserId();
        return Result.success(docService.copyIn(userId, dto));
    }

    /**
     * folderId is required, while customTitle and remark reach the service as null when the form
     * omits them.
     */
    @PostMapping(value = "/upload", consumes = "multipart/form-data")
    @Operation(summary = "6.3.2 本地上传", description = "multipart 上传文件到指定目录")
    public Result<PersonalDocUploadResultVO> upload(
            @RequestParam("file") MultipartFile file,
            @RequestParam("folderId") Long folderId,
            @RequestParam(value = "customTitle", required = false) String customTitle,
            @RequestParam(value = "remark", required = false) String remark) {
        String userId = currentUserId();
        return Result.success(docService.upload(userId, file, folderId, customTitle, remark));
    }

    /**
     * pageNum and pageSize default to 1 and 20; sortBy, order and pinFirst reach the service as
     * null when omitted, so their defaults are decided there.
     */
    @GetMapping("/list")
    @Operation(summary = "6.3.3 目录下列表", description = "按目录分页列文档；置顶优先")
    public Result<PageResult<PersonalDocVO>> listByFolder(
            @RequestParam("folderId") Long folderId,
            @RequestParam(value = "pageNum", defaultValue = "1") Integer pageNum,
            @RequestParam(value = "pageSize", defaultValue = "20") Integer pageSize,
            @RequestParam(value = "sortBy", required = false) String sortBy,
            @RequestParam(value = "order", required = false) String order,
            @RequestParam(value = "pinFirst", required = false) Boolean pinFirst) {
        String userId = currentUserId();
        return Result.success(docService.listByFolder(userId, folderId, pageNum, pageSize, sortBy, order, pinFirst));
    }

    /**
     * folderId defaults to 0, and fileName may reach the service as null when the parameter is
     * missing.
     */
    @GetMapping("/search")
    @Operation(summary = "6.3.4 文件名检索", description = "按文件名模糊检索；folderId=0 不限目录，>0 指定目录")
    public Result<PageResult<PersonalDocVO>> search(
            @RequestParam(value = "folderId", defaultValue = "0") Long folderId,
            @RequestParam(value = "fileName", required = false) String fileName,
            @RequestParam(value = "pageNum", defaultValue = "1") Integer pageNum,
            @RequestParam(value = "pageSize", defaultValue = "20") Integer pageSize) {
        String userId = currentUserId();
        return Result.success(docService.searchByFileName(userId, folderId, fileName, pageNum, pageSize));
    }

    @GetMapping("/{id}")
    @Operation(summary = "6.3.5 文档详情", description = "单文档完整详情（含面包屑+操作历史）")
    public Result<PersonalDocDetailVO> getDetail(@PathVariable("id") Long id) {
        String userId = currentUserId();
        return Result.success(docService.getDetail(userId, id));
    }

    @PostMapping("/move")
    @Operation(summary = "6.3.6 批量移动", description = "N 份文档 → 目标目录")
    public Result<PersonalDocMoveResultVO> move(@Valid @RequestBody PersonalDocMoveDTO dto) {
        String userId = currentUserId();
        return Result.success(docService.move(userId, dto));
    }

    @PutMapping("/{id}/rename")
    @Operation(summary = "6.3.7 重命名", description = "修改 custom_title")
    public Result<Void> rename(@PathVariable("id") Long id, @Valid @RequestBody PersonalDocRenameDTO dto) {
        String userId = currentUserId();
        docService.rename(userId, id, dto);
        return Result.success();
    }

    @PutMapping("/{id}/pin")
    @Operation(summary = "6.3.8 置顶/取消", description = "pinFlag: 1=置顶, 0=取消")
    public Result<Void> pin(@PathVariable("id") Long id, @Valid @RequestBody PersonalDocPinDTO dto) {
        String userId = currentUserId();
        docService.pin(userId, id, dto);
        return Result.success();
    }

    @PutMapping("/{id}/remark")
    @Operation(summary = "6.3.9 修改备注", description = "修改 remark 字段")
    public Result<Void> remark(@PathVariable("id") Long id, @Valid @RequestBody PersonalDocRemarkDTO dto) {
        String userId = currentUserId();
        docService.remark(userId, id, dto);
        return Result.success();
    }

    @DeleteMapping("/{ids}")
    @Operation(summary = "6.3.10 批量删除", description = "逗号分隔 ids；软删 personal_doc")
    public Result<Map<String, Object>> delete(@PathVariable("ids") String ids) {
        String userId = currentUserId();
        // The path segment "3, 5,,7" becomes [3, 5, 7]: pieces are trimmed and empty ones dropped.
        // A non-numeric piece makes parseLong throw before the service is called, so nothing is
        // deleted. A path of only commas yields an empty list, which is still passed on.
        List<Long> idList = Arrays.stream(ids.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(Long::parseLong)
                .collect(Collectors.toList());
        int deleted = docService.delete(userId, idList);
        // Only deletedCount comes from the service; physicalFileDeleted is the constant false.
        return Result.success(Map.of("deletedCount", deleted, "physicalFileDeleted", false));
    }

    @GetMapping("/{id}/prepare-view")
    @Operation(summary = "6.3.11 在线阅读准备", description = "返回阅读所需信息")
    public Result<Object> prepareView(@PathVariable("id") Long id) {
        String userId = currentUserId();
        return Result.success(docService.prepareView(userId, id));
    }

    @GetMapping("/{id}/download")
    @Operation(summary = "6.3.12 单文档下载", description = "二进制流；HOSPITAL_COPY 重新走 perm")
    public void download(@PathVariable("id") Long id, jakarta.servlet.http.HttpServletResponse response) {
        String userId = currentUserId();
        // The service returns Object, and the cast to Map happens before the try block, so a
        // failure here is not converted into the 500 BizException below.
        Map<String, Object> info = (Map<String, Object>) docService.download(userId, id);

        // A key missing from the map simply yields null here; mimeType has a fallback, while
        // storeKey and sm4KeyHex go to storage unchecked.
        String storeKey = (String) info.get("storeKey");
        String sm4KeyHex = (String) info.get("sm4KeyHex");
        String fileName = (String) info.get("fileName");
        String mimeType = (String) info.get("mimeType");

        // Both the storage stream and the response stream are closed by try-with-resources.
        // Headers are set after getOutputStream but before the first write, so they still reach
        // the client.
        try (InputStream input = storageService.download(storeKey, sm4KeyHex);
             OutputStream out = response.getOutputStream()) {

            response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
            // The name is sent RFC 5987 encoded (filename*=UTF-8''...), so spaces and non-ASCII
            // characters arrive unchanged. A null fileName throws, and that failure surfaces as
            // the 500 below.
            response.setHeader("Content-Disposition",
                    ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString());

            // The loop copies until read returns -1, writing only len bytes so a short final read
            // adds no stale buffer contents.
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.error("下载文件失败: docId={}", id, e);
            throw new BizException(500, "下载失败: " + e.getMessage());
        }
    }

    @PostMapping("/batch-download-zip")
    @Operation(summary = "6.3.13 批量 ZIP 下载", description = "返回 application/zip 流")
    public void batchDownloadZip(@Valid @RequestBody PersonalDocBatchDownloadDTO dto,
                                  jakarta.servlet.http.HttpServletResponse response) {
        String userId = currentUserId();
        // The service returns the entity list to zip; each entity carries the store key and
        // sm4KeyHex used for its own download.
        List<PersonalDoc> docs = docService.prepareBatchDownloadZip(userId, dto.getDocIds());

        try {
            response.setContentType("application/zip");
            // The millisecond timestamp gives each request a different archive name.
            String zipName = "个人库文档_" + System.currentTimeMillis() + ".zip";
            response.setHeader("Content-Disposition",
                    ContentDisposition.attachment().filename(zipName, StandardCharsets.UTF_8).build().toString());

            // The response stream is wrapped without try-with-resources; finish() at the end
            // writes the archive trailer without closing the underlying response stream.
            ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());
            // One buffer is reused for every entry, since entries are copied one at a time.
            byte[] buffer = new byte[BUFFER_SIZE];
            // Holds every entry name written so far; Set.add returning false signals a clash.
            Set<String> usedNames = new HashSet<>();

            for (PersonalDoc doc : docs) {
                // A document with no store key gets no entry at all, so the archive can hold fewer
                // files than requested.
                if (doc.getStoreKey() == null) continue;
                // Falls back to the store key when fileName is null. A name already in the archive
                // gets a "(n)" prefix, so two "a.ofd" become "a.ofd" and "(1)a.ofd".
                String name = doc.getFileName() != null ? doc.getFileName() : doc.getStoreKey();
                String entryName = name;
                // A third "a.ofd" tries "(1)a.ofd", finds it taken and ends as "(2)a.ofd".
                for (int n = 1; !usedNames.add(entryName); n++) entryName = "(" + n + ")" + name;
                ZipEntry entry = new ZipEntry(entryName);
                // The entry must be opened before its bytes are written, and closeEntry runs only
                // after the storage stream is closed.
                zos.putNextEntry(entry);

                try (InputStream input = storageService.download(doc.getStoreKey(), doc.getSm4KeyHex())) {
                    int len;
                    while ((len = input.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }

            zos.finish();
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.error("批量 ZIP 下载失败", e);
            throw new BizException(500, "批量下载失败: " + e.getMessage());
        }
    }

    @PostMapping("/view-callback")
    @Operation(summary = "6.3.14 阅读回调", description = "记录阅读时长 + 次数")
    public Result<Void> viewCallback(@Valid @RequestBody PersonalDocViewCallbackDTO dto) {
        String userId = currentUserId();
        docService.viewCallback(userId, dto);
        return Result.success();
    }

    /**
     * limit defaults to 10 and is passed through as given.
     */
    @GetMapping("/recent")
    @Operation(summary = "6.3.15 最近阅读", description = "按 last_view_time 倒序")
    public Result<List<PersonalDocVO>> recent(
            @RequestParam(value = "limit", defaultValue = "10") Integer limit) {
        String userId = currentUserId();
        return Result.success(docService.recent(userId, limit));
    }

    @PostMapping("/import-from-operations")
    @Operation(summary = "6.3.14 操作结果批量入馆", description = "从 ofd-user-operations/page 选择结果文件批量入馆；folderId=0 为根目录")
    public Result<PersonalDocImportFromOperationsResultVO> importFromOperations(
            @RequestParam(value = "folderId", defaultValue = "0") Long folderId,
            @Valid @RequestBody List<PersonalDocImportFromOperationDTO> items) {
        String userId = currentUserId();
        return Result.success(docService.importFromOperations(userId, folderId, items));
    }

    /**
     * Shared by every endpoint. A missing context or a null user id both give a 401 before any
     * service call.
     */
    private String currentUserId() {
        UserContext ctx = UserContextHolder.getContext();
        if (ctx == null || ctx.getUserId() == null) {
            throw new BizException(401, "未登录或登录已过期");
        }
        return ctx.getUserId();
    }
}
