#!/bin/bash
# Starts the app's local hosts on 127.0.0.1, each tracked by its pid file in the run-time folder
# ($BEYOND_HOSTS_DIR, default target/hosts), with its log there:
#   PostgreSQL 15 private cluster :5433, mosquitto :1883, parse-server :1337/parse,
#   the device stand-in (UDP+TCP :50141, MQTT). Stop them with stubs/stop-hosts.sh.
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
RUN=${BEYOND_HOSTS_DIR:-$STUBS/../target/hosts}
mkdir -p "$RUN"
export BEYOND_HOSTS_DIR=$(cd "$RUN" && pwd)
RUN=$BEYOND_HOSTS_DIR
PGBIN=/usr/lib/postgresql/15/bin
AS=; [ "$(id -u)" = 0 ] && AS="runuser -u postgres --"   # postgres refuses to run as root

alive() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {   # name, readiness check
  for _ in $(seq 1 240); do
    if eval "$2" >/dev/null 2>&1; then echo "$1 up: pid $(cat "$RUN/$1.pid")"; return 0; fi
    alive "$1" || break
    sleep 0.25
  done
  echo "$1 did not start; see $RUN/$1.log" >&2
  exit 1
}
launch() {     # name, command...
  local name=$1; shift
  alive "$name" && return 0
  nohup "$@" < /dev/null > "$RUN/$name.log" 2>&1 &
  echo $! > "$RUN/$name.pid"
}

# PostgreSQL: its folder must be writable by the postgres user, else it goes under /tmp.
PGROOT=$(cat "$RUN/pgdir" 2>/dev/null || true)
if [ -z "$PGROOT" ]; then
  PGROOT=$RUN/pg
  mkdir -p "$PGROOT"
  [ -n "$AS" ] && chown postgres:postgres "$PGROOT"
  if ! $AS test -w "$PGROOT"; then
    PGROOT=$(mktemp -d /tmp/beyond-pg.XXXXXX)
    [ -n "$AS" ] && chown postgres:postgres "$PGROOT"
  fi
  echo "$PGROOT" > "$RUN/pgdir"
fi
if ! $AS "$PGBIN/pg_ctl" -D "$PGROOT/data" status > /dev/null 2>&1; then
  [ -f "$PGROOT/data/PG_VERSION" ] ||
    $AS "$PGBIN/initdb" -D "$PGROOT/data" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 > "$RUN/initdb.log"
  $AS "$PGBIN/pg_ctl" -D "$PGROOT/data" -l "$PGROOT/postgres.log" -w \
    -o "-c listen_addresses=127.0.0.1 -p 5433 -k $PGROOT" start > /dev/null
fi
head -1 "$PGROOT/data/postmaster.pid" > "$RUN/postgres.pid"
PSQL="psql -h 127.0.0.1 -p 5433 -U postgres -tAq"
[ "$($PSQL -c "SELECT 1 FROM pg_database WHERE datname = 'parse'")" = 1 ] || $PSQL -c "CREATE DATABASE parse"
echo "postgres up: pid $(cat "$RUN/postgres.pid")"

launch mosquitto mosquitto -c "$STUBS/mosquitto.conf"
wait_for mosquitto "port_open 1883"

for dir in parse-server device; do
  [ -d "$STUBS/$dir/node_modules" ] || (cd "$STUBS/$dir" && npm ci --no-audit --no-fund)
done

launch parse-server node "$STUBS/parse-server/index.js"
wait_for parse-server "curl -sf http://127.0.0.1:1337/parse/health"

launch device node "$STUBS/device/index.js" ${BEYOND_DEVICE_CONFIG:+"$BEYOND_DEVICE_CONFIG"}
wait_for device "grep -q 'device ready' '$RUN/device.log'"
echo "hosts up; run-time folder $RUN"
