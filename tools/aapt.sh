#!/bin/sh
# Turn the AARs that maven-dependency-plugin copied to target/aars/ into something javac,
# aapt (v1) and Robolectric can use. Run by exec-maven-plugin in generate-sources, from ${basedir}.
#   1. unzip each AAR into target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
#   2. rewrite the few AAPT2-only constructs in library res that aapt v1 rejects
#   3. aapt package: app res first, then every library res as an overlay; one R.java per library
#      package (--extra-packages); the app's own R is the hand-kept one, so aapt's copy is moved away.
set -eu
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=${APP_PACKAGE:-com.zaldetia.asis}
T=$PWD/target
GEN=$T/generated-sources/aapt

rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$T/classes" "$GEN"

unzip_to() { # <zip> <dir>
  if command -v unzip >/dev/null 2>&1; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

set --                # aapt arguments: -S <lib res> ...
pkgs=""               # library packages, ':'-separated
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip_to "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip_to "$j" "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then set -- "$@" -S "$d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  pkgs=$pkgs${pkgs:+:}$p
done
rm -rf "$T/classes/META-INF/MANIFEST.MF"
# PopupImageView's sources are kept in the app, and they read the app's resources through their own R
pkgs=$pkgs:com.kv.popupimageview

# AAPT2-only syntax -> aapt v1:
#   <id name="x"/>                          -> <item type="id" name="x"/>
#   <attr format="..." name="android:foo"/>  -> <attr name="android:foo"/> (framework attr redeclared)
#   "@id/x" forward references in XML files -> "@+id/x"
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find "$T/aar" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +

"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" \
  -S src/main/res "$@" \
  -J "$GEN" --extra-packages "$pkgs" \
  -F "$T/resources.ap_"

# aapt also wrote the app's R; the hand-kept src/main/java/.../R.java is the one that is compiled.
mv "$GEN/$(echo "$APP_PACKAGE" | tr . /)/R.java" "$T/aapt-app-R.java.txt"
