/* Stand-in for Google Play services tasks (answered only by the Play services app, absent here): receives a task's result. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
	void onSuccess(T result);
}
