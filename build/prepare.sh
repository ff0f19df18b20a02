#!/usr/bin/env bash
# Puts the AAR libraries' classes on the class paths and makes R and the resource package with aapt.
set -euo pipefail
t=target
extract() { # $1 aar folder, $2 classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local w=$t/aar-x/$(basename "$aar" .aar)
    [ -d "$w" ] || { mkdir -p "$w"; unzip -q -o "$aar" -d "$w"; }
    for j in "$w"/classes.jar "$w"/libs/*.jar; do
      [ -e "$j" ] || continue
      unzip -qq -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]
    done
  done
}
if [ ! -e $t/aars.done ]; then
  extract $t/aars/main $t/classes
  extract $t/aars/test $t/test-classes
  touch $t/aars.done
fi
args=() pkgs=()
rm -rf $t/libres
for aar in $t/aars/main/*.aar; do
  w=$t/aar-x/$(basename "$aar" .aar)
  [ -s "$w/R.txt" ] && [ -d "$w/res" ] || continue
  r=$t/libres/$(basename "$w")/res
  mkdir -p "$r"
  for d in "$w"/res/*; do
    [[ $(basename "$d") != layout-* && $(basename "$d") =~ -v([0-9]+) ]] && [ "${BASH_REMATCH[1]}" -ge 30 ] && continue
    cp -r "$d" "$r/"
  done
  find "$r" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
  args+=(-S "$r")
  pkgs+=("$(tr '\n' ' ' < "$w/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
