-- =====================================================================================
-- med-index 表结构
--
-- 应用启动时由 Spring Boot SQL 初始化执行（spring.sql.init.mode=always），必须幂等：
-- 只用 CREATE TABLE / INDEX IF NOT EXISTS、CREATE OR REPLACE FUNCTION，重启保留数据。
-- 整个文件作为一条语句交给 JDBC 驱动（spring.sql.init.separator 设为 "^^^ END OF SCRIPT ^^^"），
-- 由 PostgreSQL 驱动按 ";" 拆分并识别 $$ 引号，所以函数体可以用 $$ 书写。
-- 注意：Spring 的 ScriptUtils 仍会先去掉 "--" 注释并识别单引号，函数体内的单引号须成对出现。
--
-- 依赖 vector 类型与 <=> 运算符（pgvector）。生产环境执行 CREATE EXTENSION vector；
-- 本机与测试先加载 stubs/pgvector.sql 替身（见 application.yml）。
--
-- 约定：
--   * Long 主键由 MyBatis-Plus ASSIGN_ID（雪花算法）在插入前生成，列为 bigint；
--   * 代码读取但有的插入不设置的列带默认值：deleted NOT NULL DEFAULT 0、create_time DEFAULT now()；
--   * JSON 以 Java String 读写，列用 text（不用 jsonb）；
--   * 列类型与 Java 绑定类型一致：Long→bigint，Integer→integer，Short→smallint，Boolean→boolean，
--     String→varchar/text，LocalDateTime→timestamp，LocalDate→date，BigDecimal→numeric，Float[]→vector。
-- =====================================================================================

-- 已安装 pgvector 扩展包但库里还没有 vector 类型时，启用扩展
DO $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_type WHERE typname = 'vector')
       AND EXISTS (SELECT 1 FROM pg_available_extensions WHERE name = 'vector') THEN
        CREATE EXTENSION IF NOT EXISTS vector;
    END IF;
END
$$;

-- ------------------------------------------------------------------ 文件主数据

-- 文件存储信息
CREATE TABLE IF NOT EXISTS files_info (
    id              bigint        PRIMARY KEY,
    name            varchar(512),
    file_code       varchar(128),
    file_type       varchar(64),
    mime_type       varchar(255),
    cover_img_url   varchar(1024),
    version         integer       DEFAULT 1,
    create_by       varchar(128),
    update_by       varchar(128),
    create_time     timestamp     DEFAULT now(),
    update_time     timestamp     DEFAULT now(),
    deleted         integer       NOT NULL DEFAULT 0
);

-- 文件类型（存储策略），每个文件一行
CREATE TABLE IF NOT EXISTS files_type (
    id              bigint        PRIMARY KEY,
    file_id         bigint,
    file_type       varchar(64),
    file_size       bigint,
    file_pages      integer,
    store_type      varchar(32),
    store_key       varchar(1024),
    encrypt_key     varchar(256),
    encrypt_type    varchar(32),
    hash_value      varchar(256),
    state           smallint,
    width           integer,
    height          integer,
    dpi             integer,
    create_by       varchar(128),
    update_by       varchar(128),
    create_time     timestamp     DEFAULT now(),
    update_time     timestamp     DEFAULT now(),
    deleted         integer       NOT NULL DEFAULT 0
);

-- 文档索引
CREATE TABLE IF NOT EXISTS files_index (
    id              bigint        PRIMARY KEY,
    file_id         bigint,
    owner_id        bigint,
    org_id          bigint,
    group_id        bigint,
    creator_id      bigint,
    doc_title       varchar(1024),
    doc_category    varchar(64),
    visibility      varchar(32),
    dept_code       varchar(128),
    status          varchar(32),
    sync_status     varchar(32),
    sync_time       timestamp,
    create_time     timestamp     DEFAULT now(),
    update_time     timestamp     DEFAULT now()
);

