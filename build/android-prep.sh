#!/usr/bin/env bash
# Called by exec-maven-plugin (app module, generate-sources). Args: <app target dir> <repo root> <aar dir> <app package> <excluded list>
# <aar dir>/<g>.<a>/ was filled by dependency:unpack in android-libs. This script:
# 1) rewrites aapt2-only forms in AAR res so aapt (v1) accepts them
# 2) aapt: R.java for the app package and every AAR package (--extra-packages) + resource apk target/resources.ap_
# 3) unzips test-only AAR classes (androidx.test monitor etc.) into target/test-classes
# 4) writes com/android/tools/test_config.properties (Robolectric binary resources)
# 5) copies src/main/java, less the paths in <excluded list>, to generated-sources/main for the compilers
set -euo pipefail
T="$1"; BASE="$(cd "$2" && pwd)"; AAR="$3"; PKG="$4"; EXCLUDED="$5"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
RES_ARGS=(); PKGS=()
for d in "$AAR"/*/; do
  case "$d" in */files/) continue ;; esac
  d="${d%/}"; [ "$(basename "$d")" = test ] && continue
  if [ -d "$d/res" ] && [ ! -f "$d/.fixed" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    touch "$d/.fixed"
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  p="$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
done
mkdir -p "$T/test-classes"
for j in "$AAR"/test/*/classes.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' -d "$T/test-classes"; done
APP_RES=(); [ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
EXTRA="$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$T/generated-sources/r" -M "$BASE/src/main/AndroidManifest.xml" \
  "${APP_RES[@]}" "${RES_ARGS[@]}" -I "$FRAMEWORK" \
  --custom-package "$PKG" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
rm -rf "$T/generated-sources/main"; cp -r "$BASE/src/main/java" "$T/generated-sources/main"
{ grep -v -e '^#' -e '^\s*$' "$EXCLUDED" || true; } | while read -r f; do rm -rf "$T/generated-sources/main/$f"; done
