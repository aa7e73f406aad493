#!/usr/bin/env python3
"""Writes the R class of each unpacked AAR from its own R.txt, with the ids that aapt gave
the merged resources (the app's R.txt). Usage: library_r.py APP_R_TXT EXPLODED_DIR OUT_DIR"""
import os, re, sys

app_r, exploded, out = sys.argv[1:4]
final = {}
for line in open(app_r):
    parts = line.split(' ', 3)
    if len(parts) == 4:
        final[(parts[1], parts[2])] = (parts[0], parts[3].strip())

for name in sorted(os.listdir(exploded)):
    rtxt = os.path.join(exploded, name, 'R.txt')
    manifest = os.path.join(exploded, name, 'AndroidManifest.xml')
    if not os.path.exists(rtxt) or not os.path.getsize(rtxt) or not os.path.exists(manifest):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    if package == 'com.melmelio.smart.control':
        continue
    types = {}
    for line in open(rtxt):
        parts = line.split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in final:
            types.setdefault(parts[1], []).append(parts[2])
    body = []
    for rtype in sorted(types):
        body.append('  public static final class %s {' % rtype)
        for field in sorted(set(types[rtype])):
            jtype, value = final[(rtype, field)]
            body.append('    public static final %s %s = %s;' % (jtype, field, value))
        body.append('  }')
    path = os.path.join(out, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('package %s;\n\npublic final class R {\n%s\n}\n' % (package, '\n'.join(body)))