-- 文件切片内容（按页），page_vector 为向量
CREATE TABLE IF NOT EXISTS files_content (
    id               bigint        PRIMARY KEY,
    file_id          bigint,
    file_type_id     bigint,
    page_index       integer,
    page_content     text,
    vector_type      varchar(64),
    page_vector      vector,
    extract_status   varchar(32),
    extract_method   varchar(64),
    extract_error    text,
    extract_time     timestamp,
    text_length      integer,
    ocr_text         text,
    ocr_confidence   numeric(10, 6),
    is_blank_page    boolean       DEFAULT false,
    has_annotation   boolean       DEFAULT false,
    annotation_count integer       DEFAULT 0,
    has_signature    boolean       DEFAULT false,
    signature_count  integer       DEFAULT 0,
    thumbnail_url    varchar(1024),
    preview_url      varchar(1024),
    deleted          integer       NOT NULL DEFAULT 0,
    create_time      timestamp     DEFAULT now(),
    update_time      timestamp     DEFAULT now()
);

-- 文件批注标记
CREATE TABLE IF NOT EXISTS files_annotation (
    id                bigint        PRIMARY KEY,
    file_id           bigint,
    page_index        integer,
    annot_type        varchar(64),
    annot_subtype     varchar(64),
    content_text      text,
    creator_name      varchar(128),
    creator_dept      varchar(128),
    create_time_annot timestamp,
    is_visible        boolean       DEFAULT true,
    color             varchar(32),
    bbox_x            double precision,
    bbox_y            double precision,
    bbox_width        double precision,
    bbox_height       double precision,
    rich_content      text,
    approval_status   varchar(32),
    is_approved       boolean,
    is_locked         boolean       DEFAULT false,
    extra_data        text,
    deleted           integer       NOT NULL DEFAULT 0,
    create_time       timestamp     DEFAULT now()
);

-- 文件元数据（键值，meta_data 为 JSON 或纯文本，按 = 比较，故为 text）
CREATE TABLE IF NOT EXISTS files_meta (
    id              bigint        PRIMARY KEY,
    file_id         bigint,
    file_type_id    bigint,
    meta_key        varchar(128),
    meta_data       text,
    meta_data_type  varchar(32),
    create_time     timestamp     DEFAULT now(),
    update_time     timestamp     DEFAULT now()
);

-- 文件自定义数据（EAV）
CREATE TABLE IF NOT EXISTS files_data (
    id               bigint        PRIMARY KEY,
    file_id          bigint,
    file_type_id     bigint,
    field_name       varchar(128),
    field_data       text,
    field_data_type  varchar(32),
    create_time      timestamp     DEFAULT now(),
    update_time      timestamp     DEFAULT now()
);

-- ------------------------------------------------------------------ 标签

-- 标签定义
CREATE TABLE IF NOT EXISTS files_tags (
    id              bigint        PRIMARY KEY,
    tag_code        varchar(128),
    tag_name        varchar(255),
    tag_color       varchar(32),
    tag_category    varchar(64),
    description     varchar(1024),
    is_system       boolean       NOT NULL DEFAULT false,
    tag_parent_id   bigint,
    tag_depth       integer       DEFAULT 0,
    tag_full_path   varchar(1024),
    create_time     timestamp     DEFAULT now(),
    update_time     timestamp     DEFAULT now(),
    deleted         integer       NOT NULL DEFAULT 0
);

-- 文件标签关联（自动打标时 tag_id 为空）
CREATE TABLE IF NOT EXISTS files_tag_relation (
    id              bigint        PRIMARY KEY,
    file_id         bigint,
    tag_id          bigint,
    tag_code        varchar(128),
    tag_name        varchar(255),
    tag_category    varchar(64),
    create_time     timestamp     DEFAULT now(),
    deleted         integer       NOT NULL DEFAULT 0
);

-- ------------------------------------------------------------------ 索引事件与转换链路

