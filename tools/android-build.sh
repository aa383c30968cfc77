#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars
# (classes onto the class paths, res for aapt), then runs Debian's aapt to make pt.beware.wdaa.R
# (and the R of each AAR) and the resources apk, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar-res" "$target/generated-sources/r"

res_args=()
packages=()
while IFS= read -r aar; do
  name=$(dirname "${aar#"$target/aars/"}" | tr / _)
  out="$target/aar-res/$name"
  dest="$target/classes"
  case "$aar" in */androidx/test/*) dest="$target/test-classes" ;; esac
  if [ ! -f "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"
    unzip -qo "$aar" -d "$out"
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$dest"
    for lib in "$out"/libs/*.jar; do
      [ -f "$lib" ] && unzip -qo "$lib" -d "$dest"
    done
    touch "$out/.done"
  fi
  # androidx (pulled in by play-services-base) duplicates the support library's resources
  case "$aar" in */androidx/*) continue ;; esac
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    res_args+=(-S "$out/res")
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done < <(find "$target/aars" -name '*.aar' | sort)

manifest="$base/src/main/AndroidManifest.xml"
if [ -f "$manifest" ]; then
  extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
  assets=()
  [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
  aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -J "$target/generated-sources/r" -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
    "${assets[@]}" -I "$framework" -F "$target/resources.ap_"
  # the first commit keeps its own pt.beware.wdaa.Manifest
  rm -f "$target/generated-sources/r/pt/beware/wdaa/Manifest.java"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=pt.beware.wdaa
PROPS
fi
