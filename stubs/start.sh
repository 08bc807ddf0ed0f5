#!/usr/bin/env bash
# Stand-in installation: sets up target/app as an installation folder of the stand-in application
# (stubs/StandInApplication.java) and runs the built starter jar there with the given arguments.
# What target/app already holds stays, so files dropped into target/app/update/temp apply at this start.
set -e
cd "$(dirname "$0")/.."
[ -f target/application-starter-1.0.jar ] || mvn -q -B package -DskipTests
mkdir -p target/app/taxClasses target/app/update/temp
[ -f target/app/taxClasses/classLoader.txt ] || cp stubs/classLoader.txt target/app/taxClasses/
[ -d target/app/taxClasses/standin ] || javac -d target/app/taxClasses/standin stubs/StandInApplication.java
cd target/app
exec java -jar ../application-starter-1.0.jar "$@"
