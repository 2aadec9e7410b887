#!/usr/bin/env bash
# Run by Maven (antrun) in target/: unpacks the AARs copied to aar/, puts their classes into
# classes/, and makes R (in r/) and the resource package chat-sdk.ap_ with Debian's aapt.
set -e
res=() pkgs=()
for a in aar/*.aar; do
  d=x/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # aapt1 rejects AGP's <id name="..."/> in values
    sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' "$d"/res/values/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -J r -F chat-sdk.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
