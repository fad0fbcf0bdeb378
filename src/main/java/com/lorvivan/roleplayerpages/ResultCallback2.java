/*
 * Callback receiving a request code and a result Bundle.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;

interface ResultCallback2 {

	void onResult(int requestCode, Bundle result);

}
