#!/usr/bin/env bash
# Stand-in for the Android SDK, which no registry here serves: lays out in DIR (default
# target/android-sdk) the smallest SDK folder that the Android Gradle plugin 2.2.2 takes.
# platforms/android-16/android.jar is Maven Central's com.google.android:android:4.1.1.4 with the
# JDK's own java/** classes added, since the plugin hands android.jar to javac as its boot class
# path; build-tools/29.0.3 links Debian's aapt, aapt2, aidl and zipalign, and holds an llvm-rs-cc
# that only refuses, since the plugin looks for it even in an app without RenderScript. There is
# no dx, so a build can go as far as the class transforms, not to a dex file or an APK.
set -euo pipefail
sdk=$(realpath -m "${1:-$(dirname "$0")/../target/android-sdk}")
[ -f "$sdk/platforms/android-16/android.jar" ] && exit 0
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
platform=$sdk/platforms/android-16
tools=$sdk/build-tools/29.0.3
work=$sdk/work
mkdir -p "$platform" "$tools" "$work"

mvn -B -q dependency:copy -Dartifact=com.google.android:android:4.1.1.4 -DoutputDirectory="$work"
jmod extract --dir "$work/jdk" "$java_home/jmods/java.base.jmod"
(cd "$work/jdk/classes" && jar uf "$work/android-4.1.1.4.jar" java)
printf 'AndroidVersion.ApiLevel=16\nPkg.Revision=1\nPlatform.Version=4.1.2\n' > "$platform/source.properties"
printf 'ro.build.version.sdk=16\nro.build.version.release=4.1.2\n' > "$platform/build.prop"

for tool in aapt aapt2 aidl zipalign; do
    ln -sf "$(command -v $tool)" "$tools/$tool"
done
printf '#!/bin/sh\necho "the stand-in SDK has no RenderScript compiler" >&2\nexit 1\n' > "$tools/llvm-rs-cc"
chmod +x "$tools/llvm-rs-cc"
printf 'Pkg.Revision=29.0.3\n' > "$tools/source.properties"
mv "$work/android-4.1.1.4.jar" "$platform/android.jar"
rm -rf "$work"
