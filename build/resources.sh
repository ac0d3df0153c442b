#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aars and links the app's and the
# libraries' resources with aapt into R.java sources and target/resources.apk (Robolectric loads it).
# Usage: build/resources.sh <target dir>
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack_classes() { # $1 aar, $2 unpack dir, $3 classes dir
  unzip -qo "$1" -d "$2"
  for jar in "$2"/classes.jar "$2"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$3"
  done
  return 0
}

for aar in "$target"/aars/test/*.aar; do
  [ -f "$aar" ] && unpack_classes "$aar" "$work/test-$(basename "$aar" .aar)" "$target/test-classes"
done

res_args=(-S "$root/src/main/res")
packages=()
# material first: where two libraries define one resource, the leftmost -S wins
aars=("$target"/aars/main/material-*.aar)
for aar in "$target"/aars/main/*.aar; do [[ $aar == */material-* ]] || aars+=("$aar"); done
for aar in "${aars[@]}"; do
  dir=$work/$(basename "$aar" .aar)
  unpack_classes "$aar" "$dir" "$target/classes"
  [ -d "$dir/res" ] || continue
  # aapt v1 does not take <id name="x"/>; the same id as an <item> passes
  { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # RecyclerView keeps its own R$attr and R$styleable in src/main/java
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.recyclerview ]; then
    packages+=("$package")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.apk"
