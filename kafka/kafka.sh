#!/usr/bin/env bash
# Starts or stops a single-node Apache Kafka broker (KRaft) on 127.0.0.1:9092 for the tests.
# Usage: bash kafka/kafka.sh start|stop
set -eu
here=$(cd "$(dirname "$0")" && pwd)
target=$here/target
pidfile=$target/kafka.pid
port=9092

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

start() {
  if port_open "$port"; then
    echo "kafka: port $port is already taken" >&2
    exit 1
  fi
  mkdir -p "$target"
  mvn -q -B -f "$here/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.outputFile="$target/classpath.txt"
  local cp; cp=$(cat "$target/classpath.txt")
  rm -rf "$target/data" "$target/kafka.log"
  cat > "$target/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:$port
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$target/data
num.partitions=1
auto.create.topics.enable=true
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
share.coordinator.state.topic.replication.factor=1
share.coordinator.state.topic.min.isr=1
group.initial.rebalance.delay.ms=0
log.cleaner.dedupe.buffer.size=8388608
EOF
  local java_opts=(-Xmx512m "-Dlog4j2.configurationFile=$here/log4j2.properties" -cp "$cp")
  java "${java_opts[@]}" kafka.tools.StorageTool format \
    -t "$(java "${java_opts[@]}" kafka.tools.StorageTool random-uuid)" \
    -c "$target/server.properties" > /dev/null
  nohup java "${java_opts[@]}" kafka.Kafka "$target/server.properties" > "$target/kafka.log" 2>&1 &
  echo $! > "$pidfile"
  for _ in $(seq 1 120); do
    if grep -q "Kafka Server started" "$target/kafka.log" && port_open "$port"; then
      echo "kafka: started on 127.0.0.1:$port (pid $(cat "$pidfile"))"
      return 0
    fi
    if ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then
      break
    fi
    sleep 0.5
  done
  echo "kafka: did not start; log follows" >&2
  tail -n 40 "$target/kafka.log" >&2
  stop
  exit 1
}

stop() {
  [ -f "$pidfile" ] || return 0
  local pid; pid=$(cat "$pidfile")
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 60); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.5
    done
    kill -9 "$pid" 2>/dev/null || true
  fi
  rm -f "$pidfile"
  echo "kafka: stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
