/*
 * Records the file-to-index pipeline as one event row plus a tree of conversion-chain rows, one
 * per file, each pointing to its parent file. register creates the event and the root chain for
 * the uploaded file and returns the event id that later calls must carry. recordConversion adds a
 * pending child per derived file, and markSuccess or markFailed settles it. completeEvent,
 * partialComplete or failEvent then set the final event status. The query methods read chains back
 * by event, by pending status, or as ancestors and descendants of a file.
 */
package com.weldanex.index.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.index.entity.FileConversionChain;
import com.weldanex.index.entity.FileIndexEvent;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.mapper.FileConversionChainMapper;
import com.weldanex.index.mapper.FileIndexEventMapper;
import com.weldanex.index.service.FileIndexEventService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文件索引事件服务实现
 * <p>
 * 负责管理文件上传到索引全链路的事件追踪
 * </p>
 */
@Service
public class FileIndexEventServiceImpl extends ServiceImpl<FileIndexEventMapper, FileIndexEvent>
        implements FileIndexEventService {

    private static final Logger log = LoggerFactory.getLogger(FileIndexEventServiceImpl.class);

    /**
     * Mapper for conversion-chain rows; event rows go through the inherited baseMapper and
     * lambdaUpdate.
     */
    private final FileConversionChainMapper conversionChainMapper;

    public FileIndexEventServiceImpl(FileConversionChainMapper conversionChainMapper) {
        this.conversionChainMapper = conversionChainMapper;
    }

    /**
     * Runs in one transaction, so the event row and its root chain row are both written or, on any
     * exception, both rolled back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String register(FilesInfo sourceFile, Long operatorId, String operatorName, Long orgId, Long groupId) {
        // A random UUID string, not a database id, links the event to its chain rows and is the
        // key every later method takes.
        String eventId = UUID.randomUUID().toString();

        log.info("[FileIndexEvent] \u5a09\u3125\u553d\u7ef1\u3220\u7d29\u6d5c\u5b29\u6b22: eventId={}, sourceFileId={}, file={}, operator={}",
                eventId, sourceFile.getId(), sourceFile.getName(), operatorName);

        // 1. 创建事件
        FileIndexEvent event = new FileIndexEvent();
        event.setEventId(eventId);
        event.setSourceFileId(sourceFile.getId());
        event.setOperatorId(operatorId);
        event.setOperatorName(operatorName);
        event.setOrgId(orgId);
        event.setGroupId(groupId);
        event.setEventStatus("REGISTERED");
        // Counts start at one file, the source itself, with nothing converted yet;
        // recordConversion and markSuccess raise them.
        event.setTotalFiles(1);
        event.setConvertedCount(0);
        save(event);

        // 2. 记录根节点转换链（源文件）
        FileConversionChain rootChain = new FileConversionChain();
        rootChain.setFileId(sourceFile.getId());
        rootChain.setParentFileId(null); // 根节点无父文件
        rootChain.setEventId(eventId);
        rootChain.setConvertType("ORIGINAL_UPLOAD");
        rootChain.setConverter("SYSTEM");
        rootChain.setChainStatus("SUCCESS");
        // The root is already SUCCESS because it is the uploaded file itself, and it is not marked
        // terminal.
        rootChain.setIsTerminal(false);
        conversionChainMapper.insert(rootChain);

        log.info("[FileIndexEvent] \u6d5c\u5b29\u6b22\u5a09\u3125\u553d\u7039\u5c7e\u579a: eventId={}, rootChainId={}", eventId, rootChain.getId());
        return eventId;
    }

    /**
     * Inserts a child chain row linking convertedFile to parentFile and adds one to the event's
     * file total in the same transaction. It returns the id filled in by the insert, which
     * markSuccess or markFailed later take.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long recordConversion(String eventId, FilesInfo parentFile, FilesInfo convertedFile,
                                  String convertType, String converter) {
        log.debug("[FileConversionChain] \u7481\u677f\u7d8d\u675e\ue101\u5d32: eventId={}, parent={}, child={}, type={}",
                eventId, parentFile.getId(), convertedFile.getId(), convertType);

        FileConversionChain chain = new FileConversionChain();
        chain.setFileId(convertedFile.getId());
        chain.setParentFileId(parentFile.getId());
        chain.setEventId(eventId);
        chain.setConvertType(convertType);
        chain.setConverter(converter);
        // Stays PENDING, and so visible to getPendingTasks, until markSuccess or markFailed
        // changes the status.
        chain.setChainStatus("PENDING");
        chain.setIsTerminal(false);
        conversionChainMapper.insert(chain);

        // 更新事件的总文件数
        baseMapper.incrementTotalFiles(eventId, 1L);

        return chain.getId();
    }

    /**
     * Updates the chain through a fresh entity carrying only the id and new values. It then
     * rereads the row to find its event and adds one to that event's converted count.
     */
    @Override
    public void markSuccess(Long chainId, Long durationMs, Long outputSize) {
        FileConversionChain chain = new FileConversionChain();
        chain.setId(chainId);
        chain.setChainStatus("SUCCESS");
        // The duration is narrowed to int for the entity, e.g. 1500L becomes 1500; a null duration
        // stays null.
        chain.setDurationMs(durationMs != null ? durationMs.intValue() : null);
        chain.setOutputSize(outputSize);
        chain.setUpdateTime(LocalDateTime.now());
        conversionChainMapper.updateById(chain);

        // 更新事件的已转换文件计数
        FileConversionChain storedChain = conversionChainMapper.selectById(chainId);
        if (storedChain != null && storedChain.getEventId() != null) {
            baseMapper.incrementConvertedCount(storedChain.getEventId(), 1L);
        }

        log.debug("[FileConversionChain] \u675e\ue101\u5d32\u93b4\u612c\u59db: chainId={}, duration={}ms, size={}bytes",
                chainId, durationMs, outputSize);
    }

    /**
     * Marks the chain row FAILED with the error text; unlike markSuccess it leaves the event
     * counters unchanged.
     */
    @Override
    public void markFailed(Long chainId, String errorDetail) {
        FileConversionChain chain = new FileConversionChain();
        chain.setId(chainId);
        chain.setChainStatus("FAILED");
        chain.setErrorDetail(errorDetail);
        chain.setUpdateTime(LocalDateTime.now());
        conversionChainMapper.updateById(chain);

        log.warn("[FileConversionChain] \u675e\ue101\u5d32\u6fb6\u8fab\u89e6: chainId={}, error={}", chainId, errorDetail);
    }

    /**
     * Recounts from the chain table and overwrites both event counters in the same update that
     * sets COMPLETED.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void completeEvent(String eventId) {
        int totalCount = conversionChainMapper.countByEventId(eventId);
        int successCount = conversionChainMapper.countSuccessByEventId(eventId);

        // The stored total is the mapper's chain count plus one; e.g. a count of 3 with 2
        // successes stores total 4 and converted 2.
        lambdaUpdate()
                .eq(FileIndexEvent::getEventId, eventId)
                .set(FileIndexEvent::getEventStatus, "COMPLETED")
                .set(FileIndexEvent::getTotalFiles, totalCount + 1)
                .set(FileIndexEvent::getConvertedCount, successCount)
                .update();

        log.info("[FileIndexEvent] \u6d5c\u5b29\u6b22\u7039\u5c7e\u579a: eventId={}, total={}, converted={}", eventId, totalCount + 1, successCount);
    }

    /**
     * Same recount as completeEvent, but sets PARTIAL and stores the error message alongside the
     * counts.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void partialComplete(String eventId, String errorMessage) {
        int totalCount = conversionChainMapper.countByEventId(eventId);
        int successCount = conversionChainMapper.countSuccessByEventId(eventId);

        lambdaUpdate()
                .eq(FileIndexEvent::getEventId, eventId)
                .set(FileIndexEvent::getEventStatus, "PARTIAL")
                .set(FileIndexEvent::getErrorMessage, errorMessage)
                .set(FileIndexEvent::getTotalFiles, totalCount + 1)
                .set(FileIndexEvent::getConvertedCount, successCount)
                .update();

        log.info("[FileIndexEvent] \u6d5c\u5b29\u6b22\u95ae\u3125\u578e\u7039\u5c7e\u579a: eventId={}, success={}, error={}",
                eventId, successCount, errorMessage);
    }

    /**
     * Sets FAILED and the message only; the file counters keep whatever values the incremental
     * updates left.
     */
    @Override
    public void failEvent(String eventId, String errorMessage) {
        lambdaUpdate()
                .eq(FileIndexEvent::getEventId, eventId)
                .set(FileIndexEvent::getEventStatus, "FAILED")
                .set(FileIndexEvent::getErrorMessage, errorMessage)
                .update();

        log.error("[FileIndexEvent] \u6d5c\u5b29\u6b22\u6fb6\u8fab\u89e6: eventId={}, error={}", eventId, errorMessage);
    }

    /**
     * Resolves ancestor file ids through the mapper, then loads their chain rows ordered by chain
     * id.
     */
    @Override
    public List<FileConversionChain> getAncestors(Long fileId) {
        List<Long> ancestorIds = conversionChainMapper.selectAncestorIds(fileId);
        // An empty id list returns early, which also avoids building an IN clause with no values.
        if (ancestorIds == null || ancestorIds.isEmpty()) {
            return List.of();
        }
        return conversionChainMapper.selectList(
                new LambdaQueryWrapper<FileConversionChain>()
                        .in(FileConversionChain::getFileId, ancestorIds)
                        .orderByAsc(FileConversionChain::getId)
        );
    }

    /**
     * Mirrors getAncestors for the files derived below fileId.
     */
    @Override
    public List<FileConversionChain> getDescendants(Long fileId) {
        List<Long> descendantIds = conversionChainMapper.selectDescendantIds(fileId);
        if (descendantIds == null || descendantIds.isEmpty()) {
            return List.of();
        }
        return conversionChainMapper.selectList(
                new LambdaQueryWrapper<FileConversionChain>()
                        .in(FileConversionChain::getFileId, descendantIds)
                        .orderByAsc(FileConversionChain::getId)
        );
    }

    /**
     * Returns all chain rows of one event, ordered by chain id.
     */
    @Override
    public List<FileConversionChain> getByEventId(String eventId) {
        return conversionChainMapper.selectList(
                new LambdaQueryWrapper<FileConversionChain>()
                        .eq(FileConversionChain::getEventId, eventId)
                        .orderByAsc(FileConversionChain::getId)
        );
    }

    /**
     * Returns up to limit chain rows still PENDING or RUNNING, oldest creation time first.
     */
    @Override
    public List<FileConversionChain> getPendingTasks(int limit) {
        // last() appends its text at the very end of the generated SQL, so the LIMIT follows the
        // ORDER BY even though it is called first; e.g. limit 50 gives LIMIT 50.
        return conversionChainMapper.selectList(
                new LambdaQueryWrapper<FileConversionChain>()
                        .in(FileConversionChain::getChainStatus, List.of("PENDING", "RUNNING"))
                        .last("LIMIT " + limit)
                        .orderByAsc(FileConversionChain::getCreateTime)
        );
    }
}
