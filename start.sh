#!/usr/bin/env bash
# Starts Pyton in MicroEmulator's window as a 240x400 touch phone: builds the game when it is
# not built, starts the game server stand-in from stubs/ on a loopback port (PYTON_PORT, 8088)
# and puts the stand-ins on the emulator's class path. No display: xvfb-run bash start.sh
set -e
cd "$(dirname "$0")"
[ -f target/pyton.jar ] || mvn -B -q package -DskipTests
EMULATOR=${EMULATOR:-$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar}
PORT=${PYTON_PORT:-8088}
java -cp "target/classes:$EMULATOR" server.GameServer "$PORT" &
trap 'kill $!' EXIT
cat > target/pyton.jad <<JAD
MIDlet-1: Pyton,,pl.calmetix.pyton.MainMidlet
MIDlet-Jar-URL: pyton.jar
MIDlet-Name: Pyton
MIDlet-Vendor: Calmetix
MIDlet-Version: 1.0
MicroEdition-Profile: MIDP-2.0
MicroEdition-Configuration: CLDC-1.1
Pyton-Serwer: http://127.0.0.1:$PORT/
JAD
java -cp "$EMULATOR:target/pyton-stubs.jar" org.microemu.app.Main --resizableDevice 240 400 \
  --appclasspath target/pyton.jar pl.calmetix.pyton.MainMidlet --propertiesjad target/pyton.jad
