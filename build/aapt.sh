#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin listed in target/aars.txt, puts their classes on the class paths
# (target/classes, or target/test-libs, which surefire adds, for test-scoped ones) and links the app's resources with
# theirs through Debian's aapt, which writes R.java for ru.jalremex and each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-libs $T/generated-sources/r $T/aar
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main pom.xml build -newer $T/resources.ap_ -not -name '*.java' | head -1)" ]; then
    exit 0
fi
res=() pkgs=()
while read -r line; do
    line=${line%% -- *}
    path=${line##*:}
    [[ $path == *.aar ]] || continue
    scope=$(awk -F: '{print $(NF-1)}' <<<"$line")
    dir=$T/aar/$(basename "$path" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$path" -d "$dir"
    dest=$T/classes; [ "$scope" = test ] && dest=$T/test-libs
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        # aapt1 rejects a few newer forms in these resources: rewrite them in the unpacked copy
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
        find "$dir/res" -path '*layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done < $T/aars.txt
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
