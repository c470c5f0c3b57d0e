// Android resource/AAR preparation for a plain Maven + Robolectric build (no Android SDK, no Gradle).
// Run by gmavenplus-plugin in generate-sources. Binding: project, log (and session).
//  1. every AAR dependency (Maven leaves them off class paths) is unpacked to target/aars/<g>_<a>;
//     one whose classes still use the old support library (android/support/...) is jetified first;
//  2. its classes.jar and libs/*.jar are unzipped into target/classes (test-scoped AARs: target/test-classes),
//     so javac and Surefire see them;
//  3. its res/ is patched so that aapt v1 can link it against API 29 (aapt2-only syntax, newer platform attrs);
//  3b. library manifests are merged into the app's (providers such as PicassoProvider, ${applicationId}):
//     Robolectric reads activities/providers from the binary manifest inside the resource apk;
//  4. aapt v1 makes R.java for the app package (final ids) and the resource apk Robolectric loads;
//     each library package gets an R whose nested classes extend the app's (field lookup walks superclasses);
//     a BuildConfig is generated unless the app has one;
//  5. com/android/tools/test_config.properties tells Robolectric where the manifest and the apk are.
import java.nio.file.*
import java.util.zip.*
import java.util.regex.Matcher
import org.apache.maven.model.Resource

def props = project.properties
File target = new File(project.build.directory)
File aarsDir = new File(target, 'aars')
File androidDir = new File(target, 'android')
File genDir = new File(target, 'generated-sources/android-r')
File testResDir = new File(target, 'generated-test-resources/android')
File classesDir = new File(project.build.outputDirectory)
File testClassesDir = new File(project.build.testOutputDirectory)
File manifest = new File(props['android.manifest'])
File appRes = new File(props['android.res'])
File appAssets = new File(props['android.assets'] ?: 'none')
String aapt = props['android.aapt'] ?: 'aapt'
String frameworkRes = props['android.frameworkRes']
int maxApi = (props['android.maxApi'] ?: '29') as int
long t0 = System.currentTimeMillis()

[aarsDir, androidDir, genDir, testResDir, classesDir, testClassesDir].each { it.mkdirs() }

// ---------- helpers ----------
def unzip = { File zip, File dest, Closure<Boolean> accept = { true } ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { ZipEntry e ->
            if (e.isDirectory() || !accept(e.name)) return
            File out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) throw new IllegalStateException("bad entry ${e.name}")
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { ins -> Files.copy(ins, out.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        }
    }
}
// true when an AAR's classes use support-library classes that it does not define itself
// (androidx.core keeps a few android.support.v4.* AIDL classes of its own: those don't count)
def usesSupportLibrary = { File aar ->
    Set<String> defined = [] as Set, used = [] as Set
    new ZipFile(aar).withCloseable { zf ->
        def cj = zf.getEntry('classes.jar')
        if (cj == null) return
        new ZipInputStream(zf.getInputStream(cj)).withCloseable { zin ->
            ZipEntry e
            while ((e = zin.nextEntry) != null) {
                if (!e.name.endsWith('.class')) continue
                defined << e.name[0..-7]
                String s = new String(zin.readAllBytes(), 'ISO-8859-1')
                if (s.contains('android/support/')) (s =~ /android\/support\/[A-Za-z0-9_\/$]+/).each { used << it }
            }
        }
    }
    !(used - defined).isEmpty()
}
def copyDir = { File from, File to ->
    Path src = from.toPath()
    Files.walk(src).withCloseable { st -> st.each { Path p ->
        Path d = to.toPath().resolve(src.relativize(p).toString())
        if (Files.isDirectory(p)) Files.createDirectories(d) else Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING)
    } }
}
def jetifier = null
def jetify = { File src, File dst ->
    if (jetifier == null) {
        def cfg = com.android.tools.build.jetifier.core.config.ConfigParser.INSTANCE.loadDefaultConfig()
        // (config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing, allowAmbiguousPackages, stripSignatures, dataBindingVersion)
        def companion = com.android.tools.build.jetifier.processor.Processor.getField('Companion').get(null)  // Groovy would read .Companion as the nested class
        jetifier = companion.createProcessor3(cfg, false, false, true, false, false, null)
    }
    dst.parentFile.mkdirs()
    jetifier.transform2([new com.android.tools.build.jetifier.processor.FileMapping(src, dst)] as Set, true, false)
}

