# Run by Maven in initialize: the resource APK, then, once, the libraries of aar.lock (G:A:V:type).
set -e
mkdir -p target/aar/r target/classes
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_
[ -f target/aar.done ] && exit 0
while read -r a; do mvn -q -B dependency:copy -Dartifact="$a" -DoutputDirectory=target/aar; done < aar.lock
k=0
for f in target/aar/*.aar; do
  d=target/aar/x && rm -rf $d && unzip -q "$f" classes.jar R.txt AndroidManifest.xml -d $d || true
  [ -f $d/classes.jar ] && mv $d/classes.jar "${f%.aar}.jar"
  [ -s $d/R.txt ] || continue
  k=$((k + 1)) && mkdir target/aar/r/$k
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  # A unique id for each int; a styleable int keeps its index, an int[] its values.
  awk -v p="$p" -v b=$((0x7f000000 + k * 65536)) '
    { c[$2] = c[$2] "public static final " $1 " " $3 " = " ($1 == "int[]" ? substr($0, index($0, "{")) : $2 == "styleable" ? $4 : b + NR) ";\n" }
    END { print "package " p ";\npublic final class R {"; for (t in c) print "public static final class " t " {\n" c[t] "}"; print "}" }
  ' $d/R.txt > target/aar/r/$k/R.java
done
for j in target/aar/*.jar; do unzip -q -o "$j" -d target/classes; done
rm -f target/classes/module-info.class
javac -nowarn -d target/classes target/aar/r/*/R.java
touch target/aar.done
