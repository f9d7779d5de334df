-- =====================================================================================
-- pgvector 扩展的替身（仅供本机开发与测试）
--
-- 生产环境安装真正的 pgvector 扩展（CREATE EXTENSION vector），不加载本文件：
-- 把 INDEX_SCHEMA_PREFIX 设为空即可（见 application.yml 的 spring.sql.init.schema-locations）。
--
-- 本机的 Debian 包里没有 pgvector，这里只用纯 SQL 提供代码用到的那一部分：
--   * 类型 vector：text 上的 DOMAIN，接受并原样输出 "[0.1, 0.2]" / "[0.1,0.2]" 形式的文本；
--     驱动以 PGobject(type = "vector") 绑定、CAST(? AS vector)、rs.getString() 读回都可用；
--   * 运算符 <=>（vector, vector）：余弦距离 1 - cos(a, b)，维度不同时报错（与 pgvector 一致）。
-- 没有索引支持（hnsw / ivfflat），也没有 <-> / <#> 等其他运算符。
-- 若库里已有真正的 vector 类型（已装 pgvector），本文件什么也不做。
-- 幂等：可重复执行。
-- =====================================================================================

DO $$
BEGIN
    IF EXISTS (SELECT 1 FROM pg_extension WHERE extname = 'vector') THEN
        RETURN;
    END IF;

    -- 类型：至少一维，每个分量是一个有限的十进制数（可带指数），与 pgvector 的文本格式一致
    IF NOT EXISTS (SELECT 1 FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace
                   WHERE t.typname = 'vector' AND n.nspname = current_schema()) THEN
        CREATE DOMAIN vector AS text
            CHECK (VALUE ~ '^\s*\[\s*[-+]?([0-9]+\.?[0-9]*|\.[0-9]+)([eE][-+]?[0-9]+)?(\s*,\s*[-+]?([0-9]+\.?[0-9]*|\.[0-9]+)([eE][-+]?[0-9]+)?)*\s*\]\s*$');
    END IF;

    -- 余弦距离：1 - a·b / (|a| |b|)；任一向量为零向量时结果为 NaN（pgvector 同样返回 NaN）
    CREATE OR REPLACE FUNCTION vector_stub_cosine_distance(a vector, b vector)
        RETURNS double precision
        LANGUAGE plpgsql IMMUTABLE STRICT PARALLEL SAFE
    AS $fn$
    DECLARE
        va double precision[] := ('{' || btrim(a::text, ' []') || '}')::double precision[];
        vb double precision[] := ('{' || btrim(b::text, ' []') || '}')::double precision[];
        dot double precision := 0;
        na double precision := 0;
        nb double precision := 0;
        i integer;
    BEGIN
        IF cardinality(va) <> cardinality(vb) THEN
            RAISE EXCEPTION 'different vector dimensions % and %', cardinality(va), cardinality(vb);
        END IF;
        FOR i IN 1 .. cardinality(va) LOOP
            dot := dot + va[i] * vb[i];
            na := na + va[i] * va[i];
            nb := nb + vb[i] * vb[i];
        END LOOP;
        IF na = 0 OR nb = 0 THEN
            RETURN 'NaN'::double precision;
        END IF;
        RETURN 1 - dot / (sqrt(na) * sqrt(nb));
    END
    $fn$;

    IF NOT EXISTS (SELECT 1 FROM pg_operator o
                   JOIN pg_namespace n ON n.oid = o.oprnamespace
                   WHERE o.oprname = '<=>'
                     AND o.oprleft = 'vector'::regtype AND o.oprright = 'vector'::regtype
                     AND n.nspname = current_schema()) THEN
        CREATE OPERATOR <=> (
            LEFTARG = vector,
            RIGHTARG = vector,
            FUNCTION = vector_stub_cosine_distance,
            COMMUTATOR = <=>
        );
    END IF;
END
$$;
