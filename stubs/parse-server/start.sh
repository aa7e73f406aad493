#!/usr/bin/env bash
# Starts the local stand-in for the app's Parse back end (stubs/parse-server): Debian's
# PostgreSQL with PostGIS in a private data directory, then the real npm parse-server
# (server.js, cloud code main.js), both on 127.0.0.1 only. Installs what is missing first
# (postgresql + the PostGIS extension with apt-get, node_modules with npm ci). Safe to run again:
# what already runs is kept. Prints PARSE_SERVER_URL=... and PARSE_MAIL_FILE=... once
# /parse/health answers. Stop with stop.sh.
#
# Settings (environment):
#   PARSE_STATE_DIR  database, uploaded files, logs, pid, keys   (default /tmp/smartcontrol-parse)
#   PARSE_PORT       parse-server port on 127.0.0.1               (default 1337)
#   PARSE_PG_PORT    PostgreSQL port on 127.0.0.1                 (default 55432)
#   PARSE_MAIL_FILE  file the verification/reset links go to     (default $PARSE_STATE_DIR/mail.log)
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
STATE_DIR="${PARSE_STATE_DIR:-/tmp/smartcontrol-parse}"
PORT="${PARSE_PORT:-1337}"
PG_PORT="${PARSE_PG_PORT:-55432}"
MAIL_FILE="${PARSE_MAIL_FILE:-$STATE_DIR/mail.log}"
URL="http://127.0.0.1:$PORT/parse"
PGDATA="$STATE_DIR/pgdata"
PID_FILE="$STATE_DIR/parse-server.pid"
DB=smartcontrol
DB_USER=smartcontrol

log() { echo "[parse-server stand-in] $*" >&2; }

health() {
  node -e 'fetch(process.argv[1] + "/health").then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))' "$URL"
}

server_alive() {
  [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null \
    && tr '\0' ' ' < "/proc/$(cat "$PID_FILE")/cmdline" | grep -q "server.js"
}

ready() {
  echo "PARSE_SERVER_URL=$URL"
  echo "PARSE_MAIL_FILE=$MAIL_FILE"
}

# --- Node.js (parse-server 9 wants >= 20.19) --------------------------------------------------
if ! command -v node >/dev/null; then
  log "node is not installed (parse-server 9 needs Node.js 20.19+, 22.13+ or 24.11+)"; exit 1
fi
if ! node -e 'const [a,b]=process.versions.node.split(".").map(Number); process.exit((a==20&&b>=19)||(a==22&&b>=13)||(a==24&&b>=11)?0:1)'; then
  log "node $(node --version) is too old or unsupported for parse-server 9"; exit 1
fi

if server_alive && health; then
  log "already running"; ready; exit 0
fi

# --- PostgreSQL + PostGIS ---------------------------------------------------------------------
apt_install() {
  # apt-get update only when the install fails (stale or missing package lists).
  export DEBIAN_FRONTEND=noninteractive
  if ! apt-get install -y -q "$@" >&2; then
    apt-get update -q >&2
    apt-get install -y -q "$@" >&2
  fi
}

pg_bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }

if [ -z "$(pg_bin)" ]; then
  [ "$(id -u)" = 0 ] || { log "PostgreSQL is missing; run this once as root"; exit 1; }
  log "installing postgresql"
  apt_install postgresql
fi
PG_BIN="$(pg_bin)"
PG_MAJOR="$(basename "$(dirname "$PG_BIN")")"
if [ ! -f "/usr/share/postgresql/$PG_MAJOR/extension/postgis.control" ]; then
  [ "$(id -u)" = 0 ] || { log "PostGIS is missing; run this once as root"; exit 1; }
  log "installing postgis for PostgreSQL $PG_MAJOR"
  apt_install "postgresql-$PG_MAJOR-postgis-3"
fi

# PostgreSQL runs as the postgres user when started by root, else as the caller.
if [ "$(id -u)" = 0 ]; then AS_PG=(runuser -u postgres --); else AS_PG=(); fi

mkdir -p "$STATE_DIR"
chmod 755 "$STATE_DIR"

SECRETS="$STATE_DIR/secrets.env"
if [ ! -f "$SECRETS" ]; then
  umask 077
  {
    echo "PARSE_MASTER_KEY=$(head -c 24 /dev/urandom | od -An -tx1 | tr -d ' \n')"
    echo "PG_PASSWORD=$(head -c 18 /dev/urandom | od -An -tx1 | tr -d ' \n')"
  } > "$SECRETS"
  umask 022
fi
# shellcheck disable=SC1090
. "$SECRETS"

if [ ! -f "$PGDATA/PG_VERSION" ]; then
  log "creating the database cluster in $PGDATA"
  mkdir -p "$PGDATA"
  [ "$(id -u)" = 0 ] && chown postgres:postgres "$PGDATA"
  chmod 700 "$PGDATA"
  "${AS_PG[@]}" "$PG_BIN/initdb" -D "$PGDATA" -U postgres -E UTF8 --locale=C \
    --auth-local=trust --auth-host=scram-sha-256 >&2
fi

PG_LOG="$STATE_DIR/postgresql.log"
touch "$PG_LOG"
[ "$(id -u)" = 0 ] && chown postgres:postgres "$PG_LOG"
if ! "${AS_PG[@]}" "$PG_BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  log "starting PostgreSQL on 127.0.0.1:$PG_PORT"
  "${AS_PG[@]}" "$PG_BIN/pg_ctl" -D "$PGDATA" -l "$PG_LOG" -w -t 60 \
    -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $PGDATA" start >&2
fi

psql_pg() { "${AS_PG[@]}" "$PG_BIN/psql" -h "$PGDATA" -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }

if [ -z "$(psql_pg -d postgres -c "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" ]; then
  psql_pg -d postgres -c "CREATE ROLE $DB_USER LOGIN PASSWORD '$PG_PASSWORD'"
else
  psql_pg -d postgres -c "ALTER ROLE $DB_USER PASSWORD '$PG_PASSWORD'"
fi
if [ -z "$(psql_pg -d postgres -c "SELECT 1 FROM pg_database WHERE datname = '$DB'")" ]; then
  psql_pg -d postgres -c "CREATE DATABASE $DB OWNER $DB_USER ENCODING 'UTF8'"
fi
psql_pg -d "$DB" -c "SET client_min_messages TO warning; CREATE EXTENSION IF NOT EXISTS postgis"

# --- parse-server -----------------------------------------------------------------------------
if [ ! -d "$HERE/node_modules/parse-server" ]; then
  log "installing node_modules (npm ci)"
  (cd "$HERE" && npm ci --no-audit --no-fund >&2)
fi

if ! server_alive; then
  log "starting parse-server on $URL"
  (
    cd "$HERE"
    export PARSE_DATABASE_URI="postgres://$DB_USER:$PG_PASSWORD@127.0.0.1:$PG_PORT/$DB"
    export PARSE_MASTER_KEY PARSE_PORT="$PORT" PARSE_STATE_DIR="$STATE_DIR" PARSE_MAIL_FILE="$MAIL_FILE"
    nohup node server.js >> "$STATE_DIR/parse-server.out" 2>&1 < /dev/null &
    echo $! > "$PID_FILE"
  )
fi

for _ in $(seq 1 240); do
  if health; then ready; exit 0; fi
  if ! server_alive; then
    log "parse-server exited; last lines of $STATE_DIR/parse-server.out:"
    tail -n 30 "$STATE_DIR/parse-server.out" >&2
    exit 1
  fi
  sleep 0.5
done
log "parse-server did not answer $URL/health within 120 s"
exit 1
