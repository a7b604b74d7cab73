#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin, see pom.xml).
#   main: unzip the AARs from target/aar-files (classes into target/classes), rewrite their res for aapt 10 (ResFix),
#         generate view bindings (BindingGen), link resources with aapt (R.java, app-res.apk), write library R classes.
#   test: unzip the test AARs' classes from target/test-aar-files into target/test-classes.
# usage: android-prep.sh main|test BASEDIR BUILDDIR
set -euo pipefail
mode=$1; base=$2; build=$3
cd "$base"
pkg=co.valmera.app
fw=/usr/share/android-framework-res/framework-res.apk

extract() { # zip, destination dir (unzip is faster; jar comes with the JDK)
    mkdir -p "$2"
    if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$(realpath "$1")"); fi
}

unpack_classes() { # aar dir, classes dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        local d=$build/aars/$(basename "$aar" .aar)
        extract "$aar" "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$jar" ]; then extract "$jar" "$2"; fi
        done
    done
}

if [ "$mode" = test ]; then
    unpack_classes "$build/test-aar-files" "$build/test-classes"
    exit 0
fi

rm -rf "$build/aars" "$build/generated-sources/r" "$build/generated-sources/r-libs"
mkdir -p "$build/classes" "$build/generated-sources/r" "$build/generated-sources/r-libs"
unpack_classes "$build/aar-files" "$build/classes"

# aapt 10 (API 29) can't read parts of newer library resources: rewrite them
attrs=$build/framework-attrs.txt
[ -s "$attrs" ] || aapt dump resources "$fw" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$attrs"
java tools/ResFix.java "$build/aars" "$attrs" 29

java tools/BindingGen.java $pkg src/main/res "$build/app-res" "$build/generated-sources/binding"

resdirs=(-S "$build/app-res" -S "$build/aars/_resfix/res")
for d in "$build"/aars/*/res; do
    case $d in */_resfix/res) continue ;; esac
    if [ -n "$(ls -A "$d")" ]; then resdirs+=(-S "$d"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" "${resdirs[@]}" \
    --custom-package $pkg -J "$build/generated-sources/r" -F "$build/app-res.apk"

# R: nested classes not final (the library Rs extend them), ResFix's localised attrs get their real field names back
r=$build/generated-sources/r/${pkg//.//}/R.java
sed -i -e 's/public static final class /public static class /' -e 's/_resfix_android_/_android_/g' "$r"

# one R per library package, each nested class extending the app's: library bytecode reads R fields by getstatic
types=$(sed -n 's/^ *public static class \([a-z_]*\) {.*/\1/p' "$r")
for m in "$build"/aars/*/AndroidManifest.xml; do
    sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$m" | head -1
done | sort -u | while read -r lib; do
    [ "$lib" = $pkg ] && continue
    dir=$build/generated-sources/r-libs/${lib//.//}
    mkdir -p "$dir"
    {
        echo "package $lib;"
        echo "public final class R {"
        for t in $types; do echo "    public static final class $t extends $pkg.R.$t {}"; done
        echo "}"
    } > "$dir/R.java"
done
