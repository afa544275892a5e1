#!/usr/bin/env bash
# Build step run by maven-antrun in generate-sources: unpacks the AAR dependencies that
# maven-dependency-plugin copied (their classes into the class path folders), then runs aapt over
# the app's resources and theirs, making R.java and target/resources.ap_ for Robolectric.
set -euo pipefail
T="$1"; FRAMEWORK="$2"
cd "$(dirname "$0")/.."
GEN="$T/generated-sources/r"; ASSETS="$T/merged-assets"
mkdir -p "$GEN" "$ASSETS" "$T/classes" "$T/test-classes"
unpack() { # <aar> <classes folder>
	local d="$T/aar/$(basename "$1" .aar)"
	rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
	for j in "$d/classes.jar" "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$2"
	done
	[ -d "$d/assets" ] && cp -r "$d/assets/." "$ASSETS/"
	return 0
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done
[ -d src/main/assets ] && cp -r src/main/assets/. "$ASSETS/"
RES=(-S src/main/res); PKGS=()
# Library resources in link order: the app's first, then these, then the stand-ins'.
for n in appcompat-v7 recyclerview-v7 materialprogressbar core library-1.5.4 dexter preferencefragment; do
	for d in "$T"/aar/*"$n"*; do
		[ -d "$d" ] || continue
		[ -d "$d/res" ] && RES+=(-S "$d/res")
		PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	done
done
[ -d stubs/res ] && RES+=(-S stubs/res)
aapt package -f -m --auto-add-overlay -J "$GEN" -M src/main/AndroidManifest.xml "${RES[@]}" \
	--extra-packages "$(IFS=:; echo "${PKGS[*]}")" -A "$ASSETS" -I "$FRAMEWORK" -F "$T/resources.ap_"
