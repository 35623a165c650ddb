#!/usr/bin/env python3
"""Links app + library resources with Debian's aapt (API 29 framework): R sources for the app and every
library package, a resources apk, and Robolectric's test_config.properties.
Usage: aapt.py <project root> <unpacked AARs dir> <module target dir>"""
import re, shutil, subprocess, sys
import xml.etree.ElementTree as ET
from pathlib import Path

root, aars, target = (Path(a).resolve() for a in sys.argv[1:4])
APP_PACKAGE = "com.ixremex.downloader.app.videodownloader"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = 0x01010647  # android.R.attr.lStar (API 31), absent from the API 29 framework
manifest, app_res = root / "src/main/AndroidManifest.xml", root / "src/main/res"
libres, gen, assets = target / "libres", target / "generated-sources/r", target / "assets"
for d in (libres, gen, assets):
    shutil.rmtree(d, ignore_errors=True)
    d.mkdir(parents=True)

libs = [d for d in sorted(aars.iterdir()) if (d / "res").is_dir() or (d / "R.txt").is_file()]


def api(qualifiers):
    m = re.search(r"-v(\d+)(?:-|$)", qualifiers)
    return int(m.group(1)) if m else 0


# Copy library res, dropping -v30+ dirs; collect material's macros.
macros, copies = {}, []
for lib in libs:
    if not (lib / "res").is_dir():
        continue
    dst = libres / lib.name
    for sub in sorted((lib / "res").iterdir()):
        if api(sub.name) < 30:
            shutil.copytree(sub, dst / sub.name)
    copies.append(dst)
    for f in dst.glob("values*/*.xml"):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text("utf-8")):
            macros[name] = value.strip()

macro_ref = re.compile(r"@macro/([A-Za-z0-9_.]+)")


def inline(text):
    while macro_ref.search(text):
        text = macro_ref.sub(lambda m: macros[m.group(1)], text)
    return text


for dst in copies:
    for f in dst.rglob("*.xml"):
        text = orig = f.read_text("utf-8")
        text = inline(text)
        if f.parent.name.startswith("values"):
            text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
            text = re.sub(r"<id name=(\"[^\"]+\")\s*/>", r'<item type="id" name=\1/>', text)
            text = re.sub(r'(<attr name="android:[A-Za-z]+")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'(<attr) format="[^"]*" (name="android:[A-Za-z]+")', r"\1 \2", text)
            text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
        else:
            text = text.replace('="@id/', '="@+id/')
        if text != orig:
            f.write_text(text, "utf-8")

# Assets: the app's (if any) plus the libraries'.
for src in [root / "src/main/assets", *(lib / "assets" for lib in libs)]:
    if src.is_dir():
        shutil.copytree(src, assets, dirs_exist_ok=True)

packages = []
for lib in libs:
    r_txt = lib / "R.txt"
    if r_txt.is_file() and r_txt.stat().st_size > 0:
        m = re.search(r'package="([^"]+)"', (lib / "AndroidManifest.xml").read_text("utf-8"))
        if m and m.group(1) != APP_PACKAGE and m.group(1) not in packages:
            packages.append(m.group(1))

# aapt and Robolectric take a merged manifest: the app's plus the libraries' components (Firebase component
# registrars, androidx.startup initializers), as the Android build's manifest merger would give.
A = "{http://schemas.android.com/apk/res/android}"
ET.register_namespace("android", A[1:-1])
ET.register_namespace("tools", "http://schemas.android.com/tools")
tree = ET.parse(manifest)
application = tree.getroot().find("application")
named = {(e.tag, e.get(A + "name")): e for e in application}
for lib in sorted(aars.iterdir()):
    lib_manifest = lib / "AndroidManifest.xml"
    if not lib_manifest.is_file():
        continue
    lib_root = ET.fromstring(lib_manifest.read_text("utf-8").replace("${applicationId}", APP_PACKAGE))
    lib_app = lib_root.find("application")
    for e in [] if lib_app is None else lib_app:
        name = e.get(A + "name") or ""
        if e.tag not in ("provider", "service", "receiver", "activity") or "remove" in str(e.attrib):
            continue
        if name.startswith("."):
            e.set(A + "name", lib_root.get("package") + name)
        key = (e.tag, e.get(A + "name"))
        if key in named:
            have = {c.get(A + "name") for c in named[key]}
            named[key].extend(c for c in e if c.get(A + "name") not in have)
        else:
            application.append(e)
            named[key] = e
manifest = target / "AndroidManifest.xml"
tree.write(manifest, encoding="utf-8", xml_declaration=True)

apk = target / "resources.apk"
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", str(manifest),
       "-I", FRAMEWORK]
for res in [app_res, *copies]:
    if res.is_dir():
        cmd += ["-S", str(res)]
cmd += ["-A", str(assets), "-J", str(gen), "--extra-packages", ":".join(packages), "-F", str(apk)]
subprocess.run(cmd, check=True)


# Put android:lStar back into every R.styleable.ColorStateListItem, in sorted position.
def patch(text):
    m = re.search(r"(public static final int\[\] ColorStateListItem = \{)([^}]*)(\};)", text)
    if not m or "ColorStateListItem_android_lStar" in text:
        return text
    ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
    pos = sum(1 for i in ids if i < LSTAR)
    ids.insert(pos, LSTAR)
    body = ", ".join(f"0x{i:08x}" for i in ids)
    text = text[:m.start()] + m.group(1) + body + m.group(3) + text[m.end():]

    def shift(n):
        return f"{n.group(1)}{int(n.group(2)) + (1 if int(n.group(2)) >= pos else 0)};"

    text = re.sub(r"(public static final int ColorStateListItem_\w+ *= *)(\d+);", shift, text)
    return text.replace("public static final int[] ColorStateListItem",
                        f"public static final int ColorStateListItem_android_lStar = {pos};\n"
                        "        public static final int[] ColorStateListItem", 1)


for r in gen.rglob("R.java"):
    r.write_text(patch(r.read_text("utf-8")), "utf-8")

props = target / "generated-test-resources/com/android/tools/test_config.properties"
props.parent.mkdir(parents=True, exist_ok=True)
props.write_text(f"android_merged_manifest={manifest}\nandroid_merged_assets={assets}\n"
                 f"android_resource_apk={apk}\nandroid_custom_package={APP_PACKAGE}\n", "utf-8")
