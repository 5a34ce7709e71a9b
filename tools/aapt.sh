#!/bin/bash
# Unpacks the libraries' AARs (classes into target/classes, res for aapt) and makes R and the
# resource package (target/resources.ap_) with Debian's aapt.
set -e
T="$1"; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-res"
RES=(-S src/main/res); PKGS=()
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aar-res/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null
    [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g'
  fi
  case "$n" in support-*) continue;; esac  # old support library: classes only (HelloCharts), its res clash with androidx
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I "$FW" --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"
