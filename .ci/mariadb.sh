#!/bin/bash
# Installs (from Debian's packages) and starts a throwaway MariaDB server on 127.0.0.1:3307
# with an empty database "aidungeon" (and "aidungeon_other") for user "aidungeon" (password "aidungeon"), for the MySQL test.
set -euo pipefail
if ! command -v mariadbd >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
dir=/tmp/aidungeon-mariadb
if ! mariadb -h 127.0.0.1 -P 3307 -u aidungeon -paidungeon -e 'SELECT 1' aidungeon >/dev/null 2>&1; then
    rm -rf "$dir" && mkdir -p "$dir" && chown mysql:mysql "$dir" 2>/dev/null || true
    mariadb-install-db --user=mysql --datadir="$dir/data" --auth-root-authentication-method=normal >/dev/null 2>&1
    mariadbd --user=mysql --datadir="$dir/data" --socket="$dir/sock" --port=3307 --bind-address=127.0.0.1 \
        --pid-file="$dir/pid" --skip-log-bin >"$dir/log" 2>&1 &
    for _ in $(seq 60); do mariadb -S "$dir/sock" -u root -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 0.5; done
    mariadb -S "$dir/sock" -u root -e "CREATE DATABASE IF NOT EXISTS aidungeon; CREATE DATABASE IF NOT EXISTS aidungeon_other;
        DROP USER IF EXISTS ''@'localhost'; DROP USER IF EXISTS ''@'$(hostname)';
        CREATE USER IF NOT EXISTS 'aidungeon'@'%' IDENTIFIED BY 'aidungeon';
        GRANT ALL ON aidungeon.* TO 'aidungeon'@'%'; GRANT ALL ON aidungeon_other.* TO 'aidungeon'@'%'; FLUSH PRIVILEGES;"
fi
echo "MariaDB ready on 127.0.0.1:3307"
