#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs Maven resolved, puts their classes on
# the class path (target/classes), compiles the app's and the AARs' resources with Debian's aapt (v1)
# into target/resources.ap_ with the ids of the committed R.java files, writes the library packages'
# R classes and the keys Robolectric reads to find the manifest and the resource apk.
#   usage: android-resources.sh <project dir> <aar list from dependency:list> <framework-res.apk>
set -euo pipefail
base=$1 list=$2 framework=$3
t=$base/target
work=$t/aar gen=$t/generated-sources/r classes=$t/classes pub=$t/public-res/values
rm -rf "$work" "$gen" "$t/public-res"
mkdir -p "$work" "$gen" "$classes" "$pub" "$t/test-classes/com/android/tools"

res=() packages=()
for aar in $(grep -o '/[^ ]*\.aar' "$list" | sort -u); do
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2's <id name=.../> is <item type="id" .../> for aapt v1; android:lStar (API 31) is
    # unknown to the framework-res here, so it becomes a local attr with the same R field name.
    { grep -rl -e '<id name=' -e 'android:lStar' "$dir/res" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g'
    res+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case " ${packages[*]} " in *" $package "*) ;; *) packages+=("$package") ;; esac
  fi
done

rm -f "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA "$classes"/META-INF/*.DSA

# public.xml pins every id of the committed R classes (in style names `_` stands for `.`).
rjava=("$base/src/main/java/br/com/sysarix/R.java" "$base/src/main/java/androidx/recyclerview/R.java")
awk '/static final class/ { type = $5 }
     /public static int [A-Za-z_0-9]+ = 0x/ && type != "styleable" {
       name = $4; if (type == "style") gsub("_", ".", name); id = $6; sub(";", "", id)
       printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id }' "${rjava[@]}" | sort -u > "$t/public.lines"

aapt_package() {
  aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$t/public-res" -S "$base/src/main/res" "${res[@]}" "$@"
}
# Layout ids (@+id) come too late for aapt v1's check of public symbols: they are declared here too.
write_public() {
  { echo '<resources>'; cat "$t/public.lines" "$@"
    sed -n 's#.*type="id" name="\([^"]*\)".*#  <item type="id" name="\1"/>#p' "$t/public.lines"
    echo '</resources>'; } > "$pub/public.xml"
}

# First pass without pins lists the types; each type the R classes don't pin gets one entry pinned
# to a free type id (aapt v1 wants attr or nothing in slot 0x01).
mkdir -p "$t/symbols"
aapt_package -m -J "$t/symbols" --output-text-symbols "$t/symbols" -F "$t/symbols/pass1.ap_" >/dev/null
used=$(grep -o 'id="0x7f[0-9a-f][0-9a-f]' "$t/public.lines" | cut -c9-10 | sort -u)
pinned=$(grep -o 'type="[a-z]*"' "$t/public.lines" | cut -d'"' -f2 | sort -u)
next=2
: > "$t/public.extra"
for type in $(awk '$1 == "int" && $2 != "styleable" { print $2 }' "$t/symbols/R.txt" | sort -u); do
  grep -qx "$type" <<<"$pinned" && continue
  while grep -qx "$(printf %02x $next)" <<<"$used"; do next=$((next + 1)); done
  name=$(awk -v ty="$type" '$1 == "int" && $2 == ty { print $3; exit }' "$t/symbols/R.txt")
  printf '  <public type="%s" name="%s" id="0x7f%02x0000"/>\n' "$type" "$name" $next >> "$t/public.extra"
  next=$((next + 1))
done
write_public "$t/public.extra"

extra=$(printf '%s\n' "${packages[@]}" | grep -vx -e 'br.com.sysarix' -e 'androidx.recyclerview' | paste -sd: -)
aapt_package -m -J "$gen" --extra-packages "$extra" -F "$t/resources.ap_"
rm -f "$gen/br/com/sysarix/R.java" "$gen/androidx/recyclerview/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=br.com.sysarix
PROPS
