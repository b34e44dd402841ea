/*
 * Points the action provider base at the raw resource that holds this module's action definitions.
 */
package io.mellevex.iotool.actionprovider.lifx.provider;

import io.mellevex.iotool.actionprovider.lifx.R;
import io.mellevex.iotool.library.actions.ActionProvider;

public class LIFXActionsProvider extends ActionProvider {
	
	@Override
	protected int getRawResourceId() {
		return R.raw.actions;
	}

}
