// Stand-in for android-binding's gueei.binding.observables.BooleanObservable (library not served by
// Maven Central): an Observable holding a Boolean, with toggle().
package gueei.binding.observables;

import gueei.binding.Observable;

public class BooleanObservable extends Observable<Boolean> {
	public BooleanObservable(boolean initValue) {
		super(Boolean.class, initValue);
	}

	public void toggle() {
		set(!get());
	}
}
