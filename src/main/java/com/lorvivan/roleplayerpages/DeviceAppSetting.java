/*
 * Supplies a settings entry with a device icon, a title and a hint from string resources, a kind
 * value of 2, and the value 1 passed to BaseLoader.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class DeviceAppSetting extends BaseLoader {

	@Override
	public Integer getIconAttr() {
		return R.attr.mio_attr_drawable_icon_device;
	}

	@Override
	public int getKind() {
		return 2;
	}

	@Override
	public String getHint(Context context) {
		return context.getString(R.string.settings_app2);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.settings_app);
	}

	public DeviceAppSetting() {
		super(1);
	}

}
