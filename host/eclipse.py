#!/usr/bin/env python3
"""Assembles an Eclipse IDE 4.32 from the jars that `mvn package` gathered in host/target/jars, with the
plug-in and the stand-ins of stubs/ installed, and starts it on Java 17 (under Xvfb when no display is set).

    python3 host/eclipse.py [workspace]          start the IDE (a fresh workspace by default)
    python3 host/eclipse.py --test [workspace]   run the plug-in's tests inside the IDE, then close it
"""
import os, re, subprocess, sys, tempfile, threading, zipfile

HOST = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HOST)
JARS = os.path.join(HOST, 'target', 'jars')
OUT = os.path.join(HOST, 'target', 'eclipse')

# plain jars merged into the bundle org.apache.batik.css that org.eclipse.e4.ui.css.core requires
BATIK = ('batik-css', 'batik-util', 'batik-i18n', 'batik-constants', 'batik-shared-resources',
         'xmlgraphics-commons', 'commons-logging', 'xml-apis-ext')
EARLY = {'org.apache.felix.scr': '@2:start', 'org.eclipse.equinox.common': '@2:start',
         'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@start'}


def manifest(path):
    with zipfile.ZipFile(path) as z:
        try:
            text = z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace')
        except KeyError:
            return {}
    headers = {}
    for line in re.sub(r'\r?\n ', '', text).splitlines():
        if ':' in line:
            name, value = line.split(':', 1)
            headers[name.strip()] = value.strip()
    return headers


def write_bundle(path, headers, sources):
    """Writes a jar holding the classes and resources of sources under the given manifest headers."""
    text = 'Manifest-Version: 1.0\r\n' + ''.join('%s: %s\r\n' % kv for kv in headers.items())
    seen = set()
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as out:
        out.writestr('META-INF/MANIFEST.MF', text)
        for source in sources:
            with zipfile.ZipFile(source) as z:
                for name in z.namelist():
                    if name in seen or name.upper().startswith('META-INF/'):
                        continue
                    seen.add(name)
                    out.writestr(name, z.read(name))


def packages(path):
    with zipfile.ZipFile(path) as z:
        return {os.path.dirname(n).replace('/', '.') for n in z.namelist()
                if n.endswith('.class') and not n.upper().startswith('META-INF/')}


def wrap(jars):
    """Makes the bundles that Eclipse requires out of the few jars that are not (or not usable) bundles."""
    os.makedirs(OUT, exist_ok=True)
    batik = [j for j in jars if os.path.basename(j).rsplit('-', 1)[0] in BATIK]
    css = os.path.join(OUT, 'org.apache.batik.css_1.17.0.jar')
    if not os.path.exists(css):
        pkgs = sorted(set().union(*(packages(j) for j in batik)))
        export = ','.join(p + (';version="1.3.0"' if p.startswith('org.w3c.css.sac') else '') for p in pkgs)
        write_bundle(css, {'Bundle-ManifestVersion': '2', 'Bundle-SymbolicName': 'org.apache.batik.css',
                           'Bundle-Version': '1.17.0', 'Export-Package': export,
                           'DynamicImport-Package': '*'}, batik)
    jxpath = [j for j in jars if os.path.basename(j).startswith('commons-jxpath')][0]
    fixed = os.path.join(OUT, 'org.apache.commons.jxpath_1.3.0.jar')
    if not os.path.exists(fixed):
        headers = manifest(jxpath)
        imports = re.findall(r'[^,"]+(?:"[^"]*"[^,"]*)*', headers['Import-Package'])
        headers['Import-Package'] = ','.join(
            i if not re.match(r'\s*(javax\.servlet|org\.jdom|org\.apache\.commons\.beanutils)', i)
            else i + ';resolution:=optional' for i in imports)
        headers.pop('Manifest-Version', None)
        write_bundle(fixed, headers, [jxpath])
    return [j for j in jars if j not in batik and j != jxpath] + [css, fixed]


def configuration(test):
    """The configuration folder: the test run has its own, as it installs the test fragment too."""
    return os.path.join(OUT, 'configuration-test' if test else 'configuration')


