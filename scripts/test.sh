#!/usr/bin/env bash
# 一条命令：启动测试所需的 PostgreSQL、RabbitMQ 与 stubs/ 替身服务，然后构建并运行全部测试。
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
mvn -B test "$@"
