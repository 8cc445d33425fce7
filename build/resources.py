#!/usr/bin/env python3
"""The build's resource step (run by Maven in generate-sources; see pom.xml).

1. Unzips the classes of every AAR that Maven copied to target/aars into target/classes
   (test-scope AARs into target/test-classes): Maven puts no AAR on a class path.
2. Rewrites each AAR's res/ for Debian's aapt (v1), which cannot read some aapt2-only forms.
3. Links the app's res/ and assets/ with them into target/resources.apk and writes every R class
   (the app's com.sabur.k69119 and each AAR's package) to target/generated-sources/r.
4. Writes com/android/tools/test_config.properties for Robolectric and a hosts file that maps the
   probe hosts the app names to 127.0.0.1.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

TEST_AARS = ('monitor-', 'espresso-idling-resource-')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29  # the framework-res that Debian's aapt links against


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        if 'classes.jar' not in z.namelist():
            return
        jar = os.path.join(dest, '.classes.jar')
        with open(jar, 'wb') as f:
            f.write(z.read('classes.jar'))
    with zipfile.ZipFile(jar) as j:
        for n in j.namelist():
            if n.endswith('.class') and not n.startswith('META-INF/'):
                j.extract(n, dest)
    os.remove(jar)


def package_of(manifest):
    return re.search(r'package="([^"]+)"', manifest).group(1)


def rewrite_values(text):
    text = re.sub(r'<macro name="[^"]*">.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
    return text


def rewrite_aar_res(aar, out, macros):
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        pkg = package_of(z.read('AndroidManifest.xml').decode('utf-8', 'replace'))
        if not names:
            return pkg, None
        for n in names:
            m = re.search(r'-v(\d+)(/|-)', n.split('/')[1] + '/')
            if m and int(m.group(1)) > MAX_API:
                continue
            data = z.read(n)
            if n.endswith('.xml'):
                text = data.decode('utf-8')
                for m2 in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', text, flags=re.S):
                    macros[m2.group(1)] = m2.group(2).strip()
                data = text
            path = os.path.join(out, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            if isinstance(data, str):
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(data)
            else:
                with open(path, 'wb') as f:
                    f.write(data)
    return pkg, os.path.join(out, 'res')


def fix_xml_tree(res_dirs, macros, ids, declared):
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            with open(path, encoding='utf-8') as f:
                text = f.read()
            new = text
            if os.path.basename(os.path.dirname(path)).startswith('values'):
                new = rewrite_values(new)
                declared.update(re.findall(r'<item type="id" name="([^"]+)"', new))
            new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
            new = re.sub(r'android:lStar="', 'app:android_lStar="', new)
            if 'app:android_lStar' in new and 'xmlns:app=' not in new:
                new = re.sub(r'(<[a-zA-Z-]+)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', new, count=1)
            ids.update(re.findall(r'@\+?id/([A-Za-z0-9_.]+)', new))
            if new != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(new)


def main():
    base = os.path.abspath(sys.argv[1])
    target = os.path.join(base, 'target')
    main_dir = os.path.join(base, 'src', 'main')
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    for d in (classes, test_classes):
        os.makedirs(d, exist_ok=True)
    aars = sorted(glob.glob(os.path.join(target, 'aars', '*.aar')))
    scratch = os.path.join(target, 'aar-res')
    stamp = os.path.join(scratch, '.stamp')
    listing = '\n'.join(os.path.basename(a) for a in aars)
    fresh = not (os.path.exists(stamp) and open(stamp).read() == listing
                 and os.path.exists(os.path.join(classes, 'androidx')))
    if fresh:
        shutil.rmtree(scratch, ignore_errors=True)
    packages, res_dirs, macros = [], [], {}
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        if fresh:
            unzip_classes(aar, test_classes if name.startswith(TEST_AARS) else classes)
        if name.startswith(TEST_AARS):
            continue
        out = os.path.join(scratch, name)
        if fresh:
            pkg, res = rewrite_aar_res(aar, out, macros)
        else:
            with zipfile.ZipFile(aar) as z:
                pkg = package_of(z.read('AndroidManifest.xml').decode('utf-8', 'replace'))
            res = os.path.join(out, 'res') if os.path.isdir(os.path.join(out, 'res')) else None
        packages.append(pkg)
        if res:
            res_dirs.append(res)
    extra = os.path.join(scratch, 'extra', 'res', 'values')
    if fresh:
        ids, declared = set(), set()
        fix_xml_tree(res_dirs, macros, ids, declared)
        os.makedirs(extra, exist_ok=True)
        with open(os.path.join(extra, 'ids.xml'), 'w') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            f.write('  <attr name="android_lStar" format="float"/>\n')
            for i in sorted(ids - declared):
                f.write(f'  <item type="id" name="{i}"/>\n')
            f.write('</resources>\n')
        with open(stamp, 'w') as f:
            f.write(listing)
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, 'resources.apk')
    manifest = os.path.join(main_dir, 'AndroidManifest.xml')
    cmd = ['aapt', 'package', '-f', '-m', '-M', manifest, '-S', os.path.join(main_dir, 'res')]
    for r in res_dirs + [os.path.join(scratch, 'extra', 'res')]:
        cmd += ['-S', r]
    cmd += ['--auto-add-overlay', '-I', FRAMEWORK, '-J', gen, '-F', apk]
    if os.path.isdir(os.path.join(main_dir, 'assets')):
        cmd += ['-A', os.path.join(main_dir, 'assets')]
    extra_pkgs = sorted(set(p for p in packages if p != 'com.sabur.k69119'))
    cmd += ['--extra-packages', ':'.join(extra_pkgs)]
    subprocess.run(cmd, check=True)
    tools = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(tools, exist_ok=True)
    with open(os.path.join(tools, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
                'android_custom_package=com.sabur.k69119\n')
    hosts = os.path.join(base, 'src', 'test', 'resources', 'probe-hosts')
    if os.path.exists(hosts):
        shutil.copy(hosts, os.path.join(target, 'hosts'))
    else:
        with open(os.path.join(target, 'hosts'), 'w') as f:
            f.write('127.0.0.1 localhost\n')


if __name__ == '__main__':
    main()
