#!/usr/bin/env bash
# Installs (Debian packages, as root), starts on the loopback address and prepares the database servers the storage
# tests use: MariaDB on 127.0.0.1:3306 (for storage.type MARIADB, and MYSQL through MySQL Connector/J) and
# PostgreSQL on 127.0.0.1:5432. Each gets an empty database battlebox1920 owned by user battlebox, password battlebox.
# Run again after a restart: it starts what is stopped and empties the test database.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
if ! command -v mariadbd >/dev/null || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -q
    apt-get install -y -q mariadb-server postgresql
fi

# MariaDB: listen on the loopback address only.
printf '[mysqld]\nbind-address = 127.0.0.1\nport = 3306\n' > /etc/mysql/mariadb.conf.d/99-battlebox.cnf
service mariadb start
mariadb -u root <<'SQL'
DROP DATABASE IF EXISTS battlebox1920;
CREATE DATABASE battlebox1920;
CREATE USER IF NOT EXISTS 'battlebox'@'localhost' IDENTIFIED BY 'battlebox';
CREATE USER IF NOT EXISTS 'battlebox'@'127.0.0.1' IDENTIFIED BY 'battlebox';
GRANT ALL PRIVILEGES ON battlebox1920.* TO 'battlebox'@'localhost', 'battlebox'@'127.0.0.1';
SQL

# PostgreSQL: the newest installed version's cluster "main", listening on the loopback address only.
version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
pg_lsclusters -h | grep -q "^$version main " || pg_createcluster "$version" main
pg_ctlcluster "$version" main status >/dev/null 2>&1 \
    || pg_ctlcluster "$version" main start -- -o "-c listen_addresses=127.0.0.1 -c port=5432"
psql_() { su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
psql_ "-c 'DROP DATABASE IF EXISTS battlebox1920'"
psql_ "-tAc \"SELECT 1 FROM pg_roles WHERE rolname = 'battlebox'\"" | grep -q 1 \
    || psql_ "-c \"CREATE ROLE battlebox LOGIN PASSWORD 'battlebox'\""
psql_ "-c 'CREATE DATABASE battlebox1920 OWNER battlebox'"
echo "Databases up: MariaDB 127.0.0.1:3306, PostgreSQL 127.0.0.1:5432 (database battlebox1920, user battlebox)."
