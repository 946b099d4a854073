#!/bin/bash
# Links src/main/res, the manifest and the assets with aapt2 into target/resources.ap_ (the package
# Robolectric reads; argument: the build directory) and fails when an id differs from the committed R.java files.
# work-runtime's res (unzipped by the pom's unpack-aars) is linked in too, as Gradle merges a library's
# resources into the app: its 4 bools take new ids (--stable-ids keeps the committed ones) and its R class
# (androidx.work.R, with the app's ids) is compiled into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
target=${1:-target}
out=$target/res
rm -rf "$out" && mkdir -p "$out"
framework=/usr/share/android-framework-res/framework-res.apk
aapt2 compile --dir src/main/res -o "$out/res.zip"
aapt2 compile --dir "$target/aar/work-runtime/res" -o "$out/work-runtime.zip"
awk '/static final class/ {type=$5} /static final int/ {sub(";", "", $7); print "me.zaza.reader:" type "/" $5 " = " $7}' \
  src/main/java/me/zaza/reader/R.java > "$out/stable-ids.txt"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -o "$target/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
  "${assets[@]}" --warn-manifest-validation --stable-ids "$out/stable-ids.txt" --java "$out/java" \
  --extra-packages androidx.work --output-text-symbols "$out/R.txt" "$out/res.zip" "$out/work-runtime.zip"
javac -d "$target/classes" "$out/java/androidx/work/R.java"
# Dated as the unzipped AAR classes are, so the test compile sees no changed dependency.
touch -d 1980-01-01 "$target"/classes/androidx/work/R*.class
awk '$2 != "bool" {print $2, $3, $4}' "$out/R.txt" | sort > "$out/linked.txt"
for r in src/main/java/me/zaza/reader/R.java src/main/java/com/talnotia/skazka/update/android/R.java; do
  awk '/static final class/ {type=$5} /static final int/ {sub(";", "", $7); print type, $5, $7}' "$r" | sort > "$out/committed.txt"
  if ! diff -u "$out/committed.txt" "$out/linked.txt"; then
    echo "resource ids differ from $r" >&2
    exit 1
  fi
done
