#!/usr/bin/env python3
"""Pins the ids of the first commit's R.java files for aapt.

usage: gen-public-xml.py <src/main/java> <app res copy> <library res root>
Writes <app res>/values/zz_public.xml (every resource of com.peldalia.qiangke.R that the app's res/
defines, every id, and androidx.recyclerview.R's resources) and <app res>/values/zz_ids.xml (declares
every id that R.java lists).
"""
import os, re, sys

src, appres, libres = sys.argv[1:4]

def entries(rjava):
    out, cur = [], None
    for line in open(rjava, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m:
            cur = m.group(1)
            continue
        m = re.search(r'public static int (\w+) = (\d+);', line)
        if m and cur != 'styleable':
            out.append((cur, m.group(1), int(m.group(2))))
    return out

def resname(t, n):
    return n.replace('_', '.') if t == 'style' else n

VALUE_TAGS = {'string': 'string', 'color': 'color', 'style': 'style', 'dimen': 'dimen',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'drawable': 'drawable',
              'bool': 'bool', 'integer': 'integer', 'plurals': 'plurals', 'attr': 'attr'}

def defined_in(root):
    found = set()
    for d, _, files in os.walk(root):
        kind = os.path.basename(d).split('-')[0]
        for f in files:
            if not f.endswith('.xml') and kind == 'values':
                continue
            if kind != 'values':
                found.add((kind, f.split('.')[0]))
                continue
            txt = open(os.path.join(d, f), encoding='utf-8').read()
            for tag, name in re.findall(r'<([a-z-]+)\s+name="([^"]+)"', txt):
                if tag in VALUE_TAGS:
                    found.add((VALUE_TAGS[tag], name))
            for t, n in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', txt):
                found.add((t, n))
            for n, t in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', txt):
                found.add((t, n))
    return found

app = entries(os.path.join(src, 'com/peldalia/qiangke/R.java'))
rv = entries(os.path.join(src, 'androidx/recyclerview/R.java'))
defined = defined_in(appres) | defined_in(libres)

public, ids = [], []
for t, n, i in app:
    rn = resname(t, n)
    if t == 'id':
        ids.append(f'    <item type="id" name="{rn}"/>')
    elif (t, rn) not in defined:
        continue
    public.append(f'    <public type="{t}" name="{rn}" id="0x{i:08x}"/>')
for t, n, i in rv:
    if (t, n) in defined or t == 'id':
        public.append(f'    <public type="{t}" name="{n}" id="0x{i:08x}"/>')

os.makedirs(os.path.join(appres, 'values'), exist_ok=True)
with open(os.path.join(appres, 'values/zz_public.xml'), 'w', encoding='utf-8') as f:
    f.write('<resources>\n' + '\n'.join(public) + '\n</resources>\n')
with open(os.path.join(appres, 'values/zz_ids.xml'), 'w', encoding='utf-8') as f:
    f.write('<resources>\n' + '\n'.join(ids) + '\n</resources>\n')
print(f'gen-public-xml: {len(public)} pinned, {len(ids)} ids')
