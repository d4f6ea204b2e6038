#!/bin/sh
# Runs Maven 3.9, which Tycho 4 needs. The first run unpacks it from the Maven registry with the
# system's mvn into .mvn/dist (ignored by git); later runs reuse it.
set -e
base=$(cd "$(dirname "$0")" && pwd)
version=3.9.11
home="$base/.mvn/dist/apache-maven-$version"
if [ ! -x "$home/bin/mvn" ]; then
  mkdir -p "$base/.mvn"
  # run outside the project, so that the system's Maven does not load the Tycho extension
  (cd "$base/.mvn" && mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
    -Dartifact="org.apache.maven:apache-maven:$version:zip:bin" -DoutputDirectory="$base/.mvn/dist")
fi
exec "$home/bin/mvn" -f "$base/pom.xml" "$@"
