#!/bin/bash
# Unpacks the AARs copied to target/dependency/<scope>/ and runs aapt for R and the resource apk.
set -eu
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
for aar in $t/dependency/*/*.aar; do
	scope=$(basename "$(dirname "$aar")")
	d=$t/aar/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$d"
	out=$t/classes
	if [ "$scope" = test ]; then out=$t/test-classes; fi
	for jar in "$d"/classes.jar "$d"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
	done
	if [ "$scope" != test ]; then
		if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
	--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
	-J $t/generated-sources/r -F $t/suratalkhafiterlengkap.ap_
