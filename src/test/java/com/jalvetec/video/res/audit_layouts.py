#!/usr/bin/env python3
"""Audit of src/main/res/layout against the code that inflates it (run from the clone's root).

For every Kotlin/Java file: the layouts it inflates (R.layout.X, synthetic imports, their <include>s),
the ids it looks up (findViewById, view holders' findView/setText/setImgRes/view, synthetic properties),
the type it expects each to be (generic argument, cast, declared property type, setText -> TextView ...)
and the parent a `x.layoutParams as Y.LayoutParams` cast needs. Prints one line per mismatch.
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

ROOT = sys.argv[1] if len(sys.argv) > 1 else "."
LAYOUT_DIR = os.path.join(ROOT, "src/main/res/layout")
SRC_DIRS = [os.path.join(ROOT, "src/main/java"), os.path.join(ROOT, "stubs")]
A = "{http://schemas.android.com/apk/res/android}"

# ---- class hierarchy: android's widgets by hand, the tree's and stubs' classes parsed --------------------
SUPER = {
    "TextView": "View", "EditText": "TextView", "Button": "TextView", "CompoundButton": "Button",
    "CheckBox": "CompoundButton", "RadioButton": "CompoundButton", "Switch": "CompoundButton",
    "ToggleButton": "CompoundButton", "CheckedTextView": "TextView", "Chronometer": "TextView",
    "AutoCompleteTextView": "EditText", "ImageView": "View", "ImageButton": "ImageView",
    "ProgressBar": "View", "AbsSeekBar": "ProgressBar", "SeekBar": "AbsSeekBar", "RatingBar": "AbsSeekBar",
    "ViewGroup": "View", "FrameLayout": "ViewGroup", "LinearLayout": "ViewGroup", "RelativeLayout": "ViewGroup",
    "ScrollView": "FrameLayout", "HorizontalScrollView": "FrameLayout", "RadioGroup": "LinearLayout",
    "TableLayout": "LinearLayout", "GridLayout": "ViewGroup", "SurfaceView": "View", "TextureView": "View",
    "VideoView": "SurfaceView", "GLSurfaceView": "SurfaceView", "AbsoluteLayout": "ViewGroup",
    "WebView": "AbsoluteLayout", "Space": "View", "ViewStub": "View", "ViewAnimator": "FrameLayout",
    "ViewFlipper": "ViewAnimator", "AdapterView": "ViewGroup", "AbsListView": "AdapterView",
    "ListView": "AbsListView", "GridView": "AbsListView", "AbsSpinner": "AdapterView", "Spinner": "AbsSpinner",
    "SurfaceHolder": None, "View": None,
}
FQN = {}  # simple name -> fqn of tree classes
SUPER_FQ = {}  # fqn -> simple name of its superclass


def strip_comments(text):
    text = re.sub(r"/\*.*?\*/", "", text, flags=re.S)
    return re.sub(r"(?m)//.*$", "", text)


def parse_classes(path, text):
    pkg = re.search(r"(?m)^package\s+([\w.]+)", text)
    pkg = pkg.group(1) if pkg else ""
    if path.endswith(".java"):
        for m in re.finditer(r"\bclass\s+(\w+)(?:<[^>{]*>)?\s+extends\s+([\w.]+)", text):
            SUPER.setdefault(m.group(1), m.group(2).split(".")[-1])
            SUPER_FQ[pkg + "." + m.group(1)] = m.group(2).split(".")[-1]
            FQN.setdefault(m.group(1), pkg + "." + m.group(1))
        return
    for m in re.finditer(r"\bclass\s+(\w+)", text):
        name, i = m.group(1), m.end()
        n = len(text)
        while i < n and text[i].isspace():
            i += 1
        if i < n and text[i] == "<":
            depth = 0
            while i < n:
                depth += text[i] == "<"
                depth -= text[i] == ">"
                i += 1
                if depth == 0:
                    break
        rest = text[i:i + 300]
        mm = re.match(r"\s*(?:@\w+\s*)*(?:(?:private|internal|protected)\s+)?(?:constructor)?\s*", rest)
        i += mm.end()
        if i < n and text[i] == "(":
            depth = 0
            while i < n:
                depth += text[i] == "("
                depth -= text[i] == ")"
                i += 1
                if depth == 0:
                    break
        mm = re.match(r"\s*:\s*([\w.]+)(?:<[^>]*>)?\s*[(,{\n]", text[i:i + 300])
        FQN.setdefault(name, pkg + "." + name)
        if mm:
            SUPER.setdefault(name, mm.group(1).split(".")[-1])
            SUPER_FQ[pkg + "." + name] = mm.group(1).split(".")[-1]


def simple(tag):
    return tag.split(".")[-1]


def is_a(tag, want):
    """Is a view of layout tag `tag` an instance of class `want` (simple or qualified)?"""
    want = simple(want.rstrip("?"))
    t = simple(tag)
    if tag in SUPER_FQ:
        if t == want:
            return True
        t = SUPER_FQ[tag]
    seen = set()
    while t and t not in seen:
        if t == want:
            return True
        seen.add(t)
        t = SUPER.get(t)
    return False


def known(tag):
    return tag in SUPER_FQ or simple(tag) in SUPER


# ---- layouts ----------------------------------------------------------------------------------------------
LAYOUTS = {}  # name -> list of (id, tag, parentTag)
INCLUDES = {}  # name -> [included layout]
ROOTS = {}
for f in sorted(os.listdir(LAYOUT_DIR)):
    if not f.endswith(".xml"):
        continue
    name = f[:-4]
    tree = ET.parse(os.path.join(LAYOUT_DIR, f))
    ids, incs = [], []

    def walk(el, parent):
        tag = el.tag
        if tag == "include":
            lay = el.get("layout", "").replace("@layout/", "")
            incs.append((lay, el.get(A + "id", "").replace("@+id/", "").replace("@id/", ""), parent))
            return
        if tag == "view":
            tag = el.get("class", "View")
        i = el.get(A + "id")
        if i:
            ids.append((i.replace("@+id/", "").replace("@id/", ""), tag, parent))
        for c in el:
            walk(c, tag)

    root = tree.getroot()
    ROOTS[name] = root.tag
    walk(root, None)
    LAYOUTS[name] = ids
    INCLUDES[name] = incs


def ids_of(name, parent_of_root=None, seen=()):
    """id -> (tag, parentTag) of a layout and its includes."""
    out = {}
    if name not in LAYOUTS or name in seen:
        return out
    for i, tag, parent in LAYOUTS[name]:
        if parent is None:
            parent = parent_of_root
        out.setdefault(i, (tag, parent))
    for lay, inc_id, parent in INCLUDES[name]:
        sub = ids_of(lay, parent, seen + (name,))
        if inc_id and lay in ROOTS:
            sub[inc_id] = (ROOTS[lay], parent)
        for k, v in sub.items():
            out.setdefault(k, v)
    return out


def inside(lay, outer, inner):
    """Does <inner> sit under the view <outer> in layout lay (includes followed)?"""
    path = os.path.join(LAYOUT_DIR, lay + ".xml")
    if not os.path.exists(path):
        return True
    found = [False, False]

    def walk(el, under):
        i = (el.get(A + "id") or "").split("/")[-1]
        if el.tag == "include":
            sub = el.get("layout", "").replace("@layout/", "")
            if i == outer or under:
                found[0] = True
                if inner in ids_of(sub):
                    found[1] = True
            return
        if i == outer:
            found[0] = True
            under = True
        elif under and i == inner:
            found[1] = True
        for c in el:
            walk(c, under)

    walk(ET.parse(path).getroot(), False)
    return not found[0] or found[1]


ALL_IDS = {}
for lay in LAYOUTS:
    for i, v in ids_of(lay).items():
        ALL_IDS.setdefault(i, []).append((lay, v))

# ---- sources ----------------------------------------------------------------------------------------------
SOURCES = {}
for d in SRC_DIRS:
    for dp, _, fs in os.walk(d):
        for f in fs:
            if f.endswith((".kt", ".java")):
                p = os.path.join(dp, f)
                SOURCES[p] = strip_comments(open(p, encoding="utf-8").read())
for p, t in SOURCES.items():
    parse_classes(p, t)

problems = []


def report(path, msg):
    problems.append("%s: %s" % (os.path.relpath(path, ROOT), msg))


SKIP_FILES = re.compile(r"(popup_comment_list|comment)")
for path, text in sorted(SOURCES.items()):
    if "/stubs/" in path and "/stubs/com/jalvetec" not in path:
        continue
    lays = set(re.findall(r"R\.layout\.(\w+)", text))
    synth = re.findall(r"import kotlinx\.android\.synthetic\.main\.(\w+)(\.view)?\.\*", text)
    lays |= {s for s, _ in synth}
    if not lays and "R.id." not in text:
        continue
    known_ids = {}
    for lay in lays:
        if lay not in LAYOUTS:
            report(path, "layout %s does not exist" % lay)
            continue
        for k, v in ids_of(lay).items():
            known_ids.setdefault(k, []).append((lay, v))

    # declared property types: name -> type
    decl = {}
    for m in re.finditer(r"\b(?:va[lr])\s+(\w+)\s*:\s*([\w.]+)\??", text):
        decl.setdefault(m.group(1), m.group(2))
    for m in re.finditer(r"(?m)^\s*(?:private|protected|public|final|\s)*([A-Z][\w.]*)(?:<[^>]*>)?\s+(\w+)\s*[;=]", text):
        decl.setdefault(m.group(2), m.group(1))

    expects = []  # (id, type or None, where)
    var_ids = {}  # variable name -> id it was looked up as
    for m in re.finditer(r"(?:findViewById|findView|view|getView)\s*<\s*([\w.]+)\??\s*>\s*\(\s*R\.id\.(\w+)", text):
        expects.append((m.group(2), m.group(1)))
    for m in re.finditer(r"findViewById\s*(?:<[^>]*>)?\s*\(\s*R\.id\.(\w+)\s*\)\s*as\??\s*([\w.]+)", text):
        expects.append((m.group(1), m.group(2)))
    for m in re.finditer(r"\(\s*([A-Z][\w.]*)\s*\)\s*[\w.]*findViewById\s*\(\s*R\.id\.(\w+)", text):
        expects.append((m.group(2), m.group(1)))
    for m in re.finditer(r"(\w+)\s*(?::\s*([\w.]+)\??)?\s*=\s*[\w.!?()]*?(?:findViewById|findView|view)(?:<[^>]*>)?\s*\(\s*R\.id\.(\w+)\s*\)(?!\s*as)", text):
        var, typ, i = m.group(1), m.group(2), m.group(3)
        var_ids[var] = i
        typ = typ or decl.get(var)
        if typ and typ not in ("View", "T", "V"):
            expects.append((i, typ))
    for m in re.finditer(r"(?:va[lr])\s+(\w+)\s*(?::\s*([\w.]+)\??)?\s*by\s+lazy\s*\{[^}]*?findViewById(?:<([\w.]+)>)?\s*\(\s*R\.id\.(\w+)", text):
        var_ids[m.group(1)] = m.group(4)
        t = m.group(3) or m.group(2)
        if t:
            expects.append((m.group(4), t))
    for m in re.finditer(r"\bsetText\s*\(\s*R\.id\.(\w+)", text):
        expects.append((m.group(1), "TextView"))
    for m in re.finditer(r"\bsetImgRes\s*\(\s*R\.id\.(\w+)", text):
        expects.append((m.group(1), "ImageView"))
    all_refs = set(re.findall(r"R\.id\.(\w+)", text))

    def where(i):
        if known_ids:
            return known_ids.get(i)
        return None

    for i in sorted(all_refs):
        if i not in ALL_IDS:
            report(path, "id %s is in no layout" % i)
        elif known_ids and i not in known_ids and not re.search(r"[sg]etTag\s*\(\s*R\.id\.%s\b" % i, text):
            # Looked up in this file's own views but defined elsewhere.
            report(path, "id %s used, not in its layouts %s (only in %s)" % (i, sorted(lays), sorted({l for l, _ in ALL_IDS[i]})[:4]))
    for i, typ in expects:
        places = where(i) or ALL_IDS.get(i, [])
        for lay, (tag, parent) in places:
            if known(tag) and not is_a(tag, typ) and simple(typ) in SUPER:
                report(path, "id %s in %s is <%s>, code expects %s" % (i, lay, tag, typ))
            elif not known(tag):
                report(path, "id %s in %s: unknown class <%s>" % (i, lay, tag))

    # a lookup inside a looked-up view: B must sit inside A
    for m in re.finditer(r"findViewById\s*(?:<[^>]*>)?\s*\(\s*R\.id\.(\w+)\s*\)\s*\??\.\s*findViewById\s*(?:<[^>]*>)?\s*\(\s*R\.id\.(\w+)", text):
        outer, inner = m.group(1), m.group(2)
        for lay in lays:
            if not inside(lay, outer, inner):
                report(path, "id %s is not inside %s in %s" % (inner, outer, lay))

    # synthetic properties
    synth_ids = {}
    for s, _ in synth:
        for k, v in ids_of(s).items():
            synth_ids.setdefault(k, []).append((s, v))
    used_synth = set()
    for k in synth_ids:
        if re.search(r"(?<![\w.])%s\b(?!\s*[:(])|\.%s\b(?!\s*\()" % (k, k), re.sub(r"R\.id\.\w+", "", text)):
            if not re.search(r"\b(va[lr]|fun)\s+%s\b" % k, text):
                used_synth.add(k)
    inflated = set(re.findall(r"R\.layout\.(\w+)", text))
    for k in sorted(used_synth):
        for s, (tag, parent) in synth_ids[k]:
            if inflated and s not in inflated and not any(k in ids_of(l) for l in inflated):
                report(path, "synthetic %s from %s, but the file inflates %s" % (k, s, sorted(inflated)))

    # layoutParams casts
    imp_lp = re.search(r"import\s+[\w.]*\.(\w+)\.LayoutParams\b", text)
    cls_super = None
    m = re.search(r"\bclass\s+(\w+)", text)
    own_class = m.group(1) if m else None
    for m in re.finditer(r"([\w.]+|\)|\bthis)?\s*\.?\s*\blayoutParams\s+as\??\s+([\w.]*LayoutParams)", text):
        recv, lp = m.group(1) or "this", m.group(2)
        if lp.endswith("MarginLayoutParams"):
            continue
        owner = lp[:-len(".LayoutParams")] if "." in lp else None
        if owner is None:
            if imp_lp:
                owner = imp_lp.group(1)
            else:
                # the enclosing class's nested LayoutParams
                t = own_class
                while t and t not in ("FrameLayout", "LinearLayout", "RelativeLayout", "ConstraintLayout", "ViewGroup"):
                    t = SUPER.get(t)
                owner = t or "?"
        owner = simple(owner)
        recv_id = None
        pre = text[max(0, m.start() - 120):m.start() + len(m.group(0))]
        mm = re.search(r"R\.id\.(\w+)\s*\)\s*\.\s*layoutParams\s+as", pre)
        if mm:
            recv_id = mm.group(1)
        else:
            name = recv.split(".")[-1]
            if name in ("this", ")") or name == "":
                recv_id = None
            else:
                recv_id = var_ids.get(name) or (name if name in synth_ids or name in ALL_IDS else None)
                if recv_id is None:
                    # property of a holder assigned elsewhere
                    for mm in re.finditer(r"\b%s\s*(?::[^=]*)?=\s*[\w.]*?findViewById(?:<[^>]*>)?\s*\(\s*R\.id\.(\w+)" % name, text):
                        recv_id = mm.group(1)
        line = text[:m.start()].count("\n") + 1
        if recv_id is None:
            if recv in ("this", ")") or recv.split(".")[-1] in ("this", "layoutParams"):
                # the view itself: where is its class placed in layouts?
                fq = FQN.get(own_class, "")
                for lay in LAYOUTS:
                    for i, (tag, parent) in ids_of(lay).items():
                        if tag == fq and parent and not is_a(parent, owner):
                            report(path, "line %d: %s in %s sits in <%s>, cast to %s.LayoutParams" % (line, own_class, lay, parent, owner))
            continue
        places = synth_ids.get(recv_id) or where(recv_id) or ALL_IDS.get(recv_id, [])
        for lay, (tag, parent) in places:
            if parent is None:
                report(path, "line %d: %s is the root of %s, cast to %s.LayoutParams (check the inflate parent)" % (line, recv_id, lay, owner))
            elif known(parent) and not is_a(parent, owner):
                report(path, "line %d: %s in %s sits in <%s>, cast to %s.LayoutParams" % (line, recv_id, lay, parent, owner))

# custom classes in layouts that don't exist
for lay in LAYOUTS:
    for i, (tag, parent) in ids_of(lay).items():
        if simple(tag) in ("ViewGroup", "AdapterView", "AbsListView", "AbsSpinner", "AbsSeekBar", "CompoundButton"):
            problems.append("%s.xml: <%s> is abstract, it can't be inflated" % (lay, tag))
        if "." in tag and not is_a(tag, "View"):
            problems.append("%s.xml: <%s> is not a View class of the tree" % (lay, tag))

for p in sorted(set(problems)):
    print(p)
print("%d problems" % len(set(problems)), file=sys.stderr)
