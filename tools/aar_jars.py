#!/usr/bin/env python3
"""Makes the AAR dependencies usable by Maven (see .mvn/aar-handler).

Maven asks for every AAR as G/A/V/A-V.jar. This asks Maven which artifacts it can't resolve,
downloads those as AARs through a throw-away POM outside the project (so the extension is not
loaded there), and writes each AAR's classes.jar (merged with any libs/*.jar) as A-V.jar beside
the .aar in the local repository. It loops until the project resolves. Run it from the project root.
"""
import os
import re
import subprocess
import sys
import tempfile
import zipfile

REPO = os.path.expanduser(os.environ.get("MAVEN_REPO", "~/.m2/repository"))
DEP = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1"


def missing():
    out = subprocess.run(["mvn", "-B", f"{DEP}:resolve"], capture_output=True, text=True).stdout
    found = set()
    for line in out.splitlines():
        for part in re.findall(r"could not be resolved: (.*?)(?:: Could not find|$)", line):
            found.update(re.findall(r"([\w.\-]+):([\w.\-]+):(?:jar|aar):([\w.\-]+)", part))
    if not found and "BUILD SUCCESS" not in out:
        sys.exit("dependency:resolve failed:\n" + out[-4000:])
    return found


def fetch_aars(coords):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        "<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        "</exclusion></exclusions></dependency>" for g, a, v in coords)
    with tempfile.TemporaryDirectory() as tmp:
        with open(os.path.join(tmp, "pom.xml"), "w") as f:
            f.write("<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId>"
                    f"<artifactId>aars</artifactId><version>1</version><dependencies>{deps}"
                    "</dependencies></project>")
        subprocess.run(["mvn", "-B", "-q", f"{DEP}:resolve"], cwd=tmp, check=True)


def write_jar(g, a, v):
    base = os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}")
    with zipfile.ZipFile(base + ".aar") as aar, zipfile.ZipFile(base + ".jar", "w", zipfile.ZIP_DEFLATED) as out:
        seen = set()
        inner = ["classes.jar"] + [n for n in aar.namelist() if n.startswith("libs/") and n.endswith(".jar")]
        for name in inner:
            if name not in aar.namelist():
                continue
            with aar.open(name) as raw, zipfile.ZipFile(raw) as jar:
                for entry in jar.infolist():
                    if entry.filename not in seen and not entry.is_dir():
                        seen.add(entry.filename)
                        out.writestr(entry.filename, jar.read(entry))


for _ in range(5):
    coords = missing()
    if not coords:
        break
    print(f"aar_jars: {len(coords)} AARs to turn into jars")
    fetch_aars(sorted(coords))
    for c in coords:
        write_jar(*c)
else:
    sys.exit("aar_jars: dependencies still unresolved")
