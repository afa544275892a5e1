// Stand-in for the Xposed framework's zygote hook interface (host framework, not served by Maven
// Central): the module entry implements it and the host calls initZygote with the module's path.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
	void initZygote(StartupParam startupParam) throws Throwable;

	class StartupParam {
		public String modulePath;
	}
}
