#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied and links the app's resources with the AAR libraries' res/ using Debian's aapt: writes R.java for the app
# and every library package, BuildConfig.java, the resource package and Robolectric's test_config.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$target/aar-res"

for file in "$target"/aar/*.aar; do
  [ -d "${file%.aar}" ] || unzip -q -o "$file" -d "${file%.aar}"
done

libs=() packages=(app.ui)
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res=$target/aar-res/$name
  if [ ! -d "$res" ]; then
    # aapt 1 rejects what aapt 2 accepts: rewrite <id/> items, android:* attr formats and forward @id refs.
    cp -r "$dir/res" "$res"
    find "$res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  libs+=(-S "$res")
  packages+=("$package")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${libs[@]}" --extra-packages "$extra" -I "$framework" \
  -F "$target/resources.ap_"

mkdir -p "$gen/gratis/zu/verschenken"
cat > "$gen/gratis/zu/verschenken/BuildConfig.java" <<JAVA
package gratis.zu.verschenken;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "gratis.zu.verschenken";
  public static final String APP_NAME = "$(grep -o '<string name="app_name">[^<]*' "$root/src/main/res/values/strings.xml" | cut -d'>' -f2)";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
JAVA

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=gratis.zu.verschenken
PROPS
