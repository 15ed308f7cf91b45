#!/usr/bin/env bash
# Unpacks the AARs, merges the assets, builds R.java for the app and every AAR package, and the resource table that Robolectric loads.
set -e
cd "$(dirname "$0")"
args=(); pkgs=()
for f in target/aar-files/*.aar; do
  d=target/aar/$(basename "$f" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../../$f")
  [ -d "$d/res" ] && args+=(-S "$d/res") && sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/values.xml 2>/dev/null || true
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p target/generated-sources/r
# aapt takes one asset folder: the app's assets merged with those of the AARs (threetenabp's time zones)
rm -rf target/assets && mkdir -p target/assets
for d in target/aar/*/assets src/main/assets; do [ -d "$d" ] && cp -r "$d"/. target/assets/; done
args+=(-A target/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --custom-package com.zenrivo.easysquare --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
