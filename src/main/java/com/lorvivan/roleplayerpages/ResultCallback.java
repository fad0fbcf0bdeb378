/*
 * Callback that receives a status code and a bundle of extras.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;

interface ResultCallback {
	void onResult(int status, Bundle extra);
}
