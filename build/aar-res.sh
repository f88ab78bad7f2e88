#!/usr/bin/env bash
# Unpacks the AARs copied by maven-dependency-plugin, puts their classes on the class path,
# makes their res/ digestible for aapt v1, and runs aapt (.ap_ + R classes for app and every library).
# usage: aar-res.sh <target dir> <app manifest> <app res dir> <min sdk> <target sdk>
set -eu   # no pipefail: 'grep -rl | xargs -r' must pass when grep finds nothing
T=$1; MANIFEST=$2; APPRES=$3; MINSDK=${4:-24}; TARGETSDK=${5:-34}
AAPT=${AAPT:-aapt}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
start=$(date +%s.%N)

rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/aar-res" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"

RES_ARGS=(); PKGS=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  d="$T/aar/$n"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  # 1. classes: compile/runtime AARs -> target/classes, test-only AARs (androidx.test*) -> target/test-classes
  case "$n" in androidx.test.*) cls="$T/test-classes";; *) cls="$T/classes";; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$cls"
  done
  case "$n" in androidx.test.*) continue;; esac
  # 2. library package (for --extra-packages) if the library has resources of its own
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  # 3. res/ copy, filtered for aapt v1
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/aar-res/$n"
    RES_ARGS+=(-S "$T/aar-res/$n")
  fi
done

# 4. app res/: filtered copy too; res/navigation/ (unknown to aapt v1) -> res/xml/ + an alias <item type="navigation">
rm -rf "$T/app-res"; cp -r "$APPRES" "$T/app-res"; APPRES="$T/app-res"
for nd in "$APPRES"/navigation*; do
  [ -d "$nd" ] || continue
  xd="$APPRES/xml${nd#"$APPRES"/navigation}"; mkdir -p "$xd" "$APPRES/values"
  { echo '<resources>'
    for g in "$nd"/*.xml; do
      b=$(basename "$g" .xml)
      [ -e "$xd/$b.xml" ] && { echo "aar-res: xml/$b.xml exists, cannot move navigation/$b.xml" >&2; exit 1; }
      mv "$g" "$xd/$b.xml"; echo "  <item type=\"navigation\" name=\"$b\">@xml/$b</item>"
    done
    echo '</resources>'; } > "$APPRES/values/zz_navigation_aliases.xml"
  rmdir "$nd"
done

# --- filters: aapt2-only syntax -> aapt v1 syntax (library res and the app's copy) ---
R="$T/aar-res $T/app-res"
# (a) <id name="x"/>  ->  <item type="id" name="x"/>
grep -rl --include='*.xml' '<id name=' $R | xargs -r perl -pi -e 's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g'
# (b) <attr name="android:foo" format="..."/> inside declare-styleable: aapt v1 rejects re-declaring a framework attr's format
grep -rl --include='*.xml' 'name="android:' $R | xargs -r perl -pi -e 's/<attr (format="[^"]*" )name="(android:[^"]+)"/<attr name="$2"/g; s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g'
# (c) <macro name="m">body</macro> (material 1.7+): inline every @macro/m, then drop the macro definitions
export MACROS="$T/aar-res/macros.txt"
grep -rh --include='*.xml' '<macro name=' $R | perl -ne 'print "$1\t$2\n" if /<macro name="([^"]+)">([^<]*)<\/macro>/' > "$MACROS"
if [ -s "$MACROS" ]; then
  grep -rl --include='*.xml' -e '@macro/' -e '<macro ' $R | xargs -r perl -i -e '
    open(M, "<", $ENV{MACROS}) or die; my %m; while(<M>){chomp; my($k,$v)=split /\t/; $m{$k}=$v;} close M;
    while(<>){ for my $i (1..5){ s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : die "unknown macro $1"/ge; }
               s/\s*<macro name="[^"]+">[^<]*<\/macro>//g; print; }' 
fi
# (d) qualifiers above the API level of Debian's framework-res (29): v30+ folders use @android:color/system_*, android:lStar...
find $R -mindepth 2 -maxdepth 2 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -print0 | xargs -0 -r rm -rf
# (e) framework attrs newer than API 29 named in declare-styleable: turn into a local attr android_X, so R.styleable.Foo_android_X
#     still exists (library code reads it; it just never has a value)
for a in lStar; do
  grep -rl --include='*.xml' "<attr name=\"android:$a\"" $R | xargs -r perl -pi -e "s/<attr name=\"android:$a\"\\s*\\/>/<attr name=\"android_$a\" format=\"float\"\\/>/g"
done
# (f) aapt v1 needs an id defined (@+id) before a file uses it as @id/ (aapt2 does not)
grep -rl --include='*.xml' '"@id/' $R | grep -v '/values' | xargs -r perl -pi -e 's/"\@id\//"\@+id\//g'
# (g) aapt v1 only takes a fraction as <item type="dimen">, not as <dimen>30%</dimen>
grep -rl --include='*.xml' '%</dimen>' $R | xargs -r perl -pi -e 's/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g'
# (h) pin the ids of the first commit's R.java files (app resources that res/ defines, every id, recyclerview's)
python3 "$(dirname "$0")/gen-public-xml.py" "$(dirname "$0")/../src/main/java" "$T/app-res" "$T/aar-res"
prep=$(date +%s.%N)

# --- aapt v1 ---
IFS=:; EXTRA="${PKGS[*]}"; unset IFS
mkdir -p "$T/aapt"
"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  --min-sdk-version "$MINSDK" --target-sdk-version "$TARGETSDK" \
  -M "$MANIFEST" -S "$APPRES" "${RES_ARGS[@]}" \
  -I "$FW" \
  -J "$T/generated-sources/aapt" --extra-packages "$EXTRA" \
  --output-text-symbols "$T/aapt" \
  -F "$T/aapt/app.ap_" ${AAPT_EXTRA:-}
rm -f "$T/classes/META-INF/MANIFEST.MF"
# the first commit's own R classes are compiled as they are: drop aapt's copies
rm -f "$T/generated-sources/aapt/com/peldalia/qiangke/R.java" "$T/generated-sources/aapt/androidx/recyclerview/R.java"
end=$(date +%s.%N)
echo "aar-res: ${#PKGS[@]} library R packages; unpack+filter $(awk "BEGIN{print $prep - $start}")s, aapt $(awk "BEGIN{print $end - $prep}")s"
