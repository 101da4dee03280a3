#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (cwd = project basedir).
# Input: target/aars/*.aar and target/test-aars/*.aar (copied there by maven-dependency-plugin).
set -euo pipefail
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"  # aapt -J needs the dir to exist

# unzip is ~15x faster than `jar xf` (one JVM per archive: ~8 s vs 0.5 s here)
x() { # x <zip> <dir>
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi
}

# (a) unzip each AAR into a dir of the same name, and merge its classes.jar
#     (plus libs/*.jar) into the given classes dir
explode() { # explode <aar-dir> <classes-dir>
  local aar d j
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    [ -d "$d" ] || x "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then x "$j" "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
explode "$T/aars" "$T/classes"
explode "$T/test-aars" "$T/test-classes"

# (b) aapt: app res first (wins), then each AAR's res (overlays);
#     R.java for the app package + every AAR's package (--extra-packages)
res_args=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
  d=${aar%.aar}
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # the old support library is there for its classes only: its resources clash with androidx's
  case "$p" in android.support.*) continue ;; esac
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
pkgs+=(cl.uc.common)  # the project's own extra R package
extra=$(IFS=:; echo "${pkgs[*]}")
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
