#!/usr/bin/env bash
# Installs and starts Redis (Debian's redis-server) on localhost:6379. Run as root; safe to run again.
set -euo pipefail
if ! command -v redis-server >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server >/dev/null
fi
redis-cli ping >/dev/null 2>&1 || service redis-server start
for _ in $(seq 50); do redis-cli ping >/dev/null 2>&1 && break; sleep 0.2; done
redis-cli ping >/dev/null
