#!/usr/bin/env bash
# Builds every module and runs every test: starts the Kafka broker and the MongoDB stand-in the
# tests use, and stops both afterwards, also when the build fails.
set -u
cd "$(dirname "$0")"
stop_all() {
  bash stubs/mongo.sh stop
  bash kafka/kafka.sh stop
}
trap stop_all EXIT
bash kafka/kafka.sh start || exit 1
bash stubs/mongo.sh start || exit 1
mvn -B verify "$@"