// aapt2-era resources -> aapt v1 (API 29) compatible
def macros = [:]
def fixRes = { File resDir ->
    resDir.eachDir { File d ->   // drop configs newer than the framework we link against (values-v31, ...)
        Matcher m = d.name =~ /-v(\d+)(-|$)/
        if (m.find() && (m.group(1) as int) > maxApi) d.deleteDir()
    }
    resDir.eachDirMatch(~/values.*/) { d ->
        d.eachFileMatch(~/.*\.xml/) { f -> (f.text =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { all, n, v -> macros[n] = v.trim() } }
    }
}
def rewriteRes = { File resDir ->
    resDir.eachFileRecurse(groovy.io.FileType.FILES) { File f ->
        if (!f.name.endsWith('.xml')) return
        String s = f.getText('UTF-8'), o = s
        if (f.parentFile.name.startsWith('values')) {
            s = s.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')               // <id> is aapt2-only
            s = s.replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"/, '<attr name="$1"')        // no format on android: attrs
            s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>') // API 31 attr; keeps R field ColorStateListItem_android_lStar
            s = s.replaceAll(/(?s)\s*<macro name="[^"]+">.*?<\/macro>/, '')                           // <macro> is aapt2-only
            s = s.replaceAll(/<dimen name="([^"]+)">(-?[0-9.]+%p?)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
        } else {
            s = s.replace('"@id/', '"@+id/')   // aapt v1 rejects forward references to ids declared later
        }
        for (int i = 0; i < 5 && s.contains('@macro/'); i++)
            s = s.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, n -> macros[n] ?: all }
        if (s != o) f.setText(s, 'UTF-8')
    }
}

// ---------- 1-3: AARs ----------
def aars = project.artifacts.findAll { it.type == 'aar' }
String key = aars.collect { "${it.file.absolutePath} ${it.file.lastModified()} ${it.scope}" }.join('\n')
File stamp = new File(aarsDir, '.stamp')
boolean fresh = !stamp.exists() || stamp.getText('UTF-8') != key
if (fresh) {
    aarsDir.deleteDir(); aarsDir.mkdirs()
    aars.each { a ->
        File dir = new File(aarsDir, "${a.groupId}_${a.artifactId}")
        File src = a.file
        if (usesSupportLibrary(a.file)) {
            src = new File(target, "jetified/${a.artifactId}-${a.version}.aar")
            log.info("android-prep: jetifying ${a.groupId}:${a.artifactId}:${a.version}")
            jetify(a.file, src)
        }
        unzip(src, dir)
        File into = a.scope == 'test' ? testClassesDir : classesDir
        def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        jars.findAll { it.isFile() }.each { unzip(it, into) { n -> n != 'META-INF/MANIFEST.MF' && !n.endsWith('module-info.class') } }
        File res = new File(dir, 'res')
        if (res.isDirectory()) fixRes(res)
    }
    aars.each { a -> File res = new File(aarsDir, "${a.groupId}_${a.artifactId}/res"); if (res.isDirectory()) rewriteRes(res) }
    stamp.setText(key, 'UTF-8')
}
def libs = aars.collect { a ->
    File dir = new File(aarsDir, "${a.groupId}_${a.artifactId}")
    File res = new File(dir, 'res')
    String pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
    [res: res.isDirectory() ? res : null, pkg: pkg]
}

// app res: patched copy (the app was written for aapt2 too)
File appResCopy = new File(androidDir, 'res')
appResCopy.deleteDir()
copyDir(appRes, appResCopy)
fixRes(appResCopy); rewriteRes(appResCopy)

// ---------- 3b: manifest merge (light) ----------
// Robolectric reads the package (activities, providers: e.g. PicassoProvider) from the binary manifest in the
// resource apk, so library manifests are merged into the app's: application children by tag+name (meta-data
// merged into an existing element), permissions, missing <application> attributes; ${applicationId} replaced.
String appPkg = (manifest.text =~ /package="([^"]+)"/).with { it.find(); it.group(1) }
String A = 'http://schemas.android.com/apk/res/android', TOOLS = 'http://schemas.android.com/tools'
def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def parse = { String text -> dbf.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(text))) }
def elements = { node -> (0..<node.childNodes.length).collect { node.childNodes.item(it) }.findAll { it.nodeType == org.w3c.dom.Node.ELEMENT_NODE } }
def keyOf = { el -> el.tagName + '|' + el.getAttributeNS(A, 'name') }
def stripTools = { el ->
    def attrs = (0..<el.attributes.length).collect { el.attributes.item(it) }
    attrs.findAll { it.namespaceURI == TOOLS || (it.name == 'xmlns:tools') }.each { el.removeAttributeNode(it) }
    el.getElementsByTagName('*').with { nl -> (0..<nl.length).collect { nl.item(it) } }.each { c ->
        (0..<c.attributes.length).collect { c.attributes.item(it) }.findAll { it.namespaceURI == TOOLS }.each { c.removeAttributeNode(it) }
    }
    el
}
def appDoc = parse(manifest.getText('UTF-8'))
def appRoot = appDoc.documentElement
def appApp = elements(appRoot).find { it.tagName == 'application' } ?: appRoot.appendChild(appDoc.createElement('application'))
aars.each { a ->
    File lm = new File(aarsDir, "${a.groupId}_${a.artifactId}/AndroidManifest.xml")
    if (!lm.isFile() || a.scope == 'test') return
    def libRoot = parse(lm.getText('UTF-8').replace('${applicationId}', appPkg)).documentElement
    def have = elements(appRoot).collect(keyOf) as Set
    elements(libRoot).findAll { it.tagName in ['permission', 'uses-permission', 'uses-feature'] && !(keyOf(it) in have) }.each {
        appRoot.insertBefore(stripTools(appDoc.importNode(it, true)), appApp)
    }
    def libApp = elements(libRoot).find { it.tagName == 'application' }
    if (libApp == null) return
    (0..<libApp.attributes.length).collect { libApp.attributes.item(it) }.findAll { it.namespaceURI == A && !appApp.hasAttributeNS(A, it.localName) }.each {
        appApp.setAttributeNS(A, 'android:' + it.localName, it.value)
    }
    elements(libApp).findAll { it.getAttributeNS(TOOLS, 'node') != 'remove' }.each { el ->
        def existing = elements(appApp).find { keyOf(it) == keyOf(el) }
        if (existing == null) { appApp.appendChild(stripTools(appDoc.importNode(el, true))); return }
        def inner = elements(existing).collect(keyOf) as Set
        elements(el).findAll { it.tagName == 'meta-data' && !(keyOf(it) in inner) }.each { existing.appendChild(stripTools(appDoc.importNode(it, true))) }
    }
}
File mergedManifest = new File(androidDir, 'AndroidManifest.xml')
javax.xml.transform.TransformerFactory.newInstance().newTransformer().with {
    setOutputProperty(javax.xml.transform.OutputKeys.INDENT, 'yes')
    transform(new javax.xml.transform.dom.DOMSource(appDoc), new javax.xml.transform.stream.StreamResult(mergedManifest))
}

