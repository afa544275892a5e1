// Stand-in for the Xposed framework's module resources class (host framework): the module only
// keeps a field of this type, so the plain type is all it needs.
package android.content.res;

/**
 * Extends nothing here; Xposed's XModuleResources extends Resources.
 */
public class XModuleResources {
}
