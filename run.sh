#!/usr/bin/env bash
# Builds the MIDlet, starts the service stand-in on 127.0.0.1:8800 and the MIDlet in MicroEmulator
# on a 240x320 screen. The phone's files live under $FILEROOT (default ~/.microemulator/filesystem).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp target/classes server.Service 8800 target/service &
service=$!
trap 'kill $service 2>/dev/null' EXIT
java -Dfileroot="${FILEROOT:-$HOME/.microemulator/filesystem}" -cp "target/classes:$(cat target/cp.txt)" \
  org.microemu.app.Main --resizableDevice 240 320 cn.uc.application.app.WebClient