// ---------- 4: aapt ----------
File rawGen = new File(androidDir, 'r-raw'); rawGen.deleteDir(); rawGen.mkdirs()
File apk = new File(androidDir, 'resources.ap_')
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay',
           '-M', mergedManifest.path, '-I', frameworkRes, '-J', rawGen.path, '-F', apk.path,
           '-S', appResCopy.path]
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]   // fonts and other assets go into the resource apk
libs.findAll { it.res }.each { cmd += ['-S', it.res.path] }
def proc = cmd.execute()
def out = new StringBuffer(); proc.consumeProcessOutput(out, out)
int rc = proc.waitFor()
if (rc != 0) {
    log.error(out.toString())
    throw new RuntimeException("aapt failed (exit ${rc}); command: ${cmd.join(' ')}")
}
File appR = new File(rawGen, appPkg.replace('.', '/') + '/R.java')
String rSrc = appR.getText('UTF-8').replace('public static final class ', 'public static class ')  // let library Rs extend it
def types = (rSrc =~ /public static class (\w+) \{/).collect { it[1] }

def writeIfChanged = { File f, String text -> f.parentFile.mkdirs(); if (!f.exists() || f.getText('UTF-8') != text) f.setText(text, 'UTF-8') }
writeIfChanged(new File(genDir, appPkg.replace('.', '/') + '/R.java'), rSrc)
libs.findAll { it.pkg && it.pkg != appPkg && it.res }.collect { it.pkg }.unique().each { pkg ->
    def sb = new StringBuilder("package ${pkg};\n\n/** Generated: resource ids of ${appPkg}.R, inherited. */\npublic final class R {\n    private R() {}\n")
    types.each { t -> sb << "    public static final class ${t} extends ${appPkg}.R.${t} { private ${t}() {} }\n" }
    sb << "}\n"
    writeIfChanged(new File(genDir, pkg.replace('.', '/') + '/R.java'), sb.toString())
}
// BuildConfig, as AGP would make it (unless the app has its own)
if (!new File(project.basedir, 'src/main/java/' + appPkg.replace('.', '/') + '/BuildConfig.java').exists()) {
    String vc = (manifest.text =~ /android:versionCode="([^"]+)"/).with { it.find() ? it.group(1) : '1' }
    String vn = (manifest.text =~ /android:versionName="([^"]+)"/).with { it.find() ? it.group(1) : '1.0' }
    writeIfChanged(new File(genDir, appPkg.replace('.', '/') + '/BuildConfig.java'), """package ${appPkg};

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "${appPkg}";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = ${vc};
    public static final String VERSION_NAME = "${vn}";
    private BuildConfig() {}
}
""")
}
project.addCompileSourceRoot(genDir.path)

// ---------- 5: Robolectric test config ----------
def cfg = new Properties()
cfg.setProperty('android_merged_manifest', mergedManifest.absolutePath)
cfg.setProperty('android_resource_apk', apk.absolutePath)
cfg.setProperty('android_custom_package', appPkg)
File cfgFile = new File(testResDir, 'com/android/tools/test_config.properties')
cfgFile.parentFile.mkdirs()
cfgFile.withWriter('UTF-8') { cfg.store(it, null) }
project.addTestResource(new Resource(directory: testResDir.path))

log.info("android-prep: ${aars.size()} AARs (${fresh ? 'unpacked' : 'up to date'}), ${libs.count { it.res }} with resources, aapt ok, ${System.currentTimeMillis() - t0} ms")
