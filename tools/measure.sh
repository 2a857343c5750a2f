#!/bin/bash
# measure.sh: compiles every file of src/main/java (Kotlin, then javac alone) and prints the errors per package.
# Logs go to logs/. Kotlin errors stop Maven before javac, hence two runs; the javac run lacks Kotlin's classes.
set -uo pipefail
cd "$(dirname "$0")/.."; mkdir -p logs
export MAVEN_OPTS="${MAVEN_OPTS:-} -Xmx8g -Xss4m"
mvn -B -Pmeasure -pl app -am compile > logs/measure-kotlin.log 2>&1
mvn -B -Pmeasure -pl app -am compile -Dkotlin.phase=none > logs/measure-javac.log 2>&1
python3 tools/measure-summary.py logs/measure-kotlin.log logs/measure-javac.log | tee logs/measure-summary.txt
