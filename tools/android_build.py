#!/usr/bin/env python3
"""The Android build steps that Maven lacks, run in generate-sources:
unpack the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes),
make their resources readable by Debian's aapt 1, link everything into target/app.ap_, and write
R.java for the app and each library plus the view-binding classes of res/layout into target/generated-sources/android."""
import glob
import os
import re
import subprocess
import zipfile
from xml.etree import ElementTree

TARGET = os.path.abspath('target')
GEN = f'{TARGET}/generated-sources/android'
CLASSES = f'{TARGET}/classes'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP = 'com.elnedex.music'
ANDROID = '{http://schemas.android.com/apk/res/android}'


def patch_res(res):
    for path in glob.glob(f'{res}/values*/*.xml'):
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'<id(\s+name="[^"]*")\s*/>', r'<item type="id"\1/>', text)
        new = re.sub(r'<id(\s+name="[^"]*")\s*>\s*</id>', r'<item type="id"\1/>', new)
        new = re.sub(r'<attr\s+([^>]*?)name="android:([^"]*)"([^>]*?)/>',
                     lambda m: '<attr name="android:%s"/>' % m.group(2), new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)
    for path in glob.glob(f'{res}/layout*/*.xml'):
        text = open(path, encoding='utf-8').read()
        if '"@id/' in text:
            open(path, 'w', encoding='utf-8').write(text.replace('"@id/', '"@+id/'))


def unpack():
    """Returns the res folders, packages and asset folders of the AARs, unpacking each once."""
    res_dirs, packages, asset_dirs = [], [], []
    for aar in sorted(glob.glob(f'{TARGET}/aars/*.aar')):
        out = f'{TARGET}/aar/' + os.path.basename(aar)[:-4]
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [f'{out}/classes.jar'] + glob.glob(f'{out}/libs/*.jar'):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(CLASSES, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
            if os.path.isdir(f'{out}/res'):
                patch_res(f'{out}/res')
        has_res = os.path.isdir(f'{out}/res') and any(os.scandir(f'{out}/res'))
        r_txt = f'{out}/R.txt'
        if has_res or (os.path.exists(r_txt) and os.path.getsize(r_txt) > 0):
            packages.append(ElementTree.parse(f'{out}/AndroidManifest.xml').getroot().get('package'))
        if has_res:
            res_dirs.append(f'{out}/res')
        if os.path.isdir(f'{out}/assets'):
            asset_dirs.append(f'{out}/assets')
    return res_dirs, sorted(set(packages) - {APP}), asset_dirs


def link(res_dirs, packages, asset_dirs):
    os.makedirs(GEN, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-S', 'src/main/res'] + [a for d in res_dirs for a in ('-S', d)] + \
          ['-A', 'src/main/assets'] + [a for d in asset_dirs for a in ('-A', d)] + ['-I', FRAMEWORK, '-J', GEN, '--extra-packages', ':'.join(packages),
           '-F', f'{TARGET}/app.ap_']
    subprocess.run(cmd, check=True)
    os.makedirs(f'{CLASSES}/com/android/tools', exist_ok=True)
    with open(f'{CLASSES}/com/android/tools/test_config.properties', 'w') as f:
        f.write(f'android_resource_apk={TARGET}/app.ap_\n'
                f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                f'android_custom_package={APP}\n')


def camel(name, upper=False):
    parts = [p for p in name.split('_') if p]
    text = ''.join(p[0].upper() + p[1:] for p in parts)
    return text if upper else text[0].lower() + text[1:]


def view_class(tag):
    if '.' in tag:
        return tag
    if tag in ('View', 'ViewGroup', 'ViewStub', 'SurfaceView', 'TextureView'):
        return 'android.view.' + tag
    if tag == 'WebView':
        return 'android.webkit.WebView'
    return 'android.widget.' + tag


def binding(path):
    """Writes the view-binding class that Android's build would generate for one layout."""
    layout = os.path.basename(path)[:-4]
    name = camel(layout, True) + 'Binding'
    root = ElementTree.parse(path).getroot()
    root_type = view_class(root.tag)
    fields = []
    for el in root.iter():
        vid = el.get(ANDROID + 'id') or ''
        if not vid.startswith(('@+id/', '@id/')) or el.tag == 'fragment':
            continue
        vid = vid.split('/', 1)[1]
        if any(f[1] == vid for f in fields):
            continue
        if el.tag == 'include':
            inc = camel(el.get('layout').split('/', 1)[1], True) + 'Binding'
            fields.append((inc, vid, f'{inc}.bind(root.findViewById(R.id.{vid}))'))
        else:
            cls = view_class(el.tag)
            fields.append((cls, vid, f'({cls}) root.findViewById(R.id.{vid})'))
    lines = [f'package {APP}.databinding;', '', 'import android.view.LayoutInflater;',
             'import android.view.View;', 'import android.view.ViewGroup;', f'import {APP}.R;', '',
             f'public final class {name} {{', f'  private final {root_type} rootView;']
    lines += [f'  public final {cls} {camel(vid)};' for cls, vid, _ in fields]
    lines += [f'  private {name}(View root) {{', f'    this.rootView = ({root_type}) root;']
    lines += [f'    this.{camel(vid)} = {expr};' for _, vid, expr in fields]
    lines += ['  }', f'  public {root_type} getRoot() {{ return rootView; }}',
              f'  public static {name} inflate(LayoutInflater inflater) {{ return inflate(inflater, null, false); }}',
              f'  public static {name} inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {{',
              f'    View root = inflater.inflate(R.layout.{layout}, parent, false);',
              '    if (attach) parent.addView(root);', '    return bind(root);', '  }',
              f'  public static {name} bind(View root) {{ return new {name}(root); }}', '}', '']
    os.makedirs(f'{GEN}/com/elnedex/music/databinding', exist_ok=True)
    with open(f'{GEN}/com/elnedex/music/databinding/{name}.java', 'w') as f:
        f.write('\n'.join(lines))


if __name__ == '__main__':
    link(*unpack())
    for layout in glob.glob('src/main/res/layout/*.xml'):
        binding(layout)
