/*
 * Bundles the request code, result code and result Intent of an activity result into one object so
 * they can be passed on together; all three are set once in the constructor and only read
 * afterwards.
 */
package app.lock.data;

import android.content.Intent;

public class ActivityResultHolder {


    private int requestCode;
    private int resultCode;
    private Intent data;

    public ActivityResultHolder(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public Intent getData() {
        return data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

}