-- 文件索引事件，主键为调用方生成的 UUID
CREATE TABLE IF NOT EXISTS file_index_event (
    event_id         varchar(64)   PRIMARY KEY,
    source_file_id   bigint,
    operator_id      bigint,
    operator_name    varchar(128),
    org_id           bigint,
    group_id         bigint,
    event_status     varchar(32),
    total_files      integer       DEFAULT 0,
    converted_count  integer       DEFAULT 0,
    error_message    text,
    deleted          integer       NOT NULL DEFAULT 0,
    create_time      timestamp     DEFAULT now(),
    update_time      timestamp     DEFAULT now()
);

-- 文件转换链路：file_id 为产出文件，parent_file_id 为来源文件（根节点为空）
CREATE TABLE IF NOT EXISTS file_conversion_chain (
    id               bigint        PRIMARY KEY,
    file_id          bigint,
    parent_file_id   bigint,
    event_id         varchar(64),
    convert_type     varchar(64),
    converter        varchar(128),
    chain_status     varchar(32),
    is_terminal      boolean       DEFAULT false,
    duration_ms      integer,
    output_size      bigint,
    error_detail     text,
    create_time      timestamp     DEFAULT now(),
    update_time      timestamp     DEFAULT now()
);

-- 上游祖先：从 file_id = p_file_id 的行沿 parent_file_id 向上递归，不含起点；depth 为距起点的层数
CREATE OR REPLACE FUNCTION fn_get_file_ancestors(p_file_id bigint)
    RETURNS TABLE (ancestor_id bigint, depth integer)
    LANGUAGE sql STABLE
AS $$
    WITH RECURSIVE up (fid, depth, path) AS (
        SELECT c.parent_file_id, 1, ARRAY[p_file_id, c.parent_file_id]
          FROM file_conversion_chain c
         WHERE c.file_id = p_file_id
           AND c.parent_file_id IS NOT NULL
        UNION ALL
        SELECT c.parent_file_id, up.depth + 1, up.path || c.parent_file_id
          FROM file_conversion_chain c
          JOIN up ON c.file_id = up.fid
         WHERE c.parent_file_id IS NOT NULL
           AND NOT c.parent_file_id = ANY (up.path)
    )
    SELECT fid, min(depth)::integer FROM up GROUP BY fid ORDER BY min(depth), fid
$$;

-- 下游派生：从 parent_file_id = p_file_id 的行沿 file_id 向下递归，不含起点；depth 为距起点的层数
CREATE OR REPLACE FUNCTION fn_get_file_descendants(p_file_id bigint)
    RETURNS TABLE (descendant_id bigint, depth integer)
    LANGUAGE sql STABLE
AS $$
    WITH RECURSIVE down (fid, depth, path) AS (
        SELECT c.file_id, 1, ARRAY[p_file_id, c.file_id]
          FROM file_conversion_chain c
         WHERE c.parent_file_id = p_file_id
           AND c.file_id IS NOT NULL
           AND c.file_id <> p_file_id
        UNION ALL
        SELECT c.file_id, down.depth + 1, down.path || c.file_id
          FROM file_conversion_chain c
          JOIN down ON c.parent_file_id = down.fid
         WHERE c.file_id IS NOT NULL
           AND NOT c.file_id = ANY (down.path)
    )
    SELECT fid, min(depth)::integer FROM down GROUP BY fid ORDER BY min(depth), fid
$$;

-- ------------------------------------------------------------------ 同步

-- ES 同步日志
CREATE TABLE IF NOT EXISTS es_sync_log (
    id                  bigint        PRIMARY KEY,
    target_type         varchar(64),
    target_id           bigint,
    event_id            varchar(64),
    es_index            varchar(128),
    es_doc_id           varchar(128),
    sync_action         varchar(32),
    sync_status         varchar(32)   DEFAULT 'PENDING',
    retry_count         smallint      NOT NULL DEFAULT 0,
    last_error          text,
    snapshot_hash       varchar(128),
    snapshot_version    integer,
    process_duration_ms integer,
    es_response_ms      integer,
    create_time         timestamp     DEFAULT now(),
    update_time         timestamp     DEFAULT now()
);

