#!/usr/bin/env bash
# Stand-in for the CloudBase cloud databases: installs and starts MariaDB and PostgreSQL on this
# machine, with the database, user and demo table that the stand-in gateway (stubs/gateway) uses.
set -euo pipefail
need=()
command -v mariadbd >/dev/null || [ -x /usr/sbin/mariadbd ] || need+=(mariadb-server)
[ -d /usr/lib/postgresql ] || need+=(postgresql)
command -v node >/dev/null || need+=(nodejs)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi

mariadb-admin ping >/dev/null 2>&1 || service mariadb start
for cluster in $(pg_lsclusters -h | awk '{print $1 "/" $2}'); do
  pg_ctlcluster "${cluster%/*}" "${cluster#*/}" start &>/dev/null || true
done

table='(id %s PRIMARY KEY, name VARCHAR(100), age INT)'
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS cloudbase;
CREATE USER IF NOT EXISTS 'cloudbase'@'localhost' IDENTIFIED BY 'cloudbase';
GRANT ALL ON cloudbase.* TO 'cloudbase'@'localhost';
CREATE TABLE IF NOT EXISTS cloudbase.items $(printf "$table" 'INT AUTO_INCREMENT');
SQL

cd /tmp
psql_() { su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
psql_ "-tAc \"SELECT 1 FROM pg_roles WHERE rolname='cloudbase'\"" | grep -q 1 \
  || psql_ "-c \"CREATE USER cloudbase PASSWORD 'cloudbase'\""
psql_ "-tAc \"SELECT 1 FROM pg_database WHERE datname='cloudbase'\"" | grep -q 1 \
  || psql_ "-c \"CREATE DATABASE cloudbase OWNER cloudbase\""
PGPASSWORD=cloudbase PGOPTIONS="-c client_min_messages=warning" psql -q -h localhost -U cloudbase -d cloudbase \
  -c "CREATE TABLE IF NOT EXISTS items $(printf "$table" 'SERIAL')"
