"""Counts compile errors per package: measure-summary.py KOTLIN_LOG JAVAC_LOG (first error block of each log)."""
import collections, re, sys

def count(log, pattern):
    per = collections.Counter()
    seen = set()
    for line in open(log, errors='replace'):
        if 'BUILD FAILURE' in line:
            break
        m = re.match(pattern, line)
        if m and line not in seen:
            seen.add(line)
            per[m.group(1).rsplit('/', 1)[0].replace('/', '.')] += 1
    return per

k = count(sys.argv[1], r'^\[ERROR\] file://\S*/staged/(\S+?\.(?:kt|java)):\d+:\d+ ')
j = count(sys.argv[2], r'^\[ERROR\] \S*/staged/(\S+?\.java):\[\d+,\d+\] ')
print('%8s %8s  package' % ('kotlin', 'javac'))
for pkg in sorted(set(k) | set(j)):
    print('%8d %8d  %s' % (k[pkg], j[pkg], pkg))
print('%8d %8d  total' % (sum(k.values()), sum(j.values())))
