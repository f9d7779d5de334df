/*
 * Reads files_index rows, optionally narrowed by the owner's user code, taken from a left join to
 * index_users, and by file id. A count query shares the same filter.
 */
package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FilesIndex;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * <p>
 * 文件主表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface FilesIndexMapper extends BaseMapper<FilesIndex> {
    /**
     * Each condition is added only when its argument is set, and the where element drops the
     * leading AND. With both arguments null, every files_index row is returned. When userId is
     * given, only files whose joined owner has that code remain.
     */
    @Select("""
            <script>
                select fi.* from files_index fi
                    left join index_users iu on fi.owner_id = iu.id
                   <where>
                        <if test="userId != null and userId != ''">
                                and iu.code = #{userId}
                        </if>
                        <if test="docId != null and docId != ''">
                                and fi.file_id = #{docId}
                        </if>
                   </where>
           </script>
           """)
    List<FilesIndex> findFilesIndexByUserIdOrDocId(@Param("userId") String userId,
                                              @Param("docId") Long docId);

    /**
     * Repeats the join and filter of findFilesIndexByUserIdOrDocId, so for the same arguments it
     * matches that list's size. Change both queries together.
     */
    @Select("""
            <script>
                select count(1) from files_index fi
                    left join index_users iu on fi.owner_id = iu.id
                   <where>
                        <if test="userId != null and userId != ''">
                                and iu.code = #{userId}
                        </if>
                        <if test="docId != null and docId != ''">
                                and fi.file_id = #{docId}
                        </if>
                   </where>
           </script>
           """)
    int findFilesIndexCountByUserIdOrDocId(@Param("userId") String userId,
                                              @Param("docId") Long docId);
}
