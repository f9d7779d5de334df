/*
 * Test endpoints that run single steps of the indexing pipeline by hand. /test/embed sends a fixed
 * prompt to the embedding client and returns its response. /test/syncIndex builds search document
 * data for one index id, or for every files_index row when given "all", and passes each to the
 * notify service. /test/buildIndex goes from an index record to its file and first non-deleted
 * file type, downloads the stored OFD file, and inserts its custom metadata as one JSON files_meta
 * row.
 */
package com.weldanex.index.controller;

import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.api.client.vector.EmbeddingClient;
import com.weldanex.api.client.vector.EmbeddingRequest;
import com.weldanex.index.entity.FilesIndex;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.entity.FilesMeta;
import com.weldanex.index.entity.FilesType;
import com.weldanex.index.mapper.FilesDataMapper;
import com.weldanex.index.mapper.FilesMetaMapper;
import com.weldanex.index.mapper.FilesTypeMapper;
import com.weldanex.index.mapper.IndexGroupMapper;
import com.weldanex.index.mapper.IndexOrgMapper;
import com.weldanex.index.mapper.IndexUserMapper;
import com.weldanex.index.service.FilesContentService;
import com.weldanex.index.service.FilesIndexService;
import com.weldanex.index.service.FilesInfoService;
import com.weldanex.index.service.IndexNotifyService;
import com.weldanex.index.service.impl.DocumentServiceImpl;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.ofdrw.reader.OFDReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TestController {
    @Autowired
    private EmbeddingClient embeddingClient;

    @Autowired
    private IndexNotifyService indexNotifyService;

    @Autowired
    private FilesInfoService filesInfoService;

    @Autowired
    private FilesTypeMapper filesTypeMapper;

    @Autowired
    private FilesIndexService filesIndexService;

    @Autowired
    private IndexUserMapper indexUserMapper;

    @Autowired
    private IndexOrgMapper indexOrgMapper;

    @Autowired
    private IndexGroupMapper indexGroupMapper;

    @Autowired
    private FilesContentService filesContentService;

    @Autowired
    private FilesDataMapper filesDataMapper;

    @Autowired
    private FilesMetaMapper filesMetaMapper;

    @Autowired
    private DocumentServiceImpl documentService;

    @Autowired
    private StorageService storageService;

    @GetMapping("/test/embed")
    public Object getEmbedTest() {
        EmbeddingRequest request = new EmbeddingRequest();
        request.setPrompt("你好青禾");
        return embeddingClient.getEmbedding(request);
    }

    @PostMapping("/test/syncIndex")
    public Object syncIndex(@RequestParam("id") String id) {
        System.out.print("测试同步到ES： " + id);
        List<String> ids = new LinkedList<>();

        // Only the exact, case-sensitive string "all" selects every row. Any other value is
        // treated as a single id.
        if (id.equals("all")) {
            // Loads every files_index row and keeps only the ids as strings, so both branches feed
            // the same loop.
            ids = filesIndexService.list().stream().map(filesIndex -> filesIndex.getId().toString()).collect(Collectors.toList());
        } else {
            ids.add(id);
        }

        ids.forEach(syncId -> {
            // Each id runs in its own try block. A non-numeric id, a failed data build or a failed
            // notify is printed and skipped, so the response is "OK" even if every id fails.
            try {
                Map<String, Object> esDocData = documentService.genEsDocData(Long.valueOf(syncId));
                indexNotifyService.notifySyncIndex(Long.valueOf(syncId), esDocData);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        return "OK";
    }

    @PostMapping("/test/buildIndex")
    public Object buildIndex(@RequestParam("id") String indexId) {
        System.out.println("测试构建文件索引数据： " + indexId);

        FilesIndex filesIndex = filesIndexService.getById(Long.valueOf(indexId));

        // Lookup chain: the index id gives the files_index row, its fileId gives files_info, and
        // that file's id gives files_type.
        FilesInfo filesInfo = filesInfoService.getById(filesIndex.getFileId());

        // Filters on deleted = 0 and appends a raw LIMIT 1, so selectOne gets at most one row when
        // several types match.
        FilesType fileType = filesTypeMapper.selectOne(
                new LambdaQueryWrapper<FilesType>().eq(FilesType::getFileId, filesInfo.getId())
                        .eq(FilesType::getDeleted, 0)
                        .last("LIMIT 1")
        );
        String filePath = fileType.getStoreKey();
        InputStream fileInputStream = storageService.download(filePath, fileType.getEncryptKey());//获取文件输入流
        byte[] fileBytes = null;
        // try-with-resources on the existing stream closes it once all bytes are read. An
        // IOException is rethrown unchecked.
        try (fileInputStream) {
            fileBytes = fileInputStream.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The parser reads from an in-memory copy of the bytes because the download stream is
        // already closed.
        try (
                InputStream inputStream = new ByteArrayInputStream(fileBytes);
                OFDReader reader = new OFDReader(inputStream);

        ) {
            Map<String, Object> metaData = new HashMap<>();
            reader.getOFDDir().getOfd().getDocBody().getDocInfo().getCustomDatas()
                    .elements().forEach(customData -> {
                        // Each element maps its Name attribute to its text, and a repeated Name
                        // keeps the last value. For example, Name=A with text 1 followed by Name=A
                        // with text 2 gives {"A":"2"}.
                        metaData.put(customData.attribute("Name").getValue(), customData.getText());
                    });

            // Stored under the fixed key doc_meta with type JSON. Both timestamps are set to the
            // current time.
            FilesMeta meta = new FilesMeta();
            meta.setFileId(filesInfo.getId());
            meta.setFileTypeId(fileType.getId());
            meta.setMetaKey("doc_meta");
            meta.setMetaData(JSONUtil.toJsonStr(metaData));
            meta.setMetaDataType("JSON");
            meta.setCreateTime(LocalDateTime.now());
            meta.setUpdateTime(LocalDateTime.now());

            filesMetaMapper.insert(meta);
            System.out.print("aa");
        } catch (Exception e) {
            // Any parse or insert failure is rethrown unchecked, so "OK" is returned only after
            // the row is inserted.
            throw new RuntimeException(e);
        }

        return "OK";
    }
}
