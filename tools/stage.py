"""Stages the sources that are in the build: stage.py SRC OUT PARTS_DIR [--all]
Each file PARTS_DIR/*.txt lists glob patterns relative to SRC, one a line ('**' spans folders);
a line '!pattern' takes files out again, '#' starts a comment. With --all every file is staged (measure profile).
Piece files (Name.2.java, Name.3.kt, ...) are never staged: their lines belong in Name. Files are hard-linked into OUT."""
import glob, os, re, shutil, sys

src, out, parts = sys.argv[1], sys.argv[2], sys.argv[3]
every = '--all' in sys.argv
piece = re.compile(r'\.\d+\.(java|kt)$')
chosen = set()
if every:
    chosen = {os.path.relpath(p, src) for p in glob.glob(os.path.join(src, '**', '*'), recursive=True)}
else:
    for part in sorted(glob.glob(os.path.join(parts, '*.txt'))):
        for line in open(part, encoding='utf-8'):
            line = line.split('#', 1)[0].strip()
            if not line:
                continue
            drop = line.startswith('!')
            hits = {os.path.relpath(p, src) for p in glob.glob(os.path.join(src, line.lstrip('!')), recursive=True)}
            chosen = chosen - hits if drop else chosen | hits
shutil.rmtree(out, ignore_errors=True)
n = 0
for rel in sorted(chosen):
    p = os.path.join(src, rel)
    if not os.path.isfile(p) or not rel.endswith(('.java', '.kt')) or piece.search(rel):
        continue
    os.makedirs(os.path.dirname(os.path.join(out, rel)), exist_ok=True)
    try:
        os.link(p, os.path.join(out, rel))
    except OSError:
        shutil.copy2(p, os.path.join(out, rel))
    n += 1
os.makedirs(out, exist_ok=True)
print(f'stage: {n} source files in the build')
