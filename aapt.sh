#!/bin/sh
# Unpacks the AARs, puts their classes beside the app's, and compiles the app's resources with theirs,
# writing every R class.
set -e
cd "$(dirname "$0")/target"
S=""; P=":com.aldenor.orpheodroidutils:com.aldenor.orpheodroidcontroller"
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d" classes; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes -x "META-INF/*"; done
  # The old support library only lends its classes; its resources would clash with androidx's.
  case "$d" in aar/support-*) continue;; esac
  [ -d "$d/res" ] || continue
  S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
[ -d ../src/main/assets ] && A="-A ../src/main/assets"
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $S ${A:-} -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${P#:}" -F resources.ap_
