// Stand-in for android-binding's gueei.binding.Command (library not served by Maven Central).
// A command object the view models override; Invoke runs it for a view with optional arguments.
package gueei.binding;

import android.view.View;

public abstract class Command {
	public abstract void Invoke(View view, Object... args);
}
