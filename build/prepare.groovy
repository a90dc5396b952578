// Build step run by gmavenplus at generate-sources: puts the AARs on the class path, runs Debian's
// aapt over the app's and the libraries' resources, and writes Robolectric's test_config.properties.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def resources = []
def packages = []
def artifacts = new LinkedHashSet(project.artifacts)

def unzip = { File archive, File into ->
    new ZipFile(archive).withCloseable { zip ->
        zip.entries().each { entry ->
            def out = new File(into, entry.name)
            if (entry.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { stream -> zip.getInputStream(entry).withCloseable { stream << it } }
        }
    }
}

project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(aars, "${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    def done = new File(dir, '.unpacked')
    if (!done.exists()) {
        dir.deleteDir()
        unzip(artifact.file, dir)
        // aapt v1 reads neither the short <id name=".."/> form nor android:lStar (newer than its API 29).
        new File(dir, 'res').with { if (directory) it else null }?.eachFileRecurse { file ->
            if (file.name.endsWith('.xml') && file.parentFile.name.startsWith('values')) {
                def text = file.getText('UTF-8')
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                    .replaceAll(/<item name="android:lStar">[^<]*<\/item>/, '')
                if (fixed != text) file.setText(fixed, 'UTF-8')
            }
        }
        done.text = 'yes'
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) classes = new File(dir, 'empty.jar').with { if (!exists()) new java.util.jar.JarOutputStream(new FileOutputStream(it)).close(); it }
    artifact.file = classes
    artifact.artifactHandler = handler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def extra = new DefaultArtifact(artifact.groupId, "${artifact.artifactId}-${jar.name - '.jar'}", artifact.version,
            artifact.scope, 'jar', null, handler)
        extra.file = jar
        artifacts << extra
    }
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0 && new File(dir, 'R.txt').size() > 0) {
        resources << res.path
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}
project.resolvedArtifacts = artifacts

def generated = new File(target, 'generated-sources/r')
generated.deleteDir()
generated.mkdirs()
def base = project.basedir
// aapt v1 knows the attributes of API 29 only; Robolectric reads the manifest itself, whole.
def manifest = new File(target, 'aapt/AndroidManifest.xml')
manifest.parentFile.mkdirs()
manifest.setText(new File(base, 'src/main/AndroidManifest.xml').getText('UTF-8')
    .replaceAll(/\s+android:dataExtractionRules="[^"]*"/, ''), 'UTF-8')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
    '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
    '-J', generated.path, '-F', "$target/resources.ap_", '-S', "$base/src/main/res"]
resources.each { command += ['-S', it] }
command += ['-A', "$base/src/main/assets", '--extra-packages', packages.unique().join(':')]
def process = new ProcessBuilder(command*.toString()).redirectErrorStream(true).start()
def output = process.inputStream.text
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$output")

// androidx.core still names the lStar attribute that aapt v1 could not take.
def coreR = new File(generated, 'androidx/core/R.java')
if (coreR.exists()) {
    coreR.text = coreR.text.replaceFirst(/(public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);)/,
        '$1\n        public static final int ColorStateListItem_android_lStar = $3;')
}
project.addCompileSourceRoot(generated.path)
// stubs/ is a second source root (Kotlin and Java).
project.addCompileSourceRoot(new File(base, 'stubs').path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.c2345.lightcamera
"""