def config(jars, test):
    bundles = []
    for jar in jars:
        headers = manifest(jar)
        name = headers.get('Bundle-SymbolicName', '').split(';')[0].strip()
        if not name or name in ('org.eclipse.osgi', 'org.eclipse.equinox.launcher'):
            continue
        if 'macosx' in headers.get('Eclipse-PlatformFilter', '') + headers.get('Require-Capability', ''):
            continue
        if name.endswith('.tests') and not test:
            continue
        if headers.get('Eclipse-BundleShape') == 'dir':
            folder = os.path.join(OUT, 'plugins', name)
            if not os.path.isdir(folder) or os.path.getmtime(folder) < os.path.getmtime(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(folder)
            jar = folder
        start = '' if 'Fragment-Host' in headers else EARLY.get(name, '')
        bundles.append('reference:file:' + jar + start)
    os.makedirs(configuration(test), exist_ok=True)
    with open(os.path.join(configuration(test), 'config.ini'), 'w') as f:
        f.write('osgi.bundles=' + ','.join(bundles) + '\n'
                'osgi.bundles.defaultStartLevel=4\nosgi.framework.activeStartLevel=4\n'
                'eclipse.application=org.eclipse.ui.ide.workbench\neclipse.ignoreApp=false\n'
                'osgi.configuration.cascaded=false\n')


def display(env):
    if env.get('DISPLAY'):
        return None
    read, write = os.pipe()
    xvfb = subprocess.Popen(['Xvfb', '-displayfd', str(write), '-screen', '0', '1400x900x24', '-nolisten', 'tcp'],
                            pass_fds=[write], stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    os.close(write)
    env['DISPLAY'] = ':' + os.fdopen(read).readline().strip()
    return xvfb


def build():
    """Builds the project when a source is newer than the plug-in gathered for the host."""
    plugin = os.path.join(JARS, 'com.evvato.duetdesign-1.0.0-SNAPSHOT.jar')
    built = os.path.getmtime(plugin) if os.path.exists(plugin) else 0
    for folder in ('001_evvato', 'stubs', 'host'):
        for path, dirs, files in os.walk(os.path.join(ROOT, folder)):
            dirs[:] = [d for d in dirs if d != 'target']
            if any(os.path.getmtime(os.path.join(path, f)) > built for f in files):
                subprocess.check_call(['mvn', '-B', '-q', 'package', '-DskipTests'], cwd=ROOT)
                return


def main(args):
    test = '--test' in args
    if not test:
        build()
    args = [a for a in args if a != '--test']
    workspace = os.path.abspath(args[0]) if args else tempfile.mkdtemp(prefix='duet-workspace-')
    jars = sorted(os.path.join(JARS, j) for j in os.listdir(JARS) if j.endswith('.jar'))
    if test:
        jars += [os.path.join(ROOT, '001_evvato', 'target', j) for j in os.listdir(os.path.join(ROOT, '001_evvato', 'target'))
                 if j.endswith('-tests.jar')]
    jars = wrap(jars)
    config(jars, test)
    find = lambda prefix: [j for j in jars if os.path.basename(j).startswith(prefix)][0]
    command = ['java', '-Xmx1g', '--add-modules=ALL-SYSTEM', '-Dosgi.framework=file:' + find('org.eclipse.osgi-'),
               '-jar', find('org.eclipse.equinox.launcher-'), '-install', OUT,
               '-configuration', configuration(test), '-clean', '-data', workspace,
               '-application', 'org.eclipse.ui.ide.workbench', '-consoleLog', '-nosplash']
    # the NetLinx compiler is the stand-in of stubs/, set as the workspace's preference value (not a
    # default: the Duet preference page replaces the defaults with the paths found under Common Files)
    prefs = os.path.join(workspace, '.metadata', '.plugins', 'org.eclipse.core.runtime', '.settings',
                         'com.evvato.duetdesign.prefs')
    os.makedirs(os.path.dirname(prefs), exist_ok=True)
    text = open(prefs).read() if os.path.exists(prefs) else 'eclipse.preferences.version=1\n'
    if 'NetLinxCompilerPath=' not in text:
        with open(prefs, 'w') as f:
            f.write(text + 'NetLinxCompilerPath=' + os.path.join(ROOT, 'stubs', 'nlrc.exe') + '\n')
    env = dict(os.environ, NO_AT_BRIDGE='1', GDK_BACKEND='x11')
    xvfb = display(env)
    if test:
        command.insert(1, '-Dduet.tests=' + env.get('DUET_TESTS', ''))
    print('workspace: ' + workspace + '  display: ' + env['DISPLAY'], flush=True)
    try:
        if not test:
            return subprocess.call(command, env=env)
        # the tests print their closing line "N passed, N failed"; no such line, or a failure, fails the run
        ide = subprocess.Popen(command, env=env, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
        closing = None
        timer = threading.Timer(1800, ide.kill)
        timer.start()
        for line in ide.stdout:
            sys.stdout.write(line)
            sys.stdout.flush()
            if re.fullmatch(r'\d+ passed, \d+ failed\s*', line):
                closing = line
        ide.wait()
        timer.cancel()
        return 0 if closing and closing.split()[2] == '0' and ide.returncode == 0 else 1
    finally:
        if xvfb:
            xvfb.terminate()


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
