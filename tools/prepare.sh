#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: writes the greenDAO model classes, unpacks the AARs that
# Maven copied to target/aar (and target/test-aar) onto the class path, and makes R.java and
# target/resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/generated-sources/r $t/generated-sources/greendao $t/aar-unpacked
mkdir -p $t/generated-sources/r $t/generated-sources/greendao $t/aar-unpacked $t/classes $t/test-classes

java -cp "$t/model-generator/*" tools/ModelSchema.java $t/generated-sources/greendao

res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar $t/test-aar/*.aar; do
    [ -f "$aar" ] || continue
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    classes=$t/classes
    case "$aar" in $t/test-aar/*) classes=$t/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $classes; fi
    done
    [ "$classes" = $t/classes ] || continue
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="x"/>
        grep -rlZ '<id name=' "$dir/res" | xargs -0 -r sed -i 's/<id name=/<item type="id" name=/g' || true
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    --ignore-assets '!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~:!values-v31' \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
