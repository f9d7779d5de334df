#!/usr/bin/env bash
# 停止 start.sh 启动的替身服务（按 stubs/.pid），等进程退出。
cd "$(dirname "$0")"
[ -f .pid ] || exit 0
PID="$(cat .pid)"
kill "$PID" 2>/dev/null || true
for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
rm -f .pid
