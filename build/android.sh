#!/usr/bin/env bash
# Android build steps Maven has no plugin for (see pom.xml):
# unzips the AARs onto the class path, links their resources with the app's through
# Debian's aapt into R and resources.ap_, then compiles the Kotlin sources with kotlinc.
set -euo pipefail
T="$1"; FRAMEWORK="$2"
cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/generated-sources/r"

res=(); pkgs=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/$n"
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    # androidx.test classes serve Robolectric only
    case "$n" in androidx.test*) out="$T/test-classes";; *) out="$T/classes";; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  fi
  case "$n" in androidx.test*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# kotlinc 1.2 can't read the Kotlin metadata inside android-all: give it android/** alone
cp=$(cat "$T/compile.classpath")
all=$(tr ':' '\n' <<<"$cp" | grep 'android-all' || true)
stripped="$T/kotlinc/android-stripped.jar"
if [ ! -f "$stripped" ]; then
  rm -rf "$T/kotlinc/android"; mkdir -p "$T/kotlinc/android"
  unzip -qo "$all" 'android/*' -d "$T/kotlinc/android"
  (cd "$T/kotlinc/android" && jar cf ../android-stripped.jar android)
  rm -rf "$T/kotlinc/android"
fi
kcp="${cp//$all/$stripped}:$T/classes"
stamp="$T/kotlin.stamp"
if [ -f "$stamp" ] && [ -z "$(find src/main/java stubs/sdk -name '*.kt' -newer "$stamp" 2>/dev/null)" ]; then exit 0; fi
java -cp "$T/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 1.8 -d "$T/classes" -classpath "$kcp" \
  src/main/java stubs/sdk "$T/generated-sources/r"
touch "$stamp"
