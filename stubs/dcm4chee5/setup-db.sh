#!/usr/bin/env bash
# Stand-in for the dcm4chee 5 archive database: sets up, on this machine's MariaDB and PostgreSQL, the login
# dcm4chee/dcm4chee, the database dcm4chee5 for the example and dcm4chee5_test for the tests, each with the
# schema and the sample data. It can run again and again: the tables are made anew each time.
set -euo pipefail
cd "$(dirname "$0")"
USER_NAME=dcm4chee
USER_PASSWORD=dcm4chee

for db in dcm4chee5 dcm4chee5_test; do
    mariadb -uroot --default-character-set=utf8mb4 <<SQL
CREATE DATABASE IF NOT EXISTS $db CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$USER_NAME'@'localhost' IDENTIFIED BY '$USER_PASSWORD';
CREATE USER IF NOT EXISTS '$USER_NAME'@'%' IDENTIFIED BY '$USER_PASSWORD';
GRANT ALL ON $db.* TO '$USER_NAME'@'localhost';
GRANT ALL ON $db.* TO '$USER_NAME'@'%';
SQL
    cat schema.sql sample-data.sql | mariadb -uroot --default-character-set=utf8mb4 "$db"

    psql -q -v ON_ERROR_STOP=1 -U postgres -d postgres <<SQL
SELECT 'CREATE ROLE $USER_NAME LOGIN PASSWORD ''$USER_PASSWORD'''
    WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = '$USER_NAME') \gexec
SELECT 'CREATE DATABASE $db OWNER $USER_NAME ENCODING ''UTF8'' TEMPLATE template0'
    WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = '$db') \gexec
SQL
    cat schema.sql sample-data.sql | PGOPTIONS='-c client_min_messages=warning' psql -q -v ON_ERROR_STOP=1 -U "$USER_NAME" -d "$db"
done
echo "dcm4chee5 stand-in databases ready on MariaDB and PostgreSQL"
