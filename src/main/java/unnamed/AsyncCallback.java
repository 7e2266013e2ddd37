/*
 * Two-step callback: onStart begins the work, onResult receives its outcome.
 */
package unnamed;

public interface AsyncCallback<T> {
	void onStart();
	void onResult(T object);
}
