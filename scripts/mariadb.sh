#!/usr/bin/env bash
# Installs and starts MariaDB (Debian's package), then creates the promise database, its user and
# the table t_cysato_request_data. Run as root from anywhere; safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS cysato_promise;
    CREATE USER IF NOT EXISTS 'cysato'@'localhost' IDENTIFIED BY 'cysato';
    GRANT ALL ON cysato_promise.* TO 'cysato'@'localhost';"
if ! mariadb cysato_promise -e "SHOW TABLES LIKE 't_cysato_request_data'" | grep -q .; then
    mariadb cysato_promise < 001_http/src/main/resources/sql/t_cysato_request_data.sql
fi
