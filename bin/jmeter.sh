#!/bin/bash
# Starts Apache JMeter 5.6.3 with the two plug-ins in lib/ext. No argument: the GUI; else JMeter's own
# arguments, e.g. bin/jmeter.sh -n -t plan.jmx -l results.jtl
# The JMeter home is laid out from Maven Central under jmeter/target/jmeter (JMETER_HOME overrides it).
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
home=${JMETER_HOME:-$root/jmeter/target/jmeter}
if [ ! -f "$home/bin/ApacheJMeter.jar" ]; then
  mvn -B -q -f "$root/jmeter/pom.xml" package -Dhome="$home"
fi
if [ -z "$SKIP_PLUGIN_BUILD" ] || ! ls "$root"/00*/target/*.jar >/dev/null 2>&1; then
  mvn -B -q -f "$root/pom.xml" package -DskipTests
fi
mkdir -p "$home/lib/junit"
for m in "$root"/00*/target; do
  cp "$m"/*.jar "$m"/lib-ext/*.jar "$home/lib/ext/"
done
cd "$home/bin"
exec java ${JVM_ARGS} -jar "$home/bin/ApacheJMeter.jar" "$@"
