#!/usr/bin/env bash
# Starts the server replacement (unless one already listens on the port) and the app in the
# phone window, signed in as the given seeded user: bash run.sh [user] [password]
# Settings: IM_PORT (default 5222), PHONE_DIR (the phone's folder, default target/phone-<user>).
set -e
cd "$(dirname "$0")"
USER_NAME=${1:-alice}
PASSWORD=${2:-$USER_NAME}
PORT=${IM_PORT:-5222}
PHONE=${PHONE_DIR:-$PWD/target/phone-$USER_NAME}
[ -f target/classpath.txt ] || mvn -q package -DskipTests
if ! (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then
  java -cp target/stubs-classes imserver.ImServer stubs/server/seed.txt "$PORT" &
  sleep 1
fi
# the phone's file system is $PHONE/.microemulator/filesystem, with one root
mkdir -p "$PHONE/.microemulator/filesystem/root1"
exec java -Duser.home="$PHONE" -Dim.server=127.0.0.1:"$PORT" -Dim.user="$USER_NAME" -Dim.password="$PASSWORD" \
  -Dvideo.snapshot.encodings="encoding=jpeg&width=160&height=120 encoding=jpeg&width=320&height=240 encoding=jpeg&width=640&height=480" \
  -cp "target/stubs-classes:target/classes:$(cat target/classpath.txt)" \
  org.microemu.app.Main --appclassloader system --propertiesjad src/main/app.jad --impl org.microemu.cldc.file.FileSystem com.nimbuzz.Nimbuzz
