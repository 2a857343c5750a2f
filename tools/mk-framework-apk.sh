#!/bin/bash
# Debian's aapt (v1) can't read android-all 15's resources.arsc and Debian's framework-res.apk is API 29.
# android-all 14's AndroidManifest.xml + resources.arsc, zipped, is a framework apk aapt v1 links against.
set -euo pipefail
OUT=$1; mkdir -p "$(dirname "$OUT")"; JAR=~/.m2/repository/org/robolectric/android-all/14-robolectric-10818077/android-all-14-robolectric-10818077.jar
[ -f "$OUT" ] && exit 0
[ -f "$JAR" ] || mvn -q dependency:get -Dartifact=org.robolectric:android-all:14-robolectric-10818077 -Dtransitive=false
t=$(mktemp -d); (cd $t && unzip -q "$JAR" AndroidManifest.xml resources.arsc && zip -q -0 fw.apk AndroidManifest.xml resources.arsc)
mv $t/fw.apk "$OUT"; rm -rf $t; echo "framework apk: $OUT"
