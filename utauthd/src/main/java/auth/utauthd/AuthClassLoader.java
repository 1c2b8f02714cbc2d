package auth.utauthd;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * Loads the authentication modules from the module folder: its class
 * files and every jar in it, so that a module finds the modules it
 * builds on (Authxlation on StartSession).  auth.sdk and the rest come
 * from the daemon's own class loader.
 */
class AuthClassLoader extends URLClassLoader {

    public AuthClassLoader(String root) {
        // With the daemon's loader as parent, classes it can load win over copies in the module
        // folder.
        super(urls(root), AuthClassLoader.class.getClassLoader());
    }

    private static URL[] urls(String root) {
        Vector urls = new Vector();
        File dir = new File(root);
        try {
            // File.toURI ends in '/' only when the folder exists as a directory; only then does
            // URLClassLoader search it for class files rather than treat it as a jar.
            urls.addElement(dir.toURI().toURL());
            File[] files = dir.listFiles();
            // listFiles gives null if root is not a readable directory, leaving just the folder
            // URL; only jars directly in the folder are added, not those in subfolders.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().endsWith(".jar")) {
                    urls.addElement(files[i].toURI().toURL());
                }
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(root + ": " + e);
        }
        URL[] result = new URL[urls.size()];
        urls.copyInto(result);
        return result;
    }
}
