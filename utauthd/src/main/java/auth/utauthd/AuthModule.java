package auth.utauthd;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The AuthModule class loads the authentication loadable module(s)
 * and instantiates one object for each module.
 */

class AuthModule {
    /**
     * The loader is built on the first load() and shared by all modules; a different root passed
     * later is ignored.
     */
    private static AuthClassLoader loader = null;
    /**
     * Modules in load order; select() and the "currentMod" value it stores depend on these indices
     * staying fixed, which holds because modules are never removed.
     */
    private static Vector module          = new Vector();

    private String name;
    private Authentication authentication;
    String moduleType;

    private File    configFile;

    private AuthModule() { }

    /**
     * configData is not kept here; it is passed only to the module's factory method in load().
     */
    private AuthModule(String name, String configData) {
        int i = name.indexOf('.');
        this.name = name;
        if (i == -1)
            moduleType = this.name;
        else
            moduleType = name.substring(0, i);
    }

    /**
     * Get the name of this module if known.
     * @return the module file name
     */

    public String getName() { return name; }

    /**
     * Check to see if this module is configured.
     * @return true if configured
     */

    public boolean isConfigured() { return (authentication != null); }

    /**
     * Create a module instance
     * @param root the path name to the root of the module directory
     * @param name the module instance name; the part before the first '.'
     *        names the module class
     * @param configData the module parameter passed to the module
     * @return true if module is successfully created, false if failed.
     */

    public static boolean load(String root, String name, String configData) {
        if (loader == null) {
            loader = new AuthClassLoader(root);
        }
        // "Foo.a" and "Foo" both load class auth.module.Foo.Foo, so one class can serve several
        // instances under different names; a name starting with '.' is refused.
        int i = name.indexOf('.');
        String mod;
        if (i == -1) //if not found return -1
            mod = name;
        else {
            if (i == 0)
                return false;
            mod = name.substring(0, i);
        }
        String className = "auth.module." +
            mod + "." +
            mod;
        AuthModule authModule = new AuthModule(name, configData);
        try {
            Log.debug("Loading " + className);

            Class cl = loader.loadClass(className);

            Class[] interfaces = cl.getInterfaces();
            for (int j = 0; j < interfaces.length; j++) {
                Log.debug(
                    cl + " implements " +
                    Modifier.toString(interfaces[j].getModifiers()) +
                    " " + interfaces[j]
                );
            }

            // A non-public class is refused without a log line here; loadAllModules then reports
            // it as "Cannot find module".
            if (! Modifier.isPublic(cl.getModifiers())) {
                return false;
            }

            // getMethod sees only public methods; a missing factory raises NoSuchMethodException,
            // which the outer catch logs as an unexpected error.
            Method method = cl.getMethod(
                "getAuthenticationObject",
                new Class[] {String.class, String.class}
            );
            int modifiers = method.getModifiers();
            if (Modifier.isStatic(modifiers) &&
                Modifier.isPublic(modifiers)) {
            } else {
                return false;
            }

            // A null target is allowed because the method was checked to be static; an exception
            // thrown by the factory, or a result that is not an Authentication, also ends in the
            // outer catch.
            try {
                authModule.authentication = (Authentication)
                    method.invoke(null, name, configData);
            } catch(IllegalAccessException iae) {
                Log.configError(
                    "AuthModule.load(" +
                    className + "): " +
                    iae
                );
                return false;
            }
            if (authModule.authentication == null) {
                Log.configError(
                    "XXX CANNOT instantiate module " +
                        "instance=" + name +
                        " param=\"" + configData + "\""
                );
                return false;
            }
            // Only modules with a non-null Authentication are ever added.
            module.addElement(authModule);
            return true;
        } catch (Exception e) {
            Log.unexpectedError(
                "Error " + e + "\n\t" +
                "while instantiating module. " +
                "instance=" + name + " " +
                "param=\"" + configData + "\""
            );
            return false;
        }
    }

    /**
     * Load all configured modules
     * @param vAuthModInfo a vector of authentication module data
     * @return true if any module is successfully created.
     */

    public static boolean loadAllModules(Vector vAuthModInfo) {

        for (Enumeration e = vAuthModInfo.elements(); e.hasMoreElements();) {
            Hashtable moduleInfo = (Hashtable)e.nextElement();
            String name = (String)moduleInfo.get("name");
            String param =(String) moduleInfo.get("param");

            // A module that fails to load is logged and skipped; the rest are still loaded.
            if (!load(Configuration.root.getAbsolutePath(), name, param)) {
                Log.configError("Cannot find module " +
                    Configuration.root.getAbsolutePath() + File.separator +
                    name);
                continue;
            }
            else
                Log.notice("Loaded module " +
                    Configuration.root.getAbsolutePath() + File.separator +
                    name);
        }
        // Counts every module in the shared list, including any loaded by earlier calls.
        int n = nLoaded();
        Log.notice("" + n + " authentication module" +
                   (n == 1 ? "" : "s") + " loaded.");
        return n > 0;
    }

    /**
     * Get number of modules that are loaded
     * @return a count of loaded modules
     */

    public static int nLoaded() { return module.size(); }

    /**
     * Unloading of modules is not supported; does nothing.
     */

    public static void unload() { }

    /**
     * select module for user
     * @param param the token parameters; "currentMod" holds the index of
     *        the module that claimed the token last time
     * @return the authentication client of the claiming module, or null
     */
    public static AuthenticationClient select(Hashtable param,
        AccessControl accessControl) {
        AuthenticationClient ac;

        int index = 0;

        // The search resumes after the module that claimed this token last time, so the next
        // module gets a chance; if that was the last module, null is returned. The value must be
        // an Integer.
        if (param.get("currentMod") != null) {
            index = ((Integer)param.get("currentMod")).intValue() + 1;
        }

        for (int i = index; i < module.size(); i++) {
            AuthModule authModule = (AuthModule) module.elementAt(i);

            Log.debug("AuthModule.select: Query " +
                authModule.getName() +
                " with param=" + param);
            if (!authModule.isConfigured()) {
                Log.unexpectedError(
                    "UNCONFIGUED MODULE " + authModule.getName()
                );
                continue;
            }

            ac = authModule.authentication.isMyTokenType(param,
                accessControl);

            if (ac != null) {
                Log.notice("CLAIMED by "     + authModule.getName() + " " +
                           "NAME: "          + ac.getGlobalName() + " " +
                           "PARAMETERS: "    + param);

                // This writes into the caller's table, so the next select() with the same table
                // skips past this module.
                param.put("currentMod", new Integer(i));

                return ac;
            }
        }
        Log.notice("NOT_CLAIMED " + "PARAMETERS: " + param);

        return null;

    }
}
