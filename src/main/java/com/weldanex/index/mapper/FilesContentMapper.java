/*
 * Runs nearest-neighbour searches over page vectors in files_content using the pgvector <=>
 * distance operator, and counts the rows those searches can reach.
 */
package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FilesContent;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * <p>
 * 文件切片内容表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface FilesContentMapper extends BaseMapper<FilesContent> {

    /**
     * queryVector is text cast to vector, so it must be in pgvector's text form, such as
     * '[0.1,0.2,0.3]', and have the column's dimension. Rows are ordered by distance, smallest
     * first, and that distance is returned with each row. Soft-deleted rows and rows with no
     * vector are skipped.
     */
    @Select("""
            SELECT fc.id, fc.file_id, fc.page_index, fc.page_content, fc.vector_type,
                   fc.page_vector <=> CAST(#{queryVector} AS vector) AS distance
            FROM files_content fc
            WHERE fc.deleted = 0
              AND fc.page_vector IS NOT NULL
            ORDER BY fc.page_vector <=> CAST(#{queryVector} AS vector)
            LIMIT #{limit}
            """)
    List<FilesContent> searchByVector(@Param("queryVector") String queryVector,
                                       @Param("limit") int limit);

    /**
     * The vector_type filter is applied before the limit. A limit of 10 therefore returns up to 10
     * rows of that type, not a filtered subset of 10 mixed rows.
     */
    @Select("""
            SELECT fc.id, fc.file_id, fc.page_index, fc.page_content, fc.vector_type,
                   fc.page_vector <=> CAST(#{queryVector} AS vector) AS distance
            FROM files_content fc
            WHERE fc.deleted = 0
              AND fc.page_vector IS NOT NULL
              AND fc.vector_type = #{vectorType}
            ORDER BY fc.page_vector <=> CAST(#{queryVector} AS vector)
            LIMIT #{limit}
            """)
    List<FilesContent> searchByVectorAndType(@Param("queryVector") String queryVector,
                                              @Param("vectorType") String vectorType,
                                              @Param("limit") int limit);

    /**
     * Uses the same deleted and non-null vector filter as both searches, so it gives the largest
     * number of rows they can return.
     */
    @Select("""
            SELECT COUNT(*) FROM files_content
            WHERE deleted = 0 AND page_vector IS NOT NULL
            """)
    int countWithVector();
}
