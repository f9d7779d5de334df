/*
 * Converts between Java Float[] and PostgreSQL vector column values for MyBatis. Writes wrap the
 * Arrays.toString text in a PGobject typed "vector"; the three read overloads all fetch the column
 * as text and hand it to parseVector. BaseTypeHandler deals with null parameters itself, so
 * setNonNullParameter receives only non-null arrays.
 */
package com.weldanex.index.config;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;
import org.postgresql.util.PGobject;

/**
 * PostgreSQL VECTOR类型处理器（MyBatis TypeHandler）
 * 功能：将 Float[] 向量数组与 PG VECTOR 类型双向转换
 */
@MappedTypes(Float[].class)
@MappedJdbcTypes(JdbcType.OTHER)
public class VectorTypeHandler extends BaseTypeHandler<Float[]> {

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, Float[] parameter, JdbcType jdbcType)
            throws SQLException {
        PGobject pgObject = new PGobject();
        // The type name tells the driver to send the value as a vector rather than plain text; for
        // example new Float[]{0.5f, 1.0f} becomes "[0.5, 1.0]".
        pgObject.setType("vector");
        // 数组转PG向量格式：[0.123, 0.456]
        pgObject.setValue(Arrays.toString(parameter));
        ps.setObject(i, pgObject);
    }

    @Override
    public Float[] getNullableResult(ResultSet rs, String columnName) throws SQLException {
        String vectorStr = rs.getString(columnName);
        return parseVector(vectorStr);
    }

    @Override
    public Float[] getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        String vectorStr = rs.getString(columnIndex);
        return parseVector(vectorStr);
    }

    @Override
    public Float[] getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        String vectorStr = cs.getString(columnIndex);
        return parseVector(vectorStr);
    }

    /**
     * PG向量字符串转Float数组
     * @param vectorStr 格式：[0.123, 0.456]
     */
    private Float[] parseVector(String vectorStr) {
        // A null or blank column value maps to a null array rather than an empty one.
        if (vectorStr == null || vectorStr.trim().isEmpty()) {
            return null;
        }
        // 移除[]并按逗号分割
        String cleanedStr = vectorStr.substring(1, vectorStr.length() - 1);
        // The first and last characters are dropped unconditionally, so the text must be
        // bracketed; "[0.5,1]" becomes "0.5,1", splits into two parts and trims to 0.5f and 1.0f.
        String[] parts = cleanedStr.split(",");
        Float[] result = new Float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Float.parseFloat(parts[i].trim());
        }
        return result;
    }
}
