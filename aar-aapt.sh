#!/bin/bash
# Run by exec-maven-plugin (generate-sources) in the project directory, after
# maven-dependency-plugin copied every AAR dependency to target/aar/<scope>/.
#  1. unpack each AAR; its classes.jar (and libs/*.jar) are extracted into target/classes
#     (test-scope AARs: target/test-classes), which puts them on the compile and test class paths;
#  2. aapt: R.java for the app, for com.lanrozo and for every library AAR that ships resources,
#     plus target/resources.ap_, the resource apk that Robolectric loads.
# Only the JDK's jar tool and Debian's aapt (+ android-framework-res) are needed.
set -euo pipefail
T=${1:-$PWD/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

RES=() PKGS=(com.lanrozo)
for scope in compile runtime provided test; do
  [ -d "$T/aar/$scope" ] || continue
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$dest" && jar xf "$jar"); fi
    done
    # resources (and an R class in the library's package) only from AARs that ship with the app;
    # provided-scope AARs are compile-only: classes, no resources
    if { [ $scope = compile ] || [ $scope = runtime ]; } && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      RES+=(-S "$d/res")
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
CMD=(aapt package -f -m --auto-add-overlay
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}"
  -I "$FRAMEWORK"
  -J "$T/generated-sources/r"
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
  -F "$T/resources.ap_")
echo "${CMD[*]}" > "$T/aapt-command.txt"
"${CMD[@]}"
