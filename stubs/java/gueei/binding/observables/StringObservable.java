// Stand-in for android-binding's gueei.binding.observables.StringObservable (library not served by
// Maven Central): an Observable holding a String.
package gueei.binding.observables;

import gueei.binding.Observable;

public class StringObservable extends Observable<String> {
	public StringObservable() {
		super(String.class);
	}
}
