#!/usr/bin/env python3
"""Builds the resource table with Debian's aapt so that every resource keeps the id that the
first commit's src/main/java/com/lannovo/alarm/R.java gives it.

Pass 1 lists the resources that are present; a public.xml and an ids.xml are then generated for
those names from R.java; pass 2 builds target/resources.ap_ and the library packages' R classes.
The build fails when an id from aapt differs from R.java's.
"""
import os, re, shutil, subprocess, sys

APP_R = "src/main/java/com/lannovo/alarm/R.java"
LIBS = ["target/apklib/numberpicker/res", "target/apklib/pulltorefresh/res"]
EXTRA = "net.simonvt.numberpicker:com.handmark.pulltorefresh.library"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GEN_RES = "target/generated-res"
GEN_SRC = "target/generated-sources/r"


def read_r(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def aapt(java_dir, res_dirs, apk=None):
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--extra-packages", EXTRA,
           "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-J", java_dir]
    for d in res_dirs:
        if os.path.isdir(d):
            cmd += ["-S", d]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    if apk:
        cmd += ["-F", apk]
    subprocess.run(cmd, check=True)


def main():
    wanted = read_r(APP_R)
    res = ["src/main/res"] + LIBS
    probe = "target/aapt-probe"
    shutil.rmtree(probe, ignore_errors=True)
    os.makedirs(probe)
    aapt(probe, res, os.path.join(probe, "probe.ap_"))
    dump = subprocess.run(["aapt", "dump", "resources", os.path.join(probe, "probe.ap_")],
                          check=True, capture_output=True, text=True).stdout
    # R names have '_' where resource names may have '.', as in style Theme.App
    present = {}
    for kind, name in re.findall(r"spec resource 0x\w+ [\w.]+:(\w+)/(\S+):", dump):
        present[(kind, name.replace(".", "_"))] = name

    values = os.path.join(GEN_RES, "values")
    shutil.rmtree(GEN_RES, ignore_errors=True)
    os.makedirs(values)
    with open(os.path.join(values, "ids.xml"), "w") as f:
        f.write("<resources>\n")
        for (kind, name) in sorted(wanted):
            if kind == "id":
                f.write('  <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")
    with open(os.path.join(values, "public.xml"), "w") as f:
        f.write("<resources>\n")
        for (kind, name), value in sorted(wanted.items()):
            if (kind, name) in present or kind == "id":
                real = present.get((kind, name), name)
                f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, real, value))
        f.write("</resources>\n")

    shutil.rmtree(GEN_SRC, ignore_errors=True)
    os.makedirs(GEN_SRC)
    aapt(GEN_SRC, [GEN_RES] + res, "target/resources.ap_")
    made = os.path.join(GEN_SRC, "com/lannovo/alarm/R.java")
    wrong = [(k, n, hex(v), hex(wanted[(k, n)])) for (k, n), v in read_r(made).items()
             if (k, n) in wanted and wanted[(k, n)] != v]
    os.remove(made)
    if wrong:
        for w in wrong:
            print("resource id differs from R.java: %s/%s %s, want %s" % w, file=sys.stderr)
        return 1
    return 0


if __name__ == "__main__":
    sys.exit(main())
