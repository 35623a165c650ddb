#!/usr/bin/env python3
"""Unpacks each AAR (classes.jar, libs/*.jar, res/, R.txt, AndroidManifest.xml, assets/) into <aar>/<name>/
and extracts the classes of all their jars into <classes>."""
import shutil, sys, zipfile
from pathlib import Path

aars, out, classes = (Path(a) for a in sys.argv[1:4])
KEEP = ("classes.jar", "R.txt", "AndroidManifest.xml")
shutil.rmtree(out, ignore_errors=True)
classes.mkdir(parents=True, exist_ok=True)


def extract_jar(jar):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith("/") or n == "META-INF/MANIFEST.MF" or n.endswith((".SF", ".RSA", ".DSA")):
                continue
            z.extract(n, classes)


for aar in sorted(aars.glob("*.aar")):
    d = out / aar.stem
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if not n.endswith("/") and (n in KEEP or n.startswith(("libs/", "res/", "assets/"))):
                z.extract(n, d)
    for jar in [d / "classes.jar", *sorted((d / "libs").glob("*.jar"))]:
        if jar.is_file():
            extract_jar(jar)
