// Stand-in for android-binding's gueei.binding.Observable (library not served by Maven Central).
// A typed value holder with get/set, as the app's list items use it.
package gueei.binding;

public class Observable<T> {
	private T mValue;

	public Observable(Class<T> type) {
		this(type, null);
	}

	protected Observable(Class<T> type, T initValue) {
		mValue = initValue;
	}

	public T get() {
		return mValue;
	}

	/**
	 * No observers are notified here, unlike android-binding's Observable.
	 */
	public void set(T value) {
		mValue = value;
	}
}
