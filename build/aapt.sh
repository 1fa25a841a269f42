#!/bin/bash
# Unpacks the support library AARs (classes.jar into the classes, res/ to aapt) and runs Debian's
# aapt: it makes br.com.cynorel.lib.R and the support libraries' R classes, and the resources apk
# that Robolectric reads through com/android/tools/test_config.properties.
set -e
out="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
gen="$out/generated-sources/r"
mkdir -p "$out/classes" "$gen" "$out/aapt"
res_args=()
packages=""
for aar in "$out"/aar/*.aar; do
	name="$(basename "$aar" .aar)"
	dir="$out/aar/$name"
	if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
		rm -rf "$dir"; mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		if [ -f "$dir/classes.jar" ]; then
			unzip -q -o "$dir/classes.jar" -d "$out/classes" -x "META-INF/*" || [ $? -eq 11 ]
		fi
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
		packages="$packages:$pkg"
	fi
done
rm -rf "$out/aapt/gen"; mkdir -p "$out/aapt/gen"
aapt package -f -m -J "$out/aapt/gen" -M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
	--custom-package br.com.cynorel.lib --extra-packages "${packages#:}" \
	-F "$out/aapt/resources.apk"
# keep only the R classes (the committed Manifest.java stays the only one)
rm -rf "$gen"; mkdir -p "$gen"
(cd "$out/aapt/gen" && find . -name R.java -exec cp --parents {} "$gen" \;)
mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/aapt/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=br.com.cynorel.lib
PROPS
