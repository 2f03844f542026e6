#!/usr/bin/env python3
"""The build's Android step (run by Maven in generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on one folder
(target/aar-classes) that the compile and test class paths name, rewrites the parts of the library
resources that Debian's aapt v1 rejects, links src/main/res with them against framework-res.apk,
writes the app's R and each library's R, and the properties that Robolectric reads.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
aars, unpacked = os.path.join(target, "aar"), os.path.join(target, "aar-unpacked")
classes, gen = os.path.join(target, "aar-classes"), os.path.join(target, "generated-sources", "r")
symbols, config = os.path.join(target, "r-txt"), os.path.join(target, "robolectric-config")
framework = "/usr/share/android-framework-res/framework-res.apk"
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")

for d in (unpacked, classes, gen, symbols, config):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)


def rewrite(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    return macros, text


libs, all_macros = [], {}
for aar in sorted(glob.glob(os.path.join(aars, "*.aar"))):
    out = os.path.join(unpacked, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
    libs.append((out, package))
    for path in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
        macros, text = rewrite(open(path, encoding="utf-8").read())
        all_macros.update(macros)
        open(path, "w", encoding="utf-8").write(text)

for out, _ in libs:
    for path in glob.glob(os.path.join(out, "res", "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        new = re.sub(r"@macro/([\w.]+)", lambda m: all_macros[m.group(1)], text)
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        new = re.sub(r'<id name="', '<item type="id" name="', new)
        new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        new = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r"<attr \1", new)
        if "/layout" in path:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(path, "w", encoding="utf-8").write(new)

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "--max-res-version", "29",
           "-M", manifest, "-I", framework, "-S", os.path.join(base, "src", "main", "res")]
for out, _ in libs:
    if os.path.isdir(os.path.join(out, "res")):
        command += ["-S", os.path.join(out, "res")]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    command += ["-A", assets]
command += ["-J", gen, "--output-text-symbols", symbols, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)

rows = [line.split(" ", 3) for line in open(os.path.join(symbols, "R.txt")).read().splitlines()]
values = {(kind, name): (java, value) for java, kind, name, value in rows}
for out, package in libs:
    own = os.path.join(out, "R.txt")
    if not os.path.exists(own) or package == "com.prirorio.xfiles":
        continue
    kinds = {}
    for line in open(own).read().splitlines():
        java, kind, name = line.split(" ", 3)[:3]
        if (kind, name) in values:
            kinds.setdefault(kind, []).append(name)
    body = "".join(
        "    public static final class %s {\n%s    }\n" % (kind, "".join(
            "        public static %s %s = %s;\n" % (values[kind, n][0], n, values[kind, n][1]) for n in sorted(set(names))))
        for kind, names in sorted(kinds.items()))
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w").write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))

tools = os.path.join(config, "com", "android", "tools")
os.makedirs(tools)
open(os.path.join(tools, "test_config.properties"), "w").write(
    "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.prirorio.xfiles\n"
    % (manifest, os.path.join(target, "resources.ap_")))