-- ES 同步任务
CREATE TABLE IF NOT EXISTS sync_es_tasks (
    id               bigint        PRIMARY KEY,
    file_id          bigint,
    sync_type        varchar(32),
    target_index     varchar(128),
    status           varchar(32),
    max_retry        integer,
    retry_count      integer       NOT NULL DEFAULT 0,
    error_message    text,
    next_sync_time   timestamp,
    last_sync_time   timestamp,
    create_time      timestamp     DEFAULT now()
);

-- DB→ES 同步进度追踪
CREATE TABLE IF NOT EXISTS sync_logs (
    id               bigint        PRIMARY KEY,
    file_id          bigint,
    source_system    varchar(64),
    target_system    varchar(128),
    operation        varchar(64),
    payload_hash     varchar(128),
    status           varchar(32),
    duration_ms      integer,
    error_detail     text,
    operator_id      varchar(64),
    create_time      timestamp     DEFAULT now()
);

-- ------------------------------------------------------------------ 文档

-- 源数据快照（creator_id、patient_id 为字符串）
CREATE TABLE IF NOT EXISTS doc_source_data_snapshot (
    id                 bigint        PRIMARY KEY,
    doc_id             varchar(64),
    file_id            bigint,
    org_id             bigint,
    group_id           bigint,
    doc_type           varchar(64),
    doc_title          varchar(1024),
    source_format      varchar(32),
    visit_id           varchar(128),
    source_system      varchar(128),
    doc_category       varchar(64),
    visibility         varchar(32),
    store_key          varchar(1024),
    patient_id         varchar(128),
    patient_name       varchar(128),
    id_card_hash       varchar(128),
    id_card_no_enc     varchar(512),
    gender_code        varchar(16),
    age_at_visit       integer,
    phone_enc          varchar(512),
    phone_hash         varchar(128),
    creator_id         varchar(128),
    creator_name       varchar(128),
    creator_dept       varchar(128),
    signer_title       varchar(128),
    visit_type         varchar(64),
    diagnosis_code     varchar(128),
    diagnosis_name     varchar(512),
    chief_complaint    text,
    summary_conclusion text,
    create_time        timestamp     DEFAULT now()
);

-- 文档元数据字段配置
CREATE TABLE IF NOT EXISTS doc_metadata_config (
    id                bigint        PRIMARY KEY,
    field_key         varchar(128),
    category          varchar(64),
    field_type        varchar(32),
    data_format       varchar(128),
    validation_rules  text,
    required          integer       DEFAULT 0,
    searchable        integer       DEFAULT 0,
    sort              integer       DEFAULT 0,
    status            integer       DEFAULT 1,
    create_time       timestamp     DEFAULT now(),
    update_time       timestamp     DEFAULT now()
);

-- ------------------------------------------------------------------ 机构、群组、用户

-- 机构信息
CREATE TABLE IF NOT EXISTS index_orgs (
    id              bigint        PRIMARY KEY,
    code            varchar(128),
    name            varchar(255),
    depth           integer,
    full_path       varchar(1024),
    deleted         integer       NOT NULL DEFAULT 0,
    create_time     timestamp     DEFAULT now(),
    update_time     timestamp     DEFAULT now()
);

-- 群组
CREATE TABLE IF NOT EXISTS index_groups (
    id              bigint        PRIMARY KEY,
    org_id          bigint,
    code            varchar(128),
    name            varchar(255),
    depth           integer,
    full_path       varchar(1024),
    deleted         integer       NOT NULL DEFAULT 0,
    create_time     timestamp     DEFAULT now(),
    update_time     timestamp     DEFAULT now()
);

