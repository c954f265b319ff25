#!/usr/bin/env bash
# The Android part of the Maven build, run by exec-maven-plugin in generate-sources (after the AARs are copied
# to target/aars): unpacks each AAR's classes into target/classes, links the app's and the AARs' resources with
# Debian's aapt (R.java and target/app.ap_, which Robolectric loads), writes BuildConfig, and copies the sources
# that are not on excluded-sources.txt to where the Kotlin and Java compilers read them.
set -euo pipefail
cd "$(dirname "$0")"
T=target
GEN=$T/generated-sources
# The app's classes are compiled anew each build, so that none left from an earlier build hides a missing one.
rm -rf "$GEN/app" "$GEN/r" $T/classes/com/renlator $T/test-classes/com/renlator
mkdir -p src/main/assets $T/classes $T/aar-x "$GEN/app" "$GEN/r/com/renlator/player"
res=()
pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    # aapt 1 reads neither aapt2's <id name="x"/> nor core's android:lStar (API 31): patch the copies.
    if [ -d "$d/res" ]; then
      { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
    fi
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && res+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$GEN/r" -F $T/app.ap_
app_id=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
cat > "$GEN/r/com/renlator/player/BuildConfig.java" <<JAVA
package com.renlator.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$app_id";
}
JAVA
grep -vE '^[[:space:]]*(#|$)' excluded-sources.txt | sed 's#^#./#' > $T/excluded.lst || true
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \)) | grep -vxF -f $T/excluded.lst \
  | tar -C src/main/java -cf - -T - | tar -C "$GEN/app" -xf -
# androidx/recyclerview/R$styleable.java (a project source) has the binary name of the R.styleable that aapt
# writes for androidx.recyclerview: aapt's styleable members, all but the RecyclerView array that the project
# class holds, move into the copied project class, so that one class holds both and recyclerview's code finds
# its fields at run time.
rv=$GEN/r/androidx/recyclerview/R.java
ps=$GEN/app/androidx/recyclerview/'R$styleable.java'
if [ -f "$rv" ] && [ -f "$ps" ]; then
  : > $T/rv-styleable.txt
  awk -v out=$T/rv-styleable.txt '
    /^    public static final class styleable \{/ { s = 1; next }
    s && /^    \};?$/ { s = 0; next }
    s && /public static final int\[\] RecyclerView = \{/ { skip = 1 }
    s && !skip { print > out }
    skip && /\};/ { skip = 0 }
    !s { print }' "$rv" > "$rv.tmp" && mv "$rv.tmp" "$rv"
  { sed '$d' "$ps"; cat $T/rv-styleable.txt; echo '}'; } > "$ps.tmp" && mv "$ps.tmp" "$ps"
fi
