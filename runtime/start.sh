#!/usr/bin/env bash
# Starts the greenframe runtime: an Equinox console with Spring DM, greenframe and the example bundle (Java 17).
# Builds the project first when runtime/target/equinox is missing or --build is given.
# Other arguments go to the JVM, e.g. -Dgreenframe.example.brokerPort=61617.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
if [ "$1" = "--build" ]; then build=1; shift; fi
if [ -n "$build" ] || [ ! -f "$root/runtime/target/equinox/osgi.jar" ]; then
	(cd "$root" && mvn -B -q install -DskipTests)
fi
cd "$root/runtime/target/equinox"
exec java -Dgreenframe.example.conf="$root/example/conf" \
	-Dgreentrack.maps.file="$root/example/conf/greentrack/maps.properties" \
	"$@" -jar osgi.jar -console -configuration configuration -clean