-- 用户档案（code 即请求头 X-User-Id；IndexUserMapper.selectByCode 要求同一 code 至多一行）
CREATE TABLE IF NOT EXISTS index_users (
    id              bigint        PRIMARY KEY,
    code            varchar(128),
    name            varchar(128),
    gender          varchar(16),
    birth_date      date,
    phone           varchar(64),
    address         varchar(512),
    ecard_id        varchar(128),
    ext1            varchar(255),
    ext2            varchar(255),
    deleted         integer       NOT NULL DEFAULT 0,
    create_time     timestamp     DEFAULT now(),
    update_time     timestamp     DEFAULT now()
);

-- ------------------------------------------------------------------ 个人文库

-- 个人文件夹（parent_id = 0 为根目录）
CREATE TABLE IF NOT EXISTS personal_folder (
    id              bigint        PRIMARY KEY,
    user_id         varchar(128)  NOT NULL,
    parent_id       bigint        NOT NULL DEFAULT 0,
    folder_name     varchar(255),
    folder_level    integer,
    sort_order      integer       DEFAULT 0,
    folder_icon     varchar(128),
    remark          varchar(1024),
    folder_path     varchar(1024),
    create_time     timestamp     DEFAULT now(),
    deleted         integer       NOT NULL DEFAULT 0
);

-- 个人文档注册
CREATE TABLE IF NOT EXISTS personal_doc (
    id               bigint        PRIMARY KEY,
    user_id          varchar(128)  NOT NULL,
    folder_id        bigint,
    file_id          bigint,
    source_type      varchar(64),
    source_index_id  bigint,
    source_doc_title varchar(1024),
    custom_title     varchar(1024),
    patient_id       varchar(128),
    patient_name     varchar(128),
    diagnosis        varchar(1024),
    doc_category     varchar(64),
    file_name        varchar(512),
    file_type        varchar(64),
    file_size        bigint,
    store_key        varchar(1024),
    store_type       varchar(32),
    encrypt_type     varchar(32),
    sm4_key_hex      varchar(128),
    sm3_hash         varchar(128),
    mime_type        varchar(255),
    upload_time      timestamp,
    last_view_time   timestamp,
    view_count       integer       DEFAULT 0,
    pin_flag         integer       DEFAULT 0,
    remark           varchar(1024),
    create_by        varchar(128),
    update_by        varchar(128),
    create_time      timestamp     DEFAULT now(),
    update_time      timestamp     DEFAULT now(),
    deleted          integer       NOT NULL DEFAULT 0
);

-- 个人文档变更记录
CREATE TABLE IF NOT EXISTS personal_doc_log (
    id              bigint        PRIMARY KEY,
    user_id         varchar(128),
    doc_id          bigint,
    folder_id       bigint,
    action_type     varchar(64),
    action_ip       varchar(64),
    action_time     timestamp     DEFAULT now(),
    action_detail   text
);

-- 个人文档标签关联
CREATE TABLE IF NOT EXISTS personal_doc_tag (
    id              bigint        PRIMARY KEY,
    user_id         varchar(128),
    doc_id          bigint,
    tag_code        varchar(128),
    tag_name        varchar(255),
    tag_color       varchar(32),
    create_time     timestamp     DEFAULT now(),
    deleted         integer       NOT NULL DEFAULT 0
);

-- 个人文档处理任务
CREATE TABLE IF NOT EXISTS personal_doc_task (
    id               bigint        PRIMARY KEY,
    user_id          varchar(128),
    task_type        varchar(32),
    task_status      varchar(32),
    source_doc_ids   text,
    target_format    varchar(32),
    progress         integer       DEFAULT 0,
    folder_id        bigint,
    create_by        varchar(128),
    expire_time      timestamp,
    error_msg        text,
    output_store_key varchar(1024),
    output_file_name varchar(512),
    output_file_size bigint,
    create_time      timestamp     DEFAULT now(),
    deleted          integer       NOT NULL DEFAULT 0
);
