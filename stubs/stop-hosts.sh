#!/bin/bash
# Stops what stubs/start-hosts.sh started, each by the pid in its pid file, then PostgreSQL by
# pg_ctl. Data and logs stay in the run-time folder ($BEYOND_HOSTS_DIR, default target/hosts).
STUBS=$(cd "$(dirname "$0")" && pwd)
RUN=${BEYOND_HOSTS_DIR:-$STUBS/../target/hosts}
[ -d "$RUN" ] || exit 0
AS=; [ "$(id -u)" = 0 ] && AS="runuser -u postgres --"

stop() {       # name, word that its command line holds
  local pid
  pid=$(cat "$RUN/$1.pid" 2>/dev/null) || return 0
  if kill -0 "$pid" 2>/dev/null && grep -q "$2" "/proc/$pid/cmdline" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "$1 stopped: pid $pid"
  fi
  rm -f "$RUN/$1.pid"
}

stop device device/index.js
stop parse-server parse-server/index.js
stop mosquitto mosquitto
PGROOT=$(cat "$RUN/pgdir" 2>/dev/null)
if [ -n "$PGROOT" ] && $AS /usr/lib/postgresql/15/bin/pg_ctl -D "$PGROOT/data" status > /dev/null 2>&1; then
  $AS /usr/lib/postgresql/15/bin/pg_ctl -D "$PGROOT/data" -m fast -w stop > /dev/null && echo "postgres stopped"
fi
rm -f "$RUN/postgres.pid"
