#!/usr/bin/env bash
# Stops the local stand-in for the app's Parse back end (stubs/parse-server) that start.sh
# started: the parse-server process (by its recorded pid) and the private PostgreSQL cluster.
# With --purge it then deletes the state directory (database, files, mail file, keys), so the
# next start begins with an empty server. Same settings as start.sh (PARSE_STATE_DIR).
set -uo pipefail

STATE_DIR="${PARSE_STATE_DIR:-/tmp/smartcontrol-parse}"
PGDATA="$STATE_DIR/pgdata"
PID_FILE="$STATE_DIR/parse-server.pid"

log() { echo "[parse-server stand-in] $*" >&2; }

if [ -f "$PID_FILE" ]; then
  pid="$(cat "$PID_FILE")"
  if kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q "server.js"; then
    kill -TERM "$pid"
    for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -0 "$pid" 2>/dev/null && kill -KILL "$pid"
    log "parse-server stopped (pid $pid)"
  fi
  rm -f "$PID_FILE"
fi

PG_BIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)"
if [ -n "$PG_BIN" ] && [ -f "$PGDATA/PG_VERSION" ]; then
  if [ "$(id -u)" = 0 ]; then AS_PG=(runuser -u postgres --); else AS_PG=(); fi
  if "${AS_PG[@]}" "$PG_BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
    "${AS_PG[@]}" "$PG_BIN/pg_ctl" -D "$PGDATA" -m fast -w stop >&2
    log "PostgreSQL stopped"
  fi
fi

if [ "${1:-}" = "--purge" ] && [ -f "$STATE_DIR/secrets.env" ]; then
  rm -rf "$STATE_DIR"
  log "removed $STATE_DIR"
fi
exit 0
