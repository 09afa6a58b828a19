#!/usr/bin/env python3
"""Links the app's resources with those of every AAR on the class path (run by Maven in generate-sources).

aapt v1 writes target/resources.ap_ (read by Robolectric, see src/test/resources) and an R.java for
each AAR package, compiled here into target/classes. The app's own R is the first commit's R.java;
values/public.xml pins its ids, so the one aapt writes for ai.quasafen.image is not compiled.
Usage: resources.py <class path>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP = "ai.quasafen.image"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
unpacked = os.path.join(target, "aar")
gen = os.path.join(target, "generated-r")
shutil.rmtree(unpacked, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)

res_dirs, packages = [], []
for jar in sys.argv[1].split(os.pathsep):
    aar = jar[:-4] + ".aar"
    if not (jar.endswith(".jar") and os.path.exists(aar)):
        continue
    out = os.path.join(unpacked, os.path.basename(jar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out, [n for n in z.namelist() if n.startswith("res/") or n == "AndroidManifest.xml"])
    with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
        packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    if not os.path.isdir(os.path.join(out, "res")):
        continue
    # aapt v1 knows neither <id name=...> nor the API 31 attribute android:lStar.
    for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
        with open(values, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r"<id\b", '<item type="id"', text).replace("</id>", "</item>")
        fixed = re.sub(r'[ \t]*<attr name="android:lStar"\s*/>\n?', "", fixed)
        if fixed != text:
            with open(values, "w", encoding="utf-8") as f:
                f.write(fixed)
    res_dirs.append(os.path.join(out, "res"))

os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
       "-S", os.path.join(root, "src/main/res")]
for d in res_dirs:
    cmd += ["-S", d]
extra = sorted(set(packages) - {APP})
cmd += ["--extra-packages", ":".join(extra), "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)

sources = [p for p in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
           if os.path.dirname(os.path.relpath(p, gen)) != APP.replace(".", "/")]
subprocess.run(["javac", "-nowarn", "-d", os.path.join(target, "classes"), *sources], check=True)
print(f"resources: linked {len(res_dirs)} AAR res folders, compiled {len(sources)} R classes")
