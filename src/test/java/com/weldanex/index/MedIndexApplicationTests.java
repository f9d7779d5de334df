package com.weldanex.index;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 应用上下文基于 PostgreSQL 启动，并建好表结构
 */
@SpringBootTest
class MedIndexApplicationTests {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void contextStartsAgainstPostgresWithSchema() {
        assertThat(jdbcTemplate.queryForObject("SELECT to_regclass('files_index') IS NOT NULL", Boolean.class)).isTrue();
    }
}
