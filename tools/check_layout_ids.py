#!/usr/bin/env python3
"""Lists view ids that the code looks up but that no layout in the looking class's reach holds.

For every Java file under src/main/java, its reach is the layouts it names (R.layout.x: setContentView,
inflater.inflate, View.inflate, ViewStub.setLayoutResource, adapter row layouts), those of its superclasses
and subclasses, of the classes that make it (new X(...)) and of the layouts that place it by name (custom
views, <fragment android:name>), closed over <include layout=...> and <ViewStub android:layout=...>.
The ids it looks up are those in findViewById(R.id.y) (on any view, and over arrays of R.id names), in
fragment transactions (add/replace/findFragmentById/addFragment*(..., R.id.y)), getStackFragment(R.id.y),
FragmentTabHost.setup(..., R.id.y) and RadioGroup.check(R.id.y).

Lines (tab separated: kind, class, id, the type the code casts it to, the layouts that hold the id elsewhere
or "-", the layouts checked):
  MISSING             the id is in no layout of the class's reach
  MISSING-IN-ROW      v = inflate(R.layout.x); v.findViewById(R.id.y): y is not in x (each x the method's
                      branches may inflate)
  MISSING-IN-HOLDER   new Holder(v) with v just inflated from x: a lookup of Holder is not in x
  MISSING-IN-ROOT     a fragment's getView()/onViewCreated(view) lookup is not in what onCreateView inflates
  MISSING-IN-CONTENT  an activity's or view's own findViewById is not in its content view
  MISSING-FRAMEWORK   a ListFragment/ListActivity layout without @android:id/list, a TabHost without
                      @android:id/tabs and @android:id/tabcontent
  EXPLAINED           flagged, but no view is needed (the reason follows)
  TYPE, TYPE-IN-ROW   (with --all) the id is there, but as a view that the code's cast cannot take
The last line (on stderr) counts the ids missing.
Usage: python3 tools/check_layout_ids.py [--all]
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
JAVA = os.path.join(ROOT, "src/main/java")
LAYOUT = os.path.join(ROOT, "src/main/res/layout")
ANDROID = "{http://schemas.android.com/apk/res/android}"

FIND = re.compile(r"(?:\(\s*([\w.]+(?:<[^<>()]*>)?)\s*\)\s*)?(?:\(?[\w.\[\]()]*?\)?\.)?findViewById\(\s*"
                  r"((?:com\.belrazo\.jhk\.)?R|android\.R)\.id\.(\w+)\s*\)")
CONTAINER = re.compile(r"(?:\.(?:add|replace|findFragmentById|check|setup)|getStackFragment|addFragment\w*)\("
                       r"(?:[^;()]|\([^;()]*\))*?\b((?:com\.belrazo\.jhk\.)?R|android\.R)\.id\.(\w+)")
LAYOUT_REF = re.compile(r"\b(?:com\.belrazo\.jhk\.)?R\.layout\.(\w+)")
VAR_INFLATE = re.compile(r"(\w+)\s*=\s*(?:\([\w.]+\)\s*)?[\w.()]*?inflate\(\s*(?:[\w.()]+,\s*)?"
                         r"(?:com\.belrazo\.jhk\.)?R\.layout\.(\w+)")
VAR_FIND = re.compile(r"(?:\(\s*([\w.]+)\s*\)\s*)?\b(\w+)\.findViewById\(\s*((?:com\.belrazo\.jhk\.)?R|android\.R)"
                      r"\.id\.(\w+)\s*\)")
CONTENT = re.compile(r"(?:setContentView\(\s*|inflate\(\s*(?:[\w.()]+,\s*)?)(?:com\.belrazo\.jhk\.)?R\.layout\.(\w+)"
                     r"(?:\s*\)|\s*,\s*(?:this|null)?\s*(?:,\s*true\s*)?\))")
BARE_FIND = re.compile(r"(?:\(\s*([\w.]+)\s*\)\s*)?(?<![\w.)\]])(?:super\.|this\.)?findViewById\(\s*"
                       r"((?:com\.belrazo\.jhk\.)?R|android\.R)\.id\.(\w+)\s*\)")
EXTENDS = re.compile(r"\bclass\s+(\w+)(?:<[^{]*?>)?\s+extends\s+([\w.]+)")


all_tags = {}
frags = {}  # layout -> fragment classes it places with <fragment android:name=...>


def parse_layouts():
    ids, incl, tags = {}, {}, {}
    global all_tags
    for fn in sorted(os.listdir(LAYOUT)):
        if not fn.endswith(".xml"):
            continue
        name = fn[:-4]
        ids[name], incl[name], tags[name] = set(), set(), {}
        try:
            tree = ET.parse(os.path.join(LAYOUT, fn))
        except ET.ParseError as e:
            print("# cannot parse %s: %s" % (fn, e), file=sys.stderr)
            continue
        for el in tree.iter():
            t = el.tag
            if t == "view":
                t = el.get("class", t)
            elif t == "fragment":
                t = el.get(ANDROID + "name") or el.get("class") or t
                frags.setdefault(name, set()).add(t)
            all_tags.setdefault(name, set()).add(t)
            v = el.get(ANDROID + "id")
            if v:
                if v.startswith("@android:id/"):
                    key = "android:" + v.split("/", 1)[1]
                else:
                    key = v.split("/", 1)[1]
                ids[name].add(key)
                tag = el.tag
                if tag == "fragment":
                    tag = el.get(ANDROID + "name") or el.get("class") or tag
                if tag == "view":
                    tag = el.get("class", tag)
                tags[name][key] = tag
            for attr in ("layout", ANDROID + "layout"):
                lv = el.get(attr)
                if lv and lv.startswith("@layout/"):
                    incl[name].add(lv.split("/", 1)[1])
    return ids, incl, tags


# the framework's view classes that layouts here use, each with its parent
FRAMEWORK = {
    "ViewGroup": "View", "FrameLayout": "ViewGroup", "LinearLayout": "ViewGroup", "RelativeLayout": "ViewGroup",
    "TextView": "View", "EditText": "TextView", "Button": "TextView", "CompoundButton": "Button",
    "CheckBox": "CompoundButton", "RadioButton": "CompoundButton", "ToggleButton": "CompoundButton",
    "Switch": "CompoundButton", "CheckedTextView": "TextView", "AutoCompleteTextView": "EditText",
    "MultiAutoCompleteTextView": "AutoCompleteTextView", "Chronometer": "TextView", "TextClock": "TextView",
    "ImageView": "View", "ImageButton": "ImageView", "ProgressBar": "View", "AbsSeekBar": "ProgressBar",
    "SeekBar": "AbsSeekBar", "RatingBar": "AbsSeekBar", "AdapterView": "ViewGroup", "AbsListView": "AdapterView",
    "ListView": "AbsListView", "GridView": "AbsListView", "ExpandableListView": "ListView",
    "AbsSpinner": "AdapterView", "Spinner": "AbsSpinner", "Gallery": "AbsSpinner", "ScrollView": "FrameLayout",
    "HorizontalScrollView": "FrameLayout", "ViewAnimator": "FrameLayout", "ViewFlipper": "ViewAnimator",
    "ViewSwitcher": "ViewAnimator", "TextSwitcher": "ViewSwitcher", "ImageSwitcher": "ViewSwitcher",
    "RadioGroup": "LinearLayout", "TableLayout": "LinearLayout", "TableRow": "LinearLayout",
    "TabHost": "FrameLayout", "TabWidget": "LinearLayout", "WebView": "AbsoluteLayout", "AbsoluteLayout": "ViewGroup",
    "SurfaceView": "View", "VideoView": "SurfaceView", "TextureView": "View", "ViewStub": "View",
    "GridLayout": "ViewGroup", "HorizontalListView": "AdapterView", "QuickContactBadge": "ImageView",
    "android.support.v4.view.ViewPager": "ViewGroup", "android.support.v4.widget.SwipeRefreshLayout": "ViewGroup",
    "android.support.v4.widget.DrawerLayout": "ViewGroup", "android.support.v7.widget.RecyclerView": "ViewGroup",
    "android.support.v4.app.FragmentTabHost": "TabHost",
}


def is_a(tag, cast, classes):
    """Whether a view of tag (a layout's element) can be cast to cast (a simple or full name)."""
    want = cast.split("<")[0]
    want_s = want.split(".")[-1]
    seen = set()
    t = tag
    while t and t not in seen:
        seen.add(t)
        if t == want or t.split(".")[-1] == want_s:
            return True
        if t in ("View", "android.view.View"):
            return False
        if t in classes:
            sup = classes[t]["supers"]
            t = sup[0] if sup else None
            if t and t.startswith("android.widget.") or t and t.startswith("android.view."):
                t = t.split(".")[-1]
        elif t in FRAMEWORK:
            t = FRAMEWORK[t]
        elif t.split(".")[-1] in FRAMEWORK and not t.startswith("com."):
            t = FRAMEWORK[t.split(".")[-1]]
        else:
            return None  # unknown: can't tell
    return False


# lookups that the check flags but that need no view: (class, id) -> why
EXPLAINED = {
    ("com.belrazo.binder.util.FragmentUtil", "layout_content_container"):
        "a container in the caller's layout (BasePageViewActivity: activity_page_detail holds it)",
    ("com.belrazo.binder.contacts.PeopleListFragment", "tv_title"):
        "looked up on typeEmailView, which the code never inflates (no layout to hold it)",
    ("com.belrazo.binder.widget.TopicListEmptyContainer", "iv_empty_mask"):
        "no layout places TopicListEmptyContainer and no code makes one (its id is declared in ids_widgets.xml)",
}


HEADER = re.compile(r"\b(\w+)\s*\(((?:[^;{}()]|\([^()]*\))*)\)\s*(?:throws[\w\s,.]+)?\{")
NOT_METHODS = {"if", "for", "while", "switch", "catch", "synchronized", "return", "new"}


def method_start(code, pos):
    """Where the method around pos starts (its header), or 0."""
    best = 0
    for m in HEADER.finditer(code, 0, pos):
        if m.group(1) in NOT_METHODS or re.search(r"\bnew\s+[\w.<>]*$", code[max(0, m.start() - 60):m.start()]):
            continue
        depth, i = 1, m.end()
        while i < pos and depth:
            depth += {"{": 1, "}": -1}.get(code[i], 0)
            i += 1
        if depth:  # still open at pos: encloses it
            best = m.start()
    return best


def var_layouts(code, var, pos):
    """The layouts inflated into var just before pos: the inflations up to the nearest other assignment
    or declaration of var (a parameter, a getter), nearest first."""
    start = method_start(code, pos)
    ev = [e for e in re.finditer(r"\b" + var + r"\s*=[^=]|\b[\w.<>\[\]]+\s+" + var + r"\s*[,);=]", code[:pos])
          if e.start() >= start or not re.match(r"\b[\w.<>\[\]]+\s+" + var + r"\s*[,)]", code[e.start():])]
    # a method's own parameter stands at its start; a field's assignment (in another method) counts
    ev = [e for e in ev if e.start() >= start] or ev
    lays = set()
    frontier = pos
    for e in reversed(ev):
        # an assignment in an earlier case of a switch (or before a return) does not reach the lookup
        if re.search(r"\bcase\b[^:;]*:|\bdefault\s*:|\bbreak\s*;|\breturn\b", code[e.end():frontier]):
            break
        frontier = e.start()
        im = VAR_INFLATE.match(code, e.start())
        if im and im.group(1) == var:
            lays.add(im.group(2))
        elif re.match(r"\b[\w.<>\[\]]+\s+" + var + r"\s*=", code[e.start():]):
            im2 = VAR_INFLATE.search(code, e.start(), e.start() + 300)
            if im2 and im2.group(1) == var and im2.start() - e.start() < len(code[e.start():].split("=")[0]) + 2:
                lays.add(im2.group(2))
            break
        else:
            break
    return lays


def class_body(code, name):
    """The body of the nested class called name, as a one-element list, or []."""
    m = re.search(r"\bclass\s+" + name + r"\b[^{]*\{", code)
    if not m:
        return []
    depth, i = 1, m.end()
    while i < len(code) and depth:
        depth += {"{": 1, "}": -1}.get(code[i], 0)
        i += 1
    return [code[m.end():i]]


def method_body(code, name):
    """The bodies of the methods called name (text between their braces)."""
    bodies = []
    for m in re.finditer(r"\b" + name + r"\s*\(([^)]*)\)\s*(?:throws[\w\s,.]+)?\{", code):
        depth, i = 1, m.end()
        while i < len(code) and depth:
            depth += {"{": 1, "}": -1}.get(code[i], 0)
            i += 1
        bodies.append((m.group(1), code[m.end():i]))
    return bodies


def closure(names, incl):
    seen, todo = set(), list(names)
    while todo:
        n = todo.pop()
        if n in seen:
            continue
        seen.add(n)
        todo.extend(incl.get(n, ()))
    return seen


def main():
    ids, incl, tags = parse_layouts()
    classes = {}  # fqcn -> dict
    simple = {}
    for dp, _, fns in os.walk(JAVA):
        for fn in fns:
            if not fn.endswith(".java"):
                continue
            path = os.path.join(dp, fn)
            src = open(path, encoding="utf-8", errors="replace").read()
            code = re.sub(r"//[^\n]*|/\*.*?\*/", "", src, flags=re.S)
            pkg = re.search(r"^\s*package\s+([\w.]+)\s*;", code, re.M)
            pkg = pkg.group(1) if pkg else ""
            cls = fn[:-5]
            fq = pkg + "." + cls
            imports = dict((m.group(1).split(".")[-1], m.group(1))
                           for m in re.finditer(r"^\s*import\s+([\w.]+)\s*;", code, re.M))
            supers = []
            for m in EXTENDS.finditer(code):
                s = m.group(2)
                supers.append(imports.get(s, s if "." in s else pkg + "." + s))
            looks = []
            for m in FIND.finditer(code):
                looks.append((m.group(2), m.group(3), m.group(1) or "View"))
            # findViewById(id) in a loop over an array of R.id names: each of them is looked up
            for m in re.finditer(r"(?:\(\s*([\w.]+)\s*\)\s*)?(?:\b\w+\.)?findViewById\(\s*(\w+)\s*\)", code):
                fm = re.search(r"for\s*\(\s*(?:final\s+)?int\s+" + m.group(2) + r"\s*:\s*(\w+)\s*\)", code)
                am = fm and re.search(r"\b" + fm.group(1) + r"\s*=\s*(?:new\s+int\s*\[\s*\]\s*)?\{([^}]*)\}", code)
                if am:
                    for im in re.finditer(r"((?:com\.belrazo\.jhk\.)?R|android\.R)\.id\.(\w+)", am.group(1)):
                        looks.append((im.group(1), im.group(2), m.group(1) or "View"))
            for m in CONTAINER.finditer(code):
                looks.append((m.group(1), m.group(2), "(container)"))
            byvar = {}
            varlooks = []
            for m in VAR_FIND.finditer(code):
                var = m.group(2)
                lays = var_layouts(code, var, m.start())
                if lays:
                    byvar.setdefault(var + "@" + str(m.start()), set()).update(lays)
                    varlooks.append((var + "@" + str(m.start()), m.group(3), m.group(4), m.group(1) or "View"))
            content = set(m.group(1) for m in CONTENT.finditer(code))
            content |= set(re.findall(r"return\s+(?:com\.belrazo\.jhk\.)?R\.layout\.(\w+)\s*;", code))  # getLayoutId()
            for m in re.finditer(r"setContentView\(\s*(\w+)\s*\)", code):
                for im in VAR_INFLATE.finditer(code):
                    if im.group(1) == m.group(1):
                        content.add(im.group(2))
            bare = [(m.group(2), m.group(3), m.group(1) or "View") for m in BARE_FIND.finditer(code)]
            # a fragment's root: the layouts onCreateView inflates; its lookups on getView() and on
            # onViewCreated's view
            root = set()
            for _, body in method_body(code, "onCreateView") + method_body(code, "createContentView"):
                root |= set(LAYOUT_REF.findall(body))
            root |= set(re.findall(r"inflate\(\s*(?:com\.belrazo\.jhk\.)?R\.layout\.(\w+)\s*,\s*container\s*,\s*false", code))
            rootlooks = [(m.group(2), m.group(3), m.group(1) or "View") for m in re.finditer(
                r"(?:\(\s*([\w.]+)\s*\)\s*)?getView\(\)\.findViewById\(\s*((?:com\.belrazo\.jhk\.)?R|android\.R)"
                r"\.id\.(\w+)\s*\)", code)]
            for params, body in method_body(code, "onViewCreated"):
                pm = re.match(r"\s*(?:final\s+)?View\s+(\w+)", params)
                if pm:
                    rootlooks += [(m.group(2), m.group(3), m.group(1) or "View") for m in re.finditer(
                        r"(?:\(\s*([\w.]+)\s*\)\s*)?\b" + pm.group(1) + r"\.findViewById\(\s*"
                        r"((?:com\.belrazo\.jhk\.)?R|android\.R)\.id\.(\w+)\s*\)", body)]
            holders = []  # (class made, layouts of the view it is made with)
            for m in re.finditer(r"\bnew\s+([\w.]+)\s*\(\s*(\w+)\s*[,)]", code):
                hl = var_layouts(code, m.group(2), m.start())
                if hl:
                    n = m.group(1)
                    inner = class_body(code, n)
                    if inner and n not in imports:  # a nested holder: its lookups are those in its body
                        holders.append(((fq + "$" + n), hl, [(f.group(2), f.group(3), f.group(1) or "View")
                                                             for f in FIND.finditer(inner[0])]))
                    else:
                        holders.append((imports.get(n, n if "." in n else pkg + "." + n), hl, None))
            news = set()
            for m in re.finditer(r"\bnew\s+([\w.]+)\s*\(", code):
                n = m.group(1)
                news.add(imports.get(n, n if "." in n else pkg + "." + n))
            classes[fq] = dict(path=os.path.relpath(path, ROOT), layouts=set(LAYOUT_REF.findall(code)),
                               supers=supers, looks=looks, holders=holders, root=root, rootlooks=rootlooks, content=content, bare=bare, news=news, byvar=byvar, varlooks=varlooks,
                               framework=bool(re.search(r"android\.R\.layout\.", code)))
            simple.setdefault(cls, []).append(fq)

    def ancestors(fq, seen=None):
        seen = seen or set()
        for s in classes.get(fq, {}).get("supers", ()):
            if s in classes and s not in seen:
                seen.add(s)
                ancestors(s, seen)
        return seen

    children = {}
    for fq in classes:
        for a in ancestors(fq):
            children.setdefault(a, set()).add(fq)

    where = {}
    for lay, s in ids.items():
        for i in s:
            where.setdefault(i, set()).add(lay)

    # layouts that place a class by its full name (custom views), and classes that construct a class
    placed = {}
    for lay, t in tags.items():
        for tag in set(t.values()) | set(all_tags.get(lay, ())):
            placed.setdefault(tag, set()).add(lay)
    # a fragment placed in a layout: its layouts nest there, and the layout is in the fragment's reach
    for lay, fs in frags.items():
        for f in fs:
            for k in [f] + list(ancestors(f)):
                if k in classes:
                    incl[lay] |= classes[k]["layouts"]
                    placed.setdefault(k, set()).add(lay)
    made_by = {}
    for fq, c in classes.items():
        for n in c["news"]:
            made_by.setdefault(n, set()).add(fq)

    missing = 0
    explained = 0
    out = []
    for fq in sorted(classes):
        c = classes[fq]
        if not c["looks"]:
            continue
        reach = set(c["layouts"])
        for a in ancestors(fq):
            reach |= classes[a]["layouts"]
        if True:  # lookups of a base class, a custom view or a holder run in the layouts these give
            for d in children.get(fq, ()):
                reach |= classes[d]["layouts"]
            for k in [fq] + list(children.get(fq, ())):
                reach |= placed.get(k, set())
                for maker in made_by.get(k, ()):
                    reach |= classes[maker]["layouts"]
        reach = closure(reach, incl)
        have = set()
        for lay in reach:
            have |= ids.get(lay, set())
        done = set()
        for r, i, cast in c["looks"]:
            key = ("android:" + i) if r == "android.R" else i
            if (key, cast) in done:
                continue
            done.add((key, cast))
            if key in have:
                if "--all" in sys.argv and cast not in ("View", "(container)"):
                    ts = set(tags[l][key] for l in reach if key in tags.get(l, {}))
                    short = cast.split(".")[-1].split("<")[0]
                    verdicts = [is_a(t, cast, classes) for t in ts]
                    if ts and not any(verdicts):
                        out.append(("TYPE\t" if None not in verdicts else "TYPE?\t") + "%s\t%s\t%s\t%s" % (fq, key, cast, ",".join(sorted(ts))))
                continue
            if r == "android.R" and (c["framework"] or i.startswith("button")):
                continue  # a framework layout's own ids (simple_list_item_2), a dialog's buttons
            missing += 1
            out.append("MISSING\t%s\t%s\t%s\t%s\t%s" % (fq, key, cast, ",".join(sorted(where.get(key, ()))) or "-",
                                                       ",".join(sorted(reach)) or "-"))
    # an activity's, dialog's or view's own lookups (findViewById, super./this.findViewById) run in its
    # content: setContentView(R.layout.x or an inflated view), inflate(R.layout.x, this), of it, its
    # superclasses and subclasses, and the layouts that place it by name with its children
    for fq in sorted(classes):
        c = classes[fq]
        if not c["bare"]:
            continue
        content = set()
        for k in [fq] + list(ancestors(fq)) + list(children.get(fq, ())):
            content |= classes[k]["content"]
        lays = closure(content, incl) | placed.get(fq, set())
        for k in children.get(fq, ()):
            lays |= placed.get(k, set())
        if not lays:
            continue
        have = set()
        for lay in lays:
            have |= ids.get(lay, set())
        for r, i, cast in c["bare"]:
            key = ("android:" + i) if r == "android.R" else i
            if key in have or (r == "android.R" and (c["framework"] or i.startswith("button"))):
                continue
            missing += 1
            out.append("MISSING-IN-CONTENT\t%s\t%s\t%s\t%s\t%s" % (fq, key, cast, ",".join(sorted(where.get(key, ()))) or "-",
                                                                   ",".join(sorted(lays))))

    # a fragment's lookups on its root view run in what its (or a superclass's or subclass's) onCreateView inflates
    for fq in sorted(classes):
        c = classes[fq]
        if not c["rootlooks"]:
            continue
        root = set()
        for k in [fq] + list(ancestors(fq)) + list(children.get(fq, ())):
            root |= classes[k]["root"]
        lays = closure(root, incl)
        if not lays:
            continue
        have = set()
        for lay in lays:
            have |= ids.get(lay, set())
        for r, i, cast in c["rootlooks"]:
            key = ("android:" + i) if r == "android.R" else i
            if key in have:
                continue
            missing += 1
            out.append("MISSING-IN-ROOT\t%s\t%s\t%s\t%s\t%s" % (fq, key, cast, ",".join(sorted(where.get(key, ()))) or "-",
                                                                ",".join(sorted(lays))))

    # the framework's own lookups: a ListFragment's/ListActivity's layout holds @android:id/list; a TabHost holds
    # @android:id/tabs and @android:id/tabcontent (TabHost.setup throws without them)
    for fq in sorted(classes):
        c = classes[fq]
        chain = [fq] + list(ancestors(fq))
        sups = set(s for k in chain for s in classes[k]["supers"])
        if not any(s.endswith(("ListFragment", "ListActivity")) and not s.startswith("com.") for s in sups):
            continue
        own = c["root"] | c["content"]
        if not own:
            continue
        lays = closure(own, incl)
        if not any("android:list" in ids.get(l, ()) for l in lays):
            missing += 1
            out.append("MISSING-FRAMEWORK\t%s\tandroid:list\tListView\t-\t%s" % (fq, ",".join(sorted(lays))))
    for lay in sorted(tags):
        for t in all_tags.get(lay, ()):
            if t.split(".")[-1] == "TabHost" and t in ("TabHost", "android.widget.TabHost"):
                for need in ("android:tabs", "android:tabcontent"):
                    if need not in ids[lay]:
                        missing += 1
                        out.append("MISSING-FRAMEWORK\t(layout %s)\t%s\tTabHost child\t-\t%s" % (lay, need, lay))

    # a holder (or view helper) made with a row just inflated: its lookups run in that row's layouts
    for fq in sorted(classes):
        for made, hl, inner_looks in classes[fq]["holders"]:
            looks = inner_looks if inner_looks is not None else classes.get(made, {}).get("looks")
            if not looks:
                continue
            for row in sorted(hl):  # each row layout the holder is made with holds each of its lookups
                have = set()
                for lay in closure([row], incl):
                    have |= ids.get(lay, set())
                for r, i, cast in sorted(set(looks)):
                    key = ("android:" + i) if r == "android.R" else i
                    if key in have or cast == "(container)":
                        continue
                    missing += 1
                    out.append("MISSING-IN-HOLDER\t%s\t%s\t%s\t%s\t%s (made in %s)" % (
                        made, key, cast, ",".join(sorted(where.get(key, ()))) or "-", row, fq))

    # a view inflated into a variable and looked up in at once: the id must be in that very layout
    for fq in sorted(classes):
        c = classes[fq]
        for var, r, i, cast in c["varlooks"]:
            key = ("android:" + i) if r == "android.R" else i
            lays = closure(c["byvar"][var], incl)
            rows_without = [row for row in sorted(c["byvar"][var])
                            if not any(key in ids.get(l, ()) for l in closure([row], incl))]
            if not rows_without:
                if "--all" in sys.argv and cast != "View":
                    ts = set(tags[l][key] for l in lays if key in tags.get(l, {}))
                    verdicts = [is_a(t, cast, classes) for t in ts]
                    if ts and not any(verdicts):
                        out.append(("TYPE-IN-ROW\t" if None not in verdicts else "TYPE-IN-ROW?\t") +
                                   "%s\t%s\t%s\t%s" % (fq, key, cast, ",".join(sorted(ts))))
                continue
            if r == "android.R" and c["framework"]:
                continue
            missing += 1
            out.append("MISSING-IN-ROW\t%s\t%s\t%s\t%s\t%s" % (fq, key, cast, ",".join(sorted(where.get(key, ()))) or "-",
                                                              var + "=" + ",".join(rows_without)))
    kept = []
    for line in out:
        f = line.split("\t")
        why = EXPLAINED.get((f[1], f[2])) if len(f) > 2 else None
        if why and f[0].startswith("MISSING"):
            explained += 1
            kept.append("EXPLAINED\t" + "\t".join(f[1:4]) + "\t" + why)
        else:
            kept.append(line)
    out = kept
    missing -= explained
    print("\n".join(out))
    print("# %d looked-up ids missing from their class's layouts (%d more explained)" % (missing, explained),
          file=sys.stderr)


if __name__ == "__main__":
    main()
