#!/usr/bin/env python3
"""AAR'ų klasės ir resursai Maven'ui: be Gradle'o šį darbą atlieka šis scenarijus.

1. Kiekvieno AAR'o classes.jar išskleidžiamas į target/classes (testams skirtų -- į target/test-classes),
   jo res/ ir paketo vardas surenkami.
2. aapt 1 nesupranta dviejų aapt 2 dalykų: `<id name="x"/>` perrašomas į `<item type="id" .../>`,
   o androidx.core `android:lStar` (API 31) išmetamas, nes Debian'o framework-res.apk yra API 29.
3. aapt sudaro resursų APK (su assets) ir R klases bibliotekų paketams; programos R.java lieka įsipareigotas
   (jo identifikatoriai prisegti res/values/public.xml).
4. Robolectric'ui surašomas com/android/tools/test_config.properties.
"""
import glob, os, re, shutil, subprocess, zipfile

SAKNIS = os.path.abspath(os.path.join(os.path.dirname(__file__), '..'))
T = os.path.join(SAKNIS, 'target')
CAP = os.path.join(SAKNIS, 'node_modules/@capacitor/android/capacitor/src/main')
KARKASAS = '/usr/share/android-framework-res/framework-res.apk'


def isskleisk(aar, kur, klases):
    vardas = os.path.basename(aar)[:-4]
    d = os.path.join(T, 'aar-x', vardas)
    shutil.rmtree(d, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(d)
    for jar in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(klases, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
    paketas = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1)
    return d, paketas


def main():
    klases = os.path.join(T, 'classes')
    testu = os.path.join(T, 'test-classes')
    os.makedirs(klases, exist_ok=True)
    os.makedirs(testu, exist_ok=True)
    pagrindiniai = sorted(glob.glob(os.path.join(T, 'aar', '*.aar')))
    vardai = {os.path.basename(a) for a in pagrindiniai}
    res, paketai = [], []
    for aar in pagrindiniai:
        d, paketas = isskleisk(aar, T, klases)
        if os.path.isdir(os.path.join(d, 'res')):
            res.append(os.path.join(d, 'res'))
            paketai.append(paketas)
    for aar in sorted(glob.glob(os.path.join(T, 'aar-test', '*.aar'))):
        if os.path.basename(aar) not in vardai:
            isskleisk(aar, T, testu)

    for r in res:
        for f in glob.glob(os.path.join(r, 'values*', '*.xml')):
            tekstas = open(f, encoding='utf-8').read()
            naujas = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', tekstas)
            naujas = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', naujas)
            if naujas != tekstas:
                open(f, 'w', encoding='utf-8').write(naujas)

    assets = os.path.join(T, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(CAP, 'assets'), assets)
    shutil.copytree(os.path.join(SAKNIS, 'src/main/assets'), assets, dirs_exist_ok=True)

    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(T, 'resursai.apk')
    komanda = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', os.path.join(SAKNIS, 'src/main/AndroidManifest.xml'),
               '-S', os.path.join(SAKNIS, 'src/main/res'), '-S', os.path.join(CAP, 'res')]
    for r in res:
        komanda += ['-S', r]
    komanda += ['-I', KARKASAS, '-A', assets, '-J', gen, '-F', apk,
                '--extra-packages', ':'.join(['com.getcapacitor.android'] + sorted(set(paketai)))]
    subprocess.run(komanda, check=True)
    # Programos R lieka įsipareigotas (src/main/java/lt/quadavan/app/R.java).
    os.remove(os.path.join(gen, 'lt/quadavan/app/R.java'))
    for f in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        tekstas = open(f, encoding='utf-8').read()
        if 'ColorStateListItem_lStar' in tekstas and 'ColorStateListItem_android_lStar' not in tekstas:
            tekstas = re.sub(r'(public static final int ColorStateListItem_lStar\s*=[^;]*;)',
                             r'\1 public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;',
                             tekstas, count=1)
            open(f, 'w', encoding='utf-8').write(tekstas)

    nust = os.path.join(testu, 'com/android/tools')
    os.makedirs(nust, exist_ok=True)
    with open(os.path.join(nust, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(SAKNIS, 'src/main/AndroidManifest.xml'))
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_custom_package=lt.quadavan.app\n')


if __name__ == '__main__':
    main()
