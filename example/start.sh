#!/usr/bin/env bash
# Builds and installs the plugin, lays out the stand-in SDK, runs the example app's transform task
# with Debian's Gradle and Android Gradle plugin, then runs the app's main class on the JVM from the
# transform's output, so that the lines the callback injected show.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
missing=$(for package in gradle libgradle-android-plugin-java libjaxb-java aapt aidl zipalign; do
    dpkg -s "$package" >/dev/null 2>&1 || echo "$package"
done)
if [ -n "$missing" ]; then
    apt-get update -q
    apt-get install -y -q --no-install-recommends $missing
fi
mvn -B -q install -DskipTests
bash stubs/android-sdk.sh
export ANDROID_HOME=$root/target/android-sdk

# Debian's Gradle prints a stack trace for each system dependency it looks up: those stay in the log.
mkdir -p example/build
log=example/build/gradle.log
status=0
gradle --offline --no-daemon -q -p example transformClassesWithInjectorForDebug > "$log" 2>&1 || status=$?
grep -v -e '^\s' -e 'MavenResolverHook' "$log" || true
[ "$status" = 0 ] || exit "$status"

out=example/build/intermediates/transforms/injector/debug
java -cp "$({ find "$out/folders" -mindepth 3 -maxdepth 3 -type d; find "$out/jars" -name '*.jar'; } | paste -sd:)" demo.app.Main
