#!/usr/bin/env bash
# 启动替身服务（代替七个平台服务、向量模型与 Elasticsearch）：需要时先构建，后台运行，等端口应答后把 pid 写到 stubs/.pid。
# 环境变量：STUB_PORT(9090) INDEX_URL(http://127.0.0.1:8080) STORAGE_DIR(/tmp/med-index-storage) PROCESS_INTERNAL_AUTH_TOKEN
set -e
cd "$(dirname "$0")"
PORT="${STUB_PORT:-9090}"
STORAGE_DIR="${STORAGE_DIR:-/tmp/med-index-storage}"
if [ -f .pid ] && kill -0 "$(cat .pid)" 2>/dev/null; then echo "stubs already running (pid $(cat .pid))"; exit 0; fi
MAIN=target/classes/com/weldanex/stubs/StubServer.class
if [ ! -f "$MAIN" ] || [ ! -d target/lib ] || [ -n "$(find src pom.xml -newer "$MAIN" -print -quit)" ]; then
  mvn -B -q -Dstyle.color=never -o compile || mvn -B -q -Dstyle.color=never compile
fi
mkdir -p "$STORAGE_DIR"
nohup java -cp "target/classes:target/lib/*" com.weldanex.stubs.StubServer --port="$PORT" \
  --storage-dir="$STORAGE_DIR" --auth-data="$PWD/auth-data.json" > target/stubs.log 2>&1 &
echo $! > .pid
for _ in $(seq 1 60); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then echo "stubs up on 127.0.0.1:$PORT (pid $(cat .pid), log stubs/target/stubs.log)"; exit 0; fi
  kill -0 "$(cat .pid)" 2>/dev/null || { cat target/stubs.log; rm -f .pid; exit 1; }
  sleep 0.5
done
echo "stubs did not answer on port $PORT" >&2; exit 1
