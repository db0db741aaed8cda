/*
 * Lets the activity hand a fragment its activity context and read it back.
 */
package com.selrelix.ui.fragments;

import com.selrelix.SelreLixActivity;

public interface ISelreLixFragment {
	public void setActivityContext(SelreLixActivity.ISelreLixActivityContext activityContext);
	public SelreLixActivity.ISelreLixActivityContext getActivityContext();
}
