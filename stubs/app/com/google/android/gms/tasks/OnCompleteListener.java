/* Stand-in for OnCompleteListener of Google Play services' task library (see Task). */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
