#!/usr/bin/env bash
# Called by Maven at generate-sources. Unpacks the AARs that maven-dependency-plugin copied into
# target/aar (classes into target/classes, test-only ones into target/test-classes), makes R with
# Debian's aapt from the app's and the libraries' resources, writes BuildConfig, and points
# Robolectric at the packaged resources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
APP=com.elnoto.petphotodiarywithpetcare
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/android
mkdir -p $T/classes $T/test-classes $GEN

if [ ! -f $T/aar/.unpacked ]; then
  rm -rf $T/aar/x
  for kind in main test; do
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    for aar in $T/aar/$kind/*.aar; do
      dir=$T/aar/x/$(basename "$aar" .aar)
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
      done
      # aapt v1 reads none of these forms as the libraries write them
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
          -e 's#"@id/#"@+id/#g' {} +
      fi
    done
  done
  touch $T/aar/.unpacked
fi

res=() libs=()
for dir in $T/aar/x/*/; do
  if [ -s "$dir/R.txt" ] && [[ "$dir" != *monitor* && "$dir" != *idling* ]]; then
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    libs+=("$dir")
  fi
done

mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FRAMEWORK -J $GEN -F $T/resources.ap_ --output-text-symbols $T/r 2>&1 \
  | grep -v 'nothing matches overlay\|^    (' || true
# each library's R holds the symbols of its R.txt, with the values of the app's table
for dir in "${libs[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ "$pkg" = $APP ] && continue
  mkdir -p $GEN/${pkg//.//}
  awk -v pkg="$pkg" 'NR == FNR { k = $2 " " $3; $1 = $2 = $3 = ""; v[k] = substr($0, 4); next }
    { x = v[$2 " " $3]; if (x == "") x = ($1 == "int" ? "0" : "{}")  # gone from the newer libraries
      t[$2] = t[$2] "    public static " $1 " " $3 " = " x ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (k in t) printf "  public static final class %s {\n%s  }\n", k, t[k]
          print "}" }' $T/r/R.txt "$dir/R.txt" > $GEN/${pkg//.//}/R.java
done
[ -f $GEN/com/elnoto/petphotodiarywithpetcare/R.java ]

cat > $GEN/com/elnoto/petphotodiarywithpetcare/BuildConfig.java <<EOF
package $APP;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$APP";
}
EOF

mkdir -p $T/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
