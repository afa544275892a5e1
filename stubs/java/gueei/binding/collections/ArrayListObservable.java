// Stand-in for android-binding's gueei.binding.collections.ArrayListObservable (library not served
// by Maven Central): a typed list of view-model items that the app's adapters read directly.
package gueei.binding.collections;

import java.util.ArrayList;

public class ArrayListObservable<T> extends ArrayList<T> {
	public ArrayListObservable(Class<T> type) {
		super();
	}
}
