#!/usr/bin/env bash
# Starts or stops the MongoDB stand-in (see MongoStandIn) on 127.0.0.1:27017 for the tests.
# Usage: bash stubs/mongo.sh start|stop
set -eu
here=$(cd "$(dirname "$0")" && pwd)
target=$here/target
pidfile=$target/mongo.pid
port=27017

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

start() {
  if port_open "$port"; then
    echo "mongo stand-in: port $port is already taken" >&2
    exit 1
  fi
  mvn -q -B -f "$here/pom.xml" compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.outputFile="$target/classpath.txt"
  nohup java -cp "$target/classes:$(cat "$target/classpath.txt")" com.jalnelin.stubs.mongo.MongoStandIn "$port" \
    > "$target/mongo.log" 2>&1 &
  echo $! > "$pidfile"
  for _ in $(seq 1 60); do
    if port_open "$port"; then
      echo "mongo stand-in: started on 127.0.0.1:$port (pid $(cat "$pidfile"))"
      return 0
    fi
    kill -0 "$(cat "$pidfile")" 2>/dev/null || break
    sleep 0.5
  done
  echo "mongo stand-in: did not start; log follows" >&2
  tail -n 40 "$target/mongo.log" >&2
  stop
  exit 1
}

stop() {
  [ -f "$pidfile" ] || return 0
  kill "$(cat "$pidfile")" 2>/dev/null || true
  rm -f "$pidfile"
  echo "mongo stand-in: stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
