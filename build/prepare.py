#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Copies src/main/java into target/active-src, leaving out every file named in build/pending-sources.txt:
   the files of the first commit that are not yet brought into the build.
2. Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes into target/classes,
   its res/ (with the two forms only aapt2 reads rewritten) into target/aar-res, its assets (with the app's)
   into target/merged-assets.
3. Runs Debian's aapt v1 to make R.java for the app and each library package, and target/resources.ap_.
4. Writes the test_config.properties through which Robolectric finds the manifest and resources.
"""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# the app's assets and those of the AARs
ASSETS = os.path.join(T, 'merged-assets')
# R packages the first commit imports besides the app's own
EXTRA_R = ['name.sydalia.upload']


def active_sources():
    src = os.path.join(ROOT, 'src/main/java')
    pending = set()
    with open(os.path.join(ROOT, 'build/pending-sources.txt')) as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith('#'):
                pending.add(line)
    out = os.path.join(T, 'active-src')
    shutil.rmtree(out, ignore_errors=True)
    for d, _, files in os.walk(src):
        for name in files:
            path = os.path.join(d, name)
            rel = os.path.relpath(path, ROOT)
            if rel in pending:
                continue
            dst = os.path.join(out, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(path, dst)


def unpack_aars():
    classes = os.path.join(T, 'classes')
    work = os.path.join(T, 'aar')
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(T, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        dst = os.path.join(work, name)
        stamp = os.path.join(dst, '.done')
        if not os.path.exists(stamp):
            shutil.rmtree(dst, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dst)
            open(stamp, 'w').close()
        jar = os.path.join(dst, 'classes.jar')
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith('/') or entry == 'META-INF/MANIFEST.MF':
                        continue
                    target = os.path.join(classes, entry)
                    if not os.path.exists(target):
                        z.extract(entry, classes)
        if os.path.isdir(os.path.join(dst, 'assets')):
            shutil.copytree(os.path.join(dst, 'assets'), ASSETS, dirs_exist_ok=True)
        res = os.path.join(dst, 'res')
        if os.path.isdir(res) and os.listdir(res):
            fixed = os.path.join(T, 'aar-res', name)
            if not os.path.exists(fixed):
                shutil.copytree(res, fixed)
                for values in glob.glob(os.path.join(fixed, 'values*', '*.xml')):
                    with open(values, encoding='utf-8') as f:
                        text = f.read()
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = text.replace('<attr name="android:lStar"/>', '<attr name="android:lineHeight"/>')
                    with open(values, 'w', encoding='utf-8') as f:
                        f.write(text)
            res_dirs.append(fixed)
        rtxt = os.path.join(dst, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            with open(os.path.join(dst, 'AndroidManifest.xml'), encoding='utf-8') as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    return res_dirs, packages


def run_aapt(res_dirs, packages):
    rdir = os.path.join(T, 'generated-sources/r')
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(ROOT, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(os.path.join(ROOT, 'src/main/assets')):
        shutil.copytree(os.path.join(ROOT, 'src/main/assets'), ASSETS, dirs_exist_ok=True)
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    cmd += ['-I', FRAMEWORK, '-J', rdir,
            '--extra-packages', ':'.join(sorted(set(packages + EXTRA_R))),
            '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    for java in glob.glob(os.path.join(rdir, '**', 'R.java'), recursive=True):
        with open(java, encoding='utf-8') as f:
            text = f.read()
        with open(java, 'w', encoding='utf-8') as f:
            f.write(text.replace('ColorStateListItem_android_lineHeight', 'ColorStateListItem_android_lStar'))


def robolectric_config():
    d = os.path.join(T, 'test-classes/com/android/tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
        f.write('android_merged_assets=%s\n' % ASSETS)
        f.write('android_custom_package=name.sydalia.think\n')


if __name__ == '__main__':
    os.makedirs(T, exist_ok=True)
    shutil.rmtree(ASSETS, ignore_errors=True)
    active_sources()
    run_aapt(*unpack_aars())
    robolectric_config()
