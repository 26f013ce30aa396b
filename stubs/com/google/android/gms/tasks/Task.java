/* Stand-in for Google Play services tasks (answered only by the Play services app, absent here): a task whose
   result is already known; its listeners run later on the main thread, while their activity is not finishing. */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
	private final T m_result;

	public Task(T result) { m_result = result; }

	public Task<T> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super T> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!activity.isFinishing()) listener.onSuccess(m_result);
			}
		});
		return this;
	}
}
